// Stands in for the ORB's default communication plugin factory; the served ORB does the communication.
package com.ibm.CORBA.iiop;

public class CommFactoryImpl implements CommFactory
{
}
