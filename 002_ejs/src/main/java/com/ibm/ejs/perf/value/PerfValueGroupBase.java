/*
 * Keeps a group's direct members in a Vector sorted by entryCompare, so a binary search in
 * listFind can drive insertion, duplicate rejection and lookup. Several operations walk nested
 * groups: listAll and queryAll flatten the tree into one sorted list of values or names, and
 * findRecursive searches depth-first. Each walk carries a Vector of groups already seen, so a
 * group reachable twice, or one that contains itself, is only visited once. delta pairs up two
 * snapshots by walking both sorted lists in step.
 */
package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfGroup;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation of a Group PerfValue object.
 * Implements all of the methods of the PerfGroup interface
 */
public abstract class PerfValueGroupBase
      extends PerfValueImpl
      implements PerfGroup
{
//-------------------------- Static data ------------------------------------
   private static TraceComponent tc = 
        Tr.register(PerfValueGroupBase.class);

   /**
    * Sorted by entryCompare (for values, UID and then name) with no equal entries; listFind,
    * find(PerfValue) and delta depend on that order, so members must only be added through
    * insertUnique.
    */
   protected Vector members;
//----------------------------- Constructor -------------------------------

   public PerfValueGroupBase()
   {
   members = new Vector();
   }

//----------------------------- Methods -----------------------------

   public int size()
   {
   return members.size();
   }

   public Object getValue()
   {
   // Vector.elements enumerates the member vector itself, not a copy.
   return members.elements();
   }

   public String toString()
   {
   return "Group:"+getNameAndId();
   }

   public Enumeration members()
   {
   return members.elements();
   }

   public PerfValue firstMember()
   {
   // An empty group gives null here instead of throwing.
   if (members.size() < 1) {
       return null;
       }
   return (PerfValue) members.firstElement();
   }


//-------------------------- protected methods ---------------------------

    // Compare strings or subclasses of PerfValue
    protected int entryCompare(Object left, Object right)
    {
    int res;

    // Strings compare case-insensitively, PerfValues by UID and name
    if (left instanceof String) {
       // The left argument's type picks the rule and the right one is cast to match, so a String
       // paired with a PerfValue throws ClassCastException; any other type counts as equal.
       res = ((String) left).toLowerCase().compareTo(((String) right).toLowerCase());
       }    
    else if (left instanceof PerfValue) {
       res = ((PerfValue)left).compareTo((PerfValue)right);
       }      
    else {
       res = 0; 
       }
      
    return res;
    }

    // This returns the point at which the element should be found
    // Failures will leave the Item at given point in the list.
    protected int listFind(Vector theList, Object theItem)
    {  
    // An empty list gives 0, the only place the item could go.
    if (theList.isEmpty()) {
        return 0;
        }

    int lowBound = 0;
    Object lowElt = theList.elementAt(lowBound);

    int highBound = theList.size()-1;
    Object highElt = theList.elementAt(highBound);

    // Binary search for an exact match or the insertion point. For UIDs [2,5,9] and item 7: middle
    // is 5, 7 is larger so the low bound moves to 9; the bounds meet, 7 is not above 9, so 2 is
    // returned and 7 would sit between 5 and 9.
    int middleBound = (lowBound+highBound)/2;
    Object middleElt = theList.elementAt(middleBound);

    // Search through halves until we find the boundary
    while (highBound > lowBound) {   
      int res = entryCompare(theItem, middleElt);
      if (res > 0) {
          lowBound = middleBound + 1;
          lowElt = theList.elementAt(lowBound);
          }
      else if (res < 0) {
          // The high bound stays on the middle, not below it, because the middle may be the
          // insertion point.
          highBound = middleBound;
          highElt = middleElt;
          }
      else {
          return middleBound;
          } 
      middleBound = (lowBound+highBound)/2;
      middleElt = theList.elementAt(middleBound);
      }
  
    // At this point there isn't an exact match, but we do know
    // the boundaries.
    if (entryCompare(theItem, lowElt) > 0) {
      // The item is above every remaining candidate; with item 12 in [2,5,9] this returns 3, the
      // list size, meaning append.
      return lowBound+1;
      }
    else {
      return lowBound;
      }
    }


   // This will only add in the element if it is unique.
   // return the index where added, or -1 if it wasn't added.
   protected int insertUnique(Vector addList, Object addElt)
   {
   Tr.entry(tc, "insertUnique");

   if (addElt == null) {
       Tr.exit(tc,"insertUnique (null object): -1");
       return -1;
       } 

   // A point at or past the end means the item is larger than every entry and cannot be a
   // duplicate.
   int addPt = listFind(addList, addElt);
   if (addPt >= addList.size()) {
      addList.addElement(addElt);
      return addPt;
      }
   else {
      // listFind may land on an equal entry; in that case nothing is inserted and -1 is returned.
      if (entryCompare(addList.elementAt(addPt), addElt) != 0) {
         addList.insertElementAt(addElt, addPt);
         Tr.exit(tc, "insertUnique (in middle): ");
         return addPt;
         }
      }

   Tr.exit(tc, "insertUnique: -1");
   return -1;
   }

   // Merge two sorted lists into a new sorted list, dropping duplicates.
   protected Vector MergeLists(Vector list1, Vector list2)
   {
   // A null list counts as empty, since listAll starts its child list as null and a revisited
   // group yields null.
   int len1 = (list1 == null) ? 0 : list1.size();
   int len2 = (list2 == null) ? 0 : list2.size();

   Tr.entry(tc, "MergeLists. sizes: ", new Object[] {new Integer(len1), new Integer(len2)});

   Vector result = new Vector(len1+len2);
   int ind1=0;
   int ind2=0; 

   while (ind1 < len1 || ind2 < len2) {
      if (ind1 == len1) {
         result.addElement(list2.elementAt(ind2++));
         }
      else if (ind2 == len2) { 
         result.addElement(list1.elementAt(ind1++));
         }
      else {
         // The output stays sorted only if both inputs are sorted by entryCompare.
         int res =entryCompare(list1.elementAt(ind1), list2.elementAt(ind2));
         if (res < 0) {
             result.addElement(list1.elementAt(ind1++));
             }
         else if (res > 0) {
             result.addElement(list2.elementAt(ind2++));
             }
         else {
             // For the match case, skip the duplicate from the first list.
             ind1++;
             }
         }
      }
   Tr.exit(tc,"MergeLists: size ",new Integer(result.size()));
   return result;                              
   }

   // This will populate a list with all of the perfValues which
   // this group has.  If namesOnly is true, we will only put in
   // entries with unique names, ignoring entries with duplicate
   // names.
   private synchronized Vector listAll(Vector processedGroups, boolean namesOnly)
   {
   // Abort if this group was already probed, which happens
   // when a group contains itself.
   Tr.entry(tc,"listAll");
   // processedGroups is shared by the whole walk, so a group reached twice contributes its
   // contents only once.
   if (processedGroups.contains(this)) {
      Tr.exit(tc,"listAll.  Loop detected - null");
      return null;
      }
   processedGroups.addElement(this);

   // First, find all of the local items (including non-group values).
   Vector localList = new Vector(members.size());
   Vector childList = null;
  
   // New items are NOT added back to the original list.  They are
   // maintained as seperate groups in a tree structure, and 
   // merged each time a child group is evaluated.
   for (int loop = 0; loop < members.size(); loop++) {
      // Only non-empty PerfValueGroup members are flattened into their contents; empty groups and
      // other kinds of value fall through and are listed as entries themselves.
      if ( (members.elementAt(loop) instanceof PerfValueGroup) &&
           ( ((PerfValueGroup) members.elementAt(loop)).size() > 0) ) {
          PerfValueGroup nextGrp = (PerfValueGroup) members.elementAt(loop);
          childList = MergeLists(childList, ((PerfValueGroupBase)nextGrp).listAll(processedGroups, namesOnly));
          }
      else if (namesOnly) {
          // Skip duplicate names
          PerfValue nextElt = (PerfValue) (members.elementAt(loop));
          listFind(localList, nextElt.getName());
          // Names compare without case, so "Hits" and "hits" yield a single entry.
          insertUnique(localList, nextElt.getName());
          }
      else {
          localList.addElement(members.elementAt(loop));
          }
      }

   // Now, combine the current items and sub-items 
   Vector masterList =  MergeLists(localList, childList);
 
   Tr.exit(tc,"listAll");
   return masterList;
   }
   

   public synchronized PerfValue[] list()
   {
   Tr.entry(tc, "list");
   // A shallow copy of the direct members only, in sorted order.
   PerfValue[] res = new PerfValue[members.size()];
   Tr.debug(tc, "list - Copying ", new Integer(members.size()));
   members.copyInto(res);
   Tr.exit(tc, "list");
   return res;
   }

   public PerfValue[] listAll()
   {
   Tr.entry(tc, "listAll");
   // The top-level call starts with an empty visited list, so it never gets null back.
   Vector superList = listAll(new Vector(), false);
   PerfValue[] res = new PerfValue[superList.size()];
   Tr.debug(tc, "listAll - Copying ", new Integer(superList.size()));
   superList.copyInto(res);
   Tr.exit(tc, "listAll");
   return res;
   }

   public synchronized String[] query()
   {
   Tr.entry(tc, "query");
   // Names of direct members in member order (by UID), duplicates included.
   String[] res = new String[members.size()];
   Tr.debug(tc, "query - Copying ",new Integer(members.size()));
   for (int loop = 0; loop < members.size(); loop++) {
       res[loop] = ((PerfValue) members.elementAt(loop)).getName();
       }
   Tr.exit(tc, "query");
   return res;
   }

   public String[] queryAll()
   {
   Tr.entry(tc, "queryAll");
   // With namesOnly set, every list in the walk holds name Strings, so they merge by
   // case-insensitive string order.
   Vector nameList = this.listAll(new Vector(), true);
   String[] res = new String[nameList.size()];
   Tr.debug(tc, "queryAll - Copying ",new Integer(nameList.size()));
   nameList.copyInto(res);
   Tr.exit(tc, "queryAll");
   return res;
   }
 
   public synchronized Object clone()
   {
   Tr.entry(tc, "clone");
   PerfValueGroupBase newClone = (PerfValueGroupBase) super.clone();
   // super.clone shares the original vector, so it is replaced with a new vector holding a clone
   // of each member; changes to the clone's members do not reach this group.
   newClone.members = new Vector(members.size());
   Tr.debug(tc, "clone: copying ",new Integer(members.size()));
   for (int loop = 0; loop < members.size(); loop++) {
       Object nextElt =((PerfValue)members.elementAt(loop)).clone();
       newClone.members.addElement(nextElt);
       }
   Tr.exit(tc, "clone");
   return newClone;
   }

   protected PerfValue memberAt(int ind)
   {
   if (ind < 0 ||
       ind >= members.size()) {
       return null;
       }
   return (PerfValue) members.elementAt(ind);
   }

   /**
    * Result keeps this group's UID and name; prevVal must be a PerfValueGroup or the cast fails.
    */
   public synchronized PerfValue delta (PerfValue prevVal)
   {
   Tr.entry(tc, "delta(prev)");

   PerfValueGroup prev = (PerfValueGroup) prevVal;
   PerfValueGroup newObj = new PerfValueGroup();

   // Keep this group's UID and name
   newObj.setUID(this.getUID());
   newObj.setName(this.getName()); 

   int curSize = members.size();
   int prevSize = prev.members.size(); 

   int curNext = 0;
   int prevNext = 0;

   Tr.debug(tc, "PerfValueGroup delta for ", new Object[] {getName(), new Integer(curSize), new Integer(prevSize)});

   // Walks both sorted lists like a merge; only members present in both snapshots get a delta.
   // Current UIDs [1,3,4] against previous [1,2,4] yield deltas for 1 and 4, while 3 and 2 are
   // skipped.
   while ( (curNext < curSize) && (prevNext < prevSize) ) {
      PerfValue curVal = memberAt(curNext);
      PerfValue prevVal2 = prev.memberAt(prevNext);

      int res = curVal.compareTo(prevVal2);
      if (res == 0) {
         PerfValue newVal = curVal.delta(prevVal2);
         // add reinserts through insertUnique, so the new group stays sorted.
         newObj.add(newVal);
         curNext++;
         prevNext++;
         }
      else if (res < 0) {
         Tr.debug(tc, "Skipping element from next", curVal.getName());
         curNext++;
         }
      else {
         Tr.debug(tc, "Skipping element from prev", prevVal2.getName());
         prevNext++;
         }
      }

   Tr.exit(tc, "delta(prev)");
   return newObj;
   }

   public synchronized PerfValue find(PerfValue refVal)
   {
   Tr.entry(tc, "find(val)");
   // This relies on the fact that list stays sorted in UID
   // order.
   int ind = listFind(members, refVal);
   Tr.debug(tc, "find: list find returned ",new Integer(ind));
   // listFind returns an insertion point, so a match must still be confirmed by comparing equal.
   if ( (ind < members.size()) &&
        (entryCompare(members.elementAt(ind), refVal) == 0) ) {
      PerfValue res = (PerfValue) members.elementAt(ind);
      Tr.exit(tc, "find");
      return res; 
      }
   Tr.exit(tc, "find: not found (null)");
   return null;
   }

   public PerfValue find(String name, int UID)
   {
   Tr.entry(tc, "find(name, UID)");
   // A throwaway value serves only as the search key, since find compares by UID and name alone.
   PerfValueImpl searchVal = new PerfValueInt();
   searchVal.setName(name);
   searchVal.setUID(UID);
   PerfValue res = find(searchVal);
   Tr.exit(tc, "find(name, UID)");
   return res;
   }

   public synchronized PerfValue find(String name)
   {
   Tr.entry(tc, "find(name)");
   Tr.debug(tc, "find: searching num ", new Integer(members.size()));
   // A linear scan, because members are sorted by UID rather than name; the first case-insensitive
   // match in UID order is returned.
   for (int loop = 0; loop < members.size(); loop++) {
       PerfValue curVal = (PerfValue) members.elementAt(loop);
       if (name.toLowerCase()
               .compareTo( curVal.getName().toLowerCase() ) == 0) {
           Tr.exit(tc, "find(name): found");
           return curVal;
           }
       }
   Tr.exit(tc, "find(name): not found (null)");
   return null;
   }

   public synchronized PerfValue findRecursive(PerfValue searchVal)
   {
   Tr.entry(tc, "findRecursive(val)");
   PerfValue res = find(searchVal);
   if (res != null) {
      return res;
      }
   // visited starts with this group so a member pointing back to it is not searched again.
   Vector visited = new Vector();
   visited.addElement(this);
   for (int loop = 0; loop < members.size(); loop++) {
      PerfValue curVal = (PerfValue) members.elementAt(loop);
      if ( (curVal instanceof PerfGroup) &&
           ((res = findInMember(curVal, searchVal, visited)) != null) ) {
         Tr.exit(tc, "findRecursive: found");
         return res;  
         }
      }

   Tr.exit(tc, "findRecursive: not found");
   return null;
   }

   // Searches a member group for a value or a name, skipping groups already visited in this walk.
   private PerfValue findInMember(PerfValue curVal, Object key, Vector visited)
   {
   if (curVal instanceof PerfValueGroupBase) {
      // Groups of this class share the visited list; other PerfGroup implementations use their own
      // public search, which does not see it.
      return ((PerfValueGroupBase) curVal).findRecursive(key, visited);
      }
   return (key instanceof String) ? ((PerfGroup) curVal).findRecursive((String) key)
      : ((PerfGroup) curVal).findRecursive((PerfValue) key);
   }

   private synchronized PerfValue findRecursive(Object key, Vector visited)
   {
   if (visited.contains(this)) {
      return null;
      }
   visited.addElement(this);
   // The key's type picks a name lookup or a UID and name lookup.
   PerfValue res = (key instanceof String) ? find((String) key) : find((PerfValue) key);
   if (res != null) {
      return res;
      }
   for (int loop = 0; loop < members.size(); loop++) {
      PerfValue curVal = (PerfValue) members.elementAt(loop);
      if ( (curVal instanceof PerfGroup) &&
           ((res = findInMember(curVal, key, visited)) != null) ) {
         return res;
         }
      }
   return null;
   }

   public synchronized PerfValue findRecursive(String name, int UID)
   {
   Tr.entry(tc, "findRecursive(name, UID)");
   // Same throwaway key as find(name, UID), but searched through nested groups.
   PerfValueImpl searchVal = new PerfValueInt();
   searchVal.setName(name);
   searchVal.setUID(UID);
   PerfValue res = findRecursive(searchVal);
   Tr.exit(tc, "findRecursive(name, UID)");
   return res;
   }


   public synchronized PerfValue findRecursive(String name)
   {
   Tr.entry(tc, "findRecursive(name)");
   PerfValue res = this.find(name);
   if (res != null) {
       return res;
       }
   Tr.debug(tc, "findRecursive(name): searching the ", new Integer(members.size()));
   // Depth-first: this group's direct members first, then each member group in member order, and
   // the first match is returned.
   Vector visited = new Vector();
   visited.addElement(this);
   for (int loop = 0; loop < members.size(); loop++) {
      PerfValue curVal = (PerfValue) members.elementAt(loop);
      if (curVal instanceof PerfGroup) {
         res = findInMember(curVal, name, visited);
         if (res != null) {
            Tr.exit(tc, "findRecursive - Found");
            return res;
            }
         }
      }
   Tr.exit(tc, "findRecursive - Not found");
   return null;
   }
   
   public PerfValue rate(PerfValue prev)
   {
   Tr.entry(tc, "rate");

   PerfValueGroup prevData = (PerfValueGroup) prev; 

   Tr.exit(tc, "rate: not yet implemented");
   return null;
   }

   //-----------------------------------------------------------------------
}
