package com.ibm.ejs.ns.jndi;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.ExtendedNaming.NamingContext;
import org.omg.ExtendedNaming.NamingContextHelper;

/**
 * The CNContextImpl class implements the javax.naming.Context interface
 * over the Common Naming Service CORBA interfaces.
 *
 * @see javax.naming.Context
 */
public class CNContextImpl implements Context {

    protected ORB _orb;
    protected boolean _isRoot = false;
    protected NamingContext _thisNC;
    protected Name _prependName;
    protected String _prependString;
    protected CNNameParser _parser;
    protected Hashtable _env;
    private static final int NAME_ENUM = 0;
    private static final int BINDING_ENUM = 1;
    private static final TraceComponent tc =
                    Tr.register(CNContextImpl.class);

    /**
     * Creates a context, optionally a root context whose names are resolved
     * relative to the given prepend string.
     */
    public CNContextImpl(Hashtable env, ORB orb, NamingContext currentNC, boolean isRoot, String prependString)
                    throws NamingException {
        Tr.entry(tc, "CNContextImpl");
        _env = env;
        _orb = orb;
        _thisNC = currentNC;
        if (isRoot) {
            _isRoot = isRoot;
        }
        _parser = new CNNameParser(_orb);

        // strip a leading absolute prefix from the prepend string
        String[] absolute_prefix = _orb.getStandardSyntaxModel().syntax_absolute_prefix();
        _prependName = _parser.parse(prependString);
        if (prependString.startsWith(absolute_prefix[0], 0)) {
            _prependString = prependString.substring(1);
        }
        else {
            _prependString = prependString;
        }

        Tr.exit(tc, "CNContextImpl");
    }

    /**
     * Private constructor for internal nonroot contexts, given their full name
     */
    private CNContextImpl(Hashtable env, ORB orb, NamingContext currentNC, String fullName) {
        Tr.entry(tc, "CNContextImpl");
        _env = env;
        _orb = orb;
        _thisNC = currentNC;
        _isRoot = false;
        _prependString = fullName;
        _parser = new CNNameParser(_orb);
        Tr.exit(tc, "CNContextImpl");
    }

    /**
     * Binds the given name to the object.<p>
     */
    public void bind(Name name, Object obj) throws NamingException {
        Tr.entry(tc, "bind", name);
        validateName(name);

        doBind(_parser.parse(checkFullNameUsage(name)), obj);

        Tr.exit(tc, "bind");
    }

    /**
     * Binds the given name to the object.<p>
     */
    public void bind(String name, Object obj) throws NamingException {
        Tr.entry(tc, "bind", name);
        validateName(name);

        doBind(_parser.stringToNC(checkFullNameUsage(name)), obj);

        Tr.exit(tc, "bind");
    }

    /**
     * Rebinds the given name to the object.<p>
     */
    public void rebind(Name name, Object obj) throws NamingException {
        Tr.entry(tc, "rebind", name);
        validateName(name);

        doRebind(_parser.parse(checkFullNameUsage(name)), obj);

        Tr.exit(tc, "rebind");
    }

    /**
     * Rebinds the given name to the object.<p>
     */
    public void rebind(String name, Object obj) throws NamingException {
        Tr.entry(tc, "rebind", name);
        validateName(name);

        doRebind(_parser.stringToNC(checkFullNameUsage(name)), obj);

        Tr.exit(tc, "rebind");
    }

    /**
     * Removes the binding associated with the given name.<p>
     */
    public void unbind(Name name) throws NamingException {
        Tr.entry(tc, "unbind", name);
        validateName(name);

        doUnbind(_parser.parse(checkFullNameUsage(name)));

        Tr.exit(tc, "unbind", name);
    }

    /**
     * Removes the binding associated with the given name.<p>
     */
    public void unbind(String name) throws NamingException {
        Tr.entry(tc, "unbind", name);
        validateName(name);

        doUnbind(_parser.stringToNC(checkFullNameUsage(name)));

        Tr.exit(tc, "unbind", name);
    }

