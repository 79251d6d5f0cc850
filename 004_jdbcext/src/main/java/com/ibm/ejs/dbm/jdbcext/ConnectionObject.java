package com.ibm.ejs.dbm.jdbcext;

import com.ibm.db2.jdbc.app.stdext.javax.sql.PooledConnection;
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
 * This class represents an xa connection to a database.
 * For each connection, there is a set of JDBC objects
 * it corresponds to. 
 *
 * Attention:
 * look up hashtable is not synchronized ...
 */
public class ConnectionObject extends QueueElement implements CastoutPolicy
{
  private static final TraceComponent tc = Tr.register(ConnectionObject.class);

  protected XAConnection xaConnection;

  protected XADataSource xaDs;
  
  protected Connection connection;

  protected int refCnt; // reference count

  protected long lastUsedTimeStamp; // last used time stamp

  protected boolean inUse; // indicate whether the connection is in use or not.

  protected boolean markedClose = false; //indicates someone set conn to be discarded

  protected boolean tranActive = false;

  //this is the owner's stamp this connection currently have
  protected long grantTimeStamp;

  //this is for verify objects have a valid copy of the object
  protected long grantTSForVerify;

  //this is the EPM timestamp when the conn is freed from last inuse
  protected long freeTimeStamp;
  
  //coord for this connection.
  protected Coordinator coord;

  // preparedStmtCache
  Hashtable preparedStmtCache;

  /* keyCache maps sql statements to prepared statement keys.
  It is an LRU cache that uses this object as its castout policy.
  */
  LRUCache keyCache;

  // default cache size for key
  static final int defaultCacheSize = 100;

  // key cache size
  int cacheSize = defaultCacheSize;

  Boolean cacheInitialized = new Boolean(false);

  // default size of the prepared statement cache
  int defaultPreparedStmtCacheSize = 25;	

  /* a vector of prepared statement which this connection
     holds. These prepared statements will need to be
     closed when a transaction is completed on a connection. */
  Vector prepStmtVector;

  protected ConnectionPool pool;

  // Epm specific timestamp infomation 
  ConnectionPoolEpm poolEpm;	

  // Simple performance statistics
  long numPrepStmtCreated;
  long numPrepStmtCacheHit;
  long numPrepStmtCacheMiss;

  private boolean unilateralCommit = false;

  // preparedStmtCache config property
  static final String keyCacheSizeProp = "com.ibm.ejs.dbm.PrepStmtKeyCacheSize";

  protected boolean isStale = false;

  protected boolean maybeStale = false;

  public ConnectionObject(ConnectionPool pool)
  {
    // getDefaults runs before the constructor arguments are assigned, so they are not overwritten
    // by its resets.
    getDefaults();

    this.pool = pool;
  }

  public void InitEpmData(ConnectionPoolEpm poolEpm)
  {
    this.poolEpm = poolEpm;
  }

  private synchronized void getDefaults()
  {
    refCnt = 0;
    xaConnection = null;
    xaDs = null;
    connection = null;
    lastUsedTimeStamp = 0;
    inUse = false;

    grantTimeStamp = -1;
    grantTSForVerify = -1; 
    // This gives the first cnGranted call a free time even though the object has never been used.
    freeTimeStamp = System.currentTimeMillis();

    preparedStmtCache = new Hashtable(defaultPreparedStmtCacheSize);
    prepStmtVector = new Vector();
    
    initKeyCache();
  }


