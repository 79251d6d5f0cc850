package com.ibm.ejs.cm.portability;

/**
 * The portability layer of Oracle databases.
 */
public class OraclePortabilityLayer
{
}
