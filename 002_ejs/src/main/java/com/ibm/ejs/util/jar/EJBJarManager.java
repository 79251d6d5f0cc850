/*
 * Holds one process-wide instance that owns a single JarClassLoader and a ClasspathManager built
 * over that same loader. Jar, directory and classpath requests are forwarded to that manager.
 * initialize must run once before get returns anything but null, and a second call throws. Object
 * streams created here resolve classes through the shared loader, so they can see classes from the
 * jars and directories added through the manager.
 */
package com.ibm.ejs.util.jar;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

//------------------------------------------------------------------------------
// Class: EJBJarManager
//------------------------------------------------------------------------------

public class EJBJarManager {
    
    //--------------------------------------------------------------------------
    // Instance Lifecycle
    //--------------------------------------------------------------------------
    
    private EJBJarManager(boolean useJarClassLoader) {
	if (tc.isEntryEnabled()) Tr.entry(tc, "EJBJarManager");
	classLoader = new JarClassLoader();
	// The manager receives the very loader this object exposes through getClassLoader, so both
	// share one classpath.
	classpathManager = new ClasspathManager(classLoader);
	if (tc.isEntryEnabled()) Tr.exit(tc, "EJBJarManager");
    }
    
    //--------------------------------------------------------------------------
    // public initialize
    //--------------------------------------------------------------------------
    
    public static synchronized void initialize(boolean useJarClassLoader) {
	// Class-level synchronization ensures concurrent initialize calls create at most one instance;
	// every call after the first throws.
	if (instance == null) {
	    instance = new EJBJarManager(useJarClassLoader);
	} else {
	    throw new RuntimeException("EJBJarManager already initialized");
	}
    }

    
    //--------------------------------------------------------------------------
    // public addJarFile
    //--------------------------------------------------------------------------
    
    public synchronized EJBJar addJarFile(String fileName) 
	throws IOException, ClassNotFoundException {
	// Synchronized on this manager, so concurrent addJarFile calls reach the ClasspathManager one
	// at a time.
	return classpathManager.addJarFile(fileName);
    }

    //--------------------------------------------------------------------------------------------------
    // addComponents
    //--------------------------------------------------------------------------------------------------

    public void addComponents(String directory) 
		throws IOException, ClassNotFoundException {
		classpathManager.addComponents(directory);
    }

    //--------------------------------------------------------------------------
    // public getObjectInputStream
    //--------------------------------------------------------------------------

    public ObjectInputStream getObjectInputStream(InputStream in) 
	throws IOException, StreamCorruptedException {
	// Uses this package's ObjectInputStream with the shared loader, so classes in the stream are
	// looked up through the jars added to this manager.
	return new ObjectInputStream(in, classLoader);
    }

	//--------------------------------------------------------------------------
    // public getClasspath
    //--------------------------------------------------------------------------
	
	public String getClasspath() {
		return classpathManager.getClasspath();
	}
	

    //--------------------------------------------------------------------------
    // public getClassLoader
    //--------------------------------------------------------------------------

    public ClassLoader getClassLoader() {
	return classLoader;
    }
    

    //--------------------------------------------------------------------------
    // public get - return the singleton instance of this class
    //--------------------------------------------------------------------------
    
    public static EJBJarManager get() {
	// Returns null until initialize has been called.
	return instance;
    }

    //--------------------------------------------------------------------------
    // Private Fields
    //--------------------------------------------------------------------------
    
	private JarClassLoader classLoader;
	private ClasspathManager classpathManager;
    /**
     * Set once by initialize and never reset.
     */
    private static EJBJarManager instance;

    //--------------------------------------------------------------------------
    // Private Trace
    //--------------------------------------------------------------------------
    
    private final static TraceComponent tc = Tr.register(EJBJarManager.class);

    //--------------------------------------------------------------------------
    // Private PlaceboClassLoader class
    //--------------------------------------------------------------------------

    static class PlaceboClassLoader extends ClassLoader {
	private EJBJarManager manager;

	/**
	 * Ignores resolve and any managed jars; every class comes from the system class path.
	 */
	protected Class loadClass(String name, boolean resolve) 
	    throws ClassNotFoundException {
	    return findSystemClass(name);
	}

	PlaceboClassLoader(EJBJarManager ejbJarManager) {
	    super();
	    manager = ejbJarManager;
	}
    }


    //--------------------------------------------------------------------------
}
