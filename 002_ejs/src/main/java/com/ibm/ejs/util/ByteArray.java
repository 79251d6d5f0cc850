package com.ibm.ejs.util;

import java.util.Arrays;

/**
 * A byte[] usable as a hash key: equal when the contents are equal.
 */
public class ByteArray
{
    private byte[] bytes;

    public ByteArray(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public boolean equals(Object o)
    {
        return (o instanceof ByteArray) && Arrays.equals(bytes, ((ByteArray) o).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }
}
