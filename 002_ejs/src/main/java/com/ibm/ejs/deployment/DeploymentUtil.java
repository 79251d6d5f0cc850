package com.ibm.ejs.deployment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * Helpers for deploying beans.
 */
public class DeploymentUtil {

    /**
     * The methods of a remote or home interface, without those declared by
     * EJBObject and EJBHome, in a stable order: by name, then by parameter types.
     */
    public static Method[] getMethods(Class iface) {
        Method[] all = iface.getMethods();
        Vector result = new Vector();
        for (int i = 0; i < all.length; i++) {
            Class decl = all[i].getDeclaringClass();
            if (decl != EJBObject.class && decl != EJBHome.class && decl != Object.class) {
                result.addElement(all[i]);
            }
        }
        Method[] methods = new Method[result.size()];
        result.copyInto(methods);
        Arrays.sort(methods, new Comparator() {
            public int compare(Object a, Object b) {
                return signature((Method) a).compareTo(signature((Method) b));
            }
        });
        return methods;
    }

    private static String signature(Method m) {
        StringBuffer sb = new StringBuffer(m.getName()).append('(');
        Class[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            sb.append(types[i].getName()).append(',');
        }
        return sb.append(')').toString();
    }
}
