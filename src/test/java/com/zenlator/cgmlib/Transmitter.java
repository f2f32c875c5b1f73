/*
 * Simulates a transmitter under Robolectric's Bluetooth shadows. record builds its event log and
 * advertisement packs the newest record into a broadcast. advertise hands that broadcast to
 * CgmManager, then serve accepts the resulting GATT connection and answers each request the
 * manager writes. serve and answer share records, params and the requests log, which tests read
 * through requestsOf. Replies go through the GATT callback synchronously, so the whole exchange
 * for a broadcast ends inside advertise.
 */
package com.zenlator.cgmlib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays a transmitter through Robolectric's Bluetooth shadows, speaking the BLE stand-in's
 * layouts: it advertises, accepts the GATT connection and answers each written request.
 */
public class Transmitter {
    public final String mac;
    public final String sn;
    /**
     * Sent in every advertisement.
     */
    public int sensorIndex = 1;
    /**
     * TestSdk.restore stores params[0] as expirationTime; operation 4877 can replace the whole
     * array.
     */
    public float[] params = {15f};
    /**
     * The 9-byte records it holds; the n-th has event index n.
     */
    public final List<byte[]> records = new ArrayList<>();
    /**
     * Every request written to it, in order.
     */
    public final List<byte[]> requests = new ArrayList<>();
    /**
     * When set, the next request is answered by dropping the connection.
     */
    public boolean dropNext;
    private final BluetoothGattCharacteristic characteristic;
    private final BluetoothGattService service;
    /**
     * The last written array handled, compared by identity, so serve never answers the same write
     * twice.
     */
    private byte[] lastWritten;

    public Transmitter(String mac, String sn) {
        this.mac = mac;
        this.sn = sn;
        service = new BluetoothGattService(UUID.fromString("0000F001-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000F002-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
    }

    public static ByteBuffer buffer(int size) {
        // Every multi-byte field is little-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void record(long seconds, int type, float value) {
        // Layout: short index (size + 1, so records are numbered from 1), int seconds, byte type,
        // then the value times 10 rounded as a short; 6.5 becomes 65.
        records.add(buffer(9).putShort((short) (records.size() + 1)).putInt((int) seconds).put((byte) type)
                .putShort((short) Math.round(value * 10)).array());
    }

    /**
     * An advertisement whose newest event is the last record.
     */
    public ScanResult advertisement(long seconds, int state, float glucose) {
        // With no records, the last-event fields are all zero.
        ByteBuffer last = records.isEmpty() ? buffer(9) : buffer(9).put(records.get(records.size() - 1));
        // An 8-byte header, then the ASCII sn, time, state, glucose times 10, sensorIndex, the
        // last record's index, type, value and time, and a zero short; the 35 bytes fit only a
        // 6-character sn.
        ByteBuffer data = buffer(4 + 3 + 2 + 6 + 20).put(new byte[]{3, 3, 1, (byte) 0xF0, 29, 0x16, 1, (byte) 0xF0})
                .put(sn.getBytes(StandardCharsets.US_ASCII)).putInt((int) seconds).put((byte) state)
                .putShort((short) Math.round(glucose * 10)).putShort((short) sensorIndex).putShort(last.getShort(0))
                .put(last.get(6)).putShort(last.getShort(7)).putInt(last.getInt(2)).putShort((short) 0);
        // RSSI -60 and timestamp 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(data.array()), -60, 0);
    }

    public void advertise(long seconds, int state, float glucose) {
        CgmManager.getInstance().setScanData(advertisement(seconds, state, glucose));
        // Running serve right after the broadcast accepts and answers any connection it starts
        // before advertise returns.
        serve();
    }

    public List<ByteBuffer> requestsOf(int operation) {
        List<ByteBuffer> list = new ArrayList<>();
        for (byte[] request : requests) {
            ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
            // Matches the unsigned 16-bit operation code and positions past it, so getShort() on a
            // result reads the payload, e.g. the start index of operation 9.
            if ((in.getShort(0) & 0xFFFF) == operation) {
                list.add(in.position(2));
            }
        }
        return list;
    }

    /**
     * Accepts the newest connection and answers requests until none is left.
     */
    public void serve() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        // No connection was attempted, so there is nothing to answer.
        if (gatts.isEmpty()) {
            return;
        }
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Only a gatt that is neither connected nor closed gets the service built in the
        // constructor and a connection notice.
        if (!shadow.isConnected() && !shadow.isClosed()) {
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(mac);
        }
        byte[] written;
        // Loops while each reply's callback writes a new request; it stops once the latest write
        // is the one already handled, or the gatt is closed.
        while ((written = shadow.getLatestWrittenBytes()) != null && written != lastWritten && !shadow.isClosed()) {
            lastWritten = written;
            // Writes under 2 bytes, and the notification-enable descriptor array itself, have no
            // operation code and are not logged.
            if (written.length < 2 || written == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                continue;
            }
            requests.add(written);
            // The request is logged, then the connection is dropped instead of answered; the flag
            // clears, so only one request is dropped.
            if (dropNext) {
                dropNext = false;
                shadow.notifyDisconnection(mac);
                return;
            }
            characteristic.setValue(answer(written));
            shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
    }

    private byte[] answer(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int operation = in.getShort(0) & 0xFFFF;
        // A reply is the operation code, a zero byte and the payload; the capacity covers the
        // larger of the params echo and all records plus 22.
        ByteBuffer out = buffer(3 + Math.max(4 * params.length, 9 * records.size() + 22)).putShort((short) operation).put((byte) 0);
        if (operation == 4) {
            // Operation 4 answers 22 bytes counting 1 to 22.
            for (int i = 1; i <= 22; i++) {
                out.put((byte) i);
            }
        } else if (operation == 9 || operation == 10) {
            // Sends records from the requested index to the newest: with 35 records a start of 2
            // returns 34 records, 306 bytes; an index below 1 or past the end sends none.
            for (int index = in.getShort(2); index >= 1 && index <= records.size(); index++) {
                out.put(records.get(index - 1));
            }
        } else if (operation == 4877) {
            // When floats follow the code they replace params, (length - 2) / 4 of them with
            // trailing bytes dropped; either way the current params are echoed.
            if (request.length > 2) {
                params = new float[(request.length - 2) / 4];
                in.position(2);
                in.asFloatBuffer().get(params);
            }
            for (float param : params) {
                out.putFloat(param);
            }
        }
        // Only the bytes written are copied, so any other operation replies with just 3 bytes.
        byte[] reply = new byte[out.position()];
        out.flip().get(reply);
        return reply;
    }
}
