package com.ibm.ejs.jts.jta.portable;

import com.ibm.ejs.jts.jta.XARminst;

import org.omg.CosTransactions.Resource;

/**
 * The resource servant of one XA branch.
 */
public interface JTAXAResource extends Resource
{
    /**
     * Give the servant the enlisted resource whose branch it completes.
     */
    void setXARminst(XARminst xarm);
}
