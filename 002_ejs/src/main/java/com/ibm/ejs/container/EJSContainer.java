package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;
import com.ibm.ejs.container.activator.Activator;
import com.ibm.ejs.container.lock.LockManager;
import com.ibm.ejs.container.passivator.EJSPassivator;
import com.ibm.ejs.container.passivator.StatefulPassivator;
import com.ibm.ejs.container.tran.TransactionControl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.SyncDriver;
import com.ibm.websphere.csi.SecurityCollaborator;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.ORB;

/**
 * An EJB container: holds the homes of its beans, and runs every call on a
 * bean or home between preInvoke and postInvoke, which check the caller
 * with the security collaborator, if any, and set up the transaction, the
 * bean instance and its lock.
 */
public class EJSContainer {
    private static final TraceComponent tc = Tr.register(EJSContainer.class);

    public EJSContainerConfigData configData;
    protected TransactionControl txCtrl;
    protected LockManager lockManager;
    protected Activator activator;
    protected EJSPassivator passivator;
    protected WrapperManager wrapperManager;
    private Hashtable homes = new Hashtable();

    public EJSContainer() {
    }

    public void initialize(EJSContainerConfigData configData) throws EJSException {
        Tr.entry(tc, "initialize", configData.name);
        this.configData = configData;
        txCtrl = configData.txCtrl;
        lockManager = new LockManager();
        passivator = new StatefulPassivator(configData.passivationDir);
        activator = new Activator(this, configData.cacheSize, configData.cacheSoftLimit,
                                  configData.cacheHardLimit, configData.cacheSweepInterval);
        wrapperManager = new WrapperManager(this);
        Tr.exit(tc, "initialize");
    }

    /**
     * Makes the home of the bean bmd describes; its wrapper is what a name
     * server binds.
     */
    public EJSHome deploy(BeanMetaData bmd, BeanPerformanceData perfData) throws RemoteException {
        Tr.entry(tc, "deploy", bmd);
        EJSHome home;
        try {
            home = (EJSHome) bmd.homeBeanClass.newInstance();
        } catch (Exception ex) {
            throw new ContainerException("Cannot create home " + bmd.homeName, ex);
        }
        home.initialize(this, bmd, perfData);
        if (bmd.persister != null)
            bmd.persister.setHome(home);
        homes.put(bmd.homeName, home);
        Tr.exit(tc, "deploy", home);
        return home;
    }

    public EJSHome deploy(BeanMetaData bmd) throws RemoteException {
        return deploy(bmd, null);
    }

    /**
     * Removes the container's object adapter, with the servants of its
     * wrappers.
     */
    public void destroy() {
        wrapperManager.destroy();
    }

    public EJSHome getHome(String homeName) {
        return (EJSHome) homes.get(homeName);
    }

    public ORB getOrb() {
        return configData.orb;
    }

    public TransactionControl getTransactionControl() {
        return txCtrl;
    }

    public LockManager getLockManager() {
        return lockManager;
    }

    public Activator getActivator() {
        return activator;
    }

    public EJSPassivator getPassivator() {
        return passivator;
    }

    public ContainerTx getCurrentTx() throws TransactionRolledbackException {
        return txCtrl.getCurrentTx();
    }

    public boolean isStatefulSessionBean(BeanId id) {
        return id.getHome().beanMetaData.type == BeanMetaData.STATEFUL_SESSION;
    }

    public ContainerTx createGlobalContainerTx(SyncDriver sd, int isolationLevel, boolean local) {
        return new ContainerTx(this, sd, isolationLevel, local);
    }

    public EJBObject getWrapper(BeanO beanO) throws EJSException {
        return wrapperManager.getWrapper(beanO.getId());
    }

    /**
     * A new wrapper of the bean id names, registered with the object adapter.
     */
    public EJSWrapper createWrapper(BeanId id) throws EJSException {
        BeanMetaData bmd = id.getHome().beanMetaData;
        EJSWrapper w;
        try {
            w = (EJSWrapper) (id.isHome() ? bmd.homeRemoteImplClass : bmd.remoteImplClass).newInstance();
        } catch (Exception ex) {
            throw new ContainerException("Cannot create wrapper", ex);
        }
        w.beanId = id;
        w.container = this;
        return wrapperManager.registerIfNecessary(w, false);
    }

    /**
     * Begins a call of method methodId on the bean or home of wrapper; returns
     * the bean instance, or the home bean for a home. postInvoke must follow,
     * even when this throws.
     */
    public EnterpriseBean preInvoke(EJSWrapper wrapper, int methodId, EJSDeployedSupport s)
        throws RemoteException {
        BeanId id = wrapper.beanId;
        BeanMetaData bmd = id.getHome().beanMetaData;
        SecurityCollaborator sc = configData.securityCollaborator;
        if (sc != null) {
            s.methodName = id.isHome() ? bmd.homeMethodNames[methodId] : bmd.methodNames[methodId];
            s.homeName = bmd.homeName;
            s.home = id.isHome();
            s.securityCookie = sc.preInvoke(id, s);
        }
        int isolation;
        if (id.isHome()) {
            s.txAttr = bmd.homeTxAttrs[methodId];
            isolation = bmd.homeIsolationAttrs[methodId];
        } else {
            s.txAttr = bmd.txAttrs[methodId];
            isolation = bmd.isolationAttrs[methodId];
        }
        s.txPreInvoked = true;
        ContainerTx tx = txCtrl.preInvoke(id, s.txAttr, isolation, s);
        s.setCurrentTx(tx);
        if (tx != null)
            tx.preInvoke(s.getTx());
        if (id.isHome())
            return id.getHome();
        s.beanO = activator.activateBean(tx, id, methodId);
        return s.beanO.preInvoke(methodId, s);
    }

    /**
     * Ends a call begun by preInvoke: releases the bean, then completes or
     * resumes the transaction, then gives the collaborator its cookie back.
     */
    public void postInvoke(EJSWrapper wrapper, int methodId, EJSDeployedSupport s)
        throws RemoteException {
        BeanId id = wrapper.beanId;
        try {
            if (s.beanO != null) {
                try {
                    s.beanO.postInvoke(methodId, s);
                } finally {
                    activator.postInvoke(s.getCurrentTx(), id);
                }
            }
        } finally {
            try {
                if (s.getCurrentTx() != null)
                    s.getCurrentTx().postInvoke();
                if (s.txPreInvoked)
                    txCtrl.postInvoke(id, s.txAttr, s);
            } finally {
                if (configData.securityCollaborator != null)
                    configData.securityCollaborator.postInvoke(id, s, s.securityCookie);
            }
        }
    }
}
