package com.ibm.ejs.jts.tran;

/**
 * The identity of an application taking part in transactions; the service keeps one object per identity.
 */
public class Application extends UserDefinedByteArray
{
  Application(byte[] contents) { super(contents); }
}
