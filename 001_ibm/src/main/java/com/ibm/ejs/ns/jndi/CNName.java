package com.ibm.ejs.ns.jndi;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;

/**
 * A name of the naming service: components separated by "/", read left to
 * right.
 */
public class CNName extends CompoundName {

	private static final Properties syntax = new Properties();
	static {
		syntax.put("jndi.syntax.direction", "left_to_right");
		syntax.put("jndi.syntax.separator", "/");
	}

	public CNName(String name) throws InvalidNameException {
		super(name, syntax);
	}
}
