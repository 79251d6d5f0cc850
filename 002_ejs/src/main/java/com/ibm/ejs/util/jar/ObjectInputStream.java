package com.ibm.ejs.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

//------------------------------------------------------------------------------
// Class: ObjectInputStream - resolves the classes of the objects it reads
// through the given class loader
//------------------------------------------------------------------------------

public class ObjectInputStream extends java.io.ObjectInputStream {

    public ObjectInputStream(InputStream in, ClassLoader cl)
	throws IOException, StreamCorruptedException
    {
	super(in);
	classLoader = cl;
    }

    protected Class resolveClass(ObjectStreamClass desc)
	throws IOException, ClassNotFoundException
    {
	try {
	    return Class.forName(desc.getName(), false, classLoader);
	} catch (ClassNotFoundException ex) {
	    // primitive types and arrays of them
	    return super.resolveClass(desc);
	}
    }

    private ClassLoader classLoader;
}
