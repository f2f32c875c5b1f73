package com.zenlator.cgmlib.constants;

/**
 * Trend codes as CgmMode computes them: 1 steepest rise to 7 steepest fall, 4 flat, 0 none.
 */
public class GlucoseTrend {
    /**
     * Names are used as spelled; glucoseTread in the status and broadcast entities carries these
     * values.
     */
    public static final int GLUCOSE_TREND_UNKOWN = 0;
    public static final int GLUCOSE_TREND_FAST_UP = 1;
    public static final int GLUCOSE_TREND_UP = 2;
    public static final int GLUCOSE_TREND_SLOW_UP = 3;
    public static final int GLUCOSE_TREND_STEADY = 4;
    public static final int GLUCOSE_TREND_SLOW_DOWN = 5;
    public static final int GLUCOSE_TREND_DOWN = 6;
    public static final int GLUCOSE_TREND_FAST_DOWN = 7;
}
