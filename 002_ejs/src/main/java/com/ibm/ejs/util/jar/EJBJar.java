/*
 * Opens a jar as a zip file, reads its manifest, and deserializes each deployment descriptor that
 * the manifest names. Loaded descriptors are indexed two ways: by bean home name for lookup, and
 * in load order for enumeration. The one-argument constructor loads the manifest, adds the jar to
 * its JarClassLoader, then loads the descriptors. If that fails, it removes the jar from the
 * loader and closes it before rethrowing. The two-argument constructor loads only the manifest, so
 * descriptors exist only after a caller invokes loadDeploymentDescriptors. isFullyDeployed checks
 * the loaded descriptors against generated class files inside the jar.
 */
package com.ibm.ejs.util.jar;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.PortableDeploymentDescriptor;
import com.ibm.ivj.ejb.tools.codeGenerator.EJBGenRemoteSession;
import com.ibm.ivj.ejb.tools.codeGenerator.EJBGenerator;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

import javax.ejb.deployment.DeploymentDescriptor;

//------------------------------------------------------------------------------
// Class: EJBJar
//------------------------------------------------------------------------------

public class EJBJar extends EJBZip {
    //--------------------------------------------------------------------------
    // public EJBJar
    //--------------------------------------------------------------------------

    public EJBJar(String fileName) 
	throws IOException, ClassNotFoundException 
    {
	super(fileName);
	
	// The manifest must be loaded first, because loadDeploymentDescriptors takes the descriptor
	// names from it.
	try {
	    loadManifest();
	    // The jar is added before descriptors are read, so a lookup through this JarClassLoader
	    // during descriptor loading also searches this jar's entries.
	    if (classLoader instanceof JarClassLoader)
		((JarClassLoader) classLoader).addCPElement(this);
	    loadDeploymentDescriptors();
	} catch (IOException ioEx) {
	    // Undo the registration so the loader's search list does not keep a jar that is about to
	    // be closed.
	    if (classLoader instanceof JarClassLoader)
		((JarClassLoader) classLoader).removeCPElement(this);
	    close();
	    throw ioEx;
	} catch (ClassNotFoundException cnfEx) {
	    if (classLoader instanceof JarClassLoader)
		((JarClassLoader) classLoader).removeCPElement(this);
	    close();
	    throw cnfEx;
	}
    }
    
    //--------------------------------------------------------------------------
    // public EJBJar
    //--------------------------------------------------------------------------

    public EJBJar(String fileName, ClassLoader cl) 
	throws IOException, ClassNotFoundException 
    {
	// The caller's loader is kept, but the jar is not added to it and no descriptors are loaded;
	// the descriptor collections stay empty until loadDeploymentDescriptors runs.
	super(fileName, cl);
	
	try {
	    loadManifest();
	} catch (IOException ioEx) {
	    close();
	    throw ioEx;
	}
    }
    
    //--------------------------------------------------------------------------
    // public isFullyDeployed
    //--------------------------------------------------------------------------

