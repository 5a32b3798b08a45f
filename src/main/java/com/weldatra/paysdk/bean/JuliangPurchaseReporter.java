/*
 * Reports a completed in-game purchase as a "purchase" event, sent by HTTP POST on a background
 * thread, and reports the outcome through a callback. reportPurchase checks its arguments and
 * builds the event params. buildEventBody then copies the header JSON held in b.a_4 and adds
 * session and timing fields. send posts the string form of e.a.a's result on that body to
 * ENDPOINT. g.b_3 is shared state: the first report that finds it empty fills it, and later
 * reports reuse it.
 */
package com.weldatra.paysdk.bean;

import android.text.TextUtils;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.flat.a.h;
import com.bytedance.ads.convert.flat.a.i;
import com.bytedance.ads.convert.flat.d.c;
import com.bytedance.ads.convert.flat.e.a;
import com.bytedance.ads.convert.flat.f.b;
import com.bytedance.ads.convert.flat.i.e;
import com.bytedance.ads.convert.flat.i.g;
import com.weldatra.paysdk.utils.MCLog;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

final class JuliangPurchaseReporter {
    /**
     * Both methods run on the worker thread named xigu-juliang-purchase, not on the caller's
     * thread; requestId is the value given to reportPurchase, so the caller can match each result
     * to its request.
     */
    interface Callback {
        void onSuccess(String requestId, String logId);

        void onFailure(String requestId, int responseCode, String message, Throwable error);
    }

    private static final String TAG = "JuliangPurchaseReporter";
    /**
     * The system property convert.endpoint, so a run can point the report at another server.
     */
    private static final String ENDPOINT = System.getProperty("convert.endpoint",
            "https://analytics.oceanengine.com/sdk/app/");
    /**
     * Used for both connecting and reading, so a stalled server can hold a report for up to 5000
     * ms to connect plus 5000 ms per blocked read.
     */
    private static final int TIMEOUT_MS = 5000;

    private JuliangPurchaseReporter() {
    }

    static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    static void reportPurchase(final String requestId, final String productName,
                               final String gameOrderId, final String paymentChannel,
                               final int amountYuan, final Callback callback) {
        // Checked on the caller's thread before any thread starts, so bad input throws at once and
        // never reaches the callback; for example, amountYuan 0 or a null callback throws.
        // productName and paymentChannel may be empty because safe supplies fallbacks.
        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(gameOrderId) || amountYuan <= 0 || callback == null) {
            throw new IllegalArgumentException("invalid purchase report arguments");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure while building params or the body, including a missing header
                // snapshot, reaches the callback as code -1 with message build_payload_failed;
                // failures while sending are reported inside send.
                try {
                    JSONObject params = new JSONObject();
                    params.put("content_type", "game_item");
                    params.put("content_name", safe(productName, "game_item"));
                    params.put("content_id", gameOrderId);
                    params.put("content_num", 1);
                    params.put("payment_channel", safe(paymentChannel, "unknown"));
                    params.put("currency", "CNY");
                    params.put("is_success", "yes");
                    // Sent as the int passed in, so six yuan goes out as 6 with no fractional
                    // part.
                    params.put("currency_amount", amountYuan);
                    params.put("xg_request_id", requestId);
                    send(requestId, buildEventBody(params), callback);
                } catch (Exception e) {
                    callback.onFailure(requestId, -1, "build_payload_failed", e);
                }
            }
        }, "xigu-juliang-purchase").start();
    }

    private static JSONObject buildEventBody(JSONObject params) throws Exception {
        JSONObject snapshotHeader = b.a_4;
        if (snapshotHeader == null) {
            throw new IllegalStateException("AppConvert header is not initialized");
        }
        // Copied through a string round trip, so adding oaid, u_t and inode below leaves the
        // object in b.a_4 unchanged.
        JSONObject header = new JSONObject(snapshotHeader.toString());
        header.put("oaid", b.c);
        i utReportModel = h.c_3.a();
        // u_t is added only when h.c_3 yields a model whose b field equals "01128".
        if (utReportModel != null && "01128".equals(utReportModel.b)) {
            header.put("u_t", new JSONObject(utReportModel.a().toString()));
        }
        c inodeData = com.bytedance.ads.convert.flat.d.b.a;
        if (inodeData != null && inodeData.f != null) {
            header.put("inode", Arrays.toString(inodeData.f));
        }
        // Stored back into g.b_3, so every later report in the same process sends this same
        // session_id.
        if (TextUtils.isEmpty(g.b_3)) {
            g.b_3 = UUID.randomUUID().toString();
        }

        JSONObject body = new JSONObject();
        body.put("header", header);
        body.put("event_name", "purchase");
        body.put("local_time", String.valueOf(System.currentTimeMillis()));
        body.put("sdk_init_time", String.valueOf(BDConvert.INSTANCE.getInitTime()));
        body.put("oaid_callback_time", String.valueOf(b.b_3));
        body.put("inode_callback_time", String.valueOf(b.d_3));
        body.put("config_callback_time", String.valueOf(a.g));
        body.put("session_id", g.b_3);
        body.put("session_num", g.f);
        // params go in as a JSON string, not as a nested object.
        body.put("params", params.toString());
        return body;
    }

    private static void send(String requestId, JSONObject payload, Callback callback) {
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx response opens the input stream but still ends
            // in onFailure, because only 2xx counts as success.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("enable-encrypt", "1");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            byte[] encryptedPayload = e.a.a(payload, "Convert:purchase")
                    .toString()
                    .getBytes("UTF-8");
            // The length is the UTF-8 byte count rather than the character count, so the declared
            // length matches the bytes written.
            connection.setFixedLengthStreamingMode(encryptedPayload.length);
            outputStream = connection.getOutputStream();
            outputStream.write(encryptedPayload);
            outputStream.flush();

            int code = connection.getResponseCode();
            String logId = safe(connection.getHeaderField("X-Tt-Logid"), "empty");
            // getErrorStream may return null; drainQuietly and closeQuietly both accept null.
            inputStream = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (code >= 200 && code < 300) {
                MCLog.i(TAG, "purchase HTTP acknowledged requestKey=" + requestKey(requestId)
                        + " code=" + code + " logId=" + logId);
                callback.onSuccess(requestId, logId);
            } else {
                callback.onFailure(requestId, code, "http_status_" + code + " logId=" + logId, null);
            }
            // Runs after the callback, so the caller hears the result before the rest of the body
            // is read.
            drainQuietly(inputStream);
        } catch (Exception e) {
            // Network, timeout and encoding errors give code -1 with a message such as
            // "SocketTimeoutException:timeout", or a message ending in ":empty" when the exception
            // has none.
            callback.onFailure(requestId, -1, e.getClass().getSimpleName() + ":" + safe(e.getMessage(), "empty"), e);
        } finally {
            // Runs on both the success and failure paths, so the streams and the connection are
            // released either way.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void drainQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            byte[] buffer = new byte[1024];
            while (inputStream.read(buffer) != -1) {
                // discard remaining response body
            }
        } catch (Exception ignored) {
            // best-effort drain
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // ignore close failure
        }
    }

    /**
     * Maps null or "" to the fallback; for example, safe(null, "unknown") returns "unknown".
     */
    private static String safe(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private static String requestKey(String value) {
        if (TextUtils.isEmpty(value)) {
            return "empty";
        }
        // Keeps only the first 8 characters for logs, so "3f2a9c1e-7b..." becomes "3f2a9c1e";
        // values of 8 characters or fewer are returned as they are.
        return value.length() > 8 ? value.substring(0, 8) : value;
    }
}
