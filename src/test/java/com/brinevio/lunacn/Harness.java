/*
 * Holds the shared static helpers for the tests and the example. launch starts one
 * ConvertEndpointServer the first time it is called and keeps it for the rest of the JVM, then
 * builds MainActivity through Robolectric's full setup lifecycle. The log helpers read ShadowLog
 * by tag; gameMessages parses UnityPlayer lines of the form "NativePlatform.<method> <json>".
 * awaitLog and idleFor drive the main looper, so posted and delayed work runs during a test.
 */
package com.brinevio.lunacn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldatra.paysdk.bean.JuliangPurchaseManager;
import com.weldatra.paysdk.http.KEY;

import endpoint.ConvertEndpointServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests and the example share: the endpoint stand-in (one per JVM), the launched
 * activity, and what reached the game and the logs.
 */
final class Harness {

    /**
     * FLOW is the tag under which the purchase queue logs each stage of an order.
     */
    static final String FLOW = JuliangPurchaseManager.FLOW_TAG;

    /**
     * Stays null until the first launch; after that it keeps the running server, or the stopped
     * one, whose port restartEndpoint reuses.
     */
    private static ConvertEndpointServer endpoint;

    private Harness() {
    }

    static MainActivity launch() throws IOException {
        if (endpoint == null) {
            // Port 0 lets the operating system choose a free port.
            endpoint = ConvertEndpointServer.start(0);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The endpoint refuses connections until restartEndpoint. */
    static void stopEndpoint() {
        endpoint.stop();
    }

    static void restartEndpoint() throws IOException {
        // The server restarts on the port it used before, so clients that already have its address
        // can reach it again.
        endpoint = ConvertEndpointServer.start(endpoint.port());
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String lastLog(String tag) {
        List<String> messages = logs(tag);
        // Throws IndexOutOfBoundsException when the tag has logged nothing.
        return messages.get(messages.size() - 1);
    }

    static int count(String tag, String part) {
        int count = 0;
        for (String message : logs(tag)) {
            // This is a substring match that counts messages, not occurrences: a message
            // containing the part twice still counts as 1.
            if (message.contains(part)) {
                count++;
            }
        }
        return count;
    }

    /** The messages the game got for one method, such as OnLoginResult, oldest first. */
    static List<JSONObject> gameMessages(String method) throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        String prefix = "NativePlatform." + method + " ";
        for (String message : logs("UnityPlayer")) {
            if (message.startsWith(prefix)) {
                // The rest of the line after the prefix must be valid JSON, otherwise
                // JSONException escapes to the test. The trailing space in the prefix keeps, for
                // example, OnPayResult from matching a longer method name.
                messages.add(new JSONObject(message.substring(prefix.length())));
            }
        }
        return messages;
    }

    /** Runs the main looper until the tag has logged the part `times` times; other threads answer meanwhile. */
    static void awaitLog(String tag, String part, int times) throws InterruptedException {
        // The wait is capped at 10 real seconds; reaching the cap fails the test and shows every
        // message logged under the tag.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        // Waits for at least the given number of matches, so extra matches also end the wait.
        while (count(tag, part) < times) {
            if (System.nanoTime() > end) {
                fail(tag + " did not log " + part + " " + times + " times: " + logs(tag));
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Idling runs the callbacks posted to the main looper, and the short sleep gives
            // worker threads, such as the conversion POST, time to answer.
            Thread.sleep(10);
        }
    }

    static void awaitLog(String tag, String part) throws InterruptedException {
        awaitLog(tag, part, 1);
    }

    /** Lets time pass on the main looper, running what comes due. */
    static void idleFor(int seconds) {
        // Moves the main looper's clock forward, so delayed retries and rechecks run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** How the queue's flow log names an order. */
    static String orderKey(String order) {
        // The key is the first 8 hex characters of the MD5 of the order id, which must match how
        // the queue writes orders in its FLOW log.
        return "orderKey=" + KEY.stringToMD5(order).substring(0, 8);
    }

    static void pay(MainActivity game, String order, float yuan) {
        // Product, server and role values are fixed for every test; only the order id and the
        // price in yuan change.
        game.Pay("gem_pack", "gems", yuan, "Server 1", "s1", "Luna", "10001", "12", order);
    }
}
