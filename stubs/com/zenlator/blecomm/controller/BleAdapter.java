/*
 * Stand-in for the BLE protocol library's adapter base class (com.zenlator.blecomm; the library
 * can't be had). The app's adapter does the Android side: it hands advertisements in, connects,
 * writes requests and reports the connection and the transmitter's notifications back.
 */
package com.zenlator.blecomm.controller;

public abstract class BleAdapter {

    /**
     * Connects to the transmitter at mac; onConnectSuccess once requests can be written, else
     * onConnectFailure or onDisconnected.
     */
    public abstract void executeConnect(String mac);

    public abstract void executeDisconnect();

    public abstract void executeWrite(byte[] data);

    protected void onScanResult(String mac, int rssi, byte[] scanRecord) {
        BleController.onAdvertisement(mac, scanRecord);
    }

    protected void onConnectSuccess() {
        BleController.onConnected();
    }

    protected void onConnectFailure() {
        BleController.onConnectionLost();
    }

    protected void onDisconnected() {
        BleController.onConnectionLost();
    }

    protected void onReceiveData(byte[] data) {
        BleController.onReply(data);
    }
}
