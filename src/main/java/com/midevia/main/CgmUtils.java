/*
 * Shapes replies for the JS side and turns SDK values into Chinese display text. resultSuccess and
 * resultError wrap any value in a fastjson object with code 0 or 1, a message and the data;
 * getMetaValue reads a string from the app manifest's meta-data; the three mappers compare a
 * sensor state, a glucose trend or an error code with SDK constants and return the matching label.
 * Each mapper returns "" for a null status or an unlisted value, so JS can receive an empty label
 * or message.
 */
package com.midevia.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zenlator.cgmlib.constants.ErrorCode;
import com.zenlator.cgmlib.constants.GlucoseTrend;
import com.zenlator.cgmlib.constants.SensorStatus;
import com.zenlator.cgmlib.entity.CgmStatusEntity;

public class CgmUtils {

    /**
     * 获取成功返回结果
     */
    public static JSONObject resultSuccess(Object data, String msg) {
        return getJSONObject(data, 0, msg);
    }

    /**
     * 获取错误返回结果
     */
    public static JSONObject resultError(Object data, String msg) {
        return getJSONObject(data, 1, msg);
    }

    /**
     * Every reply has the same three keys, e.g. resultError("abc", "x") gives code 1, msg "x",
     * data "abc"; data may be null or any object, including SDK entities.
     */
    private static JSONObject getJSONObject(Object data, int code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    /**
     * 获取manifest中meta-data的值
     */
    public static String getMetaValue(Context context, String key) {
        String packageName = context.getPackageName();
        // Stays "" only when the package lookup throws; if the manifest has meta-data but not this
        // key, Bundle.getString returns null instead.
        String value = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("MetaValue", "请检查manifest meta节点: " + key);
        }
        return value;
    }

    /**
     * Checks status.state against six SDK constants in turn; the first match sets the label, and
     * any other state keeps "", as does a null status.
     */
    public static String getStateMessage(CgmStatusEntity status) {
        if (status == null) {
            return "";
        }
        String message = "";

        if (status.state == SensorStatus.SENSOR_STATUS_NORMAL) {
            message = "设备正常";
        } else if (status.state == SensorStatus.SENSOR_SRTTUS_STABLE) {
            message = "传感器稳定中";
        } else if (status.state == SensorStatus.SENSOR_STATUS_ERROR) {
            message = "传感器故障";
        } else if (status.state == SensorStatus.SENSOR_STATUS_REPLACE) {
            message = "请更换传感器";
        } else if (status.state == SensorStatus.SENSOR_SRTTUS_WARMUP) {
            message = "传感器预热中";
        } else if (status.state == SensorStatus.SENSOR_SRTTUS_NEW) {
            message = "检测到新传感器";
        }

        return message;
    }

    /**
     * Same scheme for glucoseTread across eight trend constants, from unknown through fast rise to
     * fast fall; an unmatched value or a null status yields "".
     */
    public static String getTrendMsg(CgmStatusEntity status) {
        if (status == null) {
            return "";
        }
        String message = "";

        if (status.glucoseTread == GlucoseTrend.GLUCOSE_TREND_UNKOWN) {
            message = "血糖趋势：未知";
        } else if (status.glucoseTread == GlucoseTrend.GLUCOSE_TREND_FAST_UP) {
            message = "血糖快速上升";
        } else if (status.glucoseTread == GlucoseTrend.GLUCOSE_TREND_UP) {
            message = "血糖上升";
        } else if (status.glucoseTread == GlucoseTrend.GLUCOSE_TREND_SLOW_UP) {
            message = "血糖缓慢上升";
        } else if (status.glucoseTread == GlucoseTrend.GLUCOSE_TREND_STEADY) {
            message = "血糖平稳运行";
        } else if (status.glucoseTread == GlucoseTrend.GLUCOSE_TREND_SLOW_DOWN) {
            message = "血糖缓慢下降";
        } else if (status.glucoseTread == GlucoseTrend.GLUCOSE_TREND_DOWN) {
            message = "血糖下降";
        } else if (status.glucoseTread == GlucoseTrend.GLUCOSE_TREND_FAST_DOWN) {
            message = "血糖快速下降";
        }

        return message;
    }

    /**
     * Maps thirteen SDK error codes to text; any other code falls to default and returns "", so
     * CgmModule then answers JS with code 1 and an empty msg.
     */
    public static String getErrorMsg(int errorCode) {
        String message = "";
        switch (errorCode) {
            case ErrorCode.ERROR_CALIBRATION_TIME:
                message = "稳定运行6小时之后才能校准";
                break;
            case ErrorCode.ERROR_TASK_CLOSE:
                message = "任务已关停,无权限操作";
                break;
            case ErrorCode.ERROR_NETWORK_UNAVAILABLE:
                message = "网络未打开，授权失败";
                break;
            case ErrorCode.ERROR_INIT:
                message = "初始化失败";
                break;
            case ErrorCode.ERROR_DEVICE_SN:
                message = "用户SN号错误";
                break;
            case ErrorCode.ERROR_USER_UNPAIR:
                message = "未配对CGMS";
                break;
            case ErrorCode.ERROR_CONNECT_ERROR:
                message = "连接失败";
                break;
            case ErrorCode.ERROR_OPERATION:
                message = "操作失败";
                break;
            case ErrorCode.ERROR_MESSAGE_TIMEOUT:
                message = "通信超时";
                break;
            case ErrorCode.ERROR_DEVICE_MISS:
                message = "未发现设备";
                break;
            case ErrorCode.ERROR_BLE_NOPEMISSION:
                message = "蓝牙权限未打开";
                break;
            case ErrorCode.ERROR_BLUETOOTH_CLOSE:
                message = "蓝牙未打开";
                break;
            case ErrorCode.ERROR_USER_PAIRING:
                message = "已存在配对信息";
                break;
            default:
                break;
        }
        return message;
    }


}
