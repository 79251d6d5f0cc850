/*
 * Holds a floating-point measurement and derives new values from snapshots: delta clones this
 * value and subtracts a previous snapshot's value and snapshot time, rate divides a delta or the
 * value itself by its interval in seconds, and combine adds another value into this one.
 */
package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.text.NumberFormat;

/**
 * base class for all double implementations of the PerfValue interface.
 */

public class PerfValueDoubleBase extends PerfValueImpl
{
protected static final TraceComponent tc = 
        Tr.register(PerfValueDoubleBase.class);
//----------------------------- Methods -----------------------------                   
   public Object getValue()
   {
   return new Double(value);
   }
   public double valueDouble()
   {
   return value;
   }

   public String toString()
   {
   NumberFormat decFormat =
              NumberFormat.getInstance();
   // The digit count follows the magnitude in the default locale: 12.34567 keeps 3 fraction
   // digits, 0.05 keeps 5, and 0.00005 keeps 8, so small values are not rounded away to zero.
   decFormat.setMaximumFractionDigits((Math.abs(value) > 0.1) ? 3 :
                 ((Math.abs(value) < .0001) ? 8 : 5));

   return decFormat.format(value);
   }
   public void set(double newVal)
   {
   this.value = newVal;
   }
   public void increment(double inc)
   {
   this.value += inc;
   }
   public PerfValue delta (PerfValue prevVal)
   {
   Tr.entry(tc, "delta");

   // The result is a clone, so this value is left unchanged; prevVal must be a PerfValueDoubleBase
   // or the cast fails.
   PerfValueDoubleBase res = (PerfValueDoubleBase) this.clone();
   PerfValueDoubleBase prev = (PerfValueDoubleBase) prevVal;

   res.time = res.snapshotTime - prev.snapshotTime;
   res.value = res.value - prev.value;
   Tr.exit(tc, "delta");
   return res;
   }       

   public PerfValue combine (PerfValue elt)
   {
   Tr.entry(tc, "combine ", name);
   PerfValueDoubleBase dataElt = (PerfValueDoubleBase) elt;
   // Changes this object in place and returns it, rather than building a new value.
   this.value = this.value + dataElt.value;
   Tr.exit(tc, "combine");
   return this;
   }

   // rate rescales the data into a per-second grouping 
   public PerfValue rate (PerfValue prevValue)
   {
   Tr.entry(tc, "rate(prev)");
        
   PerfValueDoubleBase res = (PerfValueDoubleBase) delta(prevValue);
   // The time is in milliseconds: a delta of 500 over 2000 ms becomes 500 / 2.0 = 250 per second;
   // under double arithmetic a zero interval gives an infinite or NaN value.
   res.value = res.value / (res.time/1000.0);
   res.time = 1000;  // New time is 1 second.      
  
   Tr.exit(tc, "rate");
   return res;
   }

   // rescales this value to per-second using its own time interval.
   public PerfValue rate ()
   {
   Tr.entry(tc, "rate()");
        
   PerfValueDoubleBase res = (PerfValueDoubleBase) clone();
   res.value = res.value / (res.time/1000.0);
   res.time = 1000;  // New time is 1 second.      

   Tr.exit(tc, "rate");
   return res;
   }

//----------------------------- Members -----------------------------                  

   public double value; 
}
