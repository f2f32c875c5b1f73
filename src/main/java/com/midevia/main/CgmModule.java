/*
 * Bridges a CGM SDK to a uni-app JavaScript page: each method marked @UniJSMethod calls the
 * CgmManager singleton and answers its JS callback, where one is given, mostly with a
 * code/msg/data object from CgmUtils. init checks location permission and asks for it when absent;
 * initCgm then starts a BLE scan repeated by handler messages every 40 seconds, passes each scan
 * result to CgmManager and registers a status listener. Status changes reach JS only through the
 * callback last given to onStatusChange, kept alive for repeated pushes, so the page should
 * register it before init or the first push is dropped. Destroying the activity stops scanning and
 * removes the listener.
 */
package com.midevia.main;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.zenlator.cgmlib.CgmManager;
import com.zenlator.cgmlib.constants.ErrorCode;
import com.zenlator.cgmlib.entity.CgmEntity;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.GlucoseTrendEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;
import com.zenlator.cgmlib.inter.Callback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CgmModule extends UniModule {
    private static final String TAG = "CgmModule";
    private static final int MESSAGE_SCAN = 0;
    private static final int PERMISSION_LOC = 2;
    /**
     * Gap between scan restarts: 40 * 1000 ms is 40 seconds.
     */
    private static final int SCAN_DELAYED = 40 * 1000;
    /**
     * Kept-alive JS callback for status pushes; each onStatusChange call replaces it, and while it
     * is null updateStatusChange's push is dropped.
     */
    private UniJSCallback onStatusChangeCallback;
    /**
     * JS callback from init, held while the permission dialog is open; onRequestPermissionsResult
     * answers it and then sets it back to null.
     */
    private UniJSCallback initCallback;

    /**
     * Drives the periodic scan: each MESSAGE_SCAN starts a scan and posts the next one 40 seconds
     * later, so the cycle runs until stopBluetoothDiscovery clears the queue. The handler is bound
     * to the looper of the thread that builds the module.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MESSAGE_SCAN) {
                scanBluetoothAdapter();
                handler.sendEmptyMessageDelayed(MESSAGE_SCAN, SCAN_DELAYED);
            }
            // Returning false lets Handler fall back to its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * One shared instance, because stopScan stops the scan that was started with this same
     * callback object; each matching advertisement is handed to CgmManager.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            CgmManager.getInstance().setScanData(result);
        }
    };

    /**
     * Does nothing when the device has no adapter or Bluetooth is off; the next handler tick tries
     * again, so turning Bluetooth on later resumes scanning within 40 seconds.
     */
    private void scanBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            List<ScanFilter> scanFilters = BluetoothUtils.buildScanFilters();
            ScanSettings scanSettings = BluetoothUtils.buildScanSettings();
            scanner.startScan(scanFilters, scanSettings, scanCallback);
        }
    }

    /**
     * 传感器状态回调方法
     */
    @UniJSMethod
    public void onStatusChange(UniJSCallback callback) {
        // Stores the callback for every later status push; a second call replaces the first
        // callback.
        onStatusChangeCallback = callback;
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Log.d(TAG, "onActivityCreate...");
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d(TAG, "onActivityResume...");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.d(TAG, "onActivityDestroy...");
        // Ends both the 40-second cycle and the running scan, then removes the status listener set
        // in initCgm so no further pushes are made for this page.
        stopBluetoothDiscovery();
        CgmManager.getInstance().removeCgmStatusChangeListener();
    }

    /**
     * 注册SDK
     */
    @UniJSMethod(uiThread = false)
    public void sdk(UniJSCallback callback) {
        CgmManager.getInstance().setLogListener(false, null);
        // 初始化SDK
        String secret = CgmUtils.getMetaValue(mUniSDKInstance.getContext(), "cgm_secret");
        // Both outcomes echo the secret as the data field: code 1 with the mapped error text on
        // failure, code 0 with "success" on success.
        CgmManager.getInstance().init(mUniSDKInstance.getContext(), secret, new Callback() {
            @Override
            public void onFailure(int errorCode) {
                callbackEvent(callback, CgmUtils.resultError(secret, CgmUtils.getErrorMsg(errorCode)), false);
            }

            @Override
            public void onSuccess() {
                callbackEvent(callback, CgmUtils.resultSuccess(secret, "success"), false);
            }
        });
    }

    /**
     * 初始化
     */
    @UniJSMethod
    public void init(UniJSCallback callback) {
        // When permission is missing, the JS callback is kept and answered from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // 拒绝或者没有授权的权限
            initCallback = callback;
            // The context is cast to Activity because requestPermissions takes one; coarse and
            // fine location are both asked, and the answer returns with request code
            // PERMISSION_LOC.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOC);
        } else {
            // Granted path: scanning and the status listener start at once, and success is
            // signalled with null data rather than a code object; only the denial path answers
            // with code 1.
            initCgm();
            callbackEvent(callback, null, false);
        }
    }

    /**
     * 检查有没有配对的设备
     */
    @UniJSMethod
    public void resume(UniJSCallback callback) {
        // data is a boolean, true when CgmManager holds pairing info and false when getCgmInfo
        // returns null; code is always 0 here.
        callbackEvent(callback, CgmUtils.resultSuccess(CgmManager.getInstance().getCgmInfo() != null, ""), false);
    }

    /**
     * 停止蓝牙扫描
     */
    @UniJSMethod
    public void stopBluetoothDiscovery() {
        Log.d(TAG, "stopBluetooth...");
        // Passing null removes every pending message, including the queued MESSAGE_SCAN, which
        // ends the 40-second cycle; without it the next tick would start scanning again.
        handler.removeCallbacksAndMessages(null);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            // The LE scanner is null while Bluetooth is off.
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }

        }
    }

    /**
     * 获取传感器状态信息
     */
    @UniJSMethod
    public void getTransmitterStatus(UniJSCallback callback) {
        CgmStatusEntity status = CgmManager.getInstance().getCgmStatus();
        // Before any status (not paired yet) JS gets null.
        Log.d(TAG, "getTransmitterStatus:" + status);
        // The entity goes to JS as is, not wrapped in a code/msg/data object, so callers read its
        // fields directly.
        callbackEvent(callback, status, false);
    }

    /**
     * 获取配对信息
     */
    @UniJSMethod
    public void getPairInfo(UniJSCallback callback) {
        // Same unwrapped style: JS gets the CgmEntity, or null when CgmManager has no pairing
        // info.
        callbackEvent(callback, CgmManager.getInstance().getCgmInfo(), false);
    }

    /**
     * 配对
     */
    @UniJSMethod
    public void pair(String userId, String userSn, UniJSCallback callback) {
        Log.d(TAG, "userId: " + userId + ", sn: " + userSn);
        // Both outcomes carry null data; only code and msg tell success (0, "success") from
        // failure (1, mapped error text).
        CgmManager.getInstance().pair(userId, userSn, new Callback() {
            @Override
            public void onFailure(int errorCode) {
                String msg = CgmUtils.getErrorMsg(errorCode);
                Log.d(TAG, "设备配对失败: " + msg);
                callbackEvent(callback, CgmUtils.resultError(null, msg), false);
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "设备配对成功");
                callbackEvent(callback, CgmUtils.resultSuccess(null, "success"), false);
            }
        });
    }

    /**
     * 取消配对
     */
    @UniJSMethod
    public void unpair(UniJSCallback callback) {
        CgmManager.getInstance().unPair(new Callback() {
            @Override
            public void onFailure(int errorCode) {
                callbackEvent(callback, CgmUtils.resultError(null, CgmUtils.getErrorMsg(errorCode)), false);
            }

            @Override
            public void onSuccess() {
                callbackEvent(callback, CgmUtils.resultSuccess(null, "success"), false);
            }
        });
    }

    /**
     * 重置
     */
    @UniJSMethod
    public void remove() {
        // No callback is taken, so the reset gives JS no result or error.
        CgmManager.getInstance().forceDelete();
    }

    /**
     * 设置传感器
     */
    @UniJSMethod
    public void setSensor(boolean newSensor, UniJSCallback callback) {
        // The new-sensor flag is sent with the current time, and the flag is echoed as data in
        // either result.
        CgmManager.getInstance().newSensor(newSensor, new Date(), new Callback() {
            @Override
            public void onFailure(int errorCode) {
                callbackEvent(callback, CgmUtils.resultError(newSensor, CgmUtils.getErrorMsg(errorCode)), false);
            }

            @Override
            public void onSuccess() {
                callbackEvent(callback, CgmUtils.resultSuccess(newSensor, "success"), false);
            }
        });
    }

    /**
     * 校准
     */
    @UniJSMethod
    public void calibration(String bg, UniJSCallback callback) {
        // bg is parsed as a float; a non-numeric string answers code 1 with the parse error.
        float value;
        try {
            value = Float.parseFloat(bg);
        } catch (NumberFormatException e) {
            callbackEvent(callback, CgmUtils.resultError(bg, e.getMessage()), false);
            return;
        }
        // Calibration is stamped with the current time; the original string is echoed as data, so
        // "5.6" goes to the SDK as 5.6f and comes back to JS as "5.6".
        CgmManager.getInstance().calibration(value, new Date(), new Callback() {
            @Override
            public void onFailure(int errorCode) {
                callbackEvent(callback, CgmUtils.resultError(bg, CgmUtils.getErrorMsg(errorCode)), false);
            }

            @Override
            public void onSuccess() {
                callbackEvent(callback, CgmUtils.resultSuccess(bg, "success"), false);
            }
        });
    }

    /**
     * 拉取血糖趋势
     */
    @UniJSMethod
    public void getGlucoseTrend(String beginTime, String endTime, UniJSCallback callback) {
        try {
            // Day-precision pattern parsed in the device's default time zone, so each bound is
            // midnight of its day; parse(String) ignores text after a valid date, and an
            // unparseable bound goes to the ParseException branch with "" as data.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date beginDate = sdf.parse(beginTime);
            Date endDate = sdf.parse(endTime);
            GlucoseTrendEntity entity = CgmManager.getInstance().getGlucoseTrends(beginDate, endDate, 0, 0);
            // The trend entity is wrapped as data with code 0; its hba1c and mbg fields are logged
            // only after JS has been answered.
            callbackEvent(callback, CgmUtils.resultSuccess(entity, "success"), false);
            Log.d(TAG, "hba1c: " + entity.hba1c + " mbg: " + entity.mbg);
        } catch (ParseException e) {
            callbackEvent(callback, CgmUtils.resultError("", e.getMessage()), false);
        }
    }

    /**
     * 拉取历史数据
     */
    @UniJSMethod
    public void getHistory(String sn, String beginTime, String endTime, UniJSCallback callback) {
        try {
            // Minute-precision pattern, date then 24-hour hours:minutes; both bounds must match it
            // or the ParseException branch answers code 1 with "" as data.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date beginDate = sdf.parse(beginTime);
            Date endDate = sdf.parse(endTime);

            // sn goes to the SDK unchanged; the log line reads the size of the returned glucose
            // list.
            HistoryEntity entity = CgmManager.getInstance().getHistory(sn, beginDate, endDate);
            Log.d(TAG, "getHistory................" + entity.listGlucose.size());
            callbackEvent(callback, CgmUtils.resultSuccess(entity, "success"), false);
        } catch (ParseException e) {
            callbackEvent(callback, CgmUtils.resultError("", e.getMessage()), false);
        }
    }

    /**
     * Order matters: the first scan message is queued, then the current status is pushed once if
     * both pairing info and status exist, then the SDK listener slot is cleared before the new
     * listener is added, so a repeated init does not keep an earlier forwarder.
     */
    private void initCgm() {
        // 开启定时扫描
        handler.sendEmptyMessage(MESSAGE_SCAN);
        // 获取Cgm信息
        CgmEntity cgmEntity = CgmManager.getInstance().getCgmInfo();
        CgmStatusEntity statusEntity = CgmManager.getInstance().getCgmStatus();
        // 如果已配对且有传感器状态，先推送一次当前状态
        if (cgmEntity != null && statusEntity != null) {
            updateStatusChange(statusEntity);
        }
        // 初始化传感器状态监听
        CgmManager.getInstance().removeCgmStatusChangeListener();
        CgmManager.getInstance().addCgmStatusChangeListener(new CgmManager.StatusListener() {
            @Override
            public void onStatusChange(CgmStatusEntity status) {
                // 设备/传感器状态变化
                updateStatusChange(status);
            }
        });
        Log.d(TAG, "initCgm。。。。。。。。。。。。。...");
    }


    /**
     * Central reply path: a null callback is skipped silently; keepAlive true uses
     * invokeAndKeepAlive so the same JS callback can fire again, while invoke is for one-shot
     * replies. Only status pushes use keepAlive.
     */
    private void callbackEvent(UniJSCallback callback, Object data, boolean keepAlive) {
        if (callback != null) {
            if (keepAlive) {
                callback.invokeAndKeepAlive(data);
            } else {
                callback.invoke(data);
            }
        }
    }

    /**
     * Builds a code 0 object with the status entity as data and adds stateText and trendText
     * beside code, msg and data; each label is "" for a state or trend CgmUtils does not map.
     */
    private void updateStatusChange(CgmStatusEntity statusEntity) {
        Log.d(TAG, "cgm statusChange: " + statusEntity.toString());
        JSONObject jsonObject = CgmUtils.resultSuccess(statusEntity, "");
        jsonObject.put("stateText", CgmUtils.getStateMessage(statusEntity));
        jsonObject.put("trendText", CgmUtils.getTrendMsg(statusEntity));
        callbackEvent(onStatusChangeCallback, jsonObject, true);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult...>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // Results for other request codes are ignored here.
        if (requestCode == PERMISSION_LOC) {
            // Any single denial blocks init, and so does an empty grantResults (cancelled
            // request); the kept init callback gets the answer either way.
            boolean denied = grantResults.length == 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    denied = true;
                }
            }
            if (!denied) {
                initCgm();
                callbackEvent(initCallback, null, false);
            } else {
                // Denial reaches JS as code 1 with the text mapped from ERROR_BLE_NOPEMISSION and
                // null data; scanning is not started.
                callbackEvent(initCallback, CgmUtils.resultError(null, CgmUtils.getErrorMsg(ErrorCode.ERROR_BLE_NOPEMISSION)), false);
            }
            // Cleared after use so a later permission result cannot answer the same JS callback a
            // second time.
            initCallback = null;
        }
    }

}
