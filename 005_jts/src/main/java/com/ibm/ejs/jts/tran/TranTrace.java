package com.ibm.ejs.jts.tran;

/**
 * Marks the classes of the service that trace.
 */
interface TranTrace
{
}
