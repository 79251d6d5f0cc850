/*
 * One process-wide map from element name to element, backed by a Hashtable, so each call is
 * synchronized and a null name or element throws NullPointerException.
 */
package com.ibm.ejs.perf.epm;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The table of all registered performance data elements, by name.
 */
public class EpmTable
{
   private static Hashtable table = new Hashtable();

   public static Object get(String name)
   {
   return table.get(name);
   }

   /**
    * Returns the element the name held before, or null.
    */
   public static Object put(String name, Object elt)
   {
   return table.put(name, elt);
   }

   public static Object remove(String name)
   {
   return table.remove(name);
   }

   public static Enumeration elements()
   {
   return table.elements();
   }
}
