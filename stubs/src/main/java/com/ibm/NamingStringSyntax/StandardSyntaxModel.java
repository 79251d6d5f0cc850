// Stands in for the ORB's model of the standard name string syntax.
package com.ibm.NamingStringSyntax;

public interface StandardSyntaxModel
{
	public String[] syntax_absolute_prefix();
}
