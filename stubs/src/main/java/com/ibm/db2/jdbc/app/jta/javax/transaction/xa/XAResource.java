// Stands in for the database driver's XAResource type.
package com.ibm.db2.jdbc.app.jta.javax.transaction.xa;

public interface XAResource extends javax.transaction.xa.XAResource
{
}
