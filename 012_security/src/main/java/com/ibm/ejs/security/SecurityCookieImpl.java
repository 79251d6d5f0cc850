package com.ibm.ejs.security;

import com.ibm.websphere.csi.SecurityCookie;

import org.omg.SecurityLevel2.Credentials;

// the received credential at [0] and the invocation credential at [1], or null
public class SecurityCookieImpl implements SecurityCookie
{
    public Credentials[] creds;

    public SecurityCookieImpl(Credentials[] creds)
    {
        this.creds = creds;
    }
}
