package com.ibm.ejs.security.util;

import com.ibm.ejs.sm.beans.AppAuthenticationData;

import java.io.Serializable;

/**
 * The identity a bean method runs as: 0 the caller, 1 the application
 * identity given by the authentication data, 2 the server.
 */
public class RunAsDescriptor implements Serializable
{
    private int runAsMode;
    private AppAuthenticationData authData;

    public RunAsDescriptor(int runAsMode, AppAuthenticationData authData)
    {
        this.runAsMode = runAsMode;
        this.authData = authData;
    }

    public int getRunAsMode()
    {
        return runAsMode;
    }

    public AppAuthenticationData getAuthData()
    {
        return authData;
    }
}
