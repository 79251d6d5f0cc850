package com.ibm.ejs.perf.epm;

/**
 * A group that only refers to its members: they keep their own group.
 */
public class EpmView extends EpmGroup
{
   public void add(EpmData elt)
   {
   addMember(elt);
   }
}
