package com.ibm.ejs.jts.jts;

/**
 * Marks a remote object whose calls carry the caller's transaction.
 */
public interface TransactionalObject extends java.rmi.Remote
{
}
