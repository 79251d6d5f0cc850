/*
 * Client-side CORBA proxy for a remote security Credentials object: each public method builds a
 * request for one IDL operation, writes its arguments in IDL order, sends it through the delegate
 * and reads the result or out values from the reply. Server-raised user exceptions come back as
 * ApplicationException and are mapped by repository id to the declared Java exceptions; any other
 * id becomes MARSHAL. A RemarshalException makes the method call itself again with the same
 * arguments, and a finally block hands the reply stream back in every case. Java serialization
 * stores the stub as a stringified object reference.
 */
package com.ibm.IExtendedSecurityPriv;

import com.ibm.IExtendedSecurity.PrincipalSecurityInfo;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.Security.CommunicationDirection;
import org.omg.Security.CommunicationDirectionHelper;
import org.omg.Security.DuplicateSecurityFeature;
import org.omg.Security.DuplicateSecurityFeatureHelper;
import org.omg.Security.InvalidCommDirection;
import org.omg.Security.InvalidCommDirectionHelper;
import org.omg.Security.InvalidSecurityFeature;
import org.omg.Security.InvalidSecurityFeatureHelper;
import org.omg.Security.MechanismTypeHelper;
import org.omg.Security.SecurityFeatureValueListHelper;
import org.omg.SecurityLevel2.InvalidCredential;

/**
 * All remote work goes through the Delegate held by ObjectImpl, so every operation needs a
 * delegate, given either to the second constructor or restored by readObject.
 */
public class _CredentialsStub extends ObjectImpl implements Credentials {
    /**
     * Leaves the delegate unset, so remote calls need _set_delegate or deserialization first.
     */
    public _CredentialsStub() {
    }

    /**
     * Binds the stub to an ORB delegate, which carries the target reference and the transport used
     * by _request and _invoke.
     */
    public _CredentialsStub(Delegate delegate) {
        this._set_delegate(delegate);
    }

    /**
     * Returns a copy so callers cannot change the shared static array that every instance reports.
     */
    public String[] _ids() {
        return (String[])__ids.clone();
    }

    /**
     * Repository ids this stub answers to: its own interface first, then the two interfaces it
     * extends.
     */
    private static String[] __ids = new String[]{"IDL:IExtendedSecurityPriv/Credentials:1.0", "IDL:IExtendedSecurity/Credentials:1.0", "IDL:omg.org/SecurityLevel2/Credentials:1.0"};

    // implementation of IDL:IExtendedSecurityPriv/Credentials/set_credentials_token:1.0
    public void set_credentials_token () {

        InputStream i = null;

        try {

            // The true flag asks for a reply, so even this no-argument void operation waits for
            // the server to answer.
            OutputStream o = _request("set_credentials_token",true);

            // _invoke sends the request and blocks for the reply; a user exception arrives as
            // ApplicationException and a request that must be resent arrives as
            // RemarshalException.
            i = _invoke(o);


            return ;

        } catch(ApplicationException e) {
            // Keeping the exception's reply stream in i lets the finally block release it like a
            // normal reply.
            i = e.getInputStream();
            String r = e.getId();

            // The operation declares no user exceptions, so any exception id is unexpected and is
            // reported as MARSHAL with the id as its message.
            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            // The retry builds a new request from scratch; this call returns normally once a retry
            // succeeds.
            set_credentials_token ();
        } finally {
            // Runs on return, on a mapped exception and after a retry, so each reply stream is
            // handed back to the ORB.
            _releaseReply(i);
        }

    } // set_credentials_token

