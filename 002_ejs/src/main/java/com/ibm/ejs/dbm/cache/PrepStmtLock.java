package com.ibm.ejs.dbm.cache;

/**
 * A bucket lock of the PrepStmtCache; remembers the key the bucket holds.
 */
public class PrepStmtLock
{
    private Object key;

    public Object getKey()
    {
        return key;
    }

    public void assignKey(Object key)
    {
        this.key = key;
    }
}
