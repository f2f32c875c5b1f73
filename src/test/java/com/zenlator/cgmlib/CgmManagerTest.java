/*
 * Runs the CGM manager under Robolectric against a simulated transmitter. Each test resets the
 * process-wide manager and stores a paired transmitter whose sensor began at a chosen time. It
 * then feeds records and broadcasts and checks what the status listener, the database, the upload
 * alarm and the requests written to the transmitter show. advertise answers every request a
 * broadcast triggers before it returns, so assertions follow it directly. The trend tests instead
 * store readings straight into the database and query ranges of days.
 */
package com.zenlator.cgmlib;

import static com.zenlator.cgmlib.TestSdk.now;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.GlucoseTrendEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.mode.CgmMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CgmManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so records and requests never carry over between
     * tests; its sn keys the history queries and the upload check.
     */
    private final Transmitter transmitter = new Transmitter("00:11:22:33:44:55", "AB12CD");
    /**
     * Every status reported after restore, in order; empty means no broadcast produced a status.
     */
    private final List<CgmStatusEntity> statuses = new ArrayList<>();
    private CgmManager manager;

    @Before
    public void setUp() throws Exception {
        // Unlicensed start: isInitConfig stays false, so a test that needs it true sets it itself.
        manager = TestSdk.start(app, false);
    }

    /**
     * Restores the transmitter as init does, then listens to its status.
     */
    private void restore(Transmitter paired, long sensorStart) {
        TestSdk.restore(app, paired, sensorStart);
        manager.addCgmStatusChangeListener(statuses::add);
    }

    private CgmStatusEntity lastStatus() {
        // Throws when no status has arrived, which fails a test that expected one.
        return statuses.get(statuses.size() - 1);
    }

    private List<CgmsHistoryEntity> stored() {
        // Entry 0 holds event 1 stored by restore; entry 1 holds the first fetched event.
        return DbManager.getInstance().getCurDeviceHistoryList(transmitter.sn, transmitter.sensorIndex);
    }

    @Test
    public void discoveredBroadcastInSyncIsSavedAndReachesTheListeners() throws Exception {
        restore(transmitter, now() - 3600);
        TransmitterEntity entity = DbManager.getInstance().getTransmitter();
        // Clearing the stored MAC and initialising again makes the controller start with an empty
        // address, so it must take the address from the broadcast.
        entity.deviceMac = null;
        DbManager.getInstance().onTransmitterUpdate(entity);
        manager.init(app, "", null);
        manager.addCgmStatusChangeListener(statuses::add);
        assertEquals("", TestSdk.mode().controller.getMac());
        // Record 2 exists before the broadcast, so the broadcast names it as newest and the
        // manager fetches it.
        transmitter.record(now(), 7, 6.5f);
        transmitter.advertise(now(), 0, 6.5f);

        assertEquals(transmitter.mac, TestSdk.mode().controller.getMac());

        assertEquals(6.5f, lastStatus().glucose, 0);
        assertEquals(2, stored().get(1).eventIndex);
        assertEquals(6.5f, stored().get(1).eventValue, 0);
        // The sensor began an hour earlier, so 1 of slack is allowed.
        assertEquals(15 * 24, lastStatus().remainDays, 1);
    }

    /**
     * Leaves records 2 to 35 on the transmitter and fetches them.
     */
    private void syncRecords() {
        // restore already added record 1 at sensor start, so the loop adds records 2 to 35 at
        // 5-minute steps; record 35 lands at 10500 s of 10800, 5 minutes before now.
        restore(transmitter, now() - 3 * 3600);
        for (int i = 2; i <= 35; i++) {
            transmitter.record(now() - 3 * 3600 + i * 300, 7, 6f);
        }
        transmitter.advertise(now(), 0, 6f);
    }

    @Test
    public void missingRecordsThenFullRecordsAreFetched() {
        syncRecords();
        // Both fetches, operations 9 and 10, start at event 2, the first one not stored at
        // pairing.
        assertEquals(2, transmitter.requestsOf(9).get(0).getShort());
        assertEquals(2, transmitter.requestsOf(10).get(0).getShort());
        // 35 stored events are 1 from restore plus the 34 fetched; those 34 also wait as raw
        // history for upload, and fullEventIndex moves from 1 to 35.
        assertEquals(35, stored().size());
        assertEquals(34, DbManager.getInstance().getRawHistoryList().size());
        assertEquals(35, DbManager.getInstance().getTransmitter().fullEventIndex);
    }

    @Test
    public void uploadAlarmPostsFullRecordsAndMarksThemUploaded() throws Exception {
        syncRecords();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the upload alarm by hand and then idling the main looper starts the upload that
        // the data center answers.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // Raw history empties once every posted record is acknowledged; await keeps idling the
        // looper so the replies are handled.
        assertTrue(TestSdk.await(() -> DbManager.getInstance().getRawHistoryList().isEmpty(), () -> { }));
        assertEquals(34, TestSdk.dataCenter.getUploads().size());
        assertEquals("AB12CD", TestSdk.dataCenter.getUploads().get(0).getString("deviceSn"));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void clockOverSixtySecondsOffIsSetAndTheBroadcastSkipped() {
        restore(transmitter, now() - 3600);
        // The broadcast clock is 120 s behind the phone, over the 60 s limit.
        transmitter.advertise(now() - 120, 0, 6f);
        // Operation 18 carries the phone time in seconds; 2 s of slack covers the time spent in
        // the test.
        assertTrue(Math.abs(transmitter.requestsOf(18).get(0).getInt() - now()) <= 2);
        // No status at all: the broadcast that led to the clock being set is dropped.
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void newSensorIsConfirmedWhenTheOldOneIsOverFifteenDays() {
        // The sensor started 16 days ago, past the 15-day lifetime; the newest record has type 4
        // and value -1, packed as -10.
        restore(transmitter, now() - 16 * 24 * 3600);
        transmitter.record(now(), 4, -1);
        transmitter.advertise(now(), 0, 0);
        // The first payload byte of operation 11 is 1, the flag the test treats as confirming the
        // new sensor.
        assertEquals(1, transmitter.requestsOf(11).get(0).get());
    }

    private void storeErrors(int firstIndex, long... secondsAgo) {
        // Each error goes in by its own call, with consecutive event indexes from firstIndex, type
        // 5 and value 0.
        for (int i = 0; i < secondsAgo.length; i++) {
            CgmsHistoryEntity error = TestSdk.history(transmitter, firstIndex + i, now() - secondsAgo[i], 5, 0);
            DbManager.getInstance().addHistory(new ArrayList<>(Arrays.asList(error)), transmitter.sn);
        }
    }

    @Test
    public void fourSensorErrorsWithinTwoHoursAreAnInsertError() throws Exception {
        restore(transmitter, now() - 5 * 3600);
        CgmMode mode = TestSdk.mode();
        // Errors at 9000, 5000 and 3000 s ago are only three, so there is no insert error.
        storeErrors(10, 9000, 5000, 3000);
        assertFalse(DbManager.getInstance().isSensorInsertError(mode));
        // A fourth error at now still gives none: 9000 s is 2.5 h back, which leaves three inside
        // two hours.
        storeErrors(13, 0);
        assertFalse(DbManager.getInstance().isSensorInsertError(mode));

        // Records 2 to 5, all type 5, sit at 1-minute steps within the last hour, so the next
        // broadcast fetches them.
        for (int i = 2; i <= 5; i++) {
            transmitter.record(now() - 3600 + i * 60, 5, 0);
        }
        transmitter.advertise(now(), 0, 0);
        // The status for the first broadcast still shows state 0; the next broadcast, after the
        // fetched errors are stored, reports state 3.
        assertEquals(0, lastStatus().state);
        transmitter.advertise(now(), 0, 0);
        assertEquals(3, lastStatus().state);
    }

    private int trendOf(String sn, int type, float... values) {
        // Each call gets its own serial and a MAC ending in the serial's last two characters, e.g.
        // TRND01 gives 00:11:22:33:44:01, so the sensors keep separate histories.
        Transmitter sensor = new Transmitter("00:11:22:33:44:" + sn.substring(4), sn);
        restore(sensor, now() - 3600);
        for (int i = 0; i < values.length; i++) {
            // Readings fall at 5-minute steps and end 5 minutes before now; only the second
            // reading takes the given type, the rest are type 7.
            sensor.record(now() - (values.length - i) * 300, i == 1 ? type : 7, values[i]);
        }
        // The status is read after a second broadcast that carries the last value.
        sensor.advertise(now(), 0, values[values.length - 1]);
        sensor.advertise(now(), 0, values[values.length - 1]);
        return lastStatus().glucoseTread;
    }

    @Test
    public void trendIsTheWeightedSlopeOfTheLastFourReadings() {
        // Rising 0.5 every 5 minutes gives trend 3, falling 2 gives 7 and flat gives 4; a type-14
        // event among the four, or only three readings, gives 0.
        assertEquals(3, trendOf("TRND01", 7, 6.5f, 7f, 7.5f, 8f));
        assertEquals(7, trendOf("TRND02", 7, 10f, 8f, 6f, 4f));
        assertEquals(4, trendOf("TRND03", 7, 6f, 6f, 6f, 6f));
        assertEquals(0, trendOf("TRND04", 14, 6.5f, 7f, 7.5f, 8f));
        assertEquals(0, trendOf("TRND05", 7, 7f, 7.5f, 8f));
    }

    @Test
    public void dateRangeLogListenerEnabledTaskAndClearInfo() throws Exception {
        TestSdk.store(transmitter, "2026-12-01 08:00:00", 7, 6f);
        TestSdk.store(transmitter, "2026-12-03 08:00:00", 0, 0);
        TestSdk.store(transmitter, "2026-12-04 08:00:00", 4, 0);
        // The range spans the type-7 and type-0 events; the later type-4 event is not counted.
        assertEquals(Arrays.asList("2026-12-01 08:00:00", "2026-12-03 08:00:00"), manager.getGlucoseDateRange());

        List<String> logs = new ArrayList<>();
        manager.setLogListener(true, (level, msg) -> logs.add(msg));
        restore(transmitter, now() - 3600);
        // With logging on, restore produces messages; once it is switched off, a range query
        // produces none.
        assertFalse(logs.isEmpty());
        manager.setLogListener(false, (level, msg) -> logs.add(msg));
        logs.clear();
        manager.getGlucoseDateRange();
        assertTrue(logs.isEmpty());


        // isInitConfig is forced true before the task is disabled.
        TestSdk.set(manager, "isInitConfig", true);
        manager.setEnabledTask(false);
        transmitter.record(now(), 7, 6f);
        transmitter.advertise(now(), 0, 6f);
        // With the task off a broadcast yields no status, and the info reports enableTask as
        // false.
        assertTrue(statuses.isEmpty());
        assertFalse(manager.getCgmInfo().enableTask);

        // clearInfo drops the info object but leaves the stored transmitter.
        manager.clearInfo();
        assertNull(manager.getCgmInfo());
        assertNotNull(DbManager.getInstance().getTransmitter());
    }

    private GlucoseTrendEntity trends(double days, String... readings) throws Exception {
        for (String reading : readings) {
            String[] parts = reading.split("=");
            // Each "time=value" reading is stored as type 7, indexed by its minute.
            TestSdk.store(transmitter, parts[0], 7, Float.parseFloat(parts[1]));
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The query runs from midnight of the first day for the given number of days: 1.5 ends at
        // noon of the second day, and 0 gives an empty range, so the call only stores.
        return manager.getGlucoseTrends(day.parse("2026-12-01"), new Date(day.parse("2026-12-01").getTime() + (long) (days * 86400000L)), 0, 0);
    }

    private String[] day(int slots, float value) {
        String[] readings = new String[slots];
        for (int slot = 0; slot < slots; slot++) {
            // Slot n sits n * 5 minutes after midnight, e.g. slot 14 gives hour 1 and minute 10;
            // 288 slots fill a day.
            readings[slot] = String.format("2026-12-01 %02d:%02d:00=%s", slot / 12, slot % 12 * 5, value);
        }
        return readings;
    }

    @Test
    public void trendsPlaceReadingsByDayAndSlotAndClampThem() throws Exception {
        trends(0, day(288, 6f));
        // On the second day, 01:10, 01:15 and 01:20 fall in slots 14, 15 and 16.
        GlucoseTrendEntity trends = trends(2, "2026-12-02 01:10:00=30", "2026-12-02 01:15:00=1", "2026-12-02 01:20:00=8");
        // With two values the median is their mean: 15.5 = (6 + 25) / 2, so 30 is lowered to 25,
        // and 4 = (6 + 2) / 2, so 1 is raised to 2.
        assertEquals(15.5, trends.dailyPrctile50[14], 1e-9);
        assertEquals(4.0, trends.dailyPrctile50[15], 1e-9);
        assertEquals(7.0, trends.dailyPrctile50[16], 1e-9);
        // Slot 17 holds only the first day's 6.
        assertEquals(6.0, trends.dailyPrctile50[17], 1e-9);
        // A range ending at noon of the second day still includes its 01:20 reading.
        assertEquals(7.0, trends(1.5).dailyPrctile50[16], 1e-9);
    }

    @Test
    public void trendsNeedADayOfReadingsForMeanAndThreeQuartersOfSlotsForCurves() throws Exception {
        // 216 slots cover 18 hours, three quarters of 288: enough for the curves but under a full
        // day, so mbg and mpt stay 0.
        GlucoseTrendEntity trends = trends(1, day(216, 6f));
        assertEquals(0, trends.mbg, 0);
        assertEquals(0, trends.mpt, 0);
        assertNotNull(trends.dailyPrctile50);
        // The mean of 6 scaled by 18, plus 46.7, over 28.7.
        assertEquals((6 * 18 + 46.7) / 28.7, trends.hba1c, 1e-9);

        // Clearing history keeps the earlier 216 readings from counting; 215 slots fall below
        // three quarters and give no curve.
        DbManager.getInstance().deleteAllHistory();
        assertNull(trends(1, day(215, 6f)).dailyPrctile50);
    }
}
