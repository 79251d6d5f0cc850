package com.ibm.ejs.oa;

/**
 * Byte conversions for object keys and service contexts.
 */
public class Utility {

    private Utility() {
    }

    /**
     * The big-endian int at offset.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
            | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }
}
