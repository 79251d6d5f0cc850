package com.ibm.ejs.perf.epm;

/**
 * Raised when a performance data element cannot be made or found.
 */
public class EpmException extends Exception
{
   public EpmException(String msg)
   {
   super(msg);
   }

   public String message()
   {
   return getMessage();
   }
}
