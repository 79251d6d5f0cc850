package com.ibm.ejs.jts.tran;

/**
 * An address of an application, as known to one communication service.
 */
interface Address
{
}
