/*
 * A TypedSet of WebspherePermission elements that also carries a name, so getElements returns a
 * WebspherePermission array.
 */
package com.ibm.ejs.security.util;

import com.ibm.ejs.sm.beans.WebspherePermission;

// a named set of permissions
public class PermissionSet extends TypedSet
{
    private String name;

    public PermissionSet(String name)
    {
        super(WebspherePermission.class);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
