package com.ibm.ejs.sm.beans;

/**
 * A node of the repository: one machine.
 */
public interface Node extends RepositoryObject
{
}
