// Stands in for the property service's ConflictingProperty exception, in the usual IDL mapping.
package org.omg.CosPropertyService;

public final class ConflictingProperty extends org.omg.CORBA.UserException
{
	public ConflictingProperty()
	{
		super("IDL:omg.org/CosPropertyService/ConflictingProperty:1.0");
	}

	public ConflictingProperty(String reason)
	{
		super("IDL:omg.org/CosPropertyService/ConflictingProperty:1.0  " + reason);
	}
}
