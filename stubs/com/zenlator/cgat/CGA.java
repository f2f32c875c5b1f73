/*
 * Stand-in for the CGA glucose analysis library (com.zenlator.cgat; the library can't be had),
 * computing in Java only what CgmManager reads. Input: a row a day of 288 five-minute slots in
 * mmol/L, 0 where there is no reading. Periods are the days, then the whole span.
 */
package com.zenlator.cgat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CGA {
    private static final double MG_DL_PER_MMOL_L = 18.0;
    private final double[][] glucose;

    public CGA(double[][] glucose) {
        this.glucose = glucose;
    }

    /**
     * Mean of each slot across the days; NaN in a slot with no reading.
     */
    public double[] getDailyTrendMean() {
        double[] mean = new double[slots()];
        for (int slot = 0; slot < mean.length; slot++) {
            mean[slot] = mean(slot(slot));
        }
        return mean;
    }

    /**
     * The p-th percentile of each slot across the days (linear between ranks); NaN in a slot with
     * no reading.
     */
    public double[] getDailyTrendPrctile(double p) {
        double[] prctile = new double[slots()];
        for (int slot = 0; slot < prctile.length; slot++) {
            double[] values = slot(slot);
            Arrays.sort(values);
            if (values.length == 0) {
                prctile[slot] = Double.NaN;
                continue;
            }
            double rank = p / 100 * (values.length - 1);
            int low = (int) Math.floor(rank);
            int high = (int) Math.ceil(rank);
            prctile[slot] = values[low] + (rank - low) * (values[high] - values[low]);
        }
        return prctile;
    }

    /**
     * Readings of each period.
     */
    public double[] getPeriodNUM() {
        List<double[]> periods = periods();
        double[] num = new double[periods.size()];
        for (int i = 0; i < num.length; i++) {
            num[i] = periods.get(i).length;
        }
        return num;
    }

    /**
     * Mean glucose of each period; NaN for a period with no reading.
     */
    public double[] getPeriodMBG() {
        List<double[]> periods = periods();
        double[] mbg = new double[periods.size()];
        for (int i = 0; i < mbg.length; i++) {
            mbg[i] = mean(periods.get(i));
        }
        return mbg;
    }

    /**
     * Per period, the percentage of readings in each band [edges[k], edges[k + 1]).
     */
    public double[][] getPeriodPT(double[] edges) {
        List<double[]> periods = periods();
        double[][] pt = new double[periods.size()][edges.length - 1];
        for (int i = 0; i < pt.length; i++) {
            double[] values = periods.get(i);
            for (double value : values) {
                for (int band = 0; band < edges.length - 1; band++) {
                    if (value >= edges[band] && value < edges[band + 1]) {
                        pt[i][band] += 100.0 / values.length;
                        break;
                    }
                }
            }
        }
        return pt;
    }

    /**
     * Low blood glucose index over all readings (Kovatchev's risk function on mg/dL).
     */
    public double getLBGI() {
        double[] values = all();
        double sum = 0;
        for (double value : values) {
            double f = 1.509 * (Math.pow(Math.log(value * MG_DL_PER_MMOL_L), 1.084) - 5.381);
            if (f < 0) {
                sum += 10 * f * f;
            }
        }
        return values.length == 0 ? Double.NaN : sum / values.length;
    }

    /**
     * HbA1c (%) estimated from the mean glucose: (mean mg/dL + 46.7) / 28.7.
     */
    public double getHBA1C() {
        return (mean(all()) * MG_DL_PER_MMOL_L + 46.7) / 28.7;
    }

    private int slots() {
        return glucose.length == 0 ? 0 : glucose[0].length;
    }

    private double[] slot(int slot) {
        return Arrays.stream(glucose).mapToDouble(day -> day[slot]).filter(v -> v > 0).toArray();
    }

    private double[] all() {
        return Arrays.stream(glucose).flatMapToDouble(Arrays::stream).filter(v -> v > 0).toArray();
    }

    private List<double[]> periods() {
        List<double[]> periods = new ArrayList<>();
        for (double[] day : glucose) {
            periods.add(Arrays.stream(day).filter(v -> v > 0).toArray());
        }
        periods.add(all());
        return periods;
    }

    private static double mean(double[] values) {
        return values.length == 0 ? Double.NaN : Arrays.stream(values).sum() / values.length;
    }
}
