package com.ibm.ejs.ns.jndi;

import com.ibm.CORBA.iiop.ORB;

import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

import org.omg.CosNaming.NameComponent;

/**
 * Turns JNDI names into CosNaming names and back. Each "/" separated
 * component is one name component whose id is the whole component, dots
 * included, and whose kind is empty. Empty components, as in a leading "/",
 * are dropped.
 */
public class CNNameParser implements NameParser {

	protected ORB _orb;

	public CNNameParser(ORB orb) {
		_orb = orb;
	}

	public Name parse(String name) throws NamingException {
		return new CNName(name);
	}

	public NameComponent[] parse(Name name) {
		Vector v = new Vector();
		for (int i = 0; i < name.size(); i++) {
			if (name.get(i).length() > 0)
				v.addElement(new NameComponent(name.get(i), ""));
		}
		NameComponent[] nc = new NameComponent[v.size()];
		v.copyInto(nc);
		return nc;
	}

	public NameComponent[] stringToNC(String name) throws NamingException {
		return parse(parse(name));
	}

	// The ids of the components joined by "/".
	public String ncToString(NameComponent[] nc) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nc.length; i++) {
			if (i > 0)
				sb.append('/');
			sb.append(nc[i].id);
		}
		return sb.toString();
	}
}
