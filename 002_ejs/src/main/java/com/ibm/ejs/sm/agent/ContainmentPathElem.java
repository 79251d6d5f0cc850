package com.ibm.ejs.sm.agent;

import java.io.Serializable;

/**
 * One element of a containment path: the id, type and name of an object.
 */
public class ContainmentPathElem implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Long id;
    private String type;
    private String name;
    private int instance;

    public ContainmentPathElem(Long id, String type, String name, int instance)
    {
        this.id = id;
        this.type = type;
        this.name = name;
        this.instance = instance;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return id + ":" + type + ":" + name;
    }
}
