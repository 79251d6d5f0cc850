/*
 * Reads a long from an EpmExternalLongValue proxy each time getValue takes a snapshot and wraps it
 * in a PerfValueLong; the proxy may come from the constructor or from setProxy.
 */
package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.value.PerfValueImpl;
import com.ibm.ejs.perf.value.PerfValueLong;

/**
 * Long data read from a proxy each time a value is taken.
 */
public class EpmExternalLongData extends EpmData
{
   protected EpmExternalLongValue proxy;

   public EpmExternalLongData()
   {
   }

   public EpmExternalLongData(EpmExternalLongValue proxy)
   {
   this.proxy = proxy;
   }

   public void setProxy(EpmExternalLongValue proxy)
   {
   this.proxy = proxy;
   }

   protected PerfValueImpl newValue(long now)
   {
   // No proxy gives an empty value.
   if (proxy == null) return super.newValue(now);
   PerfValueLong res = new PerfValueLong();
   res.set(proxy.getLongValue());
   return res;
   }
}