  private void initKeyCache()
  {
    synchronized(cacheInitialized)
      {      
	// getDefaults is the only caller, so this branch runs once per instance.
	if (cacheInitialized.booleanValue() == false)
	  {
	    Tr.event(tc, "Initialize Key cache ...");
	    String prepStmtCacheSize = System.getProperty(keyCacheSizeProp);

	    if (prepStmtCacheSize == null)
	      {
		cacheSize = defaultCacheSize;
	      }
	    else
	      {
		// A non-numeric property value falls back to 100. A numeric value is passed to LRUCache as
		// it is.
		try
		  {
		    // try to use custom cache size
		    cacheSize = Integer.parseInt(prepStmtCacheSize);
		  }
		catch (NumberFormatException ex)
		  {
		    // ignore to use default instead
		    if (tc.isEventEnabled())
		      Tr.event(tc,"Wrong format of cacheSize. Use default size as " + defaultCacheSize);
		    cacheSize = defaultCacheSize;
		  }
	      }

	    if (tc.isEventEnabled()) 
	      Tr.event(tc, "Initialize prepared statement key cache. Size: " + cacheSize);
	    // The LRU key cache calls back into this object when it evicts an entry, because this
	    // object is passed as its castout policy. castout only traces the evicted key; the
	    // statement stored under that key in the shared cache is neither removed nor closed there.
	    keyCache = new LRUCache(cacheSize, this);
	    cacheInitialized = new Boolean(true);
	  }
	else
	  {
	    Tr.event(tc, "Key cache already initialized. ");	    
	  }
      }
  }

  public ConnectionObject(XAConnection xaConnection, XADataSource xaDs, ConnectionPool pool)
  {
    getDefaults();

    this.xaConnection = xaConnection;
    this.xaDs = xaDs;
    this.pool = pool;
  }

  public ConnectionObject(Connection conn, ConnectionPool pool)
  {
    getDefaults();
    this.connection = conn;
    this.pool = pool;
  }

  public synchronized void setCoordinator(Coordinator coord)
  {
    Tr.entry(tc, "setCoordinator:", this.coord);
    this.coord = coord;
    Tr.exit(tc, "setCoordinator:", this.coord);
  }

  public synchronized Coordinator getCoordinator()
  {
    return coord;
  }

  public ConnectionPool getContainingPool()
  {
    return pool;
  }

  /*
   * Register the prep stmt on this connection.
   * Later on, this conn will close the prep stmt
   * when tx is completed on this conn
   */
  public void registerPrepStmt(PreparedStatement prepStmt)
  {
    // NOTE: this.inUse will represent the global UOW.

    if (inUse == false)
      {
	// This is likely to be gc'd prep stmt handle
	Tr.event(tc, "GC casted out prep stmt handle since conn is free.");

	// With no unit of work in progress, closePrepStmt will not be called for this statement, so it
	// is closed at once instead of being registered. Close failures are logged and swallowed.
	try
	  {
	    prepStmt.close();
	  }
	catch (SQLException ex)
	  {
	    Tr.event(tc, "prep stmt close failed. ignore.", ex);
	    // The pool's database code decides whether the failure means the connection is stale. If
	    // so, the object is only flagged and nothing is thrown.
	    boolean staleCheck = DBPortability.isStaleConnectionException(ex, getContainingPool().getDBCode());
	    if(staleCheck)
	      {
		setIsStale(true);
	      }
	  }
   	catch (Exception e)
   	{
   	    Tr.event(tc, "prep stmt close failed. ignore.", e);
   	}

	return;
      }

    // Statements registered here are closed, and the vector emptied, when closePrepStmt runs at
    // transaction completion.
    prepStmtVector.addElement(prepStmt);
  }


  /*
   * the CM is managing connections.
   * If a tx is completed, we should close the prepared statement
   * that is issued on the particular connection
   */
  public void closePrepStmt() 
  {
    
    PreparedStatement prepStmt = null;
    // With nothing registered, there is nothing to close or clear.
    if (prepStmtVector.size() == 0)
      return;

    Enumeration stmtEnum = prepStmtVector.elements();

    if (tc.isEventEnabled()) 
      Tr.event(tc, "stmt handle to be closed by transaction, " + prepStmtVector.size());

    if (stmtEnum != null)
      {
	while(stmtEnum.hasMoreElements()) 
	  {
	    prepStmt = (PreparedStatement)stmtEnum.nextElement();
	    
	    try
	      {
		prepStmt.close();
	      }
      	    catch (SQLException ex)
	      {
                Tr.event(tc, "PreparedStatement close failed ... " , ex);
    		boolean staleCheck = DBPortability.isStaleConnectionException(ex, getContainingPool().getDBCode());
    		if(staleCheck)
       		{
         		setIsStale(true);
       		}
	      } 
	  }
      }
    // The vector is cleared even when some closes failed. Those failures were only logged, and the
    // connection flagged stale where applicable.
    prepStmtVector.removeAllElements();
  }
  