    // implementation of IDL:IExtendedSecurityPriv/Credentials/set_security_features:1.0
    public void set_security_features (CommunicationDirection direction, org.omg.Security.SecurityFeatureValue[] features)
        throws InvalidCommDirection, InvalidSecurityFeature, DuplicateSecurityFeature {

        InputStream i = null;

        try {

            OutputStream o = _request("set_security_features",true);

            // Arguments must be written in IDL order, direction first and then the feature list,
            // or the server will decode the wrong values.
            CommunicationDirectionHelper.write( o, direction );

            SecurityFeatureValueListHelper.write( o, features );

            i = _invoke(o);


            return ;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            // The repository id picks which helper decodes the exception body from the reply
            // stream; the three declared exceptions are checked one after another.
            if (r.equals("IDL:omg.org/Security/InvalidCommDirection:1.0")) {
                throw InvalidCommDirectionHelper.read(i);
            }

            if (r.equals("IDL:omg.org/Security/InvalidSecurityFeature:1.0")) {
                throw InvalidSecurityFeatureHelper.read(i);
            }

            if (r.equals("IDL:omg.org/Security/DuplicateSecurityFeature:1.0")) {
                throw DuplicateSecurityFeatureHelper.read(i);
            }

            // Reached only when the id matches none of the three declared exceptions.
            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            // Resends with the same direction and features; nothing is read back because the
            // operation returns void.
            set_security_features (direction, features);
        } finally {
            _releaseReply(i);
        }

    } // set_security_features

    // implementation of IDL:IExtendedSecurityPriv/Credentials/get_security_features:1.0
    public org.omg.Security.SecurityFeatureValue[] get_security_features (CommunicationDirection direction)
        throws InvalidCommDirection {

        InputStream i = null;

        try {

            OutputStream o = _request("get_security_features",true);

            // Only the direction is sent; the feature list comes back in the reply.
            CommunicationDirectionHelper.write( o, direction );

            i = _invoke(o);

            org.omg.Security.SecurityFeatureValue[] __ret;

            // The feature sequence is decoded by the list helper, which yields an array sized from
            // the reply.
            __ret = SecurityFeatureValueListHelper.read( i );

            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            if (r.equals("IDL:omg.org/Security/InvalidCommDirection:1.0")) {
                throw InvalidCommDirectionHelper.read(i);
            }

            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            // The result of the resent request is returned directly, so a retry is invisible to
            // the caller.
            return get_security_features (direction);
        } finally {
            _releaseReply(i);
        }

    } // get_security_features

    // implementation of IDL:IExtendedSecurityPriv/Credentials/set_attributes:1.0
    public void set_attributes (org.omg.Security.AttributeListHolder attributes) {

        InputStream i = null;

        try {

            OutputStream o = _request("set_attributes",true);

            // The attributes are an inout parameter: the holder's current value is sent, and after
            // the call the holder is overwritten with the server's value.
            org.omg.Security.AttributeListHelper.write( o, attributes.value );

            i = _invoke(o);

            // Replaces the caller's array in the holder; the caller's original array object is not
            // updated in place.
            attributes.value = org.omg.Security.AttributeListHelper.read( i );

            return ;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            set_attributes (attributes);
        } finally {
            _releaseReply(i);
        }

    } // set_attributes

    // implementation of IDL:IExtendedSecurityPriv/Credentials/get_attributes:1.0
    public org.omg.Security.Attribute[] get_attributes (org.omg.Security.AttributeType[] attributes)
        throws org.omg.Security.InvalidAttributeType,
           org.omg.Security.DuplicateAttributeType {

        InputStream i = null;

        try {

            OutputStream o = _request("get_attributes",true);

            // The requested attribute types go out as one sequence; an invalid or repeated type is
            // reported through the two mapped exceptions below.
            org.omg.Security.AttributeTypeListHelper.write( o, attributes );

            i = _invoke(o);

            org.omg.Security.Attribute[] __ret;

            // The reply carries the matching attributes as a sequence, decoded into a new array.
            __ret = org.omg.Security.AttributeListHelper.read( i );

            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            if (r.equals("IDL:omg.org/Security/InvalidAttributeType:1.0")) {
                throw org.omg.Security.InvalidAttributeTypeHelper.read(i);
            }

            if (r.equals("IDL:omg.org/Security/DuplicateAttributeType:1.0")) {
                throw org.omg.Security.DuplicateAttributeTypeHelper.read(i);
            }

            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            return get_attributes (attributes);
        } finally {
            _releaseReply(i);
        }

    } // get_attributes

