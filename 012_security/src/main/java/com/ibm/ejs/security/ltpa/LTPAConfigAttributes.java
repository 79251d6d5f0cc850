package com.ibm.ejs.security.ltpa;

import com.ibm.ejs.sm.beans.Attributes;

public class LTPAConfigAttributes extends Attributes
{
    private long expirationTime;

    // the lifetime of an LTPA token, in seconds
    public long getExpirationTime()
    {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime)
    {
        this.expirationTime = expirationTime;
    }
}
