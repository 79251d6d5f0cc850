package com.ibm.ejs.security.registry.ldap;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/**
 * The full DNs of the entries a directory search found.
 */
public class EntryEnumeration implements Enumeration
{
    private String baseDn;
    private NamingEnumeration results;

    public EntryEnumeration(String baseDn, NamingEnumeration results)
    {
        this.baseDn = baseDn;
        this.results = results;
    }

    public boolean hasMoreElements()
    {
        return results.hasMoreElements();
    }

    public Object nextElement()
    {
        SearchResult sr = (SearchResult) results.nextElement();
        String name = sr.getName();
        if (!sr.isRelative())
            return sr.getNameInNamespace();
        // an object-scope search names the base entry itself with ""
        if (name.length() == 0)
            return baseDn;
        return baseDn.length() == 0 ? name : name + "," + baseDn;
    }
}
