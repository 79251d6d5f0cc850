/*
 * Caches the security server's per-method answers for one application. Required permissions and
 * run-as descriptors live in the same cache and are told apart only by the Key's runAs flag. The
 * two getters build a Key, and update is the hook that fills an entry by asking the server. A
 * RemoteException from the server is turned into a CacheException.
 */
package com.ibm.ejs.security.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.SecurityServer;
import com.ibm.ejs.sm.active.ActiveEnterpriseBean;

import java.rmi.RemoteException;

/**
 * The required permissions and the run-as identity of each bean method of
 * an application, as the security server holds them. A bean is named by the
 * last element of its path.
 */
public class BeanCache extends Cache
{
    private static final TraceComponent tc = Tr.register(BeanCache.class);

    protected SecurityServer securityServer;
    protected String application;

    public BeanCache(SecurityServer securityServer, Integer size, String application)
    {
        super(size.intValue(), true);
        this.securityServer = securityServer;
        this.application = application;
    }

    public Object getRequiredPermissions(ActiveEnterpriseBean aeb, String methodName) throws CacheException
    {
        // Only the last path element names the bean, so beans with equal last names under
        // different paths share entries.
        return get(new Key(false, aeb.getName().lastElement().getName(), methodName));
    }

    public Object getRunAs(ActiveEnterpriseBean aeb, String methodName) throws CacheException
    {
        return get(new Key(true, aeb.getName().lastElement().getName(), methodName));
    }

    protected void update(Object key, Entry entry) throws CacheException
    {
        Key k = (Key)key;
        Tr.debug(tc, "update", k.bean + "." + k.method);
        try {
            // With SecurityServerImpl a run-as answer is never null, because a missing entry
            // becomes RunAsDescriptor(0, null), whereas missing required permissions come back as
            // null.
            if (k.runAs)
                entry.value = securityServer.getRunAs(application, k.bean, k.method);
            else
                entry.value = securityServer.getRequiredPermissions(application, k.bean, k.method);
        } catch (RemoteException e) {
            // Only the exception's text is carried over, not the exception as cause.
            throw new CacheException(e.toString());
        }
    }

    private static class Key
    {
        boolean runAs;
        String bean;
        String method;

        Key(boolean runAs, String bean, String method)
        {
            this.runAs = runAs;
            this.bean = bean;
            this.method = method;
        }

        public boolean equals(Object o)
        {
            // Bean and method must be non-null, because equals and hashCode call methods on them.
            return o instanceof Key && ((Key)o).runAs == runAs && ((Key)o).bean.equals(bean) && ((Key)o).method.equals(method);
        }

        public int hashCode()
        {
            // The runAs bit makes the permission and run-as keys of one method usually hash apart.
            return bean.hashCode() ^ method.hashCode() ^ (runAs ? 1 : 0);
        }
    }
}
