/*
 * Every native result leaves through send, and the three public senders differ only in the handler
 * name and in which keys they pair with their arguments. For example, sendLoginResult(false, null,
 * null, "E1", "bad", null) sends {"success":false,"errorCode":"E1","errorMessage":"bad"} to
 * OnLoginResult. The class keeps no state and has a private constructor, so it is only ever used
 * through its static methods.
 */
package com.brinevio.nativeplatform;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands native results to the game. Each result is one JSON message sent through
 * UnityPlayer.UnitySendMessage to the game's NativePlatform object. A null value leaves its key out.
 */
public final class NativePlatformBridge {

    private static final String TAG = "NativePlatformBridge";

    private static final String GAME_OBJECT = "NativePlatform";

    private NativePlatformBridge() {
    }

    public static void sendLoginResult(boolean success, String accountNo, String token,
                                       String errorCode, String errorMessage, String extra) {
        send("OnLoginResult", "success", success, "accountNo", accountNo, "token", token,
                "errorCode", errorCode, "errorMessage", errorMessage, "extra", extra);
    }

    public static void sendLogoutResult() {
        // Logout has no failure case here: the message only ever carries success=true and no error
        // keys.
        send("OnLogoutResult", "success", true);
    }

    public static void sendPayResult(boolean success, String orderId, String transactionId,
                                     String productId, String errorCode, String errorMessage,
                                     String extra) {
        send("OnPayResult", "success", success, "orderId", orderId, "transactionId", transactionId,
                "productId", productId, "errorCode", errorCode, "errorMessage", errorMessage,
                "extra", extra);
    }

    /**
     * Takes the message's keys and values in pairs.
     */
    private static void send(String method, Object... keysAndValues) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Entries at even indexes must be String keys, and the array must have an even
                // length. With org.json, putting a null value removes the key, so null arguments
                // never appear as JSON null.
                message.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A build failure is only logged, so the game still gets a message holding the keys
            // put before the failure.
            Log.e(TAG, method + " message build failed", e);
        }
        // This line runs whether or not building succeeded, so every call sends exactly one
        // message to the game.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message.toString());
    }
}
