package org.omg.ExtendedNaming;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosPropertyService.ConflictingProperty;

/**
 * The operations of an extended naming context: the CosNaming operations
 * plus named properties kept with each binding.
 */
public interface NamingContextOperations extends org.omg.CosNaming.NamingContextOperations
{
	/**
	 * Sets, or replaces, the named property of the binding n.
	 */
	void define_property(NameComponent[] n, String property_name, org.omg.CORBA.Any property_value)
		throws NotFound, CannotProceed, InvalidName, ConflictingProperty;

	/**
	 * Returns the named property of the binding n.
	 */
	org.omg.CORBA.Any get_property_value(NameComponent[] n, String property_name)
		throws NotFound, CannotProceed, InvalidName;
}