  void beforeCloseCallback()
  {
  	Tr.entry(tc, "beforeCloseCallback");
  	flushPrepStmtFromCache();
  	Tr.exit(tc, "beforeCloseCallback");
  }

  private void flushPrepStmtFromCache()
  {
    Tr.entry(tc, "flushPrepStmtFromCache");
  	
    PrepStmtCacheElement stmtElem = null;
    keyCacheElement keyElem = null;
    
    // Only keys still held in the LRU key cache are visited, and each one's statement is removed
    // from the shared cache before it is closed.
    if (keyCache.size() == 0)
    {
      Tr.exit(tc, "flushPrepStmtFromCache");
      return;
    }
	    
    Enumeration keyEnum = keyCache.elements();
    while(keyEnum.hasMoreElements()) 
    {
      keyElem = (keyCacheElement)keyEnum.nextElement();
      String key = keyElem.prepStmtKey;

      Tr.event(tc, "remove cached prep stmt.", key);
		
      // Returns null when the shared cache no longer holds an entry for this key.
      stmtElem = _ConnMgrBaseImpl.removePrepStmt(key);
      
      if (stmtElem == null)
      {
        Tr.event(tc, "no cached element found.");
      }
      else
      {
        Tr.event(tc, "cached element removed. ", stmtElem);
      try
      {                    	      	      
        stmtElem.prepStmt.close();    	
      }
      catch (SQLException ex)
      {
        Tr.event(tc, "prep stmt close failed.", ex);
      	
   	  boolean staleCheck = DBPortability.isStaleConnectionException(ex, getContainingPool().getDBCode());
      if(staleCheck)
      {
        setIsStale(true);
      }
     }
     catch(Exception e)
     {
        Tr.event(tc, "prep stmt close failed. ", e);
     }
    }		     
   }
    
   Tr.exit(tc, "flushPrepStmtFromCache");
  }
  
  public boolean isInUse() { return inUse;}

  synchronized void stampConnectionInUse(Coordinator coord)
  {
    Tr.entry(tc, "stampConnectionInUse");
    // used in EPM to prepare timestamps for next execution
    if (poolEpm != null)
      grantTimeStamp = poolEpm.cnGranted(freeTimeStamp);
    
    lastUsedTimeStamp = 1; // set the timestamp to some arbitrary not 0 value. not important

    // grantTSForVerify is the ownership stamp a caller must present to ownConnection and
    // updateLastUsedTimeStamp. stampConnectionFree sets it to -1, so a stamp taken during an
    // earlier grant no longer matches after a free or a new grant.
    grantTSForVerify = SimpleTS.getTimeStamp();

    inUse = true;

    this.coord = coord;
    Tr.exit(tc, "stampConnectionInUse", this);
  }

  synchronized void stampConnectionFree()
  {
    Tr.entry(tc, "stampConnectionFree");
    // this is used in the EPM to controle conn. used by JCA/JDBC conn mgr

    if (poolEpm != null)
      freeTimeStamp = poolEpm.cnFreed(grantTimeStamp);

    lastUsedTimeStamp = 1; // set the timestamp to some arbitrary not 0 value. not important
    
    grantTimeStamp = -1;
    grantTSForVerify = -1;

    inUse = false;
    coord = null;
    markedClose = false;

    // For an XA-backed object, the logical handle is dropped so the next getConnection fetches a
    // new one from the XAConnection. A plain JDBC connection is kept, because it is the only
    // handle this object has.
    if (xaConnection != null)  //reset connection
      connection = null;
    Tr.exit(tc, "stampConnectionFree", this);
  }

  public void unilateralCommit() throws SQLException, WrapperClassException
  { 
    Tr.entry(tc, "unilateralCommit");
    
    // Pools that are JTA compliant or use transactional JDBC-ODBC connections refuse a local
    // commit with WrapperClassException. In that case the flag is left unchanged.
    if(pool.isJTACompliant() || pool.isTxJdbcOdbcConnection())
      throw new WrapperClassException("Unliateral commit not allowed on jta connection");
    
    connection.commit(); // commit the transaction on the connection
    // Set only after commit returns, so a failed commit leaves the flag unset.
    unilateralCommit = true; // mark that the tran was committed unilaterally on the connection
    Tr.exit(tc, "unilateralCommit");
  }


