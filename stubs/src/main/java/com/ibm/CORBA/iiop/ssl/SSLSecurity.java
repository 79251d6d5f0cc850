// Stands in for the ORB's SSL settings holder.
package com.ibm.CORBA.iiop.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.omg.CORBA.INITIALIZE;

public class SSLSecurity
{
	protected Properties sslProperties = new Properties();

	// Reads the SSL settings from the given URL.
	public void setPropertiesFile(String url)
	{
		try {
			InputStream in = new URL(url).openStream();
			try {
				sslProperties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new INITIALIZE(e.toString());
		}
	}
}
