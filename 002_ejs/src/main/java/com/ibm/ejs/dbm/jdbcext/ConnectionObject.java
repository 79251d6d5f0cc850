package com.ibm.ejs.dbm.jdbcext;

import com.ibm.db2.jdbc.app.stdext.javax.sql.XAConnection;
import com.ibm.db2.jdbc.app.stdext.javax.sql.XADataSource;
import com.ibm.ejs.dbm.DBPortability;
import com.ibm.ejs.dbm.sql.WrapperClassException;
import com.ibm.ejs.dbm.util.QueueElement;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.CastoutPolicy;
import com.ibm.ejs.util.LRUCache;
import com.ibm.ejs.util.LRUCacheElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CosTransactions.Coordinator;

/**
 * A pooled connection entry that wraps either an XAConnection or a plain Connection. It tracks
 * ownership with grant stamps and maps SQL text to keys in the shared prepared statement cache.
 */
public class ConnectionObject extends QueueElement implements CastoutPolicy {
    
    /**
     * Trace control
     */
    private static final TraceComponent tc =
	Tr.register(ConnectionObject.class);
    protected XAConnection xaConnection;
    protected XADataSource xaDs;
    protected Connection connection;
    protected int refCnt;
    protected long lastUsedTimeStamp;
    protected boolean inUse;
    protected boolean markedClose = false;
    
    protected boolean tranActive = false;
    protected long grantTimeStamp;
    protected long grantTSForVerify;
    protected long freeTimeStamp;
    protected Coordinator coord;
    
    // Hash table for prepared statements
    Hashtable preparedStmtCache;

    // Cache for prepared statement keys
    LRUCache keyCache;
    final static int defaultCacheSize = 100;
    int cacheSize = defaultCacheSize;
    Boolean cacheInitialized = new Boolean(false);
    final static String keyCacheSizeProp = "com.ibm.ejs.dbm.PrepStmtKeyCacheSize";
    
    // Vector for remembering prepared statements
    Vector prepStmtVector;
    /**
     * This is only the initial capacity of the int-key table, not a limit.
     */
    int defaultPreparedStmtCacheSize = 25;

    // associated ConnectionPool object	
    protected ConnectionPool pool;

    //EPM DATA
    ConnectionPoolEpm poolEpm;

    // Performance data
    long numPrepStmtCreated;
    long numPrepStmtCacheHit;
    long numPrepStmtCacheMiss;
	
    // Unilateral commit
    private boolean unilateralCommit = false;

    // Is connection already aborted
    protected boolean isStale = false;
    
    // may be a stale connection
    protected boolean maybeStale = false;

    public ConnectionObject(ConnectionPool pool) {
	// getDefaults() runs first so that the pool and connection assignments below are not reset to
	// null.
	getDefaults();
	this.pool = pool;
    }

    public void InitEpmData(ConnectionPoolEpm poolEpm) {
	this.poolEpm = poolEpm;
    }
    
    private synchronized void getDefaults() {
	refCnt = 0;
	xaConnection = null;
	xaDs = null;
	connection = null;
	lastUsedTimeStamp = 0L;
	inUse = false;
	grantTimeStamp = -1;
	grantTSForVerify = -1;
	freeTimeStamp = System.currentTimeMillis();
	preparedStmtCache = new Hashtable(defaultPreparedStmtCacheSize);
	prepStmtVector = new Vector();
	initKeyCache();
    }

