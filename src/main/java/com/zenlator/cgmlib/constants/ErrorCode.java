/*
 * Integer codes for kinds of failure, numbered one after another from 0x00 to 0x0e, with
 * ERROR_SECRET set apart at 10002.
 */
package com.zenlator.cgmlib.constants;

public class ErrorCode {

    public static final int ERROR_OPERATION = 0x00;
    public static final int ERROR_DEVICE_MISS = 0x01;
    public static final int ERROR_CONNECT_ERROR = 0x02;
    public static final int ERROR_MESSAGE_TIMEOUT = 0x03;
    public static final int ERROR_BLUETOOTH_CLOSE = 0x04;
    public static final int ERROR_BLE_NOPEMISSION = 0x05;
    public static final int ERROR_CALIBRATION_TIME = 0x06;
    public static final int ERROR_USERID_EMPTY = 0x07;
    public static final int ERROR_DEVICE_SN = 0x08;
    public static final int ERROR_NETWORK_UNAVAILABLE = 0x09;
    public static final int ERROR_USER_PAIRING = 0x0a;
    public static final int ERROR_USER_UNPAIR = 0x0b;
    public static final int ERROR_TASK_CLOSE = 0x0c;
    public static final int ERROR_INIT = 0x0d;
    public static final int ERROR_LOCATION = 0x0e;

    /**
     * Written in decimal and far above 0x0e, so it cannot collide with the run above.
     */
    public static final int ERROR_SECRET = 10002;
}
