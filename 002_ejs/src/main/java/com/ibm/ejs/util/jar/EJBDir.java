/*
 * Serves classes and resources from a directory tree as a classpath element. Each lookup turns a
 * name into a file under the directory through one helper, then reads it, opens it or makes a URL
 * of it.
 */
package com.ibm.ejs.util.jar;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

//------------------------------------------------------------------------------
// Class: EJBDir - a directory of classes and resources, the counterpart of
// EJBZip
//------------------------------------------------------------------------------

public class EJBDir implements ClasspathElement {

    public EJBDir(String dirName, ClassLoader cl) throws IOException
    {
	// A path that is missing or names a plain file is refused here with IOException.
	if (!new File(dirName).isDirectory())
	    throw new IOException(dirName + " is not a directory");
	this.dirName = dirName;
    }

    public byte[] getClassBytes(String className) throws IOException
    {
	if (tc.isEntryEnabled()) Tr.entry(tc, "getClassBytes", className);
	// For example, class p.Q becomes p/Q.class under the directory. A missing file, or a directory
	// of that name, yields null rather than an exception.
	File f = file(className.replace('.', '/') + ".class");
	byte[] result = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	if (tc.isEntryEnabled()) Tr.exit(tc, "getClassBytes");
	return result;
    }

    public URL getResource(String resourceName) throws IOException
    {
	File f = file(resourceName);
	// Unlike getResourceStream, a missing resource throws here instead of returning null.
	if (!f.isFile())
	    throw new IOException(resourceName + " not found in the directory");
	return f.toURI().toURL();
    }

    public InputStream getResourceStream(String resourceName) throws IOException
    {
	File f = file(resourceName);
	// The caller owns the returned stream.
	return f.isFile() ? new FileInputStream(f) : null;
    }

    private File file(String name)
    {
	// Names use '/' as in class paths; it becomes the platform separator before resolving.
	return new File(dirName, name.replace('/', File.separatorChar));
    }

    public String getName()
    {
	return dirName;
    }

    public String toString()
    {
	return "EJBDir[" + dirName + "]";
    }

    private String dirName;

    private final static TraceComponent tc = Tr.register(EJBDir.class);
}
