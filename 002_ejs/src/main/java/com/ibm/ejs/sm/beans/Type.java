package com.ibm.ejs.sm.beans;

import javax.ejb.EJBObject;

/**
 * A type of repository object, named by its implementation class.
 */
public interface Type extends EJBObject
{
}
