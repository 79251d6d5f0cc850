package com.ibm.ejs.jts.tranLog;

import java.rmi.RemoteException;

/**
 * The log has no room for a record.
 */
public class tranLogFullException extends RemoteException {

   public tranLogFullException(String s) {
      super(s);
   }
}
