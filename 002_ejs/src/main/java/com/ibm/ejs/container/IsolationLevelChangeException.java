package com.ibm.ejs.container;

import com.ibm.ejs.EJSException;

/**
 * A method asked for an isolation level other than the one of the
 * transaction it joins.
 */
public class IsolationLevelChangeException extends EJSException {

    public IsolationLevelChangeException() {
        super("Isolation level cannot change within a transaction");
    }
}
