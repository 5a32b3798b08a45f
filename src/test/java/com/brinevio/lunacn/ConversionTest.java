/*
 * These tests cover conversion events. ReportCustomEvent and the purchase events reach
 * ConvertReportHelper, which POSTs each one on a worker thread to the ConvertEndpointServer
 * started by Harness. The lifecycle callback set by MainActivity logs the answer, counts
 * active_pay acknowledgements, and passes results to the purchase queue's FLOW log. Because
 * answers arrive on another thread, the tests wait with awaitLog instead of checking right away.
 * Setup drains both active_pay counters, so each test counts from zero.
 */
package com.brinevio.lunacn;

import static com.brinevio.lunacn.Harness.FLOW;
import static com.brinevio.lunacn.Harness.awaitLog;
import static com.brinevio.lunacn.Harness.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    private MainActivity game;

    @Before
    public void start() throws Exception {
        game = Harness.launch();
        game.sdkInit();
        game.DrainActivePayAckSuccess();
        game.DrainActivePayAckFail();
    }

    @Test
    public void acknowledgedActivePayIsCountedOnceThenDrained() throws Exception {
        game.ReportCustomEvent("active_pay", "{\"amount\":6}");
        // The acknowledgement is logged only after the worker thread's POST returns, so the test
        // must wait for it before draining.
        awaitLog("MainActivity", "ack success event=active_pay");
        // A drain returns the count and resets it, so a second drain gives 0.
        assertEquals(1, game.DrainActivePayAckSuccess());
        assertEquals(0, game.DrainActivePayAckSuccess());
        assertEquals(0, game.DrainActivePayAckFail());
    }

    @Test
    public void refusedActivePayIsCountedAsFailure() throws Exception {
        // With the endpoint stopped, the POST cannot connect, the response code stays -1, and the
        // callback hears onEventSendFailure. The finally block restarts the endpoint on the same
        // port so that later tests can still reach it.
        Harness.stopEndpoint();
        try {
            game.ReportCustomEvent("active_pay", "");
            awaitLog("MainActivity", "ack FAIL event=active_pay");
        } finally {
            Harness.restartEndpoint();
        }
        assertEquals(1, game.DrainActivePayAckFail());
        assertEquals(0, game.DrainActivePayAckSuccess());
    }

    @Test
    public void malformedParamsSendNothing() {
        game.ReportCustomEvent("level_up", "{broken");
        // Params that fail to parse are only logged, and no event is sent.
        assertEquals(1, count("MainActivity", "level_up JSON parse failed"));
        assertEquals(0, count("MainActivity", "level_up sent"));
    }

    @Test
    public void oegCallbackReplacesAnotherAndHandsOnToTheQueue() throws Exception {
        BDConvertConfig config = BDConvert.INSTANCE.getConfig();
        BDConvertLifecycleCallback before = config.getLifecycleCallback();
        game.ReportCustomEvent("tutorial_done", null);
        // ReportCustomEvent installs a new lifecycle callback in place of the one already set, and
        // enables OAID and play session on the same config.
        assertNotSame(before, config.getLifecycleCallback());
        assertTrue(config.getEnableOAID() && config.getPlaySessionEnable());
        awaitLog("MainActivity", "ack success event=tutorial_done");
        // The new callback must also pass the acknowledgement to the purchase queue, which logs it
        // under FLOW.
        awaitLog(FLOW, "result=success eventName=tutorial_done");
    }

    @Test
    public void packedChannelReachesSignInOrStaysEmpty() {
        System.setProperty("hume.channel", "jl_42");
        try {
            // The channel is read when initBDConvertSDK runs, so it is called again once the
            // property is cleared. The finally block keeps the property from leaking into other
            // tests.
            game.initBDConvertSDK();
            game.Login();
        } finally {
            System.clearProperty("hume.channel");
        }
        game.initBDConvertSDK();
        game.Login();
        assertEquals(1, count("MCApi", "juliangId=jl_42"));
        // After the property is cleared, the last sign-in log ends with an empty juliangId.
        assertTrue(Harness.lastLog("MCApi").endsWith("juliangId="));
    }

    @Test
    public void requiredAndPurchaseEventsReachTheEndpoint() throws Exception {
        game.FireRequiredEventsDiag();
        game.PaySuccessBack("gem_pack", "gems", "order-1", "", 6f);
        awaitLog(FLOW, "result=success eventName=launch");
        awaitLog(FLOW, "result=success eventName=register");
        // The purchase event must be acknowledged twice across FireRequiredEventsDiag and
        // PaySuccessBack.
        awaitLog(FLOW, "result=success eventName=purchase", 2);
    }
}
