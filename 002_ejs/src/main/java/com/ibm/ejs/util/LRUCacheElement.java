package com.ibm.ejs.util;

/**
 * An element of an LRUCache; key is the key it is stored under.
 */
public class LRUCacheElement
{
    protected Object key;
}
