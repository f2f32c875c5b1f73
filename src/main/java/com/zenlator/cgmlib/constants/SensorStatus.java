/*
 * Sensor status codes; each value from 0x00 to 0x05 is used once, though not in numeric order.
 */
package com.zenlator.cgmlib.constants;

public class SensorStatus {
    public static final int SENSOR_STATUS_NORMAL = 0x00;
    public static final int SENSOR_STATUS_ERROR = 0x02;
    public static final int SENSOR_STATUS_REPLACE = 0x03;
    public static final int SENSOR_SRTTUS_STABLE = 0x01;
    public static final int SENSOR_SRTTUS_NEW = 0x04;
    public static final int SENSOR_SRTTUS_WARMUP = 0x05;
}
