package com.ibm.ejs.dbm.jdbcext;

/**
 * Sizes and timeouts of a ConnectionPool. Timeouts are in seconds; an idle or orphan timeout of
 * 0 turns that collection off, and a wait timeout of 0 waits until a connection is free.
 */
public class PoolSpec
{
    private int minConnections;
    private int maxConnections;
    private int idleTimeout;
    private int orphanTimeout;
    private int timeout;

    public PoolSpec(int minConnections, int maxConnections, int idleTimeout,
                    int orphanTimeout, int timeout)
    {
        this.minConnections = minConnections;
        this.maxConnections = maxConnections;
        this.idleTimeout = idleTimeout;
        this.orphanTimeout = orphanTimeout;
        this.timeout = timeout;
    }

    public int getMinConnections()
    {
        return minConnections;
    }

    public void setMinConnections(int minConnections)
    {
        this.minConnections = minConnections;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public boolean idleTimeoutEnabled()
    {
        return idleTimeout > 0;
    }

    public int getIdleTimeout()
    {
        return idleTimeout;
    }

    public boolean orphanTimeoutEnabled()
    {
        return orphanTimeout > 0;
    }

    public int getOrphanTimeout()
    {
        return orphanTimeout;
    }

    public int getTimeout()
    {
        return timeout;
    }
}
