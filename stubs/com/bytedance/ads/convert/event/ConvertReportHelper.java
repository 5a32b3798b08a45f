// Stand-in for the conversion SDK's event API: the ad service is not rebuilt. After init each event
// is POSTed on a worker thread to the conversion endpoint (system property convert.endpoint), and
// the config's current lifecycle callback hears whether the endpoint acknowledged it (2xx).
package com.bytedance.ads.convert.event;

import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.flat.f.b;
import com.bytedance.ads.convert.flat.i.e;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConvertReportHelper {

    private static final String TAG = "ConvertReportHelper";

    private static final String ENDPOINT = System.getProperty("convert.endpoint",
            "https://analytics.oceanengine.com/sdk/app/");

    private static final int TIMEOUT_MS = 5000;

    private ConvertReportHelper() {
    }

    public static void onEventV3(String event, JSONObject params) {
        send(event, params);
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        send("register", params("method", method, "is_success", isSuccess ? "yes" : "no"));
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId,
                                       int contentNumber, String contentPage, String currency,
                                       boolean isSuccess, int currencyAmount) {
        send("purchase", params("content_type", contentType, "content_name", contentName,
                "content_id", contentId, "content_num", contentNumber, "content_page", contentPage,
                "currency", currency, "is_success", isSuccess ? "yes" : "no",
                "currency_amount", currencyAmount));
    }

    private static JSONObject params(Object... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                params.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "params build failed", ex);
        }
        return params;
    }

    private static void send(final String event, final JSONObject params) {
        if (BDConvert.INSTANCE.getConfig() == null) {
            Log.w(TAG, "not initialized, event not sent: " + event);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String logId = null;
                Throwable error = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("header", b.a_4);
                    body.put("event_name", event);
                    body.put("local_time", String.valueOf(System.currentTimeMillis()));
                    body.put("params", params.toString());
                    byte[] payload = e.a.a(body, "Convert:" + event).toString()
                            .getBytes(StandardCharsets.UTF_8);
                    HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(payload);
                    }
                    code = connection.getResponseCode();
                    logId = connection.getHeaderField("X-Tt-Logid");
                    connection.disconnect();
                } catch (Exception ex) {
                    error = ex;
                }
                BDConvertConfig config = BDConvert.INSTANCE.getConfig();
                BDConvertLifecycleCallback callback = config == null ? null : config.getLifecycleCallback();
                if (callback == null) {
                    return;
                }
                if (code >= 200 && code < 300) {
                    callback.onEventSendSuccess(event, logId);
                } else {
                    callback.onEventSendFailure(event, code,
                            error == null ? "http_status_" + code : String.valueOf(error), error);
                }
            }
        }, "convert-event").start();
    }
}
