package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfInt;
import com.ibm.ejs.perf.client.PerfRate;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * PerfValueInt represents an int-valued object.
 */
public class PerfValueInt
  extends PerfValueImpl
  implements PerfInt
{
  /** 
   * Trace variable 
   */
  protected static final TraceComponent tc = 
    Tr.register(PerfValueInt.class);
  
  /** the actual value */
  public int value;

  /** 
   * Get the value as an Object.
   */
  public Object getValue()
  {
    return new Integer(value);
  }
  
  /** 
   * Get the value as an int.
   */
  public int valueInt()
  {
    return value;
  }
  
  /** 
   * Get the value as a String. 
   */
  public String toString()
  {
    return Integer.toString(value);
  }
  
  /** 
   * Set the value with an int. 
   */
  public void set(int v)
  {
    value = v;
  }

  /** 
   * Increment the value by an int. 
   */
  public void increment(int v)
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
    // The clone keeps this object's snapshot time; only time and value are overwritten afterwards,
    // so this object itself is left unchanged.
    PerfValueInt res = (PerfValueInt) clone();
    PerfValueInt prev = (PerfValueInt) prevVal;
    
    // The result's time is the interval between the two snapshots, e.g. snapshots at 5000 and 3000
    // ms give 2000.
    res.time = res.snapshotTime - prev.snapshotTime;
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
    PerfValueInt intOther = (PerfValueInt) other;
    // Adds into this object and returns it, so the caller's reference and the result are the same
    // object.
    value += intOther.value;
    Tr.exit ( tc, "combine" );
    return this;
  }

  /**
   * Get the rate of change of this value as a PerfValue.
   *
   * Returns a PerfValueDoubleRate if this is a PerfRate, otherwise
   * a PerfValueDouble.
   */
  public PerfValue rate(PerfValue prev)
  {
    Tr.entry ( tc, "rate(prev)" );
    // The difference is taken in int before conversion, so it wraps on overflow instead of
    // failing.
    int diff = value - ( (PerfValueInt) prev).value;
    PerfValueDouble res;

    // deal with instance of PerfRate vs PerfQuery  
    if (this instanceof PerfRate)
      res = new PerfValueDoubleRate();
    else
      res = new PerfValueDouble(); 

    // Converts to a per-second rate: a diff of 50 over a 2000 ms interval gives 25.0. Equal
    // snapshot times divide by zero and give Infinity or NaN.
    res.set(diff / (double)( getSnapshotTime() - prev.getSnapshotTime() ) * 1000.0);
    // A time of 1000 marks the result as covering one second.
    res.setTime(1000);
    Tr.exit ( tc, "rate" );
    return res;
  }

  /**
   * Get the rate of change of this value as a PerfValue.
   *
   * Returns a PerfValueDoubleRate if this is a PerfRate, otherwise
   * a PerfValueDouble.
   */
  public PerfValue rate()
  {
    Tr.entry ( tc, "rate()" );

    // deal with instance of PerfRate vs PerfQuery  
    PerfValueDouble res;
    if (this instanceof PerfRate)
      res = new PerfValueDoubleRate();
    else
      res = new PerfValueDouble(); 

    // Same per-second scaling, but over this value's own time; a time of zero gives Infinity or
    // NaN.
    res.set(value / (double)time * 1000.0);
    res.setTime(1000);
    Tr.exit ( tc, "rate" );
    return res;
  }  
}
