/*
 * Keeps a persistent queue of payment orders in SharedPreferences and moves each one through a
 * state machine. A new order starts as WAIT_TRADE_NO, becomes WAIT_CONFIRM once the platform trade
 * number is attached, becomes PAID_WAIT_REPORT once payment is known, and is REPORTING while a
 * purchase report HTTP call is out. Two pumps run on the main looper: the verification pump asks
 * the server whether a WAIT_CONFIRM order was paid, and the report pump sends one PAID_WAIT_REPORT
 * order at a time through JuliangPurchaseReporter. The stored queue and the reported-hash list are
 * only read and written while holding lock, and initialize must run before any order can be
 * stored. Failures and idle queues reschedule one shared recovery runnable with exponential
 * backoff.
 */
package com.weldatra.paysdk.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.weldatra.open.OrderInfo;
import com.weldatra.paysdk.http.KEY;
import com.weldatra.paysdk.http.process.WXPayResultProgress;
import com.weldatra.paysdk.utils.MCLog;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理字节 AppConvert 支付回传队列。
 * <p>
 * 支付平台返回 tradeNo 后会先落地待确认订单，这样 App 在 SDK 支付页打开前被杀，
 * 下次启动仍能通过 `/pay/get_orderno_restart` 回查并确认这笔支付。
 * AppConvert 的全局回调只有事件名，没有可关联 gameOrderId 的稳定标识，
 * 因此不用于确认或删除订单；只有当前请求的 HTTP 成功才会把订单标记为已上报。
 */
public final class JuliangPurchaseManager {

    private static final String TAG = "JuliangPurchaseManager";

    /**
     * flow() writes every state-trace line under this tag, kept apart from the ordinary logs under
     * TAG.
     */
    public static final String FLOW_TAG = "JuliangPurchaseFlow";

    private static final String PREFS_NAME = "mch_juliang_purchase_report";

    /**
     * Preference key for the JSON array of pending order records, one JSONObject per gameOrderId
     * with the fields built in newRecord.
     */
    private static final String KEY_PENDING = "pending_orders_v2";

    /**
     * Preference key for a JSON array of hashed game order ids whose report was acknowledged;
     * isReportedLocked checks it to drop duplicates.
     */
    private static final String KEY_REPORTED = "reported_order_ids";

    /**
     * addReportedLocked keeps at most the newest 1999 hashes and appends one, so a saved list
     * never holds more than 2000 entries.
     */
    private static final int REPORTED_ORDER_LIMIT = 2000;

    /**
     * Initial state of every new record; loadPendingLocked drops it once createTime is older than
     * WAIT_TRADE_NO_EXPIRE_MS.
     */
    private static final String STATE_WAIT_TRADE_NO = "WAIT_TRADE_NO";

    /**
     * Trade number attached; the verification pump polls these until paid, or until
     * loadPendingLocked drops them after WAIT_CONFIRM_EXPIRE_MS.
     */
    private static final String STATE_WAIT_CONFIRM = "WAIT_CONFIRM";

    /**
     * Payment confirmed; only records in this state are picked by the report pump.
     */
    private static final String STATE_PAID_WAIT_REPORT = "PAID_WAIT_REPORT";

    /**
     * Marks a record whose report request is in flight. initialize and resetReportingOrderLocked
     * turn it back into PAID_WAIT_REPORT, because findRetryableRecord never selects REPORTING
     * records.
     */
    private static final String STATE_REPORTING = "REPORTING";

    /**
     * Base of the backoff in retryDelay, and the floor for every delay posted by
     * scheduleNextRetryLocked.
     */
    private static final long MIN_RETRY_MS = 15 * 1000L;

    /**
     * Backoff cap. Without it, retryCount 8 would give 15 s × 2^7 = 1920 s; the cap limits that to
     * 1800 s.
     */
    private static final long MAX_RETRY_MS = 30 * 60 * 1000L;

    private static final long WAIT_TRADE_NO_EXPIRE_MS = 24 * 60 * 60 * 1000L;

    /**
     * The 30L keeps the product in long: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which is above
     * Integer.MAX_VALUE and would overflow in int arithmetic.
     */
    private static final long WAIT_CONFIRM_EXPIRE_MS = 30L * 24 * 60 * 60 * 1000L;

    private static final JuliangPurchaseManager INSTANCE = new JuliangPurchaseManager();

    /**
     * Monitor held around all preference access and every update of juliangReady, reportInFlight,
     * verificationInFlight, reportingOrderId and reportingRequestId.
     */
    private final Object lock = new Object();

    /**
     * Both pumps re-post themselves here, and every timed retry runs here. As a result, pump logic
     * and the verification response run on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared timer target. recoverPendingPurchases removes any queued copies before it runs, so
     * earlier schedules collapse into the new pass.
     */
    private final Runnable recoveryRunnable = new Runnable() {
        @Override
        public void run() {
            recoverPendingPurchases("scheduled_retry");
        }
    };

