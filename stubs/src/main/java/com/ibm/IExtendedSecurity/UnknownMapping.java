// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

public final class UnknownMapping extends org.omg.CORBA.UserException
{
    public UnknownMapping()
    {
        super(UnknownMappingHelper.id());
    }
}
