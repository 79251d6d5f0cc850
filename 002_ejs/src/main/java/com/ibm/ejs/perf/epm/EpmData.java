package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.value.PerfValueEmpty;
import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueQuery;

/**
 * Basic performance data element: a name, a UID and a description.
 * Subclasses hold the data and give it out as PerfValue snapshots;
 * basic data itself has no value (PerfValueEmpty).
 */
public class EpmData
{
   protected String name = "noName";
   protected int UID = -1;
   protected PerfValueQuery query = new PerfValueQuery();
   protected long creationTime = System.currentTimeMillis();
   protected EpmGroup parent;
   protected boolean disabled;
   // set when the element is removed from the table
   boolean defunct;

   public void setName(String newName)
   {
   name = newName;
   query.setName(newName);
   }

   public String getName()
   {
   return name;
   }

   public void setUID(int newID)
   {
   UID = newID;
   query.setUID(newID);
   }

   public int getUID()
   {
   return UID;
   }

   public void setDescription(String description)
   {
   query.setDescription(description);
   }

   public void setFamily(String family, String row, String column)
   {
   query.setFamily(family, row, column);
   }

   public void enable()
   {
   disabled = false;
   }

   public void disable()
   {
   disabled = true;
   }

   // True unless this element, or Epm as a whole, is disabled or the element is removed
   protected boolean isActive()
   {
   return !disabled && !defunct && !Epm.isDisabled();
   }

   /**
    * A snapshot of the data, stamped with this element's name and UID, the
    * time now and the time since the element was made.
    */
   public PerfValue getValue()
   {
   long now = System.currentTimeMillis();
   return stamp(isActive() ? newValue(now) : new PerfValueEmpty(), now);
   }

   // The value of the data at time now
   protected PerfValueImpl newValue(long now)
   {
   return new PerfValueEmpty();
   }

   protected PerfValueImpl stamp(PerfValueImpl val, long now)
   {
   val.setName(name);
   val.setUID(UID);
   val.setSnapshotTime(now);
   val.setTime(now - creationTime);
   return val;
   }

   /**
    * The description of the data: a PerfValueQuery holding the class of its values.
    */
   public PerfValue query()
   {
   long now = System.currentTimeMillis();
   PerfValueQuery res = (PerfValueQuery) query.clone();
   res.set(newValue(now).getClass());
   res.setSnapshotTime(now);
   return res;
   }

   /**
    * Removes this element from the table and its group.  Calling it again does nothing.
    */
   public synchronized void destroy()
   {
   if (defunct) return;
   defunct = true;
   if (EpmTable.get(name) == this) EpmTable.remove(name);
   if (parent != null) parent.remove(this);
   }
}
