/*
 * Holds five percentile series, 10th to 90th, and six single values; getGlucoseTrend answers with
 * these fields by name.
 */
package com.zenlator.cgmlib.entity;

/**
 * Glucose statistics of a day range.
 */
public class GlucoseTrendEntity {
    public double[] dailyPrctile10;
    public double[] dailyPrctile25;
    public double[] dailyPrctile50;
    public double[] dailyPrctile75;
    public double[] dailyPrctile90;
    public double mbg;
    public double lbgi;
    public double lpt;
    public double mpt;
    public double hpt;
    public double hba1c;
}
