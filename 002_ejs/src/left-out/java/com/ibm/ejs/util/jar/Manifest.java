package com.ibm.ejs.util.jar;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is responsible for parsing the manifest file in a JAR archive.
 * This class intentionally parses only the subset of attributes that are
 * needed to extract EJB jar files.
 */

public class Manifest { 

    	private Vector ddNames = new Vector();
    	/**
    	 * Keys are lower-case because attribute names are lower-cased before lookup. Only these
    	 * two attributes are kept; all others are parsed and then ignored.
    	 */
    	private static Hashtable knownAttributes = new Hashtable();
    	/**
    	 * This starts as the expected file size, and each line read subtracts its length. EOF is
    	 * accepted only when the remainder equals one or two characters per line. For example, 100
    	 * chars in 5 lines of 95 text chars leaves 5, which matches 5 LF endings; 5 lines of 90
    	 * text chars leaves 10, which matches 5 CRLF pairs.
    	 */
    	private int numOfChars = 0;
	private int numOfUnixEOL = 0;
	private int numOfWin32EOL = 0;

    	static {
	    knownAttributes.put("name", "true");
	    knownAttributes.put("enterprise-bean", "true");
	}
    private static final TraceComponent tc =
	Tr.register(Manifest.class);

    	/**
	 * Create a manifest instance, using the given input to parse the bean 
	 * deployment descriptor names.
	 *
	 * @param is InputStream positioned at the start of a properly formated
	 *           "jar" file Manifest.
	 *
	 * @exception IOException Thrown if there is a problem reading the 
	 * extension text, or if the extension text is improperly formatted.
	 *
	*/
    Manifest(InputStream is) 
    throws IOException
    {
   	if (tc.isEntryEnabled()) Tr.entry(tc, "Manifest");
   	try {
   		read(is);
   	} finally {
  		if (tc.isEntryEnabled()) Tr.exit(tc, "Manifest");
   	}
   }

    /**
	 * Create a manifest instance, using the given input to parse the bean 
	 * deployment descriptor names.
	 *
	 * @param is InputStream positioned at the start of a properly formated
	 *           "jar" file Manifest.
	 * @param fileSize is the expected size of the input stream, used to
	 *		   decide whether an EOF is expected
	 * @exception IOException Thrown if there is a problem reading the 
	 * extension text, or if the extension text is improperly formatted.
	 *
	*/
    Manifest(InputStream is, int fileSize) 
    throws IOException
    {
   	if (tc.isEntryEnabled()) Tr.entry(tc, "Manifest");
	numOfChars = fileSize;
   	try {
   		read(is);
   	} finally {
  		if (tc.isEntryEnabled()) Tr.exit(tc, "Manifest");
   	}
   }


    	/**
	 * Return an Enumeration of Strings each representing the full path of 
	 * the DD in this jar file.
	 *
	 * @return Enumeration of deployment descriptor names found in the
	 *         manifest file.
	 * 
	*/
    public Enumeration descriptorNames() {
   	return ddNames.elements();
    }

