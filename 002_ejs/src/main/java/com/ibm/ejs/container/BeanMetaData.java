/*
 * Holds the deployment settings of one enterprise bean, read once from a portable deployment
 * descriptor when the constructor runs. The constructor classifies the bean and loads its bean,
 * interface and generated implementation classes through the given loader. It then fills parallel
 * per-method arrays of transaction, isolation and read-only settings for the remote interface,
 * plus a trailing remove entry, and for the home interface, falling back to the bean-wide
 * defaults. Almost all state is final after construction, and dump writes it to the trace
 * component.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.deployment.DeploymentUtil;
import com.ibm.ejs.persistence.EJSPersister;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.DeploymentAttributeIsNotApplicableException;
import com.ibm.ejs.util.NameUtil;
import com.ibm.ejs.util.PortableDeploymentDescriptor;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class holds the data for a bean deployment.
 **/

public class BeanMetaData {

    private static final TraceComponent tc = Tr.register(BeanMetaData.class);

    /**
     * The four type codes double as indexes into TYPE_STR, so their values and that array's order
     * have to stay in step.
     */
    public static final int CONTAINER_MANAGED = 0;
    public static final int BEAN_MANAGED = 1;
    public static final int STATELESS_SESSION = 2;
    public static final int STATEFUL_SESSION = 3;

    /**
     * One of the four type codes: for session beans it is chosen by state management type,
     * otherwise by whether container-managed fields exist.
     */
    public final int type;
    public final Class enterpriseBeanClass;
    public final Class homeInterfaceClass;
    public final Class remoteInterfaceClass;
    public final Class remoteImplClass;
    public final Class homeRemoteImplClass;
    public final Class homeBeanClass;
    public final Class pKeyClass;
    public final Properties envProps;
    public final String homeName;
    public final boolean reentrant;
    /**
     * Both session fields are zero for non-session beans.
     */
    public final int sessionManagementType;
    public final int sessionTimeout;
    public final boolean exclusivePersistentStore;

    /**
     * methodNames, txAttrs, isolationAttrs and readOnlyAttrs are parallel: entry i describes the
     * i-th remote interface method and the last entry the remove method, so their length is the
     * remote method count plus one.
     */
    public final String[] methodNames;
    /**
     * Bean-wide defaults, used for any method whose descriptor entry lacks the attribute.
     */
    public final int defaultTxAttr;
    public final int defaultIsolationAttr;
    public final int[] txAttrs;
    public final int[] isolationAttrs;

    /**
     * Parallel arrays for home interface methods, in the order DeploymentUtil.getMethods returned
     * them; home methods carry no read-only flag.
     */
    public final String[] homeMethodNames;
    public final int[] homeTxAttrs;
    public final int[] homeIsolationAttrs;
    public final boolean[] readOnlyAttrs;

    /**
     * Null when the descriptor reports associated beans as not applicable.
     */
    public final Hashtable associatedBeans;

    /**
     * Assigned by setAttrs; true only for a session bean whose every remote method is
     * TX_BEAN_MANAGED.
     */
    public boolean usesBeanManagedTx;

    public final EJSPersister persister;
    public final Object securityMetaData;

    public final int minPoolSize;
    public final int maxPoolSize;

    public final boolean findForUpdate;

    /**
     * Indexed by the type code.
     */
    private static final String[] TYPE_STR = {
                    "CONTAINER_MANAGED",
                    "BEAN_MANAGED",
                    "STATELESS_SESSION",
                    "STATEFUL_SESSION"
    };

    /**
     * Indexed by transaction attribute value 0 through 5, so value 2 prints TX_REQUIRED.
     */
    private static final String[] TX_ATTR_STR = {
                    "TX_NOT_SUPPORTED",
                    "TX_BEAN_MANAGED",
                    "TX_REQUIRED",
                    "TX_SUPPORTS",
                    "TX_REQUIRES_NEW",
                    "TX_MANDATORY",
    };

