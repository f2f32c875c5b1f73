/*
 * Runs a repeating one-minute wake-up alarm and, each time it fires, uploads the raw glucose
 * history from DbManager as JSON, then marks those rows as uploaded when the server replies with
 * code 200. startTask must be called first on the instance: it stores the AlarmManager and
 * PendingIntent that onReceive needs to set the next alarm. Exact alarms fire only once, so the
 * chain continues only while onReceive keeps re-arming.
 */
package com.zenlator.cgmlib.cron;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.utils.HttpUtils2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarmLockBradcastReceiver extends BroadcastReceiver {
  AlarmManager alarmManager;
  PendingIntent pendingIntent;
  /**
   * 60 * 1000 ms = 60,000 ms, so there is one minute between alarms.
   */
  long TIME_INTERVAL = 60 * 1000;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Ignores any broadcast except LOCK_ACTION, the action that startTask puts on the alarm
    // intent.
    if (Constants.LOCK_ACTION.equals(intent.getAction())) {
      LogUtils.d("定时任务执行...");
      uploadTask();
      //保持CPU唤醒
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      PowerManager.WakeLock mWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XYTEST");
      // The wake lock is never released in code; it lapses after its 20000 ms (20 s) timeout.
      mWakelock.acquire(20000);
      // Re-arms only if startTask ran on this same instance; below KITKAT no next alarm is set.
      if (alarmManager != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              SystemClock.elapsedRealtime() + TIME_INTERVAL, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              SystemClock.elapsedRealtime() + TIME_INTERVAL, pendingIntent);
        }
      }
    }
  }

  public void startTask(Context context) {
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent();
    intent.setAction(Constants.LOCK_ACTION);

    pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
        PendingIntent.FLAG_IMMUTABLE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      // The trigger time is now, so the first upload runs at once; onReceive schedules each later
      // one TIME_INTERVAL ahead.
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime(), pendingIntent);

    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

      alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime(), pendingIntent);

    }

  }

  /*
   * 上传数据到服务器
   * */
  public void uploadTask() {

    //查询数据库，JSONObject上传数据格式"data"
    List<GlucoseEntity> cgmData = DbManager.getInstance().getRawHistoryList();
    LogUtils.d("上传数据:"+cgmData.size());
    // An empty history sends nothing and leaves the database untouched.
    if (!cgmData.isEmpty()) {
      JSONObject jsonObject = new JSONObject();
      JSONArray jsonArray = new JSONArray();

      try {
        for (int i = 0; i < cgmData.size();
            i++) {
          JSONObject record = new JSONObject();
          GlucoseEntity glucoseEntity = cgmData.get(i);
          record.put("deviceTime", glucoseEntity.deviceTime);
          record.put("deviceSn", glucoseEntity.deviceSn);
          record.put("data", glucoseEntity.data);
          jsonArray.put(record);
        }
        jsonObject.putOpt("list", jsonArray);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      String data = jsonObject.toString();
      LogUtils.d("data :"+data);

      try {//上传数据并更新数据库状态为已上传
        // The body looks like {"list":[{"deviceTime":..,"deviceSn":..,"data":..}, ...]}, with one
        // record per row read above.
        HttpUtils2.doPostAsyn(Constants.getHost() + Constants.URL_UPLOAD_DATA, data, new HttpUtils2.CallBack() {
          @Override
          public void onRequestComplete(String result) {
            LogUtils.d("上传成功："+result);
            try {
              JSONObject  jsonObject = new JSONObject(result);
              int code = jsonObject.optInt("code");
              // Only code 200 marks the same cgmData list as uploaded; any other code, or a body
              // that isn't JSON, leaves the rows as they were.
              if(code == 200){//上传成功,更新数据库
                DbManager.getInstance().updateGlucoseData(cgmData);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }

          }

          @Override
          public void onError(String result) {
            // A failure is only logged; nothing is changed in the database.
            LogUtils.d("上传失败："+result);
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

}
