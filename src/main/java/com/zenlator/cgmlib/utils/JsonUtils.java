package com.zenlator.cgmlib.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * The transmitter parameters of a getConfig answer's data, {"params": [...]}, in order.
     */
    public static float[] toConfig(JSONObject data) {
        JSONArray params = data.optJSONArray("params");
        // A missing "params" gives an empty array. Example: {"params":[14,2.5]} gives {14f, 2.5f},
        // and a non-number entry gives NaN.
        float[] config = new float[params == null ? 0 : params.length()];
        for (int i = 0; i < config.length; i++) {
            config[i] = (float) params.optDouble(i);
        }
        return config;
    }
}
