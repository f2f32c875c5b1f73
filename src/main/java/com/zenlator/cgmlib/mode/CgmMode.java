/*
 * Keeps one glucose transmitter's state in step with the phone, wrapping a CgmController whose
 * message callback, set in the constructor, drives everything else. Broadcast packets go to
 * handleAdvertisement, which derives the sensor state, pushes it to the BroadCastCallback, and
 * asks for history pages when the broadcast event index is ahead of the local cursor. Each history
 * reply is saved through DbManager, advances nextEventIndex or nextFullEventIndex, and requests
 * the next page, so a sync runs as a chain of request and reply until the cursors reach
 * targetEventIndex. Saved records also feed an in-memory list from which a glucose trend and slope
 * are computed.
 */
package com.zenlator.cgmlib.mode;

import android.text.TextUtils;

import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.blecomm.parser.CgmParser;
import com.zenlator.cgmlib.CgmManager;
import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.constants.GlucoseTrend;
import com.zenlator.cgmlib.constants.SensorStatus;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.CgmsBroadcastEntity;
import com.zenlator.cgmlib.entity.CgmsConfigEntity;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.utils.Base64Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CgmMode {

    /**
     * Number of full-history events the full cursor may trail the broadcast index before
     * handleAdvertisement asks for a full-history page; when the sensor is expired any lag at all
     * triggers the request.
     */
    private final int NEED_GET_FULLHISTORY_NUM = 30;
    /**
     * Durations are in seconds, matching the millisecond times divided by 1000 throughout this
     * class.
     */
    private final long ONE_DAY = 24 * 60 * 60;
    private final long ONE_HOUR = 60 * 60;
    public CgmController controller;
    public TransmitterEntity entity;
    public int mCountBondError;//配对失败次数，大于三次就异常
    public CgmStatusEntity mCurStatusEntity;
    /**
     * Updated only when a broadcast carries glucose above 0, so this and glucoseTime hold the last
     * positive reading.
     */
    public float glucose;//先保存CGM广播血糖
    public Date glucoseTime;
    /**
     * Written by updateGlucoseTrend and reset to 0 whenever the trend comes out unknown.
     */
    public float trendSlope;
    /**
     * Seconds since the epoch; 0 means no start time is known, which the remaining-time,
     * first-insert and calibration checks all treat specially.
     */
    private long mSensorStartTime;
    private int targetSensorIndex;
    /**
     * Sync is complete when nextEventIndex is one past this value.
     */
    private int targetEventIndex;//从广播里面获取到的最新的cgm index
    private int nextEventIndex;//准备好要获取的cgm index
    /**
     * These two only record the last index and value seen in a broadcast; handleAdvertisement has
     * already run by the time they are compared.
     */
    private int mLastEventIndex;
    /**
     * Cursor for full-history records, advanced on its own by saveFullHistories and independently
     * of nextEventIndex.
     */
    private int nextFullEventIndex;
    private float mLastEventValue;
    private long mLastAdTime = 0;
    private CgmsBroadcastEntity mRecentBroadCast;
    private boolean isSensorInsertError = false;
    /**
     * Starts with the stored records of the current sensor and grows with every saveHistories
     * call; updateGlucoseTrend reads it from the end.
     */
    private List<CgmsHistoryEntity> cgmsListHistorys = new ArrayList<>();
    private int mGlucoseTrend;
    private boolean expired;
    /**
     * Counts automatic new-sensor confirmations in a row, capped at 5; reset whenever a broadcast
     * is not a new-sensor event.
     */
    public int numAutoSubmit = 0;
    /**
     * When false, 20-byte broadcasts are ignored entirely and no sync is started from them.
     */
    public boolean enableTask = true;
    public boolean isPair = true;
    /**
     * Set after a successful pairing so that the next history reply only records the sensor start
     * time instead of being saved as events.
     */
    private boolean isCgmPairing;
    private BroadCastCallback broadCallback = null;
    private MessageCallback messageCallback = null;

    /**
     * Restores the cursors one past the stored indexes; for example a stored eventIndex of 120
     * makes the next request start at 121.
     */
    public CgmMode(TransmitterEntity transmitterEntity) {
        entity = transmitterEntity;
        controller = new CgmController();
        controller.setMac(entity.deviceMac);
        controller.setSn(entity.deviceSn);
        controller.setName("AiDEX");
        // The token must be restored before register so the controller already holds its id and
        // key.
        if (!TextUtils.isEmpty(entity.token)) {
            setToken(entity.token);
        }
        targetSensorIndex = entity.sensorIndex;
        targetEventIndex = entity.eventIndex;
        nextEventIndex = entity.eventIndex + 1;
        nextFullEventIndex = entity.fullEventIndex + 1;

        isSensorInsertError = entity.isSensorInsertError == 1;
        LogUtils.d("deviceMac :" + entity.deviceMac);
        // Without a MAC there is nothing to register yet; the pairing branch of the callback
        // registers once the MAC is known.
        if (!TextUtils.isEmpty(entity.deviceMac)) {
            controller.register();
        }
        // 取得host地址
        if (entity.userId != null) {
            try {
                controller.setHostAddress(entity.userId.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // DbManager returns milliseconds; the division keeps mSensorStartTime in seconds like
        // every other time compared with it.
        mSensorStartTime = DbManager.getInstance().getSensorStartTime(entity.deviceSn, targetSensorIndex) / 1000;

        cgmsListHistorys.addAll(DbManager.getInstance().getCurDeviceHistoryList(entity.deviceSn, targetSensorIndex));
        controller.setMessageCallback(new BleController.MessageCallback() {
            @Override
            public void onReceive(int command, boolean value, byte[] message) {
                LogUtils.e("operation :" + command + " , success:" + value);
                switch (command) {
                    case 1: // 广播
                        if (value) {
                            // Only successful broadcasts of exactly 20 bytes are parsed; any other
                            // length falls through without handling.
                            if (message.length == 20) {
                                if (enableTask) {
                                    // With no CGM info loaded the broadcast is dropped before
                                    // parsing, so no status or sync happens.
                                    if (CgmManager.getInstance().getCgmInfo() == null) {
                                        return;
                                    }
                                    CgmsBroadcastEntity broadcastEntity = CgmParser.getBroadcast(message);
                                    handleAdvertisement(broadcastEntity);
                                    CgmsHistoryEntity historyEntity = broadcastEntity.history;
                                    if (historyEntity.eventIndex == mLastEventIndex || historyEntity.eventValue == mLastEventValue) {
                                        return;
                                    }
                                    mLastEventIndex = historyEntity.eventIndex;
                                    mLastEventValue = historyEntity.eventValue;
                                }
                            }
                        }
                        break;
                    case 9: // 历史记录
                        // The first history reply after pairing is the single record asked for
                        // with getHistories(1); later replies continue the normal sync chain.
                        if (isCgmPairing) {
                            LogUtils.error("配对，获取第一条数据成功");
                            isCgmPairing = false;
                            saveHistoriesSimple(message);
                        } else {
                            saveHistoriesAndContinueSync(message);
                        }
                        break;
                    case 10: // 完整历史记录
                        if (value) {
                            saveFullHistoriesAndContinueSync(message);
                        }
                        break;
                    case 4: // 配对
                        if (value) {
                            LogUtils.e("配对发射器成功");
                            // Asking for default parameters here makes the expiration time arrive
                            // as command 4877, which getSensorRemainingTime needs.
                            controller.getDefaultParamData();
                            controller.getHistories(1);//配对之后取一条记录，为了立即更新首次血输入的历史记录。
                            // The MAC and token are copied into the entity before it is stored, so
                            // a later constructor call can restore the same pairing.
                            entity.deviceMac = controller.getMac();
                            entity.token = getToken();
                            controller.register();
                            isCgmPairing = true;
                            DbManager.getInstance().onTransmitterAdd(entity);
                        }
                        break;
                    // The first two failures are forwarded to the listener as command 3 with
                    // false; the third sets isPair to false instead. A success resets the count,
                    // so only three failures in a row disable pairing.
                    case 6: // 配对结果，失败时计数
                        if (!value) {
                            mCountBondError++;
                            LogUtils.error("BOND false count :" + mCountBondError);
                            if (mCountBondError < 3) {
                                if (messageCallback != null) {
                                    messageCallback.onReceive(3, false, message);
                                }
                            } else {
                                isPair = false;
                            }
                        } else {
                            mCountBondError = 0;
                        }
                        break;
                    case 5: // 解除配对
                        if (value) {
                            // A confirmed unbind removes the stored transmitter and clears the
                            // manager's cached info.
                            DbManager.getInstance().onTransmitterDelete();
                            CgmManager.getInstance().clearInfo();
                        }
                        break;
                    // A confirmed new sensor clears the insertion-error flag both in memory and in
                    // the stored entity.
                    case 11: // 新传感器
                        if (value) {
                            isSensorInsertError = false;
                            entity.isSensorInsertError = 0;
                            DbManager.getInstance().onTransmitterUpdate(entity);
                        }
                        break;
                    case 4877: // 参数数据
                        if (value) {
                            CgmsConfigEntity config = CgmParser.getDeviceConfig(message);
                            float expirationTime = config.expirationTime;
                            LogUtils.d("有效时间 expirationTime ：" + expirationTime);
                            // The value is truncated to int and later multiplied by ONE_DAY, so it
                            // is kept as a whole number of days.
                            entity.setExpirationTime((int) expirationTime);
                            DbManager.getInstance().onTransmitterUpdate(entity);
                        }
                        break;
                }
                // Only commands 1, 2, 3, 4, 5, 11 and 17 reach the listener, and a successful
                // broadcast never does; history replies, bond results and parameter data stay
                // internal.
                if (messageCallback != null) {
                    if (!(command == 1 && value)) {

                        if (command == 1 || command == 2 ||
                                command == 3 ||
                                command == 4 ||
                                command == 5 ||
                                command == 11 ||
                                command == 17) {
                            messageCallback.onReceive(command, value, message);
                        }
                    }
                }
            }
        });


    }

    public void setEnabledTask(boolean enabledTask) {
        enableTask = enabledTask;
    }

    public void setMessageCallback(MessageCallback callback) {
        messageCallback = callback;
    }

    public void setBroadCallback(BroadCastCallback callback) {
        broadCallback = callback;
    }

    /**
     * The token is the Base64 of the id followed by the key; it is null when no id is set and
     * empty when there is no controller.
     */
    private String getToken() {
        if (controller != null) {
            if (controller.getId() == null) {
                return null;
            }
            byte[] result = Base64Utils.concat(controller.getId(), controller.getKey());
            LogUtils.d("Id length :" + controller.getId().length + " , byte[] :" + Base64Utils.byte2HexStr(controller.getId()));
            return Base64Utils.encodeBase64(result);
        } else {
            return "";
        }
    }

    /**
     * The decoded bytes are split with the id first (six bytes) and the key after it, the same
     * order getToken concatenates them in.
     */
    private void setToken(String token) {
        if (controller != null) {
            byte[] result = Base64Utils.decodeBase64(token);
            LogUtils.d("result length :" + result.length + " , byte[] :" + Base64Utils.byte2HexStr(result));
            byte[] id = Base64Utils.subByte(result, 0, 6);
            byte[] key = Base64Utils.subByte(result, 6, 16);
            controller.setId(id);
            controller.setKey(key);
        }
    }

    /**
     * Saves no events; only the first record's device time, in seconds, becomes both
     * sensorFirstTime and the in-memory start time.
     */
    private void saveHistoriesSimple(byte[] message) {
        List<CgmsHistoryEntity> historyList = CgmParser.getHistories(message);
        if (historyList.isEmpty()) {
            return;
        }
        entity.sensorFirstTime = (int) (historyList.get(0).deviceTimeL / 1000);
        mSensorStartTime = entity.sensorFirstTime;
        updateCgmTransmitter(entity);//存进数据库
    }

    /**
     * A page is accepted only when its first index equals nextEventIndex; any other page is
     * ignored and the next broadcast asks again. For example, with next 101 and target 110, a page
     * of 101 to 105 moves next to 106 and requests 106.
     */
    private void saveHistoriesAndContinueSync(byte[] message) {
        List<CgmsHistoryEntity> historyList = CgmParser.getHistories(message);
        if (historyList.isEmpty()) {
            return;
        }
        for (CgmsHistoryEntity history : historyList) {
            history.sensorIndex = targetSensorIndex;
        }

        if (historyList.get(0).eventIndex == nextEventIndex) {
            saveHistories(historyList);

            LogUtils.e("targetEventIndex : " + targetEventIndex + " ,nextEventIndex :" + nextEventIndex);
            // Once the event cursor passes the target, the chain moves on to full histories if
            // that cursor is still at or below the target.
            if (targetEventIndex >= nextEventIndex) {
                LogUtils.d("获取血糖事件nextEventIndex：" + nextEventIndex);
                controller.getHistories(nextEventIndex);
            } else if (targetEventIndex >= nextFullEventIndex) {
                controller.getFullHistories(nextFullEventIndex);
            }
        }
    }

    /**
     * Works like saveHistoriesAndContinueSync for full records, but stops when target equals
     * nextFullEventIndex because of the strict comparison; with nextFull 98 and target 100, a page
     * ending at 99 does not request again.
     */
    private void saveFullHistoriesAndContinueSync(byte[] message) {
        List<CgmsHistoryEntity> historyList = CgmParser.getEncrypFullHistories(message, targetSensorIndex);
        if (historyList.isEmpty()) {
            return;
        }
        for (CgmsHistoryEntity history : historyList) {
            history.sensorIndex = targetSensorIndex;
        }
        if (historyList.get(0).eventIndex == nextFullEventIndex) {
            saveFullHistories(historyList);
            if (targetEventIndex > nextFullEventIndex) {
                controller.getFullHistories(nextFullEventIndex);
            }
        }
    }

    private void handleAdvertisement(CgmsBroadcastEntity status) {
        mLastAdTime = (new Date()).getTime() / 1000;
        mRecentBroadCast = status;
        LogUtils.d("Cgm Status:" + status);
        CgmsHistoryEntity history = status.history;
        // If the transmitter's clock differs from the phone by more than 60 seconds, the time is
        // sent and the rest is skipped until the next broadcast. For example, 1000 against 1100
        // gives 100 and triggers it. A new-sensor event with value -1 is exempt so it can still be
        // confirmed.
        if (Math.abs(status.dateTime - mLastAdTime) > 60
                && !(history.eventType == 4 && history.eventValue == -1)) {
            LogUtils.d("CGM时间和发射器相差60s,重新授时");
            controller.setDatetime(mLastAdTime);
            return;
        }

        // The sensor index and event index of the broadcast become the sync target.
        expired = history.eventType == 6;
        targetSensorIndex = history.sensorIndex;
        targetEventIndex = history.eventIndex;

        //新配对的发射器
        if (entity.eventIndex == 0 && entity.sensorIndex == 0) {
            int lastIndex = DbManager.getInstance().getLastEventIndex(entity.deviceSn, targetSensorIndex);
            int lastFullIndex = DbManager.getInstance().getLastFullEventIndex(entity.deviceSn, targetSensorIndex);
            LogUtils.d("新配对的发射器 第一次赋予lastEventIndex ：" + lastIndex);
            LogUtils.d("新配对的发射器 第一次赋予lastFullEventIndex ：" + lastFullIndex);
            // Each cursor starts after the last event of its own kind, as the stored indexes say.
            nextEventIndex = lastIndex + 1;
            nextFullEventIndex = lastFullIndex + 1;

            entity.sensorIndex = targetSensorIndex;
            entity.eventIndex = lastIndex;
            entity.fullEventIndex = lastFullIndex;
            DbManager.getInstance().onTransmitterUpdate(entity);
        }
        // Sensor index 0 stops processing before any status is sent.
        if (targetSensorIndex == 0) {
            return;
        }

        // 未同步的情况下应优先处理同步信息,重置sensorIndex
        if (targetSensorIndex != entity.sensorIndex || (targetEventIndex + 1) < nextEventIndex) {
            LogUtils.d("新传感器，同步位置弄1");
            nextEventIndex = 1;
            nextFullEventIndex = 1;
            isSensorInsertError = false;//新传感器，同步位置，重置报警
            entity.isSensorInsertError = 0;
            updateCgmTransmitter(entity);
        }

        if (status.glucose > 0) {
            glucose = status.glucose;
            glucoseTime = new Date(history.deviceTimeL);
        }

        // For this event type, a negative value means a new sensor, and otherwise the value is the
        // remaining warm-up time.
        if (history.eventType == 4) {
            if (history.eventValue < 0) {
                status.state = SensorStatus.SENSOR_SRTTUS_NEW;
            } else {
                status.state = SensorStatus.SENSOR_SRTTUS_WARMUP;
                status.warmUpRemainTime = (int) history.eventValue;
            }
        }

        //更新剩余使用时间
        status.remainDays = getSensorRemainingTime();

        //自动确认新传感器
        if (history.eventType == 4 && history.eventValue == -1) {
            // Confirms the new sensor using the current time in seconds, at most five times in a
            // row, and returns before any status is sent.
            if (isFirstInsertSensor() && numAutoSubmit < 5) {
                controller.newSensor(true, new Date().getTime() / 1000);
                numAutoSubmit++;
                LogUtils.e("自动确认新传感器中....");
                return;
            }
        } else {
            numAutoSubmit = 0;
        }
        // A replace state from the broadcast is turned back to normal, so only the local
        // insertion-error flag can report replace.
        if (status.state == SensorStatus.SENSOR_STATUS_REPLACE) {
            status.state = SensorStatus.SENSOR_STATUS_NORMAL;
        }
        if (isSensorInsertError) {
            status.state = SensorStatus.SENSOR_STATUS_REPLACE;
        }
        status.glucoseTread = mGlucoseTrend;
        LogUtils.d("传感器血糖趋势：" + mGlucoseTrend);
        LogUtils.d("传感器剩余使用时间：" + status.remainDays);
        // The status goes out before the sync decision, so the listener sees it even when a
        // history request follows.
        sendAD(status);
        // 已经同步的情况下处理广播数据
        if (targetEventIndex == nextEventIndex) {

            //1.holder事件
            if (history.eventType == 30) {
                LogUtils.d("CGM获取数据 HOLDER  targetIndex " + targetEventIndex + " nextEventIndex :" + nextEventIndex);
                controller.getHistories(nextEventIndex);
                return;
            } else {
                //2.血糖事件(新传感器类型配对扫码的时候需要确认新传感器)
                LogUtils.d("CGM保存广播里的数据");
                if (history.eventType == 4) {
                    isCgmPairing = false;
                    LogUtils.error("CGM获取数据  targetIndex " + targetEventIndex + " nextEventIndex :" + nextEventIndex);
                    controller.getHistories(nextEventIndex);
                    return;
                }


                List<CgmsHistoryEntity> broadcastHistory = new ArrayList<>();
                broadcastHistory.add(history);
                saveHistories(broadcastHistory);
            }
        } else if (targetEventIndex > nextEventIndex) {
            LogUtils.error("CGM获取数据  targetIndex " + targetEventIndex + " nextEventIndex :" + nextEventIndex);
            isCgmPairing = false;
            controller.getHistories(nextEventIndex);//历史记录的收集,如果历史记录没来,就一直问发射器要
            return;
        } else {
            mGlucoseTrend = updateGlucoseTrend();
        }

        // For example, with nextFull 71 a target of 101 triggers a request, and 100 does not
        // unless the sensor is expired.
        if (targetEventIndex >= nextFullEventIndex + NEED_GET_FULLHISTORY_NUM || (targetEventIndex >= nextFullEventIndex && expired)) {
            controller.getFullHistories(nextFullEventIndex);
        }
    }

    /**
     * Combines the broadcast fields with the last stored glucose and slope, and calls back only
     * when the result differs from the last status sent.
     */
    public void sendAD(CgmsBroadcastEntity ad) {
        if (broadCallback != null) {
            CgmStatusEntity cgmStatusEntity = new CgmStatusEntity(ad.state, ad.warmUpRemainTime, ad.remainDays, ad.glucoseTread, glucoseTime, glucose, trendSlope);
            if (mCurStatusEntity == null || !mCurStatusEntity.equals(cgmStatusEntity)) {
                mCurStatusEntity = cgmStatusEntity;
                broadCallback.onReceive(mCurStatusEntity);
                LogUtils.d("Cgm Status:2 " + mCurStatusEntity);
            }
        }
    }

    /**
     * Returns -1 when the expiration is unknown (and asks for it), 0 when expired, otherwise hours
     * left plus one. For example, 15 days with a broadcast 7200 s before the end gives 7200 / 3600
     * + 1 = 3. Integer division truncates toward zero, so a result under an hour past the end
     * still gives 1.
     */
    private int getSensorRemainingTime() {
        int time = entity.expirationTime;
        int result = -1;
        if (time == 0) {
            controller.getDefaultParamData();
            return -1;
        }
        if (expired) {
            return 0;
        }
        if (mSensorStartTime != 0) {
            if (mRecentBroadCast != null) {
                long endDay = mSensorStartTime + time * ONE_DAY; // 结束时间戳
                int remain = (int) ((endDay - mRecentBroadCast.dateTime) / ONE_HOUR) + 1;
                if (remain >= 0) {
                    result = remain;
                }
                LogUtils.d("有效期：" + time + "mSensorStartTime" + mSensorStartTime + " ,remainHours :" + result);
            }
        }
        return result;
    }

    /**
     * True only when more than 15 days have passed since the start time, or since sensorFirstTime
     * when no start time is known; both being 0 gives false.
     */
    private boolean isFirstInsertSensor() {
        long now = (new Date()).getTime() / 1000;
        if (mSensorStartTime != 0) {
            if (now - mSensorStartTime > 15 * ONE_DAY) {
                LogUtils.d("NEW SENSOR 检测到 sensorStartTime不为空 检测到大于15天 需要按 新传感器 运行新传感器");
                return true;
            }
        } else {
            LogUtils.d("NEW SENSOR，entity sensorStartTime 为空");
            if (entity.sensorFirstTime != 0) {
                if (now - entity.sensorFirstTime > 15 * ONE_DAY) {
                    LogUtils.d("NEW SENSOR 检测到 entity.sensorStartTime不为空 检测到大于15天 需要按 新传感器 运行新传感器");
                    return true;
                }
            }
        }
        LogUtils.d("NEW SENSOR 检测到按 新旧传感器 逻辑使用");
        return false;
    }

    /**
     * Same fallback as isFirstInsertSensor, with a threshold of more than six hours since the
     * sensor started.
     */
    public boolean isEnableCalibrate() {
        long now = (new Date()).getTime() / 1000;

        if (mSensorStartTime != 0) {
            if (now - mSensorStartTime > 6 * ONE_HOUR) {
                LogUtils.d("大于6小时，可以校准");
                return true;
            }
        } else {
            LogUtils.d("NEW SENSOR，entity sensorStartTime 为空");
            if (entity.sensorFirstTime != 0) {
                if (now - entity.sensorFirstTime > 6 * ONE_HOUR) {
                    LogUtils.d("大于6小时，可以校准");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Callers pass non-empty lists; the last record sets the stored indexes and the event cursor.
     */
    private void saveHistories(List<CgmsHistoryEntity> historyList) {
        entity.sensorIndex = historyList.get(historyList.size() - 1).sensorIndex;
        entity.eventIndex = historyList.get(historyList.size() - 1).eventIndex;
        
        nextEventIndex = entity.eventIndex + 1;
        LogUtils.d("entity sensorIndex :" + targetSensorIndex + " ,nextEventIndex :" + nextEventIndex);
        LogUtils.e("保存开始");
        DbManager.getInstance().addHistory(historyList, entity.deviceSn);
        LogUtils.e("保存结束");
        mSensorStartTime = DbManager.getInstance().getSensorStartTime(entity.deviceSn, targetSensorIndex) / 1000;
        LogUtils.d("存数据刷新 开始时间 ：" + mSensorStartTime);

        // The insertion-error flag is only checked while it is false. Once it is set, it stays set
        // until a new-sensor confirmation or a resync clears it.
        if (!isSensorInsertError) {
            isSensorInsertError = DbManager.getInstance().isSensorInsertError(this);
        }

        LogUtils.d("isSensorInsertError :" + isSensorInsertError);
        entity.isSensorInsertError = isSensorInsertError ? 1 : 0;
        updateCgmTransmitter(entity);
        // Appending after the save keeps the trend list in the same order as the stored events.
        cgmsListHistorys.addAll(historyList);
        mGlucoseTrend = updateGlucoseTrend();
    }

    public void updateCgmTransmitter(TransmitterEntity transmitterEntity) {
        DbManager.getInstance().onTransmitterUpdate(transmitterEntity);
    }

    /**
     * Full records update rows already stored instead of adding new ones, and only the full cursor
     * advances.
     */
    private void saveFullHistories(List<CgmsHistoryEntity> historyList) {
        entity.fullEventIndex = historyList.get(historyList.size() - 1).eventIndex;
        nextFullEventIndex = entity.fullEventIndex + 1;
        LogUtils.e("保存更新开始");
        DbManager.getInstance().updateHistory(historyList, entity.deviceSn);
        LogUtils.e("保存更新结束");
        updateCgmTransmitter(entity);
    }

    /**
     * Buckets are measured back from the newest glucose record, which sets lastTime. Bucket =
     * floor((lastTime - time) / 300 s), so readings 0 to 299 s old fill slot 0 and older ones in
     * the same slot overwrite newer. A type-14 record inside the window, or an empty slot left at
     * 0, gives unknown.
     */
    private int updateGlucoseTrend() {
        long lastTime = 0;
        float[] arrayBg = new float[4];
        boolean isAbnormal = false;
        //低于4组数据不进行计算
        if (cgmsListHistorys.size() < 4) {
            trendSlope = 0;
            return GlucoseTrend.GLUCOSE_TREND_UNKOWN;
        }
        int i = cgmsListHistorys.size() - 1;
        // 从最新的记录往前，按5分钟间隔取4个血糖值
        while (i >= 0) {
            CgmsHistoryEntity tempBean = cgmsListHistorys.get(i);
            if (tempBean.eventType == 14 || tempBean.eventType == 7 || tempBean.eventType == 8) {
                if (lastTime == 0) {
                    lastTime = tempBean.deviceTimeL;
                }
                int pos = (int) ((lastTime - tempBean.deviceTimeL) / 1000.0 / 300.0);
                if (pos < 0) {
                    i--;
                    continue;
                }

                if (pos < 4) {
                    if (tempBean.eventType == 14) {
                        isAbnormal = true;
                        break;
                    }
                    arrayBg[pos] = tempBean.eventValue;
                } else {
                    break;
                }
                i--;
            } else {
                i--;
            }
        }
        if (isAbnormal) {
            trendSlope = 0;
            return GlucoseTrend.GLUCOSE_TREND_UNKOWN;
        }

        for (int j = 0; j < 4; j++) {
            // Any slot outside 2 to 25, including an unfilled one, makes the trend unknown.
            if (arrayBg[j] > 25.0F || arrayBg[j] < 2.0F) {
                trendSlope = 0;
                return GlucoseTrend.GLUCOSE_TREND_UNKOWN;
            }
        }
        // This is the least-squares slope of the four slots per 5-minute step, divided by 5, so
        // per minute; rising readings give a positive value. For example 8.0, 7.5, 7.0, 6.5 gives
        // (24 + 7.5 - 7 - 19.5) / 50 = 0.1.
        float beta = (3 * arrayBg[0] + arrayBg[1] - arrayBg[2] - 3 * arrayBg[3]) / 50.0F;
        trendSlope = beta;
        if (beta > Constants.SUPER_FAST_UP) {
            return GlucoseTrend.GLUCOSE_TREND_FAST_UP;
        } else if (Constants.FAST_UP < beta && beta <= Constants.SUPER_FAST_UP) {
            return GlucoseTrend.GLUCOSE_TREND_UP;
        } else if (Constants.SLOW_UP < beta && beta <= Constants.FAST_UP) {
            return GlucoseTrend.GLUCOSE_TREND_SLOW_UP;
        } else if (Constants.SLOW_DOWN <= beta && beta <= Constants.SLOW_UP) {
            return GlucoseTrend.GLUCOSE_TREND_STEADY;
        } else if (Constants.FAST_DOWN <= beta && beta < Constants.SLOW_DOWN) {
            return GlucoseTrend.GLUCOSE_TREND_SLOW_DOWN;
        } else if (Constants.SUPER_FAST_DOWN <= beta && beta < Constants.FAST_DOWN) {
            return GlucoseTrend.GLUCOSE_TREND_DOWN;
        } else if (Constants.SUPER_FAST_DOWN > beta) {
            return GlucoseTrend.GLUCOSE_TREND_FAST_DOWN;
        } else {
            return GlucoseTrend.GLUCOSE_TREND_UNKOWN;
        }
    }

    /**
     * Receives the combined status from sendAD, and only when it has changed.
     */
    public interface BroadCastCallback {
        void onReceive(CgmStatusEntity status);
    }

    /**
     * Receives the command codes the controller callback forwards, plus command 3 with false for
     * early bond failures.
     */
    public interface MessageCallback {
        void onReceive(int command, boolean value, byte[] message);
    }

}
