package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;

/**
 * An unexpected failure inside the container.
 */
public class ContainerInternalError extends EJSException {

    public ContainerInternalError(Throwable ex) {
        super("Container internal error", ex);
    }
}
