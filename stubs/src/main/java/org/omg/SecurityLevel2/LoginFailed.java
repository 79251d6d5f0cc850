// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

public final class LoginFailed extends org.omg.CORBA.UserException
{
    public LoginFailed()
    {
        super(LoginFailedHelper.id());
    }
}
