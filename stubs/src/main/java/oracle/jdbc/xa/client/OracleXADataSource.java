// Stands in for the Oracle driver's XA data source: the URL names an H2 database, which does the work.
package oracle.jdbc.xa.client;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Unlike Oracle's class, there are no user or password setters; credentials reach H2 only through
 * getXAConnection(user, password).
 */
public class OracleXADataSource implements XADataSource
{
    private final JdbcDataSource h2 = new JdbcDataSource();

    public void setURL(String url)
    {
        h2.setURL(url);
    }

    public String getURL()
    {
        return h2.getURL();
    }

    public XAConnection getXAConnection() throws SQLException
    {
        return h2.getXAConnection();
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        return h2.getXAConnection(user, password);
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
