/*
 * Stateful session bean whose total is its conversational state. The static counters tally the
 * passivation and activation callbacks within this JVM.
 */
package example;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CounterBean implements SessionBean {
    public int total;
    public static int passivations, activations;

    public void ejbCreate(int start) { total = start; }
    public int add(int n) { return total += n; }
    public void setSessionContext(SessionContext ctx) { }
    public void ejbRemove() { }
    public void ejbActivate() { activations++; }
    public void ejbPassivate() { passivations++; }
}
