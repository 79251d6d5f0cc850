// Stands in for the ORB's property parser plugin.
package com.ibm.CORBA.iiop;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class PropsParser extends PropsParserBase implements ClientStyleProperties
{
	public void init(String url)
	{
		if (url == null)
			return;
		Properties image = new Properties();
		try {
			InputStream in = new URL(url).openStream();
			try {
				image.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			System.err.println(e);
			return;
		}
		for (Enumeration e = image.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (getProperty(key) == null)
				put(key, image.getProperty(key));
		}
	}
}
