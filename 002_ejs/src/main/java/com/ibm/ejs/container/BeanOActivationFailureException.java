package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;

/**
 * A bean instance could not be activated; it was destroyed.
 */
public class BeanOActivationFailureException extends EJSException {

    public BeanOActivationFailureException() {
        super("Bean activation failed");
    }
}
