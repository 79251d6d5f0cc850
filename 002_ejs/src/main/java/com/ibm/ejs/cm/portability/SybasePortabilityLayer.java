package com.ibm.ejs.cm.portability;

/**
 * The portability layer of Sybase databases.
 */
public class SybasePortabilityLayer
{
}
