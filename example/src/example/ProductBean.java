/*
 * Entity bean holding a product's key and quantity in public fields that the container persists,
 * so its lifecycle callbacks have nothing to do.
 */
package example;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/** A container-managed product row. */
public class ProductBean implements EntityBean {
    public String id;
    public int qty;

    /**
     * Only fills both fields from the arguments; the container writes the row from them.
     */
    public void ejbCreate(String id, int qty) { this.id = id; this.qty = qty; }
    public void ejbPostCreate(String id, int qty) { }
    public int getQty() { return qty; }
    public void setQty(int qty) { this.qty = qty; }
    public void ejbLoad() { }
    public void ejbStore() { }
    public void ejbRemove() { }
    public void setEntityContext(EntityContext ctx) { }
    public void unsetEntityContext() { }
    public void ejbActivate() { }
    public void ejbPassivate() { }
}
