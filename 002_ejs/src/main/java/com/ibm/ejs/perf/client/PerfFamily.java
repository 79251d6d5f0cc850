package com.ibm.ejs.perf.client;

import java.io.Serializable;

/**
 * Places a value in a table: family, row and column.
 */
public interface PerfFamily extends Serializable
{
   public String getFamily();
   public String getRow();
   public String getColumn();
}
