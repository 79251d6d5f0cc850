package com.ibm.ejs.container.activator;

import com.ibm.ejs.EJSException;

/**
 * The bean cache is full and no bean could be evicted.
 */
public class ActivatorCacheFullException extends EJSException {

    public ActivatorCacheFullException() {
        super("Activator cache full");
    }
}
