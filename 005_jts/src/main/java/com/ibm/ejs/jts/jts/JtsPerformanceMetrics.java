package com.ibm.ejs.jts.jts;

/**
 * Told of each transaction that commits its only resource in one phase.
 */
public interface JtsPerformanceMetrics
{
    void onePhase();
}
