package com.ibm.websphere.csi;

// the method a call invokes, and the home of its bean
public interface EJBMethodInfo
{
    public String getMethodName();

    public String getHomeName();

    // true for a method of the home, false for one of the bean
    public boolean isHome();
}
