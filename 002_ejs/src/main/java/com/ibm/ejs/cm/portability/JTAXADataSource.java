package com.ibm.ejs.cm.portability;

import javax.sql.XADataSource;

/**
 * An XA data source together with the portability layer of its database.
 */
public interface JTAXADataSource
{
    /**
     * The portability layer class of the database.
     */
    Class getClassType();

    XADataSource getXADataSource();
}
