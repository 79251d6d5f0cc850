// Stands in for the ORB security service's extended security interfaces.
package com.ibm.IExtendedSecurity;

public final class InvalidAdditionalCriteria extends org.omg.CORBA.UserException
{
    public InvalidAdditionalCriteria()
    {
        super(InvalidAdditionalCriteriaHelper.id());
    }
}