    /**
     * Composes the name with the given prefix.<p>
     */
    public Name composeName(Name name,
                            Name prefix) throws NamingException {
        Tr.entry(tc, "composeName");
        if (name == null)
            throw new InvalidNameException();
        if (prefix == null)
            throw new InvalidNameException();

        CNName nm = new CNName("");
        for (Enumeration e = prefix.getAll(); e.hasMoreElements();) {
            nm.add((String) e.nextElement());
        }
        for (Enumeration e1 = name.getAll(); e1.hasMoreElements();) {
            nm.add((String) e1.nextElement());
        }
        Tr.exit(tc, "composeName");
        return nm;
    }

    /**
     * Composes the name with the given prefix.<p>
     */
    public String
                    composeName(String name,
                                String prefix) throws NamingException {
        Tr.entry(tc, "composeName");
        if (name == null)
            throw new InvalidNameException();
        if (prefix == null)
            throw new InvalidNameException();

        Name beginning = _parser.parse(prefix);
        Name ending = _parser.parse(name);
        CNName nm = new CNName("");
        for (Enumeration e = beginning.getAll(); e.hasMoreElements();) {
            String elem = (String) e.nextElement();
            nm.add(elem);
        }
        for (Enumeration e1 = ending.getAll(); e1.hasMoreElements();) {
            nm.add((String) e1.nextElement());
        }
        Tr.exit(tc, "composeName");
        return _parser.ncToString(_parser.parse(nm));
    }

    /**
     * Creates and binds a new context.<p>
     */
    public Context createSubcontext(Name name) throws NamingException {
        Tr.entry(tc, "createSubcontext");
        validateName(name);

        Tr.exit(tc, "createSubcontext");
        return doCreateSubcontext(_parser.parse(checkFullNameUsage(name)));
    }

    /**
     * Creates and binds a new context.<p>
     */
    public Context createSubcontext(String name) throws NamingException {
        Tr.entry(tc, "createSubcontext");
        validateName(name);

        Tr.exit(tc, "createSubcontext");
        return doCreateSubcontext(_parser.stringToNC(checkFullNameUsage(name)));
    }

    /**
     * Destroys the named context and removes it from the namespace.
     */
    public void destroySubcontext(Name name) throws NamingException {
        Tr.entry(tc, "destroySubcontext");
        validateName(name);

        doDestroySubcontext(_parser.parse(checkFullNameUsage(name)));

        Tr.exit(tc, "createSubcontext");

    }

    /**
     * Destroys the named context and removes it from the namespace.
     */
    public void destroySubcontext(String name) throws NamingException {
        Tr.entry(tc, "destroySubcontext");
        validateName(name);

        doDestroySubcontext(_parser.stringToNC(checkFullNameUsage(name)));

        Tr.exit(tc, "createSubcontext");
    }

    /**
     * Retrieves a NameParser for parsing names under this context.<p>
     */
    public NameParser getNameParser(Name name) throws NamingException {
        return _parser;
    }

    /**
     * Retrieves a NameParser for parsing names under this context.<p>
     */
    public NameParser getNameParser(String name) throws NamingException {
        return _parser;
    }

    /**
     * Enumerates (as strings) the names bound in the named context.<p>
     */
    public NamingEnumeration list(Name name) throws NamingException {
        Tr.entry(tc, "list");
        if (name == null)
            throw new InvalidNameException();
        NameComponent[] nc = _parser.parse(checkFullNameUsage(name));
        Tr.exit(tc, "list");
        return doList(nc, NAME_ENUM);
    }

    /**
     * Enumerates (as strings) the names bound in the named context.<p>
     */
    public NamingEnumeration list(String name) throws NamingException {
        Tr.entry(tc, "list");
        if (name == null)
            throw new InvalidNameException();

        NameComponent[] nc = _parser.stringToNC(checkFullNameUsage(name));
        Tr.exit(tc, "list");
        return doList(nc, NAME_ENUM);
    }

