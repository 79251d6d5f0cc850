package com.ibm.ejs.jts.jta.factory;

/**
 * What a factory needs to build the XAResource of one resource manager again.
 */
public interface XAResourceInfo extends java.io.Serializable
{
}
