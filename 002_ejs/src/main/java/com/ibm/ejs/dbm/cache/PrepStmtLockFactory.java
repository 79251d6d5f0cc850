package com.ibm.ejs.dbm.cache;

import com.ibm.ejs.util.locking.LockFactory;

/**
 * Creates the bucket locks of a PrepStmtCache.
 */
public class PrepStmtLockFactory implements LockFactory
{
    public Object createLock()
    {
        return new PrepStmtLock();
    }
}
