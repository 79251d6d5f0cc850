// Stands in for the ORB security service's old-shape OMG SecurityLevel2 module.
package org.omg.SecurityLevel2;

public interface Credentials extends CredentialsOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity
{
}