    /**
     * Indexed by the isolation level value as defined in java.sql.Connection, where the levels are
     * 0, 1, 2, 4 and 8; slots 3, 5, 6 and 7 fill the gaps so that 8 reaches SERIALIZABLE.
     */
    private static final String[] ISOLATION_STR = {
                    "TRANSACTION_NONE",
                    "TRANSACTION_READ_UNCOMMITTED",
                    "TRANSACTION_READ_COMMITTED",
                    "-- ILLEGAL ISOLATION LEVEL --",
                    "TRANSACTION_REPEATABLE_READ",
                    "-- ILLEGAL ISOLATION LEVEL --",
                    "-- ILLEGAL ISOLATION LEVEL --",
                    "-- ILLEGAL ISOLATION LEVEL --",
                    "TRANSACTION_SERIALIZABLE"
    };

    public BeanMetaData(PortableDeploymentDescriptor dd,
                    ClassLoader loader,
                    EJSPersister persister,
                    boolean exclusivePersistentStore,
                    Object securityMetaData,
                    int minPoolSize,
                    int maxPoolSize,
                    boolean findForUpdate)
                    throws ContainerException
    {
        // The matching exit trace is written only when construction succeeds.
        Tr.entry(tc, "<init>");

        this.persister = persister;
        this.securityMetaData = securityMetaData;

        this.minPoolSize = minPoolSize;
        this.maxPoolSize = maxPoolSize;

        this.findForUpdate = findForUpdate;

        try {
            int descriptorType = dd.getDescriptorType();

            // descriptor type 0 is a session bean
            if (descriptorType == 0) {
                sessionTimeout = dd.getSessionTimeout();
                sessionManagementType = dd.getStateManagementType();
                // state management type 1 is stateful
                type = (sessionManagementType == 1) ? STATEFUL_SESSION : STATELESS_SESSION;
            } else {
                // Entity beans use container-managed persistence when the descriptor lists
                // container-managed fields, otherwise bean-managed.
                type = (dd.getContainerManagedFields() != null) ? CONTAINER_MANAGED : BEAN_MANAGED;
                sessionManagementType = 0;
                sessionTimeout = 0;
            }

            String enterpriseBeanClassName = dd.getEnterpriseBeanClassName();
            String homeInterfaceClassName = dd.getHomeInterfaceClassName();
            String remoteInterfaceClassName = dd.getRemoteInterfaceClassName();
            // Only the bean, home and remote names come from the descriptor; the three generated
            // class names are derived from them by NameUtil.
            NameUtil nUtil = new NameUtil(enterpriseBeanClassName, remoteInterfaceClassName, homeInterfaceClassName);
            String remoteImplClassName = nUtil.getRemoteImplClassName();
            String homeRemoteImplClassName = nUtil.getHomeRemoteImplClassName();
            String homeBeanClassName = nUtil.getHomeBeanClassName();

            // Any of these six loads can throw ClassNotFoundException, which the outer catch wraps
            // in a ContainerException.
            enterpriseBeanClass = loader.loadClass(enterpriseBeanClassName);
            homeInterfaceClass = loader.loadClass(homeInterfaceClassName);
            remoteInterfaceClass = loader.loadClass(remoteInterfaceClassName);
            remoteImplClass = loader.loadClass(remoteImplClassName);
            homeRemoteImplClass = loader.loadClass(homeRemoteImplClassName);
            homeBeanClass = loader.loadClass(homeBeanClassName);
            Class tmpPKeyClass;
            // The descriptor may reject the primary key attribute as not applicable, and pKeyClass
            // is then null.
            try {
                tmpPKeyClass = loader.loadClass(dd.getPrimaryKeyClassName());
            } catch (DeploymentAttributeIsNotApplicableException e) {
                tmpPKeyClass = null;
            }
            pKeyClass = tmpPKeyClass;

            Properties tmpProps = dd.getEnvironmentProperties();
            // envProps is never null, so callers can query it without a check.
            if (tmpProps == null) {
                envProps = new Properties();
            } else {
                envProps = tmpProps;
            }

            homeName = dd.getBeanHomeName().toString();
            reentrant = dd.getReentrant();

            this.exclusivePersistentStore = exclusivePersistentStore;

            Properties beanDefaultProps = dd.getBeanDefaultDeploymentAttributes();

            // defaults: TX_REQUIRED and TRANSACTION_REPEATABLE_READ
            Integer tmp = (Integer) beanDefaultProps.get("TransactionAttribute");
            // Worked: with no TransactionAttribute entry the default is 2, which TX_ATTR_STR names
            // TX_REQUIRED; a missing IsolationLevel gives 4, TRANSACTION_REPEATABLE_READ.
            defaultTxAttr = (tmp != null) ? tmp.intValue() : 2;

            tmp = (Integer) beanDefaultProps.get("IsolationLevel");
            defaultIsolationAttr = (tmp != null) ? tmp.intValue() : 4;

            Method[] beanMethods = DeploymentUtil.getMethods(remoteInterfaceClass);
            // One extra slot is reserved at the end for remove, which is filled separately below
            // rather than from this method list.
            int numMethods = beanMethods.length + 1;
            methodNames = new String[numMethods];
            txAttrs = new int[numMethods];
            isolationAttrs = new int[numMethods];
            readOnlyAttrs = new boolean[numMethods];

            // Runs after the defaults and type are set, since setAttrs falls back to the defaults
            // and checks the type.
            setAttrs(dd, beanMethods);

            // Set information for the remove method.

            int lastMethodIndex = numMethods - 1;
            // remove always gets the bean defaults and is never read-only, whatever the descriptor
            // says for other methods.
            methodNames[lastMethodIndex] = "remove";
            txAttrs[lastMethodIndex] = defaultTxAttr;
            isolationAttrs[lastMethodIndex] = defaultIsolationAttr;
            readOnlyAttrs[lastMethodIndex] = false;

            Hashtable tmpAssociatedBeans;
            try {
                tmpAssociatedBeans = dd.getAssociatedBeans();
            } catch (DeploymentAttributeIsNotApplicableException e) {
                tmpAssociatedBeans = null;
            }
            associatedBeans = tmpAssociatedBeans;

            Method[] homeMethods = null;
            homeMethods = DeploymentUtil.getMethods(homeInterfaceClass);

            homeTxAttrs = new int[homeMethods.length];
            homeIsolationAttrs = new int[homeMethods.length];
            // Names are filled before setHomeMethodAttrs, which sizes its scratch array from both
            // name arrays.
            homeMethodNames = new String[homeMethods.length];
            for (int i = 0; i < homeMethods.length; i++) {
                homeMethodNames[i] = homeMethods[i].getName();
            }
            setHomeMethodAttrs(dd, homeMethods);
        } catch (DeploymentAttributeIsNotApplicableException ex) {
            Tr.event(tc, "Failed to initialize BeanMetaData instance", ex);
            throw new ContainerException("", ex);
        } catch (ClassNotFoundException ex) {
            Tr.event(tc, "Failed to initialize BeanMetaData instance", ex);
            throw new ContainerException("", ex);
        }

        Tr.exit(tc, "<init>");
    }

