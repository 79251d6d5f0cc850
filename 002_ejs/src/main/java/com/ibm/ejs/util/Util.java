package com.ibm.ejs.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Checks, warnings and formatting helpers for the transaction service.
 */
public class Util
{
    private static final TraceComponent tc = Tr.register(Util.class);

    private Util()
    {
    }

    public static void Assert(boolean condition)
    {
        ASSERT.isTrue(condition);
    }

    public static void Warning(String text)
    {
        Tr.warning(tc, text);
    }

    /**
     * Report an unexpected condition at the caller's place and go on.
     */
    public static void Exception()
    {
        Tr.error(tc, "Unexpected condition at {0}", new Throwable().getStackTrace()[1]);
    }

    /**
     * The class name and identity hash of o, whatever its toString does.
     */
    public static String identity(Object o)
    {
        if (o == null)
            return "null";
        return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }

    /**
     * The instance fields of o, as "name=value" when withNames is true,
     * else the values alone, joined by separator.
     */
    public static String dump(Object o, boolean withNames, String separator)
    {
        StringBuffer sb = new StringBuffer(identity(o)).append('[');
        Field[] fields = o.getClass().getDeclaredFields();
        boolean first = true;
        for (int i = 0; i < fields.length; i++) {
            if (Modifier.isStatic(fields[i].getModifiers()))
                continue;
            if (!first)
                sb.append(separator);
            first = false;
            if (withNames)
                sb.append(fields[i].getName()).append('=');
            try {
                fields[i].setAccessible(true);
                sb.append(fields[i].get(o));
            } catch (Exception e) {
                sb.append('?');
            }
        }
        return sb.append(']').toString();
    }

    public static String toHexString(byte[] b)
    {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * The inverse of toHexString.
     */
    public static byte[] fromHexString(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