    /**
     * Of these callbacks, only the init outcome changes state, through setJuliangReady; the event
     * and error callbacks only log.
     */
    private final BDConvertLifecycleCallback lifecycleCallback = new BDConvertLifecycleCallback() {
        @Override
        public void onInitSuccess() {
            MCLog.i(TAG, "AppConvert initialized");
            flow("APPCONVERT_INIT_SUCCESS", "ready=true");
            setJuliangReady(true);
        }

        @Override
        public void onInitFailure(int code, Throwable t) {
            flow("APPCONVERT_INIT_FAILURE", "code=" + code);
            // The cause is wrapped in a new RuntimeException so MCLog.e always receives a non-null
            // throwable, even when the SDK passes none.
            MCLog.e(TAG, "AppConvert init failed, code=" + code,
                    t == null ? new RuntimeException("unknown") : new RuntimeException(t));
            setJuliangReady(false);
        }

        @Override
        public void onEventSendSuccess(String eventName, String eventParams) {
            flow("APPCONVERT_EVENT_CALLBACK", "result=success eventName=" + safe(eventName, "empty")
                    + " ignoredForPurchaseAck=true");
            if ("purchase".equalsIgnoreCase(eventName)) {
                flow("APPCONVERT_PURCHASE_CALLBACK_IGNORED",
                        "reason=global_callback_has_no_order_identity");
            }
        }

        @Override
        public void onEventSendFailure(String eventName, int code, String msg, Throwable t) {
            flow("APPCONVERT_EVENT_CALLBACK", "result=failure eventName=" + safe(eventName, "empty")
                    + " code=" + code + " message=" + safe(msg, "empty") + " ignoredForPurchaseAck=true");
            if ("purchase".equalsIgnoreCase(eventName)) {
                flow("APPCONVERT_PURCHASE_CALLBACK_IGNORED",
                        "reason=global_callback_has_no_order_identity");
            }
        }

        @Override
        public void onOtherError(int code, Throwable t) {
            flow("APPCONVERT_OTHER_ERROR", "code=" + code);
            MCLog.e(TAG, "AppConvert error, code=" + code,
                    t == null ? new RuntimeException("unknown") : new RuntimeException(t));
        }
    };

    /**
     * Application context, null until initialize. Most entry points refuse to act while it is
     * null, and preferences() needs it.
     */
    private Context appContext;

    /**
     * Set only through setJuliangReady. While false the report pump sends nothing, but
     * verification still runs.
     */
    private boolean juliangReady;

    /**
     * True from REPORT_SEND_START until the matching success or failure callback, or a reset. This
     * limits reporting to one order at a time.
     */
    private boolean reportInFlight;

    private boolean verificationInFlight;

    /**
     * reportingOrderId and reportingRequestId identify the single in-flight report;
     * isCurrentReportLocked compares callbacks against them.
     */
    private String reportingOrderId;

    private String reportingRequestId;

    private JuliangPurchaseManager() {
    }

