/*
 * Wraps a pooled ConnectionObject as a JDBC Connection handle, passing calls on to the physical
 * connection that connObj.getConnection() returns. Every operation first checks the owner
 * timestamp captured at construction against the pooled object and throws
 * ConnectionPreemptedException when that check fails, so a handle that fails the check never
 * reaches the connection. Transaction calls branch on TranContext.localTransaction(). Local work
 * commits, rolls back and closes the physical connection directly. Global work commits through the
 * pooled object, refuses rollback, savepoints and enabling autocommit, and turns close into a
 * mark. Statements come back in StatementImpl, PreparedStatementImpl or CallableStatementImpl
 * wrappers that receive the same connObj, verifyTS and sdFactory, and many methods turn errors
 * that DBPortability classes as stale into StaleConnectionException after flagging the pooled
 * object stale.
 */
package com.ibm.ejs.dbm.sql;

import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.dbm.driver.EJSConnectionInternal;
import com.ibm.ejs.dbm.jdbcext.ConnectionObject;
import com.ibm.ejs.dbm.jdbcext.ConnectionPreemptedException;
import com.ibm.ejs.dbm.jdbcext.StaleConnectionException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.tran.SyncDriverFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The implementation methods of <code>Connection</code>, delegating to a
 * pooled <code>ConnectionObject</code>.
 **/

//******************************************************************************
// Notes about connection life-cycle:
// - Every call first verifies the owner timestamp; if the connection has been
//   preempted a ConnectionPreemptedException is thrown.
// - In a local tran, close() rolls back an active tran when not in auto commit
//   mode, closes the registered prepared statement handles and closes the
//   physical connection.
// - In a global tran, close() only marks the connection as closed.

public class ConnectionImpl implements Connection, EJSConnectionInternal {
	// the underlining JDBC connection
	protected ConnectionObject connObj;

	// owner timestamp of the connection, used to detect preemption
	protected long verifyTS = -1;

	// check if the connection is marked as closed
	protected boolean markedClose = false;
	
	/**
	 * This class does not use the factory itself; it hands it to every statement wrapper it
	 * creates, together with connObj and verifyTS.
	 */
	protected SyncDriverFactory sdFactory;

	// trace component for this class
	private TraceComponent tc = Tr.register(ConnectionImpl.class);

	/**
	 * Return whether this connection has been marked as closed.
	 */
	
	public boolean markedClose(){
		// Becomes true only in close() during a global transaction, and nothing in this class
		// clears it again.
		return markedClose;
	}
	
