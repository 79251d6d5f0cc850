package com.ibm.ejs.jts.tran;

/**
 * A transaction record as listed by the service.
 */
interface TrecInterface
{
}
