// Stands in for the ORB's standard name string syntax, whose names are absolute after a leading "/".
package com.ibm.NamingStringSyntax;

public class _StandardSyntaxModelImpl implements StandardSyntaxModel
{
	public String[] syntax_absolute_prefix()
	{
		return new String[] { "/" };
	}
}
