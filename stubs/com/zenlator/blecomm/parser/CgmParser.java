/*
 * Stand-in for the BLE protocol library's parser (com.zenlator.blecomm; the library can't be
 * had): fills instances of the classes it was given from the layouts at the top of
 * BleController, setting their fields by name.
 */
package com.zenlator.blecomm.parser;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CgmParser {
    private static final int RECORD_LENGTH = 9;

    private static Class<?> historyClass;
    private static Class<?> broadcastClass;
    private static Class<?> deviceInfoClass;
    private static Class<?> deviceConfigClass;

    public static void setHistoryClass(Class<?> cls) {
        historyClass = cls;
    }

    public static void setBroadcastClass(Class<?> cls) {
        broadcastClass = cls;
    }

    public static void setDeviceInfoClass(Class<?> cls) {
        deviceInfoClass = cls;
    }

    public static void setDeviceConfigClass(Class<?> cls) {
        deviceConfigClass = cls;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBroadcast(byte[] data) {
        ByteBuffer in = wrap(data);
        Object broadcast = create(broadcastClass);
        set(broadcast, "dateTime", in.getInt(0) & 0xFFFFFFFFL);
        set(broadcast, "state", in.get(4) & 0xFF);
        set(broadcast, "glucose", (in.getShort(5) & 0xFFFF) / 10f);
        Object history = event(in.getShort(9) & 0xFFFF, in.getInt(14) & 0xFFFFFFFFL, in.get(11) & 0xFF, in.getShort(12));
        set(history, "sensorIndex", in.getShort(7) & 0xFFFF);
        set(broadcast, "history", history);
        return (T) broadcast;
    }

    public static <T> List<T> getHistories(byte[] data) {
        return records(data, null);
    }

    /**
     * Full records keep the bytes the transmitter sent, as hex, in their data.
     */
    public static <T> List<T> getEncrypFullHistories(byte[] data, int sensorIndex) {
        return records(data, sensorIndex);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getDeviceConfig(byte[] data) {
        Object config = create(deviceConfigClass);
        set(config, "expirationTime", wrap(data).getFloat(0));
        return (T) config;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> records(byte[] data, Integer sensorIndex) {
        List<T> list = new ArrayList<>();
        ByteBuffer in = wrap(data);
        for (int at = 0; at + RECORD_LENGTH <= data.length; at += RECORD_LENGTH) {
            Object record = event(in.getShort(at) & 0xFFFF, in.getInt(at + 2) & 0xFFFFFFFFL, in.get(at + 6) & 0xFF,
                    in.getShort(at + 7));
            if (sensorIndex != null) {
                set(record, "sensorIndex", sensorIndex);
                StringBuilder hex = new StringBuilder();
                for (int i = at; i < at + RECORD_LENGTH; i++) {
                    hex.append(String.format("%02X", data[i]));
                }
                set(record, "data", hex.toString());
            }
            list.add((T) record);
        }
        return list;
    }

    private static Object event(int index, long seconds, int type, short value) {
        Object event = create(historyClass);
        set(event, "eventIndex", index);
        set(event, "deviceTimeL", seconds * 1000);
        set(event, "deviceTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000)));
        set(event, "eventType", type);
        set(event, "eventValue", value / 10f);
        return event;
    }

    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static Object create(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getField(name);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
