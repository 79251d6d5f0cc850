package com.ibm.ejs.jts.tran;

/**
 * The key of a transaction property.
 */
public class PropertyKey extends UserDefinedByteArray
{
  PropertyKey(byte[] contents) { super(contents); }
}
