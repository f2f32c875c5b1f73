/*
 * Stand-in for the BLE protocol library's controller (com.zenlator.blecomm; the library can't be
 * had), written from its callers. Its byte layouts are its own; numbers are little-endian, values
 * (glucose, event values) are sent times ten as 16-bit integers, times in seconds.
 *
 * Advertisement: AD structures; 16-bit service UUID list with F001, and service data (type 0x16)
 *   for F001: SN (6 ASCII bytes) followed by the 20-byte broadcast.
 * Broadcast (CgmParser.getBroadcast): [0-3] transmitter time, [4] state, [5-6] glucose,
 *   [7-8] sensor index, [9-10] newest event index, [11] its type, [12-13] its value (signed),
 *   [14-17] its time, [18-19] reserved.
 * Request (written): [0-1] operation, then its payload: pair (4) the host address; unpair (5)
 *   none; histories (9) and full histories (10) the first event index (16 bits); new sensor (11)
 *   new flag (1 byte) and start time; calibration (17) value and time; set time (18) the time;
 *   parameters (4877) none to read, the float32 parameters to write.
 * Reply (notified): [0-1] operation, [2] status (0 success), then its payload: pair the 6-byte id
 *   and 16-byte key; histories and full histories 9-byte records ([0-1] event index, [2-5] time,
 *   [6] type, [7-8] value); parameters the float32 parameters, the first the sensor life in days.
 *
 * One request is under way at a time; each waits for its reply. A connection that fails or drops
 * before the reply gives operation 2, unsuccessful, and drops the controller's queued requests.
 */
