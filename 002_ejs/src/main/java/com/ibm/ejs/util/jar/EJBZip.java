/*
 * Extends ZipFile to serve class bytes, resource URLs and resource streams out of an archive, as a
 * ClasspathElement that a class loader searches. The one-argument constructor creates a fresh
 * JarClassLoader, and the two-argument one keeps a loader supplied by the caller. Either loader is
 * stored in the protected classLoader field for subclasses such as EJBJar. getName returns the
 * path exactly as passed in, and toString, getResource and subclass messages all build on it.
 */
package com.ibm.ejs.util.jar;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//------------------------------------------------------------------------------
// Class: EJBZip
//------------------------------------------------------------------------------

public class EJBZip extends ZipFile implements ClasspathElement {
    //--------------------------------------------------------------------------
    // public EJBZip
    //--------------------------------------------------------------------------

    public EJBZip(String fileName) 
	throws IOException, ClassNotFoundException 
    {
	// ZipFile opens the archive here; if it cannot, IOException propagates before any field is
	// set.
	super(fileName);
	this.fileName = fileName;
	// Each zip gets its own new loader; this constructor does not add the zip to that loader's
	// search list.
	this.classLoader = new JarClassLoader();
    }
    
    //--------------------------------------------------------------------------
    // public EJBZip
    //--------------------------------------------------------------------------

    public EJBZip(String fileName, ClassLoader cl) 
	throws IOException, ClassNotFoundException 
    {
	super(fileName);
	this.fileName = fileName;
	this.classLoader = cl;
    }

    //--------------------------------------------------------------------------
	// public getClassBytes
	//--------------------------------------------------------------------------
	public byte[] getClassBytes(String className) throws IOException
	{
		// Returns null when the archive has no entry for the class, or when the stream ends before
		// the entry's full size is read.
		if (tc.isEntryEnabled()) Tr.entry(tc, "getClassBytes", className);

        InputStream in = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] retValue = null;
	
		try 
		{
			// Maps a class name to an entry path; for example a.b.C becomes a/b/C.class.
			String classFileName = className.replace('.', '/');
			classFileName = classFileName + ".class";

			ZipEntry classEntry = getEntry(classFileName);

			if (classEntry == null) {
				return null;
			}

			in = getInputStream(classEntry);

			int offset = 0;
			int len = 0;
			int read = (int)classEntry.getSize();
			byte[] classBytes = new byte[read];

			// A single read may return fewer bytes than requested, so it loops, advancing offset
			// and shrinking read, until all bytes arrive or the stream ends. For a 100-byte entry
			// read as 60 then 40, read goes 100, 40, 0.
			while(read > 0 && (len = in.read(classBytes, offset, read)) != -1)
			{
				offset += len;
				read -= len;
			}
	
			// read is still above zero only if the stream ended early; in that case the partial
			// bytes are dropped and null is returned.
			if (read == 0)
			{
				retValue = classBytes;
			}
		} catch (IOException ioex) {
			if (tc.isEntryEnabled()) Tr.exit(tc, "getClassBytes", ioex);
			throw ioex;
		}
        finally {
            // The entry stream is closed on both the success and the failure path.
            if (in != null)
                in.close();
        }
	
		if (tc.isEntryEnabled()) Tr.exit(tc, "getClassBytes");
		return retValue;
	
	}

	//--------------------------------------------------------------------------
	// public getResource
	//--------------------------------------------------------------------------
	public URL getResource(String resourceName) throws IOException
	{
		// Unlike getResourceStream, a missing entry raises IOException instead of returning null.
		if (tc.isEntryEnabled()) Tr.entry(tc, "getResource", resourceName);
	
		URL result;

		ZipEntry entry = getEntry(resourceName);
		if (entry == null)
			throw new IOException(resourceName + " not found in the zip file");

		// Builds a jar: URL from the stored path, with platform separators turned into '/'. For
		// path lib\x.jar on Windows and entry a/b.txt, the result is jar:file:lib/x.jar!/a/b.txt.
		result = new URL("jar:file:"+getName().replace(File.separatorChar, '/')+"!/"+entry.getName());
	
		if (tc.isEntryEnabled()) Tr.exit(tc, "getResource");
		return result;
	}

	//--------------------------------------------------------------------------
	// public getResourceStream
	//--------------------------------------------------------------------------
	public InputStream getResourceStream(String resourceName) throws IOException
	{
		if (tc.isEntryEnabled()) Tr.entry(tc, "getResourceStream", resourceName);
	
				InputStream result;
				ZipEntry entry = getEntry(resourceName);
				// Returns null for a missing entry; the caller owns the returned stream and must
				// close it.
				result = (entry != null ? getInputStream(entry) : null);
	
				if (tc.isEntryEnabled()) Tr.exit(tc, "getResourceStream");
				return result;
	}

    //--------------------------------------------------------------------------
    // public toString
    //--------------------------------------------------------------------------

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("EJBZip[").append(fileName).append("]");
	return sb.toString();
    }
    
    //--------------------------------------------------------------------------
	// public getName
	//--------------------------------------------------------------------------
	public String getName() 
	{
		// Returns the path as given to the constructor, not a normalized form.
		return fileName;
	}
	

    //--------------------------------------------------------------------------
    // Protected Fields
    //--------------------------------------------------------------------------

    protected String fileName;
    /**
     * Loader that classes from this archive are loaded with, set by the constructor in use.
     */
    protected ClassLoader classLoader;
    
    private final static TraceComponent tc;
    static { tc = Tr.register(EJBZip.class); }
       
    //--------------------------------------------------------------------------

}

//------------------------------------------------------------------------------