    /**
     * Fills entries 0 to n-1 of the remote method arrays, pairing the i-th reflected method with
     * the descriptor's remote method attributes at index i, then decides whether the bean uses
     * bean-managed transactions.
     */
    private void setAttrs(PortableDeploymentDescriptor dd,
                    Method[] beanMethods)
                    throws ContainerException,
                    DeploymentAttributeIsNotApplicableException
    {
        int numMethods = beanMethods.length;
        for (int i = 0; i < numMethods; i++) {
            methodNames[i] = beanMethods[i].getName();
            Properties methodProps = dd.getRemoteMethodDeploymentAttributes(i);

            Integer transactionAttribute = (Integer) methodProps.get("TransactionAttribute");
            // Missing attributes fall back to the bean defaults, and a missing read-only flag
            // means false.
            txAttrs[i] = (transactionAttribute != null) ? transactionAttribute.intValue() : defaultTxAttr;

            Integer isolationLevel = (Integer) methodProps.get("IsolationLevel");
            isolationAttrs[i] = (isolationLevel != null) ? isolationLevel.intValue() : defaultIsolationAttr;

            Boolean readOnlyAttribute = (Boolean) methodProps.get("ReadOnlyAttribute");
            readOnlyAttrs[i] = (readOnlyAttribute != null) ? readOnlyAttribute.booleanValue() : false;
        }

        // The count runs over the whole txAttrs array, including the remove slot, which is still 0
        // here because the constructor fills it only after this method returns.
        int numBeanManagedMethods = 0;
        for (int i = 0; i < txAttrs.length; ++i) {
            // 1 is TX_BEAN_MANAGED
            if (txAttrs[i] == 1)
                ++numBeanManagedMethods;
        }

        // Bean-managed transactions are all or nothing across remote methods. Worked: with 3
        // remote methods txAttrs has length 4, so a count of 0 or 3 passes while 1 or 2 throws.
        if (numBeanManagedMethods != 0 &&
                        numBeanManagedMethods != (txAttrs.length - 1))
        {
            throw new IllegalBMTxAttrException();
        }

        if (numBeanManagedMethods != 0) {
            // Only session beans may use bean-managed transactions; both entity types are
            // rejected.
            if (type == BeanMetaData.CONTAINER_MANAGED ||
                            type == BeanMetaData.BEAN_MANAGED)
            {
                throw new IllegalBMTxAttrException();
            }
            usesBeanManagedTx = true;
        } else {
            usesBeanManagedTx = false;
        }
    }

