// Stands in for the SequeLink driver's XA data source, handing on to an in-memory H2 database of the same name.
package com.merant.sequelink.jdbcx.datasource;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import javax.transaction.xa.XAResource;

import org.h2.jdbcx.JdbcDataSource;

public class SequeLinkDataSource implements XADataSource
{
    private final JdbcDataSource h2 = new JdbcDataSource();

    private String databaseName;

    /**
     * The database is the in-memory H2 database of that name.
     */
    public void setDatabaseName(String name)
    {
        databaseName = name;
        h2.setURL("jdbc:h2:mem:" + name);
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    private String serverName;
    private int portNumber;

    /**
     * Server and port are only kept: the database is local.
     */
    public void setServerName(String name)
    {
        serverName = name;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setPortNumber(int port)
    {
        portNumber = port;
    }

    public int getPortNumber()
    {
        return portNumber;
    }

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

    public PrintWriter getLogWriter()
    {
        return h2.getLogWriter();
    }

    public void setLogWriter(PrintWriter out)
    {
        h2.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds)
    {
        h2.setLoginTimeout(seconds);
    }

    public int getLoginTimeout()
    {
        return h2.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
