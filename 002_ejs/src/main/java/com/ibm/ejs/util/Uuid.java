package com.ibm.ejs.util;

import java.util.UUID;

/**
 * A unique identifier whose text can be used in a file name.
 */
public class Uuid
{
    private String id = UUID.randomUUID().toString();

    public String toString()
    {
        return id;
    }
}
