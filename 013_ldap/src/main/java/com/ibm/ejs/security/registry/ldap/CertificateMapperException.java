/*
 * Checked exception, message only, raised for an unknown mode, a missing filter or no CN.
 */
package com.ibm.ejs.security.registry.ldap;

public class CertificateMapperException extends Exception
{
    public CertificateMapperException(String msg)
    {
        super(msg);
    }
}
