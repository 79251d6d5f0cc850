package com.ibm.ejs.jts.tran;

/**
 * Thrown when a buffer does not hold what is read from it.
 */
class UnpackFailure extends Exception
{
  UnpackFailure(String what) { super(what); }
}
