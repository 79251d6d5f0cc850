package com.ibm.ejs.jts.tran;

/**
 * Thrown when the service finds its own state broken.
 */
class Fatal extends Error
{
  Fatal(String what) { super(what); }
}
