// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

public final class RealmNotRegistered extends org.omg.CORBA.UserException
{
    public RealmNotRegistered()
    {
        super(RealmNotRegisteredHelper.id());
    }
}
