package com.ibm.ejs.container.lock;

import com.ibm.ejs.container.EJSContainer;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import javax.transaction.TransactionRolledbackException;

// Instances of this class are used by containers that acquire
// locks to provide isolated access to active contexts (e.g.
// component instances, etc.).  This lock strategy is based
// on an exclusive ownership of a lockable object.

class ExclusiveLockStrategy extends LockStrategy {
   private final static TraceComponent tc = Tr.register(ExclusiveLockStrategy.class);

   /**
    * Constructor
    **/
   protected ExclusiveLockStrategy() {
   } // ExclusiveLockStrategy

   /**
    * Obtain the lock.
    *
    * @see LockStrategy#lock
    **/
   public void lock(EJSContainer container, Object lockableObject, int timeout) throws LockException {
      try {
         // The current transaction is the lock owner; unlock must be given the same Locker.
         Locker currentTx = container.getTransactionControl().getCurrentTx();

         container.getLockManager().lock(lockableObject, currentTx, timeout);
      } catch (TransactionRolledbackException ex) {
         // A rolled-back transaction surfaces as LockException, keeping the original as its cause.
         throw new LockException("transaction rolled back", ex);
      } catch (InterruptedException ex) {
         Tr.fatal(ExclusiveLockStrategy.tc, "Attempt to acquire lock was interrupted {0}", new Object[] { ex });
         Thread.currentThread().interrupt();
         throw new LockException("attempt to acquire lock was interrupted", ex);
      }
   } // lock

   /**
    * Release the lock.
    *
    * @see LockStrategy#unlock
    **/
   public void unlock(EJSContainer container, Object lockableObject, Locker currentTx) {
      container.getLockManager().unlock(lockableObject, currentTx);
   } // unlock
} // ExclusiveLockStrategy
