/*
 * Commands that change the pairing or the sensor. pair, unPair, newSensor and calibration report
 * through a Callback, while forceDelete and setEnabledTask take none.
 */
package com.zenlator.cgmlib.inter;

import java.util.Date;

public interface ICgmComInterface {
    void pair(String password, String deviceSn, Callback callback);

    void unPair(Callback callback);

    void newSensor(boolean isChange, Date startTime, Callback callback);

    void calibration(float value, Date date, Callback callback);

    void forceDelete();

    void setEnabledTask(boolean isEnable);
}
