package com.ibm.ejs.jts.jta.portable;

import com.ibm.ejs.jts.jta.XAServantManager;
import com.ibm.ejs.jts.jta.XID;

/**
 * What the XAResources of one driver support, and how their branch
 * servants are built.
 */
public abstract class PortableImpl
{
    public abstract boolean supportXAJoin();

    public abstract boolean supportXASuspend();

    public abstract boolean supportXAResume();

    /**
     * A new servant for branch xid, handed back to sm when it is finished.
     */
    public JTAXAResource createJTAXAResource(XID xid, XAServantManager sm)
    {
        JTAXAResourceImpl servant = new JTAXAResourceImpl(xid);
        servant.setServantManager(sm);
        return servant;
    }
}
