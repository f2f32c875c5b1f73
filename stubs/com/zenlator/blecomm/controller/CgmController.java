/*
 * Stand-in for the BLE protocol library's CGM controller (com.zenlator.blecomm; the library can't
 * be had): the transmitter's commands as requests, laid out at the top of BleController.
 */
package com.zenlator.blecomm.controller;

import java.nio.ByteBuffer;

public class CgmController extends BleController {
    public static final int OP_HISTORIES = 9;
    public static final int OP_FULL_HISTORIES = 10;
    public static final int OP_NEW_SENSOR = 11;
    public static final int OP_CALIBRATION = 17;
    public static final int OP_PARAMETERS = 4877;

    public void getHistories(int index) {
        send(OP_HISTORIES, buffer(2).putShort((short) index).array());
    }

    public void getFullHistories(int index) {
        send(OP_FULL_HISTORIES, buffer(2).putShort((short) index).array());
    }

    public void getDefaultParamData() {
        send(OP_PARAMETERS, new byte[0]);
    }

    public void setDefaultParamData(float[] params) {
        ByteBuffer payload = buffer(4 * params.length);
        for (float param : params) {
            payload.putFloat(param);
        }
        send(OP_PARAMETERS, payload.array());
    }

    public void setDatetime(long seconds) {
        send(OP_SET_DATETIME, buffer(4).putInt((int) seconds).array());
    }

    public void newSensor(boolean isNew, long seconds) {
        send(OP_NEW_SENSOR, buffer(5).put((byte) (isNew ? 1 : 0)).putInt((int) seconds).array());
    }

    public void calibration(float value, long seconds) {
        send(OP_CALIBRATION, buffer(6).putShort((short) Math.round(value * 10)).putInt((int) seconds).array());
    }
}
