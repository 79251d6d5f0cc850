package com.ibm.ejs.jts.tran;

/**
 * The value of a transaction property.
 */
public class PropertyValue extends UserDefinedByteArray
{
  PropertyValue(byte[] contents) { super(contents); }
}
