// Stands in for the database driver's XA data source; hands the work on to a javax.sql.XADataSource.
package com.ibm.db2.jdbc.app.stdext.udb;

import com.ibm.db2.jdbc.app.stdext.javax.sql.ConnectionEvent;
import com.ibm.db2.jdbc.app.stdext.javax.sql.ConnectionEventListener;
import com.ibm.db2.jdbc.app.stdext.javax.sql.XAConnection;
import com.ibm.db2.jdbc.app.stdext.javax.sql.XADataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class DB2XADataSource implements XADataSource
{
    private javax.sql.XADataSource ds;

    public DB2XADataSource(javax.sql.XADataSource ds)
    {
        this.ds = ds;
    }

    public XAConnection getXAConnection() throws SQLException
    {
        return new XAConn(ds.getXAConnection());
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        return new XAConn(ds.getXAConnection(user, password));
    }

    // Passes the driver's connection events on with itself as the source.
    static class XAConn implements XAConnection, javax.sql.ConnectionEventListener
    {
        private javax.sql.XAConnection xaConn;
        private XARes xaRes;
        private Vector listeners = new Vector();

        XAConn(javax.sql.XAConnection xaConn)
        {
            this.xaConn = xaConn;
            xaConn.addConnectionEventListener(this);
        }

        public Connection getConnection() throws SQLException
        {
            return xaConn.getConnection();
        }

        public void close() throws SQLException
        {
            xaConn.close();
        }

        public synchronized com.ibm.db2.jdbc.app.jta.javax.transaction.xa.XAResource getXAResource()
            throws SQLException
        {
            if (xaRes == null)
                xaRes = new XARes(xaConn.getXAResource());
            return xaRes;
        }

        public void addConnectionEventListener(ConnectionEventListener listener)
        {
            listeners.addElement(listener);
        }

        public void removeConnectionEventListener(ConnectionEventListener listener)
        {
            listeners.removeElement(listener);
        }

        public void connectionClosed(javax.sql.ConnectionEvent event)
        {
            ConnectionEvent ev = new ConnectionEvent(this, event.getSQLException());
            for (Enumeration e = ((Vector) listeners.clone()).elements(); e.hasMoreElements();)
                ((ConnectionEventListener) e.nextElement()).connectionClosed(ev);
        }

        public void connectionErrorOccurred(javax.sql.ConnectionEvent event)
        {
            ConnectionEvent ev = new ConnectionEvent(this, event.getSQLException());
            for (Enumeration e = ((Vector) listeners.clone()).elements(); e.hasMoreElements();)
                ((ConnectionEventListener) e.nextElement()).connectionErrorOccurred(ev);
        }
    }

    static class XARes implements com.ibm.db2.jdbc.app.jta.javax.transaction.xa.XAResource
    {
        private javax.transaction.xa.XAResource res;

        XARes(javax.transaction.xa.XAResource res)
        {
            this.res = res;
        }

        public void commit(Xid xid, boolean onePhase) throws XAException { res.commit(xid, onePhase); }
        public void end(Xid xid, int flags) throws XAException { res.end(xid, flags); }
        public void forget(Xid xid) throws XAException { res.forget(xid); }
        public int getTransactionTimeout() throws XAException { return res.getTransactionTimeout(); }
        public int prepare(Xid xid) throws XAException { return res.prepare(xid); }
        public Xid[] recover(int flag) throws XAException { return res.recover(flag); }
        public void rollback(Xid xid) throws XAException { res.rollback(xid); }
        public boolean setTransactionTimeout(int seconds) throws XAException { return res.setTransactionTimeout(seconds); }
        public void start(Xid xid, int flags) throws XAException { res.start(xid, flags); }

        public boolean isSameRM(javax.transaction.xa.XAResource other) throws XAException
        {
            if (other instanceof XARes)
                other = ((XARes) other).res;
            return res.isSameRM(other);
        }
    }
}
