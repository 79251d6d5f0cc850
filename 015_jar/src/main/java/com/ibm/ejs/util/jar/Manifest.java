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
 * Parses manifest sections separated by blank lines. "name", "enterprise-bean" and "order" are
 * read per section. Every other attribute goes into one shared table, where a later section
 * overwrites an earlier value.
 */
public class Manifest 
{
	private Vector  ddNames			= new Vector();
    private Vector  orderedDDNames  = new Vector(); // used to maintain deployment descriptor order
    private Vector  ddOrder         = new Vector(); // read from order attribute

	// We don't want to maintain individual section.  Just a list
	// for non-global attributes would be sufficient for our use. 
	private static Hashtable knownAttributes	= new Hashtable(); // attribute names are case insensitive
	private Hashtable  globalAttributes = new Hashtable(); // attribute names are case insensitive
	
	private int  numOfChars;
	private int numOfUnixEOL 	= 0;
	private int numOfWin32EOL	= 0;


	private static final TraceComponent tc =
			Tr.register(Manifest.class);
	
	static{
		knownAttributes.put("name", "true");
		knownAttributes.put("enterprise-bean", "true");
		knownAttributes.put("order", "true");
	}

    
	/**
	 * Package protected constructor; reads the manifest from the
	 * given stream and closes it.
	 */
	Manifest(InputStream is)
		throws IOException
	{
		if(tc.isEntryEnabled()) Tr.entry(tc, "Manifest");
		try
		{
			read(is);
		}
		finally
		{
			if(tc.isEntryEnabled()) Tr.exit(tc, "Manifest");
		}
	}
	
	Manifest(InputStream is, int addr)
		throws IOException
	{
		if(tc.isEntryEnabled()) Tr.entry(tc, "Manifest");
		numOfChars	= addr;
		try
		{
			read(is);
		}
		finally
		{
			if(tc.isEntryEnabled()) Tr.exit(tc, "Manifest");
		}
	}
	
	public Enumeration descriptorNames()
    {
		return orderedDDNames.elements();
    }

    /**
     * Keys are stored in lowercase, so callers must pass lowercase names. Per-section attributes
     * are never found here.
     */
    public Object getAttribute(Object key)
    {
		return globalAttributes.get(key);
    }


    /**
     * Generate an ordered list of deloyment descriptors
     */
    private void order() {
        if( !ddOrder.isEmpty() ) {

            // If a zero is there then don't bother ordering
            if( ddOrder.contains("0") ) {
                orderedDDNames = (Vector)ddNames.clone();
                return;
            }

            //Note that the order list is not
            //necessarily in the correct order
            for( int i = 1; i <= ddNames.size(); i++ ) {
                int currentPos = ddOrder.indexOf( Integer.toString(i) );
                if( currentPos < 0 ) {
                    // Order values are not exactly 1..N, so keep the original order
                    orderedDDNames = (Vector)ddNames.clone();
                    return;
                }
                orderedDDNames.addElement( ddNames.elementAt(currentPos) );
            }
        }
    }
    
	private void read(InputStream is)
		throws IOException
	{
		if(tc.isEntryEnabled()) Tr.entry(tc, "read");

		try
		{
			LineNumberReader lnr	= new LineNumberReader(new InputStreamReader(is));

			while(readSection(lnr))
			{}	
			order();
			
			if(tc.isDebugEnabled()) Tr.debug(tc, "Finished reading manifest; found", new Integer(ddNames.size()));
		}
		finally
		{
			// Closed even when parsing throws.
			is.close();
			if(tc.isEntryEnabled()) Tr.exit(tc, "read");
		}
	}

	private boolean readSection(LineNumberReader lnr)
		throws IOException
	{
		if(tc.isEntryEnabled()) Tr.entry(tc, "readSection");

		String line						= null;
		String name	    				= null;
		String enterprise				= null;
        String order                    = null;
        
		Hashtable entryAttributes		= new Hashtable();	// attribute names are case insensitive

		// Skips blank lines before a section; null means end of file.
		while(true)
		{
			try
			{
				line	= lnr.readLine();
			}
			catch(EOFException ex)
			{
				throw ex;
			}
			
			//Only break from first section infinite while loop
			//if we've reached the end of this section.
			if(line == null || line.length() > 0)
				break;
		}

		//Ugh, we've reached the end of the file.
		//No more sections to go.
		if(line == null)
		{
			if(tc.isEntryEnabled()) Tr.exit(tc, "readSection: no more sections");
			return false;
		}

		while(true)
		{
			int colon	= line.indexOf(':');
			
			// A missing colon, or one in first position, means there is no attribute name.
			if(colon < 1)
				throw new IOException("Seperator missing in manifest file at line " + lnr.getLineNumber());

			String attrname;
			String attrvalue;

			try
			{
				// Names are lowercased for case-insensitive lookup; values keep their case.
				attrname				= line.substring(0, colon).trim().toLowerCase();
				attrvalue				= new String();

				if(colon < (line.length() - 1))
					attrvalue			= attrvalue +  line.substring(colon + 1).trim();

				// The read-ahead line becomes the next attribute line if it is not a continuation.
				line					= lnr.readLine(); // Need to read ahead to check for continuation lines.

				// Handling continuation lines
				while(line != null && line.length() > 0 && line.charAt(0) == ' ')
				{
					// Exactly one leading space is dropped, so "Name: foo/Ba" plus " r.xml" gives
					// "foo/Bar.xml".
					attrvalue	= attrvalue + line.substring(1);
					line		= lnr.readLine();
				}				
				
			}
			catch(EOFException ex)
			{
				throw ex;
			}
			catch(StringIndexOutOfBoundsException sioobe)
			{
				throw new IOException("Attribute name or value missing at line " + lnr.getLineNumber());
			}
			

			//Duplicate check
			if( entryAttributes.get(attrname) != null )
				throw new IOException("Duplicate attribute found in manifest file at line " + lnr.getLineNumber());
			
			// If not a known attribute, it might be a global attribute
			if( knownAttributes.get(attrname) == null )
				globalAttributes.put(attrname, attrvalue);
			else
				entryAttributes.put(attrname, attrvalue);
			
			//Are we near the end of this section?
			if(line == null || line.length() <= 0)
				break;
		}

		name		= (String)(entryAttributes.get("name"));
		enterprise	= (String)(entryAttributes.get("enterprise-bean"));
		order	    = (String)(entryAttributes.get("order"));

		// A descriptor needs a name and enterprise-bean equal to "true", ignoring case.
		if(name != null && enterprise != null && enterprise.equalsIgnoreCase("true"))
        {
			if(tc.isDebugEnabled())
                Tr.debug(tc, "Found deployment descriptor", name);

            ddNames.addElement(name);

            // ddOrder index i must pair with ddNames index i.
            if( order != null ) {
                ddOrder.addElement(order);
            }
            else {
                // placeholder so the order vector stays in sync with the name vector
                ddOrder.addElement("0");
            }
        }

		if(tc.isEntryEnabled()) Tr.exit(tc, "readSection", new Boolean(line != null));
		// False only once end of file ends this section, which stops the loop in read.
		return line != null;
	}
}
