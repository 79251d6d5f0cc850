/*
 * A plain serializable pair whose fields are set only by the constructor; with no setters, an
 * instance keeps the same user id and password for its whole life.
 */
package com.ibm.ejs.sm.beans;

import java.io.Serializable;

// the user id and password of an application's own identity
public class AppAuthenticationData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String userID;
    private String password;

    public AppAuthenticationData(String userID, String password)
    {
        this.userID = userID;
        this.password = password;
    }

    public String getUserID()
    {
        return userID;
    }

    public String getPassword()
    {
        return password;
    }
}
