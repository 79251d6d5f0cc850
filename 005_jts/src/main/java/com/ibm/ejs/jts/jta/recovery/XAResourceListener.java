package com.ibm.ejs.jts.jta.recovery;

/**
 * Told when a resource recovered after a restart has completed its branch.
 */
public interface XAResourceListener
{
    void recoveryCompleted();
}
