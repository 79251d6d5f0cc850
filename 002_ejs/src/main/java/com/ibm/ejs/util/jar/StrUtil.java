package com.ibm.ejs.util.jar;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

/**
 * This class extracts the directory name and the jar name
 * from a full jar path.
 */
public class StrUtil {
    private static final TraceComponent tc =
	Tr.register(StrUtil.class);
	
	/**
	 *determine the directory of the full jar name
	 * @param fullName		String of the jar name
	 * @return String 		String of the directory name
	*/
	
	static String getDirName (String fullName) {
		if (tc.isEntryEnabled()) Tr.entry(tc, "getDirName, "+fullName);
		String dir = null;
		// Example: "a/b/c.jar" gives "a/b". With no '/', the index is -1 and substring throws
		// StringIndexOutOfBoundsException.
		int i = fullName.lastIndexOf('/');
		dir = fullName.substring(0,i);
		if (tc.isEntryEnabled()) Tr.exit(tc, "getDirName, "+ dir);
		return (dir);
	}
	
	/**
	 * determine just the jarName from the full jar name
	 * @param fullName	String of the full jar name
	 * @return String	String of the jar name
	*/
	static String getJarName (String fullName) {
		if (tc.isEntryEnabled()) Tr.entry(tc, "getJarName, "+fullName);
		// Example: "a/b/c.jar" gives "c.jar". With no '/', the whole name is returned.
		String j = fullName.substring(fullName.lastIndexOf('/')+1, fullName.length());
		if (tc.isEntryEnabled()) Tr.exit(tc, "getJarName, "+ j);
		return (j);
	}
}
