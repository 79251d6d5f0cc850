package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.container.lock.LockStrategy;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Uuid;
import com.ibm.ejs.util.opool.DiscardStrategy;
import com.ibm.ejs.util.opool.Pool;
import com.ibm.ejs.util.opool.PoolManager;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;

/**
 * The base of the deployed home beans: makes, pools, finds and activates
 * the instances of one bean type.
 */
public abstract class EJSHome implements EnterpriseBean, DiscardStrategy {
    private static final TraceComponent tc = Tr.register(EJSHome.class);

    public BeanMetaData beanMetaData;
    public BeanPerformanceData beanPerfData;
    protected EJSContainer container;
    protected BeanId ejbHomeId;
    protected Pool beanPool;

    public void initialize(EJSContainer container, BeanMetaData bmd, BeanPerformanceData perfData)
        throws RemoteException {
        Tr.entry(tc, "initialize", bmd);
        this.container = container;
        this.beanMetaData = bmd;
        this.beanPerfData = perfData;
        this.ejbHomeId = new BeanId(this, null, true);
        this.beanPool = PoolManager.create(bmd.minPoolSize, bmd.maxPoolSize, this);
        Tr.exit(tc, "initialize");
    }

    public LockStrategy getLockStrategy() {
        int type = beanMetaData.type;
        return (type == BeanMetaData.CONTAINER_MANAGED || type == BeanMetaData.BEAN_MANAGED)
            ? LockStrategy.EXCLUSIVE : LockStrategy.NULL;
    }

    /**
     * A pooled or new instance, given the identity id.
     */
    public BeanO createBeanO(BeanId id) throws RemoteException {
        BeanO beanO = (BeanO) beanPool.get();
        if (beanO == null) {
            EnterpriseBean bean;
            try {
                bean = (EnterpriseBean) beanMetaData.enterpriseBeanClass.newInstance();
            } catch (Exception ex) {
                throw new ContainerException("Cannot instantiate bean", ex);
            }
            switch (beanMetaData.type) {
                case BeanMetaData.CONTAINER_MANAGED:
                    beanO = new ContainerManagedBeanO(container, bean, this);
                    break;
                case BeanMetaData.BEAN_MANAGED:
                    beanO = new BeanManagedBeanO(container, bean, this);
                    break;
                case BeanMetaData.STATEFUL_SESSION:
                    beanO = new StatefulBeanO(container, bean, this);
                    break;
                default:
                    beanO = new StatelessBeanO(container, bean, this);
            }
            if (beanPerfData != null)
                beanPerfData.beanInstantiated();
        }
        beanO.beanId = id;
        return beanO;
    }

    /**
     * A pooled or new entity instance, for create and the finders; a new
     * session instance with a new identity.
     */
    public BeanO createBeanO() throws RemoteException {
        if (beanMetaData.type == BeanMetaData.STATEFUL_SESSION)
            return createBeanO(new BeanId(this, new Uuid().toString(), false));
        return createBeanO(null);
    }

    /**
     * After ejbCreate: the bean takes the identity primaryKey (none for a
     * session bean), joins the current transaction and gets its wrapper.
     */
    public EJBObject postCreate(BeanO beanO, Object primaryKey) throws javax.ejb.CreateException, RemoteException {
        if (beanO.beanId == null)
            beanO.beanId = new BeanId(this, (Serializable) primaryKey, false);
        beanO.postCreate();
        container.getActivator().addBean(container.getCurrentTx(), beanO);
        if (beanPerfData != null)
            beanPerfData.beanCreated();
        return getWrapper(beanO.beanId);
    }

    /**
     * Puts back an instance used for a finder.
     */
    public void releaseBeanO(BeanO beanO) {
        beanO.beanId = null;
        beanPool.put(beanO);
    }

    /**
     * The bean primaryKey names, activated in the current transaction.
     */
    public EJBObject activateBean(Object primaryKey) throws RemoteException {
        BeanId id = new BeanId(this, (Serializable) primaryKey, false);
        container.getActivator().activateBean(container.getCurrentTx(), id, -1);
        return getWrapper(id);
    }

    /**
     * The bean of a row a finder read.
     */
    public EJBObject getBean(Object primaryKey, Object data) throws RemoteException {
        return activateBean(primaryKey);
    }

    public EJSWrapper getWrapper(BeanId id) throws EJSException {
        return container.wrapperManager.getWrapper(id);
    }

    /**
     * The wrapper of this home.
     */
    public EJSWrapper getWrapper() throws EJSException {
        return getWrapper(ejbHomeId);
    }

    public BeanId getId() {
        return ejbHomeId;
    }

    public void discard(Object beanO) {
        ((BeanO) beanO).destroy();
    }
}
