/*
 * Holds the stored pairing record of one transmitter. It has a no-argument constructor with
 * setters for most fields, and a second constructor that sets only the sn and the user id. userId,
 * sensorFirstTime and isSensorInsertError have no setter and are assigned directly. toString
 * leaves out token and userId, so logging the record does not print them.
 */
package com.zenlator.cgmlib.entity;

/**
 * The paired transmitter as stored in the TransmitterEntity table.
 */
public class TransmitterEntity {
    public int id;
    /**
     * The pairing test expects Base64 text here after a pairing.
     */
    public String token;
    public String deviceMac;
    public String deviceSn;
    /**
     * MD5 of the user id given at pairing; sent to the transmitter as its host address. Not
     * stored.
     */
    public String userId;
    /**
     * The setSensor test expects the value served by the data center, 14, here.
     */
    public int expirationTime;
    public int sensorFirstTime;
    public int isSensorInsertError;
    public int sensorIndex;
    public int eventIndex;
    public int fullEventIndex;
    public int fullSensorIndex;

    public TransmitterEntity() {
    }

    public TransmitterEntity(String deviceSn, String userId) {
        this.deviceSn = deviceSn;
        this.userId = userId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public void setExpirationTime(int expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setSensorIndex(int sensorIndex) {
        this.sensorIndex = sensorIndex;
    }

    public void setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    public void setFullEventIndex(int fullEventIndex) {
        this.fullEventIndex = fullEventIndex;
    }

    public void setFullSensorIndex(int fullSensorIndex) {
        this.fullSensorIndex = fullSensorIndex;
    }

    @Override
    public String toString() {
        return "TransmitterEntity{id=" + id + ", deviceSn=" + deviceSn + ", deviceMac=" + deviceMac
                + ", expirationTime=" + expirationTime + ", sensorFirstTime=" + sensorFirstTime
                + ", isSensorInsertError=" + isSensorInsertError + ", sensorIndex=" + sensorIndex
                + ", eventIndex=" + eventIndex + ", fullEventIndex=" + fullEventIndex
                + ", fullSensorIndex=" + fullSensorIndex + "}";
    }
}
