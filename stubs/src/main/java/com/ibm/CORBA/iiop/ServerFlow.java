// Stands in for the ORB's server-side request flow; the interceptors here only receive it.
package com.ibm.CORBA.iiop;

public class ServerFlow
{
}
