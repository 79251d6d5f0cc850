package com.ibm.ejs.persistence;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;
import com.ibm.ejs.container.EJSHome;
import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.NameUtil;
import com.ibm.ejs.util.PortableDeploymentDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;

/**
 * Base class for the generated persisters. Every statement from getPreparedStatement holds its own
 * connection until returnPreparedStatement closes it.
 */
public abstract class EJSJDBCPersister
    implements EJSPersister
{
    private static final TraceComponent tc =
        Tr.register(EJSJDBCPersister.class);

    protected EJSHome home;

    protected String schemaName;

    protected DataSource dataSource;
    protected String dbUser;
    protected String dbPassword;
    private int dbPortabilityCode;

    /**
     * Maps each statement handed out to the connection it was prepared on. An entry is removed
     * when that statement is returned.
     */
    private Hashtable/*<PreparedStatement pstmt, Connection conn>*/ pstmtMap = new Hashtable();

    // ----------------------
    // Static factory methods
    // ----------------------

    /*
     * @param pdd deployment descriptor of the bean
     * @param schemaName The schema name
     * @param dataSource The data source to get connections from
     * @param dbUser Database user
     * @param dbPassword Database password
     * @param cl The classloader to use when loading the persister.
     *            If null, the default classloader is used.
     */
    public static EJSJDBCPersister create(PortableDeploymentDescriptor pdd,
                                          DataSource dataSource,
                                          String dbUser,
                                          String dbPassword,
                                          ClassLoader cl,
                                          String schemaName)
        throws Exception
    {
        // The deployed persister class name is derived from the bean, remote and home class names.
        NameUtil nUtil = new NameUtil(pdd.getEnterpriseBeanClassName(),
                                      pdd.getRemoteInterfaceClassName(),
                                      pdd.getHomeInterfaceClassName());
        String implClassName = nUtil.getDeployedPersisterClassName();
        Tr.event(tc, "create", implClassName);

        Class c = null;

        // When cl is null, Class.forName uses the loader of this class.
        if (cl != null)
            c = cl.loadClass(implClassName);
        else
            c = Class.forName(implClassName);

        // The persister class needs a public no-arg constructor. Only initialize runs here;
        // setHome must be called separately before getBean is used.
        EJSJDBCPersister p = (EJSJDBCPersister) c.newInstance();
        p.initialize(dataSource, dbUser, dbPassword, schemaName);
        return p;
    }

    public EJSJDBCPersister()
    {
        Tr.entry(tc, "<init>");
        Tr.exit(tc, "<init>");
    }

    /*
     * @see EJSPersister#setHome
     */
    public void setHome(EJSHome h)
    {
        Tr.entry(tc, "setHome", h);
        home = h;
        Tr.exit(tc, "setHome");
    }

    /**
     * Opens one connection to read the database metadata and fix the portability code, then closes
     * it. Any failure becomes EJSPersistenceException, and postInit is not run.
     */
    public void initialize(DataSource dataSource, String dbUser, String dbPassword, String schemaName)
        throws EJSPersistenceException
    {
        Tr.entry(tc, "initialize", this);
        this.dataSource = dataSource;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.schemaName = schemaName;

        Connection c = null;
        try {
            c = dataSource.getConnection(dbUser, dbPassword);
            DatabaseMetaData dbMetaData = c.getMetaData();
            dbPortabilityCode = DBPortability.getDBCode(dbMetaData);
            c.close();
            c = null;
        } catch (Exception ex) {
            try {
                if (c != null)
                    c.close();
            } catch (SQLException ex2) {
                // ignored
                Tr.debug(tc, "Connection close after error failed with: ", ex2);
            }
            throw new EJSPersistenceException("Database init failure: ", ex);
        }

        // Runs after the fields and the portability code are set, so subclasses can rely on them.
        postInit();

        Tr.exit(tc, "initialize");
    }

    /**
     * Depends on dbPortabilityCode, so the answer is meaningful only after initialize.
     */
    public final boolean dbSupportsSelectForUpdate()
    {
        return DBPortability.dbSupportsSelectForUpdate(dbPortabilityCode);
    }

    /**
     * To be overridden by persisters that must perform work immediately after being
     * initialized.
     */

    protected void postInit() {};

    // --------------------
    // EJSPersister methods
    // --------------------

    /**
     * create invokes _create (implemented by the subclass) and reports an
     * SQLException from it as a duplicate key.
     */
    public void create(EntityBean eb)
        throws Exception
    {
        // checkForDuplicateKeyException may throw its own exception first. If it returns, every
        // SQLException from _create is reported as DuplicateKeyException, and the original cause
        // is not attached.
        try {
            _create(eb);
        } catch (SQLException ex) {
            // Let the database-specific check run, then report the failure
            // as DuplicateKeyException.
            DBPortability.checkForDuplicateKeyException(ex, dbPortabilityCode);
            throw new DuplicateKeyException(); // no key instance
        }
        // Other exceptions propagate.
    }

    /**
     * Returns the EJBObject for the given bean data.
     */

    public EJBObject getBean(Object beanData)
        throws Exception
    {
        // The finder passes its ResultSet as beanData, so the key and the bean come from the
        // current row.
        return home.getBean(getPrimaryKey(beanData), beanData);
    }

    /**
     * key is the SQL text. Each call opens a new connection, which stays open until the statement
     * goes back through returnPreparedStatement.
     */
    public PreparedStatement getPreparedStatement(String key)
        throws EJSPersistenceException
    {
        Tr.entry(tc, "getPreparedStatement", key);

        PreparedStatement result = null;
        Connection conn = null;

        try {
            conn = dataSource.getConnection(dbUser, dbPassword);

            result = conn.prepareStatement(key);

            // Recorded only after prepare succeeds. On an SQL failure the connection is closed
            // below instead.
            pstmtMap.put(result, conn);
        } catch (SQLException ex) {
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException ex2) {
                // ignored
                Tr.debug(tc, "Connection close after error failed with: ", ex2);
            }

            // Any SQL error
            throw new EJSPersistenceException("getPStmt failed", ex);
        }

        Tr.exit(tc, "getPreparedStatement");
        return result;
    }

    /**
     * Only the mapped connection is closed. The statement itself is not closed explicitly here.
     */
    final protected
    void returnPreparedStatement(PreparedStatement ps)
        throws EJSPersistenceException
    {
        // Because remove drops the entry, an unknown or already returned statement is logged and
        // ignored.
        Connection conn = (Connection) pstmtMap.remove(ps);

        if (conn == null) {
            Tr.event(tc, "Prepared statement does not map to connection.", ps);
            return;
        }

        try {
            conn.close();
        } catch (SQLException ex) {
            throw new EJSPersistenceException(ex);
        }
    }

    /*
     * remove
     *
     * Removes any persistent state associated with this entity bean.
     * Must be overridden in generated subclass.
     */
    public abstract void remove(EntityBean eb)
        throws Exception;

    public abstract void _create(EntityBean eb)
        throws Exception;

    public abstract void load(EntityBean eb, Object key, boolean portable)
        throws Exception;

    public abstract void refresh(EntityBean eb, boolean portable)
        throws Exception;

    public abstract void hydrate(EntityBean eb, Object bean, Object primaryKey)
        throws Exception;

    public abstract void store(EntityBean eb)
        throws Exception;

    /**
     * Receives a ResultSet positioned on a row when called from the finder.
     */
    public abstract Object getPrimaryKey(Object bean)
        throws Exception;
}
