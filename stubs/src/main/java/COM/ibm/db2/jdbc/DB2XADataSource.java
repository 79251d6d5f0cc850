// Stands in for the DB2 driver's XA data source, handing on to an in-memory H2 database of the same name.
package COM.ibm.db2.jdbc;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.h2.jdbcx.JdbcDataSource;

public class DB2XADataSource implements XADataSource
{
    protected final JdbcDataSource h2 = new JdbcDataSource();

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
