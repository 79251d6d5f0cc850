package com.ibm.ejs.security.util;

public class ByteArray
{
    // true when both hold the same bytes, or both are null
    public static boolean compare(byte[] a, byte[] b)
    {
        return java.util.Arrays.equals(a, b);
    }
}
