package com.ibm.ejs.persistence;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import javax.ejb.EJBObject;

/**
 * Finder that walks a JDBC ResultSet forward, one row at a time. Closing it closes the result set
 * and returns the statement to the persister, which closes that statement's connection.
 */
public class EJSJDBCFinder
    implements EJSFinder
{
    private static final TraceComponent tc =
        Tr.register(EJSJDBCFinder.class);

    protected final EJSJDBCPersister persister;
    protected ResultSet resultSet;
    protected final PreparedStatement pstmt;

    /**
     * haveReadNextRow is true when hasMore has already advanced the cursor to a row that is not
     * yet consumed. resultSetExhausted becomes true once next() returns false or fails.
     */
    boolean haveReadNextRow = false;
    boolean resultSetExhausted = false;
    protected boolean closed = false;

    public EJSJDBCFinder(ResultSet rs, EJSJDBCPersister p,
                         PreparedStatement pstmt)
    {
        resultSet = rs;
        persister = p;
        this.pstmt = pstmt;
    }

    /**
     * Enumeration view. Every failure, including SQL errors and running out of rows, becomes
     * NoSuchElementException, and its cause is dropped.
     */
    public Object nextElement()
    {
        try {
            return nextObject();
        } catch (Exception ex) {
            throw new NoSuchElementException();
        }
    }

    /**
     * An SQL failure here is reported as no more elements.
     */
    public boolean hasMoreElements()
    {
        try {
            return hasMore();
        } catch (SQLException e) {
            return false;
        }
    }

    public void close()
    {
        Tr.entry(tc, "close");

        try {
            // Set before closing, so the finder is unusable even if the close below throws.
            closed = true;

            if (resultSet != null) {
                try {
                    resultSet.close();
                } finally {
                    // Cleared before returning the statement, so a repeated close does not return it
                    // twice.
                    resultSet = null;
                    persister.returnPreparedStatement(pstmt);
                }
            }
        } catch (Exception e) {
            // ignored
            Tr.event(tc, "Failed to close result set of finder: ", e);
        }

        Tr.exit(tc, "close");
    }

    public Object getPrimaryKey()
        throws Exception
    {
        isFinderActive();

        return persister.getPrimaryKey(resultSet);
    }

    /*
     * Reads ahead one row if it has not been read yet; the row is then
     * consumed by the next call to nextObject() or nextKey().
     */
    public boolean hasMore()
        throws SQLException
    {
        Tr.entry(tc, "hasMoreElements()");

        boolean result = false;

        // validate the state of the finder
        if (closed) {
            Tr.debug(tc, "finder closed");
            result = false;
        } else if (haveReadNextRow) {
            result = true;
        } else {
            // The flag is set before advancing. When no row remains, advanceResultSet marks the
            // finder exhausted and closes it.
            haveReadNextRow = true;
            result = advanceResultSet(); // Closes the finder when exhausted
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "hasMoreElements", new Boolean(result));
        return result;
    }

    public EJBObject nextObject()
        throws Exception
    {
        Tr.entry(tc, "nextObject");

        // Uses the row hasMore already read, or advances. Throws NoMoreElementsException at the
        // end.
        consumeRow();

        EJBObject result = null;

        try {
            result = persister.getBean(resultSet);
            return result;
        } catch (Exception ex) {
            // Failed to get a bean. Close the finder so that we do not
            // have any leaks in the persister.
            close();
            Tr.event(tc, "failed to activate bean", ex);
            throw ex;
        } finally {
            Tr.exit(tc, "nextElement", result);
        }
    }

    public Object nextKey()
        throws Exception
    {
        Tr.entry(tc, "nextKey");

        // Same row rule as nextObject. A failure reading the key closes the finder.
        consumeRow();

        Object result = null;
        try {
            result = getPrimaryKey();
            return result;
        } catch (Exception e) {
            Tr.event(tc, "Could not get key", e);
            // Need to clean up if there is an exception
            close();
            throw e;
        } finally {
            Tr.exit(tc, "nextKey", result);
        }
    }

    // --------------------
    // Helper methods
    // --------------------

    protected void isFinderActive()
    {
        if (closed) {
            // The finder has been closed; it must not be used any more.
            throw new IllegalStateException("");
        }
    }

    /**
     * Consumes exactly one row per call. A pending read-ahead row is used before the cursor moves
     * again.
     */
    protected void consumeRow()
        throws SQLException, NoMoreElementsException
    {
        isFinderActive();

        if (resultSetExhausted) {
            throw new NoMoreElementsException();
        }

        // if we know we have more, then don't advanceResultSet()
        if (haveReadNextRow) {
            haveReadNextRow = false;
        } else if (!advanceResultSet()) {
            throw new NoMoreElementsException();
        }
    }

    /**
     * Once exhausted, returns false without touching the cursor.
     */
    protected boolean advanceResultSet()
        throws SQLException
    {
        //  Don't advance if we're exhausted
        if (resultSetExhausted) {
            return false;
        }

        boolean result = false;
        try {
            result = resultSet.next();
            return result;
        } catch (SQLException ex) {
            Tr.event(tc,
                     "Failed to get next row of finder result set: ", ex);
            throw ex;
        } finally {
            // result stays false when next() throws, so an SQL error also marks the finder
            // exhausted and closes it.
            if (!result) {
                resultSetExhausted = true;
                close(); // Release resources
            }
        }
    }
}
