package com.ibm.ejs.dbm.jdbcext;

import com.ibm.ejs.perf.epm.Epm;
import com.ibm.ejs.perf.epm.EpmCounter;
import com.ibm.ejs.perf.epm.EpmGroup;
import com.ibm.ejs.perf.epm.EpmLoad;
import com.ibm.ejs.perf.epm.EpmLong;
import com.ibm.ejs.perf.epm.EpmStatData;

/**
 * The performance data of one ConnectionPool, in a group named after the pool. Times are in
 * milliseconds.
 */
class ConnectionPoolEpm
{
    EpmGroup group;
    EpmCounter numCreates;
    EpmCounter numDestroys;
    EpmCounter numPreempted;
    EpmLoad avgPoolSize;
    EpmLoad avgNumWaiters;
    EpmLoad percentUsed;
    EpmLong timeMaxedOut;
    EpmStatData avgWaitTime;
    EpmStatData idleTime;
    EpmStatData useTime;

    ConnectionPoolEpm(ConnectionPool pool)
    {
        group = Epm.Group(ConnectionPoolEpm.class, pool.getQualifiedName());
        numCreates = Epm.Counter(group, "numCreates");
        numDestroys = Epm.Counter(group, "numDestroys");
        numPreempted = Epm.Counter(group, "numPreempted");
        avgPoolSize = Epm.Load(group, "poolSize");
        avgNumWaiters = Epm.Load(group, "numWaiters");
        percentUsed = Epm.Load(group, "percentUsed");
        timeMaxedOut = Epm.Long(group, "timeMaxedOut");
        avgWaitTime = Epm.StatData(group, "waitTime");
        idleTime = Epm.StatData(group, "idleTime");
        useTime = Epm.StatData(group, "useTime");
    }

    void setNumCreates(int n)
    {
        numCreates.set(n);
    }

    void incNumCreates()
    {
        numCreates.increment();
    }

    void incNumDestroys()
    {
        numDestroys.increment();
    }

    void incNumPreempted()
    {
        numPreempted.increment();
    }

    void setAvgPoolSize(int size)
    {
        avgPoolSize.set(size);
    }

    void setAvgNumWaiters(int n)
    {
        avgNumWaiters.set(n);
    }

    void setPercentUsed(int percent)
    {
        percentUsed.set(percent);
    }

    void setAvgWaitTime(long waitStart)
    {
        avgWaitTime.set(System.currentTimeMillis() - waitStart);
    }

    void setTimeMaxedOut(long exhaustedStart)
    {
        timeMaxedOut.increment(System.currentTimeMillis() - exhaustedStart);
    }

    /**
     * Level 0 turns the pool's data off.
     */
    void setEpmLevel(int level)
    {
        if (level == 0)
            group.disable();
        else
            group.enable();
    }

    /**
     * A connection is handed out: records how long it was free and returns the grant time.
     */
    long cnGranted(long freeTS)
    {
        long now = System.currentTimeMillis();
        idleTime.set(now - freeTS);
        return now;
    }

    /**
     * A connection is returned: records how long it was used and returns the free time.
     */
    long cnFreed(long grantTS)
    {
        long now = System.currentTimeMillis();
        if (grantTS != -1)
            useTime.set(now - grantTS);
        return now;
    }
}
