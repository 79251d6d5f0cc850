package com.ibm.ejs.jts.tranLog;

import com.ibm.ejs.util.Util;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A transaction log as seen by its users, locally or through RMI. Records
 * are kept per owner and transaction id; a later record replaces an earlier
 * one, and a record with empty data erases it.
 */
public interface tranLogWire extends Remote {

   void write(long owner, int tid, byte[] data, boolean force) throws RemoteException;

   /**
    * The owner id for a name; the same name gives the same id after a restart.
    */
   long getOwner(String name) throws RemoteException;

   record_[] retrieve(long owner) throws RemoteException;

   void deleteOwner(long owner) throws RemoteException;

   public static class record_ implements Serializable {
      public int tid;
      public byte[] data;

      public record_(int tid, byte[] data) {
         this.tid = tid;
         this.data = data;
      }

      public String dump() {
         return "tid " + tid + " data " + Util.toHexString(data);
      }
   }
}
