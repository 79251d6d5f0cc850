package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfLoad;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.text.NumberFormat;

/**
 * <p>
 * PerfValueLoad is used to represent values associated with load average(PerfLoad) 
 * instances.  It inherits most functionality from PerfValueDoubleBase.
 * 
 * @see PerfValueDoubleBase
 */
public class PerfValueLoad 
  extends PerfValueDoubleBase
  implements PerfLoad
{
  /** 
   * Trace variable 
   */
  private static TraceComponent tc = 
      Tr.register(PerfValueLoad.class);
  

  /** the current level of the value */
  public double currentLevel;
    
  /** 
   * <p>
   * Get the change in mean of a previous snapshot of this 
   * PerfLoad Object.
   *
   * @param prevVal a previous value.
   *
   * @return the load average(mean) value. 
   */
  public double mean(PerfValue prevVal)
  {
    Tr.entry ( tc, "mean(prev)" );
    PerfValueLoad prev = (PerfValueLoad)prevVal;
    // Uses the interval between the two snapshot times, not the stored time of either value.
    long timeDiff = snapshotTime - prev.snapshotTime;
    // Scales the change per millisecond to per second, so a change of 300 over a 2000 ms interval
    // gives 150. A zero interval gives Infinity or NaN.
    double res = (value-prev.value)/timeDiff * 1000.0;
    Tr.exit ( tc, "mean" );
    return res;
  }

  /** 
   * <p>
   * Get the load average(mean) value of the PerfLoad Object.
   *
   * @return the load average(mean) value. 
   */
  public double mean()
  {
    Tr.entry ( tc, "mean()" );
    double res = value / time * 1000.0;
    Tr.exit ( tc, "mean" );
    return res;
  }

  /** 
   * Get the value as a String formated to show as much info as possible
   * without filling the screen.
   */
  public String toString()
  {
    // Same per-second value as mean().
    double val = value / time * 1000.0;
    double absVal = Math.abs(val);
    NumberFormat format = NumberFormat.getInstance();
    // Larger values get fewer digits and tiny ones more: above 0.1 up to 3, below 0.0001 up to 8,
    // otherwise 5, so 0.05 prints with up to 5. Output follows the default locale.
    format.setMaximumFractionDigits(absVal > .1 ? 3 : absVal < .0001 ? 8 : 5);
    return format.format(val);
  }
  

  /**
   * <p>
   * Combine to load average(PerfLoad Objects)'. Current level is summed 
   * between the two load average(PerfLoad Objects), and the rest follows 
   * the superclass PerfValueDoubleBase's combine method.
   *
   * @param other the other PerfLoad Object to combine.
   *
   * @see PerfValueDoubleBase#combine
   */
  public PerfValue combine(PerfValue other)
  {
    // call super of first.
    super.combine(other);
    // add the current level of the input.
    currentLevel += ((PerfLoad)other).getCurrentLevel();
    
    return this;
  }

  /** 
   * <p> 
   * Get the current level of the PerfLoad Object.
   *
   * @return current level of the PerfLoad Object.
   */
  public double getCurrentLevel()
  {
    return currentLevel;
  }

}
