package com.ibm.ejs.sm.beans;

/**
 * A container of an EJB server.
 */
public interface EJBContainer extends RepositoryObject
{
}
