package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.PerfFamily;
import com.ibm.ejs.perf.client.PerfQuery;
import com.ibm.ejs.perf.client.PerfValue;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

/**
 * PerfValueQuery is a wrapper for any Object, since
 * they are all quantitative at some level.  
 *
 * This class always serves as a "current" holder for
 * the last retrieval, so it is allowable for getValue
 * to return null if it has never been assigned before.
 *
 * @see PerfValueImpl
 */
public class PerfValueQuery 
  extends PerfValueImpl
  implements PerfQuery
{
  /** 
   * Trace variable 
   */
  private static TraceComponent tc = 
    Tr.register(PerfValueQuery.class);
  

  /** the actual value */
  public Object value;
    
  /** 
   * localized description format in standard MessageFormat style
   */
  public String format = "";


  /** localized description arguments for inserting into above format */
  public Object []args;

  
  /** Hierarchical family data associated with this query */
  class PerfQueryFamily implements PerfFamily
  {
    String family;
    String row;
    String column;
    Vector subFamilies;
    
    /** Create a new PerfQueryFamily - typically only done once for a
	PerfValueQuery when it is registered by a PerfServer. */
    public PerfQueryFamily (String family,
			    String row,
			    String column)
    {
      this.family = family;
      this.row = row;
      this.column = column;
    }
    
    /** Add one sub-family - typically only done once during the registration
	of a given PerfValueQuery by a PerfServer */
    public synchronized void addSubFamily (String name)
    {
      // Lazy creation happens under the same lock as getSubFamilies.
      if (subFamilies == null)
	subFamilies = new Vector();
      subFamilies.addElement(name);
    }
    
    // interface implementations and misc.
    public boolean isSameFamily (PerfFamily another)
    {
      // A null family never matches, not even another null family; another must not be null.
      if (family == null) return false;
      return family.equals(another.getFamily());
    }
    
    public boolean isSameRow (PerfFamily another)
    {
      // Rows only match within the same family; a null row never matches.
      if ((row != null) && isSameFamily(another))
	return row.equals(another.getRow());
      return false;
    }
    
    public boolean isSameColumn (PerfFamily another)
    {
      // Columns only match within the same family; a null column never matches.
      if ((column != null) && isSameFamily(another))
	return column.equals(another.getColumn());
      return false;
    }
    
    public String toString()
    {
      // Null parts are printed as "null".
      return new StringBuffer("<").append(family).append("(").append(row).
	append(",").append(column).append(")>").toString();
    }
    
    public String getFamily ()
    {
      return family;
    }
    
    public String getRow ()
    {
      return row;
    }
    
    public String getColumn ()
    {
      return column;
    }
    
    public synchronized String []getSubFamilies ()
    {
      if (subFamilies != null) {
	// Returns a copy, and an empty array rather than null when no sub-family was added.
	String []result = new String[subFamilies.size()];
	subFamilies.copyInto(result);
	return result;
      } else return new String[0];
    }
  }

  /** Family associated with this query */
  public PerfQueryFamily perfFamily;

  /** 
   * Default Constructor
   */
  public PerfValueQuery() {
  }
  
  /**
   * Fills the arguments into the format - privately used by the
   * getDescription methods.  Arguments that are not a String, Number
   * or Date are replaced by their String form.
   *
   * @param format a String represents the format. 
   * @param args an Object array represents the argument or arguments to be fit into the format, formating of which is defined by the format.
   *
   * @return a String representation of the full description of the value.
   */
  private String stuffArgs(String format, Object []args)
  {
    Tr.entry ( tc, "stuffArgs" );
    // Without args the format is returned as is, so MessageFormat quotes and braces are not
    // interpreted.
    if (args == null) {
      Tr.exit ( tc, "stuffArgs: no args" );
      return format;
    }
    // A malformed pattern makes MessageFormat throw IllegalArgumentException.
    MessageFormat f = new MessageFormat(format);

    // String, Number and Date are passed to MessageFormat as they are,
    // anything else is turned into its String form first
    for (int i=0; i<args.length; i++)
      {
	if (!(args[i] instanceof String) &&
	    !(args[i] instanceof Number) &&
	    !(args[i] instanceof Date)) {
	  
	  // render a null argument as the text "null"
	  if (args[i] == null)
	    args[i] = "null";
	  
	  // This rewrites elements of the stored args array in place, so later getDescriptionArgs
	  // calls see the String forms, and an array passed to setDescription is changed for its owner
	  // too.
	  args[i] = args[i].toString();
	}
      }
    // create it 
    Tr.exit ( tc, "stuffArgs" );
    return f.format(args);
  }

  /**
   * Get a full description of the value.  The format of the description
   * is defined by the "provider" of the value.
   */
  public String getDescription() {
    return stuffArgs(format, args);
  }
  
  /**
   * Get a full description of the value using the given format
   * together with the stored arguments.
   */
  public String getLocalDescription (String format) {
    // Uses the caller's format with the stored args, which are converted in place just as in
    // getDescription.
    return stuffArgs(format, args);
  }

  /**
   * Get the description of the value as a localized String format.
   */
  public String getDescriptionKey()
  {
    return format;
  }
  
  /**
   * Get the description of the value as an Object arrary of args for above. 
   */
  public Object []getDescriptionArgs()
  {
    return args;
  }
  
  /**
   * Sets the value's description as a format without arguments.
   */
  public void setDescription(String description)
  {
    Tr.entry ( tc, "setDescription(String)" );
    format = description;
    // With args cleared, getDescription returns the format verbatim.
    args = null;
    Tr.exit ( tc, "setDescription" );
  }
  
  /**
   * Sets the format and args objects that can be used to construct a
   * localized description.
   * 
   * The arguments are filled into the format based on the MessageFormat
   * Paradigm and then returned in getDescription().
   *
   * @param initialFormat a String of format which is predetermined.
   * @param initialArgs an Object array represents the argument or arguments to be assigned into the format.
   */
  public void setDescription(String initialFormat, Object []initialArgs)
  {
    Tr.entry ( tc, "setDescription(String, Object[])" );
    format = initialFormat;
    // The array is stored by reference, so it is shared with the caller.
    args = initialArgs;
    Tr.exit ( tc, "setDescription" );
  }
  
  /** 
   * Set the family associated with this Query, and return
   * the new family handle for registration use.  Used simply
   * to pass family information into the PerfServer - typically
   * inside getValue()
   */
  public PerfFamily setFamily (String familyName, String row, String column)
  {
    Tr.entry ( tc, "setFamily: ", new Object[]{familyName, row, column} );
    // Replaces any earlier family, dropping the sub-families added to it.
    perfFamily = new PerfQueryFamily(familyName, row, column);
    Tr.exit ( tc, "setFamily" );
    return perfFamily;
  }
  
  /** 
   * Set the family associated with this Query, and return
   * the new family handle for registration use.  Used simply
   * to pass family information into the PerfServer - typically
   * inside getValue().  RowKey set to ""
   */
  public PerfFamily setFamily (String familyName, String column)
  {
    // The row is "" rather than null so isSameRow can still match.
    return setFamily(familyName, "", column);
  }
  
  /** 
   * Set a new sub-column for the current PerfFamily.
   */
  public void addSubFamily (String subFamilyName) 
  {
    // setFamily must be called first; otherwise perfFamily is null and this throws
    // NullPointerException.
    perfFamily.addSubFamily(subFamilyName);
  }
  
  /** Get the associated family - used on the client side */
  public PerfFamily getFamily ()
  {
    return perfFamily;
  }
  
  /** Get the value of this object */
  public Object getValue() {
    return value;
  }

  /** 
   * Set the value of this object, usually called by the PerfServer 
   * during refreshData()
   */
  public void set(Object v)
  {
    value = v;
  }

  /** This can't be supported but we might as well return something */
  public PerfValue delta(PerfValue prevVal)
  {
    Tr.entry ( tc, "delta(prev)" );
    // Returns an unchanged copy: value and time are not adjusted against prevVal.
    PerfValue res = (PerfValue) clone();
    Tr.exit ( tc, "delta(prev)" );
    return res;
  }
  
}
