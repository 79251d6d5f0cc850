// Stands in for the IDE's bean code generator: the package name rule.
package com.ibm.ivj.ejb.tools.codeGenerator;

public class EJBGenerator
{
    /** The text before the last '.', or "" if there is none. */
    public static String getPackageName(String className)
    {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }
}
