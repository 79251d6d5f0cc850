/*
 * Converts between plain CORBA references or Any values and the extended naming context type,
 * reading through _NamingContextStub and narrow. type() builds its type code once, under the class
 * lock, from the singleton ORB returned by ORB.init().
 */
package org.omg.ExtendedNaming;

/**
 * Helper for org.omg.ExtendedNaming.NamingContext references.
 */
abstract public class NamingContextHelper
{
	private static String _id = "IDL:omg.org/ExtendedNaming/NamingContext:1.0";
	private static org.omg.CORBA.TypeCode __typeCode = null;

	public static void insert(org.omg.CORBA.Any a, NamingContext that)
	{
		org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
		a.type(type());
		write(out, that);
		// The Any gets its value by reading back what write put into the Any's own output stream,
		// tagged with the interface type code.
		a.read_value(out.create_input_stream(), type());
	}

	public static NamingContext extract(org.omg.CORBA.Any a)
	{
		return read(a.create_input_stream());
	}

	synchronized public static org.omg.CORBA.TypeCode type()
	{
		if (__typeCode == null)
			__typeCode = org.omg.CORBA.ORB.init().create_interface_tc(id(), "NamingContext");
		return __typeCode;
	}

	public static String id()
	{
		return _id;
	}

	public static NamingContext read(org.omg.CORBA.portable.InputStream istream)
	{
		return narrow(istream.read_Object(_NamingContextStub.class));
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream, NamingContext value)
	{
		ostream.write_Object((org.omg.CORBA.Object) value);
	}

	/**
	 * Returns the reference as a NamingContext; a reference of another type
	 * gives BAD_PARAM.
	 */
	public static NamingContext narrow(org.omg.CORBA.Object obj)
	{
		// A local servant is returned as is. A remote reference is checked with _is_a and wrapped
		// in a new stub sharing its delegate.
		if (obj == null)
			return null;
		else if (obj instanceof NamingContext)
			return (NamingContext) obj;
		else if (!obj._is_a(id()))
			throw new org.omg.CORBA.BAD_PARAM();
		else {
			org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate();
			_NamingContextStub stub = new _NamingContextStub();
			stub._set_delegate(delegate);
			return stub;
		}
	}
}
