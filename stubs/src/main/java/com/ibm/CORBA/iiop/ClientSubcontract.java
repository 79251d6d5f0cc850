// Stands in for the ORB's client subcontract type.
package com.ibm.CORBA.iiop;

public interface ClientSubcontract extends com.sun.rmi.ClientSubcontract
{
}
