/*
 * Collects performance statistics for one enterprise bean class. It builds Epm counters, loads and
 * stat data inside a group tree (root, containers, this container, beans, this bean, methods), and
 * also feeds each one into a container aggregate and a server aggregate. The constructor chooses
 * the bean type strings from the metadata, then applies a bean level and a method level, both 7;
 * setEpmLevel must run first because it builds the groups that the method data is created in.
 * Container callbacks such as beanCreated, preInvoke and postInvoke update running counts and push
 * them into whichever data objects the current levels created, skipping any that are null. Levels
 * are applied with fall-through switches, so a higher level includes everything a lower one
 * creates.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.perf.epm.EpmAggregate;
import com.ibm.ejs.perf.epm.EpmCounter;
import com.ibm.ejs.perf.epm.EpmData;
import com.ibm.ejs.perf.epm.EpmGroup;
import com.ibm.ejs.perf.epm.EpmLoad;
import com.ibm.ejs.perf.epm.EpmStatData;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

public class BeanPerformanceData {
    private EpmCounter instantiates;
    private EpmCounter destroys;
    private EpmCounter loads;
    private EpmCounter stores;
    private EpmCounter creates;
    private EpmCounter removes;
    private EpmCounter passivations;
    private EpmCounter activations;
    private EpmData methodRt;
    private EpmLoad methodLoad;
    /**
     * Number of invocations between preInvoke and postInvoke; it is kept even while methodLoad is
     * null, so the load starts from the right value once it is created.
     */
    private int numActiveMethods;
    private EpmData methodCalls;
    private EpmLoad activeBeans;
    /**
     * Created plus activated minus removed minus passivated instances, pushed into activeBeans
     * after each change.
     */
    private int numActiveBeans;
    private EpmLoad liveBeans;
    /**
     * Instantiated minus destroyed bean objects, pushed into liveBeans after each change.
     */
    private int numLiveBeans;
    /**
     * Bean-level setting: 0 holds no data, 1 holds the initCheap counters, 3 adds nothing more
     * because initMedium is empty, and 7 adds the loads from initFull.
     */
    private int currentLevel = 0;
    private int defaultLevel = 7;
    /**
     * Method-level setting: 1 keeps call counts, 3 and 7 also keep response times, and 0 drops
     * both along with the methods array.
     */
    private int currentMethodLevel = 0;
    private int defaultMethodLevel = 7;
    /**
     * Read by initMethodRt, initMethodCalls and the initOne methods: false means every method
     * shares one bean-wide data object, true means each method gets its own object, added to a
     * bean-wide aggregate.
     */
    private boolean getMethodLevel = false;
    private Class beanClass;
    private String beanClassName;
    private String beanType;
    private String beanDesc;
    private String beanTypeClass;
    private String containerName;
    /**
     * Instance key used in the family of every server-wide aggregate.
     */
    private String serverName = ".";
    private String homeName;
    private EpmGroup ejbRoot;
    private EpmGroup allContainers;
    private EpmGroup thisContainer;
    private EpmGroup allBeans;
    private EpmGroup thisBean;
    private EpmGroup allMethods;
    private static final TraceComponent tc;
    /**
     * One entry per method index that preInvoke and postInvoke look up by mId; a trailing remove
     * method has no entry, and the array is null at method level 0.
     */
    private MethodData[] methods;

    static {
        tc = Tr.register(BeanPerformanceData.class);
    }

    /**
     * Holds one method's response-time and call-count data; when getMethodLevel is false both
     * fields refer to the shared bean-wide objects.
     */
    private class MethodData {
        EpmStatData RT;
        EpmCounter calls;

        MethodData() {
        }
    }

    /**
     * Publishes data at two scopes under the same name: a container aggregate that holds data
     * directly, and a server aggregate under ejbRoot that holds the container aggregate, so server
     * totals roll up through the container.
     */
    private void AddAggregates(String aName, EpmData data, String desc) {
        EpmAggregate cAgg = Epm.Aggregate(thisContainer, aName);
        EpmAggregate sAgg = Epm.Aggregate(ejbRoot, aName);

        cAgg.add(data);
        sAgg.add(cAgg);
        cAgg.setDescription(desc);
        sAgg.setDescription(desc);
        cAgg.setFamily("ejsResources-EJSContainer", containerName, aName);
        sAgg.setFamily("ejsResources-ManagedServer", serverName, aName);
    }

    private void initCreates() {
        String sCreates = "The number of beans created";

        creates = Epm.Counter(thisBean, "creates");
        creates.setDescription(sCreates);
        creates.setFamily(beanTypeClass, homeName, "creates");
        // The aggregate name carries the bean type, e.g. beanType "entity" gives
        // "entityBeanCreates", so each bean type is totalled separately.
        AddAggregates(new StringBuffer().append(beanType).append("BeanCreates").toString(), creates, sCreates);
    }

    private void initRemoves() {
        String sRemoves = "The number of beans removed";

        removes = Epm.Counter(thisBean, "removes");
        removes.setDescription(sRemoves);
        removes.setFamily(beanTypeClass, homeName, "removes");
        AddAggregates(new StringBuffer().append(beanType).append("BeanRemoves").toString(), removes,
                      sRemoves);
    }

    private void initActivates() {
        String sAct = "The number of beans activated";
        activations = Epm.Counter(thisBean, "activations");

        activations.setDescription(sAct);
        activations.setFamily(beanTypeClass, homeName, "activations");
        AddAggregates(new StringBuffer().append(beanType).append("BeanActivations").toString(),
                      activations, sAct);
    }

    private void initPassivates() {
        String sPass = "The number of beans passivated";
        passivations = Epm.Counter(thisBean, "passivations");

        passivations.setDescription(sPass);
        passivations.setFamily(beanTypeClass, homeName, "passivations");
        AddAggregates(new StringBuffer().append(beanType).append("BeanPassivations").toString(),
                      passivations, sPass);
    }

    private void initLoadActive() {
        String sbLoad = "The average number of active bean instances";
        // The same type-prefixed name, e.g. "statefulBeansActive", serves as the load's name, its
        // family key and the aggregate name.
        activeBeans = Epm.Load(thisBean,
                               new StringBuffer().append(beanType).append("BeansActive").toString());
        activeBeans.setDescription(sbLoad);
        activeBeans.setFamily(beanTypeClass, homeName,
                              new StringBuffer().append(beanType).append("BeansActive").toString());
        AddAggregates(new StringBuffer().append(beanType).append("BeansActive").toString(),
                      activeBeans, sbLoad);
    }

    private void initLoadLive() {
        String sbLive = "The average number of live bean instances";
        liveBeans = Epm.Load(thisBean,
                             new StringBuffer().append(beanType).append("BeansLive").toString());
        liveBeans.setDescription(sbLive);
        liveBeans.setFamily(beanTypeClass, homeName,
                            new StringBuffer().append(beanType).append("BeansLive").toString());
        AddAggregates(new StringBuffer().append(beanType).append("BeansLive").toString(), liveBeans,
                      sbLive);
    }

    private void initInstantiates() {
        String sInst = "The number of bean objects created";
        instantiates = Epm.Counter(thisBean, "instantiates");

        instantiates.setDescription(sInst);
        instantiates.setFamily(beanTypeClass, homeName, "instantiates");
        AddAggregates(new StringBuffer().append(beanType).append("BeanInstantiates").toString(),
                      instantiates, sInst);
    }

    private void initDestroys() {
        String sDest = "The number of bean objects destroyed";
        destroys = Epm.Counter(thisBean, "destroys");

        destroys.setDescription(sDest);
        destroys.setFamily(beanTypeClass, homeName, "destroys");
        AddAggregates(new StringBuffer().append(beanType).append("BeanDestroys").toString(),
                      destroys, sDest);
    }

    private void initLoads() {
        String sLoad = "The number of times entity bean data was loaded";
        loads = Epm.Counter(thisBean, "loads");

        loads.setDescription(sLoad);
        loads.setFamily(beanTypeClass, homeName, "loads");
        AddAggregates(new StringBuffer().append(beanType).append("BeanLoads").toString(), loads,
                      sLoad);
    }

    private void initStores() {
        String sStore = "The number of times entity bean data was stored";
        stores = Epm.Counter(thisBean, "stores");

        stores.setDescription(sStore);
        stores.setFamily(beanTypeClass, homeName, "stores");
        AddAggregates(new StringBuffer().append(beanType).append("BeanStores").toString(), stores,
                      sStore);
    }

    private void initMethodLoad() {
        String sLoad = "The average number of method invocations being processed concurrently over all methods";
        methodLoad = Epm.Load(thisBean, "methodLoad");

        methodLoad.setDescription(sLoad);
        methodLoad.setFamily(beanTypeClass, homeName, "methodLoad");
        AddAggregates(new StringBuffer().append(beanType).append("BeanMethodLoad").toString(),
                      methodLoad, sLoad);
    }

    private void initMethodRt() {
        String sRT = "The average response time over all method invocations";

        // With per-method data, methodRt becomes an aggregate that initOneMethodRt fills;
        // otherwise a single StatData receives every method's response time.
        if (getMethodLevel) {
            methodRt = Epm.Aggregate(thisBean, "methodRt");
        }
        else {
            methodRt = Epm.StatData(thisBean, "methodRt");
        }
        methodRt.setFamily(beanTypeClass, homeName, "methodRt");
        methodRt.setDescription(sRT);
        // Unlike the type-prefixed names used elsewhere, this aggregate name is the same for
        // stateless, stateful and entity beans.
        AddAggregates("beanMethodRT", methodRt, sRT);
    }

    private void initMethodCalls() {
        String sCalls = "The total number of method invocations";

        // Mirrors initMethodRt: an aggregate filled by initOneMethodCalls, or one counter that
        // every method increments.
        if (getMethodLevel) {
            methodCalls = Epm.Aggregate(thisBean, "methodCalls");
        }
        else {
            methodCalls = Epm.Counter(thisBean, "methodCalls");
        }
        methodCalls.setDescription(sCalls);
        methodCalls.setFamily(beanTypeClass, homeName, "methodCalls");
        AddAggregates("beanMethodCalls", methodCalls, sCalls);
    }

    /**
     * Needs initMethodRt to have run with the same getMethodLevel value, because the cast to
     * EpmAggregate or to EpmStatData depends on which kind it created.
     */
    private void initOneMethodRt(EpmGroup group, MethodData curMethod, String methodName) {
        if (getMethodLevel) {
            curMethod.RT = Epm.StatData(group,
                                        new StringBuffer().append(methodName).append("-RT").toString());
            curMethod.RT.setDescription("Average response time");
            curMethod.RT.setFamily(beanClassName, homeName,
                                   new StringBuffer().append(methodName).append("-RT").toString());
            ((EpmAggregate) methodRt).add(curMethod.RT);
        }
        else {
            // Every method shares the bean-wide StatData, so postInvoke for any mId sets the same
            // methodRt.
            curMethod.RT = (EpmStatData) methodRt;
        }
    }

    private void initOneMethodCalls(EpmGroup group, MethodData curMethod, String methodName) {
        if (getMethodLevel) {
            curMethod.calls = Epm.Counter(group,
                                          new StringBuffer().append(methodName).append("-calls").toString());
            curMethod.calls.setDescription("Number of calls");
            curMethod.calls.setFamily(beanClassName, homeName,
                                      new StringBuffer().append(methodName).append("-calls").toString());
            ((EpmAggregate) methodCalls).add(curMethod.calls);
        }
        else {
            // Every method shares the bean-wide counter, so preInvoke for any mId increments the
            // same methodCalls.
            curMethod.calls = (EpmCounter) methodCalls;
        }
    }

    /**
     * Drops method data above the new level, then creates data for that level. Exceptions are
     * logged as a trace event instead of propagating, so the constructor still completes if this
     * fails.
     */
    private void setMethodEpmLevel(BeanMetaData bmd, int newMethodLevel) {
        try {
            int i;

            removeMethodData(newMethodLevel);
            currentMethodLevel = newMethodLevel;
            if (currentMethodLevel == 0) {
                return;
            }
            // Falls through: 3 and 7 create methodRt and then methodCalls, 1 creates only
            // methodCalls, and other values create neither.
            switch (currentMethodLevel) {
                case 0 :
                    return;
                case 3 :
                case 7 :
                    initMethodRt();
                case 1 :
                    initMethodCalls();
            }
            // The array is built once and reused across later level changes until level 0 clears
            // it.
            if (methods == null) {
                String[] beanMethodNames = bmd.methodNames;
                int numMethods = beanMethodNames.length;

                // A final method named remove gets no entry; e.g. names {"a","b","remove"} give
                // length 2, so preInvoke and postInvoke ignore mId 2.
                if (numMethods > 0 && beanMethodNames[numMethods-1].equals(("remove"))) {
                    numMethods--;
                }
                methods = new MethodData[numMethods];
                for (i = 0; i < methods.length; i++)
                    methods[i] = null;
            }
            // Entries keep their index from bmd.methodNames, which is how the invoke callbacks
            // find them by mId; existing entries are reused and their fields reassigned.
            for (i = 0; i < methods.length; i++) {
                if (methods[i] == null) {
                    methods[i] = new MethodData();
                }
                MethodData curMethod = methods[i];
                switch (currentMethodLevel) {
                    case 3 :
                    case 7 :
                        initOneMethodRt(allMethods, curMethod, bmd.methodNames[i]);
                    case 1 :
                        initOneMethodCalls(allMethods, curMethod, bmd.methodNames[i]);
                }
            }
        }
        catch (Exception e) {
            Tr.event(tc, "Method level statistics could not be set up", e);
        }
    }

    private void removeMethodData(int newMethodLevel) {
        int i;
        EpmData tData = null;
        EpmCounter tCounter = null;
        EpmStatData tStatData = null;

        // Falls through: 0 destroys the call counters and then the response times, 1 destroys only
        // the response times, and 3 or 7 destroy nothing.
        switch (newMethodLevel) {
            case 0 :
                if ((tData = methodCalls) != null) {
                    tData.destroy();
                    methodCalls = null;
                }
                if (methods != null) {
                    for (i = 0; i < methods.length; i++)
                        if ((tCounter = methods[i].calls) != null) {
                            tCounter.destroy();
                            methods[i].calls = null;
                        }
                }
            case 1 :
                if ((tData = methodRt) != null) {
                    tData.destroy();
                    methodRt = null;
                }
                if (methods != null) {
                    for (i = 0; i < methods.length; i++)
                        if ((tStatData = methods[i].RT) != null) {
                            tStatData.destroy();
                            methods[i].RT = null;
                        }
                }
        }
        // Only level 0 discards the array, so the next non-zero level rebuilds it from the
        // metadata.
        if (newMethodLevel == 0 && methods != null) {
            for (i = 0; i < methods.length; i++)
                methods[i] = null;
            methods = null;
        }
    }

    public BeanPerformanceData(BeanMetaData bmd, String containerName) {
        Tr.entry(tc, "BeanPerformanceData");
        // Must be set before setEpmLevel, since initGroups names the container group with it.
        this.containerName = containerName;

        // The class name becomes the bean's group name and the family name for per-method data.
        beanClass = bmd.enterpriseBeanClass;
        beanClassName = beanClass.getName();
        homeName = bmd.homeName;

        // 2 = stateless session, 3 = stateful session, anything else is an entity bean
        if (bmd.type == 2) {
            beanType = "stateless";
            beanDesc = "stateless session";
            beanTypeClass = "ejsResources-statelessSessionBeans";
        }
        else if (bmd.type == 3) {
            beanType = "stateful";
            beanDesc = "stateful session";
            beanTypeClass = "ejsResources-statefulSessionBeans";
        }
        else {
            beanType = "entity";
            beanDesc = "entity";
            beanTypeClass = "ejsResources-entityBeans";
        }
        // setEpmLevel builds the groups through initGroups, and setMethodEpmLevel creates its data
        // inside thisBean and allMethods, so this order is required.
        setEpmLevel(defaultLevel);
        setMethodEpmLevel(bmd, defaultMethodLevel);
        Tr.exit(tc, "BeanPerformanceData");
    }

    /**
     * Runs its body only once: allMethods is the last group assigned, so a non-null value means
     * the whole tree already exists.
     */
    private synchronized void initGroups() {
        if (allMethods != null) {
            return;
        }
        ejbRoot = Epm.Group("ejsResources");
        allContainers = Epm.Group(ejbRoot, "ejbContainers");
        thisContainer = Epm.Group(allContainers, containerName);
        allBeans = Epm.Group(thisContainer, "beans");
        thisBean = Epm.Group(allBeans, beanClassName);
        allMethods = Epm.Group(thisBean, "methods");
        ejbRoot.setDescription("Information about the beans in the server");
        allContainers.setDescription("All the containers of this server");
        thisContainer.setDescription("Information about the beans of the container");
        allBeans.setDescription("All the beans in this container");
        thisBean.setDescription("Information about this bean");
        allMethods.setDescription("All the methods of this bean");
    }

    /**
     * Each callback copies the field to a local before the null check, so the check and the call
     * use the same object even if setEpmLevel, which does not take this lock, clears the field in
     * between.
     */
    public synchronized void beanCreated() {
        numActiveBeans++;
        EpmCounter tCreates = creates;

        if (tCreates != null) {
            tCreates.increment();
        }
        EpmLoad tActiveBeans = activeBeans;

        if (tActiveBeans != null) {
            tActiveBeans.set(numActiveBeans);
        }
    }

    public synchronized void beanRemoved() {
        numActiveBeans--;
        EpmCounter tRemoves = removes;

        if (tRemoves != null) {
            tRemoves.increment();
        }
        EpmLoad tActiveBeans = activeBeans;

        if (tActiveBeans != null) {
            tActiveBeans.set(numActiveBeans);
        }
    }

    /**
     * Passivation lowers the active count just as removal does, but increments its own counter.
     */
    public synchronized void beanPassivated() {
        numActiveBeans--;
        EpmCounter tPassivations = passivations;

        if (tPassivations != null) {
            tPassivations.increment();
        }
        EpmLoad tActiveBeans = activeBeans;

        if (tActiveBeans != null) {
            tActiveBeans.set(numActiveBeans);
        }
    }

    public synchronized void beanActivated() {
        numActiveBeans++;
        EpmCounter tActivations = activations;

        if (tActivations != null) {
            tActivations.increment();
        }
        EpmLoad tActiveBeans = activeBeans;

        if (tActiveBeans != null) {
            tActiveBeans.set(numActiveBeans);
        }
    }

    /**
     * Live counts track bean objects through instantiation and destruction, separately from the
     * active counts above.
     */
    public synchronized void beanInstantiated() {
        numLiveBeans++;
        EpmCounter tInstantiates = instantiates;

        if (tInstantiates != null) {
            tInstantiates.increment();
        }
        EpmLoad tLiveBeans = liveBeans;

        if (tLiveBeans != null) {
            tLiveBeans.set(numLiveBeans);
        }
    }

    public synchronized void beanDestroyed() {
        numLiveBeans--;
        EpmCounter tDestroys = destroys;

        if (tDestroys != null) {
            tDestroys.increment();
        }
        EpmLoad tLiveBeans = liveBeans;

        if (tLiveBeans != null) {
            tLiveBeans.set(numLiveBeans);
        }
    }

    /**
     * Not synchronized; the local copy keeps the null check and the increment on one object.
     */
    public void beanLoaded() {
        EpmCounter tLoads = loads;

        if (tLoads != null) {
            tLoads.increment();
        }
    }

    public void beanStored() {
        EpmCounter tStores = stores;

        if (tStores != null) {
            tStores.increment();
        }
    }

    /**
     * Indexes ids at or past the array length, such as a dropped remove method, only in the load
     * and not in any per-method call count.
     */
    public synchronized void preInvoke(int mId, EJSDeployedSupport support) {
        numActiveMethods++;

        EpmLoad tMethodLoad = null;

        if ((tMethodLoad = methodLoad) != null) {
            tMethodLoad.set(numActiveMethods);
        }
        MethodData[] tArray = methods;

        if (tArray != null && mId < tArray.length) {
            MethodData thisMethod = tArray[mId];
            EpmCounter tCalls = null;

            if (thisMethod != null && (tCalls = thisMethod.calls) != null) {
                tCalls.increment();
            }
        }
    }

    public synchronized void postInvoke(int mId, EJSDeployedSupport support) {
        numActiveMethods--;
        EpmLoad tMethodLoad = null;

        if ((tMethodLoad = methodLoad) != null) {
            tMethodLoad.set(numActiveMethods);
        }
        MethodData[] tArray = methods;

        if (tArray != null && mId < tArray.length) {
            MethodData thisMethod = tArray[mId];
            EpmStatData tMethodRt = null;

            if (thisMethod != null && (tMethodRt = thisMethod.RT) != null) {
                // Divides the millisecond difference since support.startTime by 1000, so 1500 ms
                // is recorded as 1.5 seconds.
                double elapsedTime = ((double) (System.currentTimeMillis()
                                                - support.startTime) / 1000);

                tMethodRt.set(elapsedTime);
            }
        }
    }

    /**
     * Creates only the counters that fit the bean type; the groups must already exist.
     */
    private void initCheap() {
        initInstantiates();
        initDestroys();
        // Stateless beans get only instantiate and destroy counters; stateful beans add create,
        // remove, activate and passivate; entity beans, meaning any other type, also get load and
        // store.
        if (!beanType.equals("stateless")) {
            initCreates();
            initRemoves();
            initActivates();
            initPassivates();
            if (!beanType.equals("stateful")) {
                initLoads();
                initStores();
            }
        }
    }

    /**
     * Empty, as is removeMedium, so level 3 holds the same data as level 1.
     */
    private void initMedium() {
    }

    /**
     * Adds the live load and the method load for every type; stateless beans get no active-bean
     * load.
     */
    private void initFull() {
        initLoadLive();
        initMethodLoad();
        if (!beanType.equals("stateless")) {
            initLoadActive();
        }
    }

    /**
     * Destroys each counter initCheap may have created and nulls the field so the callbacks skip
     * it.
     */
    private void removeCheap() {
        EpmCounter tCounter = null;

        if ((tCounter = creates) != null) {
            tCounter.destroy();
            creates = null;
        }
        if ((tCounter = removes) != null) {
            tCounter.destroy();
            removes = null;
        }
        if ((tCounter = activations) != null) {
            tCounter.destroy();
            activations = null;
        }
        if ((tCounter = passivations) != null) {
            tCounter.destroy();
            passivations = null;
        }
        if ((tCounter = destroys) != null) {
            tCounter.destroy();
            destroys = null;
        }
        if ((tCounter = instantiates) != null) {
            tCounter.destroy();
            instantiates = null;
        }
        if ((tCounter = loads) != null) {
            tCounter.destroy();
            loads = null;
        }
        if ((tCounter = stores) != null) {
            tCounter.destroy();
            stores = null;
        }
    }

    private void removeMedium() {
    }

    /**
     * Destroys the loads that initFull may have created and nulls the fields so the callbacks stop
     * setting them.
     */
    private void removeFull() {
        EpmLoad tLoad = null;

        if ((tLoad = activeBeans) != null) {
            tLoad.destroy();
            activeBeans = null;
        }
        if ((tLoad = liveBeans) != null) {
            tLoad.destroy();
            liveBeans = null;
        }
        if ((tLoad = methodLoad) != null) {
            tLoad.destroy();
            methodLoad = null;
        }
    }

    /**
     * Public entry point for changing bean-level statistics. Exceptions are caught and logged as a
     * trace event, leaving in place whatever data already exists.
     */
    public void setEpmLevel(int newLevel) {
        try {
            // Falls through to remove everything above the new level: 0 removes all three sets, 1
            // removes medium and full, 3 removes full, and 7 removes nothing.
            switch (newLevel) {
                case 0 :
                    removeCheap();
                case 1 :
                    removeMedium();
                case 3 :
                    removeFull();
            }
            currentLevel = newLevel;
            // Only level 0 stops here; other values still build the groups, and values other than
            // 1, 3 and 7 then create nothing.
            if (newLevel == 0) {
                return;
            }
            initGroups();
            //  Note: the following relies on 'switch' falling through.
            switch (newLevel) {
                // 7 creates full, medium and cheap data, 3 creates medium and cheap, and 1 creates
                // cheap only.
                case 7 :
                    initFull();
                case 3 :
                    initMedium();
                case 1 :
                    initCheap();
            }
        }
        catch (Exception e) {
            Tr.event(tc, "Statistics could not be set up", e);
        }
    }
}
