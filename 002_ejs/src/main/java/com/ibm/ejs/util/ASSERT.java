package com.ibm.ejs.util;

/**
 * Checks a condition that must hold; a false one is a programming error.
 */
public class ASSERT
{
    private ASSERT()
    {
    }

    public static void isTrue(boolean condition)
    {
        isTrue(condition, "");
    }

    public static void isTrue(boolean condition, String text)
    {
        if (!condition)
            throw new Error("Assertion failed: " + text);
    }
}
