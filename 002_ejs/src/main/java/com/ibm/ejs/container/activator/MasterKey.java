package com.ibm.ejs.container.activator;

import com.ibm.ejs.container.BeanId;

/**
 * The cache key of the one instance of a bean outside any transaction.
 */
public class MasterKey extends TransactionKey {

    public MasterKey(BeanId id) {
        super(null, id);
    }
}
