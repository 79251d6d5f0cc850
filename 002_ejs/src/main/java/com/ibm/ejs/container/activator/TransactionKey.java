/*
 * Cache key pairing a transaction, compared by identity, with a bean id compared by equals.
 */
package com.ibm.ejs.container.activator;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.ContainerTx;

/**
 * The cache key of a bean in one transaction.
 */
public class TransactionKey {
    final ContainerTx tx;
    final BeanId id;

    public TransactionKey(ContainerTx tx, BeanId id) {
        this.tx = tx;
        this.id = id;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TransactionKey))
            return false;
        TransactionKey k = (TransactionKey) o;
        return tx == k.tx && id.equals(k.id);
    }

    public int hashCode() {
        // Matches equals: a null transaction adds 0, so two MasterKeys for equal ids hash alike
        // and find the same cache entry.
        return id.hashCode() + ((tx == null) ? 0 : System.identityHashCode(tx));
    }

    public String toString() {
        return "TransactionKey(" + tx + ", " + id + ")";
    }
}
