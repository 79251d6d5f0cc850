// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

public final class MechanismTypeNotRegistered extends org.omg.CORBA.UserException
{
    public MechanismTypeNotRegistered()
    {
        super(MechanismTypeNotRegisteredHelper.id());
    }
}
