package com.ibm.ejs.sm.agent;

import java.io.Serializable;
import java.util.Vector;

/**
 * The path of an object in the containment tree, from the server down.
 */
public class ContainmentPath implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Vector elems = new Vector();

    public ContainmentPath()
    {
    }

    // a copy of the parent's path, to be extended by one element
    public ContainmentPath(ContainmentPath parent)
    {
        elems.addAll(parent.elems);
    }

    public void addElement(ContainmentPathElem elem)
    {
        elems.addElement(elem);
    }

    public ContainmentPathElem lastElement()
    {
        return (ContainmentPathElem) elems.lastElement();
    }

    public boolean equals(Object o)
    {
        return (o instanceof ContainmentPath) && toString().equals(o.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elems.size(); i++) {
            sb.append('/').append(elems.elementAt(i));
        }
        return sb.toString();
    }
}