    private void initKeyCache() {
	// Each constructor reaches this through getDefaults(), so the key cache is built once per
	// object.
	synchronized (cacheInitialized) {
	    if (!cacheInitialized.booleanValue()) {
		Tr.event(tc, "Initialize Key cache ...");		
		// When the property is absent or not an integer, the size falls back to 100.
		String cache_size = System.getProperty(keyCacheSizeProp);
		if (cache_size == null) {
		    cacheSize = defaultCacheSize;
		} else {
		    try {
			cacheSize = Integer.parseInt(cache_size);
		    } catch (NumberFormatException e) {
			if (tc.isEventEnabled()) {
			    Tr.event(tc, "Wrong format of cacheSize. Use default size as " +
				     defaultCacheSize);
			}
			cacheSize = defaultCacheSize;
		    }
		}
		if (tc.isEventEnabled()) {
		    Tr.event(tc, "Initialize prepared statement key cache. Size: " + cacheSize);
		}		
		// This object is the castout policy. castout() removes an evicted key's statement from the
		// shared cache and hands it to registerPrepStmt(), and getKey() rebuilds the same key string
		// on the next use of that SQL.
		keyCache = new LRUCache(cacheSize, this);
		cacheInitialized = new Boolean(true);
	    } else {
		Tr.event(tc, "Key cache already initialized. ");		
	    }
	}
    }
    

    public ConnectionObject(XAConnection xaConn, XADataSource xaDs, ConnectionPool pool) {
	// getDefaults() runs first so that the pool and connection assignments below are not reset to
	// null.
	getDefaults();
	xaConnection = xaConn;
	this.xaDs = xaDs;
	this.pool = pool;
    }

    public ConnectionObject(Connection conn, ConnectionPool pool) {
	// getDefaults() runs first so that the pool and connection assignments below are not reset to
	// null.
	getDefaults();
	connection = conn;
	this.pool = pool;
    }

    /*
     * setCoordinator()
     */
    public synchronized void setCoordinator(Coordinator coord) {
	Tr.entry(tc, "setCoordinator:", this.coord);
	this.coord = coord;
	Tr.exit(tc, "setCoordinator:", this.coord);
    }

    /*
     * getCoordinator()
     */
    public synchronized Coordinator getCoordinator() {
	return coord;
    }

    /*
     * getContainingPool()
     */
    public ConnectionPool getContainingPool() {
	return pool;
    }

    /*
     * Store a prepared statement handle, for gc after
     * transaction ends
     */
    public void registerPrepStmt(PreparedStatement stmt) {

	// A free connection has no transaction end to close the handle later, so it is closed now.
	// Close failures are only traced, and a stale one marks this connection stale.
	if (!inUse) {
	    Tr.event(tc, "GC casted out prep stmt handle since conn is free.");
	    try {
		stmt.close();
	    } catch (SQLException e) {
		Tr.event(tc, "prep stmt close failed. ignore.", e);
		int dbCode = getContainingPool().getDBCode();
		if (DBPortability.isStaleConnectionException(e, dbCode)) {
		    setIsStale(true);
		}
	    } catch (Exception e) {
		Tr.event(tc, "prep stmt close failed. ignore.", e);
	    }
	    return;
	}
	
	// Only need to remember those stmt handles during transaction
	prepStmtVector.addElement(stmt);
    }

    /*
     * Close all the registered prepared statement handles
     */
    public void closePrepStmt() {

	PreparedStatement prepStmt = null;

	if (prepStmtVector.size() == 0)
	    return;
	Enumeration enumeration = prepStmtVector.elements();

	// Iterate and close up all the registered stmt handles
	if (tc.isEventEnabled())
	    Tr.event(tc, "stmt handle to be closed by transaction, " + prepStmtVector.size());
	if (enumeration != null) {
	    while (enumeration.hasMoreElements()) {
		prepStmt = (PreparedStatement) enumeration.nextElement();
		try {
		    prepStmt.close();
		} catch (SQLException e) {
		    Tr.event(tc, "PreparedStatement close failed ... ", e);
		    int dbCode = getContainingPool().getDBCode();
		    if (DBPortability.isStaleConnectionException(e, dbCode)) {
			setIsStale(true);
		    }
		}
	    }
	}

	// Vector.removeAllElements() is synchronized, okay to use it
	prepStmtVector.removeAllElements();
    }

    /*
     * Code to be executed B4 the connection is really closed by the physical connection.
     */
    void beforeCloseCallback() {
	Tr.entry(tc, "beforeCloseCallback");
	// flush all prepared statements created
	flushPrepStmtFromCache();
	Tr.exit(tc, "beforeCloseCallback");
    }