	/**
	 * Look up a registered prepared statement by its key.
	 * 
	 * @return the prepared statement registered under the given key
	 */
	public PreparedStatement lookupPreparedStatement(int stmtkey) throws SQLException{
		// The key is the same one that prepareStatement(int, String) takes, and both go through
		// connObj. The statement is returned exactly as connObj gives it, with no wrapper added
		// here.
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS)){ 
				throw new ConnectionPreemptedException();
			}
			Tr.entry(tc, "lookupPreparedStatement(stmtKey)");
			return connObj.lookupPreparedStatement(stmtkey);
		}
		finally {
			Tr.exit(tc, "lookupPreparedStatement(stmtKey)");
		}
	
	}
	
	/**
	 * Like the other plain pass-through methods, this neither traces nor applies the
	 * stale-connection check, so a driver SQLException reaches the caller unchanged.
	 */
	public void clearWarnings() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			connObj.getConnection().clearWarnings();
		} else
			throw new ConnectionPreemptedException();
	}

	public void close() throws SQLException {
		// The ownership check comes before everything else, so a handle that fails it touches
		// neither the transaction nor the physical connection.
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			// in a global tran, any tran termination call will be ignored.
			if (TranContext.localTransaction()) {
				// getAutoCommit and rollback each repeat the ownership check. Because this branch
				// is local, getAutoCommit reads the real value from the physical connection.
				if (!getAutoCommit()) {
					Tr.debug(tc, "Batch commit mode");
					if (connObj.isTranActive()) {
						Tr.event(tc, "rollback active tran on conn before close.");
						try {
							// A failed rollback is only traced, so close still goes on to reset
							// tracking, flush statements and close the connection.
							rollback();
						} catch (Exception e) {
							Tr.event(tc, "rollback fail. Ignore ... ", e);
						}
					}
				}
				Tr.event(tc, "reset active transaction tracking ...");
				// Runs on every local close, including autocommit mode, where isTranActive was
				// never consulted.
				connObj.resetTranActive();

				// always close the prep stmt handle
				Tr.event(tc, "flush the registered statement handle");
				// Registered handles are flushed before the physical close below. They include
				// statements from the option-taking prepareStatement overloads, which wrapUncached
				// registers.
				connObj.closePrepStmt();

				// make sure the physical connection is closed.
				connObj.getConnection().close();
			} else { // global tran
				// instead of closing the connection now, mark it as close
				Tr.event(tc, "connection marked close");
				// In a global transaction neither the physical connection nor its statements are
				// touched here; the pooled object and this handle only record the close, and
				// markedClose() reports it afterward.
				connObj.markAsClose();
				markedClose = true;
			}
		} else
			throw new ConnectionPreemptedException();
	}

	public void commit() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			// Tracking is reset before either branch, so it is already cleared if the commit below
			// throws.
			connObj.resetTranActive();

			if (!TranContext.localTransaction()) {
				// In a global transaction the commit goes through the pooled object rather than
				// through the physical connection.
				connObj.unilateralCommit();
			} else {
				try {
					connObj.getConnection().commit();
				} finally {
					Tr.event(tc, "gc registered prep stmt handles in local tran commit ...");
					// This is in finally, so registered prepared statements are flushed whether
					// the driver commit succeeds or throws.
					connObj.closePrepStmt();
				}
			}
		} else
			throw new ConnectionPreemptedException();
	}

	// Extended interfaces - for extended statement types
	public java.sql.Statement createStatement() throws SQLException {
		StatementImpl stmtImpl;
		try {
			Tr.entry(tc, "createStatement");
			if (!connObj.updateLastUsedTimeStamp(verifyTS)){
				throw new ConnectionPreemptedException();
			}
			// Only the ownership check and this call can throw into the catch below. The wrapper
			// receives the same connObj, verifyTS and sdFactory as this handle.
			java.sql.Statement stmt = connObj.getConnection().createStatement();
	
			// create a local statement wrapper(shared connObj)
			stmtImpl = new StatementImpl(stmt, connObj, verifyTS, sdFactory);
		} catch (SQLException ex) {
			Tr.debug(tc, "SQL Error Code: ", new Integer(ex.getErrorCode()));
			
			// check
			int sqlcode = connObj.getContainingPool().getDBCode();
			// The pool's database code lets DBPortability decide whether ex counts as stale. If it
			// does, the pooled object is flagged and a StaleConnectionException wrapping ex is
			// thrown; otherwise ex is rethrown unchanged. staleChecked applies the same rule for
			// the later overloads.
			if (DBPortability.isStaleConnectionException(ex, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(ex);
			} else {
				throw ex;
			}
		} finally {
			Tr.exit(tc, "createStatement");
		}
		return stmtImpl;
	}

	/*************************************************************************
	 * Method : getAutoCommit Return a boolean representing the autocommit mode
	 * of this connection.
	 *************************************************************************/
	public boolean getAutoCommit() throws SQLException {
		Tr.entry(tc, "getAutoCommit");
		
		boolean result = false;
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS)) throw new ConnectionPreemptedException();
			// In a global transaction the driver is not asked, so result keeps its initial false.
			if (TranContext.localTransaction()) { // in a global tran, autocommit always false.		
				result = connObj.getConnection().getAutoCommit();
			}

		} catch (SQLException ex) {
			Tr.event(tc, "getAutoCommit failed: ", ex);
			
			// check
			int sqlcode = connObj.getContainingPool().getDBCode();
			if (DBPortability.isStaleConnectionException(ex, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(ex);
			} else {
				throw ex;
			}
		} finally {
			Tr.exit(tc, "getAutoCommit");
		}

		return result;
	}

	/**************************************************************************
	 * Method : getCatalog Return the connections's current catalog name.
	 **************************************************************************/

	public java.lang.String getCatalog() throws SQLException {
		Tr.entry(tc, "getCatalog");
		
		// null never stands for a failure: the try either assigns catalog or the catch throws, so
		// a null result can only come from the driver.
		String catalog = null;
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			catalog = connObj.getConnection().getCatalog();
		} catch (SQLException ex) {
			// check
			Tr.event(tc, "getCatalog failed: ", ex);
			
			int sqlcode = connObj.getContainingPool().getDBCode();
			if (DBPortability.isStaleConnectionException(ex, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(ex);
			} else {
				throw ex;
			}
		} finally {
			Tr.exit(tc, "getCatalog");
		}

		return catalog;
	}

	/*************************************************************************
	 * Method : getMetaData Returns the meta data for the connection.
	 *************************************************************************/
	public java.sql.DatabaseMetaData getMetaData() throws SQLException {
		Tr.entry(tc, "getMetaData");
		
		java.sql.DatabaseMetaData md = null;
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			md = connObj.getConnection().getMetaData();
		} catch (SQLException ex) {
			// check
			Tr.event(tc, "getMetaData failed: ", ex);
			
			int sqlcode = connObj.getContainingPool().getDBCode();
			if (DBPortability.isStaleConnectionException(ex, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(ex);
			} else {
				throw ex;
			}
		} finally {
			Tr.exit(tc, "getMetaData");
		}

		return md;
	}

	/*************************************************************************
	 * Method : getTransactionIsolation Get this connection's current
	 * transaction isolation mode.
	 *************************************************************************/
	public int getTransactionIsolation() throws SQLException {
		Tr.entry(tc, "getTransactionIsolation");
		
		// -1 cannot reach the caller, because every path through the catch throws; a returned
		// result always holds the driver's value.
		int result = -1;
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			result = connObj.getConnection().getTransactionIsolation();
		} catch (SQLException ex) {
			// check
			Tr.event(tc, "getTransactionIsolation failed: ", ex);
			
			int sqlcode = connObj.getContainingPool().getDBCode();
			if (DBPortability.isStaleConnectionException(ex, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(ex);
			} else {
				throw ex;
			}
		} finally {
			Tr.exit(tc, "getTransactionIsolation");
		}

		return result;
	}

	public SQLWarning getWarnings() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().getWarnings();
		else
			throw new ConnectionPreemptedException();
	}

	public boolean isClosed() throws SQLException {
		// Reports on the physical connection, which close() does not close in a global
		// transaction; markedClose() covers that case.
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().isClosed();
		else
			throw new ConnectionPreemptedException();
	}

	public boolean isReadOnly() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().isReadOnly();
		else
			throw new ConnectionPreemptedException();
	}

	public String nativeSQL(String sql) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().nativeSQL(sql);
		else
			throw new ConnectionPreemptedException();
	}

	public java.sql.CallableStatement prepareCall(java.lang.String sql) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {

			java.sql.CallableStatement cstmt = connObj.getConnection().prepareCall(sql);
			// Unlike prepareStatement(String), nothing calls enlistXAResourceIfNec before
			// preparing, and the statement is not passed to registerPrepStmt. setPstmt is reached
			// through the PreparedStatementImpl cast.
			java.sql.CallableStatement dcstmt = new CallableStatementImpl(cstmt, connObj, verifyTS, sdFactory);
			((PreparedStatementImpl) dcstmt).setPstmt(cstmt);

			return dcstmt;
		} else
			throw new ConnectionPreemptedException();
	}

	/*************************************************************************
	 * Method : prepareStatement Returns a PreparedStatement Object that
	 * contains a pre-compiled SQL statement. This method is optimized for
	 * handling parametric SQL statements that benefit from precompilation.
	 * 
	 * @param sql
	 *            a SQL Statement that may contain one more '?' IN parameters
	 *************************************************************************/
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			Tr.debug(tc, "before call prepareStatement(sql)");

			java.sql.PreparedStatement pstmt = null;

			// The wrapper is built with a null statement so that enlistXAResourceIfNec can run
			// before anything is prepared. The real statement is attached by setPstmt once connObj
			// supplies it.
			PreparedStatementImpl pst = new PreparedStatementImpl(pstmt, connObj, verifyTS, sdFactory);
			
			// Enlistment comes before preparing, and the option overloads keep the same order
			// through enlistedWrapper.
			pst.enlistXAResourceIfNec();
			
			// call underline connection's prepareStatement()
			pstmt = connObj.prepareStatement(sql);
			
			// This statement comes from connObj.prepareStatement, not from the physical connection
			// as in the option overloads, and this method does not call registerPrepStmt for it.
			pst.setPstmt(pstmt);
			
			return pst;
		} else
			throw new ConnectionPreemptedException();
	}

	/**
	 * prepareStatement(int key, String sqlStmt)
	 */
	synchronized public PreparedStatement prepareStatement(int key, String sqlStmt) throws SQLException {
		// Synchronized on this handle, so keyed prepares through one handle run one at a time. The
		// pooled object does the work, and its statement is returned without a wrapper.
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			PreparedStatement pstmt;
			Tr.entry(tc, "prepareStatement(key, sqlStmt)");
	
			pstmt = connObj.prepareStatement(key, sqlStmt);

			Tr.exit(tc, "prepareStatement(key, sqlStmt)");

			return pstmt;
		} else
			throw new ConnectionPreemptedException();
	}

	public void rollback() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			connObj.resetTranActive();
			// A global transaction cannot be rolled back from a handle. close() calls rollback
			// only in its local branch, so it never hits this refusal.
			if (!TranContext.localTransaction())
				throw new WrapperClassException("Can't rollback unilaterally in global transaction.");

			try {
				connObj.getConnection().rollback();
			} finally {
				Tr.event(tc, "gc registered prep stmt handles in local tran commit ...");
				// This is in finally, as in commit, so handles are flushed even when the driver
				// rollback throws.
				connObj.closePrepStmt();
			}
		} else
			throw new ConnectionPreemptedException();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		Tr.entry(tc, "setAutoCommit");
		try {

			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			// Local: the driver gets the value. Global: true is refused and false is a no-op,
			// which matches getAutoCommit reporting false there.
			if (TranContext.localTransaction()) {
				// this only applies to local tran
				connObj.getConnection().setAutoCommit(autoCommit);
			} else if (autoCommit) {
				// if an application attempts to set in autocommit mode when the
				// connection is currently enlisted in a global transaction
				// an SQLException should be thrown
				throw new WrapperClassException("Can't set autocommit mode in global transaction.");
			} else
				Tr.event(tc, "ignore batch mode setting. already set.");
		} catch (SQLException e) {
			Tr.event(tc, "setAutoCommit failed: ", e);
			
			int sqlcode = connObj.getContainingPool().getDBCode();
			if (DBPortability.isStaleConnectionException(e, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(e);
			} else { // rethrow the original exception.
				throw e;
			}
		} finally {
			Tr.exit(tc, "setAutoCommit");
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		Tr.entry(tc, "setCatalog");
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			// Only the traced methods in this group, plus the later overloads through
			// staleChecked, apply the stale check. setHoldability, setSchema and the other plain
			// setters further down pass driver errors through untouched.
			connObj.getConnection().setCatalog(catalog);
		} catch (SQLException e) {
			Tr.event(tc, "setCatalog failed: ", e);
			
			int sqlcode = connObj.getContainingPool().getDBCode();
			if (DBPortability.isStaleConnectionException(e, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(e);
			} else
				throw e;
		} finally {
			Tr.exit(tc, "setCatalog");
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		Tr.entry(tc, "setReadOnly");
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			connObj.getConnection().setReadOnly(readOnly);
		} catch (SQLException e) {
			Tr.event(tc, "setReadOnly failed: ", e);
			
			int sqlcode = connObj.getContainingPool().getDBCode();
			if (DBPortability.isStaleConnectionException(e, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(e);
			} else
				throw e;
		} finally {
			Tr.exit(tc, "setReadOnly");
		}
	}

	public void setTransactionIsolation(int level) throws SQLException {
		Tr.entry(tc, "setTransactionIsolation");
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			connObj.getConnection().setTransactionIsolation(level);
		} catch (SQLException e) {
			Tr.event(tc, "setTransactionIsolation failed: ", e);
			
			int sqlcode = connObj.getContainingPool().getDBCode();
			if (DBPortability.isStaleConnectionException(e, sqlcode)) {
				connObj.setIsStale(true);
				throw new StaleConnectionException(e);
			} else
				throw e;
		} finally {
			Tr.exit(tc, "setTransactionIsolation");
		}
	}

	/**
	 * Constructor
	 */
	public ConnectionImpl(ConnectionObject cob, SyncDriverFactory sdFact) {
		connObj = cob;
		sdFactory = sdFact;
		// verifyTS is read once, here. Every later call passes this same value to
		// updateLastUsedTimeStamp, so the handle stays bound to the owner timestamp it was created
		// with.
		verifyTS = cob.getOwnerTimeStamp();
	}
    

	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			// No entry or exit tracing here. Failures go through staleChecked, which follows the
			// same stale rule as createStatement()'s catch.
			return new StatementImpl(connObj.getConnection().createStatement(resultSetType, resultSetConcurrency), connObj, verifyTS, sdFactory);
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			// Same flow as the two-argument form, with holdability also passed to the driver.
			return new StatementImpl(connObj.getConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), connObj, verifyTS, sdFactory);
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			// The physical connection prepares directly, bypassing connObj.prepareStatement, and
			// wrapUncached then registers the result. For example, TYPE_SCROLL_INSENSITIVE with
			// CONCUR_READ_ONLY reaches the driver exactly as given.
			PreparedStatementImpl pst = enlistedWrapper();
			return wrapUncached(pst, connObj.getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency));
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		try {
			PreparedStatementImpl pst = enlistedWrapper();
			return wrapUncached(pst, connObj.getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			PreparedStatementImpl pst = enlistedWrapper();
			return wrapUncached(pst, connObj.getConnection().prepareStatement(sql, autoGeneratedKeys));
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		try {
			PreparedStatementImpl pst = enlistedWrapper();
			// The column indexes array is passed to the driver as is, and nothing here checks it
			// for null or empty.
			return wrapUncached(pst, connObj.getConnection().prepareStatement(sql, columnIndexes));
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		try {
			PreparedStatementImpl pst = enlistedWrapper();
			return wrapUncached(pst, connObj.getConnection().prepareStatement(sql, columnNames));
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	/**
	 * A statement wrapper whose connection is enlisted, as prepareStatement(String) does before it
	 * prepares.
	 */
	private PreparedStatementImpl enlistedWrapper() throws SQLException {
		// Ownership is checked before the wrapper exists, so a handle that fails the check never
		// enlists.
		if (!connObj.updateLastUsedTimeStamp(verifyTS))
			throw new ConnectionPreemptedException();
		// A null statement, as in prepareStatement(String): enlistment has to happen before the
		// prepare that the caller performs next.
		PreparedStatementImpl pst = new PreparedStatementImpl(null, connObj, verifyTS, sdFactory);
		pst.enlistXAResourceIfNec();
		return pst;
	}

	/**
	 * Statements prepared with options are not cached. They are registered, so they are closed with
	 * the connection's other registered statement handles.
	 */
	private PreparedStatement wrapUncached(PreparedStatementImpl pst, PreparedStatement pstmt) {
		// Registration comes first, so closePrepStmt in commit, rollback or close reaches this
		// statement. The same pst passed in is the caller's result.
		connObj.registerPrepStmt(pstmt);
		pst.setPstmt(pstmt);
		return pst;
	}

	/**
	 * The error to throw for ex: a stale connection error marks the pooled object stale and becomes
	 * a StaleConnectionException.
	 */
	private SQLException staleChecked(SQLException ex) {
		// The exception is returned rather than thrown, so callers write throw staleChecked(ex)
		// and the compiler sees that path end. For example, if DBPortability classes ex as stale
		// for the pool's code, the caller throws a new StaleConnectionException wrapping ex after
		// the pooled object is flagged; otherwise it rethrows ex itself.
		Tr.event(tc, "SQL Error Code: ", new Integer(ex.getErrorCode()));
		int sqlcode = connObj.getContainingPool().getDBCode();
		if (DBPortability.isStaleConnectionException(ex, sqlcode)) {
			connObj.setIsStale(true);
			return new StaleConnectionException(ex);
		}
		return ex;
	}

	public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			java.sql.CallableStatement cstmt = connObj.getConnection().prepareCall(sql, resultSetType, resultSetConcurrency);
			// No cast is needed here because dcstmt is typed as CallableStatementImpl. As in
			// prepareCall(String), there is no enlistment and no registration.
			CallableStatementImpl dcstmt = new CallableStatementImpl(cstmt, connObj, verifyTS, sdFactory);
			dcstmt.setPstmt(cstmt);
			return dcstmt;
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			java.sql.CallableStatement cstmt = connObj.getConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
			CallableStatementImpl dcstmt = new CallableStatementImpl(cstmt, connObj, verifyTS, sdFactory);
			dcstmt.setPstmt(cstmt);
			return dcstmt;
		} catch (SQLException ex) {
			throw staleChecked(ex);
		}
	}

	public java.sql.Savepoint setSavepoint() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			// Savepoints work only in a local transaction. The ownership check runs first, so a
			// preempted handle reports preemption rather than the global-transaction refusal.
			if (!TranContext.localTransaction())
				throw new WrapperClassException("Can't set a savepoint in global transaction.");
			return connObj.getConnection().setSavepoint();
		} else
			throw new ConnectionPreemptedException();
	}

	public java.sql.Savepoint setSavepoint(String name) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			if (!TranContext.localTransaction())
				throw new WrapperClassException("Can't set a savepoint in global transaction.");
			return connObj.getConnection().setSavepoint(name);
		} else
			throw new ConnectionPreemptedException();
	}

	public void rollback(java.sql.Savepoint savepoint) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			// Unlike rollback(), this leaves transaction tracking and registered statements as
			// they are.
			if (!TranContext.localTransaction())
				throw new WrapperClassException("Can't rollback unilaterally in global transaction.");
			connObj.getConnection().rollback(savepoint);
		} else
			throw new ConnectionPreemptedException();
	}

	public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS)) {
			// Same local-only rule as setSavepoint; the savepoint object is handed to the driver
			// unchanged.
			if (!TranContext.localTransaction())
				throw new WrapperClassException("Can't release a savepoint in global transaction.");
			connObj.getConnection().releaseSavepoint(savepoint);
		} else
			throw new ConnectionPreemptedException();
	}

	public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			connObj.getConnection().setClientInfo(name, value);
		} catch (java.sql.SQLClientInfoException ex) {
			throw ex;
		} catch (SQLException ex) {
			// An SQLClientInfoException from the driver passes through as is. Any other
			// SQLException is wrapped with a null map of failed properties and keeps ex as its
			// cause.
			throw new java.sql.SQLClientInfoException(ex.getMessage(), null, ex);
		}
	}

	public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
		try {
			if (!connObj.updateLastUsedTimeStamp(verifyTS))
				throw new ConnectionPreemptedException();
			// The properties go to the driver in one call, with the same exception conversion as
			// the single-property form.
			connObj.getConnection().setClientInfo(properties);
		} catch (java.sql.SQLClientInfoException ex) {
			throw ex;
		} catch (SQLException ex) {
			throw new java.sql.SQLClientInfoException(ex.getMessage(), null, ex);
		}
	}

	/**
	 * Only this handle is unwrapped; the pooled driver connection is not handed out.
	 */
	public Object unwrap(Class iface) throws SQLException {
		// Example: unwrap(Connection.class) returns this handle, while asking for the driver's own
		// connection class throws, because only this object is tested.
		if (iface.isInstance(this))
			return this;
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		// Agrees with unwrap: true exactly when unwrap would return this rather than throw.
		return iface.isInstance(this);
	}

	public void abort(java.util.concurrent.Executor executor) throws SQLException {
		// Goes straight to the physical connection and bypasses close(), so no rollback, statement
		// flush or close mark happens here.
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			connObj.getConnection().abort(executor);
		else
			throw new ConnectionPreemptedException();
	}

	public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().createArrayOf(typeName, elements);
		else
			throw new ConnectionPreemptedException();
	}

	public java.sql.Blob createBlob() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().createBlob();
		else
			throw new ConnectionPreemptedException();
	}

	public java.sql.Clob createClob() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().createClob();
		else
			throw new ConnectionPreemptedException();
	}

	public java.sql.NClob createNClob() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().createNClob();
		else
			throw new ConnectionPreemptedException();
	}

	public java.sql.SQLXML createSQLXML() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().createSQLXML();
		else
			throw new ConnectionPreemptedException();
	}

	public java.sql.Struct createStruct(String typeName, Object[] elements) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().createStruct(typeName, elements);
		else
			throw new ConnectionPreemptedException();
	}

	public java.util.Properties getClientInfo() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().getClientInfo();
		else
			throw new ConnectionPreemptedException();
	}

	public String getClientInfo(String name) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().getClientInfo(name);
		else
			throw new ConnectionPreemptedException();
	}

	public int getHoldability() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().getHoldability();
		else
			throw new ConnectionPreemptedException();
	}

	public int getNetworkTimeout() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().getNetworkTimeout();
		else
			throw new ConnectionPreemptedException();
	}

	public String getSchema() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().getSchema();
		else
			throw new ConnectionPreemptedException();
	}

	public java.util.Map getTypeMap() throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().getTypeMap();
		else
			throw new ConnectionPreemptedException();
	}

	public boolean isValid(int timeout) throws SQLException {
		// Tests the physical connection, not markedClose, and passes timeout to the driver
		// unchanged.
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			return connObj.getConnection().isValid(timeout);
		else
			throw new ConnectionPreemptedException();
	}

	public void setHoldability(int holdability) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			connObj.getConnection().setHoldability(holdability);
		else
			throw new ConnectionPreemptedException();
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
		// milliseconds is handed to the driver unchanged, and this handle keeps no copy of it.
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			connObj.getConnection().setNetworkTimeout(executor, milliseconds);
		else
			throw new ConnectionPreemptedException();
	}

	public void setSchema(String schema) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			connObj.getConnection().setSchema(schema);
		else
			throw new ConnectionPreemptedException();
	}

	public void setTypeMap(java.util.Map map) throws SQLException {
		if (connObj.updateLastUsedTimeStamp(verifyTS))
			connObj.getConnection().setTypeMap(map);
		else
			throw new ConnectionPreemptedException();
	}
}
