// Stands in for the ORB's property parser: collects ORB settings from their sources.
package com.ibm.CORBA.iiop;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Properties;

public class PropsParserBase extends Properties
{
	// System properties under the ORB prefixes.
	public void findFromSystem()
	{
		Properties sys = System.getProperties();
		for (Enumeration e = sys.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith("com.ibm.CORBA.") || key.startsWith("org.omg.CORBA."))
				put(key, sys.getProperty(key));
		}
	}

	public void findFromProperties(Properties props)
	{
		if (props != null)
			putAll(props);
	}

	// Applet parameters override the settings already known.
	public void findFromApplet(Applet applet)
	{
		if (applet == null)
			return;
		for (Enumeration e = keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = applet.getParameter(key);
			if (value != null)
				put(key, value);
		}
	}

	// Arguments come as "-name value" pairs.
	public void findFromArguments(String[] args)
	{
		if (args == null)
			return;
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].startsWith("-"))
				put(args[i].substring(1), args[++i]);
		}
	}
}
