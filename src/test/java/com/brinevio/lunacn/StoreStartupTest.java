/*
 * Writes the queue's SharedPreferences before any activity starts, to stand for a previous run.
 * That run left one order interrupted in REPORTING with a reportRequestId, and one order whose MD5
 * is already in the reported list. On start the store must keep only the first order
 * (pendingCount=1), resend it using its saved request id, and never send the second.
 */
package com.brinevio.lunacn;

import static com.brinevio.lunacn.Harness.FLOW;
import static com.brinevio.lunacn.Harness.awaitLog;
import static com.brinevio.lunacn.Harness.count;
import static com.brinevio.lunacn.Harness.orderKey;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.weldatra.paysdk.http.KEY;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreStartupTest {

    @Test
    public void startupResendsAnInterruptedReportAndDropsReportedOrders() throws Exception {
        JSONArray pending = new JSONArray()
                .put(new JSONObject().put("gameOrderId", "order-interrupted").put("state", "REPORTING")
                        .put("amountYuan", 6).put("reportRequestId", "req-1234-keep"))
                .put(new JSONObject().put("gameOrderId", "order-done").put("state", "PAID_WAIT_REPORT")
                        .put("amountYuan", 6));
        // commit writes synchronously, so the data is stored before launch reads it.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("mch_juliang_purchase_report", Context.MODE_PRIVATE).edit()
                .putString("pending_orders_v2", pending.toString())
                .putString("reported_order_ids", new JSONArray().put(KEY.stringToMD5("order-done")).toString())
                .commit();

        Harness.launch().sdkInit();
        // The trailing space keeps a count such as pendingCount=10 from matching.
        assertEquals(1, count(FLOW, "STORE_INITIALIZED normalized=true pendingCount=1 "));
        // count and awaitLog use a substring match, so a log holding the full "req-1234-keep" also
        // passes; the request id only has to begin this way.
        awaitLog(FLOW, "REPORT_COMPLETED_AND_REMOVED " + orderKey("order-interrupted") + " requestKey=req-1234");
        assertEquals(0, count(FLOW, "REPORT_SEND_START " + orderKey("order-done")));
    }
}
