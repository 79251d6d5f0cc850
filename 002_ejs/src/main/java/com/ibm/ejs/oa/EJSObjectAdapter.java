/*
 * Exports container servants over IIOP through a child POA whose object ids are the servants'
 * keys. registerServant wraps each remote object in a KeyTie, records it with Util.registerTarget
 * and activates it under its key. A request for an inactive key makes the POA call
 * KeyActivator.incarnate, which asks the servant manager for the object and returns its registered
 * Tie. The incarnating thread-local links these two paths for a registration made during
 * incarnate.
 */
package com.ibm.ejs.oa;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import com.sun.corba.ee.impl.presentation.rmi.ReflectiveTie;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * A container's object adapter: a POA whose object ids are the servants'
 * object keys. A request for a key with no active servant reaches the
 * servant manager's keyToObject.
 */
public class EJSObjectAdapter {
    private static final TraceComponent tc = Tr.register(EJSObjectAdapter.class);

    /**
     * The child POA made in the constructor; KeyTie's _default_POA, deactivate and destroy all act
     * on it.
     */
    private POA poa;
    private EJSServantManager servantManager;

    /** The key whose servant this thread is making in incarnate. */
    private ThreadLocal incarnating = new ThreadLocal();

    /**
     * create_POA fails if parent already has a child of this name, so a name can be reused only
     * after its adapter is destroyed.
     */
    EJSObjectAdapter(POA parent, String name, EJSServantManager servantManager) throws Exception {
        this.servantManager = servantManager;
        // RETAIN with USE_SERVANT_MANAGER needs a ServantActivator, which KeyActivator is; USER_ID
        // lets the key be the object id; NO_IMPLICIT_ACTIVATION leaves activation to
        // registerServant and incarnate.
        Policy[] policies = {
            parent.create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN),
            parent.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
            parent.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            parent.create_id_uniqueness_policy(IdUniquenessPolicyValue.UNIQUE_ID),
            parent.create_implicit_activation_policy(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION)
        };
        // Shares the parent's POA manager, so this adapter takes requests only while that manager
        // is active.
        poa = parent.create_POA(name, parent.the_POAManager(), policies);
        poa.set_servant_manager(new KeyActivator());
    }

    /**
     * Exports servant, an RMI-IIOP object, under key.
     */
    public void registerServant(Object servant, byte[] key, boolean wlmable, boolean local)
        throws InvalidServantException {
        Tr.entry(tc, "registerServant", servant);
        try {
            // A servant that is not Remote fails this cast, and the catch reports it as
            // InvalidServantException.
            Remote target = (Remote) servant;
            KeyTie tie = new KeyTie(key);
            tie.setTarget(target);
            // Lets Util.getTie find this KeyTie from the target later, as incarnate does.
            Util.registerTarget(tie, target);
            // incarnate activates the servant it returns itself
            if (!Arrays.equals(key, (byte[]) incarnating.get()))
                poa.activate_object_with_id(key, tie);
        } catch (Exception ex) {
            throw new InvalidServantException("Cannot register servant", ex);
        }
        Tr.exit(tc, "registerServant");
    }

    public void unregisterServant(Object servant) throws InvalidServantException {
        Tr.entry(tc, "unregisterServant", servant);
        try {
            Util.unexportObject((Remote) servant);
        } catch (Exception ex) {
            throw new InvalidServantException("Cannot unregister servant", ex);
        }
        Tr.exit(tc, "unregisterServant");
    }

    /**
     * Passing false for etherealize_objects means no etherealize calls for the servants still
     * active.
     */
    void destroy() {
        // an adapter still being destroyed on a thread of its own fails the ORB's destroy that follows
        poa.destroy(false, true);
    }

    /**
     * Makes the servant of a key that has none active.
     */
    class KeyActivator extends LocalObject implements ServantActivator {

        /**
         * Because of RETAIN, the POA activates the returned servant under key, so later requests
         * for it skip this method.
         */
        public Servant incarnate(byte[] key, POA adapter) {
            // Set before keyToObject so a registerServant for this key on this thread skips
            // activation; the finally clears it on every exit, including the throws.
            incarnating.set(key);
            try {
                Tie tie = Util.getTie((Remote) servantManager.keyToObject(key));
                // The object has no registered Tie, so the client gets OBJECT_NOT_EXIST.
                if (tie == null)
                    throw new OBJECT_NOT_EXIST();
                return (Servant) tie;
            } catch (RemoteException ex) {
                Tr.event(tc, "incarnate failed", ex);
                throw new OBJECT_NOT_EXIST();
            } finally {
                incarnating.set(null);
            }
        }

        /**
         * Nothing is cleaned up here when a key is deactivated or the POA is destroyed.
         */
        public void etherealize(byte[] key, POA adapter, Servant servant, boolean cleanup, boolean remaining) {
        }
    }

    /**
     * The Tie of a servant: dispatches through the ORB's reflective Tie, and
     * makes references in this adapter under the servant's key.
     */
    class KeyTie extends Servant implements Tie, InvokeHandler {
        /**
         * Does the unmarshalling and dispatch to the target; KeyTie forwards to it and adds the
         * key and this adapter's POA.
         */
        private ReflectiveTie tie = new ReflectiveTie(com.sun.corba.ee.spi.orb.ORB.getPresentationManager());
        private byte[] key;

        KeyTie(byte[] key) {
            this.key = key;
        }

        public String[] _all_interfaces(POA poa, byte[] id) {
            return tie._all_interfaces(poa, id);
        }

        /**
         * References made for this Tie belong to this adapter's POA, not the root POA.
         */
        public POA _default_POA() {
            return poa;
        }

        public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
            return tie._invoke(method, in, rh);
        }

        public void setTarget(Remote target) {
            tie.setTarget(target);
        }

        public Remote getTarget() {
            return tie.getTarget();
        }

        public org.omg.CORBA.Object thisObject() {
            return _this_object();
        }

        /**
         * Failures, such as a key no longer active, are only traced, so this never throws.
         */
        public void deactivate() {
            try {
                poa.deactivate_object(key);
            } catch (Exception ex) {
                Tr.event(tc, "deactivate failed", ex);
            }
        }

        public ORB orb() {
            return _orb();
        }

        public void orb(ORB orb) {
        }
    }
}
