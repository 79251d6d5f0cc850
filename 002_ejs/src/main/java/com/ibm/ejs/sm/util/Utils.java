package com.ibm.ejs.sm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * Helpers shared by the system management layer.
 */
public class Utils
{
    private Utils()
    {
    }

    /**
     * The uuid of a numeric server id; the same id always gives the same uuid.
     */
    public static String getUuid(long id)
    {
        return new UUID(0, id).toString();
    }

    /**
     * Serialize an object into a byte array.
     */
    public static byte[] serializeObject(Object obj) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return bytes.toByteArray();
    }
}
