/*
 * These tests follow orders through the confirmed-purchase queue by reading its FLOW log, where
 * each line names a stage and the order's orderKey hash. They cover two paths: an unpaid order
 * that is checked again on a later start, and a report that fails while the endpoint is down and
 * is retried on a timer. Each test signs in during setup, and the billing flag is reset afterwards
 * so that a paid state does not carry over.
 */
package com.brinevio.lunacn;

import static com.brinevio.lunacn.Harness.FLOW;
import static com.brinevio.lunacn.Harness.awaitLog;
import static com.brinevio.lunacn.Harness.count;
import static com.brinevio.lunacn.Harness.idleFor;
import static com.brinevio.lunacn.Harness.orderKey;
import static com.brinevio.lunacn.Harness.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldatra.open.MCApiFactory;
import com.weldatra.paysdk.bean.JuliangPurchaseManager;
import com.weldatra.paysdk.http.process.WXPayResultProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseQueueTest {

    private MainActivity game;

    @Before
    public void start() throws Exception {
        game = Harness.launch();
        game.sdkInit();
        game.Login();
    }

    @After
    public void unpaid() {
        MCApiFactory.setBillingPaid(false);
    }

    @Test
    public void onlyAConfirmedOrderIsReportedOnceAndItsDuplicateDropped() throws Exception {
        String key = orderKey("order-verify");
        pay(game, "order-verify", 6f);
        assertEquals(1, count(FLOW, "TRADE_NO_ATTACHED " + key));
        String payLog = Harness.lastLog("MCApi");
        // The trade number is read as everything after "tradeNo=" in the last MCApi log line, so
        // that line must end with it.
        String tradeNo = payLog.substring(payLog.indexOf("tradeNo=") + "tradeNo=".length());

        // The next start checks the order with the pay server: not paid yet.
        Harness.launch().sdkInit();
        // A second launch and sdkInit stands for the next app start, which checks the kept order
        // with the pay server.
        awaitLog(FLOW, "VERIFY_NOT_PAID_RETAINED " + key);
        assertTrue(Harness.lastLog(FLOW).contains("state=WAIT_CONFIRM"));
        // While the order waits for confirmation, nothing may be sent for it.
        assertEquals(0, count(FLOW, "REPORT_SEND_START " + key));

        WXPayResultProgress.markPaid(tradeNo);
        // After the order is marked paid, 15 seconds of looper time pass so the scheduled recheck
        // runs.
        idleFor(15);
        awaitLog(FLOW, "VERIFY_SUCCESS_TO_REPORT_QUEUE " + key);
        awaitLog(FLOW, "REPORT_COMPLETED_AND_REMOVED " + key);

        assertTrue(JuliangPurchaseManager.getInstance()
                .enqueueConfirmedPurchase("gem_pack", "order-verify", "wxpay", 6));
        assertEquals(1, count(FLOW, "CONFIRMED_PURCHASE_DEDUPLICATED " + key));
        assertEquals(1, count(FLOW, "REPORT_SEND_START " + key));
    }

    @Test
    public void failedReportIsKeptAndRetriedAfter15sThen30s() throws Exception {
        String key = orderKey("order-retry");
        Harness.stopEndpoint();
        try {
            MCApiFactory.setBillingPaid(true);
            pay(game, "order-retry", 6f);
            awaitLog(FLOW, "REPORT_FAILED_RETAINED " + key);
            // The first failure schedules a retry after 15000 ms. After 14 seconds only the first
            // send has happened; one more second triggers the second send.
            awaitLog(FLOW, "RETRY_SCHEDULED state=PAID_WAIT_REPORT delayMs=15000");
            idleFor(14);
            assertEquals(1, count(FLOW, "REPORT_SEND_START " + key));
            idleFor(1);
            awaitLog(FLOW, "REPORT_FAILED_RETAINED " + key, 2);
            // The second failure doubles the delay to 30000 ms. The endpoint is back once this
            // runs out, so the third send succeeds and the total is 3.
            awaitLog(FLOW, "RETRY_SCHEDULED state=PAID_WAIT_REPORT delayMs=30000");
        } finally {
            Harness.restartEndpoint();
        }
        idleFor(30);
        awaitLog(FLOW, "REPORT_COMPLETED_AND_REMOVED " + key);
        assertEquals(3, count(FLOW, "REPORT_SEND_START " + key));
    }
}
