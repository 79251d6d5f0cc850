/*
 * Dispatches incoming requests on an extended naming context to the abstract operations a servant
 * subclass implements. _invoke looks up the operation name in _methods, reads the arguments in the
 * order the stub writes them, and calls the operation. It writes the result into a normal reply,
 * or a declared user exception into an exception reply instead. Operation names not in the table
 * raise BAD_OPERATION before any argument is read.
 */
package org.omg.ExtendedNaming;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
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
 * Server skeleton for org.omg.ExtendedNaming.NamingContext: decodes each
 * request, calls the servant and encodes its reply.
 */
public abstract class _NamingContextImplBase extends org.omg.CORBA.portable.ObjectImpl
	implements NamingContext, org.omg.CORBA.portable.InvokeHandler
{
	private static java.util.Hashtable _methods = new java.util.Hashtable();
	static {
		// The position of each name is its case number in _invoke, so reordering this array
		// changes which operation a request runs.
		String[] names = { "bind", "bind_context", "rebind", "rebind_context", "resolve", "unbind",
			"list", "new_context", "bind_new_context", "destroy", "define_property", "get_property_value" };
		for (int i = 0; i < names.length; i++)
			_methods.put(names[i], new Integer(i));
	}

	/**
	 * Both ids are reported, so the object is also typed as a plain CosNaming context.
	 */
	private static String[] __ids = {
		"IDL:omg.org/ExtendedNaming/NamingContext:1.0",
		"IDL:omg.org/CosNaming/NamingContext:1.0" };

	public String[] _ids()
	{
		// A copy is returned, so callers cannot change the shared array.
		return (String[]) __ids.clone();
	}

	public OutputStream _invoke(String $method, InputStream in, ResponseHandler $rh)
	{
		OutputStream out = null;
		Integer __method = (Integer) _methods.get($method);
		if (__method == null)
			throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

		try {
			switch (__method.intValue()) {
			case 0:
				bind(NameHelper.read(in), org.omg.CORBA.ObjectHelper.read(in));
				out = $rh.createReply();
				break;
			case 1:
				bind_context(NameHelper.read(in), org.omg.CosNaming.NamingContextHelper.read(in));
				out = $rh.createReply();
				break;
			case 2:
				rebind(NameHelper.read(in), org.omg.CORBA.ObjectHelper.read(in));
				out = $rh.createReply();
				break;
			case 3:
				rebind_context(NameHelper.read(in), org.omg.CosNaming.NamingContextHelper.read(in));
				out = $rh.createReply();
				break;
			case 4: {
				org.omg.CORBA.Object $result = resolve(NameHelper.read(in));
				// The reply stream is created only after the servant returns, so a user exception
				// thrown by the call can still switch to an exception reply.
				out = $rh.createReply();
				org.omg.CORBA.ObjectHelper.write(out, $result);
				break;
			}
			case 5:
				unbind(NameHelper.read(in));
				out = $rh.createReply();
				break;
			case 6: {
				BindingListHolder bl = new BindingListHolder();
				BindingIteratorHolder bi = new BindingIteratorHolder();
				list(in.read_ulong(), bl, bi);
				out = $rh.createReply();
				BindingListHelper.write(out, bl.value);
				BindingIteratorHelper.write(out, bi.value);
				break;
			}
			case 7: {
				org.omg.CosNaming.NamingContext $result = new_context();
				out = $rh.createReply();
				org.omg.CosNaming.NamingContextHelper.write(out, $result);
				break;
			}
			case 8: {
				org.omg.CosNaming.NamingContext $result = bind_new_context(NameHelper.read(in));
				out = $rh.createReply();
				org.omg.CosNaming.NamingContextHelper.write(out, $result);
				break;
			}
			case 9:
				destroy();
				out = $rh.createReply();
				break;
			case 10: {
				NameComponent[] n = NameHelper.read(in);
				// Arguments are read in the stub's write order: the name, then the property name,
				// then the Any.
				String property_name = in.read_string();
				define_property(n, property_name, in.read_any());
				out = $rh.createReply();
				break;
			}
			case 11: {
				NameComponent[] n = NameHelper.read(in);
				// Java evaluates arguments left to right, so the property string is read after the
				// name, as the stub writes them.
				org.omg.CORBA.Any $result = get_property_value(n, in.read_string());
				out = $rh.createReply();
				out.write_any($result);
				break;
			}
			}
		} catch (NotFound $ex) {
			// Each catch creates the exception reply and writes the exception with its helper,
			// which puts its repository id first for the client's decoding.
			out = $rh.createExceptionReply();
			NotFoundHelper.write(out, $ex);
		} catch (CannotProceed $ex) {
			out = $rh.createExceptionReply();
			CannotProceedHelper.write(out, $ex);
		} catch (InvalidName $ex) {
			out = $rh.createExceptionReply();
			InvalidNameHelper.write(out, $ex);
		} catch (AlreadyBound $ex) {
			out = $rh.createExceptionReply();
			AlreadyBoundHelper.write(out, $ex);
		} catch (NotEmpty $ex) {
			out = $rh.createExceptionReply();
			NotEmptyHelper.write(out, $ex);
		} catch (ConflictingProperty $ex) {
			out = $rh.createExceptionReply();
			// Only the repository id string is written. The stub's read matches that id and
			// consumes just this string.
			out.write_string(_NamingContextStub.conflictingPropertyId);
		}
		return out;
	}
}
