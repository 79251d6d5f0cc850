package com.ibm.ejs.perf.epm;

import java.lang.reflect.Method;

/**
 * This object provides some utilities for performance data
 * creation.  It makes the subclass implementations very
 * easy.
 */


public class EpmSupport
{
//----------------------------- Methods -----------------------------                    
   // Static data accesser
   protected final static Object getEpmRef (String refName)
   {
   return EpmTable.get(refName);
   }

   // Static data accesser
   protected final static EpmData removeEpmRef (String refName)
   {
   return (EpmData) EpmTable.remove(refName);
   }

   // EpmRef generator: returns the entry for a name, creating,
   // registering and adding it to the group if it doesn't exist yet.
   protected final static Object getEpmRef (Class refClass,
                                            String refName, EpmGroup epmGroup)
   throws InstantiationException, IllegalAccessException, EpmException
   {
   // The first read takes no lock, so a name that is already registered never waits on tableLock.
   // Only a miss goes on to the locked re-check.
   Object entry = EpmTable.get(refName);
   // Check/wait once before looking up
   if (entry == null) {
      synchronized (tableLock) {
         // Re-check here to make sure another thread didn't 
         // add an object after the getEpmRef call above.
         entry = EpmTable.get(refName);

         if (entry == null) {
            // If we didn't get it, look it up.    
            entry = RefInit(refClass, refName);
            // The type is checked before the UID is taken and before the entry is registered. A
            // wrong class is therefore never stored and uses up no UID.
            if (! (entry instanceof EpmData)) {
               throw new EpmException("Wrong Class Type: class "+
                        refClass+" does not extend "+
          EpmData.class);
               }
              ((EpmData)entry).setUID(entryCount++);
            // UIDs come from entryCount in creation order, counting up from 0. They are assigned
            // under the lock, so no two entries share one.
            EpmTable.put(refName, entry);
            if (epmGroup != null) {   // Add to parent
               epmGroup.add((EpmData)entry);
               }
            }
         }     
      }      
   return entry;
   }

   // Initialize an entry (called once per name)
   private static Object RefInit(Class refClass, String refName)
   throws InstantiationException, IllegalAccessException
   {
   // refClass needs an accessible no-argument constructor. If it has none, the exception reaches
   // the caller of getEpmRef.
   Object res = refClass.newInstance();
   try {                    
      // A missing or failing setName(String) is only printed as a warning. The object is still
      // returned, just without the name.
      Method setNameMethod = 
     refClass.getMethod("setName", String.class);
      if (setNameMethod != null)
      setNameMethod.invoke(res, refName);
      }
   catch (Exception e) {
      System.out.println("Warning: Not setting name for "+refName+".  "+
             "Trying to call 'setName'  for "+ refClass + 
             " resulted in exception "+ e);
      }
   return res;
   }

  
   // Global data
   private static Object tableLock = new Object();
   private static int entryCount = 0;      // Unique ID for epm entries
}
