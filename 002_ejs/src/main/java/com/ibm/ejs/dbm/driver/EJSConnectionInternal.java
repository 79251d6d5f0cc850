package com.ibm.ejs.dbm.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The pool's own calls on a connection handle, beyond java.sql.Connection.
 */
public interface EJSConnectionInternal
{
    public boolean markedClose();
    public PreparedStatement lookupPreparedStatement(int stmtKey) throws SQLException;
    public PreparedStatement prepareStatement(int key, String sqlStmt) throws SQLException;
}
