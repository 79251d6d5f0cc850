/*
 * Client proxy for a remote extended naming context. Each operation opens a request that expects a
 * reply, writes its arguments in the order the skeleton reads them, invokes it and reads the
 * result. An ApplicationException is decoded by read according to its repository id and rethrown
 * as the declared exception, with raise handling NotFound, CannotProceed and InvalidName. An
 * exception the operation does not declare becomes UNKNOWN, or MARSHAL where it declares none. A
 * RemarshalException repeats the call by recursion, and each path releases the reply stream in
 * finally.
 */
package org.omg.ExtendedNaming;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHelper;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NameHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.CannotProceedHelper;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.InvalidNameHelper;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotEmptyHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundHelper;
import org.omg.CosPropertyService.ConflictingProperty;

/**
 * Client stub for org.omg.ExtendedNaming.NamingContext.
 */
public class _NamingContextStub extends org.omg.CORBA.portable.ObjectImpl implements NamingContext
{
	/**
	 * Shared with the skeleton, which writes only this string into the exception reply for
	 * ConflictingProperty.
	 */
	static final String conflictingPropertyId = "IDL:omg.org/CosPropertyService/ConflictingProperty:1.0";

	private static String[] __ids = {
		"IDL:omg.org/ExtendedNaming/NamingContext:1.0",
		"IDL:omg.org/CosNaming/NamingContext:1.0" };

	public String[] _ids()
	{
		// Returned as a copy so a caller cannot change the shared array.
		return (String[]) __ids.clone();
	}

	// Reads the user exception carried by a reply.
	private static org.omg.CORBA.UserException read(ApplicationException $ex)
	{
		InputStream $in = $ex.getInputStream();
		// The id is compared against each helper's id in turn, and the stream is read only by the
		// matching helper.
		String _id = $ex.getId();
		if (_id.equals(NotFoundHelper.id()))
			return NotFoundHelper.read($in);
		if (_id.equals(CannotProceedHelper.id()))
			return CannotProceedHelper.read($in);
		if (_id.equals(InvalidNameHelper.id()))
			return InvalidNameHelper.read($in);
		if (_id.equals(AlreadyBoundHelper.id()))
			return AlreadyBoundHelper.read($in);
		if (_id.equals(NotEmptyHelper.id()))
			return NotEmptyHelper.read($in);
		if (_id.equals(conflictingPropertyId)) {
			// Consumes the id string the skeleton wrote; the exception is rebuilt with no other
			// data.
			$in.read_string();
			return new ConflictingProperty();
		}
		// A reply naming any other exception cannot be decoded and is reported as MARSHAL with
		// that id.
		throw new org.omg.CORBA.MARSHAL(_id);
	}

	// Throws the naming exceptions every operation on a name can raise.
	private static void raise(org.omg.CORBA.UserException u) throws NotFound, CannotProceed, InvalidName
	{
		// Every path throws, so the returns after raise in the callers are never reached.
		if (u instanceof NotFound)
			throw (NotFound) u;
		if (u instanceof CannotProceed)
			throw (CannotProceed) u;
		if (u instanceof InvalidName)
			throw (InvalidName) u;
		// Example: a NotEmpty reaching rebind is not declared there and surfaces as UNKNOWN with
		// the exception's text.
		throw new org.omg.CORBA.UNKNOWN(u.toString());
	}

	public void bind(NameComponent[] n, org.omg.CORBA.Object obj) throws NotFound, CannotProceed, InvalidName, AlreadyBound
	{
		InputStream $in = null;
		try {
			// Passing true asks for a reply, so server-side user exceptions come back as
			// ApplicationException.
			OutputStream $out = _request("bind", true);
			NameHelper.write($out, n);
			org.omg.CORBA.ObjectHelper.write($out, obj);
			$in = _invoke($out);
		} catch (ApplicationException $ex) {
			org.omg.CORBA.UserException u = read($ex);
			// AlreadyBound is checked before raise, which passes on only the three naming
			// exceptions.
			if (u instanceof AlreadyBound)
				throw (AlreadyBound) u;
			raise(u);
		} catch (RemarshalException $rm) {
			// The ORB asked for the request to be sent again; the retry is a fresh recursive call
			// with the same arguments.
			bind(n, obj);
		} finally {
			// Releases the reply stream on success, failure and retry alike.
			_releaseReply($in);
		}
	}

