package com.ibm.ejs.jts.jta.onephase;

import javax.transaction.xa.XAResource;

/**
 * An XAResource that can only commit in one phase.
 */
public interface OnePhaseXAResource extends XAResource
{
}