    public boolean isFullyDeployed() {
	// Returns true when no descriptors are loaded. Otherwise it stops at the first bean whose
	// generated remote implementation class is not found, and returns false.
	if (tc.isEntryEnabled()) Tr.entry(tc, "isFullyDeployed");
	PortableDeploymentDescriptor pdd;
	String className, remoteInterfaceName, remoteInterfaceImplName;
	boolean deployed = true;
	Enumeration ddEnum = getDeploymentDescriptors();
	while (deployed && ddEnum.hasMoreElements()) {
	    pdd = (PortableDeploymentDescriptor)ddEnum.nextElement();
	    className = pdd.getEnterpriseBeanClassName();
	    remoteInterfaceName = pdd.getRemoteInterfaceClassName();
	    if (tc.isDebugEnabled()) Tr.debug(tc, "remoteInterfaceName: " + remoteInterfaceName);
	    // The first candidate combines the package string that EJBGenerator derives from the bean
	    // class name with the EJS class name for the remote interface. If those are a.b and X, the
	    // candidate is a.b.X.
	    remoteInterfaceImplName = EJBGenerator.getPackageName(className) + "." + 
		EJBGenRemoteSession.getEJSClassName(remoteInterfaceName);
	    if (tc.isDebugEnabled()) Tr.debug(tc, "remoteInterfaceImplName: " + remoteInterfaceImplName);
	    // Zip entry names use '/' separators, so a.b.X becomes the entry path a/b/X.class.
	    remoteInterfaceImplName = remoteInterfaceImplName.replace('.', '/');
	    remoteInterfaceImplName += ".class";
	    if (tc.isDebugEnabled()) Tr.debug(tc, "remoteInterfaceImplPathName: " + remoteInterfaceImplName);
	    deployed = getEntry(remoteInterfaceImplName) != null;
	    // Fallback: look for the same generated class name in the package derived from the remote
	    // interface name instead of the bean class name.
	    if (deployed == false) {
		remoteInterfaceImplName = EJBGenerator.getPackageName(remoteInterfaceName) + "." + 
		    EJBGenRemoteSession.getEJSClassName(remoteInterfaceName);
		remoteInterfaceImplName = remoteInterfaceImplName.replace('.', '/');
		remoteInterfaceImplName += ".class";
		if (tc.isDebugEnabled()) Tr.debug(tc, "remoteInterfaceImplPathName: " + remoteInterfaceImplName);
		deployed = getEntry(remoteInterfaceImplName) != null;
	    }
	    if (tc.isDebugEnabled()) Tr.debug(tc, className + " is deployed: " + new Boolean(deployed));
	}
	if (tc.isEntryEnabled()) Tr.exit(tc, "isFullyDeployed: " + new Boolean(deployed));
	return deployed;
    }

    
    //--------------------------------------------------------------------------
    // public loadDeploymentDescriptors
    //--------------------------------------------------------------------------

    public void loadDeploymentDescriptors() 
	throws IOException, ClassNotFoundException 
    {
	// Requires the manifest to be loaded, which both constructors do before returning. If any
	// descriptor fails, the jar is closed and the exception rethrown, leaving the jar unusable.
	if (tc.isEntryEnabled()) Tr.entry(tc, "loadDeploymentDescriptors");
	
	try {
	    Enumeration e = manifest.descriptorNames();
	    // A manifest that names no descriptors loads nothing and leaves both collections empty.
	    if (e.hasMoreElements())
		loadDeploymentDescriptors(e);
	} catch (IOException ioEx) {
	    close();
	    if (tc.isEntryEnabled()) Tr.exit(tc, "loadDeploymentDescriptors");
	    throw ioEx;
	} catch (ClassNotFoundException cnfEx) {
	    close();
	    if (tc.isEntryEnabled()) Tr.exit(tc, "loadDeploymentDescriptors");
	    throw cnfEx;
	}
	if (tc.isEntryEnabled()) Tr.exit(tc, "loadDeploymentDescriptors");
    }
    
    //--------------------------------------------------------------------------
    // private loadDeploymentDescriptors
    //--------------------------------------------------------------------------

    private void loadDeploymentDescriptors(Enumeration e) 
	throws IOException, ClassNotFoundException 
    {
	// Names whose entry is absent are skipped silently. The first descriptor that fails aborts the
	// rest, but descriptors loaded before it stay in both collections.
	if (tc.isEntryEnabled()) Tr.entry(tc, "loadDeploymentDescriptors(Enumeration)");
	DeploymentDescriptor dd;
	while (e.hasMoreElements()) {
	    String ddName = (String) e.nextElement();
	    if (tc.isDebugEnabled()) Tr.debug(tc, "Instantiating " + ddName);
	    
	    InputStream ddStream = null;
	    try {
		ddStream = getResourceStream(ddName);
		if (ddStream != null) {
		    // The object stream is built over this jar's classLoader so the descriptor's classes
		    // are resolved through it.
		    ObjectInputStream ois = new ObjectInputStream(ddStream, classLoader);
		    dd = (DeploymentDescriptor) ois.readObject();
		    PortableDeploymentDescriptor pdd = new PortableDeploymentDescriptor(dd, classLoader);
		    // The key is the string form of the bean home name. If two descriptors share a home
		    // name, the later one replaces the earlier in the map, but both remain in
		    // orderedDescriptors.
		    descriptorsByHomeName.put(dd.getBeanHomeName().toString(), pdd);
		    orderedDescriptors.addElement(pdd);
		}
	    } catch (ClassNotFoundException exc) {
		if (tc.isEntryEnabled()) Tr.exit(tc, "loadDeploymentDescriptors: Cannot instantiate deployment descriptor: " + ddName, exc);
		throw exc;
	    } catch (IOException exc) {
		if (tc.isEntryEnabled()) Tr.exit(tc, "loadDeploymentDescriptors: Cannot instantiate deployment descriptor: " + ddName, exc);
		throw exc;
	    } finally {
		// The stream for each descriptor is closed whether deserializing it succeeded or failed.
		if (ddStream != null)
		    ddStream.close();
	    }
	}
	if (tc.isEntryEnabled()) Tr.exit(tc, "loadDeploymentDescriptors(Enumeration)");
    }
    