  /*
   * Marking unilateral commit when tran is issued on the connection.
   * later on, when the connection is returned, 
   * and tx is issued on the connection to tell the btm that
   * the tx is completed.
   */
  public boolean getUnilateralCommit() { 
    return unilateralCommit;
  }


  /*
   * Reset tran commit completion on this connection
   */
  public void resetUnilateralCommit() {
    unilateralCommit = false;
  }


  public synchronized boolean markedClose()
  { return markedClose;}

  public synchronized void markAsClose()
  { 
    Tr.entry(tc, "markAsClose");
    markedClose = true;
    Tr.exit(tc, "markAsClose");
  }

  public XAConnection getXAConnection()
  { return xaConnection;}

  public XADataSource getXADataSource()
  { return xaDs;}

  public synchronized Connection getConnection()
    throws SQLException
  {
    //xaconnection will be null for non-jta version
    if (xaConnection != null && connection == null)
      {
	// The XAConnection is used through its PooledConnection view to hand out the logical JDBC
	// connection.
	PooledConnection pc = (PooledConnection)xaConnection;
	connection =  pc.getConnection();
      }
    return connection;
  }

  void incrementReference()
  { refCnt ++;}

  void decrementReference()
  { refCnt --;}

  void resetReferenceCnt()
  { 
    Tr.entry(tc, "resetReferenceCnt");
    refCnt = 0;
    Tr.exit(tc, "resetReferenceCnt");
  }

  int getReferenceCnt()
  { return refCnt;}

  public synchronized boolean updateLastUsedTimeStamp (long tsForVerify)
  {
    Tr.entry(tc, "updateLastUsedTimeStamp");
    boolean ownSuccess = false;

    // check to make sure the conn. obj isn't preempted
    if (ownConnection(tsForVerify))
      {
	// Set only when the caller still owns the grant. A preempted caller leaves the timestamp
	// untouched and gets false back.
	lastUsedTimeStamp = 1;
	ownSuccess = true;
      }
    else
        Tr.event(tc, "connection object is preempted.");
    Tr.exit(tc, "updataLastUsedTimeStamp");
    return ownSuccess;
    
  }

  public synchronized boolean ownConnection(long tsForVerify)
  {
    // A stamp matches only the current grant. Any earlier grant's stamp returns false.
    if (tsForVerify == grantTSForVerify)
	return true;
    
    else
      {
	Tr.event(tc, "verifyTS:" + tsForVerify + " grantTS:" + grantTSForVerify);
        return false;
      }
  }



  
  public synchronized long getLastUsedTimeStamp()
  { return lastUsedTimeStamp;}

  public synchronized void resetLastUsedTimeStamp()
  { lastUsedTimeStamp = 0;}

  public synchronized long getOwnerTimeStamp()
  { return grantTSForVerify;}

  /**
   * Looks up the prepared statement in the underlying
   * lookup datastructure and returns it.
   *
   * @param stmtKey - The prepared statement key
   */
    public PreparedStatement lookupPreparedStatement (int stmtKey)
  {
        Tr.entry(tc, "lookupPreparedStatement(IntKey)");
	
	// An int key resolves in two steps: first to SQL text through preparedStmtCache, then to the
	// shared key. The result is null if the int key was never registered or if the shared cache no
	// longer holds the statement.
	String sqlstmt = (String)preparedStmtCache.get(new Integer(stmtKey));
	
	if (sqlstmt == null)
	{
          Tr.exit(tc, "lookupPreparedStatement(IntKey)");
	  return null;
	}
        
        String ppsKey = getKey(this, sqlstmt);

	PrepStmtCacheElement cacheRC = null;

	synchronized(_ConnMgrBaseImpl.prepStmtCache)
	  {
	    cacheRC = 
		(PrepStmtCacheElement) _ConnMgrBaseImpl.prepStmtCache.get(ppsKey);
	  } 

	PreparedStatement pps = null;

	if (cacheRC != null)
	  {
	    pps = cacheRC.prepStmt;
          Tr.exit(tc, "lookupPreparedStatement(IntKey)");
	    return pps;
	  
	  }

        Tr.exit(tc, "lookupPreparedStatement(IntKey)");
        return pps;
  }

