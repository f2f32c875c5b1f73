/*
 * Drives one CgmModule through a whole session against a local DataCenterServer and prints each
 * answer as fastjson text. The order matters: the server's host is published before any call, sdk
 * must be answered before init, and the location grant is given to the shadow activity before
 * onRequestPermissionsResult delivers it. The later calls run one after another without waiting,
 * and the server is stopped last.
 */
package com.midevia.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.zenlator.datacenter.DataCenterServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the uni-app host under Robolectric: hands an Activity to the module, turns Bluetooth on,
 * grants the permissions as a user would and calls the module's methods as JavaScript does,
 * printing each result. Run with: mvn -q test -Dtest=CgmModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class CgmModuleExample {

    @Test
    public void run() throws Exception {
        DataCenterServer dataCenter = new DataCenterServer();
        // Publishes the server under cgm.host, the same key the tests change to send the module's
        // requests elsewhere.
        System.setProperty("cgm.host", dataCenter.getHost());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CgmModule module = new CgmModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.onActivityCreate();
        BluetoothAdapter.getDefaultAdapter().enable();

        // The sdk callback counts this down. The loop below waits at most 1000 times 10 ms, about
        // ten seconds, and idles the main looper between waits so the posted answer can run.
        CountDownLatch authorized = new CountDownLatch(1);
        module.sdk(callback("sdk", authorized));
        // the data center answers on the main thread, which is this one under Robolectric
        for (int i = 0; i < 1000 && !authorized.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        module.init(callback("init", null));
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        // Request code 2 is the code the tests see init use when it asks for permission.
        module.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        module.onStatusChange(callback("onStatusChange", null));
        module.resume(callback("resume", null));
        module.getPairInfo(callback("getPairInfo", null));
        module.pair("user-1", "AB12CD", callback("pair", null));
        module.getHistory("AB12CD", "2026-12-01 00:00", "2026-12-12 00:00", callback("getHistory", null));
        module.getGlucoseTrend("2026-12-01", "2026-12-12", callback("getGlucoseTrend", null));
        module.stopBluetoothDiscovery();
        System.out.println("stopBluetoothDiscovery: done");
        dataCenter.stop();
    }

    /**
     * Prints the method name with the data. invoke hands off to invokeAndKeepAlive, so one-shot
     * and kept-alive answers print alike, and a non-null latch counts down on every answer.
     */
    private static UniJSCallback callback(String method, CountDownLatch answered) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(method + ": " + JSON.toJSONString(data));
                if (answered != null) {
                    answered.countDown();
                }
            }
        };
    }
}
