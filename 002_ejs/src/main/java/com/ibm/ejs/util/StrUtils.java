package com.ibm.ejs.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * String helpers.
 */
public class StrUtils
{
    private StrUtils()
    {
    }

    /**
     * Split s at each sep. Each piece is trimmed and empty pieces are
     * dropped, so "c1, c2,," gives {"c1", "c2"}.
     */
    public static String[] split(String s, char sep)
    {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(s, String.valueOf(sep));
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() > 0)
                v.addElement(token);
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
