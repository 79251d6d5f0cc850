/*
 * Interface for the object that moves the state of container-managed entity beans of one home to
 * and from storage: create, load, refresh, store and remove act on a bean, while hydrate, getBean
 * and getPrimaryKey take a data object.
 */
package com.ibm.ejs.persistence;

import com.ibm.ejs.container.EJSHome;

import javax.ejb.EJBObject;
import javax.ejb.EntityBean;

/**
 * Keeps the state of container-managed entity beans of one home.
 */
public interface EJSPersister {

    public void setHome(EJSHome home);

    public void create(EntityBean eb) throws Exception;

    public void remove(EntityBean eb) throws Exception;

    public void load(EntityBean eb, Object key, boolean forUpdate) throws Exception;

    public void refresh(EntityBean eb, boolean forUpdate) throws Exception;

    public void hydrate(EntityBean eb, Object data, Object primaryKey) throws Exception;

    public void store(EntityBean eb) throws Exception;

    public EJBObject getBean(Object data) throws Exception;

    public Object getPrimaryKey(Object data) throws Exception;
}
