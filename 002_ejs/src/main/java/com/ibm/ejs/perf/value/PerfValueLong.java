package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfLong;
import com.ibm.ejs.perf.client.PerfRate;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * PerfValueLong represents a long-valued object.
 */
public class PerfValueLong
  extends PerfValueImpl
  implements PerfLong
{
  /** 
   * Trace variable 
   */
  private static TraceComponent tc = 
    Tr.register(PerfValueLong.class);
  

  /** the actual value */
  public long value;
  
  /** 
   * Get the value as an Object.
   */
  public Object getValue()
  {
    return new Long(value);
  }
  
  /** 
   * Get the value as a long.
   */
  public long valueLong()
  {
    return value;
  }

  /** 
   * Get the value as a String. 
   */
  public String toString()
  {
    return Long.toString(value);
  }

  /** 
   * Set the value with a long. 
   */
  public void set(long v)
  {
    value = v;
  }

  /** 
   * Increment the value by a long. 
   */
  public void increment(long v)
  {
    value += v;
  }

  /** 
   * Increment the value by one. 
   */
  public void increment()
  {
    value++;
  }
  
  /**
   * Creates a PerfValue that represents the difference between the
   * prevVal passed in and the current.  The time of the result is the
   * interval between the two snapshot times.
   *
   * This impl assumes the type of prevVal matches the type of
   * this and it should. 
   */
  public PerfValue delta(PerfValue prevVal)
  {
    Tr.entry ( tc, "delta" );
    // Work on a clone so this object keeps its own value and time.
    PerfValueLong res = (PerfValueLong) clone();
    PerfValueLong prev = (PerfValueLong) prevVal;
    
    // The interval between snapshots, e.g. 9000 and 4000 ms give 5000.
    res.time = snapshotTime - prev.snapshotTime;
    res.value -= prev.value;

    Tr.exit ( tc, "delta" );
    return res;
  }

  /**
   * Combines two values by adding them up.  Note that this is not 
   * the same as +, which works like Complex.add(), i.e. by adding
   * each component individually.
   *
   * This impl assumes the types match. 
   */
  public PerfValue combine(PerfValue other)
  {
    Tr.entry ( tc, "combine ", name );
    PerfValueLong longOther = (PerfValueLong) other;
    // Accumulates into this object, which is also the return value.
    value += longOther.value;
    Tr.exit ( tc, "combine" );

    return this;
  }

  /**
   * Get the rate of change of this value as a PerfValue (PerfValueDouble).
   */
  public PerfValue rate(PerfValue prev)
  {
    Tr.entry ( tc, "rate(prev)" );
    // Long subtraction wraps on overflow rather than failing.
    long diff = value - ( (PerfValueLong) prev).value;
    PerfValueDouble res;

    // deal with instance of PerfRate vs PerfQuery  
    if (this instanceof PerfRate)
      res = new PerfValueDoubleRate();
    else
      res = new PerfValueDouble(); 
    
    // Per-second rate: a diff of 120 over a 4000 ms interval gives 30.0. Equal snapshot times give
    // Infinity or NaN.
    res.set(diff / (double)( getSnapshotTime() - prev.getSnapshotTime() ) * 1000.0);
    // A time of 1000 marks the result as a one-second span.
    res.setTime(1000);

    Tr.exit ( tc, "rate" );
    return res;
  }

  /**
   * Get the rate of change of this value as a PerfValue (PerfValueDouble).
   */
  public PerfValue rate()
  {
    Tr.entry ( tc, "rate()" );

    PerfValueDouble res;
    // deal with instance of PerfRate vs PerfQuery  
    if (this instanceof PerfRate)
      res = new PerfValueDoubleRate();
    else
      res = new PerfValueDouble(); 

    // Scales by this value's own time; a time of zero gives Infinity or NaN.
    res.set(value / (double)time * 1000.0);
    res.setTime(1000);
    Tr.exit ( tc, "rate" );
    return res;
  }

}
