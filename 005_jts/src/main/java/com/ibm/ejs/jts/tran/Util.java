package com.ibm.ejs.jts.tran;

/**
 * Helpers for the users of the service.
 */
public class Util
{
  private Util() { }

  public static String identity(Object o)
  {
    return com.ibm.ejs.util.Util.identity(o);
  }

  /**
   * One byte per character; only the low byte of each character is kept.
   */
  public static byte[] byteArray(String s)
  {
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) s.charAt(i);
    return b;
  }

  /**
   * The inverse of byteArray.
   */
  public static String toString(byte[] b)
  {
    char[] c = new char[b.length];
    for (int i = 0; i < c.length; i++)
      c[i] = (char) (b[i] & 0xff);
    return new String(c);
  }
}