    public static JuliangPurchaseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call with a non-null context takes effect; later calls return at once. The
     * queue is loaded, records already in the reported list are removed, and REPORTING records are
     * reset. The result is written back only when one of those steps changed something. Records
     * dropped by loadPendingLocked for expiry do not set changed, so they leave storage only at
     * the next save.
     */
    public void initialize(Context context) {
        if (context == null) {
            flow("STORE_INIT_SKIPPED", "reason=context_null");
            return;
        }
        synchronized (lock) {
            if (appContext != null) {
                return;
            }
            appContext = context.getApplicationContext();
            JSONArray array = loadPendingLocked();
            JSONArray cleaned = new JSONArray();
            boolean changed = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.optJSONObject(i);
                if (record == null || isReportedLocked(record.optString("gameOrderId"))) {
                    changed = true;
                    continue;
                }
                // reportInFlight starts false in a fresh process, so a stored REPORTING record
                // would otherwise never be picked again.
                if (STATE_REPORTING.equals(record.optString("state"))) {
                    put(record, "state", STATE_PAID_WAIT_REPORT);
                    changed = true;
                }
                cleaned.put(record);
            }
            if (changed) {
                savePendingLocked(cleaned);
            }
            flow("STORE_INITIALIZED", "normalized=" + changed + " " + queueSummary(cleaned));
        }
    }

    public BDConvertLifecycleCallback getLifecycleCallback() {
        return lifecycleCallback;
    }

    /**
     * Turning readiness off while a report is out puts that record back to PAID_WAIT_REPORT and
     * clears the in-flight fields. A late callback for that request then fails
     * isCurrentReportLocked and is ignored. Turning it on runs a recovery pass.
     */
    public void setJuliangReady(boolean ready) {
        synchronized (lock) {
            juliangReady = ready;
            if (!ready && reportInFlight) {
                resetReportingOrderLocked();
            }
        }
        flow("APPCONVERT_READY_CHANGED", "ready=" + ready + " reportInFlight=" + reportInFlight);
        if (ready) {
            recoverPendingPurchases("appconvert_ready");
        }
    }

    /**
     * The channel is recorded as unknown and the amount comes from amountYuan. For example, a
     * price of "6.99" gives 6, while "0.50" or an unparsable price gives 0, which
     * upsertPaymentAttempt then rejects.
     */
    public boolean saveCreatedOrder(OrderInfo orderInfo) {
        if (orderInfo == null || TextUtils.isEmpty(orderInfo.getExtendInfo())) {
            flow("PAY_ORDER_CREATE_REJECTED", "reason=extendInfo_empty");
            MCLog.e(TAG, "Cannot persist payment: OrderInfo.extendInfo is empty",
                    new IllegalArgumentException("extendInfo is empty"));
            return false;
        }
        flow("PAY_API_RECEIVED", "orderKey=" + orderKey(orderInfo.getExtendInfo())
                + " amountYuan=" + amountYuan(orderInfo));
        return upsertPaymentAttempt(orderInfo, "unknown", amountYuan(orderInfo));
    }

    /**
     * Creates or updates the record keyed by the trimmed extendInfo and returns whether the commit
     * succeeded. An already-reported order returns true without writing anything. The state is
     * only set when the stored record has none, so an order already in a later state is not moved
     * back.
     */
    public boolean upsertPaymentAttempt(OrderInfo orderInfo, String paymentChannel, int amountYuan) {
        if (orderInfo == null || TextUtils.isEmpty(orderInfo.getExtendInfo()) || amountYuan <= 0) {
            flow("PAY_ATTEMPT_REJECTED", "reason=invalid_order_or_amount");
            return false;
        }
        synchronized (lock) {
            if (appContext == null) {
                flow("PAY_ATTEMPT_REJECTED", "reason=store_not_initialized");
                return false;
            }
            // Records are keyed by the trimmed id, and findRecord compares exactly, so lookups
            // need the same trimmed form.
            String order = orderInfo.getExtendInfo().trim();
            if (isReportedLocked(order)) {
                flow("PAY_ATTEMPT_DEDUPLICATED", "orderKey=" + orderKey(order) + " reason=already_reported");
                return true;
            }
            JSONArray array = loadPendingLocked();
            JSONObject record = findRecord(array, order);
            if (record == null) {
                record = newRecord(order);
                array.put(record);
            }
            put(record, "productName", safe(orderInfo.getProductName(), "game_item"));
            put(record, "paymentChannel", safe(paymentChannel, "unknown"));
            put(record, "amountYuan", amountYuan);
            if (TextUtils.isEmpty(record.optString("state"))) {
                put(record, "state", STATE_WAIT_TRADE_NO);
            }
            put(record, "updateTime", System.currentTimeMillis());
            boolean saved = savePendingLocked(array);
            flow(saved ? "PAY_ATTEMPT_SAVED" : "PAY_ATTEMPT_SAVE_FAILED",
                    recordDetails(record) + " " + queueSummary(array));
            return saved;
        }
    }

    /**
     * Stores the trade number, and returns true only if that commit succeeded. A record created
     * here takes its amount from the price, which may be 0, because this path does not check the
     * amount. Already-reported orders return true without writing.
     */
    public boolean attachTradeNo(OrderInfo orderInfo, String tradeNo) {
        if (orderInfo == null || TextUtils.isEmpty(orderInfo.getExtendInfo())
                || TextUtils.isEmpty(tradeNo)) {
            flow("TRADE_NO_ATTACH_REJECTED", "reason=order_or_trade_no_empty");
            MCLog.e(TAG, "Cannot attach Mch trade number",
                    new IllegalArgumentException("order or trade number is empty"));
            return false;
        }
        synchronized (lock) {
            if (appContext == null) {
                flow("TRADE_NO_ATTACH_REJECTED", "reason=store_not_initialized");
                return false;
            }
            String order = orderInfo.getExtendInfo().trim();
            if (isReportedLocked(order)) {
                flow("TRADE_NO_ATTACH_DEDUPLICATED", "orderKey=" + orderKey(order)
                        + " reason=already_reported");
                return true;
            }
            JSONArray array = loadPendingLocked();
            JSONObject record = findRecord(array, order);
            if (record == null) {
                record = newRecord(order);
                array.put(record);
                put(record, "productName", safe(orderInfo.getProductName(), "game_item"));
                put(record, "amountYuan", amountYuan(orderInfo));
                put(record, "paymentChannel", "unknown");
            }
            put(record, "sdkTradeNo", tradeNo.trim());
            String currentState = record.optString("state");
            // A payment already confirmed, or a report already in flight, is not pulled back into
            // verification.
            if (!STATE_PAID_WAIT_REPORT.equals(currentState)
                    && !STATE_REPORTING.equals(currentState)) {
                put(record, "state", STATE_WAIT_CONFIRM);
            }
            // With retryCount 0, retryDelay returns 0, so the next verification pass picks this
            // record at once.
            put(record, "retryCount", 0);
            put(record, "lastRetryTime", 0L);
            put(record, "updateTime", System.currentTimeMillis());
            boolean saved = savePendingLocked(array);
            flow(saved ? "TRADE_NO_ATTACHED" : "TRADE_NO_ATTACH_SAVE_FAILED",
                    recordDetails(record) + " beforePayUi=true " + queueSummary(array));
            MCLog.i(TAG, saved ? "Pending payment saved before opening pay UI"
                    : "Failed to persist pending payment");
            return saved;
        }
    }

    /**
     * Marks the order paid and queues it for reporting, then triggers the report pump. An
     * already-reported order has its pending copy removed and returns true without pumping. A
     * REPORTING record keeps its state and counters, so the request in flight is not disturbed.
     */
    public boolean enqueueConfirmedPurchase(String productName, String gameOrderId,
            String paymentChannel, int amountYuan) {
        if (TextUtils.isEmpty(gameOrderId) || amountYuan <= 0) {
            flow("CONFIRMED_PURCHASE_REJECTED", "reason=invalid_order_or_amount");
            return false;
        }
        boolean queued;
        synchronized (lock) {
            if (appContext == null) {
                flow("CONFIRMED_PURCHASE_REJECTED", "reason=store_not_initialized");
                return false;
            }
            String order = gameOrderId.trim();
            if (isReportedLocked(order)) {
                // removePendingLocked loads and saves its own copy of the queue.
                removePendingLocked(order);
                flow("CONFIRMED_PURCHASE_DEDUPLICATED", "orderKey=" + orderKey(order)
                        + " reason=already_reported");
                MCLog.i(TAG, "reportJuliangPurchase skipped duplicate order");
                return true;
            }
            JSONArray array = loadPendingLocked();
            JSONObject record = findRecord(array, order);
            if (record == null) {
                record = newRecord(order);
                array.put(record);
            }
            put(record, "productName", safe(productName, "game_item"));
            put(record, "paymentChannel", safe(paymentChannel, "unknown"));
            put(record, "amountYuan", amountYuan);
            if (!STATE_REPORTING.equals(record.optString("state"))) {
                put(record, "state", STATE_PAID_WAIT_REPORT);
                put(record, "retryCount", 0);
                put(record, "lastRetryTime", 0L);
            }
            put(record, "updateTime", System.currentTimeMillis());
            queued = savePendingLocked(array);
            flow(queued ? "CONFIRMED_PURCHASE_QUEUED" : "CONFIRMED_PURCHASE_SAVE_FAILED",
                    recordDetails(record) + " " + queueSummary(array));
        }
        // The pump runs outside the lock; pumpReportQueue hops to the main looper if it is called
        // from another thread.
        if (queued) {
            pumpReportQueue();
        }
        return queued;
    }

    /**
     * Stored values take priority over the caller's: the stored name and channel when non-empty,
     * and the stored amount when above 0. For example, if the caller passes 0 but the record holds
     * 30, then 30 is queued. Before initialize, the caller's values pass through and
     * enqueueConfirmedPurchase rejects them.
     */
    public void markPaymentSucceeded(OrderInfo orderInfo, String paymentChannel, int amountYuan) {
        if (orderInfo == null) {
            flow("SDK_PAYMENT_SUCCESS_SKIPPED", "reason=order_null");
            return;
        }
        String productName = orderInfo.getProductName();
        synchronized (lock) {
            if (appContext != null) {
                JSONObject record = findRecord(loadPendingLocked(), orderInfo.getExtendInfo());
                if (record != null) {
                    productName = safe(record.optString("productName"), productName);
                    paymentChannel = safe(record.optString("paymentChannel"), paymentChannel);
                    if (record.optInt("amountYuan") > 0) {
                        amountYuan = record.optInt("amountYuan");
                    }
                }
            }
        }
        flow("SDK_PAYMENT_SUCCESS", "orderKey=" + orderKey(orderInfo.getExtendInfo())
                + " channel=" + safe(paymentChannel, "unknown") + " amountYuan=" + amountYuan);
        enqueueConfirmedPurchase(productName, orderInfo.getExtendInfo(), paymentChannel, amountYuan);
    }

    /**
     * Trace-only methods. orderKey logs an 8-character hash prefix instead of the order id.
     */
    public void logPaymentProviderRequest(OrderInfo orderInfo, String paymentChannel, int amountYuan) {
        flow("PAY_PROVIDER_ORDER_REQUEST",
                "orderKey=" + orderKey(orderInfo == null ? null : orderInfo.getExtendInfo())
                        + " channel=" + safe(paymentChannel, "unknown")
                        + " amountYuan=" + amountYuan);
    }

    /**
     * maskedTradeNo keeps the last six characters; for example, "ABCDEFGHIJ" is logged as
     * "***EFGHIJ".
     */
    public void logPaymentUiOpening(OrderInfo orderInfo, String paymentChannel,
            String tradeNo, String ui) {
        flow("PAY_UI_OPENING",
                "orderKey=" + orderKey(orderInfo == null ? null : orderInfo.getExtendInfo())
                        + " tradeNo=" + maskedTradeNo(tradeNo)
                        + " channel=" + safe(paymentChannel, "unknown")
                        + " ui=" + safe(ui, "unknown"));
    }

    public void logPaymentCallback(OrderInfo orderInfo, String paymentChannel, String resultCode) {
        flow("PAY_CALLBACK_RECEIVED",
                "orderKey=" + orderKey(orderInfo == null ? null : orderInfo.getExtendInfo())
                        + " channel=" + safe(paymentChannel, "unknown")
                        + " resultCode=" + safe(resultCode, "empty"));
    }

    public void recoverPendingPurchases() {
        recoverPendingPurchases("internal");
    }

    /**
     * Callable from any thread. Cancels the pending timer, logs the queue, then runs both pumps; a
     * pump that finds nothing due schedules the timer again.
     */
    public void recoverPendingPurchases(String trigger) {
        mainHandler.removeCallbacks(recoveryRunnable);
        synchronized (lock) {
            JSONArray array = loadPendingLocked();
            flow("RECOVERY_TRIGGERED", "trigger=" + safe(trigger, "unknown")
                    + " juliangReady=" + juliangReady
                    + " reportInFlight=" + reportInFlight
                    + " verifyInFlight=" + verificationInFlight
                    + " " + queueSummary(array));
        }
        pumpReportQueue();
        pumpVerificationQueue();
    }

    /**
     * Picks the first PAID_WAIT_REPORT record whose backoff has elapsed and persists REPORTING,
     * the request id and the bumped counters before sending. If that commit fails, nothing is sent
     * and a retry runs after MIN_RETRY_MS. The network callbacks route to
     * handlePurchaseReportSuccess or handlePurchaseReportFailure, keyed by request id.
     */
    private void pumpReportQueue() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    pumpReportQueue();
                }
            });
            return;
        }
        final String order;
        final String requestId;
        boolean saved;
        JSONObject record;
        synchronized (lock) {
            if (!juliangReady || reportInFlight || appContext == null) {
                flow("REPORT_PUMP_SKIPPED", "ready=" + juliangReady
                        + " reportInFlight=" + reportInFlight
                        + " storeReady=" + (appContext != null));
                return;
            }
            JSONArray array = loadPendingLocked();
            record = findRetryableRecord(array, STATE_PAID_WAIT_REPORT);
            if (record == null) {
                flow("REPORT_QUEUE_IDLE", queueSummary(array));
                // With no record due, the timer is set for the record whose backoff ends soonest.
                scheduleNextRetryLocked(array, STATE_PAID_WAIT_REPORT);
                return;
            }
            order = record.optString("gameOrderId");
            String storedRequestId = record.optString("reportRequestId");
            reportInFlight = true;
            reportingOrderId = order;
            // A stored reportRequestId is reused, so a resend of the same order carries the same
            // id as the earlier attempt.
            reportingRequestId = TextUtils.isEmpty(storedRequestId)
                    ? JuliangPurchaseReporter.newRequestId()
                    : storedRequestId;
            requestId = reportingRequestId;
            put(record, "state", STATE_REPORTING);
            put(record, "reportRequestId", reportingRequestId);
            // retryCount counts send attempts, and retryDelay derives the wait before the next
            // attempt from it.
            put(record, "retryCount", record.optInt("retryCount") + 1);
            put(record, "lastRetryTime", System.currentTimeMillis());
            saved = savePendingLocked(array);
            flow("REPORT_SEND_START", recordDetails(record) + " stateSaved=" + saved);
        }
        if (!saved) {
            synchronized (lock) {
                reportInFlight = false;
                reportingOrderId = null;
                reportingRequestId = null;
            }
            flow("REPORT_SEND_SKIPPED", "requestKey=" + requestKey(requestId)
                    + " reason=reporting_state_not_persisted");
            mainHandler.postDelayed(recoveryRunnable, MIN_RETRY_MS);
            return;
        }
        // record is the in-memory copy captured under the lock; its fields are read here after the
        // lock is released.
        try {
            JuliangPurchaseReporter.reportPurchase(requestId, safe(record.optString("productName"), "game_item"),
                    record.optString("gameOrderId"), safe(record.optString("paymentChannel"), "unknown"),
                    record.optInt("amountYuan"), new JuliangPurchaseReporter.Callback() {
                @Override
                public void onSuccess(String completedRequestId, String logId) {
                    handlePurchaseReportSuccess(completedRequestId, logId);
                }

                @Override
                public void onFailure(String failedRequestId, int code, String msg, Throwable t) {
                    handlePurchaseReportFailure(failedRequestId, code, msg, t);
                }
            });
            MCLog.i(TAG, "Reliable AppConvert purchase request dispatched");
            flow("REPORT_HTTP_DISPATCHED", recordDetails(record)
                    + " requestKey=" + requestKey(requestId));
        } catch (Exception e) {
            flow("REPORT_SYNC_EXCEPTION", recordDetails(record));
            handlePurchaseReportFailure(requestId, -1, "reportPurchase threw", e);
        }
    }

    /**
     * Callbacks for any request other than the current one are ignored. The stored record must
     * also still carry this request id; if not, it is reset and retried after MIN_RETRY_MS.
     * Otherwise the hash is written to the reported list before the pending record is removed. A
     * crash between the two writes therefore leaves a record that initialize drops as already
     * reported, and a failed hash save keeps the record for resending.
     */
    private void handlePurchaseReportSuccess(String requestId, String logId) {
        synchronized (lock) {
            if (!isCurrentReportLocked(requestId)) {
                flow("REPORT_SUCCESS_CALLBACK_IGNORED", "reason=request_mismatch"
                        + " callbackRequestKey=" + requestKey(requestId)
                        + " currentRequestKey=" + requestKey(reportingRequestId));
                return;
            }
            String order = reportingOrderId;
            JSONArray array = loadPendingLocked();
            JSONObject record = findRecord(array, reportingOrderId);
            if (record == null || !requestId.equals(record.optString("reportRequestId"))) {
                flow("REPORT_SUCCESS_CALLBACK_IGNORED", "reason=persisted_request_mismatch"
                        + " orderKey=" + orderKey(order));
                if (record != null) {
                    put(record, "state", STATE_PAID_WAIT_REPORT);
                    savePendingLocked(array);
                }
                reportInFlight = false;
                reportingOrderId = null;
                reportingRequestId = null;
                mainHandler.postDelayed(recoveryRunnable, MIN_RETRY_MS);
                return;
            }
            if (addReportedLocked(order)) {
                removePendingLocked(reportingOrderId);
                MCLog.i(TAG, "AppConvert purchase HTTP acknowledged");
                flow("REPORT_COMPLETED_AND_REMOVED", "orderKey=" + orderKey(order)
                        + " requestKey=" + requestKey(requestId)
                        + " logId=" + safe(logId, "empty")
                        + " result=http_2xx");
            } else {
                if (record != null) {
                    put(record, "state", STATE_PAID_WAIT_REPORT);
                    savePendingLocked(array);
                }
                MCLog.e(TAG, "AppConvert succeeded but local completion persistence failed",
                        new RuntimeException("SharedPreferences commit failed"));
                flow("REPORT_COMPLETION_SAVE_FAILED", "orderKey=" + orderKey(order)
                        + " retained=true");
            }
            reportInFlight = false;
            reportingOrderId = null;
            reportingRequestId = null;
        }
        // Runs after the lock is released, to start the next due order.
        pumpReportQueue();
    }

    /**
     * Applies the same request-id guard as the success path. The record reverts to
     * PAID_WAIT_REPORT but keeps the retryCount and lastRetryTime set at send time. For example,
     * after the first failure the next attempt waits 15 s, and after the third it waits 60 s. A
     * recovery pass then reschedules.
     */
    private void handlePurchaseReportFailure(String requestId, int code, String msg, Throwable t) {
        synchronized (lock) {
            if (!isCurrentReportLocked(requestId)) {
                flow("REPORT_FAILURE_CALLBACK_IGNORED", "reason=request_mismatch"
                        + " callbackRequestKey=" + requestKey(requestId)
                        + " currentRequestKey=" + requestKey(reportingRequestId));
                return;
            }
            String order = reportingOrderId;
            JSONArray array = loadPendingLocked();
            JSONObject record = findRecord(array, reportingOrderId);
            if (record != null) {
                put(record, "state", STATE_PAID_WAIT_REPORT);
                put(record, "updateTime", System.currentTimeMillis());
                savePendingLocked(array);
            }
            reportInFlight = false;
            reportingOrderId = null;
            reportingRequestId = null;
            MCLog.e(TAG, "AppConvert purchase report failed, code=" + code + ", msg=" + msg,
                    t == null ? new RuntimeException("purchase report failed") : new RuntimeException(t));
            flow("REPORT_FAILED_RETAINED", "orderKey=" + orderKey(order)
                    + " requestKey=" + requestKey(requestId) + " code=" + code
                    + " message=" + safe(msg, "empty"));
        }
        recoverPendingPurchases("appconvert_report_failure");
    }

    /**
     * Runs one verification at a time. It waits in MIN_RETRY_MS steps while the game id is empty,
     * then takes the first due WAIT_CONFIRM record. The retry counters are bumped and saved before
     * the request; the outcome of that save is only logged, and the request goes out either way.
     */
    private void pumpVerificationQueue() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    pumpVerificationQueue();
                }
            });
            return;
        }
        final String order;
        final String tradeNo;
        synchronized (lock) {
            if (verificationInFlight || appContext == null) {
                flow("VERIFY_PUMP_SKIPPED", "verifyInFlight=" + verificationInFlight
                        + " storeReady=" + (appContext != null));
                return;
            }
            if (TextUtils.isEmpty(ChannelAndGameInfo.getInstance().getGameId())) {
                flow("VERIFY_DELAYED", "reason=game_id_empty retryMs=" + MIN_RETRY_MS);
                mainHandler.postDelayed(recoveryRunnable, MIN_RETRY_MS);
                return;
            }
            JSONArray array = loadPendingLocked();
            JSONObject record = findRetryableRecord(array, STATE_WAIT_CONFIRM);
            if (record == null) {
                flow("VERIFY_QUEUE_IDLE", queueSummary(array));
                scheduleNextRetryLocked(array, STATE_WAIT_CONFIRM);
                return;
            }
            order = record.optString("gameOrderId");
            tradeNo = record.optString("sdkTradeNo");
            // Returns without setting verificationInFlight, so an invalid record does not block
            // the pump.
            if (TextUtils.isEmpty(order) || TextUtils.isEmpty(tradeNo)) {
                flow("VERIFY_RECORD_INVALID", recordDetails(record));
                return;
            }
            verificationInFlight = true;
            put(record, "retryCount", record.optInt("retryCount") + 1);
            put(record, "lastRetryTime", System.currentTimeMillis());
            boolean stateSaved = savePendingLocked(array);
            flow("VERIFY_REQUEST_START", recordDetails(record)
                    + " endpoint=pay/get_orderno_restart stateSaved=" + stateSaved);
        }
        // A new verifier is created for each request, carrying only the trade number.
        WXPayResultProgress verifier = new WXPayResultProgress();
        verifier.setOrderNo(tradeNo);
        verifier.post(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what == 104 means the order has been paid
                boolean paid = msg.what == 104;
                synchronized (lock) {
                    JSONArray array = loadPendingLocked();
                    JSONObject record = findRecord(array, order);
                    flow("VERIFY_RESPONSE", "orderKey=" + orderKey(order)
                            + " tradeNo=" + maskedTradeNo(tradeNo)
                            + " paid=" + paid
                            + " message=" + safe(String.valueOf(msg.obj), "empty"));
                    // The queue is reloaded because it may have changed during the request. A paid
                    // order gets its counters reset, so the report pump can send it on the
                    // recovery pass below. An unpaid one keeps its counters, so the next poll
                    // waits per backoff.
                    if (paid && record != null) {
                        put(record, "state", STATE_PAID_WAIT_REPORT);
                        put(record, "retryCount", 0);
                        put(record, "lastRetryTime", 0L);
                        put(record, "updateTime", System.currentTimeMillis());
                        savePendingLocked(array);
                        MCLog.i(TAG, "Mch get_orderno_restart confirmed pending payment");
                        flow("VERIFY_SUCCESS_TO_REPORT_QUEUE", recordDetails(record)
                                + " " + queueSummary(array));
                    } else if (record != null) {
                        MCLog.i(TAG, "Mch order is not paid yet; keep for retry");
                        flow("VERIFY_NOT_PAID_RETAINED", recordDetails(record)
                                + " retained=true");
                    } else {
                        flow("VERIFY_RESPONSE_ORDER_MISSING", "orderKey=" + orderKey(order));
                    }
                    verificationInFlight = false;
                }
                // Clearing verificationInFlight before this pass lets the next WAIT_CONFIRM record
                // be verified, and also runs the report pump.
                recoverPendingPurchases("verify_response");
            }
        });
    }

    /**
     * Caller holds lock. The stored record is rewritten only if it is still REPORTING, while the
     * in-flight fields are always cleared.
     */
    private void resetReportingOrderLocked() {
        JSONArray array = loadPendingLocked();
        JSONObject record = findRecord(array, reportingOrderId);
        if (record != null && STATE_REPORTING.equals(record.optString("state"))) {
            put(record, "state", STATE_PAID_WAIT_REPORT);
            savePendingLocked(array);
            flow("REPORT_IN_FLIGHT_RESET", recordDetails(record));
        }
        reportInFlight = false;
        reportingOrderId = null;
        reportingRequestId = null;
    }

    /**
     * Matches only while a report is in flight; a null requestId never matches, because
     * equals(null) is false.
     */
    private boolean isCurrentReportLocked(String requestId) {
        return reportInFlight && !TextUtils.isEmpty(reportingOrderId)
                && !TextUtils.isEmpty(reportingRequestId)
                && reportingRequestId.equals(requestId);
    }

    /**
     * Returns the first matching record in array order that is due, not the one that has waited
     * longest. For example, retryCount 2 with lastRetryTime 20 s ago needs 30 s, so it is skipped;
     * retryCount 0 is always due.
     */
    private JSONObject findRetryableRecord(JSONArray array, String state) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i);
            if (record == null || !state.equals(record.optString("state"))) {
                continue;
            }
            long delay = retryDelay(record.optInt("retryCount"));
            if (now - record.optLong("lastRetryTime") >= delay) {
                return record;
            }
        }
        return null;
    }

    /**
     * Takes the smallest remaining wait across records in the given state and floors it at
     * MIN_RETRY_MS. For example, a remaining 4 s, or a record already due, is posted at 15 s.
     * Nothing is posted when no record is in that state.
     */
    private void scheduleNextRetryLocked(JSONArray array, String state) {
        long now = System.currentTimeMillis();
        long nextDelay = Long.MAX_VALUE;
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i);
            if (record == null || !state.equals(record.optString("state"))) {
                continue;
            }
            long delay = retryDelay(record.optInt("retryCount"));
            nextDelay = Math.min(nextDelay,
                    Math.max(0, record.optLong("lastRetryTime") + delay - now));
        }
        if (nextDelay != Long.MAX_VALUE) {
            long delay = Math.max(MIN_RETRY_MS, nextDelay);
            flow("RETRY_SCHEDULED", "state=" + state + " delayMs=" + delay);
            mainHandler.postDelayed(recoveryRunnable, delay);
        }
    }

    /**
     * Sequence of delays: retryCount 1 gives 15 s, 2 gives 30 s, 3 gives 60 s, and so on up to 7,
     * which gives 960 s. The shift stops at 7, and from 8 on, the 1920 s product is capped to 1800
     * s.
     */
    private long retryDelay(int retryCount) {
        if (retryCount <= 0) {
            return 0L;
        }
        long delay = MIN_RETRY_MS * (1L << Math.min(7, retryCount - 1));
        return Math.min(MAX_RETRY_MS, delay);
    }

    /**
     * Returns a fresh array each time. Unparsable storage yields an empty queue. Records without
     * createTime count as created now, so they never expire, and PAID_WAIT_REPORT and REPORTING
     * records never expire at all.
     */
    private JSONArray loadPendingLocked() {
        if (appContext == null) {
            return new JSONArray();
        }
        String raw = preferences().getString(KEY_PENDING, "[]");
        JSONArray source;
        try {
            source = new JSONArray(raw);
        } catch (Exception e) {
            source = new JSONArray();
        }
        JSONArray result = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < source.length(); i++) {
            JSONObject record = source.optJSONObject(i);
            if (record == null) {
                continue;
            }
            String state = record.optString("state");
            long createTime = record.optLong("createTime", now);
            if (STATE_WAIT_TRADE_NO.equals(state)
                    && now - createTime > WAIT_TRADE_NO_EXPIRE_MS) {
                continue;
            }
            if (STATE_WAIT_CONFIRM.equals(state)
                    && now - createTime > WAIT_CONFIRM_EXPIRE_MS) {
                continue;
            }
            result.put(record);
        }
        return result;
    }

    /**
     * Every record carries this full field set, so later optString and optInt reads see defaults
     * rather than missing keys.
     */
    private JSONObject newRecord(String gameOrderId) {
        JSONObject record = new JSONObject();
        put(record, "gameOrderId", gameOrderId);
        put(record, "sdkTradeNo", "");
        put(record, "productName", "game_item");
        put(record, "paymentChannel", "unknown");
        put(record, "amountYuan", 0);
        put(record, "state", STATE_WAIT_TRADE_NO);
        put(record, "createTime", System.currentTimeMillis());
        put(record, "updateTime", System.currentTimeMillis());
        put(record, "retryCount", 0);
        put(record, "lastRetryTime", 0L);
        put(record, "reportRequestId", "");
        return record;
    }

    /**
     * Exact, case-sensitive match on gameOrderId; an empty or null id returns null.
     */
    private JSONObject findRecord(JSONArray array, String gameOrderId) {
        if (TextUtils.isEmpty(gameOrderId)) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i);
            if (record != null && gameOrderId.equals(record.optString("gameOrderId"))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Works on a fresh load, so unsaved edits held in a caller's array are not written.
     * gameOrderId must be non-null.
     */
    private boolean removePendingLocked(String gameOrderId) {
        JSONArray source = loadPendingLocked();
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject record = source.optJSONObject(i);
            if (record != null && !gameOrderId.equals(record.optString("gameOrderId"))) {
                result.put(record);
            }
        }
        boolean removed = savePendingLocked(result);
        flow(removed ? "PENDING_ORDER_REMOVED" : "PENDING_ORDER_REMOVE_FAILED",
                "orderKey=" + orderKey(gameOrderId)
                        + " before=" + source.length()
                        + " after=" + result.length());
        return removed;
    }

    /**
     * commit() writes synchronously and reports success; before initialize this returns false
     * without touching storage.
     */
    private boolean savePendingLocked(JSONArray array) {
        boolean saved = appContext != null
                && preferences().edit().putString(KEY_PENDING, array.toString()).commit();
        if (!saved) {
            flow("PENDING_STORE_COMMIT_FAILED", queueSummary(array));
        }
        return saved;
    }

    /**
     * Linear scan over at most 2000 stored hashes; an empty hash counts as not reported.
     */
    private boolean isReportedLocked(String gameOrderId) {
        String hash = KEY.stringToMD5(gameOrderId);
        if (TextUtils.isEmpty(hash)) {
            return false;
        }
        JSONArray array = loadReportedLocked();
        for (int i = 0; i < array.length(); i++) {
            if (hash.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idempotent: an id already present returns true without writing. Otherwise the oldest entries
     * are trimmed so that, after appending, the list holds at most REPORTED_ORDER_LIMIT hashes.
     */
    private boolean addReportedLocked(String gameOrderId) {
        String hash = KEY.stringToMD5(gameOrderId);
        if (TextUtils.isEmpty(hash)) {
            return false;
        }
        if (isReportedLocked(gameOrderId)) {
            return true;
        }
        JSONArray source = loadReportedLocked();
        JSONArray result = new JSONArray();
        int start = Math.max(0, source.length() - REPORTED_ORDER_LIMIT + 1);
        for (int i = start; i < source.length(); i++) {
            result.put(source.optString(i));
        }
        result.put(hash);
        boolean saved = preferences().edit()
                .putString(KEY_REPORTED, result.toString())
                .commit();
        flow(saved ? "REPORTED_HASH_SAVED" : "REPORTED_HASH_SAVE_FAILED",
                "orderKey=" + orderKey(gameOrderId) + " reportedCount=" + result.length());
        return saved;
    }

    /**
     * A corrupt stored value reads as an empty list, which makes every order look unreported.
     */
    private JSONArray loadReportedLocked() {
        try {
            return new JSONArray(preferences().getString(KEY_REPORTED, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * appContext must already be set; callers reach this only after initialize.
     */
    private SharedPreferences preferences() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * intValue truncates toward zero; a null or non-numeric price, or any exception, yields 0.
     */
    private int amountYuan(OrderInfo orderInfo) {
        try {
            return new BigDecimal(orderInfo.getGoodsPriceYuan()).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    private void flow(String event, String details) {
        MCLog.i(FLOW_TAG, "event=" + event + " " + safe(details, ""));
    }

    private String recordDetails(JSONObject record) {
        if (record == null) {
            return "record=null";
        }
        return "orderKey=" + orderKey(record.optString("gameOrderId"))
                + " tradeNo=" + maskedTradeNo(record.optString("sdkTradeNo"))
                + " state=" + safe(record.optString("state"), "empty")
                + " channel=" + safe(record.optString("paymentChannel"), "unknown")
                + " amountYuan=" + record.optInt("amountYuan")
                + " retry=" + record.optInt("retryCount")
                + " requestKey=" + requestKey(record.optString("reportRequestId"));
    }

    /**
     * Counts records by state. Records with an unknown or empty state count only toward
     * pendingCount.
     */
    private String queueSummary(JSONArray array) {
        int waitTradeNo = 0;
        int waitConfirm = 0;
        int paidWaitReport = 0;
        int reporting = 0;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.optJSONObject(i);
                if (record == null) {
                    continue;
                }
                String state = record.optString("state");
                if (STATE_WAIT_TRADE_NO.equals(state)) {
                    waitTradeNo++;
                } else if (STATE_WAIT_CONFIRM.equals(state)) {
                    waitConfirm++;
                } else if (STATE_PAID_WAIT_REPORT.equals(state)) {
                    paidWaitReport++;
                } else if (STATE_REPORTING.equals(state)) {
                    reporting++;
                }
            }
        }
        return "pendingCount=" + (array == null ? 0 : array.length())
                + " states={waitTradeNo=" + waitTradeNo
                + ",waitConfirm=" + waitConfirm
                + ",paidWaitReport=" + paidWaitReport
                + ",reporting=" + reporting + "}";
    }

    /**
     * Logs the first 8 characters of the hash, or a marker when the id is empty or hashing yields
     * nothing.
     */
    private String orderKey(String gameOrderId) {
        if (TextUtils.isEmpty(gameOrderId)) {
            return "empty";
        }
        String hash = KEY.stringToMD5(gameOrderId);
        if (TextUtils.isEmpty(hash)) {
            return "hash_error";
        }
        return hash.substring(0, Math.min(8, hash.length()));
    }

    private String maskedTradeNo(String tradeNo) {
        if (TextUtils.isEmpty(tradeNo)) {
            return "empty";
        }
        int keep = Math.min(6, tradeNo.length());
        return "***" + tradeNo.substring(tradeNo.length() - keep);
    }

    /**
     * Only the first 8 characters of a request id are logged.
     */
    private String requestKey(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return "empty";
        }
        return requestId.substring(0, Math.min(8, requestId.length()));
    }

    /**
     * Null and empty strings both map to the fallback.
     */
    private static String safe(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Exceptions from JSONObject.put are swallowed, so a failed put leaves the key as it was, with
     * no error.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
    }
}
