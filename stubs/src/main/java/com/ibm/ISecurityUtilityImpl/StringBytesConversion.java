// Stands in for the ORB security service's utilities.
package com.ibm.ISecurityUtilityImpl;

import java.nio.charset.StandardCharsets;

// strings in security attributes are UTF-8
public class StringBytesConversion
{
    public static String getConvertedString(byte[] b)
    {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public static byte[] getConvertedBytes(String s)
    {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }
}
