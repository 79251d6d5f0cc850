// Stands in for the ORB's client-style properties plugin type.
package com.ibm.CORBA.iiop;

public interface ClientStyleProperties
{
	// Adds the settings found at url to those not yet given; a null url adds none.
	public void init(String url);
}
