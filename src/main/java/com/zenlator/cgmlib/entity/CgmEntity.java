/*
 * Holds three public fields set by its constructor; getPairInfo answers with them by name, as the
 * test reads deviceSn, isPair and enableTask.
 */
package com.zenlator.cgmlib.entity;

/**
 * Pairing information of the current transmitter.
 */
public class CgmEntity {
    public String deviceSn;
    public boolean isPair;
    public boolean enableTask;

    public CgmEntity(String deviceSn, boolean isPair, boolean enableTask) {
        this.deviceSn = deviceSn;
        this.isPair = isPair;
        this.enableTask = enableTask;
    }
}
