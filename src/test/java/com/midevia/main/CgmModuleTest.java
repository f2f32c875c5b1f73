/*
 * Calls each CgmModule method as JavaScript would, under Robolectric. TestSdk supplies the SDK
 * state and a test data center, and a simulated Transmitter supplies scan results and answers.
 * setUp builds a fresh activity and module for every test, and the tests set up stored state with
 * TestSdk.restore or TestSdk.store and collect answers in Answers. Answers that pass through the
 * data center arrive on the main looper, so tests idle it or wait with TestSdk.await. Messages are
 * compared by exact text, so changing a message in the module breaks these tests.
 */
package com.midevia.main;

import static com.zenlator.cgmlib.TestSdk.now;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlator.cgmlib.CgmManager;
import com.zenlator.cgmlib.TestSdk;
import com.zenlator.cgmlib.Transmitter;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.utils.Md5Util;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CgmModuleTest {
    private Activity activity;
    private CgmModule module;
    /**
     * The simulated transmitter's mac and sn; most pairing calls here pass this sn.
     */
    private final Transmitter transmitter = new Transmitter("00:11:22:33:44:55", "AB12CD");

    /**
     * What JavaScript receives, as JSON.
     */
    static class Answers implements UniJSCallback {
        /**
         * Every answer in arrival order. Pushes from onStatusChange keep adding to it, so last()
         * is the newest status.
         */
        final List<JSONObject> list = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            // fastjson turns a bean into a JSONObject of its public fields and keeps null as null,
            // which is why list.get(0) can be asserted null.
            list.add((JSONObject) JSON.toJSON(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Kept-alive answers are recorded the same way as one-shot ones.
            invoke(data);
        }

        JSONObject last() {
            // Throws when nothing has been answered yet, so tests call it only after a synchronous
            // answer or a successful await.
            return list.get(list.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new CgmModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // Starts with true, the accepted case; the refused-licence test restarts with false.
        TestSdk.start(activity, true);
    }

    /**
     * Hands a fresh Answers to the method and returns it, so a test can pass a method reference
     * and then read what came back.
     */
    private Answers call(Consumer<UniJSCallback> method) {
        Answers answers = new Answers();
        method.accept(answers);
        return answers;
    }

    /**
     * Robolectric's shadow of the default adapter's LE scanner, through which tests inject scan
     * results and count active scans.
     */
    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private void startScanning() {
        // Fine location is granted up front, so init scans without waiting for a permission
        // result. init gets a null callback here, and idling then runs any work it posted.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.init(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdkAnswersTheRefusedLicenceAndKeepsItInForce() throws Exception {
        TestSdk.start(activity, false);
        Answers sdk = call(module::sdk);
        // Waits for the data center's answer; nothing needs to run meanwhile, hence the empty
        // action.
        assertTrue(TestSdk.await(() -> !sdk.list.isEmpty(), () -> { }));
        // Code 1 tells JavaScript the licence was refused; the pair call below then shows the
        // refusal still holds.
        assertEquals(1, sdk.last().getIntValue("code"));
        assertEquals("", sdk.last().getString("data"));
        assertEquals("", sdk.last().getString("msg"));

        Answers pair = call(cb -> module.pair("user-1", "AB12CD", cb));
        assertEquals("初始化失败", pair.last().getString("msg"));
    }

    @Test
    public void initAsksForLocationThenScansAndPushesStatus() {
        // A stored pairing whose time lies one hour before now, plus one record and one
        // advertisement made before init runs.
        TestSdk.restore(activity, transmitter, now() - 3600);
        transmitter.record(now(), 7, 6.5f);
        transmitter.advertise(now(), 0, 6.5f);
        Answers status = call(module::onStatusChange);

        Answers init = call(module::init);
        // init asks for permission with request code 2 and answers nothing until the result
        // arrives.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(init.list.isEmpty());
        // A denial answers init with the permission message and pushes no status.
        module.onRequestPermissionsResult(2, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("蓝牙权限未打开", init.last().getString("msg"));
        assertTrue(status.list.isEmpty());

        Answers granted = call(module::init);
        // After the grant, init answers once, one LE scan is active, and the listener gets the
        // advertisement made before init, glucose 6.5.
        module.onRequestPermissionsResult(2, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, granted.list.size());
        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(6.5f, status.last().getJSONObject("data").getFloatValue("glucose"), 0.01);

        transmitter.record(now(), 7, 7.0f);
        transmitter.advertise(now(), 0, 7.0f);
        // A new record and advertisement push a fresh status with no idling needed; code 0,
        // glucose 7.0 and the exact state and trend texts are checked.
        JSONObject pushed = status.last();
        assertEquals(0, pushed.getIntValue("code"));
        assertEquals(7.0f, pushed.getJSONObject("data").getFloatValue("glucose"), 0.01);
        assertEquals("设备正常", pushed.getString("stateText"));
        assertEquals("血糖趋势：未知", pushed.getString("trendText"));
    }

    @Test
    public void resumeAndGetPairInfoTellWhetherPaired() {
        // With no pairing, resume answers false and getPairInfo answers null; after restore both
        // report the pairing with the task enabled.
        assertEquals(false, call(module::resume).last().getBoolean("data"));
        assertNull(call(module::getPairInfo).list.get(0));

        TestSdk.restore(activity, transmitter, now() - 3600);
        assertEquals(true, call(module::resume).last().getBoolean("data"));
        JSONObject info = call(module::getPairInfo).last();
        assertEquals("AB12CD", info.getString("deviceSn"));
        assertEquals(true, info.getBoolean("isPair"));
        assertEquals(true, info.getBoolean("enableTask"));
    }

    @Test
    public void stopBluetoothDiscoveryOrDestroyEndsTheScanLoop() {
        startScanning();
        assertEquals(1, scanner().getActiveScans().size());

        module.stopBluetoothDiscovery();
        // Advances the main looper 41 seconds so delayed work from the scan loop runs before the
        // check that no scan restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertTrue(scanner().getActiveScans().isEmpty());
        // Stopping again with Bluetooth off and background BLE scanning unavailable must not
        // throw.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        BluetoothAdapter.getDefaultAdapter().disable();
        module.stopBluetoothDiscovery();
        BluetoothAdapter.getDefaultAdapter().enable();

        TestSdk.restore(activity, transmitter, now() - 3600);
        Answers status = call(module::onStatusChange);
        startScanning();
        // After destroy, no scan remains and the listener set before it receives nothing more.
        module.onActivityDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertTrue(scanner().getActiveScans().isEmpty());
        transmitter.record(now(), 7, 7.0f);
        transmitter.advertise(now(), 0, 7.0f);
        assertTrue(status.list.isEmpty());
    }

    @Test
    public void getTransmitterStatusGivesTheLastStatus() {
        // Null before any advertisement has been seen; afterwards the answer carries the
        // advertised glucose and state 0.
        assertNull(call(module::getTransmitterStatus).list.get(0));
        TestSdk.restore(activity, transmitter, now() - 3600);
        transmitter.record(now(), 7, 8.2f);
        transmitter.advertise(now(), 0, 8.2f);
        JSONObject status = call(module::getTransmitterStatus).last();
        assertEquals(8.2f, status.getFloatValue("glucose"), 0.01);
        assertEquals(0, status.getIntValue("state"));
    }

    @Test
    public void pairStoresTheTransmitterFoundByItsSn() {
        // Called with a lower-case sn, yet the test expects the upper-case sn to be stored.
        Answers pair = call(cb -> module.pair("user-1", "ab12cd", cb));
        // The scan result is queued before scanning starts, and serve then lets the transmitter
        // answer the pairing requests.
        scanner().addScanResult(transmitter.advertisement(now(), 0, 0));
        startScanning();
        transmitter.serve();

        assertEquals(0, pair.last().getIntValue("code"));
        // The first request recorded under 4 carries the MD5 text of the user id.
        assertEquals(Md5Util.getMD5("user-1"),
                StandardCharsets.UTF_8.decode(transmitter.requestsOf(4).get(0)).toString());
        TransmitterEntity stored = DbManager.getInstance().getTransmitter();
        assertEquals("AB12CD", stored.deviceSn);
        assertEquals(transmitter.mac, stored.deviceMac);
        assertEquals("AQIDBAUGBwgJCgsMDQ4PEBESExQVFg==", stored.token);
        assertEquals(15, stored.expirationTime);
    }

    @Test
    public void pairChecksItsArgumentsAndReportsALostConnection() {
        // These argument checks answer at once: an empty user id, a five-character sn and an sn
        // containing a hyphen are each refused.
        assertEquals("", call(cb -> module.pair("", "AB12CD", cb)).last().getString("msg"));
        assertEquals("用户SN号错误", call(cb -> module.pair("user-1", "AB12C", cb)).last().getString("msg"));
        assertEquals("用户SN号错误", call(cb -> module.pair("user-1", "AB-12C", cb)).last().getString("msg"));

        // With dropNext set, the test expects pair to fail with the connection message and to
        // store no transmitter.
        transmitter.dropNext = true;
        Answers pair = call(cb -> module.pair("user-1", "AB12CD", cb));
        transmitter.advertise(now(), 0, 0);
        assertEquals("连接失败", pair.last().getString("msg"));
        assertNull(DbManager.getInstance().getTransmitter());

        TestSdk.restore(activity, transmitter, now() - 3600);
        // Pairing again while a pairing is stored is refused.
        assertEquals("已存在配对信息", call(cb -> module.pair("user-1", "AB12CD", cb)).last().getString("msg"));
    }

    @Test
    public void unpairForgetsTheTransmitterOnBothSides() {
        // unpair needs a pairing and then BLUETOOTH_CONNECT. With both in place, one request
        // recorded under 5 reaches the transmitter, and the pairing is cleared from the database
        // and from CgmManager.
        assertEquals("未配对CGMS", call(module::unpair).last().getString("msg"));
        TestSdk.restore(activity, transmitter, now() - 3600);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("蓝牙权限未打开", call(module::unpair).last().getString("msg"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        Answers unpair = call(module::unpair);
        transmitter.serve();
        assertEquals(0, unpair.last().getIntValue("code"));
        assertEquals(1, transmitter.requestsOf(5).size());
        assertNull(DbManager.getInstance().getTransmitter());
        assertNull(CgmManager.getInstance().getCgmInfo());
    }

    @Test
    public void removeForgetsThePairingLocally() {
        TestSdk.restore(activity, transmitter, now() - 3600);
        // remove clears both stores without sending anything to the transmitter.
        module.remove();
        assertNull(DbManager.getInstance().getTransmitter());
        assertNull(CgmManager.getInstance().getCgmInfo());
        assertTrue(transmitter.requests.isEmpty());
    }

    @Test
    public void setSensorSendsTheServedParametersThenTheStartTime() throws Exception {
        assertEquals("未配对CGMS", call(cb -> module.setSensor(true, cb)).last().getString("msg"));
        TestSdk.restore(activity, transmitter, now() - 3600);
        // The test expects the first float of this served configuration to be sent under 4877 and
        // stored as expirationTime 14.
        TestSdk.dataCenter.setConfig("15", 14f, 2.5f);
        long start = now();

        Answers answers = call(cb -> module.setSensor(true, cb));
        // await keeps the transmitter serving until setSensor answers.
        assertTrue(TestSdk.await(() -> !answers.list.isEmpty(), transmitter::serve));
        assertEquals(0, answers.last().getIntValue("code"));
        assertEquals(14f, transmitter.requestsOf(4877).get(0).getFloat(), 0);
        ByteBuffer newSensor = transmitter.requestsOf(11).get(0);
        // The new-sensor request is read as a byte, expected to be 1, then an int time no earlier
        // than start.
        assertEquals(1, newSensor.get());
        assertTrue(newSensor.getInt() >= start);
        assertEquals(14, DbManager.getInstance().getTransmitter().expirationTime);

        // This server answers 200 with a body that is not JSON. The test expects setSensor still
        // to answer and still to send a second new-sensor request.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 11);
            exchange.getResponseBody().write("<html>busy!".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        busy.start();
        System.setProperty("cgm.host", "http://127.0.0.1:" + busy.getAddress().getPort());
        try {
            Answers notJson = call(cb -> module.setSensor(true, cb));
            assertTrue(TestSdk.await(() -> !notJson.list.isEmpty(), transmitter::serve));
            assertEquals(2, transmitter.requestsOf(11).size());
        } finally {
            // Restored in finally so later tests reach the test data center again.
            System.setProperty("cgm.host", TestSdk.dataCenter.getHost());
            busy.stop(0);
        }
    }

    @Test
    public void calibrationSendsTheValueAfterSixHoursOnly() throws Exception {
        // An empty value is refused with code 1. A restored time five hours back is refused, and
        // seven hours back is accepted.
        assertEquals(1, call(cb -> module.calibration("", cb)).last().getIntValue("code"));
        TestSdk.restore(activity, transmitter, now() - 5 * 3600);
        assertEquals("稳定运行6小时之后才能校准", call(cb -> module.calibration("5.5", cb)).last().getString("msg"));

        DbManager.getInstance().deleteAllHistory();
        TestSdk.restore(activity, transmitter, now() - 7 * 3600);
        Answers answers = call(cb -> module.calibration("5.5", cb));
        transmitter.serve();
        assertEquals(0, answers.last().getIntValue("code"));
        // The test expects 5.5 to be sent as the short 55, which is 5.5 times 10.
        assertEquals(55, transmitter.requestsOf(17).get(0).getShort());

        CgmManager.getInstance().setEnabledTask(false);
        // Once the task is disabled through CgmManager, calibration is refused.
        assertEquals("任务已关停,无权限操作", call(cb -> module.calibration("5.5", cb)).last().getString("msg"));
    }

    @Test
    public void getGlucoseTrendGivesTheStatisticsOfADayRange() throws Exception {
        // Stores 288 readings five minutes apart over one day. slot / 12 gives the hour and slot %
        // 12 * 5 the minute, so slot 144 falls at 12:00; the first half read 6 and the second half
        // 12.
        for (int slot = 0; slot < 288; slot++) {
            TestSdk.store(transmitter, String.format("2026-12-01 %02d:%02d:00", slot / 12, slot % 12 * 5), 7, slot < 144 ? 6f : 12f);
        }
        JSONObject trend = call(cb -> module.getGlucoseTrend("2026-12-01", "2026-12-02", cb)).last().getJSONObject("data");
        // Half the readings at 6 and half at 12 give a mean of 9. The test also expects mpt and
        // hpt of 50 each, and 12 at index 200 of the median series.
        assertEquals(9.0, trend.getDoubleValue("mbg"), 1e-9);
        assertEquals(50.0, trend.getDoubleValue("mpt"), 1e-9);
        assertEquals(50.0, trend.getDoubleValue("hpt"), 1e-9);
        assertEquals(12.0, trend.getJSONArray("dailyPrctile50").getDoubleValue(200), 1e-9);

        // A day written in another order is refused with code 1.
        assertEquals(1, call(cb -> module.getGlucoseTrend("12/01/2026", "2026-12-02", cb)).last().getIntValue("code"));
    }

    @Test
    public void getHistoryGivesStoredEventsByType() throws Exception {
        // Events of several types lie inside the window, one at 09:00 lies outside it, and one
        // belongs to another sn. Only this sn's events inside the window are counted.
        TestSdk.store(transmitter, "2026-12-01 08:00:00", 7, 6.1f);
        TestSdk.store(transmitter, "2026-12-01 08:01:00", 8, 6.2f);
        TestSdk.store(transmitter, "2026-12-01 08:05:00", 5, 0);
        TestSdk.store(transmitter, "2026-12-01 08:06:00", 0, 0);
        TestSdk.store(transmitter, "2026-12-01 08:07:00", 6, 0);
        TestSdk.store(transmitter, "2026-12-01 08:08:00", 4, 3f);
        TestSdk.store(transmitter, "2026-12-01 08:10:00", 14, 5.5f);
        TestSdk.store(transmitter, "2026-12-01 09:00:00", 7, 6.4f);
        TestSdk.store(new Transmitter("00:11:22:33:44:66", "ZZ99ZZ"), "2026-12-01 08:20:00", 7, 9f);
        JSONObject history = call(cb -> module.getHistory("AB12CD", "2026-12-01 08:00", "2026-12-01 08:30", cb))
                .last().getJSONObject("data");
        assertEquals(2, history.getJSONArray("listGlucose").size());
        // Glucose comes back as text.
        assertEquals("6.1", history.getJSONArray("listGlucose").getJSONObject(0).getString("glucose"));
        assertEquals(1, history.getJSONArray("listError").size());
        assertEquals(1, history.getJSONArray("listStartUp").size());
        assertEquals(1, history.getJSONArray("listExpired").size());
        assertEquals("5.5", history.getJSONArray("listCalibration").getJSONObject(0).getString("glucose"));

        // Bounds without a time of day are refused with code 1.
        assertEquals(1, call(cb -> module.getHistory("AB12CD", "2026-12-01", "2026-12-02", cb)).last().getIntValue("code"));
    }
}
