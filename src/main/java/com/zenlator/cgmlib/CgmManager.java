/*
 * Process-wide entry point for a continuous glucose monitor SDK: it wires the Bluetooth, database
 * and parser layers together, pairs a transmitter, relays its status, forwards sensor commands and
 * turns stored readings into daily trend statistics. init must run first. It sets up the lower
 * layers once, restores a stored transmitter as the active CgmMode and asks the server for
 * configuration. Only a successful configuration sets isInitConfig, which pair, unPair, newSensor
 * and calibration require. Each command stores its Callback in the shared callback field, and the
 * CgmMode message handlers answer and clear it, so one request is awaited at a time. Pairing
 * builds a separate tempCgmMode that becomes the active mode only when the device confirms.
 */
package com.zenlator.cgmlib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.controller.BleControllerInfo;
import com.zenlator.blecomm.parser.CgmParser;
import com.zenlator.cgat.CGA;
import com.zenlator.cgmlib.adapter.PdaBleAdapter;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.constants.ErrorCode;
import com.zenlator.cgmlib.cron.WarmLockBradcastReceiver;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmEntity;
import com.zenlator.cgmlib.entity.CgmInfoEntity;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.CgmsBroadcastEntity;
import com.zenlator.cgmlib.entity.CgmsConfigEntity;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.entity.GlucoseTrendEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.inter.Callback;
import com.zenlator.cgmlib.inter.ICgmComInterface;
import com.zenlator.cgmlib.inter.OnLogListener;
import com.zenlator.cgmlib.mode.CgmMode;
import com.zenlator.cgmlib.utils.DateUtils;
import com.zenlator.cgmlib.utils.HttpUtils2;
import com.zenlator.cgmlib.utils.JsonUtils;
import com.zenlator.cgmlib.utils.LocationUtils;
import com.zenlator.cgmlib.utils.Md5Util;
import com.zenlator.cgmlib.utils.NetworkUtil;
import com.zenlator.cgmlib.utils.PermissionUtils;
import com.zenlator.cgmlib.utils.StrValidate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CgmManager implements ICgmComInterface {

    /**
     * Status subscribers, notified in insertion order from the broadcast handler; emptied by every
     * init call and by removeCgmStatusChangeListener.
     */
    private List<StatusListener> mStatusListeners = new ArrayList<>();

    /**
     * Created eagerly when the class loads, so getInstance never returns null, which LogUtils
     * relies on when forwarding messages.
     */
    private static CgmManager instance = new CgmManager();

    /**
     * The active, paired transmitter; null means nothing is paired, which most commands report as
     * ERROR_USER_UNPAIR.
     */
    private CgmMode mCgmMode;
    /**
     * Candidate mode built by pair; it replaces mCgmMode only after a successful type-4 message.
     */
    CgmMode tempCgmMode;
    private Context mContext;

    /**
     * Set only when the server configuration request in init succeeds; every device command checks
     * it first through isHavePermission.
     */
    private boolean isInitConfig;

    private WarmLockBradcastReceiver mWarmLockReceiver;

    private String version = "1.0.0.2";
    /**
     * The single pending request's callback; each new command overwrites it, and the message
     * handlers mostly set it back to null once they have answered.
     */
    private Callback callback;


    public static CgmManager getInstance() {
        return instance;
    }

    private CgmManager() {
    }

    /**
     * Drops the active mode in memory only and leaves the database alone, unlike forceDelete.
     */
    public void clearInfo() {
        mCgmMode = null;
    }

    public void init(Context ctx, final String apiCode, final Callback callback) {
        // Listeners registered before a repeated init are dropped here and must be added again.
        mStatusListeners.clear();
        LogUtils.d("欢迎使用微泰SDK v" + version);
        // The SDK lives as long as the process, so it keeps the application's context, not an
        // Activity's.
        ctx = ctx.getApplicationContext();

        // mContext is set below, so this one-time setup runs only on the first init; later calls
        // skip registering the receiver again and reloading the native library.
        if (mContext == null) {
            // The last character of apiCode picks Constants.API_FROM: a code ending in 7 gives 1,
            // one ending in 4 gives 0, and a non-digit leaves it unchanged because the parse error
            // is swallowed.
            if (!apiCode.isEmpty()) {
                String endCode = apiCode.substring(apiCode.length() - 1);
                try {
                    int endCodeVal = Integer.parseInt(endCode);
                    Constants.API_FROM = endCodeVal % 2 == 0 ? 0 : 1;
                } catch (Exception e) {

                }

            }

            IntentFilter filter = new IntentFilter(Constants.LOCK_ACTION);
            mWarmLockReceiver = new WarmLockBradcastReceiver();
            ctx.registerReceiver(mWarmLockReceiver, filter);
            mWarmLockReceiver.startTask(ctx);
            // The adapter and database must be ready before the stored transmitter is read below
            // and before BleController is handed the adapter.
            PdaBleAdapter.init(ctx);
            DbManager.getInstance().init(ctx);
            BleController.setBleAdapter(PdaBleAdapter.getInstance());
            // Tells the parser which entity classes to build for history, broadcast, device info
            // and config packets.
            CgmParser.setHistoryClass(CgmsHistoryEntity.class);
            CgmParser.setBroadcastClass(CgmsBroadcastEntity.class);
            CgmParser.setDeviceInfoClass(CgmInfoEntity.class);
            CgmParser.setDeviceConfigClass(CgmsConfigEntity.class);

            // Native library behind CGA, loaded before getGlucoseTrends can create one.
            System.loadLibrary("cgat-lib");

            BleController.setDiscoveredCallback(new BleController.DiscoveredCallback() {

                @Override
                public void onDiscovered(BleControllerInfo bleControllerInfo) {
                    LogUtils.v("found controller: " + bleControllerInfo.sn + ", mode:" + mCgmMode);
                    // Only a mode still without a MAC whose device serial equals the discovered
                    // serial takes the address and registers its controller.
                    if (mCgmMode != null && mCgmMode.controller.getMac().isEmpty() && bleControllerInfo.sn.equals(mCgmMode.entity.deviceSn)) {
                        LogUtils.d("found deviceSn: " + bleControllerInfo.sn + ",address :" + bleControllerInfo.address);
                        mCgmMode.controller.setMac(bleControllerInfo.address);
                        mCgmMode.controller.register();
                    }
                }
            });
        }
        mContext = ctx;
        // A transmitter saved by an earlier pairing becomes the active mode again, with its
        // handlers attached.
        TransmitterEntity transmitterEntity = DbManager.getInstance().getTransmitter();
        if (transmitterEntity != null) {
            LogUtils.d("发射器 ：" + transmitterEntity);
            mCgmMode = new CgmMode(transmitterEntity);
            messageCallBack();
        }
        // Fetches the server configuration; success unlocks the device commands, and failure
        // passes its code to the caller's callback.
        HttpUtils2.g(ctx, apiCode, new Callback() {
            @Override
            public void onSuccess() {
                isInitConfig = true;
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(int code) {
                if (callback != null) {
                    callback.onFailure(code);
                }
            }
        });
    }

    /**
     * Snapshot of serial, pairing flag and task flag, or null when nothing is paired.
     */
    public CgmEntity getCgmInfo() {
        if (mCgmMode == null) return null;

        return new CgmEntity(mCgmMode.entity.deviceSn, mCgmMode.isPair, mCgmMode.enableTask);
    }

    /**
     * Feeds a result from a scan the app runs itself into the adapter, with its raw advertisement
     * bytes and RSSI; skipped when the adapter instance is null.
     */
    public void setScanData(ScanResult scanResult) {
        PdaBleAdapter instance = (PdaBleAdapter) PdaBleAdapter.getInstance();
        if (instance != null) {
            instance.scanCallback(scanResult.getDevice(), scanResult.getScanRecord().getBytes(), scanResult.getRssi());
        }
    }

    /**
     * Latest status held by the active mode, or null when nothing is paired.
     */
    public CgmStatusEntity getCgmStatus() {
        if (mCgmMode != null) return mCgmMode.mCurStatusEntity;
        return null;
    }

    public HistoryEntity getHistory(String deviceSn, Date startTime, Date endTime) {
        return DbManager.getInstance().queryGlucoseData(deviceSn, startTime, endTime);
    }


    /**
     * Lays readings into a day-by-slot grid, hands it to CGA and fills the trend entity; with no
     * readings in range it returns an entity holding only its default values.
     */
    public GlucoseTrendEntity getGlucoseTrends(Date startTime, Date endTime, float bottomLimit, float topLimit) {
        // A limit below 0.01 counts as unset and resets both: bottom 4.0 with top 0 becomes 3.9
        // and 10.
        if (bottomLimit < 0.01 || topLimit < 0.01) {
            bottomLimit = 3.9f;
            topLimit = 10f;
        }
        // Passes null as the serial, where getHistory passes the caller's serial.
        HistoryEntity historyEntity = DbManager.getInstance().queryGlucoseData(null, startTime, endTime);
        List<GlucoseEntity> listHistory;
        long startT = startTime.getTime();

        GlucoseTrendEntity trends = new GlucoseTrendEntity();

        if (historyEntity != null && !historyEntity.listGlucose.isEmpty()) {
            listHistory = historyEntity.listGlucose;
            long endT = endTime.getTime();
            // The span in days, rounded up, so a partial last day gets a row of its own: 36 hours
            // gives 2.
            double duration = (endT - startT) / 1000d / 24 / 60 / 60;
            int ceil = (int) Math.ceil(duration);
            // one row per day, one column per 5-minute slot
            double[][] glucose = new double[ceil][Constants.ONE_DAY_NUM_GLUCOSE];
            for (GlucoseEntity glucoseEntity : listHistory) {
                // x is the whole days since startTime and y the 5-minute slot within that day: a
                // reading 26 h 10 min after start is 94,200,000 ms, so x = 1, it lies 314 slots
                // from start, and y = 314 - ONE_DAY_NUM_GLUCOSE.
                long l = DateUtils.stringToDate(glucoseEntity.deviceTime, DateUtils.DateFormat.ALL_TIME).getTime();
                int x = (int) ((l - startT) / 86400000);
                int y = (int) ((l - startT) / 5 / 60 / 1000 - Constants.ONE_DAY_NUM_GLUCOSE * x);
                LogUtils.d("x : " + x + ",y :" + y);
                // Readings that fall on or past the last day row are dropped; cells with no
                // reading stay 0.0.
                if (x < ceil) {
                    Double aDouble = Double.parseDouble(glucoseEntity.glucose);
                    // Values are clamped to 2.0 to 25.0 before storage: 1.4 becomes 2.0 and 27.3
                    // becomes 25.0.
                    if (aDouble < 2.0) {
                        aDouble = 2d;
                        glucose[x][y] = aDouble;
                    } else {
                        if (aDouble > 25.0) {
                            aDouble = 25d;
                            glucose[x][y] = aDouble;
                        } else {
                            glucose[x][y] = aDouble;

                        }
                    }

                }
            }
            CGA cgaUsingCGMLib = new CGA(glucose);

            getValidArray(cgaUsingCGMLib.getDailyTrendMean(), 0.75f);
            // Each percentile curve is kept only when at most a quarter of its points are NaN;
            // otherwise the field gets null.
            trends.dailyPrctile10 = getValidArray(cgaUsingCGMLib.getDailyTrendPrctile(10), 0.75f);
            trends.dailyPrctile25 = getValidArray(cgaUsingCGMLib.getDailyTrendPrctile(25), 0.75f);
            trends.dailyPrctile50 = getValidArray(cgaUsingCGMLib.getDailyTrendPrctile(50), 0.75f);
            trends.dailyPrctile75 = getValidArray(cgaUsingCGMLib.getDailyTrendPrctile(75), 0.75f);
            trends.dailyPrctile90 = getValidArray(cgaUsingCGMLib.getDailyTrendPrctile(90), 0.75f);
            double[] num = cgaUsingCGMLib.getPeriodNUM();
            double mbg = 0, lbgi = 0;
            double lpt = 0, mpt = 0, hpt = 0;
            int periodNum = 0;
            // periodNum is the last entry of CGA's period counts, or 0 when there are none.
            if (num != null && num.length != 0) {
                periodNum = (int) num[num.length - 1];
            }
            double[] mBgPeriod = cgaUsingCGMLib.getPeriodMBG();


            // The mean and lbgi are reported only when that count reaches ONE_DAY_NUM_GLUCOSE;
            // below it both stay 0.
            if (periodNum >= Constants.ONE_DAY_NUM_GLUCOSE) {
                mbg = mBgPeriod[mBgPeriod.length - 1];
                lbgi = cgaUsingCGMLib.getLBGI();
            }

            trends.mbg = mbg;
            trends.lbgi = lbgi;

            // Band edges 0, bottom, top and 30 give three bands, whose columns 0, 1 and 2 in the
            // last row of getPeriodPT are read back as lpt, mpt and hpt.
            double[] pt = new double[4];
            pt[0] = 0;
            pt[1] = bottomLimit;
            pt[2] = topLimit;
            pt[3] = 30;

            double[][] ptArray = cgaUsingCGMLib.getPeriodPT(pt);
            // The same count gate as for the mean: too few points leave all three at 0.
            if (periodNum >= Constants.ONE_DAY_NUM_GLUCOSE) {
                lpt = ptArray[ptArray.length - 1][0];
                mpt = ptArray[ptArray.length - 1][1];
                hpt = ptArray[ptArray.length - 1][2];
            }
            trends.mpt = mpt;
            trends.hpt = hpt;
            trends.lpt = lpt;
            // Unlike the gated statistics, hba1c is set whenever there is data.
            trends.hba1c = cgaUsingCGMLib.getHBA1C();

        }
        return trends;
    }

    /**
     * Returns null when more than (1 - ratio) of the values are NaN. With ratio 0.75 and 288
     * points, 73 or more NaNs reject the series, while 72 keep it. A series with no NaN is always
     * returned.
     */
    private double[] getValidArray(double[] d, float ratio) {
        int nanCount = 0;

        for (double b : d) {
            if (Double.isNaN(b)) {
                nanCount++;
            }
        }

        // too many missing values: treat the series as invalid
        if (nanCount > 0 && nanCount > d.length * (1 - ratio)) {
            return null;
        }
        return d;
    }

    /**
     * Attaches the status and message handlers to the current mCgmMode; it has to run again
     * whenever mCgmMode is replaced, as init and a pairing success do.
     */
    private void messageCallBack() {
        mCgmMode.setBroadCallback(new CgmMode.BroadCastCallback() {
            @Override
            public void onReceive(CgmStatusEntity cgmStatusEntity) {
                // Status is passed on only while a mode exists and its entity has a token.
                if (mCgmMode == null || mCgmMode.entity.token == null) return;
                LogUtils.d("AD :" + cgmStatusEntity);
                for (StatusListener statusListener : mStatusListeners) {
                    statusListener.onStatusChange(cgmStatusEntity);
                }
            }
        });

        mCgmMode.setMessageCallback(new CgmMode.MessageCallback() {
            @Override
            public void onReceive(int type, boolean isSuc, byte[] data) {
                // Types 1 to 3 report device-miss, connect and timeout failures; types 4, 5, 8, 11
                // and 17 report an operation's outcome; any other type is ignored. After
                // answering, callback is set to null so a request is answered once.
                switch (type) {
                    case 1:
                        if (!isSuc && callback != null) {
                            callback.onFailure(ErrorCode.ERROR_DEVICE_MISS);
                            callback = null;

                        }
                        break;
                    case 2:
                        if (!isSuc && callback != null) {
                            callback.onFailure(ErrorCode.ERROR_CONNECT_ERROR);
                            callback = null;
                        }
                        break;
                    case 3:
                        if (!isSuc && callback != null) {
                            callback.onFailure(ErrorCode.ERROR_MESSAGE_TIMEOUT);
                            callback = null;
                        }
                        break;

                    case 4:
                    case 5:
                    case 8:
                    case 11:
                    case 17:
                        if (!isSuc) {
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_OPERATION);
                                callback = null;
                            }
                        } else {
                            // A type-4 success swaps in tempCgmMode and attaches these handlers to
                            // it.
                            if (type == 4) {
                                mCgmMode = tempCgmMode;
                                messageCallBack();
                            }
                            if (callback != null) {
                                callback.onSuccess();
                                callback = null;
                            }
                        }
                        break;

                }

            }
        });
    }


    public void addCgmStatusChangeListener(StatusListener statusListener) {
        mStatusListeners.add(statusListener);
    }

    /**
     * Removes every listener at once; there is no way to remove a single one.
     */
    public void removeCgmStatusChangeListener() {
        mStatusListeners.clear();
    }

    @Override
    public void pair(String password, String deviceSn, Callback callback) {

        LogUtils.e("发起配对请求 ：" + isInitConfig);
        if (!isHavePermission(isInitConfig, callback)) return;

        if (mCgmMode != null) {
            callback.onFailure(ErrorCode.ERROR_USER_PAIRING);
            return;
        }
        if (password.isEmpty()) {
            callback.onFailure(ErrorCode.ERROR_USERID_EMPTY);
            return;
        }
        if (deviceSn.isEmpty() || deviceSn.length() != 6 || !StrValidate.isLetterDigit(deviceSn)) {
            callback.onFailure(ErrorCode.ERROR_DEVICE_SN);
            return;
        }
        this.callback = callback;
        if (isInitConfig) {
            // The serial is upper-cased and the password kept only as its MD5 hash; the new mode
            // stays temporary until the device confirms.
            tempCgmMode = new CgmMode(new TransmitterEntity(deviceSn.toUpperCase(), Md5Util.getMD5(password)));
            tempCgmMode.controller.pair();
            tempMessage();
        }
    }

    /**
     * Handlers for the pairing candidate: failures of types 1 to 3 are reported without clearing
     * callback, so a later type 4 can still answer; a type-4 success makes the candidate the
     * active mode and attaches the regular handlers to it.
     */
    private void tempMessage() {
        tempCgmMode.setMessageCallback(new CgmMode.MessageCallback() {
            @Override
            public void onReceive(int type, boolean isSuc, byte[] data) {
                switch (type) {
                    case 1:
                        if (!isSuc) {
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_DEVICE_MISS);
                            }
                        }
                        break;

                    case 2:
                        if (!isSuc) {
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_CONNECT_ERROR);
                            }
                        }
                        break;
                    case 3:
                        if (!isSuc) {
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_MESSAGE_TIMEOUT);
                            }
                        }
                        break;
                    case 4:
                        if (!isSuc) {
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_OPERATION);
                                callback = null;
                            }
                        } else {
                            mCgmMode = tempCgmMode;
                            messageCallBack();
                            if (callback != null) {
                                callback.onSuccess();
                                callback = null;
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void unPair(Callback callback) {

        if (mCgmMode == null) {
            callback.onFailure(ErrorCode.ERROR_USER_UNPAIR);
            return;
        }
        if (!PermissionUtils.checkPermission(mContext)) {
            callback.onFailure(ErrorCode.ERROR_BLE_NOPEMISSION);
            return;
        }
        if (!isHavePermission(isInitConfig, callback)) return;

        this.callback = callback;

        if (mCgmMode != null)
            mCgmMode.controller.unpair();
    }

    @Override
    public void newSensor(boolean isChange, Date startTime, Callback callback) {

        if (!isHavePermission(isInitConfig, callback)) return;

        if (mCgmMode == null) {
            callback.onFailure(ErrorCode.ERROR_USER_UNPAIR);
            return;
        }
        if (!mCgmMode.enableTask) {
            callback.onFailure(ErrorCode.ERROR_TASK_CLOSE);
            return;
        }
        this.callback = callback;
        if (mContext != null && NetworkUtil.isNetworkAvailable(mContext) && isChange) {
            getConfig(startTime);
        } else {
            mCgmMode.controller.newSensor(isChange, startTime.getTime() / 1000);

        }
    }

    /**
     * The request passes the entity's expirationTime as the model query value; every outcome ends
     * in newSensor(true, ...), and the fetched config is applied first only on code 200.
     */
    private void getConfig(Date startTime) {

        if (mCgmMode != null) {
            LogUtils.d("expirationTime :" + mCgmMode.entity.expirationTime);
            // A reply that is no JSON starts the sensor without new parameters, as an error does.
            HttpUtils2.doGetAsyn(Constants.getHost() + Constants.URL_PARAMS + "?model=" + mCgmMode.entity.expirationTime, new HttpUtils2.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    LogUtils.error("result :" + result);
                    try {
                        LogUtils.d("设置发射器参数 ：" + result);
                        JSONObject respObject = new JSONObject(result);
                        boolean isSuc = respObject.optInt("code") == 200;
                        if (isSuc) {
                            float[] configInfo = JsonUtils.toConfig(respObject.optJSONObject("data"));
                            LogUtils.d("设置发射器参数 ：" + configInfo[0]);

                            mCgmMode.controller.setDefaultParamData(configInfo);
                            mCgmMode.controller.newSensor(true, startTime.getTime() / 1000);

                        } else {
                            mCgmMode.controller.newSensor(true, startTime.getTime() / 1000);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mCgmMode.controller.newSensor(true, startTime.getTime() / 1000);
                    }
                }

                @Override
                public void onError(String err) {
                    LogUtils.e("请求配置失败 ：" + err);
                    mCgmMode.controller.newSensor(true, startTime.getTime() / 1000);
                }
            });
        }
    }

    @Override
    public void calibration(float value, Date date, Callback callback) {
        if (!isHavePermission(isInitConfig, callback)) return;

        if (mCgmMode == null) {
            callback.onFailure(ErrorCode.ERROR_USER_UNPAIR);
            return;
        }
        if (!mCgmMode.enableTask) {
            callback.onFailure(ErrorCode.ERROR_TASK_CLOSE);
            return;
        }
        if (!mCgmMode.isEnableCalibrate()) {
            callback.onFailure(ErrorCode.ERROR_CALIBRATION_TIME);
            return;
        }
        this.callback = callback;

        mCgmMode.controller.calibration(value, date.getTime() / 1000);

    }

    @Override
    public void forceDelete() {
        mCgmMode = null;
        DbManager.getInstance().onTransmitterDelete();
    }

    @Override
    public void setEnabledTask(boolean isEnable) {

        if (mCgmMode == null || !isInitConfig) return;
        mCgmMode.setEnabledTask(isEnable);
    }

    /**
     * Permission check that tolerates a null callback: Android 12 and later need
     * BLUETOOTH_CONNECT, older versions ACCESS_FINE_LOCATION; a null context passes.
     */
    private boolean isHaveInitPermission(Callback callback) {
        if (mContext != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e("缺少权限---->Manifest.permission.BLUETOOTH_CONNECT");
                    if (callback != null) {
                        callback.onFailure(ErrorCode.ERROR_BLE_NOPEMISSION);
                    }
                    return false;
                }
            } else if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LogUtils.e("缺少权限---->Manifest.permission.BLUETOOTH_CONNECT");
                if (callback != null) {
                    callback.onFailure(ErrorCode.ERROR_BLE_NOPEMISSION);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Shared gate for device commands: configuration done, location service on, the runtime
     * permission for this Android version, then Bluetooth enabled. The first failing step reports
     * its code and returns false, so callback must not be null.
     */
    private boolean isHavePermission(boolean isInit, Callback callback) {
        if (!isInit) {
            callback.onFailure(13);
            return false;
        }

        if (!LocationUtils.isLocServiceEnable(mContext)) {
            callback.onFailure(ErrorCode.ERROR_LOCATION);
            return false;
        }

        if (mContext != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e("缺少权限---->Manifest.permission.BLUETOOTH_CONNECT");
                    callback.onFailure(ErrorCode.ERROR_BLE_NOPEMISSION);
                    return false;
                }
            } else if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LogUtils.e("缺少权限---->Manifest.permission.BLUETOOTH_CONNECT");
                callback.onFailure(ErrorCode.ERROR_BLE_NOPEMISSION);
                return false;
            }
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            callback.onFailure(ErrorCode.ERROR_BLUETOOTH_CLOSE);
            return false;
        }
        return true;
    }

    public List<String> getGlucoseDateRange() {
        return DbManager.getInstance().getGlucoseDateRange();
    }

    /**
     * Receives the debug and error messages that LogUtils forwards through log.
     */
    private OnLogListener logListener;


    /**
     * isLog only switches LogUtils on or off; the listener is stored either way, but receives
     * nothing while logging is off.
     */
    public void setLogListener(boolean isLog, OnLogListener listener) {
        LogUtils.setEnable(isLog);
        logListener = listener;
    }

    protected void log(int level, String msg) {
        if (logListener != null) {
            logListener.onLogListener(level, msg);
        }
    }

    /**
     * 设置Cgm状态广播监听
     */
    public interface StatusListener {
        /**
         * Called for each registered listener, in insertion order, when a status broadcast arrives
         * for a mode with a token.
         */
        void onStatusChange(CgmStatusEntity cgmStatus);
    }
}
