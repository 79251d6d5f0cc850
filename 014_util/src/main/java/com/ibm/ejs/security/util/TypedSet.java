/*
 * Keeps duplicate-free elements of one class, in insertion order, in a Vector.
 */
package com.ibm.ejs.security.util;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * A set of elements of one class; getElements returns an array of that class.
 */
public class TypedSet
{
    private Class elementClass;
    private Vector elements = new Vector();

    public TypedSet(Class elementClass)
    {
        this.elementClass = elementClass;
    }

    /**
     * An element already present by equals is skipped, including a repeat within elems itself. An
     * element of another class throws ClassCastException, and the elements before it stay added.
     */
    public void addElements(Object[] elems)
    {
        for (int i = 0; i < elems.length; i++) {
            if (!elements.contains(elems[i]))
                elements.addElement(elementClass.cast(elems[i]));
        }
    }

    public Object[] getElements()
    {
        // The array is created with elementClass as its runtime type, so a caller can cast it to,
        // for example, WebspherePermission[]. An empty set gives a zero-length array.
        Object[] result = (Object[])Array.newInstance(elementClass, elements.size());
        elements.copyInto(result);
        return result;
    }
}
