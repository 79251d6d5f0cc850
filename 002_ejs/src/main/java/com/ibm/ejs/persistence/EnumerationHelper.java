package com.ibm.ejs.persistence;

import javax.ejb.EJBObject;

/**
 * Reads a finder's results into arrays of beans.
 */
interface EnumerationHelper {

    public EJBObject[] enumerateIntoArray(int max, boolean atomic) throws EnumeratorException;

    public EJBObject[] enumerateIntoArray(boolean atomic) throws EnumeratorException;

    public boolean hasMoreElements() throws EnumeratorException;

    public void destroy();
}
