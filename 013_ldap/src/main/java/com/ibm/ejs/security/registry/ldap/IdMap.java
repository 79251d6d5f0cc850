/*
 * Reads its settings from an LdapConfig once, in the constructor, and never changes them
 * afterwards. Callers ask getAttributes which attributes to fetch, then read user or group names
 * from the returned Attributes through the same attribute names. The group-member pairs are parsed
 * into IdEntry objects in configured order, for callers that match a group's object class to its
 * member attribute.
 */
package com.ibm.ejs.security.registry.ldap;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Which directory attributes hold user and group display names
 * (user.name.attribute, group.name.attribute, both "cn" by default) and
 * which objectclass:attribute pairs list group members
 * (groupmember.idmap, separated by ';').
 */
public class IdMap
{
    private String userAttr;
    private String groupAttr;
    private IdEntry[] groupMembers;

    public IdMap(LdapConfig config)
    {
        userAttr = config.getProperty("user.name.attribute", "cn");
        groupAttr = config.getProperty("group.name.attribute", "cn");
        Vector v = new Vector();
        // Used only when groupmember.idmap is absent; a configured value replaces both default
        // pairs.
        StringTokenizer st = new StringTokenizer(config.getProperty("groupmember.idmap",
            "groupOfNames:member;groupOfUniqueNames:uniqueMember"), ";");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken().trim();
            int colon = pair.indexOf(':');
            // colon > 0 drops tokens with no colon or an empty object class: "groupOfNames:member"
            // is kept, while "foo" and ":member" are skipped; "groupOfNames:" is kept with an
            // empty attribute.
            if (colon > 0)
                v.addElement(new IdEntry(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim()));
        }
        groupMembers = new IdEntry[v.size()];
        v.copyInto(groupMembers);
    }

    public String[] getAttributes()
    {
        // Compared without case, so "cn" and "CN" ask for one attribute; otherwise both are
        // requested.
        return userAttr.equalsIgnoreCase(groupAttr) ? new String[] { userAttr } : new String[] { userAttr, groupAttr };
    }

    public String getUserName(Attributes attrs) throws NamingException
    {
        return value(attrs, userAttr);
    }

    public String getGroupName(Attributes attrs) throws NamingException
    {
        return value(attrs, groupAttr);
    }

    public IdEntry[] getGroupMembers()
    {
        // Returns the stored array itself, so a caller's changes alter this map.
        return groupMembers;
    }

    private static String value(Attributes attrs, String name) throws NamingException
    {
        Attribute a = attrs == null ? null : attrs.get(name);
        // Gives one value via Attribute.get; null when attrs is null or lacks the attribute.
        return a == null ? null : (String) a.get();
    }

    public static class IdEntry
    {
        private String objectClass;
        private String attribute;

        IdEntry(String objectClass, String attribute)
        {
            this.objectClass = objectClass;
            this.attribute = attribute;
        }

        public String getObjectClassName()
        {
            return objectClass;
        }

        public String getAttributeName()
        {
            return attribute;
        }
    }
}
