package com.ibm.ejs.jts.jta.factory;

import javax.transaction.xa.XAResource;

/**
 * Builds the XAResource described by an XAResourceInfo, and releases it.
 */
public interface XAResourceFactory
{
    XAResource getXAResource(XAResourceInfo info) throws XAResourceNotAvailableException;

    void destroyXAResource(XAResource xares) throws DestroyXAResourceException;
}
