package com.ibm.websphere.csi;

// what preInvoke hands to the matching postInvoke
public interface SecurityCookie
{
}