    	/**
	 * Read the manifest input stream, and extract the paths for all of the
	 * deployment descriptors that should be found in this jar file.
	 *
	 * @param is InputStream positioned at the beginning of a properly 
	 *     	     formated 'jar' file Manifest.
	 * @exception IOException Thrown if there is a problem reading the 
	 * extension text, or if the extension text is improperly formatted.
	 *
	*/
    private void read(InputStream is) 
    throws IOException
    {
   	if (tc.isEntryEnabled()) Tr.entry(tc, "read");

   	try {
   		// The platform default charset decodes the manifest bytes.
   		LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));
   		while (readSection(reader)) { ; }
   		if (tc.isDebugEnabled()) Tr.debug(tc, "Finished reading manifest; found", new Integer(ddNames.size()));
   	} finally {
   		// The stream is closed here even when parsing throws, so callers must not reuse it.
   		is.close();
  		if (tc.isEntryEnabled()) Tr.exit(tc, "read");
   	}
   }

    	/**
	 * Reads fields from the current position of Reader until it has found
	 * one section in the file (terminated by an empty line or the end of 
	 * the file).  Will identify all attribute names that have a known 
	 * pattern: name Foo: Bar
	 *
	 * For all of the supported attribute sets, we make sure there is a
	 * "Name: <path>" and an "enterprise-bean: true", then we add the path
	 * to the list of DD paths we found.  Any manifest section with the
	 * same attribute given more than once is treated as an error, and
	 * an IOException is thrown.
	 *
	 * @param reader Buffered reader that is being used to read the 
	 *               Manifest's contents.
	 * @exception IOException Thrown if there is a problem reading the 
	 * extension text, or if the extension text is improperly formatted.
	 * Also thrown if the manifest is not formated as described above.
	 * @return boolean will be true if readSection did not return due to
	 * end of file condition.
	*/
    private  boolean readSection(LineNumberReader reader)
    throws IOException
    {
   	if (tc.isEntryEnabled()) Tr.entry(tc, "readSection");

   	String line = null;
	// Blank lines between sections are skipped; a null line means the stream has ended.
	do {
		try {
		    line = reader.readLine();
        	    if (line != null) {
			numOfUnixEOL++;
			numOfWin32EOL += 2;
			numOfChars -= line.length();
		    }
		} catch (EOFException e) {
			/* An EOF is accepted only when the characters read
			 * match the expected size of the file.
			 */
		    if ((numOfChars - numOfUnixEOL != 0) && 
			(numOfChars - numOfWin32EOL != 0))
				throw e;		
		    line = null;
		}
	}	  
	while (line != null && line.length() == 0);
	// The stream ended before any attribute line, so there is no further section.
	if (line == null ) {
		if (tc.isEntryEnabled()) Tr.exit(tc, "readSection: no more sections");
		return false;
	}

	// This table is fresh for every section, so attributes never carry over and duplicates are
	// judged per section only.
	Hashtable foundAttributes = new Hashtable();
	do {
		try {
		int i = line.indexOf(':');
		// A result below 1 means there is no colon, or the colon is first and the name would be
		// empty.
		if ( i < 1) {
			throw new IOException("Seperator missing in manifest file at line " + reader.getLineNumber());
		}
       	    	    String key = line.substring(0, i).trim().toLowerCase();
		    String value = new String();
		    // A line ending at the colon leaves the value empty rather than failing.
		    if (i < line.length() - 1) {
		    	value += line.substring(i+1).trim();
		    }
 		    /* read to the next line (end of string or starting 
	 	     * ' ' implies a line continuation to be added.  look for a
		     * line that starts with ' ', and if we find it add it to 
		     * the current '<name>: '.
		     */
		    do {
			    // This reads one line ahead. The first line not starting with a space stays in
			    // line: it is the next attribute of the outer loop, or an empty line ending the
			    // section.
			    line = reader.readLine();
        	    	    if (line != null) {
			    	numOfUnixEOL++;
			    	numOfWin32EOL += 2;
			    	numOfChars -= line.length(); 
			    }
			    if (line != null && line.length() > 0 && line.charAt(0) == ' ') {
			    	// Only the single leading space is dropped; the rest is appended untrimmed.
			    	value += line.substring(1);
			    }
		    } while (line != null && line.length() > 0 && line.charAt(0) == ' ');
	    	    // Only known attributes are stored, so a repeated unknown attribute is never
	    	    // reported as a duplicate.
	    	    if (foundAttributes.get(key) == null) {
		    	// knownAttributes hashtable only supports known EJ attrs.
		    	if (knownAttributes.get(key) != null) {
		   			foundAttributes.put(key, value);
		    	}
		    } else {
		    	throw new IOException("Duplicate attribute found in manifest file at line " + reader.getLineNumber());
		    }
		}
		catch (EOFException e) {
			/* An EOF is accepted only when the characters read
			 * match the expected size of the file.
			 */
		    if ((numOfChars - numOfUnixEOL != 0) && 
			(numOfChars - numOfWin32EOL != 0))
				throw e;		
		    line = null;
		}
		catch (StringIndexOutOfBoundsException is) {
			// Any out-of-range substring during parsing is reported as a malformed manifest.
			throw new IOException("Attribute name or value missing at line " + reader.getLineNumber());
		}
	} while (line != null && line.length() > 0);


	String Name = (String) foundAttributes.get("name");
	String isEB = (String) foundAttributes.get("enterprise-bean");

	if (Name != null) {
		// The value match ignores case, and the "name" key matches any case of "Name:".
		if (isEB != null && isEB.equalsIgnoreCase("true")) {
			if (tc.isDebugEnabled()) Tr.debug(tc, "Found deployment descriptor", Name);
			ddNames.addElement(Name);
		}
	}
	if (tc.isEntryEnabled()) Tr.exit(tc, "readSection", new Boolean(!(line == null)));
	// This returns false when the section ended at end of stream, which stops the loop in read.
	return !(line == null);
   }
}
