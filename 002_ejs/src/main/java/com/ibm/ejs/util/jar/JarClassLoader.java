package com.ibm.ejs.util.jar;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------------
// Class: JarClassLoader
//------------------------------------------------------------------------------

public class JarClassLoader extends ClassLoader 
{
	
	public void addZip (EJBZip zip)
	{
		addCPElement(zip);
	}
	
	public void addJar (EJBJar jar)
	{
		addCPElement(jar);
	}
	
	public void addDir (EJBDir dir)
	{
		addCPElement(dir);
	}
	
	void addCPElement (ClasspathElement elem)
	{
		elems.addElement(elem);
	}
	
	void removeCPElement ( ClasspathElement elem )
	{
		elems.removeElement(elem);
	}
	
	void removeAllCPElement ()
	{
	Enumeration elemList = elems.elements();
	while (elemList.hasMoreElements())
	 {
		 Object obj = elemList.nextElement();
		 if (obj instanceof EJBJar)
		 {
		 	try { ((EJBJar)obj).close(); } catch (Exception ex) {}
		 }
		 else if (obj instanceof EJBZip)
		 {
		 	try { ((EJBZip)obj).close(); } catch (Exception ex) {}
		 }
	 }
	 	elems.removeAllElements();
	}
	
	// search classPath for that element
	ClasspathElement isClasspathElementPresent (String jarElem)
	{
	for (int i=0; i < elems.size(); i++) 
	 {
		 String fileName = ((ClasspathElement)elems.elementAt(i)).getName();
		 if (fileName.compareTo(jarElem) == 0)
		 	return (ClasspathElement)elems.elementAt(i);		  
	 }
		 return null;
	}
	
	//--------------------------------------------------------------------------
    // protected loadClass
    //--------------------------------------------------------------------------
    
    protected synchronized Class loadClass(String name, boolean resolve) 
		throws ClassNotFoundException 
	{
	
		if (tc.isEntryEnabled()) Tr.entry(tc, "loadClass", new Object[] {name, new Boolean(resolve)});
		
		Class c = findLoadedClass(name);
	
		if (c == null) 
		{
	
	    	try {
    	    	c = findSystemClass(name);
			} catch (ClassNotFoundException e) 
			{
	    	
				byte classBytes[] = null;
				
				boolean elemIsFound = false;
				
	    		for (int i=0; (i<elems.size() && !elemIsFound); i++ ) 
				{
					try
					{
						// a failing element is skipped and the search goes on
						ClasspathElement cpElement = (ClasspathElement)elems.elementAt(i);
						Tr.event(tc, "Looking in: ", cpElement);
						classBytes = cpElement.getClassBytes(name);
						elemIsFound = (classBytes != null);
					} catch (Throwable th) {/*ignored*/}
				}
				if (classBytes == null) 
				{
					if (tc.isEntryEnabled()) Tr.exit(tc, "loadClass: Class not found");
					if (errorTrackingEnabled) {
						// put the class name in a hash table indexed by 
						// hex value of the thread's hash code.
						String key = Integer.toHexString
						(Thread.currentThread().hashCode());
						errorTrackingTable.put (key, name);
					}
					throw new ClassNotFoundException(name+" not found");
				}
	
				try {
		    		c = defineClass(name, classBytes, 0, classBytes.length);
				} catch (Exception ex) {
					if (tc.isEntryEnabled()) Tr.exit(tc, "loadClass: Could not load class:", ex);
					if (errorTrackingEnabled) {
						// put the class name in a hash table indexed by 
						// hex value of the thread's hash code.
						String key = Integer.toHexString
						(Thread.currentThread().hashCode());
						errorTrackingTable.put (key, name);
					}
					throw new ClassNotFoundException("Could not load class : " + 
					name + " : " + ex.toString());
				}
			}
		}
	
		if (resolve) 
		{
			try {
				resolveClass(c);
			} catch (LinkageError ex) {
				if (tc.isEntryEnabled()) Tr.exit(tc, "loadClass: Error resolving class "+name, ex);
				if (errorTrackingEnabled) {
					// put the class name in a hash table indexed by 
					// hex value of the thread's hash code.
					String key = Integer.toHexString
					(Thread.currentThread().hashCode());
					errorTrackingTable.put (key, name);
				}
				throw new ClassNotFoundException("Error resolving class: " + name + " " + ex);
			}
		}
	
		if (tc.isEntryEnabled()) Tr.exit(tc, "loadClass");
		return c;
    }
    
    //--------------------------------------------------------------------------
    // public getResourceAsStream
    //--------------------------------------------------------------------------
    
    public InputStream getResourceAsStream(String name) {
	if (tc.isEntryEnabled()) Tr.entry(tc, "getResourceAsStream", name);

	InputStream result = ClassLoader.getSystemResourceAsStream(name);

	if (result == null)
	{
	    boolean elemIsFound = false;

	    for (int i=0; (i<elems.size() && !elemIsFound); i++ ) 
		{
			try
			{
				ClasspathElement cpElement = (ClasspathElement)elems.elementAt(i);
				result = cpElement.getResourceStream(name);
				elemIsFound = (result != null);
			} catch (Throwable th) {/*ignored*/}
	    }
	}
	
	if (tc.isEntryEnabled()) Tr.exit(tc, "getResourceAsStream", result);

	// If getResourceAsStream is not able to find the resource in the vm's
	// class path, the caller may not report it as an error. Hence the caller
	// may not put the resource name in the error table.
	// For this case, put the resource name in a hash table indexed by 
	// hex value of the thread's hash code.
	if ((result == null) && errorTrackingEnabled)
	{
		String key = Integer.toHexString(Thread.currentThread().hashCode());
		errorTrackingTable.put (key, name);
	}
	return result;
    }

    //--------------------------------------------------------------------------
    // public enabledErrorTracking
    //--------------------------------------------------------------------------
    
    public void enabledErrorTracking() 
	{
		// Create the hash table.
		errorTrackingTable = new Hashtable(10);

		// Set flag to enabled
		errorTrackingEnabled = true;
    }

    //--------------------------------------------------------------------------
    // public getError
    //--------------------------------------------------------------------------

	public String getError()
	{
		if (errorTrackingEnabled == false)
			return null;
	
		String key = Integer.toHexString(Thread.currentThread().hashCode());

		return (String) errorTrackingTable.get(key);
	}

    //--------------------------------------------------------------------------
    // Private Fields
    //--------------------------------------------------------------------------

	private Hashtable errorTrackingTable;
	private volatile boolean errorTrackingEnabled = false;
	/** List of elements on the classpath. */
	private Vector elems = new Vector();
	
	//--------------------------------------------------------------------------
    // Private Trace
    //--------------------------------------------------------------------------

   private final static TraceComponent tc = Tr.register(JarClassLoader.class);

    //--------------------------------------------------------------------------
}
