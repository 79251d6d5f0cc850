package com.ibm.ejs.perf.value;

import com.ibm.ejs.perf.client.Confidence;
import com.ibm.ejs.perf.client.StatInfo;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.Serializable;

  public class StatDataImpl 
  	implements StatData, Serializable
  {
	  private static TraceComponent tc = Tr.register(StatDataImpl.class);

	  protected double total;
	  protected int num; 
	  protected double sumSquares;

	  public StatDataImpl()
	  {
	      super();
	  }

	  public StatDataImpl(double value)
	  { 
	      Tr.entry(tc, "StatDataImpl(double)");
	      // A NaN sample leaves all three sums at zero, so it is not counted.
	      if (!Double.isNaN(value))
	      {
	    	  total = value;
	    	  num = 1;
	    	  sumSquares = value*value;
	      }
	      Tr.exit(tc, "StatDataImpl");
	  }

	  public StatInfo delta(StatInfo prev)
	  {
	      StatDataImpl change = new StatDataImpl();
	      // The previous total is rebuilt as mean times count. Example: mean 3 and count 2
	      // subtract 6. An empty prev has mean 0 and subtracts nothing.
	      change.total = total - prev.mean()*prev.count(); 
	      change.num = num - prev.count();
	      change.sumSquares = sumSquares - prev.sumSquares();
	      return(change);
	  }

	  /**
	   * This method subtracts out the values of a previous StatInfo so we
	   *  can calculate the confidence intervals of the data
	   *
	   * @param the previous StatInfo 
	   */
	  public void subtract(StatInfo prev)
	  {
		  total = total - prev.mean()*prev.count();
		  num = num - prev.count();
		  sumSquares = sumSquares - prev.sumSquares();
	  }


	  /**
	   * This method adds the values of a previous StatInfo to the present
	   * StatInfo
	   *
	   * @param the previous StatInfo 
	   */
	  public void combine(StatInfo other)
	  {
		  total = total + other.mean()*other.count();
		  num = num + other.count();
		  sumSquares = sumSquares + other.sumSquares();
	  }

	  /**
	   * This method sets the present value of StatInfo to a given
	   * value.
	   *
	   * @param StatInfo  
	   */

	  public StatInfo set(StatData stat)
	  {
		  // stat must be a StatDataImpl, or the cast throws a ClassCastException.
		  StatDataImpl newVal = (StatDataImpl) stat;
		  total = newVal.total;
		  num = newVal.num;
		  sumSquares = newVal.sumSquares; 
		  return (this);
	  }
	  /**
	   * This method returns the number of samples.
	   *
	   * @return int 
	   */

	  public int count()
	  {
	      return(num);
	  }

	  /**
	   * This method finds the mean or average value
	   * @return double 
	   */

	  public double mean()
	  {
	      // With no samples the mean is 0 instead of a division by zero.
	      return(num > 0 ? total/num : 0);
	  }

	  /**
	   * This method finds the sumSquares value
	   * @return double 
	   */

	  public double sumSquares()
	  {
	      return(sumSquares);
	  }

	  /**
	   * This method finds the variance of a statitstic using the introductory
	   * textbook formula.
	   * @return double 
	   */

	  public double variance()
	  {
	      // Example: samples 2 and 4 give total 6, num 2 and sumSquares 20, so (20 - 36/2)/1 = 2.
	      // At least two samples are needed; one sample gives 0/0, which is NaN in double
	      // arithmetic.
	      return((sumSquares - total*total/num)/(num-1));
	  }

	  /**
	   * This method finds the standard deviation of a statistic 
	   * @return double 
	   */
	  public double standardDeviation()
	  {
	      return(Math.sqrt(variance()));
	  }


	  /**
	   * Returns the size of the confidence interval for the mean at the
	   * given level.
	   *
	   * @return confidence interval
	   */
	  public double confidence(int level)
	  {
	      return(Confidence.interval(this, level));
	  }

	  /**
	   * This method prints out number of times, average and standard deviation
	   * @return String 
	   */
	  public String toString()
	  {
	      String res =  new StringBuffer("{num:").append(num).append(", avg:")
		  .append(mean()).append(", SD:").append(standardDeviation())
		  .append("}").toString();
	      return(res);
	  }
	  public void add(double value)
	  {
	      num += 1;
	      total += value;
	      sumSquares += value*value;
	  }

	  public Object clone()
	  {
	      Tr.entry(tc, "clone");
	      try {
		  Object res = super.clone();
		  Tr.exit(tc, "clone - Object");
		  return(res);
	      }
	      catch (CloneNotSupportedException e)
	      {
		  // When cloning is not supported, callers get null.
		  Tr.exit(tc, "clone - null");
		  return(null);
	      }
	  }
  }
