/*
 * Static logging helper that writes to Android's Log under one tag, gated by a single level
 * threshold. A call prints when the threshold is at or above its level, so the default LEVEL_ERROR
 * lets every level through and setEnable(false) silences all. d, e(String) and error also forward
 * the message to CgmManager's log listener; the other methods write to Log only. msgStartTime and
 * elapsed share one timestamp for timing steps.
 */
package com.zenlator.cgmlib;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class LogUtils {

    /**
     * Levels ascend; since a message prints when mDebuggable is at least its level, the highest
     * threshold opens all output.
     */
    public final static int LEVEL_NONE = 0;

    public final static int LEVEL_VERBOSE = 1;

    public final static int LEVEL_DEBUG = 2;

    public final static int LEVEL_INFO = 3;

    public final static int LEVEL_WARN = 4;

    public final static int LEVEL_ERROR = 5;

    private static String mTag = "cgmLib";
    private final static Object mLogLock = new Object();

    public static void setEnable(boolean enable) {
        if (enable) {
            // LEVEL_ERROR is the highest level, so enabling turns on every level, not only errors.
            mDebuggable = LEVEL_ERROR;
        } else {
            mDebuggable = LEVEL_NONE;
        }
    }

    /**
     * Starts at LEVEL_ERROR, so logging is on until setEnable(false) is called.
     */
    private static int mDebuggable = LEVEL_ERROR;


    public static void v(String msg) {
        if (mDebuggable >= LEVEL_VERBOSE) {
            Log.v(mTag, msg);
        }
    }

    /**
     * Debugger.
     *
     * @param msg the msg
     */
    public static void d(String msg) {
        if (mDebuggable >= LogUtils.LEVEL_DEBUG) {
            Log.d(mTag, msg);
            // Also forwarded, so the listener sees debug messages alongside errors.
            CgmManager.getInstance().log(LEVEL_DEBUG,msg);
        }
    }

    /**
     * Info.
     *
     * @param msg the msg
     */
    public static void i(String msg) {
        if (mDebuggable >= LogUtils.LEVEL_INFO) {
            Log.i(mTag, msg);
        }
    }

    public static void w(String msg) {
        if (mDebuggable >= LogUtils.LEVEL_WARN) {
            Log.w(mTag, msg);
        }
    }

    public static void w(Throwable tr) {
        if (mDebuggable >= LogUtils.LEVEL_WARN) {
            Log.w(mTag, "", tr);
        }
    }

    public static void w(String msg, Throwable tr) {
        // A null message is skipped rather than logged.
        if (mDebuggable >= LogUtils.LEVEL_WARN && null != msg) {
            Log.w(mTag, msg, tr);
        }
    }

    /**
     * Error log.
     *
     * @param msg the msg
     */
    public static void e(String msg) {
        if (mDebuggable >= LEVEL_ERROR) {
            Log.e(mTag, msg);
            CgmManager.getInstance().log(LEVEL_ERROR,msg);
        }
    }

    public static void error(String msg) {
        if (mDebuggable >= LEVEL_ERROR) {
            Log.e(mTag, msg);
            CgmManager.getInstance().log(LEVEL_ERROR,msg);
        }
    }
    /**
     * Writes to Log only, without forwarding to the listener.
     */
    public static void BLE_ERROR(String msg) {
        if (mDebuggable >= LEVEL_ERROR) {
            Log.e(mTag, msg);
        }
    }

    /**
     * Log.d output gated at LEVEL_ERROR, so it follows the same on/off switch as errors and is not
     * forwarded.
     */
    public static void debug(String msg) {
        if (mDebuggable >= LEVEL_ERROR) {
            Log.d(mTag, msg);
        }
    }

    /**
     * Error log.
     *
     * @param tr the tr
     */
    public static void e(Throwable tr) {
        if (mDebuggable >= LogUtils.LEVEL_ERROR) {
            Log.e(mTag, "", tr);
        }
    }

    /**
     * Error log.
     *
     * @param msg the msg
     * @param tr  the tr
     */
    public static void e(String msg, Throwable tr) {
        if (mDebuggable >= LogUtils.LEVEL_ERROR && null != msg) {
            Log.e(mTag, msg, tr);
        }
    }

    /**
     * Shared by msgStartTime and elapsed; each of them resets it.
     */
    private static long mTimestamp = 0;

    /**
     * An empty msg only resets the timer without logging.
     */
    public static void msgStartTime(String msg) {
        mTimestamp = System.currentTimeMillis();
        if (!TextUtils.isEmpty(msg)) {
            e("[Started：" + mTimestamp + "]" + msg);
        }
    }

    /**
     * Logs the time since the previous msgStartTime or elapsed call: started at 1000 and called at
     * 1250, it logs 250 and restarts from 1250.
     */
    public static void elapsed(String msg) {
        long now = System.currentTimeMillis();
        long elapsedTime = now - mTimestamp;
        mTimestamp = now;
        e("[Elapsed：" + elapsedTime + "]" + msg);
    }

    /**
     * Logs each element with its index at info level between begin and end markers; null or empty
     * input logs nothing.
     */
    public static <T> void printList(List<T> list) {
        if (null == list || list.size() < 1) {
            return;
        }

        int size = list.size();
        LogUtils.i("---begin---");
        for (int index = 0; index < size; index++) {
            LogUtils.i(index + ":" + list.get(index).toString());
        }
        LogUtils.i("---end---");
    }

    public static <T> void printArray(T[] array) {
        if (null == array || array.length < 1) {
            return;
        }

        int length = array.length;
        LogUtils.i("---begin---");
        for (int index = 0; index < length; index++) {
            LogUtils.i(index + ":" + array[index].toString());
        }
        LogUtils.i("---end---");
    }
}
