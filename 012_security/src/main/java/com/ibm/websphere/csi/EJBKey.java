package com.ibm.websphere.csi;

// the bean instance a call is made on
public interface EJBKey
{
}
