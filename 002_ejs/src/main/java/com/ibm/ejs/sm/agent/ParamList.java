package com.ibm.ejs.sm.agent;

import java.util.Vector;

/**
 * The arguments of a request to an active object, in order.
 */
public class ParamList extends Vector
{
    private static final long serialVersionUID = 1L;

    public ParamList(int size)
    {
        super(size);
    }
}
