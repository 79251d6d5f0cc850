package com.ibm.ejs.dbm.jdbcext;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A data source whose connections come from the pool of its database URL, one pool per user.
 */
public class DataSourceImpl implements DataSource
{
    private String qualifiedName;
    private String user;
    private String password;
    private PoolSpec poolSpec;

    /**
     * @param dsName   name of the data source
     * @param dbUrl    JDBC URL of the database
     * @param user     user of getConnection()
     * @param password password of getConnection()
     * @param poolSpec sizes and timeouts of the pools
     */
    public DataSourceImpl(String dsName, String dbUrl, String user, String password, PoolSpec poolSpec)
    {
        this.qualifiedName = dsName + "." + dbUrl;
        this.user = user;
        this.password = password;
        this.poolSpec = poolSpec;
    }

    public Connection getConnection() throws SQLException
    {
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        return ConnectionManager.getConnectionPool(qualifiedName, user, password, poolSpec).getConnection();
    }
}
