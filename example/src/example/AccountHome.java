/*
 * Home of the account entity. create inserts an account, findByPrimaryKey returns one by id, and
 * findByMinBalance enumerates the accounts whose balance is at least min.
 */
package example;

import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface AccountHome extends EJBHome {
    Account create(String id, int balance) throws CreateException, RemoteException;
    Enumeration findByMinBalance(int min) throws FinderException, RemoteException;
    Account findByPrimaryKey(String id) throws FinderException, RemoteException;
}
