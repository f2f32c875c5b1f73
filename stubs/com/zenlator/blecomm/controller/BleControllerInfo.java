/*
 * Stand-in for the BLE protocol library's discovery result (com.zenlator.blecomm; the library
 * can't be had): the address and SN of an advertising transmitter.
 */
package com.zenlator.blecomm.controller;

public class BleControllerInfo {
    public String address;
    public String sn;

    public BleControllerInfo(String address, String sn) {
        this.address = address;
        this.sn = sn;
    }
}
