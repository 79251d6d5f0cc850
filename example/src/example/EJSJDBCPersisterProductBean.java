/*
 * Maps the product bean's id and qty fields to PRODUCT rows for container-managed persistence.
 * Each statement is borrowed from the base persister and given back to it.
 */
package example;

import com.ibm.ejs.persistence.EJSJDBCPersister;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.EntityBean;
import javax.ejb.ObjectNotFoundException;

public class EJSJDBCPersisterProductBean extends EJSJDBCPersister {
    /**
     * Binds a, and binds b only when it is not null, so a statement with one parameter passes null
     * as b. The statement is returned even if execution fails.
     */
    private void run(String sql, Object a, Object b) throws Exception {
        PreparedStatement ps = getPreparedStatement(sql);
        try {
            ps.setObject(1, a);
            if (b != null)
                ps.setObject(2, b);
            ps.executeUpdate();
        } finally {
            returnPreparedStatement(ps);
        }
    }

    public void _create(EntityBean eb) throws Exception {
        ProductBean p = (ProductBean) eb;
        run("INSERT INTO PRODUCT VALUES (?, ?)", p.id, new Integer(p.qty));
    }

    /**
     * Fills id and qty from the row of key. forUpdate is not used, and a missing row throws
     * ObjectNotFoundException.
     */
    public void load(EntityBean eb, Object key, boolean forUpdate) throws Exception {
        ProductBean p = (ProductBean) eb;
        PreparedStatement ps = getPreparedStatement("SELECT QTY FROM PRODUCT WHERE ID = ?");
        try {
            ps.setObject(1, key);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new ObjectNotFoundException(key.toString());
            p.id = (String) key;
            p.qty = rs.getInt(1);
        } finally {
            returnPreparedStatement(ps);
        }
    }

    public void refresh(EntityBean eb, boolean forUpdate) throws Exception {
        load(eb, ((ProductBean) eb).id, forUpdate);
    }

    /**
     * data is ignored, and the row is read again by key.
     */
    public void hydrate(EntityBean eb, Object data, Object key) throws Exception {
        load(eb, key, false);
    }

    public void store(EntityBean eb) throws Exception {
        ProductBean p = (ProductBean) eb;
        // qty comes first and id second, to match the order of the SQL parameters.
        run("UPDATE PRODUCT SET QTY = ? WHERE ID = ?", new Integer(p.qty), p.id);
    }

    public void remove(EntityBean eb) throws Exception {
        run("DELETE FROM PRODUCT WHERE ID = ?", ((ProductBean) eb).id, null);
    }

    public Object getPrimaryKey(Object data) throws Exception {
        // data is a ResultSet positioned on the current row, and its first column is the key.
        return ((ResultSet) data).getString(1);
    }
}
