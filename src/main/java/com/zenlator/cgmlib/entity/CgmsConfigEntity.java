package com.zenlator.cgmlib.entity;

/**
 * The transmitter's parameter data; filled by CgmParser.
 */
public class CgmsConfigEntity {
    /**
     * Sensor life in days.
     */
    public float expirationTime;
}
