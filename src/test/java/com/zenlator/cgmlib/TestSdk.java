package com.zenlator.cgmlib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.mode.CgmMode;
import com.zenlator.datacenter.DataCenterServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK afresh for a test: Bluetooth on, permissions granted, the data-center stand-in
 * as host. CgmManager is process-wide, so its state is set here first.
 */
public class TestSdk {
    /**
     * Shared by all tests; created once, and its host published in cgm.host before the first init.
     */
    public static DataCenterServer dataCenter;

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * licensed stands for the data center's authorization, which the stand-in always refuses.
     */
    public static CgmManager start(Context context, boolean licensed) throws Exception {
        if (dataCenter == null) {
            dataCenter = new DataCenterServer();
            System.setProperty("cgm.host", dataCenter.getHost());
        }
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth on and BLUETOOTH_CONNECT granted so the manager can scan and connect.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CgmManager manager = CgmManager.getInstance();
        set(manager, "mContext", null);
        set(manager, "callback", null);
        // mContext and callback are cleared first so init runs as on a fresh start; after init,
        // licensed overwrites isInitConfig.
        manager.clearInfo();
        manager.setLogListener(true, null);
        manager.init(context, "", null);
        set(manager, "isInitConfig", licensed);
        return manager;
    }

    /**
     * Stores the transmitter as paired, its sensor started at sensorStart (event 1), and lets
     * init restore it.
     */
    public static void restore(Context context, Transmitter transmitter, long sensorStart) {
        TransmitterEntity entity = new TransmitterEntity(transmitter.sn, null);
        entity.deviceMac = transmitter.mac;
        entity.token = "AQIDBAUGBwgJCgsMDQ4PEBESExQVFg==";
        // The expiry is the transmitter's first parameter, 15 by default.
        entity.expirationTime = (int) transmitter.params[0];
        entity.sensorIndex = transmitter.sensorIndex;
        // Both indexes at 1 match the single record stored below, so only later records are
        // missing.
        entity.eventIndex = 1;
        entity.fullEventIndex = 1;
        DbManager.getInstance().onTransmitterAdd(entity);
        transmitter.record(sensorStart, 7, 6f);
        DbManager.getInstance().addHistory(Collections.singletonList(history(transmitter, 1, sensorStart, 7, 6f)), transmitter.sn);
        // init again reads the stored transmitter back.
        CgmManager.getInstance().init(context, "", null);
    }

    public static CgmsHistoryEntity history(Transmitter transmitter, int index, long seconds, int type, float value) {
        CgmsHistoryEntity history = new CgmsHistoryEntity();
        history.eventIndex = index;
        history.sensorIndex = transmitter.sensorIndex;
        // deviceTime is the same instant in the default time zone.
        history.deviceTimeL = seconds * 1000;
        history.deviceTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(history.deviceTimeL);
        history.eventType = type;
        history.eventValue = value;
        return history;
    }

    /**
     * Stores an event at a local "yyyy-MM-dd HH:mm:ss" time, indexed by its minute.
     */
    public static void store(Transmitter transmitter, String time, int type, float value) throws Exception {
        long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        // The index is minutes since the epoch, so two events in the same minute share an index.
        CgmsHistoryEntity history = history(transmitter, (int) (millis / 60000), millis / 1000, type, value);
        DbManager.getInstance().addHistory(Collections.singletonList(history), transmitter.sn);
    }

    public static CgmMode mode() throws Exception {
        Field field = CgmManager.class.getDeclaredField("mCgmMode");
        field.setAccessible(true);
        return (CgmMode) field.get(CgmManager.getInstance());
    }

    public static void set(Object target, String name, Object value) throws Exception {
        // Only fields declared on the target's own class are found, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Waits up to 10 s for a condition reached through the data center, running what it answers
     * on the main looper and then step.
     */
    public static boolean await(BooleanSupplier condition, Runnable step) throws InterruptedException {
        // 1000 rounds of 10 ms, about 10 s; the result is the last check.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            step.run();
        }
        return condition.getAsBoolean();
    }
}
