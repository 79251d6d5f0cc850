package com.ibm.ejs.container.passivator;

import com.ibm.debug.olt.ivbtrjrt.OLT;
import com.ibm.ejs.EJSException;
import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.container.SessionBeanO;
import com.ibm.ejs.container.StatefulBeanO;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.util.Uuid;

import java.io.File;
import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.SessionBean;

/**
  * StatefulPassivator is responsible for the passivation of EnterpriseBeans.
  * These passivated beans are persisted to disk in the form of serialized objects.
  * We do this by using the java.io.*Stream classes.
  *
  * @see Serializer
  * @see java.io.FileOutputStream
  * @see java.io.ObjectOutputStream
  * @see java.util.zip.GZIPOutputStream
  * @see Uuid
  */
public
class StatefulPassivator
    implements EJSPassivator
{

    // Store the bean id and the file name in that structure
    private Hashtable beanStore;
    /**
     * A single Serializer is shared by all calls; passivate and activate are synchronized, so it
     * is used by one thread at a time.
     */
    private Serializer ser;
    private String passDir;

    private static final TraceComponent tc = 
        Tr.register(StatefulPassivator.class);


    /**
      * Construct a StatefulPassivator...
      *
      * @param  passivationDirectory specifies location to place passivation files
      *
      */
    public
    StatefulPassivator(String passivationDirectory) {
        Tr.entry(tc, "StatefulPassivator");
        Tr.debug(tc, "passivationDir : " + passivationDirectory);
	beanStore = new Hashtable();
        ser = new Serializer();
        passDir = passivationDirectory;
        // createPassDir may set passDir to null, and getFileName then places files in the current
        // directory.
        createPassDir();
        Tr.exit(tc, "StatefulPassivator");
    }

    /**
      * StatefulPassivator handles all of the functionality of passivating
      * a bean. The bean's information is passed to the serialization class
      * which handles all of the particulars of writting the bean out
      * to disk.
      *
      * @param  obj the bean object to be passivated
      *
      * @exception  EJSException wraps IOException
      */
    public synchronized
    void passivate(Object obj) throws EJSException {
        Tr.entry(tc, "passivate");
        Tr.debug(tc, "obj: " + obj.toString());

	// The object must be a StatefulBeanO. A removed bean is not written and gets no beanStore
	// entry, so a later activate for it throws NoSuchObjectException.
	StatefulBeanO bo = (StatefulBeanO)obj;
        if (bo.isRemoved()) {
            Tr.event(tc, "Bean removed!");
            return;
        }
        BeanId bid = ((BeanO)bo).getId();

	try {
	   // A failure in the OLT trace call is only logged so that it cannot stop the passivation.
	   OLT.trace.TrcExit(bid.hashCode());
	} catch (Throwable th2) {
	   Tr.warning(tc,"Exception thrown by OLT.trace.TrcExit {0}", new Object[] { th2 });
	}

        // Each passivation gets a new name from a fresh Uuid instead of reusing the bean's earlier
        // file name.
        String   fileName = getFileName();
        SessionBean sb = ((SessionBeanO) bo).sessionBean;

        try {
            ser.serObject(sb, fileName);
        } catch (IOException e) {
            Tr.warning(tc, "Cannot passivate {0} {1} {2}", 
                           new Object[] { obj.toString(), this, e });
            // When the write fails, beanStore is left unchanged for this bean.
            throw new EJSException("", e);
        }

        // A bean passivated again replaces its earlier file name entry;
        // the same bean has only one passivated state at a time.

        beanStore.put(bid, fileName);

        Tr.exit(tc, "passivate");
    }

    /**
      * Activate a StatefulBean by reading its passivated state back from
      * its file and deleting the file afterwards.
      *
      * @param  obj the bean object to be activated
      *
      * @exception  NoSuchObjectException if no passivated state is recorded for the bean
      * @exception  EJSException wraps ClassNotFoundException or IOException
      */
    public synchronized
    void activate(Object obj) throws RemoteException {
        Tr.entry(tc, "activate");
	SessionBean sb = null;

        Tr.debug(tc, "obj: " + obj.toString());

	StatefulBeanO bo = (StatefulBeanO)obj;
        BeanId bid = ((BeanO)bo).getId();

        // The lookup depends on the equals and hashCode of BeanId, since Hashtable matches keys
        // with them.
        String   fileName = (String)beanStore.get(bid);

        if (fileName == null) {
            throw new NoSuchObjectException("");
        }

        try {

            sb = (SessionBean) ser.doResolveObject(obj, fileName);
            bo.setEnterpriseBean(sb);

        } catch (ClassNotFoundException e) {
            Tr.warning(tc, "Cannot activate {0} {1} {2}", 
                            new Object[] { obj.toString(), this, e });
            throw new EJSException("", e);
        } catch (IOException e) {
            Tr.warning(tc, "Cannot activate {0} {1} {2}", 
                            new Object[] { obj.toString(), this, e });
            throw new EJSException("", e);
        }

        // The bean is back in memory so throw away the old file.
        File temp = new File(fileName);
        // The file is deleted only after the state was read and handed to the bean; if either step
        // throws, the file stays on disk.
        temp.delete();
        beanStore.remove(bid);

        Tr.exit(tc, "activate");
    }

    private
    void createPassDir() {
        Tr.entry(tc, "createPassDir");
        if ( passDir != null ) {
           File pd = new File(passDir);
           if ( !pd.exists() ) {
	       try {
                   if ( !pd.mkdir() ) {
                      Tr.warning(tc, "Unable to create passivation directory {0} using current directory instead", new Object[] { passDir });
                      passDir = null;
                   }
	       } catch (SecurityException e) {
                  Tr.warning(tc, "Unable to create passivation directory {0} using current directory instead", new Object[] { passDir });
                  passDir = null;
	       }
           } else if ( !pd.isDirectory() ) { // Handle case where passivation directory is file
                 Tr.warning(tc, "Unable to create passivation directory {0} using current directory instead", new Object[] { passDir });
                 passDir = null;
           }
        }
        Tr.exit(tc, "createPassDir");
    }

    private
    String getFileName()  {
        Tr.entry(tc, "getFileName");
        Uuid id = new Uuid();
        // For example, passDir "/tmp/pass" gives "/tmp/pass/<uuid>.ser", and a null passDir gives
        // "./<uuid>.ser".
        String myFile = ( (passDir == null) ? "./" : passDir+"/");
        myFile = myFile + id.toString() + ".ser"; 
        Tr.exit(tc, "getFileName");
        return myFile;
    }

}
