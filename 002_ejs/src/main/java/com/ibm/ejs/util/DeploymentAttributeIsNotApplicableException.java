package com.ibm.ejs.util;

/**
 * Thrown when a descriptor is asked for an attribute its bean kind does
 * not have, such as the primary key class of a session bean.
 */
public class DeploymentAttributeIsNotApplicableException extends Exception
{
    public DeploymentAttributeIsNotApplicableException(String s)
    {
        super(s);
    }
}
