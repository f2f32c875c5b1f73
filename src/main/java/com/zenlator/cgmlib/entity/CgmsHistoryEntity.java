package com.zenlator.cgmlib.entity;

/**
 * One transmitter event record; filled by CgmParser and stored in the CgmsHistoryEntity table.
 */
public class CgmsHistoryEntity {
    /**
     * Row key in the table.
     */
    public int id;
    /**
     * Event time as text, "yyyy-MM-dd HH:mm:ss" (DateUtils.DateFormat.ALL_TIME).
     */
    public String deviceTime;
    /**
     * Event time in milliseconds.
     */
    public long deviceTimeL;
    public int eventIndex;
    /**
     * 0 until the record's data has been uploaded, then 1.
     */
    public int dataStatus;
    public int sensorIndex;
    /**
     * getHistory sorts records by this field. Types 7 and 8 are glucose readings and 14 is a
     * calibration.
     */
    public int eventType;
    public float eventValue;
    public String deviceSn;
    /**
     * The full record as sent by the transmitter, uploaded to the data center.
     */
    public String data;

    @Override
    public String toString() {
        return "CgmsHistoryEntity{deviceTime=" + deviceTime + ", eventIndex=" + eventIndex + ", sensorIndex="
                + sensorIndex + ", eventType=" + eventType + ", eventValue=" + eventValue + "}";
    }
}
