/*
 * Supplies a placeholder value for entries that have no data yet: it carries a name and UID like
 * any other value but reports a blank value, and its delta hands back the same instance, so an
 * uninitialized entry stays blank across snapshots.
 */
package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfEmpty;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * The PerfValueEmpty.java provides a blank perfValue for objects
 * which are not initialized.
 */

public class PerfValueEmpty extends PerfValueImpl implements PerfEmpty
{
protected static final TraceComponent tc = 
        Tr.register(PerfValueEmpty.class);
        

//----------------------------- Constructor -------------------------                   
   public PerfValueEmpty()
   {
   }

   /**
    * Name and UID are set so the placeholder sorts and is found like any other value, since the
    * base compareTo orders by UID and then name.
    */
   public PerfValueEmpty(String newName, int newUID)
   {
   Tr.entry(tc,"PerfValueEmpty.  Name "+newName+" UID "+newUID);
   setName(newName);
   setUID(newUID);
   Tr.exit(tc,"PerfValueEmpty");
   } 
//----------------------------- Methods -----------------------------                   
   public Object getValue()
   {
   return "";
   }
   public String toString()
   {
   return "";
   }
   public PerfValue delta (PerfValue prevVal)
   {
   // No copy is made; the caller gets this same placeholder.
   return this;
   }       
}