    /*
     * Flush all prepared statement cached under this connection object from
     * persistent cache
     */
    private void flushPrepStmtFromCache() {
	
	Tr.entry(tc, "flushPrepStmtFromCache");
	String key = null;
	PrepStmtCacheElement pele = null;

	if (keyCache.size() == 0) {
	    Tr.exit(tc, "flushPrepStmtFromCache");
	    return;
	}

	// Only keys still held in keyCache are flushed. A statement whose key was cast out from the
	// LRU cache is not removed or closed here.
	Enumeration keys = keyCache.elements();
	while(keys.hasMoreElements()) {
	    key = ((keyCacheElement) keys.nextElement()).prepStmtKey;
	    Tr.event(tc, "remove cached prep stmt.", key);
	    // A null means the shared entry is already gone, so there is nothing to close for that
	    // key.
	    pele = _ConnMgrBaseImpl.removePrepStmt(key);
	    
	    if (pele == null) {
		Tr.event(tc, "no cached element found.");
		continue;
	    } else {
		Tr.event(tc, "cached element removed. ", pele);
	    }
	    // A failed close does not stop the flush, and the remaining keys are still removed.
	    try {
		pele.prepStmt.close();
	    } catch (SQLException e) {
		Tr.event(tc, "prep stmt close failed.", e);
		int dbCode = getContainingPool().getDBCode();
		if (DBPortability.isStaleConnectionException(e, dbCode)) {
		    setIsStale(true);
		}
	    } catch (Exception ex) {
		Tr.event(tc, "prep stmt close failed. ", ex);
	    }
	    
	}
	Tr.exit(tc, "flushPrepStmtFromCache");
    }
    
    /**
     *  Status verification method for non-JTA connection.
     *  We simple return the ownership of the connection 
     *  when it's being called. 
     * 
     */
    public boolean isInUse() {
	return inUse;
    }

    synchronized void stampConnectionInUse(Coordinator coord) {
	Tr.entry(tc, "stampConnectionInUse");
	if(poolEpm != null) 
	    grantTimeStamp = poolEpm.cnGranted(freeTimeStamp);
	// lastUsedTimeStamp is never a clock value here. It is 1 after use and 0 after
	// resetLastUsedTimeStamp(), so it works as a used-since-reset flag.
	lastUsedTimeStamp = 1L;
	grantTSForVerify = SimpleTS.getTimeStamp();
	inUse = true;
	this.coord = coord;
	Tr.exit(tc, "stampConnectionInUse", this);
    }

    synchronized void stampConnectionFree() {
	Tr.entry(tc, "stampConnectionFree");
	if(poolEpm != null) 
	    freeTimeStamp = poolEpm.cnFreed(grantTimeStamp);	
	lastUsedTimeStamp = 1L;
	// one can check if the connection is in stale status if
	// timestamp is invalid.
	grantTimeStamp = -1;
	grantTSForVerify = -1;		
	inUse = false;
	coord = null;
	markedClose = false;
	if (xaConnection != null) {
	    // to avoid any caching from physical connection; the statements
	    // prepared on this handle go with it.
	    flushPrepStmtFromCache();
	    connection = null;
	}	
	Tr.exit(tc, "stampConnectionFree", this);
    }

    public void unilateralCommit() throws SQLException, WrapperClassException {
	Tr.entry(tc, "unilateralCommit");
	// Unilateral commit is refused on JTA and transactional JDBC-ODBC pools.
	if (pool.isJTACompliant() || pool.isTxJdbcOdbcConnection()) {
	    throw new WrapperClassException("Unliateral commit not allowed on jta connection");
	}
	// The flag is set only after commit() returns, so a failed commit leaves it false. It stays
	// true until resetUnilateralCommit().
	connection.commit();
	unilateralCommit = true;
	Tr.exit(tc, "unilateralCommit");
    }

