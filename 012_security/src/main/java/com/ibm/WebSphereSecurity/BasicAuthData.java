package com.ibm.WebSphereSecurity;

/**
 * A user id and password presented for basic authentication.
 */
public final class BasicAuthData
{
    public String userId;
    public String password;

    public BasicAuthData()
    {
    }

    public BasicAuthData(String userId, String password)
    {
        this.userId = userId;
        this.password = password;
    }
}
