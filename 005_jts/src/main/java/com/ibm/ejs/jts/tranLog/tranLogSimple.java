package com.ibm.ejs.jts.tranLog;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Keeps the records of a log in memory, in the pile; subclasses make each
 * update durable in save.
 */
public abstract class tranLogSimple implements tranLogWire {

   protected Pile pile = new Pile();

   /**
    * Make the update m durable.
    */
   protected abstract void save(item m) throws RemoteException;

   // Writes are taken one at a time, so a checkpoint in save never sees the
   // pile change; the pile takes an update only once it is saved.
   public synchronized void write(long owner, int tid, byte[] data, boolean force) throws RemoteException {
      item m = new item(owner, new record_(tid, data));
      save(m);
      pile.add(m);
   }

   public long getOwner(String name) {
      return name.hashCode() & 0xffffffffL;
   }

   public synchronized record_[] retrieve(long owner) {
      Vector v = new Vector();
      for (int i = 0; i < pile.size(); i++) {
         item m = (item) pile.elementAt(i);
         if (m.owner == owner) v.addElement(m.record);
      }
      record_[] r = new record_[v.size()];
      v.copyInto(r);
      return r;
   }

   public synchronized void deleteOwner(long owner) throws RemoteException {
      for (int i = pile.size() - 1; i >= 0; i--) {
         if (((item) pile.elementAt(i)).owner == owner) pile.removeElementAt(i);
      }
   }

   public class item {
      public long owner;
      public record_ record;

      public item(long owner, record_ record) {
         this.owner = owner;
         this.record = record;
      }

      public String dump() {
         return "owner " + owner + " " + record.dump();
      }
   }

   /**
    * The latest record for an owner and tid wins; one with empty data erases.
    */
   public static class Pile extends Vector {

      public synchronized void add(item m) {
         for (int i = 0; i < size(); i++) {
            item o = (item) elementAt(i);
            if (o.owner == m.owner && o.record.tid == m.record.tid) {
               removeElementAt(i);
               break;
            }
         }
         if (m.record.data.length > 0) addElement(m);
      }
   }
}
