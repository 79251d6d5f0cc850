package com.ibm.ejs.perf.epm;

/**
 * A load with a double level.
 */
public class EpmDoubleLoad extends EpmLoad
{
}
