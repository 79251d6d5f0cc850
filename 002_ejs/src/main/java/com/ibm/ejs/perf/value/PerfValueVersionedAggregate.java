package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfCombinableValue;
import com.ibm.ejs.perf.client.PerfEmpty;
import com.ibm.ejs.perf.client.PerfFamily;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.client.PerfVersioned;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Groups several versioned values and reports, at each version distance, one value combined across
 * all of them.
 */
public class PerfValueVersionedAggregate extends PerfValueImpl
    implements PerfVersioned
{
    private static TraceComponent tc =
        Tr.register(PerfValueVersionedAggregate.class);

	protected Vector members = new Vector(); // of PerfVersioned
	protected PerfValueQuery query = new PerfValueQuery();
	
	protected Vector listeners = new Vector();
	
	public PerfValueVersionedAggregate ()
	{
		super();
	}
	
	public PerfValueVersionedAggregate (PerfValue value)
	{
		super();
		set(value);
	}
	
	private synchronized void notifyListeners()
	{
		if (listeners.isEmpty())
		{
			return;
		}
		Enumeration elts = listeners.elements();
		ActionEvent dataUpdated =
			new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "newMember");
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
	
	/************** Value methods ****************/
	
	/**
	 * Set the name
	 *
	 * @param name the new name
	 */
	
	public void setName(String name)
	{
		// The query copy is kept in step with this value's name; setTime and setSnapshotTime do
		// the same for their fields.
		super.setName(name);
		query.setName(name);
	}
	
	/**
	 * Set the time
	 *
	 * @param time the new time
	 */
	
	public void setTime(long time)
	{
		super.setTime(time);
		query.setTime(time);
	}
	/**
	 * Set the snapshot time.
	 *
	 * @param time the new snapshotTime
	 */
	
	public void setSnapshotTime(long time)
	{
		super.setSnapshotTime(time);
		query.setSnapshotTime(time);
	}
	/**
	 * Returns the second most recent value.
	 *
	 * @return previous value
	 */
	public PerfValue getPreviousValue()
	{
		Tr.entry(tc, "getPreviousValue");
		PerfValue result = getPreviousValue(1);
		Tr.exit(tc, "getPreviousValue()");
		return( result );
	}
	
	/**
	 * Returns the most recent value.
	 *
	 * @return current value
	 */
	public PerfValue getCurrentValue()
	{		
		Tr.entry(tc, "getCurrentValue");
		PerfValue result = getPreviousValue(0);
		Tr.exit(tc, "getCurrentValue()");
		return( result );
	}
	
	/**
	 * Returns the most recent value.
	 *
	 * @return Object the actual value
	 */ 
	public synchronized Object getValue()
	{
		return(getCurrentValue().getValue());
	}
	
	/**
	 * Returns the object as a String.  See PerfValue.
	 *
	 * @return String representation of the object
	 */ 
	public String toString()
	{		
		return(getValue().toString());
	}
	
	/**
	 * Returns the previous value with the specified distance, combined
	 * over all members.
	 *
	 * @param dist position of the value in reverse order
	 * @return PerfValue the combined value at that distance
	 */ 
	public synchronized PerfValue getPreviousValue(int dist)
	{
		// The value at distance dist is built from each member's own value at that same distance,
		// so members with shorter histories simply drop out at larger distances.
		Tr.entry(tc, "getPreviousValue");
		if (members.size() == 0)
		{
			Tr.exit(tc, "getCurrentValue named empty");
			return(new PerfValueEmpty(name, UID));
		}
		Enumeration elts = members.elements();
		PerfValue result = null;
		PerfCombinableValue combinable=null;
		while (elts.hasMoreElements())
		{
			PerfValue val = (PerfValue) elts.nextElement();
			if (!(val instanceof PerfVersioned))
			{
				Tr.debug(tc, "Value is not a PerfVersioned");
				continue;
			}
			PerfVersioned versioned = (PerfVersioned) val;
			PerfValue nextVal = versioned.getPreviousValue(dist);
			if (nextVal instanceof PerfEmpty)
			{
				Tr.debug(tc, "nextVal is empty");
				continue;
			}
			if (result != null)
			{
				// combinable is never null here, because result is only kept past the first pass
				// when it is a PerfCombinableValue.
				combinable.combine(nextVal);
			}
			else
			{
				// The first contributing value is cloned so that combining the later members into
				// it never changes that member's stored history.
				result = (PerfValue) nextVal.clone();
				if (!(result instanceof PerfCombinableValue))
				{
					// If the first contributing value cannot be combined, it is returned alone and
					// the remaining members are not consulted.
					break;
				}
				combinable = (PerfCombinableValue) result;
				
			}
		}
		// No members, no versioned members, or only empty values at this distance all give an
		// empty value carrying this name and UID.
		if (result == null)
		{
			result = new PerfValueEmpty(name, UID);
		}
		Tr.exit(tc, "getCurrentValue");
		return(result);
	}
	
	/**
	 * Update this value with the parameter
	 *
	 * @param value the new value of this
	 */ 
	public synchronized void update(PerfValue value)
	{
		Tr.entry(tc, "update(value)");
		set(value);
		Tr.exit(tc, "update(value)");
	}
	
	/**
	 * Adds the parameter as a member if it is versioned
	 *
	 * @param value the value of this 
	 */ 
	public synchronized void set(PerfValue value)
	{
		Tr.entry(tc, "aggregate set(value)");
		// Only versioned values become members; anything else is ignored without notice. update
		// and add both end here, so every call appends a member rather than replacing one.
		if (value instanceof PerfVersioned)
		{
			members.addElement(value);
			// Listeners run while this object's lock is held, because set is synchronized.
			notifyListeners();
			Tr.debug(tc, "aggregate set: Added the value");
		}
		Tr.exit(tc, "aggregate set(value)");
	}
	
	/**
	 * Add the parameter to this
	 *
	 *  @param value the value to add to this
	 */ 
	public synchronized void add(PerfValue value)
	{
		Tr.entry(tc, "aggregate add(value)");
		set(value);
		Tr.exit(tc, "aggregate add(value)");
	}

       /**
	*    Computes a PerfValue which depicts the difference between
	*    this value and a second one supplied.
	* 
	*    @param prevVal - previous PerfValue which we want to compute the
	*                     difference between.
	*/
       public synchronized PerfValue delta( PerfValue prevVal )
        {
                Tr.entry(tc, "delta(prev)");
                PerfValue res = getCurrentValue().delta(prevVal);
                Tr.exit(tc, "delta");
                return(res);
        }
       
 	/**
	 * Returns the difference between the current value and
	 * the value at distance dist.
	 * 
	 * @param dist position of the value in reverse order
	 * @return PerfValue a representation of the difference
	 *
	 */ 
	public synchronized PerfValue delta(int dist)
	{
		Tr.entry(tc, "delta(dist)");
		PerfValue prev = getPreviousValue(dist);
		// Without a value that far back there is no delta, as in PerfValueVersioned.
		PerfValue result = (prev instanceof PerfEmpty) ? new PerfValueEmpty(name, UID)
			: getCurrentValue().delta(prev);
		Tr.exit(tc, "delta");
		return ( result );
	}
	
	/**
	 * Returns the difference in the values, which we use for
	 * statistics over the previous values within this value.
	 * 
	 * @return PerfValue a representation of the difference
	 *
	 */ 
	public PerfValue delta()
	{
		return( delta(1) );
	}

	/**
	 *  clone of the parent PerfValue with clones of all members
	 */
	public synchronized Object clone()
	{
		Tr.entry(tc, "clone");
		PerfValueVersionedAggregate newObj = (PerfValueVersionedAggregate) super.clone();
		// The clone gets its own list of member clones, so adding a member to either aggregate
		// leaves the other unchanged.
		newObj.members = new Vector(members.size());
		for (int i=0; i<members.size(); i++)
		{
			PerfValue val = (PerfValue) members.elementAt(i);
			newObj.members.addElement(val.clone());
		}
		Tr.exit(tc, "clone");
		return(newObj);
	}
	

        /******************** 	Versioned Interface ********************************/
	
	/**
	 * Enumerates the combined versions of this aggregate, oldest first.
	 **/
	
	private class Enum implements Enumeration {
		private PerfValueVersionedAggregate agg;
		private int numVersions;
		/**
		 * Example: with numVersions 3, next runs 1, 2, 3 and yields distances 2, 1, 0, so the
		 * oldest value comes first and the current one last.
		 */
		private int next = 1  ;   // counts up to numVersions; distance is numVersions-next
		public Enum( ) 
		{
			agg = PerfValueVersionedAggregate.this;
			
			// Get the max number of versions 
			for (int i=0; i<members.size(); i++) 
			{
				// Every member is a PerfVersioned, since set only adds those.
				PerfVersioned val = (PerfVersioned) members.elementAt(i);
				if ( numVersions < val.getNumVersions() ) 
					numVersions = val.getNumVersions();
			}
		}
		
		public boolean hasMoreElements() { 
			return next <= numVersions;
		}
		
		public Object nextElement() { 
			return agg.getPreviousValue( numVersions-next++ );
		}
	}
		    
	/**
	 * An enumeration of the versions of a clone of this value
	 *
	 * @return Enumeration the enumeration of previous values
	 **/
	public Enumeration versions()
	{
		// Enumerating a clone keeps the sequence steady while members are added to this aggregate.
		return( ((PerfValueVersionedAggregate) clone()).new Enum() );
	}
	
	private PerfVersioned getFirstMember()
	{
		Tr.entry( tc, "getFirstMember");
		if (members.size()==0)
		{
			Tr.exit(tc, "getFirstMember - null");
			return(null);
		}
		PerfValue first = (PerfValue) members.firstElement();
		if (first instanceof PerfVersioned)
		{
			Tr.exit(tc, "getFirstMember - found first");
			return((PerfVersioned) first);
		}
		else
		{
			Tr.exit(tc, "getFirstMember - null");
			return(null);
		}
	}
	
	/**
	 * Find the number of versions of this value
	 *
	 * @return int the number of versions
	 **/
	public synchronized int getNumVersions()
	{
		// Only the first member's count is reported, while versions() walks up to the largest
		// count among all members.
		PerfVersioned first = getFirstMember();
		return ((first != null) ? first.getNumVersions( ) : 0) ;
	}
	
	/**
	 * Retrieve the maximum number of versions
	 *
	 * @return int the maximum number of versions
	 **/
	public synchronized int getMaxNumVersions()
	{
		return(0);
	}
	
	/**
	 * Set the maximum number of versions
	 *
	 * @param val the maximum number of versions
	 **/
	public synchronized int setMaxNumVersions(int val)
	{
		return(0);
	}
	
	/*************** Query interface ***************/
	
	/**
	 * returns a portable access interface to the value
	 *
	 * @return PerfValue the query value
	 */
	public PerfValue query()
	{
		return(query);
	}

	/**
	 * Set the description in query
	 *
	 * @param description the new description
	 */
	public void setDescription(String description)
	{
		query.setDescription(description);
	}

	/**
	 * Set the description, with possible substitution parameters.
	 *
	 * @param description the format of the new description
	 * @param args        substitution parameters for the format 
	 */
	public void setDescription(String description, Object[] args)
	{
		query.setDescription(description, args);
	}

	/**
	 * Set the family
	 *
	 * @param family a family name
	 * @param row    a row name
	 * @param column a column name
	 * @return PerfFamily the new family
	 */
	public PerfFamily setFamily(String family, String row, String column)
	{
		return(query.setFamily(family, row, column));
	}

	/**
	 * Returns the description held by the query.
         *
         * @return the description
	 */
	public String getDescription()
	{
		return(query.getDescription());
	}

	/**
	 * Returns the key to try looking for descriptions
	 *
	 * @return message key
	 */
	public String getDescriptionKey()
	{
		return query.getDescriptionKey();
	}

	/**
	 * Returns the substitution parameters.
	 *
	 * @return message parameters
	 */
	public Object[] getDescriptionArgs()
	{
		return query.getDescriptionArgs();
	}

	/** 
	 * Returns the localized description.
	 *
	 * @return localized description
	 */
	public String getLocalDescription(String locale)
	{
		return query.getLocalDescription(locale);
	}

	/**
	 * Get the family
	 *
	 * @return PerfFamily the family
	 */
	public PerfFamily getFamily()
	{
		return(query.getFamily());
	}
 }
