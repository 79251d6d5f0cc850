package com.ibm.ejs.sm.active;

import com.ibm.ejs.sm.agent.ContainmentPath;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The configuration of an active object: its path and the configurations
 * of the objects it contains.
 */
public class ActiveObjectConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ContainmentPath name;
    private Vector containedConfigs = new Vector();

    public void setName(ContainmentPath name)
    {
        this.name = name;
    }

    public ContainmentPath getName()
    {
        return name;
    }

    public void addContainedConfig(ActiveObjectConfig config)
    {
        containedConfigs.addElement(config);
    }

    public Enumeration getContainedConfigs()
    {
        return containedConfigs.elements();
    }
}
