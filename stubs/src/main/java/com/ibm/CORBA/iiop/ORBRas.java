// Stands in for the ORB's trace and message loggers.
package com.ibm.CORBA.iiop;

import java.text.MessageFormat;

public class ORBRas
{
	public Logger orbTrcLogger = new Logger();
	public Logger orbMsgLogger = new Logger();

	public static class Logger
	{
		public boolean isLogging = false;

		public void entry(long type, Object obj, String className, String method)
		{
			System.out.println("Entry " + className + "." + method + " " + obj);
		}

		public void exit(long type, Object obj, String className, String method)
		{
			System.out.println("Exit " + className + "." + method + " " + obj);
		}

		public void trace(long type, String className, String method, String text, Object parm)
		{
			String msg = text.indexOf("{0}") >= 0
				? MessageFormat.format(text, new Object[] { parm }) : text + " " + parm;
			System.out.println(className + "." + method + " " + msg);
		}

		public void exception(long type, String className, String method, Throwable t)
		{
			System.out.println(className + "." + method + " " + t);
		}
	}
}