	public void bind_context(NameComponent[] n, org.omg.CosNaming.NamingContext nc) throws NotFound, CannotProceed, InvalidName, AlreadyBound
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("bind_context", true);
			NameHelper.write($out, n);
			org.omg.CosNaming.NamingContextHelper.write($out, nc);
			$in = _invoke($out);
		} catch (ApplicationException $ex) {
			org.omg.CORBA.UserException u = read($ex);
			if (u instanceof AlreadyBound)
				throw (AlreadyBound) u;
			raise(u);
		} catch (RemarshalException $rm) {
			bind_context(n, nc);
		} finally {
			_releaseReply($in);
		}
	}

	public void rebind(NameComponent[] n, org.omg.CORBA.Object obj) throws NotFound, CannotProceed, InvalidName
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("rebind", true);
			NameHelper.write($out, n);
			org.omg.CORBA.ObjectHelper.write($out, obj);
			$in = _invoke($out);
		} catch (ApplicationException $ex) {
			raise(read($ex));
		} catch (RemarshalException $rm) {
			rebind(n, obj);
		} finally {
			_releaseReply($in);
		}
	}

	public void rebind_context(NameComponent[] n, org.omg.CosNaming.NamingContext nc) throws NotFound, CannotProceed, InvalidName
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("rebind_context", true);
			NameHelper.write($out, n);
			org.omg.CosNaming.NamingContextHelper.write($out, nc);
			$in = _invoke($out);
		} catch (ApplicationException $ex) {
			raise(read($ex));
		} catch (RemarshalException $rm) {
			rebind_context(n, nc);
		} finally {
			_releaseReply($in);
		}
	}

	public org.omg.CORBA.Object resolve(NameComponent[] n) throws NotFound, CannotProceed, InvalidName
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("resolve", true);
			NameHelper.write($out, n);
			$in = _invoke($out);
			return org.omg.CORBA.ObjectHelper.read($in);
		} catch (ApplicationException $ex) {
			raise(read($ex));
			// Not reached, since raise always throws; it is there for the compiler.
			return null;
		} catch (RemarshalException $rm) {
			return resolve(n);
		} finally {
			_releaseReply($in);
		}
	}

	public void unbind(NameComponent[] n) throws NotFound, CannotProceed, InvalidName
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("unbind", true);
			NameHelper.write($out, n);
			$in = _invoke($out);
		} catch (ApplicationException $ex) {
			raise(read($ex));
		} catch (RemarshalException $rm) {
			unbind(n);
		} finally {
			_releaseReply($in);
		}
	}

	public void list(int how_many, BindingListHolder bl, BindingIteratorHolder bi)
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("list", true);
			$out.write_ulong(how_many);
			$in = _invoke($out);
			// The list is read before the iterator, matching the order the skeleton writes them.
			bl.value = BindingListHelper.read($in);
			bi.value = BindingIteratorHelper.read($in);
		} catch (ApplicationException $ex) {
			// list declares no user exceptions, so any application exception is turned into
			// MARSHAL carrying its id.
			throw new org.omg.CORBA.MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			list(how_many, bl, bi);
		} finally {
			_releaseReply($in);
		}
	}

	public org.omg.CosNaming.NamingContext new_context()
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("new_context", true);
			$in = _invoke($out);
			return org.omg.CosNaming.NamingContextHelper.read($in);
		} catch (ApplicationException $ex) {
			// new_context likewise declares none.
			throw new org.omg.CORBA.MARSHAL($ex.getId());
		} catch (RemarshalException $rm) {
			return new_context();
		} finally {
			_releaseReply($in);
		}
	}

	public org.omg.CosNaming.NamingContext bind_new_context(NameComponent[] n) throws NotFound, AlreadyBound, CannotProceed, InvalidName
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("bind_new_context", true);
			NameHelper.write($out, n);
			$in = _invoke($out);
			// The new context comes back as a plain CosNaming reference, read through the
			// CosNaming helper.
			return org.omg.CosNaming.NamingContextHelper.read($in);
		} catch (ApplicationException $ex) {
			org.omg.CORBA.UserException u = read($ex);
			if (u instanceof AlreadyBound)
				throw (AlreadyBound) u;
			raise(u);
			// Not reached, since raise always throws.
			return null;
		} catch (RemarshalException $rm) {
			return bind_new_context(n);
		} finally {
			_releaseReply($in);
		}
	}

	public void destroy() throws NotEmpty
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("destroy", true);
			$in = _invoke($out);
		} catch (ApplicationException $ex) {
			org.omg.CORBA.UserException u = read($ex);
			if (u instanceof NotEmpty)
				throw (NotEmpty) u;
			// destroy declares only NotEmpty, so any other decoded exception becomes UNKNOWN.
			throw new org.omg.CORBA.UNKNOWN(u.toString());
		} catch (RemarshalException $rm) {
			destroy();
		} finally {
			_releaseReply($in);
		}
	}

	public void define_property(NameComponent[] n, String property_name, org.omg.CORBA.Any property_value)
		throws NotFound, CannotProceed, InvalidName, ConflictingProperty
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("define_property", true);
			NameHelper.write($out, n);
			// The property name and then the value follow the name, which is the order the
			// skeleton's define_property case reads.
			$out.write_string(property_name);
			$out.write_any(property_value);
			$in = _invoke($out);
		} catch (ApplicationException $ex) {
			org.omg.CORBA.UserException u = read($ex);
			// ConflictingProperty is checked first because raise does not pass it on.
			if (u instanceof ConflictingProperty)
				throw (ConflictingProperty) u;
			raise(u);
		} catch (RemarshalException $rm) {
			define_property(n, property_name, property_value);
		} finally {
			_releaseReply($in);
		}
	}

	public org.omg.CORBA.Any get_property_value(NameComponent[] n, String property_name) throws NotFound, CannotProceed, InvalidName
	{
		InputStream $in = null;
		try {
			OutputStream $out = _request("get_property_value", true);
			NameHelper.write($out, n);
			$out.write_string(property_name);
			$in = _invoke($out);
			// The result is a self-describing Any, type code included.
			return $in.read_any();
		} catch (ApplicationException $ex) {
			raise(read($ex));
			return null;
		} catch (RemarshalException $rm) {
			// The retry resends the same name and property name.
			return get_property_value(n, property_name);
		} finally {
			_releaseReply($in);
		}
	}
}
