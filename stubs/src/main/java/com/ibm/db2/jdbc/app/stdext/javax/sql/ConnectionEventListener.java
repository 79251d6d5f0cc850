// Stands in for the database driver's JDBC 2.0 extension ConnectionEventListener.
package com.ibm.db2.jdbc.app.stdext.javax.sql;

import java.util.EventListener;

public interface ConnectionEventListener extends EventListener
{
    public void connectionClosed(ConnectionEvent event);
    public void connectionErrorOccurred(ConnectionEvent event);
}
