// Stands in for the ORB's message interceptor type.
package com.ibm.CORBA.iiop;

public interface MessageInterceptor
{
}
