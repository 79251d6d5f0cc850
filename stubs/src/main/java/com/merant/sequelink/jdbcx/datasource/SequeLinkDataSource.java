// Stands in for the SequeLink driver's XA data source, handing on to an in-memory H2 database of the same name.
package com.merant.sequelink.jdbcx.datasource;

import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;

import javax.transaction.xa.XAResource;

/**
 * Passes the user and password to the inherited h2 field and wraps each XA connection got from it
 * in Connection, which forwards every call and only stores the OEM id it is given.
 */
public class SequeLinkDataSource extends com.sybase.jdbc2.jdbc.SybXADataSource
{
    public void setDBUser(String user)
    {
        h2.setUser(user);
    }

    public void setDBPassword(String password)
    {
        h2.setPassword(password);
    }

    public XAConnection getXAConnection() throws SQLException
    {
        return new Connection(h2.getXAConnection());
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        return new Connection(h2.getXAConnection(user, password));
    }

    /**
     * An XAConnection that takes the id of the product using it.
     */
    public static class Connection implements XAConnection
    {
        private final XAConnection xacon;
        private String oemId;

        Connection(XAConnection xacon)
        {
            this.xacon = xacon;
        }

        public void setOemId(String id)
        {
            oemId = id;
        }

        public XAResource getXAResource() throws SQLException
        {
            return xacon.getXAResource();
        }

        public java.sql.Connection getConnection() throws SQLException
        {
            return xacon.getConnection();
        }

        public void close() throws SQLException
        {
            xacon.close();
        }

        public void addConnectionEventListener(ConnectionEventListener listener)
        {
            xacon.addConnectionEventListener(listener);
        }

        public void removeConnectionEventListener(ConnectionEventListener listener)
        {
            xacon.removeConnectionEventListener(listener);
        }

        public void addStatementEventListener(StatementEventListener listener)
        {
            xacon.addStatementEventListener(listener);
        }

        public void removeStatementEventListener(StatementEventListener listener)
        {
            xacon.removeStatementEventListener(listener);
        }
    }
}