    public boolean getUnilateralCommit() {
	return unilateralCommit;
    }

    public void resetUnilateralCommit() {
	unilateralCommit = false;
    }

    public synchronized boolean markedClose() {
	return (markedClose);
    }

    public synchronized void markAsClose() {
	Tr.entry(tc, "markAsClose");
	markedClose = true;
	Tr.exit(tc, "markAsClose");
    }

    public XAConnection getXAConnection() {
	return xaConnection;
    }

    public XADataSource getXADataSource() {
	return xaDs;
    }

    public synchronized Connection getConnection() throws SQLException {
	// if it's XAConnection and no physical connection associated with it
	// create one 

	if (xaConnection != null && connection == null) {
	    // For an XA entry the physical handle is fetched lazily, on first use after construction
	    // or after a free. The driver closes the previous handle here, and that close is not a
	    // return to the pool.
	    xaConnection.removeConnectionEventListener(pool);
	    connection = xaConnection.getConnection();
	    xaConnection.addConnectionEventListener(pool);
	}
	return connection;
    }

    void incrementReference() {
	refCnt++;
    }

    void decrementReference() {
	refCnt--;
    }

    void resetReferenceCnt() {
	Tr.entry(tc, "resetReferenceCnt");
	refCnt = 0;
	Tr.exit(tc, "resetReferenceCnt");
    }

    int getReferenceCnt() {
	return refCnt;
    }

    public synchronized boolean updateLastUsedTimeStamp(long verifyTS) {
	Tr.entry(tc, "updateLastUsedTimeStamp");
	boolean res = false;
	if (ownConnection(verifyTS)) {
	    lastUsedTimeStamp = 1L;
	    res = true;
	}  else {
	    Tr.event(tc, "connection object is preempted.");
	} 
	Tr.exit(tc, "updataLastUsedTimeStamp");
	return res;
    } 
    
    public synchronized boolean ownConnection(long verifyTS) {

	// A verify stamp matches only the grant it came from. After a free and regrant, an older
	// holder gets false and counts as preempted.
	if (verifyTS == grantTSForVerify) {
	    return true;
	} else {
	    Tr.event(tc, "verifyTS:"+verifyTS + " grantTS:"+grantTSForVerify);
	    return false;
	}
    }

    public synchronized long getLastUsedTimeStamp() {
	return lastUsedTimeStamp;
    }

    public synchronized void resetLastUsedTimeStamp() {
	lastUsedTimeStamp = 0L;
    }

    public synchronized long getOwnerTimeStamp() {
	return grantTSForVerify;
    }

    /*
     * lookupPreparedStatement()
     * Use stmtKey to find out the saved prepared statement string
     * Use the fully qualified prepared statement string to ask
     * for prepared statment
     * @param stmtKey an user supplied integer key
     * @return prepared statement it it is still there
     */
    public PreparedStatement lookupPreparedStatement(int stmtKey) {

	Tr.entry(tc, "lookupPreparedStatement(IntKey)");
	// Returns null when the int key was never registered or its shared entry has been removed.
	String prepStmtStr = (String) preparedStmtCache.get(new Integer(stmtKey));

	if (prepStmtStr == null) {
	    Tr.exit(tc, "lookupPreparedStatement(IntKey)");
	    return null;
	}

	String key = getKey(this, prepStmtStr);
	PrepStmtCacheElement ele = null;
	synchronized(_ConnMgrBaseImpl.prepStmtCache) {
	    ele = (PrepStmtCacheElement) _ConnMgrBaseImpl.prepStmtCache.get(key);
	}

	if (ele == null) {
	    Tr.exit(tc, "lookupPreparedStatement(IntKey)");	    
	    return null;
	} else {
	    Tr.exit(tc, "lookupPreparedStatement(IntKey)");
	    return ele.prepStmt;
	}
    }

