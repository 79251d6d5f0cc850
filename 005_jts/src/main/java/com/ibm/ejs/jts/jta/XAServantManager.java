package com.ibm.ejs.jts.jta;

import com.ibm.ejs.jts.jta.factory.XAResourceInfo;
import com.ibm.ejs.jts.jta.portable.JTAXAResourceImpl;
import com.ibm.ejs.jts.jta.portable.PortableFactory;
import com.ibm.ejs.jts.jta.portable.PortableImpl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.rmi.RemoteException;
import java.util.Hashtable;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * Keeps the resource servant of each live branch, so a branch gets the same
 * servant each time it is asked for.  On an ORB with a persistent server id
 * each servant's reference outlives a restart: its object id holds the
 * branch and the factory and info of its XARminst, from which a request
 * after the restart brings the servant back.
 */
public class XAServantManager
{
    private static final TraceComponent tc = Tr.register(XAServantManager.class);

    private static final XAServantManager instance = new XAServantManager();

    private final Hashtable servants = new Hashtable();

    private POA poa;

    public static XAServantManager getInstance()
    {
        return instance;
    }

    /**
     * Serve the references of the servants on orb; without a persistent
     * server id they stay the ORB's own.
     */
    public synchronized void init(ORB orb)
    {
        poa = null;
        try {
            if (!((com.sun.corba.ee.spi.orb.ORB) orb).getORBData().getPersistentServerIdInitialized())
                return;
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            poa = root.create_POA("JTAXAResource", root.the_POAManager(), new Policy[] {
                root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
                root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER) });
            poa.set_servant_manager(new Locator());
            root.the_POAManager().activate();
        } catch (Exception e) {
            Tr.warning(tc, "Cannot serve the resource references {0}", e);
        }
    }

    /**
     * The servant of branch xid, built through portable the first time.
     */
    public synchronized Object getJTAXAResourceObject(XID xid, Object portable)
        throws RemoteException
    {
        Object servant = servants.get(xid);
        if (servant == null) {
            servant = ((PortableImpl) portable).createJTAXAResource(xid, this);
            servants.put(xid, servant);
            Tr.event(tc, "New servant", xid);
        }
        return servant;
    }

    /**
     * Give servant, of xarm's branch, the reference that brings it back.
     */
    public synchronized void export(JTAXAResourceImpl servant, XARminst xarm)
    {
        if (poa == null)
            return;
        try {
            byte[] id = Utils.serializeObject(new Object[] { servant.getXID(),
                xarm.getXAResourceFactoryClassName(), xarm.getXAResourceInfo() });
            servant._set_delegate(((ObjectImpl) poa.create_reference_with_id(id, servant._ids()[0]))._get_delegate());
        } catch (Exception e) {
            Tr.warning(tc, "Cannot give a resource a lasting reference {0} {1}", new Object[] { servant, e });
        }
    }

    /**
     * The branch xid is finished; its servant goes.
     */
    public synchronized void destroy(XID xid)
    {
        Tr.event(tc, "destroy", xid);
        servants.remove(xid);
    }

    /**
     * The servant of the branch a reference names: the live one, or one set
     * for recovery whose XAResource its factory builds again.
     */
    synchronized JTAXAResourceImpl servant(XID xid, String name, XAResourceInfo info)
    {
        JTAXAResourceImpl servant = (JTAXAResourceImpl) servants.get(xid);
        if (servant == null) {
            servant = (JTAXAResourceImpl) PortableFactory.getPortable(name).createJTAXAResource(xid, this);
            servant.setXARminst(new XARminst(null, name, info));
            servant.setRecovery();
            servants.put(xid, servant);
            Tr.event(tc, "Recovered servant", xid);
        }
        return servant;
    }

    private static boolean isIdClass(Class<?> c)
    {
        while (c.isArray())
            c = c.getComponentType();
        String name = c.getName();
        String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
        return c.isPrimitive() || pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.math")
            || XID.class.isAssignableFrom(c) || XAResourceInfo.class.isAssignableFrom(c)
            || c.isAssignableFrom(XAResourceInfo.class);
    }

    class Locator extends LocalObject implements ServantLocator
    {
        public Servant preinvoke(byte[] id, POA adapter, String operation, CookieHolder cookie)
        {
            Object[] o;
            try {
                o = (Object[]) new ObjectInputStream(new ByteArrayInputStream(id)) {
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        Class<?> c = super.resolveClass(desc);
                        if (!isIdClass(c))
                            throw new InvalidClassException(desc.getName());
                        return c;
                    }
                }.readObject();
            } catch (Exception e) {
                Tr.event(tc, "Not a resource reference", e);
                throw new OBJECT_NOT_EXIST();
            }
            return new TieServant(servant((XID) o[0], (String) o[1], (XAResourceInfo) o[2]));
        }

        public void postinvoke(byte[] id, POA adapter, String operation, Object cookie, Servant servant)
        {
        }
    }

    static class TieServant extends Servant implements InvokeHandler
    {
        private final JTAXAResourceImpl target;

        TieServant(JTAXAResourceImpl target)
        {
            this.target = target;
        }

        public String[] _all_interfaces(POA poa, byte[] id)
        {
            return target._ids();
        }

        public OutputStream _invoke(String method, InputStream in, ResponseHandler rh)
        {
            try {
                return target._invoke(method, in, rh);
            } catch (TRANSIENT e) {
                // The caller's ORB would repeat a TRANSIENT call itself for a minute; the
                // coordinator asks again on its own timetable after a COMM_FAILURE.
                throw new COMM_FAILURE(e.getMessage(), e.minor, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }
}
