package com.ibm.ejs.perf.client;

/**
 * Confidence intervals for the mean of a set of samples.
 */
public class Confidence
{
   /**
    * Returns the half-width of the two-sided confidence interval of the mean
    * at the given level in percent (e.g. 90), or 0 for fewer than two samples.
    */
   public static double interval(StatInfo s, int levelPercent)
   {
   int n = s.count();
   if (n < 2) return 0;
   return quantileT(0.5 + levelPercent / 200.0, n - 1) * s.standardDeviation() / Math.sqrt(n);
   }

   // Student t quantile: the normal quantile with the Cornish-Fisher terms for df degrees of freedom
   static double quantileT(double p, int df)
   {
   double z = quantileNormal(p);
   double z2 = z * z;
   double[] g = { z * (z2 + 1) / 4,
                  z * ((5 * z2 + 16) * z2 + 3) / 96,
                  z * (((3 * z2 + 19) * z2 + 17) * z2 - 15) / 384,
                  z * ((((79 * z2 + 776) * z2 + 1482) * z2 - 1920) * z2 - 945) / 92160 };
   double t = z, v = 1;
   for (int i = 0; i < g.length; i++) {
      v *= df;
      t += g[i] / v;
      }
   return t;
   }

   // normal quantile for p >= 0.5 (rational approximation, relative error below 1.2e-9)
   static double quantileNormal(double p)
   {
   if (p > 0.97575) {
      double q = Math.sqrt(-2 * Math.log(1 - p));
      return -(((((-7.784894002430293e-03 * q - 3.223964580411365e-01) * q - 2.400758277161838e+00) * q
               - 2.549732539343734e+00) * q + 4.374664141464968e+00) * q + 2.938163982698783e+00)
             / ((((7.784695709041462e-03 * q + 3.224671290700398e-01) * q + 2.445134137142996e+00) * q
               + 3.754408661907416e+00) * q + 1);
      }
   double q = p - 0.5, r = q * q;
   return (((((-3.969683028665376e+01 * r + 2.209460984245205e+02) * r - 2.759285104469687e+02) * r
            + 1.383577518672690e+02) * r - 3.066479806614716e+01) * r + 2.506628277459239e+00) * q
          / (((((-5.447609879822406e+01 * r + 1.615858368580409e+02) * r - 1.556989798598866e+02) * r
            + 6.680131188771972e+01) * r - 1.328068155288572e+01) * r + 1);
   }
}