    /**
     * Gathers every method attribute set the descriptor holds, then for each home method scans
     * them for entries whose name and argument type names match, starting from the bean defaults.
     */
    private void setHomeMethodAttrs(PortableDeploymentDescriptor pdd, Method[] homeMethods) {

        // Slots past the enumerated entries stay null and are skipped by the null check in
        // homeMethodEquals.
        Properties[] methodProps = new Properties[methodNames.length + homeMethodNames.length];
        //store all method deployment attributes from PDD
        Enumeration e = pdd.getAllMethodDeploymentAttributes();
        int i = 0;
        while (e.hasMoreElements()) {
            Properties p = (Properties) e.nextElement();
            methodProps[i++] = p;
        }

        for (i = 0; i < homeMethods.length; i++) {
            int txAttr = defaultTxAttr;
            int isolationAttr = defaultIsolationAttr;
            // Every matching entry is applied in turn, so when several match the later one's
            // attributes win, and an entry lacking an attribute keeps the earlier value.
            for (int j = 0; j < methodProps.length; j++) {
                if (homeMethodEquals(homeMethods[i], methodProps[j])) {
                    Integer tmp = (Integer) methodProps[j].get("TransactionAttribute");
                    if (tmp != null)
                        txAttr = tmp;
                    tmp = (Integer) methodProps[j].get("IsolationLevel");
                    if (tmp != null)
                        isolationAttr = tmp;
                }
            }
            homeTxAttrs[i] = txAttr;
            homeIsolationAttrs[i] = isolationAttr;
        }
    }

    /**
     * Matches two reflected methods by name and exact parameter classes, ignoring return type and
     * declaring class.
     */
    private boolean methodsEqual(Method remoteMethod,
                    Method beanMethod)
    {
        if (remoteMethod == null || beanMethod == null)
            return false;

        if (!remoteMethod.getName().equals(beanMethod.getName()))
            return false;

        Class[] remoteMethodParamTypes = remoteMethod.getParameterTypes();
        Class[] beanMethodParamTypes = beanMethod.getParameterTypes();
        if (remoteMethodParamTypes.length != beanMethodParamTypes.length)
            return false;

        for (int i = 0; i < remoteMethodParamTypes.length; i++) {
            if (!remoteMethodParamTypes[i].equals(beanMethodParamTypes[i]))
                return false;
        }

        return true;
    }

    /**
     * Matches a reflected home method against a descriptor entry by comparing the method name with
     * "Name" and each parameter's class name with the string at the same position in
     * "ArgumentTypes".
     */
    private boolean homeMethodEquals(Method homeMethod,
                    Properties beanMethodProps)
    {
        if (homeMethod == null || beanMethodProps == null)
            return false;

        String homeMethodName = homeMethod.getName();
        String beanMethodName = (String) beanMethodProps.get("Name");
        if (!homeMethodName.equals(beanMethodName))
            return false;

        Class[] homeMethodParamTypes = homeMethod.getParameterTypes();
        String[] beanMethodParamTypes = (String[]) beanMethodProps.get("ArgumentTypes");

        if (homeMethodParamTypes.length != beanMethodParamTypes.length)
            return false;

        for (int i = 0; i < homeMethodParamTypes.length; i++) {
            // Class.getName gives binary names, for example "java.lang.String", or "[I" for int[],
            // so descriptor strings need the same form to match.
            if (!homeMethodParamTypes[i].getName().equals(beanMethodParamTypes[i]))
                return false;
        }

        return true;
    }

