/*
 * Groups the settings an EJS container needs into one immutable value: the public constructor
 * copies each argument into a public final field, which never changes afterward.
 */
package com.ibm.ejs.container;

import com.ibm.ejs.container.tran.TransactionControl;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.csi.SecurityCollaborator;

import org.omg.CORBA.ORB;

/**
   * The EJSContainerConfigData package will group the
   * various config items needed by EJSContainer
  **/

public class EJSContainerConfigData {
    /**
     * Trace handle registered with the Tr facility under this class.
     */
    private static final TraceComponent tc = 
        Tr.register (EJSContainerConfigData.class);

    /**
     * Java requires every final field to be assigned in each constructor, so this private one sets
     * them all to null or zero; outside code cannot call it.
     */
    private EJSContainerConfigData () {
        txCtrl = null;
        securityCollaborator = null;
        orb = null;
        name = null;
        cacheSize = 0;
        cacheHardLimit = 0;
        cacheSoftLimit = 0;
        cacheSweepInterval = 0;
        passivationDir = null;
    }    
    /**
     * Data members for EJSContainer
     */
    public final TransactionControl  txCtrl;
    public final SecurityCollaborator securityCollaborator;
    public final ORB                 orb;
    public final String              name;
    public final int		     cacheSize;
    public final int		     cacheSoftLimit;
    public final int		     cacheHardLimit;
    public final long		     cacheSweepInterval;
    public final String		     passivationDir;

    /**
     * Arguments are stored without checks, so nulls and any numbers pass straight through; orb
     * comes before txCtrl here, unlike the field order.
     */
    public EJSContainerConfigData(ORB orb,
				  TransactionControl txCtrl,
				  SecurityCollaborator securityCollaborator,
				  String name,
				  int cacheSize,
				  int cacheSoftLimit,
				  int cacheHardLimit,
				  long cacheSweepInterval,
				  String passivationDir ) {

	this.orb                  = orb;
	this.txCtrl               = txCtrl;
	this.securityCollaborator = securityCollaborator;
	this.name                 = name;
	this.cacheSize            = cacheSize;
	this.cacheSoftLimit       = cacheSoftLimit;
	this.cacheHardLimit       = cacheHardLimit;
	this.cacheSweepInterval   = cacheSweepInterval;
	this.passivationDir       = passivationDir;
    }

}
