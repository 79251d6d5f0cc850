package com.ibm.ejs.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

//------------------------------------------------------------------------------
// Interface: ClasspathElement - one zip, jar or directory of a JarClassLoader
//------------------------------------------------------------------------------

public interface ClasspathElement {

    public String getName();

    // the bytes of the named class, or null if this element does not hold it
    public byte[] getClassBytes(String className) throws IOException;

    // a stream on the named resource, or null if this element does not hold it
    public InputStream getResourceStream(String resourceName) throws IOException;

    public URL getResource(String resourceName) throws IOException;
}