    /*
     * @param connObj Connection object which has the prep stmt created
     * @param stmtStr Prepared statement string
     */
    private String getKey(ConnectionObject connObj, String stmtStr) {

	keyCacheElement keyEle = null;
	synchronized(keyCache) {
	    keyEle = (keyCacheElement) keyCache.get(stmtStr);
	}

	if (keyEle == null) {
	    // The shared-cache key is the text after the last '@' in this object's toString() plus the
	    // SQL. For example, "ConnectionObject@1a2b3c" and "SELECT 1" give "1a2b3cSELECT 1". This
	    // keeps entries from different connection objects apart. With no '@', the whole toString()
	    // is the prefix.
	    String ref = connObj.toString();
	    int i = ref.lastIndexOf("@");
	    if (i != -1) {
		ref = ref.substring(i+1);
	    }
	    if (tc.isEventEnabled()) {
		Tr.event(tc, "Ref: ", ref);
	    }
	    String key = ref + stmtStr;
	    keyEle = new keyCacheElement(this, stmtStr, key);
	    synchronized(keyCache) {
		keyCache.put(stmtStr, keyEle);
	    }
	    Tr.event(tc, "construct new key", key);
	}
	return keyEle.prepStmtKey;
    }

    /**
     *  Method called by LRUCache to remove out an element
     */
    public void castout(LRUCacheElement ele) {
	Tr.entry(tc, "castout");
	Tr.event(tc, "casted out prepstmt key:", ((keyCacheElement) ele).prepStmtKey);
	PrepStmtCacheElement pele = _ConnMgrBaseImpl.removePrepStmt(((keyCacheElement) ele).prepStmtKey);
	if (pele != null) {
	    registerPrepStmt(pele.prepStmt);
	}
	Tr.exit(tc, "castout");
    }

    /*
     * lookupPreparedStatement()
     * Give prepared statment string and ask for
     * prepared statment
     * @param stmtStr the sql statement string
     * @return prepared statement it it is still there
     */
    public PreparedStatement lookupPreparedStatement(String sqlStmt) {
	Tr.entry(tc, "lookupPreparedStatement(StringKey)");

	String key = getKey(this, sqlStmt);
	PrepStmtCacheElement ele = null;
	synchronized(_ConnMgrBaseImpl.prepStmtCache) {
	    ele = (PrepStmtCacheElement) _ConnMgrBaseImpl.prepStmtCache.get(key);
	}

	if (ele == null) {
	    Tr.exit(tc, "lookupPreparedStatement(StringKey)");	    
	    return null;
	} else {
	    Tr.exit(tc, "lookupPreparedStatement(StringKey)");
	    return ele.prepStmt;
	}
    }

    /*
     * prepareStatement() API which takes int key
     * create a prepared statment and cache it if necessary
     * @param stmtKey an user supplied integer key
     * @param sqlStmt the sql statement that the prepared statement is going to created with.
     * @return the prepared statement created.
     */
    public synchronized PreparedStatement prepareStatement(int key, String sqlStmt) throws SQLException {

	PreparedStatement s;
	Tr.entry(tc, "prepareStatement(key, sqlStmt)");
	// The int key decides which statement is returned. If it already resolves through the shared
	// cache, sqlStmt is ignored even when it differs from the SQL first stored.
	s = lookupPreparedStatement(key);
	if (s == null) {
	    Tr.event(tc, "Compiling a PreparedStatement");
	    s = prepareStatement(sqlStmt);
	    // This runs only after prepareStatement(sqlStmt) succeeded. A failure throws before the
	    // int key is recorded.
	    preparedStmtCache.put(new Integer(key), sqlStmt);
	}
	Tr.exit(tc, "prepareStatement(key, sqlStmt)");
	return s;
    }

