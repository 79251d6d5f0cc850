// Stands in for the ORB security service's utilities.
package com.ibm.ISecurityUtilityImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// a list of strings as one attribute value: a count, then each string
public class SecurityAttributeList
{
    public static String[] getAttributeStringArray(byte[] value)
    {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
            String[] s = new String[in.readInt()];
            for (int i = 0; i < s.length; i++)
                s[i] = in.readUTF();
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] getAttributeBytes(String[] values)
    {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++)
                out.writeUTF(values[i]);
            out.close();
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
