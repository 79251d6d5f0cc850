/*
 * Bean-managed entity that mirrors one ACCOUNT row in its id and balance fields. ejbCreate, the
 * finders, ejbLoad, ejbStore and ejbRemove each run one SQL statement through the instance sql
 * method. ejbStore writes the cached balance back to the row.
 */
package example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.ObjectNotFoundException;

import com.ibm.db2.jdbc.app.stdext.javax.sql.DataSource;

/** A bean-managed account row in H2; deposit of a negative amount is a system error. */
public class AccountBean implements EntityBean {
    // the container's database as the client opens it: a file under the build folder that a
    // second process reaches through the first one
    public static final String URL = "jdbc:h2:./target/example;AUTO_SERVER=TRUE;"
        + "INIT=CREATE TABLE IF NOT EXISTS ACCOUNT (ID VARCHAR(10) PRIMARY KEY, BALANCE INT)\\;"
        + "CREATE TABLE IF NOT EXISTS PRODUCT (ID VARCHAR(10) PRIMARY KEY, QTY INT)";
    private EntityContext ctx;
    /**
     * Cached copy of the row, set by ejbCreate and ejbLoad and written back by ejbStore.
     */
    String id;
    int balance;

    // a connection of the container's pool, in the caller's transaction
    Object sql(String sql, Object[] args) {
        try {
            return sql(((DataSource) ctx.getEnvironment().get("dataSource")).getConnection(), sql, args);
        } catch (SQLException ex) {
            throw new EJBException(ex);
        }
    }

    /**
     * Runs one statement on con, then closes both the statement and the connection. Arguments bind
     * to parameters starting at 1. An update returns its count as an Integer, and a query returns
     * a Vector of each row's first column. Any failure is wrapped in an EJBException.
     */
    static Object sql(Connection con, String sql, Object[] args) {
        try (Connection c = con; PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            if (!ps.execute())
                return new Integer(ps.getUpdateCount());
            Vector rows = new Vector();
            ResultSet rs = ps.getResultSet();
            while (rs.next())
                rows.addElement(rs.getObject(1));
            return rows;
        } catch (Exception ex) {
            throw new EJBException(ex);
        }
    }

    /**
     * Inserts the row and returns id as the primary key. A duplicate id fails the insert, which
     * surfaces as an EJBException.
     */
    public String ejbCreate(String id, int balance) {
        this.id = id;
        this.balance = balance;
        sql("INSERT INTO ACCOUNT VALUES (?, ?)", new Object[] { id, new Integer(balance) });
        return id;
    }
    public void ejbPostCreate(String id, int balance) { }
    /**
     * Returns id only if a row matches. For example, findByPrimaryKey("zz") with no such row
     * throws ObjectNotFoundException.
     */
    public String ejbFindByPrimaryKey(String id) throws ObjectNotFoundException {
        if (((Vector) sql("SELECT ID FROM ACCOUNT WHERE ID = ?", new Object[] { id })).isEmpty())
            throw new ObjectNotFoundException(id);
        return id;
    }
    public Vector ejbFindByMinBalance(int min) {
        return (Vector) sql("SELECT ID FROM ACCOUNT WHERE BALANCE >= ? ORDER BY ID", new Object[] { new Integer(min) });
    }
    public void deposit(int amount) {
        // The balance changes before the negative check. The EJBException thrown for a negative
        // amount is a system exception, and under EJB rules it rolls back the transaction the call
        // ran in, so the change is not kept.
        balance += amount;
        if (amount < 0)
            throw new EJBException("negative deposit");
    }
    public int getBalance() { return balance; }
    public void ejbLoad() {
        id = (String) ctx.getPrimaryKey();
        // Reads the balance of the key's row. elementAt(0) throws ArrayIndexOutOfBoundsException
        // if the row is gone.
        balance = ((Integer) ((Vector) sql("SELECT BALANCE FROM ACCOUNT WHERE ID = ?", new Object[] { id })).elementAt(0)).intValue();
    }
    public void ejbStore() { sql("UPDATE ACCOUNT SET BALANCE = ? WHERE ID = ?", new Object[] { new Integer(balance), id }); }
    public void ejbRemove() { sql("DELETE FROM ACCOUNT WHERE ID = ?", new Object[] { id }); }
    public void setEntityContext(EntityContext ctx) { this.ctx = ctx; }
    public void unsetEntityContext() { }
    public void ejbActivate() { }
    public void ejbPassivate() { }
}