    private String getKey(ConnectionObject con, String sqlstmt)
    {
        //construct a key: the part of the object's toString after '@' followed by the sql statement
        //
        keyCacheElement cacheElem = null;

        // The get and the later put are separate locked blocks, so two threads may both build a
        // key for the same SQL. They derive it from the same inputs, so the second put stores an
        // equal key.
        synchronized(keyCache)
	{
            cacheElem = (keyCacheElement)keyCache.get(sqlstmt);    
        }

        if (cacheElem == null)
        {
      	  String thisToToString = con.toString();

	  int dotIndex = thisToToString.lastIndexOf("@");
          String conToString;
      	  if (dotIndex == -1)
      	    {
      	      conToString = thisToToString;
      	    }
      	  else
      	    {
      	      conToString = thisToToString.substring(dotIndex + 1);
      	    }
      	  
      	  if (tc.isEventEnabled()) Tr.event(tc, "Ref: ", conToString);
      	  
      	  // The shared key is the text after the last '@' of this object's toString, followed by
      	  // the SQL. For example, "ConnectionObject@1a2b" with "SELECT 1" gives "1a2bSELECT 1".
      	  // The prefix keeps identical SQL on different connections apart in the shared
      	  // _ConnMgrBaseImpl.prepStmtCache. If there is no '@', the whole toString is used.
      	  String key = conToString + sqlstmt;
      	  cacheElem = new keyCacheElement(this, sqlstmt, key);	
		   
          synchronized(keyCache)
      	  {
          	keyCache.put(sqlstmt, cacheElem);
          }
	  
      	  Tr.event(tc, "construct new key", key);
    	}

 	return cacheElem.prepStmtKey;
    }


    /**
     * Eviction only traces here. The statement stays in the shared cache and stays open.
     */
    public void castout(LRUCacheElement elem)
      {
	Tr.entry(tc, "castout");

	keyCacheElement cacheElem = (keyCacheElement) elem;
	
	Tr.event(tc, "casted out prepstmt key:", cacheElem.prepStmtKey);

	Tr.exit(tc, "castout");
      }


  /**
   * Looks up the prepared statement in the underlying
   * lookup datastructure and returns it.
   *
   * @param sqlstmt - The prepared statement to lookup.
   */
    public PreparedStatement lookupPreparedStatement (String sqlstmt)
    {
      Tr.entry(tc, "lookupPreparedStatement(StringKey)");

	String ppsKey = getKey(this, sqlstmt);

	PrepStmtCacheElement cacheRC = null;

	synchronized(_ConnMgrBaseImpl.prepStmtCache)
	  {
	    cacheRC = 
		(PrepStmtCacheElement) _ConnMgrBaseImpl.prepStmtCache.get(ppsKey);
	  } 

	PreparedStatement pps = null;

	if (cacheRC != null)
	  {
	    pps = cacheRC.prepStmt;
            Tr.exit(tc, "lookupPreparedStatement(StringKey)");
	    return pps;
	  }

        Tr.exit(tc, "lookupPreparedStatement(StringKey)");
      return pps;
    }

  /**
   * Prepares the sqlstatement and returns it.
   *
   * @param stmtKey - The statement key corresponding to the sql statement
   * @param sqlstmt - The statement to prepare.
   */
  public synchronized PreparedStatement prepareStatement 
    (int stmtKey, String sqlstmt)
    throws SQLException
    {
        Tr.entry(tc, "prepareStatement(key, sqlStmt)");
	PreparedStatement rc = lookupPreparedStatement(stmtKey);
	if (rc == null){
            Tr.event(tc, "Compiling a PreparedStatement");

	    rc = prepareStatement(sqlstmt);

	    // The int-key mapping is recorded only after the prepare succeeds. A failed prepare throws
	    // before this line, so no mapping is left behind.
	    preparedStmtCache.put(new Integer(stmtKey), sqlstmt);
	}
        Tr.exit(tc, "prepareStatement(key, sqlStmt)");
	return rc;
    }


