package com.ibm.ejs.container.tran;

import com.ibm.ejs.EJSException;

/**
 * A suspended transaction could not be resumed.
 */
public class ResumeFailureException extends EJSException {

    public ResumeFailureException(Throwable ex) {
        super("Resume failed", ex);
    }
}
