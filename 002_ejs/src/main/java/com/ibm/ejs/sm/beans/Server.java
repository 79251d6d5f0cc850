package com.ibm.ejs.sm.beans;

/**
 * An EJB server of the repository.
 */
public interface Server extends RepositoryObject
{
}
