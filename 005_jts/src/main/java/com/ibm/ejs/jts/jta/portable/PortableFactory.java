package com.ibm.ejs.jts.jta.portable;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Hashtable;

/**
 * Finds the PortableImpl of a driver or factory class name.
 */
public class PortableFactory
{
    private static final TraceComponent tc = Tr.register(PortableFactory.class);

    private static final Hashtable portables = new Hashtable();

    /**
     * Each of these registers itself when it is loaded.
     */
    private static final String[] known = {
        "com.ibm.ejs.jts.jta.portable.DB2PortableImpl",
        "com.ibm.ejs.jts.jta.portable.DB2AS400PortableImpl",
    };

    static {
        for (int i = 0; i < known.length; i++) {
            try {
                Class.forName(known[i]);
            } catch (ClassNotFoundException e) {
                Tr.event(tc, "Cannot load " + known[i], e);
            }
        }
    }

    public static void addPortable(String[] ids, Class portable)
    {
        for (int i = 0; i < ids.length; i++)
            portables.put(ids[i], portable);
    }

    /**
     * The PortableImpl registered under name; for other names, one for
     * resources that support join, suspend and resume.
     */
    public static PortableImpl getPortable(String name)
    {
        Class c = name == null ? null : (Class) portables.get(name);
        if (c != null) {
            try {
                return (PortableImpl) c.newInstance();
            } catch (Exception e) {
                Tr.event(tc, "Cannot create " + c, e);
            }
        }
        return new Standard();
    }

    static class Standard extends PortableImpl
    {
        public boolean supportXAJoin()
        {
            return true;
        }

        public boolean supportXASuspend()
        {
            return true;
        }

        public boolean supportXAResume()
        {
            return true;
        }
    }
}
