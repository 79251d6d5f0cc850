/*
 * Checks that removing a pool as a connection's event listener clears the connection's listener
 * field.
 */
package com.ibm.ejs.dbm.sql;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.ejs.dbm.jdbcext.ConnectionManager;
import com.ibm.ejs.dbm.jdbcext.ConnectionPool;
import com.ibm.ejs.dbm.jdbcext.PoolSpec;

import org.junit.jupiter.api.Test;

class Connection20ExtTest {

    @Test
    void removedListenerIsNoLongerHeld() throws Exception {
        ConnectionPool pool = ConnectionManager.getConnectionPool("ds.jdbc:h2:mem:listener", "sa", "",
                                                                  new PoolSpec(0, 1, 0, 0, 1));
        Connection20Ext c = (Connection20Ext) pool.getConnection();
        // The pool is the listener registered at checkout, so removing it must leave no listener.
        c.removeConnectionEventListener(pool);
        assertNull(c.listener);
    }
}
