package com.ibm.ejs.container.activator;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.ContainerTx;
import com.ibm.ejs.container.StatefulBeanO;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

public class StatefulSessionActivationStrategy extends SingletonActivationStrategy {
   /**
    * Constructor.
    */
   StatefulSessionActivationStrategy(Activator activator) {
      super(activator);

      Tr.entry(tc, "<init>");

      Tr.exit(tc, "<init>");
   } // StatefulSessionActivationStrategy

   /**
    * Activate a stateful session bean by delegating to the common
    * activation logic with pinning enabled.
    **/
   BeanO atActivate(ContainerTx tx, BeanId id, int initialState) throws RemoteException {
      // The true argument turns on pinning; the rest of activation is the shared logic.
      return doActivation(tx, id, initialState, true);
   } // atActivate

   /**
    * Post-invoke processing for a stateful session bean:
    *
    * <code>
    * non-transactional
    * lock instance
    * unpin master in the cache
    *
    * if BeanO not removed
    * unpin master in the cache again
    *
    * if BeanO removed
    * remove master from the cache and destroy it
    *
    * transactional
    * unpin master in the cache
    * </code>
    */
   void atPostInvoke(ContainerTx tx, BeanId id) {
      if (tx == null)
      // non-transactional
      {
         MasterKey key = new MasterKey(id);

         // The per-key lock keeps find, unpin and remove atomic for this master against other
         // threads.
         synchronized (locks.getLock(key)) {
            // Expects the master to be cached; the result is used without a null check.
            BeanO tempMaster = (BeanO) cache.find(key);

            // This unpin runs even for a removed master, releasing its pin before it is taken out
            // of the cache.
            cache.unpin(key);
            if (!tempMaster.isRemoved()) {
               cache.unpin(key);
            } else {
               tempMaster = (BeanO) cache.remove(key, true);
               tempMaster.destroy();
            }
         }
      } else {
         // transactional
         cache.unpin(new MasterKey(id));
      }
   } // atPostInvoke

   /**
    * Rollback a stateful session bean:
    *
    * <code>
    * unpin master in the cache
    * </code>
    */
   void atRollback(ContainerTx tx, BeanId id) {
      // Releases one pin whether or not a transaction is given.
      cache.unpin(new MasterKey(id));
   } // atRollback

   /**
    * Discard a stateful session bean:
    *
    * <code>
    * BeanO.passivate
    * destroy the bean without removing it
    * </code>
    */
   void atDiscard(TransactionKey ctxKey, BeanO beanO) throws RemoteException {
      Tr.entry(tc, "atDiscard", new Object[] { ctxKey, beanO });

      try {
         // If passivate throws, the bean is not destroyed and the exception is rethrown after the
         // warning.
         beanO.passivate();
         ((StatefulBeanO) beanO).destroyNotRemove();
      } catch (RemoteException re) {
         Tr.warning(tc, "Unable to passivate enterprise bean {0} {1} {2}",
                    new Object[] { beanO, this, re });
         throw re;
      }

      Tr.exit(tc, "atDiscard");
   } // atDiscard

   private final static TraceComponent tc = Tr.register(StatefulSessionActivationStrategy.class);
} // StatefulSessionActivationStrategy
