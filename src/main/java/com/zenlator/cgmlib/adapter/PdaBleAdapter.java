/*
 * Links Android's GATT client to the BleAdapter base class. The base calls executeConnect,
 * executeWrite and executeDisconnect, and results go back through onConnectSuccess,
 * onConnectFailure, onDisconnected, onReceiveData and onScanResult. A connection runs connectGatt,
 * then the connected state, service discovery, lookup of the characteristic and enabling of
 * notifications, and it succeeds once the descriptor write returns. Only one connection is held,
 * in gatt and characteristic, and every GATT callback first checks that its BluetoothGatt is the
 * current one. init must run before getInstance, which returns null until then.
 */
package com.zenlator.cgmlib.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zenlator.blecomm.controller.BleAdapter;
import com.zenlator.cgmlib.LogUtils;

import java.util.UUID;

/**
 * The Android side of the BLE link: hands scan records to the protocol library, and connects,
 * writes and passes the transmitter's notifications back when the library asks.
 */
public class PdaBleAdapter extends BleAdapter {
    private static final UUID SERVICE_UUID = UUID.fromString("0000F001-0000-1000-8000-00805F9B34FB");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000F002-0000-1000-8000-00805F9B34FB");
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static PdaBleAdapter instance;
    private final Context context;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    private PdaBleAdapter(Context context) {
        this.context = context;
    }

    public static void init(Context ctx) {
        // Keeps the application context, so the adapter holds no passed Activity.
        instance = new PdaBleAdapter(ctx.getApplicationContext());
    }

    public static BleAdapter getInstance() {
        return instance;
    }

    /**
     * Forwards a hit from Android's scan callback and reorders the arguments to mac, rssi, record
     * for the base class.
     */
    public void scanCallback(BluetoothDevice device, byte[] scanRecord, int rssi) {
        onScanResult(device.getAddress(), rssi, scanRecord);
    }

    @Override
    public void executeConnect(String mac) {
        // Closes any earlier connection first, so two GATT clients are never live at once.
        closeGatt();
        LogUtils.d("connect :" + mac);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // connectGatt may return null, and then no callback follows, so the failure is reported
        // here.
        if (gatt == null) {
            onConnectFailure();
        }
    }

    @Override
    public void executeDisconnect() {
        closeGatt();
    }

    @Override
    public void executeWrite(byte[] data) {
        // Writing before a characteristic was discovered is reported as a disconnect and not
        // attempted.
        if (gatt == null || characteristic == null) {
            onDisconnected();
            return;
        }
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Events of a closed connection are not passed on.
     */
    private void closeGatt() {
        BluetoothGatt old = gatt;
        // The fields are cleared before disconnect, so the identity checks in gattCallback already
        // reject any event the old connection still sends.
        gatt = null;
        characteristic = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) return;
            LogUtils.d("connection state :" + newState + " , status :" + status);
            // A connected state with a failing status takes neither branch.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closeGatt();
                onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A missing service or characteristic ends the connection as a failure.
            characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
            if (characteristic == null) {
                closeGatt();
                onConnectFailure();
                return;
            }
            g.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
            // With no client characteristic configuration descriptor there is nothing to write, so
            // the link counts as ready at once.
            if (descriptor == null) {
                onConnectSuccess();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Success is reported whatever the write status was.
            if (g == gatt) {
                onConnectSuccess();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (g == gatt) {
                onReceiveData(c.getValue());
            }
        }
    };
}
