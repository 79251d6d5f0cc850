package com.ibm.ejs.perf.client;

import java.io.Serializable;

/**
 * Count, mean and spread of a set of samples.
 */
public interface StatInfo extends Serializable
{
   public int count();
   public double mean();
   public double sumSquares();
   public double variance();
   public double standardDeviation();
   // half-width of the confidence interval of the mean at level percent
   public double confidence(int level);
}