    public String toString() {
        // Example: a stateless session bean of class Foo gives BeanMetaData(STATELESS_SESSION,
        // Foo).
        return new StringBuffer("BeanMetaData(").append(TYPE_STR[type]).
                        append(", ").append(enterpriseBeanClass.getName()).append(")").toString();
    }

    public void dump() {
        // super.toString gives the identity-based Object form, while this uses the override above.
        Object[] allData =
                        {
                                super.toString(),
                                this,
                                new StringBuffer("HomeInterfaceClass = ").append(homeInterfaceClass).toString(),
                                new StringBuffer("RemoteInterfaceClass = ").append(remoteInterfaceClass).toString(),
                                new StringBuffer("RemoteImplClass = ").append(remoteImplClass).toString(),
                                new StringBuffer("HomeRemoteImplClass = ").append(homeRemoteImplClass).toString(),
                                new StringBuffer("pKeyClass = ").append(pKeyClass).toString(),
                                new StringBuffer("Home Name = ").append(homeName).toString(),
                                new StringBuffer("Reentrant = ").append(new Boolean(reentrant)).toString(),
                                new StringBuffer("exclusivePersistentStore = ").append(exclusivePersistentStore).toString(),
                                new StringBuffer("findForUpdate = ").append(findForUpdate).toString()
                        };

        String[] assocBeans;
        // Keys are counted in a first pass to size the array, then read again in a second pass;
        // both passes assume the table is unchanged between them.
        if (associatedBeans != null) {
            int numAssocBeans = 0;
            Enumeration keys = associatedBeans.keys();
            while (keys.hasMoreElements()) {
                ++numAssocBeans;
                keys.nextElement();
            }
            assocBeans = new String[numAssocBeans];
            keys = associatedBeans.keys();
            for (int i = 0; i < numAssocBeans; ++i) {
                String key = (String) keys.nextElement();
                assocBeans[i] = new StringBuffer(String.valueOf(key)).append(" = ").append(
                                associatedBeans.get(key)).toString();
            }
        } else {
            // A null table prints a placeholder line, while an empty table adds no lines at all.
            assocBeans = new String[1];
            assocBeans[0] = "No associated beans";
        }

        // Joined so the general fields and the associated beans go out in one trace dump.
        Object[] dumpData = new Object[allData.length + assocBeans.length];

        System.arraycopy(allData, 0, dumpData, 0, allData.length);
        System.arraycopy(assocBeans, 0, dumpData, allData.length, assocBeans.length);

        Tr.dump(tc, "-- BeanMetaData Dump --", dumpData);

        // One dump per remote method, remove included last, with attribute values shown by name
        // through the lookup tables.
        for (int i = 0; i < methodNames.length; ++i)
            Tr.dump(tc, new StringBuffer("Method attributes for: ").append(methodNames[i]).
                            append("(").append(new Integer(i)).append(")").toString(),
                            new Object[] {
                                            TX_ATTR_STR[txAttrs[i]],
                                            ISOLATION_STR[isolationAttrs[i]],
                                            new StringBuffer("read-only = ").append(new Boolean(readOnlyAttrs[i])).toString()
                            });

        // Home methods show only transaction and isolation settings, since no read-only flags are
        // kept for them.
        for (int i = 0; i < homeMethodNames.length; ++i)
            Tr.dump(tc, new StringBuffer("Home method attributes for: ").append(homeMethodNames[i]).
                            append("(").append(new Integer(i)).append(")").toString(),
                            new Object[] {
                                            TX_ATTR_STR[homeTxAttrs[i]],
                                            ISOLATION_STR[homeIsolationAttrs[i]],
                            });
    }
}
