package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfGroup;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;

/**
 * Implementation of a Group PerfValue object.
 * Implements all of the methods of the PerfGroup interface
 */
public class PerfValueGroup
      extends PerfValueGroupBase
      implements PerfGroup
{
//-------------------------- Static data ------------------------------------
   private static TraceComponent tc = 
        Tr.register(PerfValueGroup.class);

//----------------------------- Methods -----------------------------                   
   // Add an element to the group, keeping the members sorted
   // so that find can locate values quickly.
   public synchronized void add (PerfValue addElt)
   {
   // Null and duplicates (equal UID and name) are dropped. members stays sorted, which find's
   // binary search depends on.
   Tr.entry(tc, "add");
   if ( addElt != null) {
       insertUnique(members, addElt);
       }
   Tr.exit(tc, "add");
   }       

   // Add all members of another group to this group
   public synchronized void addMembers (PerfGroup newMembers)
   {
   Tr.entry(tc, "addMembers");
   Object addElt;
   // Only this group is locked while newMembers is read. Each element goes through insertUnique,
   // so order and uniqueness hold as in add.
   Enumeration newList = newMembers.members();
   while (newList.hasMoreElements()) {
       addElt = newList.nextElement();
       insertUnique(members, addElt);   
       }
   Tr.exit(tc, "addMembers");
   }
   
   //-----------------------------------------------------------------------
}
