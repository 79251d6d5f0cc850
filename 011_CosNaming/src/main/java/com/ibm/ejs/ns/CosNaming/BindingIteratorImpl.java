/*
 * Serves a context listing as a CosNaming BindingIterator, both through direct Java calls and
 * through _invoke, which decodes the operation name, calls the same methods and writes their
 * results to the reply. Each call draws from one shared Enumeration of BindingBeans, so the
 * listing is read once, from front to back, across every next_one and next_n call.
 */
package com.ibm.ejs.ns.CosNaming;

import com.ibm.CORBA.iiop.ORB;

import java.util.Enumeration;
import java.util.Vector;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHelper;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingListHelper;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;

/**
 * Hands out the bindings of a context listing, as a CosNaming
 * BindingIterator.
 */
public class BindingIteratorImpl extends org.omg.CORBA.portable.ObjectImpl
	implements BindingIterator, org.omg.CORBA.portable.InvokeHandler {

	private ORB orb;
	/**
	 * Consumed as it is read; no call resets it, so a binding handed out is never returned again.
	 */
	private Enumeration bindings;

	public BindingIteratorImpl(ORB orb, Enumeration bindings) {
		this.orb = orb;
		this.bindings = bindings;
	}

	public String[] _ids() {
		return new String[] { BindingIteratorHelper.id() };
	}

	public boolean next_one(BindingHolder b) {
		BindingListHolder bl = new BindingListHolder();
		boolean more = next_n(1, bl);
		// On exhaustion the holder still gets an empty-named nobject binding, so the reply has a
		// Binding to marshal.
		b.value = more ? bl.value[0] : new Binding(new NameComponent[0], BindingType.nobject);
		return more;
	}

	// Returns up to how_many bindings; false once none are left.
	public synchronized boolean next_n(int how_many, BindingListHolder bl) {
		Vector v = new Vector();
		// A how_many of zero or below adds nothing, so the call returns false even when bindings
		// remain.
		while (v.size() < how_many && bindings.hasMoreElements()) {
			BindingBean bb = (BindingBean) bindings.nextElement();
			// Each bean becomes a one-component name; objectType 1 maps to ncontext, and 0 and 2
			// both map to nobject.
			v.addElement(new Binding(new NameComponent[] { new NameComponent(bb.name, bb.kind) },
				bb.objectType == 1 ? BindingType.ncontext : BindingType.nobject));
		}
		bl.value = new Binding[v.size()];
		v.copyInto(bl.value);
		return bl.value.length > 0;
	}

	public void destroy() {
		try {
			orb.disconnect(this);
		} catch (BAD_OPERATION e) {
			// never connected
		}
	}

	public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
		OutputStream out;
		if (method.equals("next_one")) {
			BindingHolder b = new BindingHolder();
			boolean result = next_one(b);
			out = rh.createReply();
			out.write_boolean(result);
			BindingHelper.write(out, b.value);
		} else if (method.equals("next_n")) {
			BindingListHolder bl = new BindingListHolder();
			// read_ulong yields a Java int, so a count above Integer.MAX_VALUE arrives negative
			// and returns no bindings.
			boolean result = next_n(in.read_ulong(), bl);
			out = rh.createReply();
			out.write_boolean(result);
			BindingListHelper.write(out, bl.value);
		} else if (method.equals("destroy")) {
			destroy();
			out = rh.createReply();
		} else {
			// Any other operation name is rejected as a CORBA system exception.
			throw new BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}
		return out;
	}
}
