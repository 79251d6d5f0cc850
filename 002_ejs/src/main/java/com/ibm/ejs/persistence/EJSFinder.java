package com.ibm.ejs.persistence;

import java.util.Enumeration;

import javax.ejb.EJBObject;

/**
 * The rows a finder selected, read one at a time.
 */
public interface EJSFinder extends Enumeration {

    public boolean hasMore() throws Exception;

    public EJBObject nextObject() throws Exception;

    public Object nextKey() throws Exception;

    public Object getPrimaryKey() throws Exception;

    public void close();
}
