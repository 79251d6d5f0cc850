// Stands in for the ORB security service's local security objects.
package com.ibm.ISecurityLocalObjectBaseL13Impl;

import com.ibm.ISecurityUtilityImpl.SecurityAttributeList;
import com.ibm.ISecurityUtilityImpl.StringBytesConversion;

import java.util.Base64;

import org.omg.CORBA.Any;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LocalObject;
import org.omg.Security.Attribute;
import org.omg.Security.AttributeListHolder;
import org.omg.Security.AttributeType;
import org.omg.Security.CommunicationDirection;
import org.omg.Security.DuplicateAttributeType;
import org.omg.Security.DuplicateSecurityFeature;
import org.omg.Security.ExtensibleFamily;
import org.omg.Security.InvalidAttributeType;
import org.omg.Security.InvalidCommDirection;
import org.omg.Security.SecurityFeatureValue;
import org.omg.SecurityLevel2.Credentials;
import org.omg.SecurityLevel2.InvalidCredential;
import org.omg.SecurityLevel2.LoginFailed;

/**
 * A credential held in this process: its attributes (the public name, the
 * access id and the group ids, of the OMG family), its expiry and its
 * security features.
 */
public class CredentialsImpl extends LocalObject implements com.ibm.IExtendedSecurityPriv.Credentials
{
    public static final int PUBLIC = 1;
    public static final int ACCESS_ID = 2;
    public static final int GROUP_ID = 4;
    // request, reply, both
    private static final int DIRECTIONS = 3;

    protected Attribute[] attributes;
    private boolean unauthenticated;
    private int expiry;
    boolean valid = true;
    private SecurityFeatureValue[][] features = new SecurityFeatureValue[DIRECTIONS][0];
    private String token = "";

    // expiry in seconds since 1970, 0 for none
    public CredentialsImpl(String publicName, String accessId, String[] groupIds, int expiry)
    {
        this(new Attribute[] { attribute(PUBLIC, StringBytesConversion.getConvertedBytes(publicName)),
                               attribute(ACCESS_ID, StringBytesConversion.getConvertedBytes(accessId)),
                               attribute(GROUP_ID, SecurityAttributeList.getAttributeBytes(groupIds)) },
             false, expiry);
    }

    protected CredentialsImpl(Attribute[] attributes, boolean unauthenticated, int expiry)
    {
        this.attributes = attributes;
        this.unauthenticated = unauthenticated;
        this.expiry = expiry;
    }

    // the credential of a caller who did not authenticate: a public name only
    public static CredentialsImpl createUnauthenticated()
    {
        return new CredentialsImpl(new Attribute[] { attribute(PUBLIC, StringBytesConversion.getConvertedBytes("UNAUTHENTICATED")) }, true, 0);
    }

    protected static Attribute attribute(int type, byte[] value)
    {
        return new Attribute(new AttributeType(new ExtensibleFamily((short)0, (short)1), type), new byte[0], value);
    }

    public boolean isUnauthenticated()
    {
        return unauthenticated;
    }

    public Credentials copy()
    {
        return new CredentialsImpl((Attribute[])attributes.clone(), unauthenticated, expiry);
    }

    public void set_security_features(CommunicationDirection direction, SecurityFeatureValue[] f)
        throws InvalidCommDirection, DuplicateSecurityFeature
    {
        checkDirection(direction);
        for (int i = 0; i < f.length; i++)
            for (int j = 0; j < i; j++)
                if (f[i].feature.equals(f[j].feature))
                    throw new DuplicateSecurityFeature();
        features[direction.value()] = (SecurityFeatureValue[])f.clone();
    }

    public SecurityFeatureValue[] get_security_features(CommunicationDirection direction) throws InvalidCommDirection
    {
        checkDirection(direction);
        return features[direction.value()];
    }

    private static void checkDirection(CommunicationDirection direction) throws InvalidCommDirection
    {
        if (direction.value() >= DIRECTIONS)
            throw new InvalidCommDirection();
    }

    public Attribute[] get_attributes(AttributeType[] types) throws InvalidAttributeType, DuplicateAttributeType
    {
        Attribute[] result = new Attribute[types.length];
        for (int i = 0; i < types.length; i++) {
            for (int j = 0; j < i; j++)
                if (types[j].attribute_type == types[i].attribute_type)
                    throw new DuplicateAttributeType();
            int at = indexOf(types[i].attribute_type);
            if (at < 0)
                throw new InvalidAttributeType();
            result[i] = attributes[at];
        }
        return result;
    }

    public synchronized void set_attributes(AttributeListHolder holder)
    {
        Attribute[] all = attributes;
        for (int i = 0; i < holder.value.length; i++) {
            int at = indexOf(holder.value[i].attribute_type.attribute_type);
            if (at < 0) {
                Attribute[] more = new Attribute[all.length + 1];
                System.arraycopy(all, 0, more, 0, all.length);
                all = more;
                at = all.length - 1;
            }
            all[at] = holder.value[i];
            attributes = all;
        }
        holder.value = (Attribute[])attributes.clone();
    }

    private int indexOf(int type)
    {
        for (int i = 0; i < attributes.length; i++)
            if (attributes[i].attribute_type.attribute_type == type)
                return i;
        return -1;
    }

    public boolean is_valid(IntHolder expiry_time) throws InvalidCredential
    {
        expiry_time.value = expiry;
        return valid && (expiry == 0 || System.currentTimeMillis() / 1000 < expiry);
    }

    public boolean refresh() throws InvalidCredential
    {
        if (!valid)
            throw new InvalidCredential();
        return is_valid(new IntHolder());
    }

    public void invalidate()
    {
        valid = false;
    }

    // the token names the access id and the expiry
    public void set_credentials_token()
    {
        int at = indexOf(ACCESS_ID);
        byte[] id = attributes[at < 0 ? indexOf(PUBLIC) : at].value;
        token = Base64.getEncoder().encodeToString(StringBytesConversion.getConvertedBytes(
            StringBytesConversion.getConvertedString(id) + ";" + expiry));
    }

    public String get_credentials_token()
    {
        return token;
    }

    // a credential of this kind maps to nothing; login credentials override these
    public com.ibm.IExtendedSecurity.PrincipalSecurityInfo get_mapped_security_info(String mechanism, String realm, Any criteria)
        throws com.ibm.IExtendedSecurity.UnknownMapping
    {
        throw new com.ibm.IExtendedSecurity.UnknownMapping();
    }

    public Credentials get_mapped_credentials(String mechanism, String realm, Any criteria)
        throws com.ibm.IExtendedSecurity.UnknownMapping
    {
        throw new com.ibm.IExtendedSecurity.UnknownMapping();
    }

    public Credentials get_mapped_creds(String mechanism, String realm, Any criteria)
        throws LoginFailed, com.ibm.IExtendedSecurity.UnknownMapping
    {
        return get_mapped_credentials(mechanism, realm, criteria);
    }
}
