/*
 * Keeps a group of performance values as a list of version chains kept in entryCompare order, so
 * that repeated snapshots of the same group build a history per member. Incoming values go through
 * insert or addMembers: a matching member's chain is updated, and an unmatched value gets a new
 * chain from newChain, which carries this group's version limit. Listeners hear "newMember" when
 * insert adds a chain and "newData" after each update. getCurrentValue turns the chains back into
 * a plain PerfValueGroup holding each member's latest value.
 */
package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfGroup;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.client.PerfVersioned;
import com.ibm.ejs.perf.client.PerfVersionedGroup;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

  public class PerfValueVersionedGroup extends PerfValueGroupBase implements PerfVersionedGroup
  {
	  /**
	   * Default history length, handed to every chain newChain creates and pushed to existing
	   * members by setMaxNumVersions.
	   */
	  private int maxNumVersions=30;
	  
		private static TraceComponent tc =
			Tr.register(PerfValueVersionedGroup.class);
	  
	  protected	Vector listeners = new Vector();
		
	  public PerfValueVersionedGroup ()
	  {
		  super();
	  }

	  public PerfValueVersionedGroup (PerfGroup grp)
	  {
		  super();
          // Name and UID are copied only from a PerfValueGroup; the members are merged in either
          // way.
          if (grp instanceof PerfValueGroup) {
              setUID(grp.getUID());
              setName(grp.getName());
          }
		  addMembers(grp);
	  }
	  
	  /**
	   * Listeners run on the caller's thread while this object's lock is held, and all of them
	   * receive the same event, whose command is type.
	   */
	  private synchronized void notifyListeners(String type)
	  {
		  if (listeners.isEmpty())
		  {
			  return;
		  }
		  Enumeration elts = listeners.elements();
		  ActionEvent dataUpdated =
			  new ActionEvent(this, ActionEvent.ACTION_PERFORMED, type);
		  while (elts.hasMoreElements())
		  {
			  ActionListener nextListener = (ActionListener) elts.nextElement();
			  nextListener.actionPerformed(dataUpdated);
		  }
	  }
	  
	  public void registerChangeListener( ActionListener listener) 
	  {
		  listeners.addElement(listener);
	  }
	  
	  public int getMaxNumVersions()
	  {
		  return(maxNumVersions);
	  }
	  
	  /**
	   * Returns the old limit: with the default, setMaxNumVersions(10) returns 30 and then applies
	   * 10 to each versioned member and nested group.
	   */
	  public synchronized int setMaxNumVersions(int num)
	  {
		  Tr.entry(tc, "setMaxNumVersions");
		  int ret = maxNumVersions;
		  maxNumVersions = num;
		  for (int i=0; i<members.size(); i++)
		  {
			  PerfValue elt = (PerfValue) members.elementAt(i);
			  if (elt instanceof PerfVersioned)
			  {
				  ((PerfVersioned) elt).setMaxNumVersions(num);
			  }
			  else if (elt instanceof PerfVersionedGroup)
			  {
				  ((PerfVersionedGroup) elt).setMaxNumVersions(num);
			  }
		  }
		  Tr.exit(tc, "setMaxNumVersions");
		return(ret);
	  }
	  
	  /**
	   * Forms a chain of values based on the element which is newest
	   */
	  private PerfValue newChain(PerfValue elt)
	  {
		  Tr.entry(tc, "newChain");
		  // A group becomes a nested versioned group built from its members; anything else becomes
		  // a PerfValueVersioned seeded with elt. The limit is applied after construction.
		  if (elt instanceof PerfGroup)
		  {
			  PerfValueVersionedGroup newGrp = new PerfValueVersionedGroup((PerfGroup) elt);
			  newGrp.setMaxNumVersions(getMaxNumVersions());
			  Tr.exit(tc, "newChain: new group");
			  return(newGrp);
		  }
		  else
		  {
			  PerfValueVersioned newVal = new PerfValueVersioned(elt);
			  newVal.setMaxNumVersions(getMaxNumVersions());
			  Tr.exit(tc, "newChain: new value");
		  	  return(newVal);
		  }
	  }


	  // Protected Methods

	  /**
	   * Finds the correct location to insert the entry in the sorted order
	   *
	   * @param elt the value to insert
	   */
	  protected int insert(PerfValue elt)
	  {
		  Tr.entry(tc, "insert");
	  	  // The same index is used to test for a match and as the insertion point for a new chain.
	  	  // So the list stays sorted only if listFind returns the position where elt belongs.
	  	  int ind=listFind(members,elt);
		  if ((ind>=0) && (ind < members.size())
			  && (entryCompare(elt, members.elementAt(ind)) == 0))
		  {
			  PerfValue curVal = (PerfValue) members.elementAt(ind);
			  if (curVal instanceof PerfVersioned)
			  {
				  ((PerfVersioned) curVal).update(elt);
			  }
			  else if (curVal instanceof PerfVersionedGroup)
			  {
				  // A nested group also takes the snapshot's times, which its own update sets from
				  // elt as well.
				  PerfValueVersionedGroup vg = (PerfValueVersionedGroup) curVal;
				  vg.update(elt);
				  vg.setTime(elt.getTime());
				  vg.setSnapshotTime(elt.getSnapshotTime());
			  }
		  }
		  else  
		  {
			  members.insertElementAt( newChain(elt), ind );         
			  notifyListeners("newMember");
		  }
		  
		  Tr.exit(tc, "insert");
		  return( ind );
	  }


	  /**
	   * Adds the next elt to the group
	   *
	   */
	  public synchronized PerfValue add( PerfValue elt )
	  {
		  Tr.entry(tc, "add");
		  
		  PerfValue ret = null;
		  if ( elt == null ) { 
			  Tr.exit(tc, "add: null");
			  return( null );
		  }
		  // Returns the chain now holding elt, not elt itself.
		  ret =  memberAt( insert( elt ) );
		  Tr.exit(tc, "add");
		  return(ret);
	  }

	  /**
	   * Updates the group semantically by merging in the additional
	   * information from the new value. 
	   */
	  public synchronized void update(PerfValue elt)
	  {
		  Tr.entry(tc, "Update(elt)");
		  if (elt == null)
		  {
			  return;
		  }
		  time = elt.getTime();
		  snapshotTime = elt.getSnapshotTime();
		  // A value with this group's own key is treated as a fresh snapshot of the whole group,
		  // and its members are merged. Any other value is inserted as a single member.
		  if ( entryCompare(elt, this ) == 0 )
		  {
			  // Special case, elt must be a group
			  Tr.debug(tc, "update: Adding members");
			  addMembers((PerfGroup) elt);
		  }
		  else 
		  {		
			  Tr.debug(tc, "update: Adding element");
			  insert(elt);
		  }
		  notifyListeners("newData");
		  Tr.exit(tc, "Update(elt)");
	  }

	  /**
	   * Insert the members of grp into this
	   */ 
	  public synchronized void addMembers(PerfGroup grp)
	  {
		  Tr.entry(tc, "addMembers(grp)");
		  // Merge walk over two lists sorted by entryCompare. For example, members [a,c] merged
		  // with [b,c,d]: a<b advances ind1; c>b inserts b at index 1, giving [a,b,c]; c==c
		  // updates c; the tail loop then appends d. No listener is notified here.
		  int ind1=0,ind2=0;
		  PerfValueGroup other = (PerfValueGroup) grp;
		  while ((ind1 < members.size()) &&
				 (ind2 < other.members.size()))
		  {
			  PerfValue elt1 = (PerfValue) members.elementAt(ind1);
			  PerfValue elt2 = (PerfValue) other.members.elementAt(ind2);
			  int cmp = entryCompare(members.elementAt(ind1),
									 other.members.elementAt(ind2));
			  if (cmp == 0)
			  {
				  if (elt1 instanceof PerfVersioned)
				  {
					  ((PerfVersioned) elt1).update(elt2);
				  }
				  else if (elt1 instanceof PerfVersionedGroup)
				  {
					  ((PerfVersionedGroup) elt1).update(elt2);
				  }
				  // else impossible
				  ind1++;
				  ind2++;
			  }
			  else if (cmp > 0)
			  {
				  // After the insert, the old elt1 has shifted to ind1+1, so ind1++ keeps the walk
				  // on it.
				  members.insertElementAt( newChain(elt2), ind1 );         
				  ind1++;
				  ind2++;
			  }
			  else
			  {
				  ind1++;
			  }
		  }
		  while (ind2 < other.members.size()) 
		  {
			  PerfValue elt2 = (PerfValue) other.members.elementAt(ind2);
			  members.addElement( newChain(elt2) );         
			  ind2++;
		  }
		  Tr.exit(tc, "addMembers(grp)");
	  }

	  /**
	   *  Atomically retrieves an element and removes it from the
	   *  group.  When this instance is a group this operations
	   *  recursively operates on composite members.
	   */ 
	  public synchronized PerfValue remove(PerfValue elt) 
	  {
		  int ind=listFind(members,elt);
		  PerfValue retVal=null;
		  if ((ind>=0) && (ind < members.size())
			  && (entryCompare(elt, members.elementAt(ind)) == 0))
		  {
			  PerfValue curElt=(PerfValue) members.elementAt(ind);
			  // For a non-empty group, each child is removed from the matching nested versioned
			  // group, whose entry stays in this list. The removed chains are returned in a new
			  // plain group.
			  if ((elt instanceof PerfGroup)
				  && (((PerfGroup) elt).size() > 0))
			  {
				  PerfValueGroup retGroup = new PerfValueGroup();
				  retGroup.setName(elt.getName());
				  retGroup.setUID(elt.getUID());
				  Enumeration children = ((PerfGroup) elt).members();
				  while (children.hasMoreElements())
				  {
					  PerfValue next = (PerfValue) children.nextElement();
					  PerfValue rem = ((PerfValueVersionedGroup) curElt).remove(next);
					  retGroup.add(rem);
				  }
				  retVal = retGroup;
			  }
			  else
			  {
				  retVal = curElt;
				  // A leaf or empty group loses its whole chain, which is returned.
				  members.removeElementAt(ind);
			  }
		  }
		  else
		  {
			  retVal = null;
		  }					
		  return(retVal);
	  }

	  /**
	   * Return the current snapshot
	   *
	   * @return the current snapshot
	   */
	  public synchronized PerfValue getCurrentValue()
	  {
		  // A new group is built on each call; it copies the snapshot time but not the time.
		  PerfValueGroup result = new PerfValueGroup();
		  result.setUID(getUID());
		  result.setName(getName());
		  result.setSnapshotTime(getSnapshotTime());
		  for (int i=0; i<members.size(); i++)
		  {
			  // A nested group gives its own current group; every other member is PerfVersioned.
			  Object elt = members.elementAt(i);
			  result.add((elt instanceof PerfValueVersionedGroup) ? ((PerfValueVersionedGroup) elt).getCurrentValue()
			             : ((PerfVersioned) elt).getCurrentValue());
	  	  }
		  return(result);
	  }
  }
