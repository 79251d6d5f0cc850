/*
 * Names a permission and nothing more: equals and hashCode both use only the name, so two
 * instances built from one name compare equal and hash alike as map keys.
 */
package com.ibm.ejs.sm.beans;

import java.io.Serializable;

// a named permission; equal names are the same permission
public class WebspherePermission implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    public WebspherePermission(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return (o instanceof WebspherePermission) && name.equals(((WebspherePermission) o).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }
}
