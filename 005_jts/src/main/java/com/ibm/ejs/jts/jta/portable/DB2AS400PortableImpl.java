/*
 * When the class loads, it registers its driver and factory class names with PortableFactory. It
 * reports that XA join, suspend and resume are all unsupported.
 */
package com.ibm.ejs.jts.jta.portable;

public class DB2AS400PortableImpl extends PortableImpl
{
    private static final String[] ids=
    {
        "com.ibm.db2.jdbc.app.DB2Driver",
	    "com.ibm.ejs.jts.jta.factory.DB2AS400JTAXAResourceFactory",
    };

    static
    {
        PortableFactory.addPortable(ids, DB2AS400PortableImpl.class);
    }

    // XAResource properties

    public boolean supportXAJoin()
    {
        return false;
    }

    public boolean supportXASuspend()
    {
        return false;
    }

    public boolean supportXAResume()
    {
        return false;
    }    
}
