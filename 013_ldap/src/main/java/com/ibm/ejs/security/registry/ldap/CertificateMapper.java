/*
 * Turns a client X.509 certificate into a directory search filter and scope. The mode must be set
 * before the filter descriptor, because setLdapFilterDescriptor refuses a null filter only when
 * filter mode is already in force; getLdapSearchFilter checks for a missing filter again at use.
 * Exact-DN mode returns the subject DN unchanged and searches object scope. Filter mode fills the
 * descriptor with filter-escaped values and searches the subtree.
 */
package com.ibm.ejs.security.registry.ldap;

import java.security.cert.X509Certificate;

import javax.naming.directory.SearchControls;

/**
 * Maps a client certificate to a directory search. In EXACT_DN mode (the
 * default) the subject DN is the entry's DN; in CERTIFICATE_FILTER mode the
 * filter descriptor is searched with ${SubjectDN} and ${SubjectCN} replaced
 * from the certificate.
 */
public class CertificateMapper
{
    public static final String EXACT_DN = "EXACT_DN";
    public static final String CERTIFICATE_FILTER = "CERTIFICATE_FILTER";

    private String mode = EXACT_DN;
    private String filterDescriptor;

    public void setLdapMapMode(String mode) throws CertificateMapperException
    {
        // A null mode falls back to the default rather than failing.
        if (mode == null)
            mode = EXACT_DN;
        if (!mode.equals(EXACT_DN) && !mode.equals(CERTIFICATE_FILTER))
            throw new CertificateMapperException("Unknown certificate map mode " + mode);
        this.mode = mode;
    }

    public void setLdapFilterDescriptor(String filter) throws CertificateMapperException
    {
        // Judged against the mode current at this call, so a null set before switching to filter
        // mode is only caught in getLdapSearchFilter.
        if (mode.equals(CERTIFICATE_FILTER) && filter == null)
            throw new CertificateMapperException("No certificate filter");
        filterDescriptor = filter;
    }

    public String getLdapSearchFilter(X509Certificate cert) throws CertificateMapperException
    {
        // X500Principal.getName gives the subject in RFC 2253 string form.
        String dn = cert.getSubjectX500Principal().getName();
        // Returned as is, without filter escaping, paired with object scope.
        if (mode.equals(EXACT_DN))
            return dn;
        if (filterDescriptor == null)
            throw new CertificateMapperException("No certificate filter");
        String f = replace(filterDescriptor, "${SubjectDN}", LdapRegistryImpl.escapeFilterValue(dn));
        // The CN is parsed only when the descriptor uses ${SubjectCN}, so a DN without a CN fails
        // only in that case.
        return f.indexOf("${SubjectCN}") < 0 ? f : replace(f, "${SubjectCN}", LdapRegistryImpl.escapeFilterValue(commonName(dn)));
    }

    public int getLdapSearchScope()
    {
        return mode.equals(EXACT_DN) ? SearchControls.OBJECT_SCOPE : SearchControls.SUBTREE_SCOPE;
    }

    private static String commonName(String dn) throws CertificateMapperException
    {
        try {
            javax.naming.ldap.LdapName name = new javax.naming.ldap.LdapName(dn);
            // LdapName numbers RDNs from the rightmost as 0, so counting down from the top finds
            // the leftmost CN first: "CN=Ann,OU=Dev,O=Corp" gives "Ann".
            for (int i = name.size() - 1; i >= 0; i--) {
                javax.naming.ldap.Rdn rdn = name.getRdns().get(i);
                if (rdn.getType().equalsIgnoreCase("CN"))
                    return rdn.getValue().toString();
            }
        } catch (javax.naming.InvalidNameException e) {
        }
        // Reached both when no RDN has type CN and when the DN does not parse.
        throw new CertificateMapperException("No CN in " + dn);
    }

    private static String replace(String s, String key, String value)
    {
        int at = s.indexOf(key);
        while (at >= 0) {
            s = s.substring(0, at) + value + s.substring(at + key.length());
            // The search resumes after the inserted value, so a value that itself contains the key
            // is not expanded again; "(cn=${SubjectCN})" with "Ann" gives "(cn=Ann)".
            at = s.indexOf(key, at + value.length());
        }
        return s;
    }
}
