package com.ibm.ejs.sm.beans;

/**
 * A bean of a container.
 */
public interface EnterpriseBean extends RepositoryObject
{
}