    /*
     * prepareStatement() API
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {

	Tr.entry(tc, "prepareStatement(sql)");
	
	PreparedStatement prepStmt = lookupPreparedStatement(sql);

	// prepStmt found in cache ... 
	if (prepStmt != null) {
	    Tr.exit(tc, "prepareStatement(sql)");
	    numPrepStmtCacheHit++;
	    return prepStmt;
	}

	// Prepared statement not found in the cache ...
	Tr.debug(tc, "Cache missed ... ");
	numPrepStmtCacheMiss++;

	PrepStmtCacheElement ele = null;
	try {
	    prepStmt = getConnection().prepareStatement(sql);
	    numPrepStmtCreated++;
	} catch (SQLException e) {
	    Tr.event(tc, "conn.prepareStatement failed: ", e);
	    int dbCode = getContainingPool().getDBCode();
	    // A stale failure sets the flag before being rethrown as StaleConnectionException. Any
	    // other SQLException propagates unchanged and nothing is cached.
	    if(DBPortability.isStaleConnectionException(e, dbCode)) {
		setIsStale(true);
		throw new StaleConnectionException(e);
	    } else {
		throw e;
	    }
	}

	String key = getKey(this, sql);
	ele = new PrepStmtCacheElement(prepStmt, key, this);
	synchronized(_ConnMgrBaseImpl.prepStmtCache) {
	    _ConnMgrBaseImpl.prepStmtCache.put(key, ele);
	}
	if (tc.isDebugEnabled()) {
	    Tr.debug(tc, "pStmtCache size:"+_ConnMgrBaseImpl.getPrepStmtCacheSize());
	}
	Tr.exit(tc, "prepareStatement(sql)");	
	return (ele.prepStmt);
    }

    /*
     * Ask pool for IDB support or not
     */
    public boolean isIDBConnection() {
	return (pool.isIDBCompliant());
    }

    public void dump() {
	Tr.dump(tc, "XAConnection: " + (xaConnection != null));
	Tr.dump(tc, "InUse: " + inUse);
	// The coordinator, reference count and close mark are meaningful only while the connection is
	// in use.
	if (inUse) {
	    Tr.dump(tc, "Transaction coord: " + coord);
	    Tr.dump(tc, "Active reference: " + refCnt);
	    Tr.dump(tc, "Marked as close: " + markedClose);
	}
	Tr.dump(tc, "PrepStmtVector size: " + prepStmtVector.size());
	Tr.dump(tc, "numPrepStmtCreated:  " + numPrepStmtCreated);
	Tr.dump(tc, "numPrepStmtCacheHit: " + numPrepStmtCacheHit);
	Tr.dump(tc, "numPrepStmtCacheMiss:" + numPrepStmtCacheMiss);
    }

    /**
     * Mark the transaction on this connection as active.
     */
    public synchronized void markTranActive()
    {
	if (!tranActive)
	    tranActive = true;
    }

    /**
     * reset that a SQL operation has been performed.  This
     * method will reset the variable tranACtive to false.
     */
    public synchronized void resetTranActive()
    {
	if (tranActive)
	    tranActive = false;
    }

    /**
     * report whether a transaction is active on this connection.
     */
    public synchronized boolean isTranActive()
    {
	return tranActive;
    }
    
    /**
     * check whether a stale connection exception has happened
     */
    public synchronized boolean isStale() {
	return this.isStale;
    }

    /**
     * Set the isStale value
     */
    public synchronized void setIsStale(boolean val) {
	this.isStale = val;
    }

    /**
     * check whether the connection may be stale or not
     */
    public synchronized boolean maybeStale() {
	return this.maybeStale;
    }

    /**
     * Set the maybeStale value
     */
    public synchronized void setMaybeStale(boolean val) {
	this.maybeStale = val;
    }

    /** Key cache element */
    static class keyCacheElement extends LRUCacheElement {
	private ConnectionObject owner;

	keyCacheElement(ConnectionObject owner, String key, String prepStmtKey) {
	    this.owner = owner;
	    this.key = key;
	    this.prepStmtKey = prepStmtKey;
	}
	/**
	 * prepStmtKey is the key in the shared cache, while the inherited key is the SQL text used by
	 * the LRU cache.
	 */
	String prepStmtKey;

    }

    
}
