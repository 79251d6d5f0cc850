/*
 * Adds container-managed persistence to an entity bean instance: creating, storing, removing and
 * loading its state all go through the persister in the home's metadata. Any persister failure is
 * rethrown as EJSPersistenceException. State moves use setState(from, to), so each step also
 * checks the state it expects.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.persistence.EJSPersistenceException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EnterpriseBean;
import javax.ejb.RemoveException;

/**
 * An entity bean whose state the container keeps through the bean's
 * persister.
 */
public class ContainerManagedBeanO extends EntityBeanO {
    private static final TraceComponent tc = Tr.register(ContainerManagedBeanO.class);

    public ContainerManagedBeanO(EJSContainer container, EnterpriseBean entityBean, EJSHome home)
        throws RemoteException {
        super(container, entityBean, home);
    }

    public EnterpriseBean getEnterpriseBean() throws RemoteException {
        // The raw bean is handed out only while it is pooled or running a finder; the exception
        // names POOLED as the expected state.
        if ((state != POOLED) && (state != IN_FINDER))
            throw new InvalidBeanOStateException(stateStrs[state], stateStrs[POOLED]);
        return entityBean;
    }

    /**
     * Inserts the bean's row. If that fails, destroy releases the lock:
     * the bean is in no transaction yet that would release it.
     */
    public synchronized void postCreate() throws CreateException, RemoteException {
        lockStrategy.lock(container, beanId, 1);
        try {
            home.beanMetaData.persister.create(entityBean);
        } catch (CreateException ex) {
            destroy();
            throw ex;
        } catch (Exception ex) {
            destroy();
            throw new EJSPersistenceException("create failed", ex);
        }
        setState(POOLED, CREATING);
    }

    public final void store() throws RemoteException {
        if (!dirty)
            return;
        setState(ACTIVE, STORING);
        try {
            // ejbStore runs before the persister writes, so the bean can bring its fields up to
            // date first; if either one fails, the instance is destroyed.
            entityBean.ejbStore();
            home.beanMetaData.persister.store(entityBean);
        } catch (Exception ex) {
            destroy();
            throw new EJSPersistenceException("store failed", ex);
        }
        if (beanPerfData != null)
            beanPerfData.beanStored();
        // dirty is cleared only after a successful write, so a failed store leaves it set.
        dirty = false;
        setState(STORING, ACTIVE);
    }

    public synchronized void remove() throws RemoteException, RemoveException {
        // The superclass removal runs before the row is deleted, and a persister failure after it
        // is wrapped.
        super.remove();
        try {
            home.beanMetaData.persister.remove(entityBean);
        } catch (Exception ex) {
            throw new EJSPersistenceException("remove failed", ex);
        }
    }

    protected final void load(boolean forUpdate) throws RemoteException {
        try {
            home.beanMetaData.persister.load(entityBean, beanId.getPrimaryKey(), forUpdate);
        } catch (Exception ex) {
            throw new EJSPersistenceException("load failed", ex);
        }
        // ejbLoad runs after the persister has filled the fields, so the bean sees the loaded
        // state; forUpdate is passed to the persister unchanged.
        entityBean.ejbLoad();
        if (beanPerfData != null)
            beanPerfData.beanLoaded();
    }

    public String toString() {
        return "ContainerManagedBeanO(" + beanId + ", state = " + StateStrs[state] + ")";
    }
}