    // implementation of IDL:IExtendedSecurityPriv/Credentials/is_valid:1.0
    public boolean is_valid (org.omg.CORBA.IntHolder UtcExpiry)
        throws InvalidCredential {

        InputStream i = null;

        try {

            OutputStream o = _request("is_valid",true);

            i = _invoke(o);

            boolean __ret;
            // The boolean return value comes before out parameters in the reply, so it must be
            // read before UtcExpiry.
            __ret= i.read_boolean();

            // UtcExpiry is out only: the holder's old value is never sent, and here it is replaced
            // with the expiry time from the reply.
            UtcExpiry.value = org.omg.Security.UtcTHelper.read( i );

            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            // InvalidCredential is the only declared exception; its body is decoded from the same
            // reply stream.
            if (r.equals("IDL:omg.org/SecurityLevel2/InvalidCredential:1.0")) {
                throw org.omg.SecurityLevel2.InvalidCredentialHelper.read(i);
            }

            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            // A retry also refills UtcExpiry, because the recursive call runs the whole read
            // sequence again.
            return is_valid (UtcExpiry);
        } finally {
            _releaseReply(i);
        }

    } // is_valid

    // implementation of IDL:IExtendedSecurityPriv/Credentials/refresh:1.0
    public boolean refresh ()
        throws InvalidCredential {

        InputStream i = null;

        try {

            OutputStream o = _request("refresh",true);

            i = _invoke(o);

            boolean __ret;
            // The reply holds only the boolean result, with no out parameters.
            __ret= i.read_boolean();

            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            if (r.equals("IDL:omg.org/SecurityLevel2/InvalidCredential:1.0")) {
                // As in is_valid, only InvalidCredential is mapped and any other id becomes
                // MARSHAL.
                throw org.omg.SecurityLevel2.InvalidCredentialHelper.read(i);
            }

            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            return refresh ();
        } finally {
            _releaseReply(i);
        }

    } // refresh

    // implementation of IDL:IExtendedSecurityPriv/Credentials/copy:1.0
    public org.omg.SecurityLevel2.Credentials copy () {

        InputStream i = null;

        try {

            OutputStream o = _request("copy",true);

            i = _invoke(o);

            org.omg.SecurityLevel2.Credentials __ret;
            // The result is another object reference, decoded from the reply by CredentialsHelper,
            // not a local copy of this stub.
            __ret= org.omg.SecurityLevel2.CredentialsHelper.read(i);

            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            // No user exceptions are declared for copy, so any exception id becomes MARSHAL.
            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            return copy ();
        } finally {
            _releaseReply(i);
        }

    } // copy

    // implementation of IDL:IExtendedSecurityPriv/Credentials/invalidate:1.0
    public void invalidate () {

        InputStream i = null;

        try {

            OutputStream o = _request("invalidate",true);

            // No arguments are sent and no result is read; waiting for the reply still lets server
            // exceptions reach the caller.
            i = _invoke(o);


            return ;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            // As with the other void operations, only MARSHAL can come from an application
            // exception.
            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            invalidate ();
        } finally {
            _releaseReply(i);
        }

    } // invalidate

    // implementation of IDL:IExtendedSecurityPriv/Credentials/get_credentials_token:1.0
    public String get_credentials_token () {

        InputStream i = null;

        try {

            OutputStream o = _request("get_credentials_token",true);

            i = _invoke(o);

            String __ret;
            // The token is read as a CDR string, the reply's only content.
            __ret= i.read_string();

            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            // No user exceptions are declared for this operation, so any exception id becomes
            // MARSHAL.
            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            return get_credentials_token ();
        } finally {
            _releaseReply(i);
        }

    } // get_credentials_token

