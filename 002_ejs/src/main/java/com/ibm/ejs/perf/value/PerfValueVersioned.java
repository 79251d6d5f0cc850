package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfFamily;
import com.ibm.ejs.perf.client.PerfQuery;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.client.PerfVersioned;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A PerfValueVersioned is a special implementation of a PerfVersioned.
 * The purpose of it is to decouple PerfVersioned equivalent of 
 * PerfStats from PerfQuerys, so that during refreshData()
 * in the PerfServer, one can simply throw in a new PerfValue in
 * the version and have it be the latest version.  If Versioned
 * was already a PerfValue (e.g. ValueStat), then you'd have to
 * either call the version() method to see if it were a version or
 * value, and then you're not sure what to call to update it, since the
 * relationship between the versioned "value" and the raw PerfValues
 * held inside of previous versions is based on special characteristics of
 * PerfValueStat (the aggregation), and if the value were ever queryable
 * to the outside world.
 */
 
public class PerfValueVersioned
  extends PerfValueImpl
  implements PerfVersioned,
             PerfQuery
{
  /** 
   * Trace variable 
   */
  private static TraceComponent tc = 
    Tr.register(PerfValueVersioned.class);

  /** the actual values */
  protected Vector versions = new Vector();
  
  /** The query meta-data object set for this value.  Values that are
      PerfQuerys are kept here instead of being added as versions.
      */
  protected PerfQuery query;
  
  /** the maximum number of versions to save around */
  protected int maxNumVersions = 30;

  /** the listeners who are called when we have a new update */
  protected Vector listeners = new Vector();
  
  /**
   * Default Constructor. 
   */
  public PerfValueVersioned()
  {
  }
  
  /**
   * Constructor. Creates a PerfValueVersioned from a PerfValue
   *
   * @param value
   */
  public PerfValueVersioned(PerfValue value)
  {
    set(value);
  }
  
  /**
   * Register a listener that is called when a new value is set.
   *
   * @param listener 
   */
  public void registerChangeListener (ActionListener listener)
  {
    // Duplicates are not filtered, so a listener added twice is called twice per update.
    listeners.addElement(listener);
  }
  
  /**
   * Sets the max number of versions queued.
   *
   * @param num the number of values queued.
   *
   * @return max number of versions before the operation.
   */
  public int setMaxNumVersions(int num)
  {
    Tr.entry ( tc, "setMaxNumVersions" );
    int ret = maxNumVersions;
    maxNumVersions = num;
    // Lowering the limit drops the oldest versions from the front: 30 stored with a new limit of
    // 10 leaves the newest 10, and a limit of 0 empties the list.
    while (versions.size() > maxNumVersions) 
      versions.removeElementAt(0);
    Tr.exit ( tc, "setMaxNumVersions" );
    return ret;
  }
  
  /**
   * PerfVersioned's use this method to get a hold on the query meta-data 
   * object when there are no values in PerfVersioned yet. Such as immediantly
   * after the creation of a DataRetriever and the Data Retriever need to 
   * know the descriptions and family for a PerfVersioned with no data yet.
   *
   * Returns null if no query has been set.
   *
   * @return versioned query meta-data object.
   */
  public PerfValue query()
  {
    return query;
  }
  
  /**
   * Get a value that is dist versions back from now.  getPreviousValue(0) 
   * returns the current version.
   */
  public synchronized PerfValue getPreviousValue(int dist)
  {
    Tr.entry(tc, "getPreviousValue - dist ");
    PerfValue result;

    // Asking further back than is stored yields an empty placeholder, never null. It is named
    // after the newest version, else the query, else it is unnamed.
    if (versions.size() <= dist) 
      if (versions.isEmpty() && query == null)
	result = new PerfValueEmpty();
      else if (versions.isEmpty())
	result = new PerfValueEmpty(query.getName(), query.getUID());
      else {
	PerfValue curVal = (PerfValue) versions.lastElement();
	result = new PerfValueEmpty(curVal.getName(), curVal.getUID());
      }
    else
      result = (PerfValue) versions.elementAt(versions.size()-1-dist);

    Tr.exit ( tc, "getPreviousValue" );
    return result;
  }

  /**
   * Get the "previous" version.
   *
   * @return a PerfValue object of the previous version. 
   */
  public PerfValue getPreviousValue()
  {
    Tr.entry ( tc, "getPreviousValue" );
    PerfValue result = getPreviousValue(1);
    Tr.exit ( tc, "getPreviousValue()" );
    return result;
  }

  /**
   * Get the "current" version.
   *
   * @return a PerfValue Object of the current version.
   */
  public PerfValue getCurrentValue()
  {
    Tr.entry ( tc, "getCurrentValue" );
    PerfValue result = getPreviousValue(0);
    Tr.exit ( tc, "getCurrentValue()" );
    return result;
  }
  
  /**
   * Get the latest value in the Value as an Object.  
   *
   * @return a generic Object value the latest PerfValue stored inside the PerfValueVersioned Object.
   */
  public synchronized Object getValue()
  {
    return getCurrentValue().getValue();
  }
  
  /**
   * Get the latest value of the PerfValueVersioned Object as a String. 
   * Basic to String functionality.
   *
   * @return returns the toString() value of PerfValue Object stored within the instance.
   */
  public String toString()
  {
    return getValue().toString();
  }   

  /**
   * Get the "current" version's name.  If there are no values stored and
   * a query is set, the query's name is returned.
   *
   * @return the name of the location to which the PerfVersioned is referencing.
   */
  public synchronized String getName()
  {
    Tr.entry ( tc, "getName" );
    // The query's name is used only while no version exists; afterwards the newest version's name
    // is returned even if a query is set.
    if (versions.isEmpty() && query != null) {
      Tr.exit ( tc, "getName: from query" );
      return query.getName();
    } else {
      Tr.exit ( tc, "getName: from value" );
      return getCurrentValue().getName();
    }
  }

  /**
   * Gets the current version's UID value.  If there are no values stored
   * and a query is set, returns the UID of the query.
   *
   * @return UID of current version stored within the PerfValueVersioned,
   * or the query's UID. 
   */
  public synchronized int getUID()
  {
    Tr.entry ( tc, "getUID()" );
    int res;
    if (versions.isEmpty() && query != null) {
      res =  query.getUID();
    } else
      res = getCurrentValue().getUID();
    Tr.exit ( tc, "getUID()" );
    return res;
  }

  /**
   * Gets time interval value for current version. If the PerfVersioned
   * is "empty", getTime of this Object is returned.
   *
   * @return time of current Object or its own time if PerfVersioned is empty.
   */ 
  public synchronized long getTime()
  {
    Tr.entry ( tc, "getTime()" );
    long res;
    // With no versions, this object's own time field is reported instead.
    if (versions.isEmpty())
      res = time;
    else
      res =getCurrentValue().getTime();
    Tr.exit ( tc, "getTime()" );
    return res;
  }
  
  /**
   * Gets snapshot time for the current version. If the version is "empty",
   * Object's own snapshotTime is returned. 
   *
   * @return snapshot time of current version or its own if PerfVersioned is empty.
   */
  public synchronized long getSnapshotTime()
  {
    Tr.entry ( tc, "getSnapshotTime()" );
    long res;
    if (versions.isEmpty())
      res = snapshotTime;
    else
      res =getCurrentValue().getSnapshotTime();
    Tr.exit ( tc, "getSnapshotTime()" );
    return res;
  }
  
  /**
   * Private method for helping notify the listeners of an update.
   */
  private synchronized void notifyListeners()
  {
    // No event is built when nobody listens.
    if (listeners.isEmpty())
      return;

    // notify the listeners
    Enumeration elts = listeners.elements();
    ActionEvent dataUpdated = 
      new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "newData");
    // Listeners run on the caller's thread while this object's lock is held. They may call back
    // into this object, but other threads needing the lock wait until all listeners return.
    while (elts.hasMoreElements())
      ( (ActionListener) elts.nextElement() ).actionPerformed(dataUpdated);
  }
  
  /**
   * Sets a value and notifies listeners.  A PerfQuery is kept as the
   * query instead of being added as a version.
   */
  public synchronized void set(PerfValue value)
  {
    Tr.entry ( tc, "set(value)" );
    // A query replaces any earlier query. It is not stored as a version, does not count against
    // maxNumVersions and is not reported to listeners.
    if (value instanceof PerfQuery)
      query = (PerfQuery) value;
    else {
      // The newest version goes at the end. Each call adds exactly one, so dropping the single
      // oldest keeps the size within maxNumVersions.
      versions.addElement(value);
      // truncate old versions if necessary
      if (versions.size() > maxNumVersions)
	versions.removeElementAt(0);
      // notify the listeners
      notifyListeners();
    }
    Tr.exit ( tc, "set(value)" );
  }
  
  /**
   * Updates a value and notifies listeners.  This should only be called
   * by a PerfServer during refreshData(), and it will append a version 
   * without creating a new PerfVersioned.
   */
  public synchronized void update(PerfValue value)
  {
    Tr.entry ( tc, "update(value)" );
    set(value);
    Tr.exit ( tc, "update(value)" );
  }

  /**
   * Returns the difference between current value and the prevVal passed
   * as a parameter. Same as PerfValue.delta().
   *
   * @param prevVal PerfValue to take the delta agains. 
   * @return The PerefValue representing the delta. 
   */

  public synchronized PerfValue delta(PerfValue prevVal)
  {
    Tr.entry ( tc, "delta(prev)" );
    // Delegates to the newest version; with none stored, delta runs on an empty placeholder.
    PerfValue res = getCurrentValue().delta(prevVal);
    Tr.exit ( tc, "delta" );
    return res;
  }

  /**
   * Returns the difference between dist previous -th value, and 
   * most recent values.
   * 
   * @param dist  
   *
   * @return PerfValue of the delta between the value of "dist" versions back, and the current one.
   */
  public synchronized PerfValue delta(int dist)
  {
    Tr.entry ( tc, "delta" );
    PerfValue res;

    // Needs more than dist versions, so delta(1) needs two. delta(0) compares the newest version
    // with itself.
    if (versions.size() > dist) {
      PerfValue last = (PerfValue) versions.lastElement();
      PerfValue prev = 
	(PerfValue) versions.elementAt(versions.size() - dist - 1);
      // The older version is passed as the previous one, so the result's time spans from it to the
      // newest.
      res = last.delta(prev);
    }
    else {
      Tr.debug ( tc, "delta returning empty value" );
      // The placeholder is named after the current value, which may itself be a placeholder.
      res = new PerfValueEmpty(getCurrentValue().getName(), getCurrentValue().getUID());
    }
      
    Tr.exit ( tc, "delta" );
    return res;
  }

  /**
   * Synonym for delta(1)
   */
  public PerfValue delta()
  {
    return delta(1);
  }

  /**
   * Get the number of versions in here.
   *
   * @return the number of versions in PerfValueVersioned.
   */
  public synchronized int getNumVersions()
  {
    return versions.size();
  }

  /**
   * Returns the max number of versions in here.
   *
   * @return the max number of versions of a PerfVersioned Object.
   */
  public synchronized int getMaxNumVersions() 
  {
    return maxNumVersions;
  }

  /**
   * Gets the series of versions as an Enumeration.
   *
   * @returns an Enumeration
   */
  public Enumeration versions()
  {
    // The Enumeration walks the live Vector without this object's lock; a concurrent set may
    // remove the oldest element during the walk.
    return versions.elements();
  }            

  // PerfQuery interface implementations
  
  /**
   * Get a full description of this PerfValueVersioned Object. 
   *
   * @return the description of the versioned query object by reference.
   */
  public String getDescription()
  {
    Tr.entry ( tc, "getDescription" );
    String res = "";
    // Returns "" rather than null when no query is set.
    if (query != null) res = query.getDescription();
    Tr.exit ( tc, "getDescription" );
    return res;
  }

  /**
   * Get a full description of the value using the given format.
   * Returns "" if no query is set.
   * @param format is format defined in MessageFormat
   */
  public String getLocalDescription(String format)
  {
    return (query == null)?"":query.getLocalDescription(format);
  }

  /** 
   * Get the description of the value as a localized String format.
   */
  public String getDescriptionKey()
  {
    return (query == null)?"":query.getDescriptionKey();
  }
  
  /**
   * Get the description of the value as an Object arrary of args for above. 
   * The query's array is returned by reference, not as a copy.
   */
  public Object []getDescriptionArgs()
  {
    return (query == null)?null:query.getDescriptionArgs();
  }
  
  /** 
   * Get the family of the query, or null if no query is set.
   */
  public PerfFamily getFamily()
  {
    return (query == null)?null:query.getFamily();
  }

  
  /**
   * Overridden clone because it must be a new Vector of clones of
   * all values together with this.  Note super.clone() does a shallow
   * copy only, so it doesn't deal with the versions.
   */
  public synchronized Object clone()
  {
    Tr.entry ( tc, "clone" );
    // Only versions is rebuilt here; query and listeners stay as super.clone() left them.
    PerfValueVersioned newObj = (PerfValueVersioned) super.clone();
    newObj.versions = new Vector(versions.size());
    // Each version is cloned so the copy's versions can change without touching this object's.
    for (int i=0; i<versions.size(); i++) 
      newObj.versions.addElement( 
          ((PerfValue)versions.elementAt(i)).clone());
    Tr.exit ( tc, "clone" );
    return newObj;
  }
}