package com.zenlator.blecomm.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class BleController {
    public static final int OP_BROADCAST = 1;
    public static final int OP_CONNECTION = 2;
    public static final int OP_PAIR = 4;
    public static final int OP_UNPAIR = 5;
    public static final int OP_SET_DATETIME = 18;

    private static final int SERVICE_DATA = 0x16;
    private static final int SERVICE_UUID = 0xF001;
    private static final int SN_LENGTH = 6;
    private static final int BROADCAST_LENGTH = 20;

    private static BleAdapter bleAdapter;
    private static DiscoveredCallback discoveredCallback;
    /**
     * The controller registered for each MAC; it receives that transmitter's broadcasts.
     */
    private static final Map<String, BleController> registered = new HashMap<>();
    /**
     * The MAC each SN was last seen advertising at; a controller without a MAC is reached there.
     */
    private static final Map<String, String> seen = new HashMap<>();
    private static final Deque<Request> queue = new ArrayDeque<>();
    private static Request current;
    private static String connectedMac;
    private static boolean connected;

    private String mac = "";
    private String sn;
    private String name;
    private byte[] hostAddress = new byte[0];
    private byte[] id;
    private byte[] key;
    private MessageCallback messageCallback;

    public interface DiscoveredCallback {
        void onDiscovered(BleControllerInfo bleControllerInfo);
    }

    public interface MessageCallback {
        void onReceive(int operation, boolean success, byte[] message);
    }

    /**
     * A new adapter has no connection: requests queued or under way are dropped.
     */
    public static void setBleAdapter(BleAdapter adapter) {
        bleAdapter = adapter;
        connected = false;
        current = null;
        queue.clear();
    }

    public static void setDiscoveredCallback(DiscoveredCallback callback) {
        discoveredCallback = callback;
    }

    public void setMac(String mac) {
        this.mac = mac == null ? "" : mac;
    }

    public String getMac() {
        return mac;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHostAddress(byte[] hostAddress) {
        this.hostAddress = hostAddress;
    }

    public byte[] getId() {
        return id;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setMessageCallback(MessageCallback callback) {
        messageCallback = callback;
    }

    /**
     * From now on this controller gets the broadcasts of its MAC, in place of any earlier one.
     */
    public void register() {
        registered.put(mac, this);
    }

    public void pair() {
        send(OP_PAIR, hostAddress);
    }

    public void unpair() {
        send(OP_UNPAIR, new byte[0]);
    }

    /**
     * Queues a request; one equal to a request already queued or under way is dropped.
     */
    protected void send(int operation, byte[] payload) {
        Request request = new Request(this, operation, payload);
        if (request.equals(current) || queue.contains(request)) {
            return;
        }
        queue.add(request);
        next();
    }

    protected static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    private void dispatch(int operation, boolean success, byte[] message) {
        if (messageCallback != null) {
            messageCallback.onReceive(operation, success, message);
        }
    }

    private static void next() {
        if (current != null || queue.isEmpty() || bleAdapter == null) {
            return;
        }
        BleController controller = queue.peek().controller;
        String target = controller.mac.isEmpty() ? seen.get(controller.sn) : controller.mac;
        if (target == null) {
            return; // waits for an advertisement of its SN
        }
        if (connected && !target.equals(connectedMac)) {
            connected = false;
            bleAdapter.executeDisconnect();
        }
        current = queue.poll();
        current.mac = target;
        if (connected) {
            bleAdapter.executeWrite(current.bytes());
            return;
        }
        connectedMac = target;
        bleAdapter.executeConnect(target);
    }

    static void onAdvertisement(String mac, byte[] scanRecord) {
        byte[] data = null;
        for (int i = 0; i + 1 < scanRecord.length; ) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            if (scanRecord[i + 1] == SERVICE_DATA && length - 1 >= 2 + SN_LENGTH + BROADCAST_LENGTH
                    && u16(scanRecord, i + 2) == SERVICE_UUID) {
                data = Arrays.copyOfRange(scanRecord, i + 4, i + 4 + SN_LENGTH + BROADCAST_LENGTH);
            }
            i += length + 1;
        }
        if (data == null) {
            return;
        }
        String sn = new String(data, 0, SN_LENGTH, StandardCharsets.US_ASCII);
        seen.put(sn, mac);
        if (discoveredCallback != null) {
            discoveredCallback.onDiscovered(new BleControllerInfo(mac, sn));
        }
        BleController controller = registered.get(mac);
        if (controller != null) {
            controller.dispatch(OP_BROADCAST, true, Arrays.copyOfRange(data, SN_LENGTH, data.length));
        }
        next();
    }

    static void onConnected() {
        connected = true;
        if (current != null) {
            bleAdapter.executeWrite(current.bytes());
        }
    }

    static void onConnectionLost() {
        connected = false;
        if (current == null) {
            return;
        }
        BleController controller = current.controller;
        current = null;
        queue.removeIf(request -> request.controller == controller);
        controller.dispatch(OP_CONNECTION, false, null);
        next();
    }

    static void onReply(byte[] data) {
        if (current == null || data.length < 3 || u16(data, 0) != current.operation) {
            return;
        }
        Request done = current;
        current = null;
        boolean success = data[2] == 0;
        byte[] payload = Arrays.copyOfRange(data, 3, data.length);
        if (done.operation == OP_PAIR && success) {
            done.controller.mac = done.mac;
            done.controller.id = Arrays.copyOfRange(payload, 0, 6);
            done.controller.key = Arrays.copyOfRange(payload, 6, 22);
        }
        done.controller.dispatch(done.operation, success, payload);
        next();
    }

    private static class Request {
        final BleController controller;
        final int operation;
        final byte[] payload;
        String mac;

        Request(BleController controller, int operation, byte[] payload) {
            this.controller = controller;
            this.operation = operation;
            this.payload = payload;
        }

        byte[] bytes() {
            return buffer(2 + payload.length).putShort((short) operation).put(payload).array();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Request)) return false;
            Request that = (Request) o;
            return controller == that.controller && operation == that.operation && Arrays.equals(payload, that.payload);
        }

        @Override
        public int hashCode() {
            return operation;
        }
    }
}
