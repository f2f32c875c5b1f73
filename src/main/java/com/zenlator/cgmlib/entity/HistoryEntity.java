package com.zenlator.cgmlib.entity;

import java.util.List;

/**
 * Stored events of a time range, by event type.
 */
public class HistoryEntity {
    /**
     * Every list holds only events of the requested SN within the requested time range.
     */
    public List<GlucoseEntity> listGlucose;
    public List<GlucoseEntity> listError;
    public List<GlucoseEntity> listStartUp;
    public List<GlucoseEntity> listExpired;
    public List<GlucoseEntity> listCalibration;
}
