package com.ibm.ejs.perf.client;

/**
 * The description of a piece of data: its text, family and the class of its values.
 */
public interface PerfQuery extends PerfValue
{
   public String getDescription();
   // the description with the given format and the stored arguments
   public String getLocalDescription(String format);
   public String getDescriptionKey();
   public Object[] getDescriptionArgs();
   public PerfFamily getFamily();
}
