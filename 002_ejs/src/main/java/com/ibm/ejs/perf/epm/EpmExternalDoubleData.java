/*
 * Reads a double from an EpmExternalDoubleValue proxy at each snapshot instead of storing one;
 * getValue calls newValue, which asks the proxy and wraps the answer in a PerfValueDouble.
 */
package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueDouble;

/**
 * Double data read from a proxy each time a value is taken.
 */
public class EpmExternalDoubleData extends EpmData
{
   protected EpmExternalDoubleValue proxy;

   public EpmExternalDoubleData()
   {
   }

   public EpmExternalDoubleData(EpmExternalDoubleValue proxy)
   {
   this.proxy = proxy;
   }

   public void setProxy(EpmExternalDoubleValue proxy)
   {
   this.proxy = proxy;
   }

   protected PerfValueImpl newValue(long now)
   {
   // Without a proxy the value is empty.
   if (proxy == null) return super.newValue(now);
   PerfValueDouble res = new PerfValueDouble();
   res.set(proxy.getDoubleValue());
   return res;
   }
}
