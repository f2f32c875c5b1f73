/*
 * Stand-in for the data center the SDK talks to (the server can't be had): a small HTTP server on
 * 127.0.0.1 at a port of its own. Authorization always refuses; uploaded records are kept and
 * answered with code 200; getConfig answers the parameters registered for a model. Point the SDK
 * at it with the system property cgm.host = getHost().
 */
package com.zenlator.datacenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataCenterServer {
    private final HttpServer server;
    private final Map<String, float[]> configs = new ConcurrentHashMap<>();
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();

    public DataCenterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/backend/datacenter/cgm-record/authorization",
                exchange -> answer(exchange, result(10002, "secret refused")));
        server.createContext("/backend/datacenter/cgm-record/saveCgmRecordData", exchange -> {
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            uploads.addAll(body.getJSONArray("list").toJavaList(JSONObject.class));
            answer(exchange, result(200, "success"));
        });
        server.createContext("/backend/datacenter/cgm-record/getConfig", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            float[] params = configs.get(query == null ? "" : query.replaceFirst("^model=", ""));
            if (params == null) {
                answer(exchange, result(404, "unknown model"));
                return;
            }
            JSONObject result = result(200, "success");
            result.put("data", new JSONObject().fluentPut("params", params));
            answer(exchange, result);
        });
        server.start();
    }

    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The parameters getConfig answers for a model (the sensor life in days).
     */
    public void setConfig(String model, float... params) {
        configs.put(model, params);
    }

    /**
     * The uploaded records, {deviceTime, deviceSn, data} each, in arrival order.
     */
    public List<JSONObject> getUploads() {
        return uploads;
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject result(int code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg);
    }

    private static void answer(HttpExchange exchange, JSONObject result) throws IOException {
        byte[] body = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
