package com.ibm.ejs.cm.portability;

/**
 * The portability layer of DB2 databases.
 */
public class DB2PortabilityLayer
{
}
