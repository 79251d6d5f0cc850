/*
 * Reads an int from an EpmExternalIntValue proxy at each snapshot rather than storing one,
 * wrapping the answer in a PerfValueInt; setProxy may supply the proxy after construction.
 */
package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueInt;

/**
 * Int data read from a proxy each time a value is taken.
 */
public class EpmExternalIntData extends EpmData
{
   protected EpmExternalIntValue proxy;

   public EpmExternalIntData()
   {
   }

   public EpmExternalIntData(EpmExternalIntValue proxy)
   {
   this.proxy = proxy;
   }

   public void setProxy(EpmExternalIntValue proxy)
   {
   this.proxy = proxy;
   }

   protected PerfValueImpl newValue(long now)
   {
   // No proxy yet gives an empty value.
   if (proxy == null) return super.newValue(now);
   PerfValueInt res = new PerfValueInt();
   res.set(proxy.getIntValue());
   return res;
   }
}
