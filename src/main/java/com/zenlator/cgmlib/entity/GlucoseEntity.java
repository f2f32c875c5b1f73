package com.zenlator.cgmlib.entity;

/**
 * A stored event as reported to callers and uploaded.
 */
public class GlucoseEntity {
    public String deviceTime;
    public String deviceSn;
    public String data;
    /**
     * Text form of the value; a stored 6.1f comes out as "6.1".
     */
    public String glucose;
}
