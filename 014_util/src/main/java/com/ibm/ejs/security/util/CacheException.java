package com.ibm.ejs.security.util;

// a cache could not fetch an entry
public class CacheException extends Exception
{
    public CacheException(String msg)
    {
        super(msg);
    }
}
