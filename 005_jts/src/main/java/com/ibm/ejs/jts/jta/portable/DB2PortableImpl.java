/*
 * When the class loads, it registers the two DB2 driver names and the factory name with
 * PortableFactory. It reports XA suspend and resume as supported, but join as unsupported.
 */
package com.ibm.ejs.jts.jta.portable;

public class DB2PortableImpl extends PortableImpl
{
    private static final String[] ids=
    {
        "COM.ibm.db2.jdbc.app.DB2Driver",
        "COM.ibm.db2.jdbc.net.DB2Driver",
	    "com.ibm.ejs.jts.jta.factory.DB2JTAXAResourceFactory",
    };

    static
    {
        PortableFactory.addPortable(ids, DB2PortableImpl.class);
    }

    // XAResource properties

    public boolean supportXAJoin()
    {
        return false;
    }

    public boolean supportXASuspend()
    {
        return true;
    }

    public boolean supportXAResume()
    {
        return true;
    }
}
