package com.ibm.ejs.jts.jta;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import javax.transaction.RollbackException;

import org.omg.CosTransactions.Coordinator;

/**
 * Abstract resource that can be associated with and disassociated from
 * a transaction branch.
 */
public abstract class StaticResource
{
    /**
     * Subclasses bind this resource to the branch named by xid under the given coordinator.
     */
    public abstract void startAssociation(Coordinator coordinator, XID xid)
        throws RollbackException, IllegalResourceStateException, TransactionAssociationException;

    public abstract void endAssociation(int flags)
        throws IllegalResourceStateException, TransactionDisassociationException, RollbackException;

    public abstract XID getXID();

    /**
     * Load the class with the given name.
     */
    static Class loadClass(String className)
    {
	try{
	    return Class.forName(className);
	}catch (ClassNotFoundException e){
	    throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
    }
    /**
     * Trace component for StaticResource.
     *
     */
    private static final TraceComponent tc =
        Tr.register(
            (StaticResource.staticResourceClass == null) 
                ? StaticResource.staticResourceClass = loadClass("com.ibm.ejs.jts.jta.StaticResource")
            : StaticResource.staticResourceClass);
    /**
     * This field has no initialiser, so the value assigned while tc is being initialised is not
     * overwritten afterwards.
     */
    static Class staticResourceClass;

}
