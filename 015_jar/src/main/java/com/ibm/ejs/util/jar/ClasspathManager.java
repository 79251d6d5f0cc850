/*
 * Builds up a class loader from path strings: each element of a path-separator list is wrapped as
 * a zip, jar or directory element and registered with one JarClassLoader, while a string records
 * the paths accepted so far. Jars also pull in the jars named in their manifest class-path
 * attribute, recursively through addJarFile. Elements the loader already holds are skipped, and an
 * element whose setup fails is removed from the loader again. Methods that change state are
 * synchronized on the manager.
 */
package com.ibm.ejs.util.jar;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.StrUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

public class ClasspathManager
{
	private JarClassLoader cl;
	/**
	 * Accepted paths joined by File.pathSeparatorChar; getClasspath returns its current text.
	 */
	private StringBuffer cp = new StringBuffer();

	private static final TraceComponent tc =
			Tr.register(ClasspathManager.class);

	public ClasspathManager() {
		cl	= new JarClassLoader(); 
	}

	public ClasspathManager(JarClassLoader cl) {
		this.cl	= cl;
	}

	public synchronized void addComponents(String path)
	{
		if(tc.isEntryEnabled()) Tr.entry(tc, "addPath: ", path);
		
		if(path == null || path.length() == 0)
		{
			if(tc.isEntryEnabled()) Tr.exit(tc, "addPath");
			return;
		}
		
		StringBuffer buffer		= new StringBuffer();
		String[] elements		= StrUtils.split(path, File.pathSeparatorChar);
		for(int i = 0; i < elements.length; i++)
		{			
			ClasspathElement cpe	= null;
			// A non-null result means the element is already registered, so it is neither reloaded
			// nor added to the classpath string again.
			if(cl.isClasspathElementPresent(elements[i]) == null) 
			{
				try
				{
					if(elements[i].endsWith(".zip")) 
					{                    
						cpe	= new EJBZip(elements[i], cl);
						cl.addCPElement(cpe);
					}
					else if (elements[i].endsWith(".jar")) 	
					{
						try
						{
							cpe = new EJBJar(elements[i], cl);
							cl.addCPElement(cpe);
							
							// The class-path value is a space-separated list of jar names relative
							// to this jar's own directory.
							String classPathString = (String)(((EJBJar)cpe).getManifest().getAttribute("class-path"));
                            
							if(classPathString!=null) {
								StringTokenizer eachJar = new StringTokenizer(classPathString, " ");
								// Keeps everything up to and including the last separator, so
								// "/a/lib/x.jar" gives "/a/lib/"; a name with no separator gives
								// index -1+1 = 0 and an empty prefix.
								String libDir =
										elements[i].substring(0, 
																													 elements[i].lastIndexOf(File.separatorChar)+1);
								while(eachJar.hasMoreTokens()) {
									addJarFile(libDir+eachJar.nextToken());
								}    
							}
							
							((EJBJar)(cpe)).loadDeploymentDescriptors();
						}
						catch (Exception e)
						{
							//Person might have the .jar extension but it actually could be just a zip.
							if(cpe != null)
							{
								// On any failure the partly registered jar is dropped and the file
								// is retried as a plain zip; if that also throws, the outer catch
								// handles it.
								cl.removeCPElement(cpe);
								cpe	= null;
							}
	
							cpe	= new EJBZip(elements[i], cl);
							cl.addCPElement(cpe);

						}
					}
					
					else   
					{                
						cpe	= new EJBDir(elements[i], cl);
						cl.addCPElement(cpe);
					}
					
					//If we have encountered no problems
					//adding this class path element, add
					//in to the component classpath string.
					//Make sure what we add is ordered.
						
					if(buffer.length() != 0)
						buffer.append(File.pathSeparatorChar);
					buffer.append(elements[i]);
					
				}					
				catch(Throwable ex)
				{
					if(cpe != null)
						cl.removeCPElement(cpe);
		
					if(tc.isDebugEnabled())
						Tr.debug(tc, "Got exception while processing "+elements[i], ex);
				}
			}
		}


		// The elements accepted in this call are appended as one block, after a separator only if
		// cp already holds something.
		if (buffer.length() != 0)
		{
			if(cp.length() > 0)
				cp.append(File.pathSeparatorChar);
			cp.append(buffer);
		}
		
		if(tc.isEntryEnabled()) Tr.exit(tc, "addPath");
	}

	public synchronized EJBJar addJarFile(String libJar) throws IOException, ClassNotFoundException
	{
		EJBJar result	= null;	

			
		// The jar is registered before its manifest is followed, so a class-path cycle finds it
		// here and stops recursing.
		result	= (EJBJar) cl.isClasspathElementPresent(libJar);
		if(result != null) 
			return result;

		try
		{
			result	= new EJBJar(libJar, cl);
			cl.addCPElement(result);
			
			String classPathString = (String)result.getManifest().getAttribute("class-path");
				
			if(classPathString!=null) {
				StringTokenizer eachJar = new StringTokenizer(classPathString, " ");
				String libDir =
							libJar.substring(0, 
									libJar.lastIndexOf(File.separatorChar)+1);
				while(eachJar.hasMoreTokens()) {
					addJarFile(libDir+eachJar.nextToken());
				}    
			}
			result.loadDeploymentDescriptors();

			
			// The jar's path is appended only after its manifest dependencies have been added, so
			// they come before it in the classpath string.
			if(cp.length() > 0)
				cp.append(File.pathSeparatorChar+libJar);
			else
				cp.append(libJar);
				
		}
		catch (ZipException ze)
		{
			if(result != null)
				cl.removeCPElement(result);
			// The ZipException is replaced by a new one that names the file.
			throw new ZipException("error in opening the zip file "+libJar);
		}
		catch (IOException ioe)
		{
			cl.removeCPElement(result);		
			throw ioe;
		}
		catch (ClassNotFoundException cnfe)
		{
			cl.removeCPElement(result);		
			throw cnfe;
		}
				
		return result;
	}

	public synchronized void deleteComponents()
	{
		cl.removeAllCPElement();
	}

	public ClassLoader getClassLoader()
	{
		return cl;
	}
	
	public String getClasspath()
	{
		return cp.toString();
	}
}
