package com.ibm.ejs.container.passivator;

import com.ibm.ejs.container.BeanO;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
  * Serializer is used by StatefulPassivator. It knows how to
  * write out and read in a signle object. By factoring it out like
  * this, many different kinds of strategies for serialization can
  * be investigating without effecting the passivator itself.
  */
public
class Serializer {

   private static final TraceComponent tc =
      Tr.register(Serializer.class);

    /**
      * Default constructor.
      */
    public
    Serializer() {}

    /**
      * Serialize an object to a file.
      *
      * @param  obj the object to serialize
      * @param  fileName the file where the serialized object is to be written
      *
      * @exception  IOException
      */
    public
    void serObject(Object obj, String fileName) throws IOException {
        Tr.entry(tc, "serObject");

        Tr.debug(tc, "obj: " + obj.toString() + " fileName: " + fileName);

        try {

            ///////////////////////////////////////////////
            // USE FileOutputStream and GZIPOutputStream //
            ///////////////////////////////////////////////

            FileOutputStream fos = new FileOutputStream(fileName);
            try {
            GZIPOutputStream gos = new GZIPOutputStream(fos);
            // The layering is file, then GZIP, then object stream, and the readers below must
            // unwrap it in the same order.
            ObjectOutputStream oos = new ObjectOutputStream(gos);

            oos.writeObject(obj);
            oos.flush();
            // Closing the outermost stream also finishes the GZIP stream, which writes the
            // compressed trailer, and closes the file; a file left without that trailer cannot be
            // read back by deserObject.
            oos.close();
            } finally {
                fos.close();
            }

        } catch (IOException e) {
            Tr.warning(tc, "Unable to serialize object {0} to file: {1} {2} {3}", 
                           new Object[] { obj.toString(), fileName, this, e });
            Tr.exit(tc, "serObject");
            // The original exception is rethrown after logging so the caller sees the real cause,
            // and the exit trace is written on this path too.
            throw e;
        }

        Tr.exit(tc, "serObject");
    }

    /**
      * De-serialize an object from a file.
      *
      * @param  fileName the file from which to deserialize the object
      * @return obj the de-serialized object
      *
      * @exception  ClassNotFoundException
      * @exception  IOException
      */
    public
    Object deserObject(String fileName) throws ClassNotFoundException, IOException {
        Tr.entry(tc, "deserObject");

        Tr.debug(tc, "fileName: " + fileName);

        ObjectInputStream ois;
        Object obj = null;

        try {

            FileInputStream fis = new FileInputStream(fileName);
            try {
            GZIPInputStream gis = new GZIPInputStream(fis);
            // This stack must mirror serObject: file, then GZIP, then object stream.
            ois = new ObjectInputStream(gis);
            obj = ois.readObject();
            ois.close();
            } finally {
                fis.close();
            }
 

        } catch (ClassNotFoundException e) {
            Tr.warning(tc, "Unable to deserialize from {0} {1} {2}", 
                           new Object[] { fileName, this, e });
            Tr.exit(tc, "deserObject");
            throw e;
        } catch (IOException e) {
            Tr.warning(tc, "Unable to deserialize from {0} {1} {2}",
                           new Object[] { fileName, this, e });
            Tr.exit(tc, "deserObject");
            throw e;
        }

        Tr.debug(tc, "return obj: " + obj.toString());

        Tr.exit(tc, "deserObject");

        return obj;
    }

    /**
      * Deserialize an object from a file through a NewInputStream bound
      * to the given bean. This is used for activation.
      *
      * @param  obj the BeanO the object is being resolved for
      * @param  fileName the file to deserialize from
      * @return the de-serialized object
      *
      * @exception  ClassNotFoundException
      * @exception  IOException
      */
    public
    Object doResolveObject(Object obj, String fileName) 
                            throws ClassNotFoundException, IOException
    {
        Tr.entry(tc, "doResolveObject");

        Tr.debug(tc, "obj : " + obj + " fileName : " + fileName);

        // The argument must be a BeanO; any other type fails here with ClassCastException before
        // the file is opened.
        BeanO   bo = (BeanO)obj;
        NewInputStream nis;
        Object  retObj = null;

        try {

            FileInputStream fis = new FileInputStream(fileName);
            try {
            GZIPInputStream gis = new GZIPInputStream(fis);
            // Unlike deserObject, this reads through a NewInputStream that is given the bean, so
            // activation must use this method rather than deserObject.
            nis = new NewInputStream(gis, bo);
            retObj = nis.readObject();
            nis.close();
            } finally {
                fis.close();
            }


        } catch (ClassNotFoundException e) {
            Tr.warning(tc, "Unable to resolve, beanO: {0} file name: {1} {2} {3}",
                           new Object[] { bo, fileName, this, e });
            Tr.exit(tc, "doResolveObject");
            throw e;
        } catch (IOException e) {
            Tr.warning(tc, "Unable to resolve, beanO: {0} file name: {1} {2} {3}",
                           new Object[] { bo, fileName, this, e });
            Tr.exit(tc, "doResolveObject");
            throw e;
        }

        Tr.debug(tc, "return object: " + obj.toString());

        Tr.exit(tc, "doResolveObject");

        return retObj;
    }
}
