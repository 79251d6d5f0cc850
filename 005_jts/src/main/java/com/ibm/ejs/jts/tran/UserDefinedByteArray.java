package com.ibm.ejs.jts.tran;

/**
 * A byte array supplied by the user of the service.  Two arrays of the
 * same class are equal when their contents are.
 */
public class UserDefinedByteArray
{
  private final byte[] contents;

  UserDefinedByteArray(byte[] contents)
  {
    this.contents = contents.clone();
  }

  public byte[] getContents()
  {
    return contents.clone();
  }

  public boolean equals(Object o)
  {
    return o != null && o.getClass() == getClass() &&
      java.util.Arrays.equals(contents, ((UserDefinedByteArray) o).contents);
  }

  public int hashCode()
  {
    return java.util.Arrays.hashCode(contents);
  }

  public String toString()
  {
    return Util.toString(contents);
  }
}