    // implementation of IDL:IExtendedSecurityPriv/Credentials/get_mapped_security_info:1.0
    public PrincipalSecurityInfo get_mapped_security_info (String mechanism, String realm, org.omg.CORBA.Any AdditionalCriteria)
        throws com.ibm.IExtendedSecurity.MechanismTypeNotRegistered, com.ibm.IExtendedSecurity.RealmNotRegistered, com.ibm.IExtendedSecurity.InvalidAdditionalCriteria, com.ibm.IExtendedSecurity.UnknownMapping {

        InputStream i = null;

        try {

            OutputStream o = _request("get_mapped_security_info",true);

            // Mechanism, realm and criteria are written in this order; the mechanism goes through
            // MechanismTypeHelper, the realm as a plain string and the criteria as a
            // self-describing any.
            MechanismTypeHelper.write( o, mechanism );

            o.write_string( realm );

            o.write_any( AdditionalCriteria);

            i = _invoke(o);

            PrincipalSecurityInfo __ret;
            // The reply body is a PrincipalSecurityInfo structure decoded by its helper.
            __ret= com.ibm.IExtendedSecurity.PrincipalSecurityInfoHelper.read(i);

            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            // Four declared exceptions are checked by exact repository id; ids are compared as
            // whole strings, so a different version suffix falls through to MARSHAL.
            if (r.equals("IDL:IExtendedSecurity/MechanismTypeNotRegistered:1.0")) {
                throw com.ibm.IExtendedSecurity.MechanismTypeNotRegisteredHelper.read(i);
            }

            if (r.equals("IDL:IExtendedSecurity/RealmNotRegistered:1.0")) {
                throw com.ibm.IExtendedSecurity.RealmNotRegisteredHelper.read(i);
            }

            if (r.equals("IDL:IExtendedSecurity/InvalidAdditionalCriteria:1.0")) {
                throw com.ibm.IExtendedSecurity.InvalidAdditionalCriteriaHelper.read(i);
            }

            if (r.equals("IDL:IExtendedSecurity/UnknownMapping:1.0")) {
                throw com.ibm.IExtendedSecurity.UnknownMappingHelper.read(i);
            }

            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            // Retries with the same three arguments, including the same Any instance.
            return get_mapped_security_info (mechanism, realm, AdditionalCriteria);
        } finally {
            _releaseReply(i);
        }

    } // get_mapped_security_info

    // implementation of IDL:IExtendedSecurityPriv/Credentials/get_mapped_credentials:1.0
    public org.omg.SecurityLevel2.Credentials get_mapped_credentials (String mechanism, String realm, org.omg.CORBA.Any AdditionalCriteria)
        throws com.ibm.IExtendedSecurity.MechanismTypeNotRegistered, com.ibm.IExtendedSecurity.RealmNotRegistered, com.ibm.IExtendedSecurity.InvalidAdditionalCriteria, com.ibm.IExtendedSecurity.UnknownMapping {

        InputStream i = null;

        try {

            OutputStream o = _request("get_mapped_credentials",true);

            // The same three-argument encoding as get_mapped_security_info, so both operations
            // take identical inputs.
            MechanismTypeHelper.write( o, mechanism );

            o.write_string( realm );

            o.write_any( AdditionalCriteria);

            i = _invoke(o);

            org.omg.SecurityLevel2.Credentials __ret;
            // Unlike get_mapped_security_info, the result here is a remote Credentials reference.
            __ret= org.omg.SecurityLevel2.CredentialsHelper.read(i);

            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();

            if (r.equals("IDL:IExtendedSecurity/MechanismTypeNotRegistered:1.0")) {
                throw com.ibm.IExtendedSecurity.MechanismTypeNotRegisteredHelper.read(i);
            }

            if (r.equals("IDL:IExtendedSecurity/RealmNotRegistered:1.0")) {
                throw com.ibm.IExtendedSecurity.RealmNotRegisteredHelper.read(i);
            }

            if (r.equals("IDL:IExtendedSecurity/InvalidAdditionalCriteria:1.0")) {
                throw com.ibm.IExtendedSecurity.InvalidAdditionalCriteriaHelper.read(i);
            }

            if (r.equals("IDL:IExtendedSecurity/UnknownMapping:1.0")) {
                throw com.ibm.IExtendedSecurity.UnknownMappingHelper.read(i);
            }

            throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            // The retry returns the new reference from a fresh request.
            return get_mapped_credentials (mechanism, realm, AdditionalCriteria);
        } finally {
            _releaseReply(i);
        }

    } // get_mapped_credentials

