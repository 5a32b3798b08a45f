/*
 * Plays one full game session against a single MainActivity and prints every log line as it
 * happens, because ShadowLog.stream is set to System.out before launch. The conversion SDK is set
 * up with sdkInit and initBDConvertSDK before Login, and pay and events follow. The test has no
 * assertions of its own: it fails only if an awaitLog wait runs out. At the end it prints the
 * UnityPlayer log lines, which are the messages the game received.
 */
package com.brinevio.lunacn;

import static com.brinevio.lunacn.Harness.awaitLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's part against MainActivity under Robolectric, in a game's order, with
 * the conversion endpoint stand-in running. Every log line goes to standard output; the endpoint
 * prints what it gets. Run it by name: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity game = Harness.launch();
        game.sdkInit();
        game.initBDConvertSDK();
        game.Login();
        game.RoleInfo("10001", "Luna", "12", "s1", "Server 1", "3400");
        // The order id includes the current time, so each run uses a new order.
        Harness.pay(game, "order-" + System.currentTimeMillis(), 6f);
        game.ReportCustomEvent("active_pay", "{\"amount\":6}");
        awaitLog("MainActivity", "event=active_pay logid=");
        game.FireRequiredEventsDiag();
        awaitLog(Harness.FLOW, "result=success eventName=purchase");
        game.Logout();

        System.out.println("\nWhat reached the game:");
        for (String message : Harness.logs("UnityPlayer")) {
            System.out.println("  " + message);
        }
    }
}
