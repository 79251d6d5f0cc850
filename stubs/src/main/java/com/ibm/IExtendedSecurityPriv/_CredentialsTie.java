// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurityPriv;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.Security.AttributeListHelper;
import org.omg.Security.AttributeListHolder;
import org.omg.Security.AttributeTypeListHelper;
import org.omg.Security.CommunicationDirection;
import org.omg.Security.CommunicationDirectionHelper;
import org.omg.Security.MechanismTypeHelper;
import org.omg.Security.SecurityFeatureValueListHelper;
import org.omg.Security.UtcTHelper;
import org.omg.SecurityLevel2.CredentialsHelper;

/**
 * Serves a credential over IIOP: each request is unmarshalled and handed to
 * the credential, and its result or declared exception is marshalled back.
 * Credentials it returns are served by ties of their own.
 */
public class _CredentialsTie extends ObjectImpl implements InvokeHandler
{
    private static String[] __ids = new String[]{"IDL:IExtendedSecurityPriv/Credentials:1.0", "IDL:IExtendedSecurity/Credentials:1.0", "IDL:omg.org/SecurityLevel2/Credentials:1.0"};

    private CredentialsOperations target;

    public _CredentialsTie(CredentialsOperations target)
    {
        this.target = target;
    }

    public String[] _ids()
    {
        return (String[])__ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh)
    {
        OutputStream out;
        try {
            if (method.equals("set_credentials_token")) {
                target.set_credentials_token();
                out = rh.createReply();
            } else if (method.equals("set_security_features")) {
                CommunicationDirection direction = CommunicationDirectionHelper.read(in);
                target.set_security_features(direction, SecurityFeatureValueListHelper.read(in));
                out = rh.createReply();
            } else if (method.equals("get_security_features")) {
                CommunicationDirection direction = CommunicationDirectionHelper.read(in);
                org.omg.Security.SecurityFeatureValue[] r = target.get_security_features(direction);
                out = rh.createReply();
                SecurityFeatureValueListHelper.write(out, r);
            } else if (method.equals("set_attributes")) {
                AttributeListHolder h = new AttributeListHolder(AttributeListHelper.read(in));
                target.set_attributes(h);
                out = rh.createReply();
                AttributeListHelper.write(out, h.value);
            } else if (method.equals("get_attributes")) {
                org.omg.Security.Attribute[] r = target.get_attributes(AttributeTypeListHelper.read(in));
                out = rh.createReply();
                AttributeListHelper.write(out, r);
            } else if (method.equals("is_valid")) {
                IntHolder h = new IntHolder();
                boolean r = target.is_valid(h);
                out = rh.createReply();
                out.write_boolean(r);
                UtcTHelper.write(out, h.value);
            } else if (method.equals("refresh")) {
                boolean r = target.refresh();
                out = rh.createReply();
                out.write_boolean(r);
            } else if (method.equals("copy")) {
                org.omg.SecurityLevel2.Credentials r = target.copy();
                out = rh.createReply();
                CredentialsHelper.write(out, serve(r));
            } else if (method.equals("invalidate")) {
                target.invalidate();
                out = rh.createReply();
            } else if (method.equals("get_credentials_token")) {
                String r = target.get_credentials_token();
                out = rh.createReply();
                out.write_string(r);
            } else {
                // Unlike an IDL-generated tie, which rejects an unknown operation name before
                // reading any arguments, this tie first reads a mechanism, a realm and an any for
                // every name not matched above. So an unknown operation gets BAD_OPERATION only if
                // its body holds those three values.
                String mechanism = MechanismTypeHelper.read(in);
                String realm = in.read_string();
                Any criteria = in.read_any();
                if (method.equals("get_mapped_security_info")) {
                    com.ibm.IExtendedSecurity.PrincipalSecurityInfo r = target.get_mapped_security_info(mechanism, realm, criteria);
                    out = rh.createReply();
                    com.ibm.IExtendedSecurity.PrincipalSecurityInfoHelper.write(out, r);
                } else if (method.equals("get_mapped_credentials")) {
                    org.omg.SecurityLevel2.Credentials r = target.get_mapped_credentials(mechanism, realm, criteria);
                    out = rh.createReply();
                    CredentialsHelper.write(out, serve(r));
                } else if (method.equals("get_mapped_creds")) {
                    org.omg.SecurityLevel2.Credentials r = target.get_mapped_creds(mechanism, realm, criteria);
                    out = rh.createReply();
                    CredentialsHelper.write(out, serve(r));
                } else {
                    throw new BAD_OPERATION(method);
                }
            }
        } catch (UserException e) {
            // each declared exception carries its repository id as its reason, and no members
            out = rh.createExceptionReply();
            out.write_string(e.getMessage());
        }
        return out;
    }

    // a local credential is served by a new tie on this tie's ORB
    private org.omg.SecurityLevel2.Credentials serve(org.omg.SecurityLevel2.Credentials c)
    {
        if (c == null || c instanceof ObjectImpl)
            return c;
        // A generated tie writes a returned credential straight to the reply. Here a local
        // credential is first wrapped in a new tie connected to this ORB, so it must implement
        // CredentialsOperations or this cast throws ClassCastException.
        _CredentialsTie tie = new _CredentialsTie((CredentialsOperations)c);
        _orb().connect(tie);
        return new _CredentialsStub(tie._get_delegate());
    }
}