    /**
     * Enumerates the bindings in the named context.<p>
     */
    public NamingEnumeration listBindings(Name name) throws NamingException {
        Tr.entry(tc, "listBindings");
        if (name == null)
            throw new InvalidNameException();
        NameComponent[] nc = _parser.parse(checkFullNameUsage(name));

        Tr.exit(tc, "listBindings");
        return doList(nc, BINDING_ENUM);
    }

    /**
     * Enumerates the bindings in the named context.<p>
     */
    public NamingEnumeration listBindings(String name) throws NamingException {
        Tr.entry(tc, "listBindings");
        if (name == null)
            throw new InvalidNameException();

        NameComponent[] nc = _parser.stringToNC(checkFullNameUsage(name));
        Tr.exit(tc, "listBindings");
        return doList(nc, BINDING_ENUM);
    }

    /**
     * Retrieves the named object.
     */
    public Object lookup(Name name) throws NamingException {
        Tr.entry(tc, "lookup", name);
        Object retValue = null;
        if (name == null) {
            throw new InvalidNameException();
        }

        // an empty name returns a new context on this naming context
        if (name.isEmpty()) {
            if (_isRoot) {
                return new CNContextImpl(cloneEnvironment(_env), _orb, _thisNC, _isRoot, _prependString);
            }
            else {
                return new CNContextImpl(cloneEnvironment(_env), _orb, _thisNC, _prependString);
            }
        }
        else {

            retValue = doLookup(_parser.parse(checkFullNameUsage(name)));

            if (retValue == null) {
                Tr.exit(tc, "lookup: retValue = null");
                throw new NamingException("jndi.nullObject");
            }

            Tr.exit(tc, "lookup", retValue);
            return retValue;
        }
    }

    /**
     * Retrieves the named object.<p>
     */
    public Object lookup(String name) throws NamingException {
        Tr.entry(tc, "lookup", name);
        Object retValue = null;
        if (name == null) {
            throw new InvalidNameException();
        }

        // an empty name returns a new context on this naming context
        if (name.length() == 0) {
            if (_isRoot) {
                return new CNContextImpl(cloneEnvironment(_env), _orb, _thisNC, _isRoot, _prependString);
            }
            else {
                return new CNContextImpl(cloneEnvironment(_env), _orb, _thisNC, _prependString);
            }
        }
        else {

            retValue = doLookup(_parser.stringToNC(checkFullNameUsage(name)));

            if (retValue == null) {
                Tr.exit(tc, "lookup: retValue = null");
                throw new NamingException("jndi.nullObject");
            }

            Tr.exit(tc, "lookup", retValue);
            return retValue;
        }
    }