  /**
   * Prepares the sqlstatement and returns the PreparedStatement
   *
   * @param sqlstmt - The sql statement string.
   */
  public PreparedStatement prepareStatement (String sqlstmt)
      throws SQLException
  {
    Tr.entry(tc, "prepareStatement(sql)");
    PreparedStatement pps = lookupPreparedStatement(sqlstmt);
    if (pps != null)
      {
        Tr.exit(tc, "prepareStatement(sql)");
	// The hit and miss counters are read only by dump.
	numPrepStmtCacheHit++;
	return pps;
      }

    Tr.debug(tc, "Cache missed ... ");
    numPrepStmtCacheMiss++;

    PreparedStatement prepStmt = null;
    try
      {
	// getConnection obtains the logical connection from the XAConnection on first use after a
	// free.
	prepStmt = getConnection().prepareStatement(sqlstmt);
	numPrepStmtCreated++;
      }
    catch(SQLException sqle)
      {
	Tr.event(tc, "conn.prepareStatement failed: ", sqle);

	// A stale connection error marks this object stale and is rethrown wrapped in
	// StaleConnectionException. Any other SQLException is rethrown unchanged and does not touch
	// the stale flag.
	boolean staleCheck = DBPortability.isStaleConnectionException(sqle, getContainingPool().getDBCode());
        if(staleCheck)
	  {
            setIsStale(true);
	    throw new StaleConnectionException(sqle);
          }
        else
          {
            //non stale exception, throw sql exception
            throw sqle;
          }
    }

    // save prep stmt in the cache
    String key = getKey(this, sqlstmt);
        
    // Cache the statement for reuse
    PrepStmtCacheElement cacheElem = new PrepStmtCacheElement(prepStmt, key, this);

    // The shared statement cache is guarded by locking the cache object itself, as in the lookups.
    synchronized(_ConnMgrBaseImpl.prepStmtCache)
      {
	_ConnMgrBaseImpl.prepStmtCache.put(key, cacheElem);
      }

    if (tc.isDebugEnabled())
      Tr.debug(tc, "pStmtCache size:" + _ConnMgrBaseImpl.getPrepStmtCacheSize());

    Tr.exit(tc, "prepareStatement(sql)");
    return cacheElem.prepStmt;
  }

    
  public boolean isIDBConnection()
  { return pool.isIDBCompliant();}

  public void dump()
  {
    Tr.dump(tc, "XAConnection: " + (xaConnection != null)) ;
    Tr.dump(tc, "InUse: " + inUse);
    if (inUse)
      {
	Tr.dump(tc, "Transaction coord: " + coord);
	Tr.dump(tc, "Active reference: " + refCnt);
	Tr.dump(tc, "Marked as close: " + markedClose);
      }

    Tr.dump(tc, "PrepStmtVector size: " + prepStmtVector.size());
    Tr.dump(tc, "numPrepStmtCreated:  " + numPrepStmtCreated);
    Tr.dump(tc, "numPrepStmtCacheHit: " + numPrepStmtCacheHit);
    Tr.dump(tc, "numPrepStmtCacheMiss:" + numPrepStmtCacheMiss);

  }
  
  public synchronized void markTranActive()
  {
    if(!tranActive)
      tranActive = true;
  }

  public synchronized void resetTranActive()
  {
    if(tranActive)
      tranActive = false;
  }

  /*
   * Return if the connection object is in an active tran
   */
  public synchronized boolean isTranActive()
  {
    return tranActive;
  }
  
  public synchronized boolean isStale()
  {
  	return isStale;
  }
  
  public synchronized void setIsStale(boolean val)
  {
  	isStale = val;
  }

  public synchronized boolean maybeStale()
  {
    return maybeStale;
  }

  public synchronized void setMaybeStale(boolean val)
  {
    maybeStale = val;
  }

  
  /**
   * key holds the SQL text used for the LRU lookup. prepStmtKey holds the shared-cache key built
   * in getKey.
   */
  static class keyCacheElement extends LRUCacheElement {
    private ConnectionObject owner;
    String prepStmtKey;

    keyCacheElement(ConnectionObject conn, String key, String prepStmtKey) {
      this.owner = conn;
      this.owner = conn;
      super.key = key;
      this.prepStmtKey  = prepStmtKey;
    }

}  
}