    //--------------------------------------------------------------------------
    // private loadManifest
    //--------------------------------------------------------------------------

    private void loadManifest() throws IOException {
	// Either sets manifest or throws, so a constructed EJBJar always has a manifest.
	if (tc.isEntryEnabled()) Tr.entry(tc, "loadManifest");
	
	InputStream manifestStream = null;
	try {
	    ZipEntry manifestEntry = getEntry(MANIFEST_FILE_NAME);
	    if (manifestEntry == null)
		manifestEntry = getEntry("/" + MANIFEST_FILE_NAME);
	    if (manifestEntry == null) {
		// EOFException is an IOException, so the catch below also logs and rethrows this case.
		throw new EOFException("No manifest found in " + fileName);
	    }
	    manifestStream = getInputStream(manifestEntry);
	    // The entry size is passed as an int; ZipEntry.getSize reports -1 when the size is
	    // unknown.
	    manifest = new Manifest(manifestStream, (int) manifestEntry.getSize());

	} catch (IOException ioEx) {
	    Tr.uncondEvent(tc, "Cannot load a manifest file: {0} {1}", 
			   new Object[] {fileName, ioEx});
	    if (tc.isEntryEnabled()) Tr.exit(tc, "loadManifest");
	    throw ioEx;
	} finally {
	    if (manifestStream != null)
		manifestStream.close();
	}
	if (tc.isEntryEnabled()) Tr.exit(tc, "loadManifest");
    }
    
    //--------------------------------------------------------------------------
    // public getDescriptorForHome
    //--------------------------------------------------------------------------

    public PortableDeploymentDescriptor getDescriptorForHome(String homeName) {
	// Returns null when no loaded descriptor has this home name.
	return (PortableDeploymentDescriptor) 
	    (descriptorsByHomeName.get(homeName));
    }
    

    //--------------------------------------------------------------------------
    // public getBeanHomeNames
    //--------------------------------------------------------------------------

    public Enumeration getBeanHomeNames() {
	// Hashtable keys come in no defined order; use getDeploymentDescriptors when manifest order
	// matters.
	return descriptorsByHomeName.keys();
    }


    //--------------------------------------------------------------------------
    // public getDeploymentDescriptors
    //--------------------------------------------------------------------------
    public Enumeration getDeploymentDescriptors() {
	// Yields descriptors in the order the manifest listed them, including ones whose home name was
	// later overwritten in the map.
	return orderedDescriptors.elements();
    }

    //--------------------------------------------------------------------------
    // public getManifest
    //--------------------------------------------------------------------------
    
    public Manifest getManifest() {
	return manifest;
    }

    
    //--------------------------------------------------------------------------
    // public toString
    //--------------------------------------------------------------------------

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("EJBJar[").append(fileName).append("]");
	return sb.toString();
    }
    
    
    //--------------------------------------------------------------------------
    // Private Fields
    //--------------------------------------------------------------------------

    private Manifest manifest;
    /**
     * Home name string to PortableDeploymentDescriptor.
     */
    private Hashtable descriptorsByHomeName = new Hashtable();
    /**
     * PortableDeploymentDescriptors in load order.
     */
    private Vector orderedDescriptors = new Vector();

    //--------------------------------------------------------------------------
    // Private Constants
    //--------------------------------------------------------------------------

    private final static String MANIFEST_FILE_NAME = "META-INF/MANIFEST.MF";

    //--------------------------------------------------------------------------
    // Private Trace
    //--------------------------------------------------------------------------

   private final static TraceComponent tc = Tr.register(EJBJar.class);

    //--------------------------------------------------------------------------
    
}

//------------------------------------------------------------------------------
