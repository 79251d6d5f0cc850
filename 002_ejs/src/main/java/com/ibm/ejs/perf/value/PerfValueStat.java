package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfStatInfo;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.perf.client.StatInfo;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * PerfValueStat represents a "statistical" view on a set of
 * double-valued numbers.  It is usually produced by a PerfStat.
 */
 
public class PerfValueStat
  extends PerfValueImpl
  implements PerfStatInfo
{
  /** 
   * Trace variable 
   */
  private static TraceComponent tc = 
    Tr.register(PerfValueStat.class);

  /** 
   * the actual number collected 
   */
  public StatDataImpl stat;
  
  /**
   * Default Constructor. 
   */
  public PerfValueStat()
  {
    // A new instance always starts with its own stat.
    stat = new StatDataImpl();
  }


  /**
   * Get the value as an Object.
   */
  public Object getValue()
  {
    return stat;
  }
  
  /**
   * Get the value as a StatInfo 
   */
  public StatInfo valueStatInfo()
  {
    return stat;
  }
  
  /**
   * Get the value as an double. <B>Warning</B> this is
   * a lossy, summary view, since in fact many numbers
   * were aggregated to generate this PerfValue.
   */
  public double valueDouble()
  {
    return stat.mean();
  }
  
  /**
   * Add the value to the the aggregate set of values. This is used when
   * PerfStat have PerfValueStat's as there value objects.
   */
  public void set(double v)
  {
    // Adds a sample instead of replacing, so repeated calls accumulate and valueDouble reports
    // their mean.
    stat.add(v);
  }

  /**
   * Get the value as a String. Usually PerfValueStat is displayed by
   * its average.
   */
  public String toString()
  {
    return Double.toString(stat.mean());
  }
  
  /**
   * Set the value from a StatDataImpl by passing it to this value's
   * own stat.
   */
  public void set(StatDataImpl v)
  {
    Tr.entry ( tc, "set(Stat)" );
    // v is handed to this object's stat; the field keeps its own instance rather than referring to
    // v.
    stat.set(v);
    Tr.exit ( tc, "set(Stat)" );
  }

  // implementation 
  /** 
   * Subtracts the previous stat from a clone of this value and sets
   * its time to the interval between the two snapshot times.
   *
   * @param prev the previous stat value.
   * @return returns the stat value.
   *
   * @see com.ibm.ejs.perf.client.PerfValue#delta
   */   
  public PerfValue delta(PerfValue prev)
  {
    Tr.entry ( tc, "delta(prev)" );
    // Relies on clone() giving change its own stat, so the subtraction below leaves this value
    // intact.
    PerfValueStat change = (PerfValueStat)clone();
    PerfValueStat prevData = (PerfValueStat)prev;
    // The interval between the two snapshots, e.g. 7000 and 2000 ms give 5000.
    change.time = change.snapshotTime - prevData.snapshotTime;
    change.stat.subtract(prevData.stat);
    Tr.exit ( tc, "delta(prev)" );
    return change;
  }

  /** 
   * A rate has no meaning for a statistical value.  
   * This method returns a PerfValueEmpty.
   *
   * @param prev Previous value.
   * @return PerfValueEmpty, the name and uid are of the object that called the method.
   * 
   */
  public PerfValue rate(PerfValue prev)
  {
    // The empty result keeps this value's name and UID so callers can still identify it.
    return new PerfValueEmpty(getName(), getUID());
  }

  /** 
   * A rate has no meaning for a statistical value.  
   * This method returns a PerfValueEmpty.
   * @return PerfValueEmpty, the name and uid are of the object that called the method.
   * */
  public PerfValue rate()
  {
    return new PerfValueEmpty(getName(), getUID());
  }
  
  /** 
   * Synthesizes two StatData's into one using combine.
   */
  public PerfValue combine(PerfValue other)
  {
    Tr.entry ( tc, "combine" );
    PerfValueStat statOther = (PerfValueStat)other;
    // Merges into this object's stat and returns this.
    stat.combine(statOther.stat);
    Tr.exit ( tc, "combine" );
    return this;
  }

  // now we have to clone the stat object from super's clone, no other change.
  /**
   * PerfValueStat Objects clonse procedures is changed by including the stat object's clone method and setting that to
   * the cloned object's stat.
   *
   */
  public Object clone() {
    Tr.entry ( tc, "clone" );
    PerfValueStat newObj = (PerfValueStat) super.clone();
    // Gives the clone its own stat, so subtracting from the clone in delta does not reach this
    // object's data.
    newObj.stat = (StatDataImpl) stat.clone();
    Tr.exit ( tc, "clone" );
    return newObj;
  }

}
