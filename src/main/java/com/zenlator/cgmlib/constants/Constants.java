/*
 * Shared alarm limits, trend rates, server paths and runtime settings used across the library.
 * getHost picks the base URL from the cgm.host system property or from API_FROM, and paths such as
 * URL_UPLOAD_DATA are appended to that base.
 */
package com.zenlator.cgmlib.constants;

public class Constants {

    public static final float GLUCOSE_LOWER = 2.0f; //设置报警最低限度
    public static final float GLUCOSE_UPPER = 25f; //设置报警最高限度

    /*趋势 增长速度设置*/
    public static final float SUPER_FAST_UP = 0.17f;
    public static final float FAST_UP = 0.11f;
    public static final float SLOW_UP = 0.06f;

    public static final float SUPER_FAST_DOWN = -0.17f;
    public static final float FAST_DOWN = -0.11f;
    public static final float SLOW_DOWN = -0.06f;


    public static final String LOCK_ACTION = "local_action";
    /**
     * One reading every 5 minutes gives 24 * 60 / 5 = 288 readings a day.
     */
    public static int ONE_DAY_NUM_GLUCOSE = 288;//一天的血糖个数5分钟一个  288


    public static final String URL_AUTHORZATION = "/backend/datacenter/cgm-record/authorization";//获取token
    public static final String URL_UPLOAD_DATA = "/backend/datacenter/cgm-record/saveCgmRecordData";

    public static final String URL_PARAMS ="/backend/datacenter/cgm-record/getConfig";//获取服务器参数

    public static final String SP_TOKEN = "SP_TOKEN"; //SharePreference

    /**
     * Not final and starts empty, so it can be reassigned while the app runs.
     */
    public static String USER_TOKEN = "";

    public static int API_FROM = 0; //0 代表CN 国内;1代表CA 国外

    /**
     * The system property cgm.host, when set, replaces both hosts (a data center on this machine).
     */
    public static String getHost(){
        // A non-empty cgm.host wins over API_FROM; if it is unset or empty, API_FROM decides.
        String host = System.getProperty("cgm.host");
        if (host != null && !host.isEmpty()) {
            return host;
        }
        // Any value other than 0 selects the second host, not just 1.
        if (API_FROM == 0) {
            return "https://cn.api.example";//CN
        }
        return "https://intl.api.example";//CA
    }
}