    /**
     * Retrieves the named object, following links but for the last component
     * (not supported).
     */
    public
                    Object lookupLink(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Retrieves the named object, following links but for the last component
     * (not supported).
     */
    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Rebinds oldName to newName.<p>
     */
    public void rename(Name oldName, Name newName) throws NamingException {
        Tr.entry(tc, "rename");
        validateName(oldName);
        validateName(newName);

        doRename(_parser.parse(checkFullNameUsage(oldName)), _parser.parse(checkFullNameUsage(newName)));

        Tr.exit(tc, "rename");
    }

    /**
     * Rebinds oldName to newName.<p>
     */
    public void rename(String oldName, String newName) throws NamingException {
        Tr.entry(tc, "rename");
        validateName(oldName);
        validateName(newName);

        doRename(_parser.stringToNC(checkFullNameUsage(oldName)), _parser.stringToNC(checkFullNameUsage(newName)));

        Tr.exit(tc, "rename");
    }

    /**
     * Adds a new environment property to the environment of this context.<p>
     *
     * Throws a NamingException if the name or the value is null.
     */
    public Object addToEnvironment(String propName,
                                   Object propVal) throws NamingException {
        Tr.entry(tc, "addToEnvironment");

        Object retValue;
        if ((propName == null) || (propVal == null)) {
            throw new NamingException();
        }

        retValue = _env.put(propName, propVal);
        Tr.exit(tc, "addToEnvironment");
        return retValue;
    }

    /**
     * Retrieves a copy of the environment in effect for this context.<p>
     */
    public Hashtable getEnvironment() throws NamingException {
        Tr.entry(tc, "getEnvironment");
        Hashtable retHash = new Hashtable();
        for (Enumeration e = _env.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            retHash.put(key, _env.get(key));
        }
        Tr.exit(tc, "getEnvironment");
        return retHash; // must clone the env
    }

    /**
     * Removes an environment property from the environment of this context.<p>
     * RETURN NULL if property not found.
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        Tr.entry(tc, "removeFromEnvironment");
        Object retValue = null;
        if (propName == null) {
            throw new NamingException();
        }
        retValue = (_env.remove(propName)); // remove from env
        Tr.exit(tc, "removeFromEnvironment");
        return retValue; // could be null
    }

    /**
     * Closes this context.
     */
    public void close() throws NamingException {
        Tr.entry(tc, "close");
        _orb = null;
        _thisNC = null;
        _env = null;
        _parser = null;
        // let finalize clean up
        try {
            finalize();
        } catch (Throwable t) {
        }
        Tr.exit(tc, "close");
    }

    /**
     * Returns the full name of this context: the prepend string of a root
     * context, and for another context the name it was reached by from the
     * root, e.g. "a/b".
     */
    public String getNameInNamespace() throws NamingException {
        return _prependString;
    }

    // the full name of the context name reaches from this one; the names a
    // root context is given are full already
    private String fullName(NameComponent[] name) {
        String n = _parser.ncToString(name);
        return _isRoot || _prependString.length() == 0 ? n : _prependString + "/" + n;
    }

    /**
     * Returns the prepend string of this context, without a leading absolute
     * prefix.
     */
    public String targetContext() {
        return new String(_prependString);
    }

    // ************************************
    // Support methods.
    // ************************************
    protected Object
                    doLookup(NameComponent[] name) throws NamingException {
        if (tc.isEntryEnabled()) // if not entry is enabled, don't call ncToString.
            Tr.entry(tc, "doLookup", _parser.ncToString(name));
        Object obj = null;
        try {
            obj = _thisNC.resolve(name); // lookup
        } catch (NotFound nf) {
            Tr.exit(tc, "doLookup: NameNotFound", nf);
            throw new NameNotFoundException(_parser.ncToString(name));
        } catch (InvalidName invalid) {
            Tr.exit(tc, "doLookup: InvalidName", invalid);
            throw new InvalidNameException(_parser.ncToString(name));
        } catch (Exception e) {
            // problem during resolve
            Tr.exit(tc, "doLookup: NamingException", e);
            NamingException nex = new NamingException("Error during resolve");
            nex.setRootCause(e);
            throw nex;
        }

        // resolve can return either a plain object or a naming context; a naming
        // context is returned wrapped in a new JNDI context. On communication
        // failures the unnarrowed object is returned for WLM.
        if (obj != null) {
            try {
                NamingContext ncObj = NamingContextHelper.narrow((org.omg.CORBA.Object) obj);
                if (ncObj != null) { // ie. we received a subcontext
                    Tr.exit(tc, "doLookup (context)");
                    return new CNContextImpl(cloneEnvironment(_env), _orb, ncObj, fullName(name));
                }
            } catch (COMM_FAILURE commFailure) {
                if (tc.isEventEnabled()) // if not event is enabled, don't call commFailure.toString.
                    Tr.warning(tc, "doLookup: CommFailure. Will return object for WLM.{0}", new Object[] { commFailure });

            } catch (NO_RESPONSE noResponse) {
                Tr.warning(tc, "doLookup: NoResponse. Will return object for WLM.{0}", new Object[] { noResponse });

            } catch (BAD_PARAM param) {
                // does not respond to a narrow properly - this is not a context,
                // return the object itself.
                Tr.exit(tc, "doLookup (object)");
                return obj;
            }
        }
        else {
            // a null binding holds the object serialized in the "::Reference" property
            Any any = null;

            try {
                any = _thisNC.get_property_value(name, "::Reference");
            } catch (Exception ex) {
                Tr.event(tc, "property does not exist", ex);
                return null;
            }

            if (any != null) {
                byte[] serializedObj = (byte[]) any.extract_Value();
                obj = deserializeObject(serializedObj);
                obj = isReference(obj);
            }
        }

        return obj;
    }

    private NamingContext resolveContext(NameComponent[] name) throws NamingException {
        Tr.entry(tc, "resolveContext");
        Object obj = null;
        try {
            obj = _thisNC.resolve(name);
        } catch (NotFound nfEx) {
            throw new NameNotFoundException();
        } catch (InvalidName inEx) {
            throw new InvalidNameException();
        } catch (Exception ex) {
            throw new NamingException(ex.toString());
        }
        if (obj != null) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "resolveContext: obj = " + obj);
            }
            try {
                // must narrow the object to a naming context. If it's not, just return null.
                NamingContext ncObj = NamingContextHelper.narrow((org.omg.CORBA.Object) obj);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "resolveContext: ncObj = " + ncObj);
                }
                if (ncObj != null) {
                    return ncObj;
                }
            } catch (BAD_PARAM bad_param) {
                // ignore cause we'll just return null under this circumstance
                Tr.event(tc, "resolveContext: returning null because obj is not a context");
                return null;
            }
        }
        else {
            throw new NamingException();
        }

        // if we got here, the object wasn't a naming context
        return null;
    }

    protected boolean isContext(Object obj) throws NamingException {
        Tr.entry(tc, "isContext");

        if (obj == null)
            return false; // a null is not a naming context

        try {
            NamingContext ncObj = NamingContextHelper.narrow((org.omg.CORBA.Object) obj);
            if (ncObj != null) {
                Tr.exit(tc, "isContext: true");
                return true;
            }
        }

        // does not respond to a narrow properly - this is not a context.
        catch (BAD_PARAM param) {
            Tr.exit(tc, "isContext: false");
            return false;
        }

        Tr.exit(tc, "isContext: false");

        // ok, no errors but null result
        return false;
    }

    //--------------------------------------------------
    // Objects are bound into the naming system as follows:
    //
    //   1. remote object:
    //      If the object is a CORBA object or an RMI Remote object, bind its
    //      CORBA reference directly.
    //
    //   2. referenceable object:
    //      Otherwise, if the object is Referenceable, serialize the Reference
    //      returned by getReference.
    //
    //   3. serializable object:
    //      Otherwise, if the object is Serializable or a Reference, serialize
    //      the object itself.
    //
    // Serialized objects are stored as a null binding with an "::Reference"
    // property holding the bytes in an Any. If none of the above applies,
    // throw an exception stating the object cannot be stored.
    //--------------------------------------------------

    protected void doBind(NameComponent[] name, Object obj) throws NamingException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "doBind", new Object[] { _parser.ncToString(name), obj });

        try {
            // set kind to the class name of the object being bound
            name[name.length - 1].kind = obj.getClass().getName();

            // is this object remote ?
            if ((obj instanceof org.omg.CORBA.Object) || (obj instanceof java.rmi.Remote)) {
                _thisNC.bind(name, connectRemoteCORBA(obj)); // fully qualify Remote
            }
            else {
                // any object to be stored needs to be converted to an Any, so create one
                Any value = _orb.create_any();
                byte[] serializedObj = null;

                if (obj instanceof Referenceable) { // verified as referenceable

                    // serialize the new object created from getReference
                    serializedObj = serializeObject((((Referenceable) obj).getReference()));

                }
                else if ((obj instanceof Serializable) || (obj instanceof Reference)) {

                    // serialize the object as is
                    serializedObj = serializeObject(obj);

                }
                else {
                    // cannot store the object via serialization
                    throw new NamingException("object cannot be stored");
                }

                // store the serialized object as a byte array in the Any
                value.insert_Value(serializedObj);

                // bind the object into the naming system as null with a property containing
                // the serialized object (or serialized reference object).
                _thisNC.bind(name, null);
                _thisNC.define_property(name, new String("::Reference"), value);
            }
        } catch (InvalidName nmInv) {
            throw new InvalidNameException(_parser.ncToString(name));
        } catch (NotFound nFound) {
            throw new NameNotFoundException(_parser.ncToString(name));
        } catch (AlreadyBound aBound) {
            throw new NameAlreadyBoundException(_parser.ncToString(name));
        } catch (Exception e) {
            NamingException nex = new NamingException(_parser.ncToString(name));
            nex.setRootCause(e);
            throw nex;
        }
        Tr.exit(tc, "doBind");
    }

    private void doRebind(NameComponent[] name, Object obj) throws NamingException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "doRebind", new Object[] { _parser.ncToString(name), obj });

        try {
            // set kind to the class name of the object being rebound
            name[name.length - 1].kind = obj.getClass().getName();

            // is this object remote ?
            if ((obj instanceof org.omg.CORBA.Object) || (obj instanceof java.rmi.Remote)) {
                _thisNC.rebind(name, connectRemoteCORBA(obj));
            }
            else {
                // any object to be stored needs to be converted to an Any, so create one
                Any value = _orb.create_any();
                byte[] serializedObj = null;

                if (obj instanceof Referenceable) { // verified as referenceable

                    // serialize the new object created from getReference
                    serializedObj = serializeObject((((Referenceable) obj).getReference()));

                }
                else if ((obj instanceof Serializable) || (obj instanceof Reference)) {

                    // serialize the object as is
                    serializedObj = serializeObject(obj);

                }
                else {
                    // cannot store the object via serialization
                    throw new NamingException("object cannot be stored");
                }

                // store the serialized object as a byte array in the Any
                value.insert_Value(serializedObj);

                // rebind the object into the naming system as null with a property containing
                // the serialized object (or serialized reference object).
                _thisNC.rebind(name, null);
                _thisNC.define_property(name, new String("::Reference"), value);
            }
        } catch (Exception e) {
            NamingException nex = new NamingException(_parser.ncToString(name));
            nex.setRootCause(e);
            throw nex;
        }
        Tr.exit(tc, "doRebind");
    }

    /**
     * connectRemoteCORBA: common code for bind and rebind. Connects a Remote
     * object's tie to the ORB if needed and returns its CORBA stub.
     */
    org.omg.CORBA.Object connectRemoteCORBA(Object obj) throws NamingException, java.rmi.NoSuchObjectException {
        Tr.entry(tc, "connectRemoteCORBA");

        // is this a remote object
        if (obj instanceof java.rmi.Remote) {
            java.rmi.Remote remote = (java.rmi.Remote) obj;

            javax.rmi.CORBA.Tie tie = javax.rmi.CORBA.Util.getTie(remote);
            if (tie == null) {
                Tr.exit(tc, "connectRemoteCORBA");
                throw new NamingException("Remote object not yet exported");
            }

            try {
                tie.orb();
            } catch (SystemException not_connected) {
                // not connected yet, so connect it to our ORB
                Tr.event(tc, "Remote object not yet connected; connecting...");
                tie.orb(_orb);
            }

            Tr.exit(tc, "connectRemoteCORBA");
            return (org.omg.CORBA.Object) PortableRemoteObject.toStub(remote);
        }
        else {
            Tr.exit(tc, "connectRemoteCORBA");
            return (org.omg.CORBA.Object) obj;
        }
    }

    private void doUnbind(NameComponent[] name) throws NamingException {
        Tr.entry(tc, "doUnbind");
        NameComponent[] nameToSubcontext = null;
        NamingContext targetNC = null;

        if (name.length > 1) { // must end in a naming context
            // reusing name will have garbage leftover at the end, so use separate variable
            nameToSubcontext = new NameComponent[name.length - 1];
            for (int i = 0; i < name.length - 1; i++) {
                nameToSubcontext[i] = name[i];
            }
            targetNC = resolveContext(nameToSubcontext); // throws Naming exceptions
            if (targetNC == null) {
                throw new NameNotFoundException(); // since our target is a naming context
            }
        }

        try {
            _thisNC.unbind(name); // could be NotFound
        } catch (NotFound notFound) {
            // unbinding a name that is not bound is not an error
        } catch (InvalidName invName) {
            throw new InvalidNameException();
        } catch (Exception e) { // wrap anything else
            throw new NamingException(e.toString());
        }

        Tr.exit(tc, "doUnbind");

    }

    private void doRename(NameComponent[] oldName, NameComponent[] newName) throws NamingException {
        Object obj;

        Tr.entry(tc, "doRename");

        obj = doLookup(oldName);
        if (obj != null) {
            // a context is bound again through its naming context
            if (obj instanceof CNContextImpl)
                obj = ((CNContextImpl) obj)._thisNC;
            else
                obj = storedObject(oldName, obj);
            doBind(newName, obj);
            doUnbind(oldName);
        }
        Tr.exit(tc, "doRename");
    }

    // the object stored under a null binding, unresolved; otherwise the given object
    private Object storedObject(NameComponent[] name, Object obj) {
        try {
            if (_thisNC.resolve(name) != null)
                return obj;
            Any any = _thisNC.get_property_value(name, "::Reference");
            Object stored = (any == null) ? null : deserializeObject((byte[]) any.extract_Value());
            return (stored == null) ? obj : stored;
        } catch (Exception ex) {
            return obj;
        }
    }

    private Context doCreateSubcontext(NameComponent[] name) throws NamingException {
        Tr.entry(tc, "doCreateSubcontext");

        NamingContext subCNCtx = null;
        // set kind to this class's name
        name[name.length - 1].kind = getClass().getName();

        try {
            subCNCtx = NamingContextHelper.narrow(_thisNC.bind_new_context(name));
        } catch (AlreadyBound aBound) {
            throw new NameAlreadyBoundException();
        } catch (Exception e) { // wrap anything else
            throw new NamingException(e.toString());
        }

        // create an "isomorphic" context around the new naming context
        Context subCtx = new CNContextImpl(cloneEnvironment(_env), _orb, subCNCtx, fullName(name));

        Tr.exit(tc, "doCreateSubcontext");
        return subCtx;
    }

    private void doDestroySubcontext(NameComponent[] name) throws NamingException {
        Tr.entry(tc, "doDestroySubcontext");

        NamingContext nc = resolveContext(name);
        if (nc != null) { // if exists
            // call destroy on subcontext, then unbind the subcontext from this context
            try {
                nc.destroy();
            } catch (NotEmpty notEmpty) {
                throw new ContextNotEmptyException();
            }
            doUnbind(name);
        }
        else {
            // the name is bound, but not to a naming context
            throw new NotContextException();
        }
        Tr.exit(tc, "doDestroySubcontext");
    }

    private NamingEnumeration doList(NameComponent[] name, int enumType) throws NamingException {
        Tr.entry(tc, "doList");

        NamingContext targetNC = null;
        CNContextImpl targetJNDIContext = null;
        NamingEnumeration enumeration = null;

        // resolve the subcontext we are interested in to a naming context
        if (name.length != 0) {
            targetNC = resolveContext(name);
            // make it a full context to call internal methods: because we prepended another name,
            // do not prepend a new one.
            targetJNDIContext = new CNContextImpl(cloneEnvironment(_env), _orb, targetNC, fullName(name));
        }
        else {
            targetNC = _thisNC;
            targetJNDIContext = this;
        }

        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "targetNC = " + targetNC);
            Tr.debug(tc, "targetJNDIContext = " + targetJNDIContext);
        }

        if ((targetNC != null) && (enumType == NAME_ENUM)) {
            enumeration = new CNNameEnumeration(targetJNDIContext);
        }
        else if ((targetNC != null) && (enumType == BINDING_ENUM)) {
            enumeration = new CNBindingEnumeration(targetJNDIContext);
        }
        else {
            // not a context or bad enum type
            throw new NotContextException();
        }

        Tr.exit(tc, "doList");
        return enumeration;
    }

    // ************************************
    // Utility methods
    // ************************************
    private Hashtable cloneEnvironment(Hashtable src) {
        Tr.entry(tc, "cloneEnvironment");
        Hashtable copy = new Hashtable();
        if (src != null) {
            for (Enumeration e = src.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                copy.put(key, src.get(key));
            }
        }
        else {
            Tr.event(tc, "empty source environment");
        }
        Tr.exit(tc, "cloneEnvironment");
        return copy;
    }

    /**
     * checkFullNameUsage:
     * The _isRoot attribute in this class is used to determine if a context
     * is a "full" context or not. For a root context the prepend name is
     * put in front of the given name; otherwise the name is used as is.
     */
    private Name checkFullNameUsage(Name name) throws NamingException {
        if (_isRoot) {
            // use FULL name
            return composeName(name, _prependName); // prepend the prependName

        }
        else {
            // use partial name
            return name;
        }
    }

    private String checkFullNameUsage(String name) throws NamingException {
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "checkFullNameUsage: subName = " + name + " this._prependString = "
                         + _prependString);
        }

        if (_isRoot) {
            // use FULL name
            return composeName(name, _prependString); // prepend the prependString
        }
        else {
            // use partial name
            return name;
        }
    }

    private byte[] serializeObject(Object obj) {
        if (obj == null)
            return null;
        try {
            // set up streams and convert obj to a byte[]
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(obj);
            oo.flush();
            return bo.toByteArray();
        } catch (IOException i) {
            Tr.warning(tc, "The serializeObject method failed");
            throw new RuntimeException(i);
        }
    }

    private static
                    Object deserializeObject(byte[] val) {
        if (val == null)
            return null;
        try {
            // set up streams and convert the byte[] back to an object
            ByteArrayInputStream bi = new ByteArrayInputStream(val);
            ObjectInputStream oi = new ObjectInputStream(bi);
            return oi.readObject();
        } catch (IOException i) {
            if (tc.isEventEnabled()) // if not event is enabled, don't call i.toString.
                Tr.warning(tc, "The deserializeObject method failed: {0}", new Object[] { i });
            return null;
        } catch (ClassNotFoundException c) {
            if (tc.isEventEnabled()) // if not event is enabled, don't call c.toString.
                Tr.warning(tc, "The deserializeObject method caught ClassNotFound exception: {0}", new Object[] { c.toString() });
            return null;
        }
    }

    // resolves a Reference to its object; other objects are returned unchanged
    private Object isReference(Object candidate) {
        Object obj = candidate;
        if (candidate instanceof Reference) {
            try {
                obj = NamingManager.getObjectInstance(candidate, null, this, null);
            } catch (Exception ex) {
                if (tc.isEventEnabled()) // if not event is enabled, don't call ex.toString.
                    Tr.warning(tc, "The getObjectInstance method failed: {0}", new Object[] { ex });
            }
        }
        return obj;
    }

    private void validateName(Name n) throws InvalidNameException {
        if (n == null || n.isEmpty()) {
            throw new InvalidNameException();
        }
    }

    private void validateName(String s) throws InvalidNameException {
        if (s == null || s.length() == 0) {
            throw new InvalidNameException();
        }
    }
}
