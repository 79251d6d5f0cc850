package com.ibm.ejs.util.tran;

import com.ibm.ejs.EJSException;

/**
 * A SyncDriver could not be created or registered for a transaction.
 */
public class SyncDriverCreationFailure extends EJSException {
    public SyncDriverCreationFailure(Exception ex)
    {
	super("Failed to create sync driver", ex);
    }
}
