package com.ibm.ejs.jts.tran;

/**
 * Thrown where the service meets a case it does not support.
 */
class NYI extends Error
{
  NYI(String what) { super("Not supported: " + what); }
}