    // implementation of IDL:IExtendedSecurityPriv/Credentials/get_mapped_creds:1.0
       public org.omg.SecurityLevel2.Credentials get_mapped_creds (String mechanism, String realm, org.omg.CORBA.Any AdditionalCriteria)
               throws org.omg.SecurityLevel2.LoginFailed, com.ibm.IExtendedSecurity.MechanismTypeNotRegistered, com.ibm.IExtendedSecurity.RealmNotRegistered, com.ibm.IExtendedSecurity.InvalidAdditionalCriteria, com.ibm.IExtendedSecurity.UnknownMapping {

           InputStream       i  = null;

        try {

            // Same encoding as get_mapped_credentials; this operation can also fail with
            // LoginFailed.
            OutputStream o = _request("get_mapped_creds",true);
                MechanismTypeHelper.write( o, mechanism );
                o.write_string( realm );
                o.write_any( AdditionalCriteria);
            i = _invoke(o);

            org.omg.SecurityLevel2.Credentials __ret;
            __ret= org.omg.SecurityLevel2.CredentialsHelper.read(i);
            return __ret;

        } catch(ApplicationException e) {
            i = e.getInputStream();
            String r = e.getId();
                // LoginFailed is checked first, before the four IExtendedSecurity exceptions; the
                // ids are distinct, so the order only affects how many comparisons run.
                if (r.equals("IDL:omg.org/SecurityLevel2/LoginFailed:1.0")) {
                throw org.omg.SecurityLevel2.LoginFailedHelper.read(i);
            }
                if (r.equals("IDL:IExtendedSecurity/MechanismTypeNotRegistered:1.0")) {
                throw com.ibm.IExtendedSecurity.MechanismTypeNotRegisteredHelper.read(i);
            }
                if (r.equals("IDL:IExtendedSecurity/RealmNotRegistered:1.0")) {
                throw com.ibm.IExtendedSecurity.RealmNotRegisteredHelper.read(i);
            }
                if (r.equals("IDL:IExtendedSecurity/InvalidAdditionalCriteria:1.0")) {
                throw com.ibm.IExtendedSecurity.InvalidAdditionalCriteriaHelper.read(i);
            }
                if (r.equals("IDL:IExtendedSecurity/UnknownMapping:1.0")) {
                throw com.ibm.IExtendedSecurity.UnknownMappingHelper.read(i);
            }
                // Any id outside these five becomes MARSHAL.
                throw new org.omg.CORBA.MARSHAL(r);
        } catch ( RemarshalException e) {
            // As with the other operations, a remarshal resends the request with the arguments
            // unchanged.
            return get_mapped_creds (mechanism, realm, AdditionalCriteria);
        } finally {
            _releaseReply(i);
        }

    } // get_mapped_creds

    // Restores the delegate from the stringified object reference written by writeObject
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException
    {
        // Reads the single string written by writeObject; the stream must hold exactly what
        // writeObject produced.
        String str = in.readUTF();

        // No-argument ORB.init returns the process-wide singleton ORB, used here only to turn the
        // string back into a reference.
        ORB orb = ORB.init();

        // The string is parsed into a reference whose delegate this stub then takes over.
        org.omg.CORBA.Object obj = orb.string_to_object(str);

        // The cast assumes the ORB returns an ObjectImpl; its delegate becomes this stub's
        // delegate, so the stub again talks to the same remote object.
        Delegate delegate = ((ObjectImpl)obj)._get_delegate();

        this._set_delegate(delegate);
    }

    // Serializes this stub as a stringified object reference
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
    {
        // Uses the singleton ORB to match readObject; object_to_string needs this stub to already
        // have a delegate.
        ORB orb = ORB.init();

        // The stringified reference is the only state serialized; the delegate itself is not
        // written.
        String str = orb.object_to_string(this);

        // writeUTF accepts at most 65535 encoded bytes, so a longer reference string throws
        // UTFDataFormatException.
        out.writeUTF(str);
    }

} // class _CredentialsStub
