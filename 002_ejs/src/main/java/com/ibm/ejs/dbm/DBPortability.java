/*
 * Maps a database's reported product name to an integer code and uses that code to choose
 * vendor-specific behaviour. The behaviour covers table creation that tolerates existing tables,
 * reading vendor error codes as "already exists", "duplicate key" or "stale connection", and
 * producing column-type fragments for DDL. getDBCode is the entry point; its result is what every
 * other method expects as dbCode. createTablesIfNonExistent ties the pieces together: it opens a
 * connection, derives the code, creates the tables, and hands each failure to
 * processCreateTableException to decide whether to continue or roll back.
 */
package com.ibm.ejs.dbm;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;
import com.ibm.ejs.dbm.sql.TranContext;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DBPortability {
    static private TraceComponent tc = Tr.register(DBPortability.class);
      
    /**
     * Several DB2 platform constants share the value 1, so any switch or comparison on DB2_NT also
     * matches them. UNKNOWN (0) is never returned by getDBCode.
     */
    static final public int UNKNOWN = 0;
    static final public int DB2_NT = 1;
    static final public int DB2_AS400 = 2;
    static final public int INSTANTDB = 3;
    static final public int DB2_AIX = 1;
    static final public int DB2_SUN = 1;
    static final public int DB2_HPUX = 1;
    static final public int ORACLE = 4;
    static final public int SYBASE = 5;
    static final public int DB2_CONNECT = 6;
    /**
     * Unlike its neighbours this field is not final, so getDBCode returns whatever value it holds
     * at call time for a DB2/LINUX product name.
     */
    static public int DB2_LINUX = 1;
	
    // Code returned for the DB2 platforms and for unrecognized databases.
    private static final int IBMDB2 = DB2_NT;

    /**
     * Compares the upper-cased product name for exact equality, so case differs freely but extra
     * text does not match. For example "DB2/6000" yields 1 and "Oracle" yields ORACLE, while
     * "Oracle8" falls through to the warning.
     */
    static public int getDBCode(DatabaseMetaData dbMetaData) throws SQLException {
        String dbProductName = dbMetaData.getDatabaseProductName();

        if (dbProductName.toUpperCase().equals("INSTANTDB"))
            return INSTANTDB;
		
        if (dbProductName.toUpperCase().equals("DB2/NT"))
            return IBMDB2;

        if (dbProductName.toUpperCase().equals("DB2/SUN"))
            return IBMDB2;

        if (dbProductName.toUpperCase().equals("DB2/6000"))
            return IBMDB2;

        if (dbProductName.toUpperCase().equals("DB2/HPUX"))
            return IBMDB2;

        if (dbProductName.toUpperCase().equals("DB2/LINUX"))
            return DB2_LINUX;
			
        if (dbProductName.toUpperCase().equals("DB2 UDB FOR AS/400") || dbProductName.toUpperCase().equals("DB2/400 SQL"))
            return DB2_AS400;
		
        if (dbProductName.toUpperCase().equals("ORACLE"))
            return ORACLE;
            
        if (dbProductName.toUpperCase().equals("SYBASE SQL SERVER"))
            return SYBASE;
            
        if (dbProductName.toUpperCase().equals("DB2"))
            return DB2_CONNECT;
        
        // Unrecognized products are logged and then handled as DB2_NT (1) by every dbCode check in
        // this class.
        Tr.warning(tc, "Unrecognized database: {0}", new Object[] {dbProductName});
        return IBMDB2;
    }
    
    // createTablesIfNonExixtent() tries to create the tables in tableCreationSQLs and depending
    // on db type either succeeds or gets a failure indicating the table already exists.
    // Failures while connecting are thrown; other table creation failures are logged,
    // the work is rolled back and the failure is thrown.
    static public void createTablesIfNonExistent(String schema,
                                                 String[] tableNames,
                                                 String[] tableCreationSQLs,
                                                 DataSource dataSource)
        throws SQLException {
        
        Connection connection = null;
        Statement statement = null;
        DatabaseMetaData dbMetaData;
        int dbCode = DBPortability.UNKNOWN;

        try {
            connection = dataSource.getConnection();
            // Auto-commit is turned off so the table creates can be undone by the rollback below
            // when a later create fails.
            connection.setAutoCommit(false);
            dbMetaData = connection.getMetaData();
            dbCode = getDBCode(dbMetaData);
            statement = connection.createStatement();
    
            // Only for AS/400 is a collection created first, named after the schema.
            if (dbCode == DBPortability.DB2_AS400) {
                try {
                    String sqlString = new String("CREATE COLLECTION ");
                    // A trailing dot on the schema is dropped from the collection name. For
                    // example "APP." becomes "CREATE COLLECTION APP", while the table names below
                    // still use "APP." as a prefix.
                    if (schema.endsWith(".")) {
                        sqlString = sqlString + schema.substring(0, schema.length() - 1);
                    } else {
                        sqlString = sqlString + schema;
                    }
                    statement.executeUpdate(sqlString);
                } catch (SQLException ex) {
                    // -601 is treated as "collection already exists" and is only logged; any other
                    // code aborts setup before any table is attempted.
                    if (ex.getErrorCode() != -601) {
                        Tr.warning(tc, "Failed to create collection {0} {1}", new Object[] {schema, ex});
                        throw ex;
                    }
                    Tr.event(tc, "Collection " + schema + " already exists");
                }
            }
        } catch (SQLException e) {
            // A failure during setup closes the connection here, because the finally below only
            // guards the table loop. If getConnection itself failed, connection is still null and
            // nothing is closed.
            if (null != connection)
                connection.close();
            throw e;
        }

        try {
            // tableCreationSQLs is indexed in step with tableNames, so it must have at least as
            // many entries. An empty tableNames skips straight to cleanup.
            for (int i=0; i<tableNames.length; i++) {
                try {
                    statement.executeUpdate(tableCreationSQLs[i]);
                } catch (SQLException e) {
                    try {
                        // The name used for logging is schema + tableName, e.g. "APP." +
                        // "SESSIONS" gives "APP.SESSIONS". A normal return means the table already
                        // existed and the loop moves on to the next one.
                        processCreateTableException(e, schema + tableNames[i], dbCode);
                    } catch (SQLException ex) {
                        // processCreateTableException rethrows the same exception it was given, so
                        // e and ex are the same object here.
                        Tr.warning(tc, "Encountered a failure while creating table: {0} {1}",
                                   new Object[] {tableCreationSQLs[i], e});
                        throw ex;
                    }
                }
            }
        } catch (SQLException e) { 
            // The first failure that is not "already exists" stops the loop and undoes the earlier
            // creates. The exception is then rethrown to the caller.
            connection.rollback();
            throw e;
        } finally {
            // create - always clean up the connection; either the create worked or it 
            // failed after we called rollback, so there should be nothing to commit/rollback;
            // an exception here is okay (clean up what you can and life goes on)
            try {
                // Runs after both success and rollback. The commit happens only when
                // TranContext.localTransaction() returns true, and any failure here is logged
                // rather than propagated.
                statement.close();
                if (TranContext.localTransaction()) {
                    connection.commit();
                }
            } catch (SQLException ex) {
                // ignore
                Tr.event(tc, "exception in createTable ...", ex);
            } finally {
                // The nested finally closes the connection even if closing the statement or
                // committing threw.
                connection.close();
            }
        }
    }

    // createTableIfNonExixtent() tries to create the table and depending
    // on db type either succeeds or gets a failure indicating the table already exists.
    static public void createTableIfNonExistent(String schema,
                                                String tableName,
                                                String tableCreationSQL,
                                                DataSource dataSource)
        throws SQLException {
        Tr.debug(tc, "create table string: " + tableCreationSQL);
        // Wraps the single table in one-element arrays, so it gets the same collection handling,
        // rollback and cleanup as the batch method.
        createTablesIfNonExistent(schema, new String[]{tableName}, new String[]{tableCreationSQL}, dataSource);
    }

    // processCreateTableException() handles either terminating the table creation or 
    // ignoring the exception and telling the caller the table has been created.
    // call inside catch block
    static public void processCreateTableException(SQLException e, String tableName, int dbCode) throws SQLException {
        // Because DB2_NT is 1, this branch also covers the other DB2 platform constants and any
        // unrecognized database. For all of them -601 means the table already exists.
        if ((dbCode == DBPortability.DB2_AS400 ||
             dbCode == DBPortability.DB2_NT ||
             dbCode == DBPortability.DB2_CONNECT) && e.getErrorCode() == -601) {
            Tr.event(tc, "Table " + tableName + " already exists");
        } else if (dbCode == DBPortability.ORACLE && e.getErrorCode() == 955) {
            Tr.event(tc, "Table " + tableName + " already exists");
        } else if (dbCode == DBPortability.ORACLE && e.getErrorCode() == 2260) {
            Tr.event(tc, "Table " + tableName + " already exists");
        } else if (dbCode == DBPortability.INSTANTDB && e.toString().indexOf("Table alreacy exists") >= 0) {
            Tr.event(tc, "Table " + tableName + " already exists");
        } else if (dbCode == DBPortability.SYBASE && e.getErrorCode() == 2714) {
            Tr.event(tc, "Table " + tableName + " already exists");
        } else {
            // Any combination of dbCode and error not matched above is logged and rethrown
            // unchanged, which tells the caller to stop.
            Tr.warning(tc, "Could not create database table: {0} {1} ", new Object[] {tableName, e});
            throw e;
        }
    }

    // isStaleConnectionException() checks if a failure encountered on attempting to USE a connection 
    // is an indication that the connection has gone stale or is invalid.
    static public boolean isStaleConnectionException(SQLException ex, int dbCode) {
        // SQL state is tried first and is independent of dbCode, so these six states mark a
        // connection as stale for every database.
        Tr.entry(tc, "isStaleConnectionException");

        String sqlState = ex.getSQLState();
        if (sqlState != null)
        {
           Tr.debug(tc, "Trying SQL state", sqlState);
           if ( sqlState.equals("55032")  ||
                sqlState.equals("S1000")  ||
                sqlState.equals("08001")  ||
                sqlState.equals("08003")  ||
                sqlState.equals("40003")  ||
                sqlState.equals("JZ006")
              )
           { Tr.exit(tc, "isStaleConnectionException returns: true"); return true; }
         }
         int errorCode = ex.getErrorCode();
         Tr.debug(tc, "Trying vendor code", new Integer(errorCode));
         // only DB2 and Oracle vendor codes are checked
         switch (dbCode) {
            // Matches every constant whose value is 1, i.e. all the DB2 platform codes and
            // unrecognized databases.
            case DB2_NT:
               switch (errorCode) {
                  case -1229:
                  case -1224:
                  case -1035:
                  case -1034:
                  case -30081:
                  case -6036:
                  case -3008:
                  case -1015:
                     Tr.exit(tc, "isStaleConnectionException returns: true");
                     return true;
                  default:
                     Tr.exit(tc, "isStaleConnectionException returns: false");
                     return false;
                  } // end of inner switch
            case ORACLE:
               switch (errorCode) {
                  case 1033:
                  case 1034:
                  case 3113:
                  case 3114:
                  case 1012:
                  case 1089:
                  case 17002:
                  	Tr.exit(tc, "isStaleConnectionException returns: true");
                     return true;
                  default:
                  {
                     // fall back to the detail message
                     String msg = ex.getMessage();
                     if (msg != null)
                     {
                        Tr.debug(tc, "Trying detail message", msg);
                        if ( msg.equals("Connection reset by peer") ||
                             msg.equals("Io exception: Broken pipe") ||
                             msg.equals("Broken pipe")
                           )
                        { Tr.exit(tc, "isStaleConnectionException returns: true"); return true; }
                     }
                     Tr.exit(tc, "isStaleConnectionException returns: false");
                     return false;
                  }
               } // end of inner switch     
         }
         Tr.exit(tc, "isStaleConnectionException returns: false");
         return false;
    } // end of method

    // checkForDuplicateKeyException() handles either terminating the insert or 
    // ignoring the exception and telling the caller the key exists.
    // call inside catch block
    static public void checkForDuplicateKeyException(SQLException e, int dbCode) throws SQLException {
        // As in processCreateTableException, code 1 covers all DB2 platforms and unrecognized
        // databases. -803 is the duplicate-key code accepted for them.
        if ((dbCode == DBPortability.DB2_AS400 ||
             dbCode == DBPortability.DB2_NT ||
             dbCode == DBPortability.DB2_CONNECT) && 
                e.getErrorCode() == -803) {
            Tr.event(tc, "Key already exists");
        } else if (dbCode == DBPortability.ORACLE && e.getErrorCode() == 1) {
            Tr.event(tc, "Key already exists");
        } else if (dbCode == DBPortability.SYBASE && e.getErrorCode() == 2601) {
            Tr.event(tc,  "Key already exists");
        } else {
            Tr.warning(tc, "SQL Exception occured: {0}", new Object[] {e});
            throw e;
        }
    }
    
    static public void setTransactionIsolation(Connection conn, 
                                               int isolationLevel) 
        throws SQLException {
        
        Tr.entry(tc, "setTransactionIsolation");
        
        // if the requested level is rejected, use serializable as the default.
        
        try {
            // If the serializable fallback also fails, that exception propagates and the exit
            // trace is not written.
            conn.setTransactionIsolation(isolationLevel);
        } catch (SQLException e) {
            Tr.event(tc, "setTransactionIsolation() failed. Using Serializable as default", e);
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        }  
        
        Tr.exit(tc, "setTransactionIsolation");
    }

    /**
     * Every fragment below carries leading and trailing spaces so it can be concatenated straight
     * into a CREATE TABLE string. This one and smallStringColumnSpec ignore dbCode and return the
     * same text for every database.
     */
    static public String idColumnSpec(int dbCode) {
        switch(dbCode) {
            default:
                return " VARCHAR(64) NOT NULL ";
        }
    }

    static public String smallStringColumnSpec(int dbCode) {
        switch(dbCode) {
            default:
                return " VARCHAR(64) NOT NULL ";
        }
    }

    /**
     * Only Sybase is given an explicit NULL keyword; all other codes rely on the column being
     * nullable by default.
     */
    static public String nullableSmallStringColumnSpec(int dbCode) {
        switch(dbCode) {                  
            case SYBASE:
                return " VARCHAR(64) NULL ";
            default:
                return " VARCHAR(64) ";
        }
    }


    /**
     * Sybase gets length 255 where all other codes get 256.
     */
    static public String mediumStringColumnSpec(int dbCode) {
        switch(dbCode) {
            case SYBASE:
                return " VARCHAR(255) NOT NULL ";
            default:
                return " VARCHAR(256) NOT NULL ";
        }
    }

    static public String nullableMediumStringColumnSpec(int dbCode) {
        switch(dbCode) {
            case SYBASE:
                return " VARCHAR(255) NULL ";
            default:
                return " VARCHAR(256) ";
        }
    }

    /**
     * Sybase uses TEXT instead of a VARCHAR for the large string columns.
     */
    static public String bigStringColumnSpec(int dbCode) {
        switch(dbCode) {
            case SYBASE:
                return " TEXT NOT NULL ";
            default:
                return  " VARCHAR(1024) NOT NULL ";
        }
    }

    static public String nullableBigStringColumnSpec(int dbCode) {
        switch(dbCode) {
            case SYBASE:
                return " TEXT NULL ";
            default:
                return  " VARCHAR(1024) ";
        }
    }

    /**
     * The default, LONG VARCHAR, is what every DB2 code (1, 2 and 6) receives, since none of them
     * has its own case.
     */
    static public String hugeStringColumnSpec(int dbCode) {
        switch(dbCode) {
            case ORACLE:
                return " LONG NOT NULL ";
            case INSTANTDB:
                return " VARCHAR(4096) NOT NULL ";
            case SYBASE:
                return " TEXT NOT NULL ";
            default:
                return " LONG VARCHAR NOT NULL ";
        }
    }

    static public String nullableHugeStringColumnSpec(int dbCode) {
        switch(dbCode) {
            case ORACLE:
                return " LONG ";
            case INSTANTDB:
                return " VARCHAR(4096) ";
            case SYBASE:
                return " TEXT NULL ";
            default:
                return " LONG VARCHAR ";
        }
    }

    /**
     * Any code returned by getDBCode hits a named case here. The default is reached only by
     * UNKNOWN or by values that getDBCode never produces.
     */
    static public String hugeByteArrayColumnSpec(int dbCode) {
        switch(dbCode) {
            case DB2_NT:
            case DB2_AS400:
            case DB2_CONNECT:
                return " BLOB(1M) ";
            case INSTANTDB:
                return " BINARY ";
            case ORACLE:
                return " LONG RAW ";
            case SYBASE:
                return " IMAGE NULL ";
            default:
                return " LONG VARBINARY ";
        }
    }
    
    /**
     * This follows the same layout as the huge variant, with smaller sizes for DB2 (2K) and Oracle
     * (RAW(2000)). InstantDB and Sybase get the same type as in the huge variant.
     */
    static public String smallByteArrayColumnSpec(int dbCode) 
    {
        switch(dbCode) {
            case DB2_NT:
            case DB2_AS400:
            case DB2_CONNECT:
                return " BLOB(2K) ";
            case INSTANTDB:
                return " BINARY ";
            case ORACLE:
                return " RAW(2000) ";
            case SYBASE:
                return " IMAGE NULL ";
            default:
                return " LONG VARBINARY ";
        }
    }

    // "select for update" is not used for InstantDB and DB2 Connect
    static public boolean dbSupportsSelectForUpdate(int dbCode) {
        // This agrees with rowLockStmt: it returns false for exactly the codes that get an empty
        // locking clause.
        if (dbCode == INSTANTDB || dbCode == DB2_CONNECT)
            return false;
        else
            return true;
    }

    // returns the row locking clause, or an empty string where "for update" is not used
    static public String rowLockStmt(int dbCode) {
        // The clause has no surrounding spaces, so callers must supply their own separator when
        // appending it to a query.
        if (dbCode == INSTANTDB || dbCode == DB2_CONNECT)
            return "";
        else
            return "for update";
    }
}
