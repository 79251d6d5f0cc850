package com.ibm.ejs.cm.portability;

/**
 * The portability layer of DB2 on AS/400 databases.
 */
public class DB2AS400PortabilityLayer
{
}
