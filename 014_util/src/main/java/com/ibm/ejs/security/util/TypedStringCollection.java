package com.ibm.ejs.security.util;

import java.io.Serializable;

/**
 * Strings of one kind, such as the group ids associated with a user.
 */
public class TypedStringCollection implements Serializable
{
    private String type;
    private String[] values;

    public TypedStringCollection(String type, String[] values)
    {
        this.type = type;
        this.values = values;
    }

    public String getType()
    {
        return type;
    }

    public String[] getValues()
    {
        return values;
    }
}
