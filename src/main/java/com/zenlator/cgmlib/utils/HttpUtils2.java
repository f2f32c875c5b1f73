/*
 * Sends the SDK's HTTP requests to the data center, each on a new thread, and posts every outcome
 * back to the main looper. g is the authorization call: it checks the network and posts the
 * secret. On a code 200 answer it keeps the returned token in Constants.USER_TOKEN and in shared
 * preferences, and request sends that token as a header on every later call. A CallBack gets
 * either the body of an HTTP 200 answer or an error text, never both. Under Robolectric these
 * answers run only when the main looper is idled.
 */
package com.zenlator.cgmlib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.constants.ErrorCode;
import com.zenlator.cgmlib.inter.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP calls to the data center. The asynchronous calls run on a thread of their own and answer
 * on the main thread, where the SDK's other work runs.
 */
public class HttpUtils2 {
    /**
     * Applies to both connect and read, so a silent server fails after up to ten seconds at each
     * stage.
     */
    private static final int TIMEOUT = 10 * 1000;

    public interface CallBack {
        void onRequestComplete(String result);

        void onError(String err);
    }

    /**
     * Authorizes the SDK secret with the data center. Only an answer with code 200 keeps its token
     * and succeeds; no network gives ERROR_NETWORK_UNAVAILABLE, any other answer ERROR_SECRET.
     */
    public static void g(final Context context, String apiCode, final Callback callback) {
        // This check runs before any thread starts, so this failure reaches the callback at once,
        // on the caller's thread.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            callback.onFailure(ErrorCode.ERROR_NETWORK_UNAVAILABLE);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("secret", apiCode);
        } catch (JSONException e) {
            LogUtils.e(e);
        }
        doPostAsyn(Constants.getHost() + Constants.URL_AUTHORZATION, body.toString(), new CallBack() {
            @Override
            public void onRequestComplete(String result) {
                JSONObject resp;
                try {
                    // A body that is not JSON becomes an empty object, whose optInt gives 0. For
                    // example, an HTTP 200 answer of plain HTML ends as ERROR_SECRET.
                    resp = new JSONObject(result);
                } catch (JSONException e) {
                    resp = new JSONObject();
                }
                if (resp.optInt("code") != 200) {
                    LogUtils.e("授权失败 ：" + result);
                    callback.onFailure(ErrorCode.ERROR_SECRET);
                    return;
                }
                // Kept in memory for the token header of later requests, and in preferences under
                // the same key name as the preferences file.
                Constants.USER_TOKEN = resp.optString("data");
                context.getSharedPreferences(Constants.SP_TOKEN, Context.MODE_PRIVATE).edit()
                        .putString(Constants.SP_TOKEN, Constants.USER_TOKEN).apply();
                callback.onSuccess();
            }

            @Override
            public void onError(String err) {
                LogUtils.e("授权请求失败 ：" + err);
                // HTTP status errors and IO failures alike become ERROR_NETWORK_UNAVAILABLE.
                callback.onFailure(ErrorCode.ERROR_NETWORK_UNAVAILABLE);
            }
        });
    }

    public static void doGetAsyn(final String url, final CallBack callBack) {
        // One new thread per request, with no pool or limit.
        new Thread(() -> request(url, null, callBack)).start();
    }

    public static void doPostAsyn(final String url, final String json, final CallBack callBack) {
        new Thread(() -> request(url, json, callBack)).start();
    }

    /**
     * GET when json is null, else POST of the json; the body of a 200 answer goes to
     * onRequestComplete, anything else to onError.
     */
    private static void request(String url, String json, CallBack callBack) {
        // Posting to this handler moves every callback onto the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Sent on every request, the authorization included, with whatever token is held at
            // that moment.
            conn.setRequestProperty("token", Constants.USER_TOKEN);
            if (json != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Any status other than 200 is an error, 201 and 204 included; a 404 gives the text
            // "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                main.post(() -> callBack.onError("HTTP " + code));
                return;
            }
            String result;
            // Reads the whole body in 1024-byte chunks and decodes it once at the end, so a UTF-8
            // character split across chunks comes out whole.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, n);
                }
                result = buffer.toString("UTF-8");
            }
            main.post(() -> callBack.onRequestComplete(result));
        } catch (IOException e) {
            // The exception's toString becomes the error text.
            main.post(() -> callBack.onError(e.toString()));
        } finally {
            if (conn != null) {
                // Runs whether the request succeeded or failed.
                conn.disconnect();
            }
        }
    }
}
