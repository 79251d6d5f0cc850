package com.ibm.ejs.jts.jta.factory;

/**
 * User, password and URL of an Oracle data source.
 */
public class OraJTAXAResourceInfo implements XAResourceInfo
{
    private final String userName;
    private final String password;
    private final String url;

    public OraJTAXAResourceInfo(String userName, String password, String url)
    {
        this.userName = userName;
        this.password = password;
        this.url = url;
    }

    public String getUsername()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public String getURL()
    {
        return url;
    }

    /**
     * The password is left out.
     */
    public String toString()
    {
        return url + ":" + userName;
    }
}
