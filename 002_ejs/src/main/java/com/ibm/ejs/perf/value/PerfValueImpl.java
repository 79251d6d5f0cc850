package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * The PerfValueImpl.java is a base for all of the PerfValue
 * classes.  It holds a name, a UID and the times of the value.
 */

public abstract class PerfValueImpl implements PerfValue
{
   protected static final TraceComponent tc = 
        Tr.register(PerfValueImpl.class);
//----------------------------- Methods -----------------------------
   public int getUID()
   {
   return UID;
   }

   public String getName()
   {
   return name;
   }

   public String getNameAndId()
   {
   // Name cpu with UID 4 gives cpu<4>.
   return name+"<"+UID+">";
   }

   public long getTime()
   {
   return time;
   }

   public long getSnapshotTime()
   {
   return snapshotTime;
   }

   public void setUID(int newID)
   {
   this.UID = newID;
   }

   public void setName(String newName)
   {
   this.name = newName;
   }

   public void setTime(long newTime)
   {
   this.time = newTime;
   }

   public void setSnapshotTime(long newTime)
   {
   this.snapshotTime = newTime;
   }
   
   public abstract Object getValue();
 
   public abstract PerfValue delta(PerfValue oldVal);

   // Compare two items.  Base will compare in the order of
   // UIDs, names.
   public int compareTo(PerfValue secondElt)
   {
   // UID decides first, and name only breaks ties, with case counting. The default UID of -1 sorts
   // before the UIDs handed out from 0. A null name throws NullPointerException.
   if (this.getUID() < secondElt.getUID()) {
      return -1;
      }
   else if (this.getUID() > secondElt.getUID()) {
      return 1;
      }
   else {
      int res;
      res = this.getName().compareTo(secondElt.getName());
      return res;
      }
   }
  
   public Object clone()
   {
   Tr.entry(tc, "clone");
   try {
      // The copy is shallow. Subclasses holding collections must replace them, as
      // PerfValueGroupBase does with members.
      Object ret = super.clone();
      Tr.exit(tc, "clone - Object");
      return ret;
      }
   catch (CloneNotSupportedException e) {
      Tr.exit(tc, "clone - null");
      // The result is null when Object.clone refuses, that is, when the class is not Cloneable.
      return null;
      }
   }

//----------------------------- Members -----------------------------
protected int UID = -1;

/**
 * The default non-null name keeps compareTo working before setName is called.
 */
protected String name = "noName";
/**
 * time is in milliseconds; rate divides by it to get per-second values.
 */
protected long time;             // time for this object
protected long snapshotTime;     // time of snapshot for this object
}
