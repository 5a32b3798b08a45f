/*
 * These tests drive MainActivity the way the game does, through sign-in, logout, pay, role upload,
 * the back key, real-name results, permission results and activity results. Each test checks two
 * outputs: the JSON messages captured for the game through Harness.gameMessages, and MainActivity
 * log lines counted with Harness.count. Every test launches a fresh activity and calls sdkInit
 * before its own steps. Billing and age status are static fields on MCApiFactory and
 * AuthenticationResult, so the @After method resets them; without that, they would carry into
 * later tests in the same JVM.
 */
package com.brinevio.lunacn;

import static com.brinevio.lunacn.Harness.count;
import static com.brinevio.lunacn.Harness.gameMessages;
import static com.brinevio.lunacn.Harness.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.weldatra.open.AuthenticationResult;
import com.weldatra.open.MCApiFactory;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountSdkTest {

    private MainActivity game;

    @Before
    public void start() throws Exception {
        game = Harness.launch();
        game.sdkInit();
    }

    /**
     * Only MCApiFactory.setBillingPaid and AuthenticationResult.AgeStatus are changed by these
     * tests, so these are the only two values reset; the birthday set in adultRealNameIsLogged is
     * left as it is.
     */
    @After
    public void unpaidAndUnverified() {
        MCApiFactory.setBillingPaid(false);
        AuthenticationResult.AgeStatus = 0;
    }

    @Test
    public void signInKeepsAccountWithFreshTokensAndRegistersOnce() throws Exception {
        game.Login();
        game.Login();
        List<JSONObject> logins = gameMessages("OnLoginResult");
        String account = logins.get(0).getString("accountNo");
        // A second sign-in must report the same accountNo but a new token. The registration log
        // must appear once across both sign-ins, so it happens only on the first sign-in.
        assertEquals(account, logins.get(1).getString("accountNo"));
        assertNotEquals(logins.get(0).getString("token"), logins.get(1).getString("token"));
        assertEquals(1, count("MainActivity", "UpdateRegist"));

        pay(game, "order-extra", 6f);
        // The pay log must carry the signed-in accountNo in its extra parameter, which ties the
        // order to the account from the first sign-in.
        assertEquals(1, count("MainActivity", "extra_param=account=" + account));
    }

    @Test
    public void logoutTellsGameOnlyWhenSignedIn() throws Exception {
        game.Login();
        game.Logout();
        game.Logout();
        // The first Logout, made while signed in, sends one OnLogoutResult. The second, made while
        // signed out, sends nothing and logs the logout-failure text once.
        assertEquals(1, gameMessages("OnLogoutResult").size());
        assertEquals(1, count("MainActivity", "注销失败"));
    }

    @Test
    public void payAnswersFailureCancelledOrSuccess() throws Exception {
        game.Logout();
        pay(game, "order-signed-out", 6f);
        game.Login();
        pay(game, "order-unpaid", 6f);
        MCApiFactory.setBillingPaid(true);
        pay(game, "order-paid", 6f);

        // Results are read by index, which relies on gameMessages returning them oldest first. The
        // three results are: signed out gives success=false with errorCode "-1"; signed in but
        // unpaid gives USER_CANCELLED; paid gives success with no errorCode key, because the
        // bridge leaves out null values.
        List<JSONObject> results = gameMessages("OnPayResult");
        assertFalse(results.get(0).getBoolean("success"));
        assertEquals("-1", results.get(0).getString("errorCode"));
        assertEquals("USER_CANCELLED", results.get(1).getString("errorCode"));
        assertTrue(results.get(2).getBoolean("success"));
        assertFalse(results.get(2).has("errorCode"));
    }

    @Test
    public void payRoundsPriceToNearestFen() {
        game.Login();
        pay(game, "order-9.9", 9.9f);
        pay(game, "order-6", 6f);
        // The float 9.9f is slightly below 9.9 (9.8999996…), so 9.9f × 100 is about 989.99996.
        // Truncating would log 989; the expected 990 shows the amount is rounded to the nearest
        // fen. 6f gives exactly 600.
        assertEquals(1, count("MainActivity", "payPrice(분 단위)=990"));
        assertEquals(1, count("MainActivity", "payPrice(분 단위)=600"));
    }

    @Test
    public void roleUploadSucceedsOnlyWhenSignedIn() {
        game.Login();
        game.RoleInfo("10001", "Luna", "12", "s1", "Server 1", "3400");
        game.Logout();
        game.RoleInfo("10001", "Luna", "12", "s1", "Server 1", "3400");
        // Each upload state is expected once: the success text from the signed-in call and the
        // failure text from the call made after Logout.
        assertEquals(1, count("MainActivity", "上传角色成功"));
        assertEquals(1, count("MainActivity", "上传角色失败"));
    }

    @Test
    public void exitDialogStayButtonKeepsGameOpen() {
        // BACK must return false and open the exit dialog instead of closing the activity at once.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's click handling may be posted to the main looper, so the looper is idled
        // before checking that the activity is not finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.isFinishing());
    }

    @Test
    public void adultRealNameIsLogged() {
        game.Login();
        // With AgeStatus left at 0, sign-in logs no adult line. The age fields are read at
        // sign-in, so they must be set before the second Login.
        assertEquals(0, count("MainActivity", "已满18周岁"));
        AuthenticationResult.AgeStatus = 2;
        AuthenticationResult.UserBirthday = "2000-01-02";
        game.Login();
        assertEquals(1, count("MainActivity", "该玩家生日为：2000-01-02"));
    }

    @Test
    public void grantedPhoneStateLogsDeviceNumber() {
        // The launched activity must already have asked for a permission with request code 1. Only
        // code 1 combined with GRANTED logs the device number; a denial, or a grant under code 2,
        // logs nothing.
        assertEquals(1, shadowOf(game).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        game.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        game.onRequestPermissionsResult(2, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, count("MainActivity", "IMEI码"));
        game.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, count("MainActivity", "IMEI码"));
        // No assertion follows, so this call only has to complete without throwing.
        game.sdkUtils();
    }

    @Test
    public void activityResultGoesToScreenshotUtils() {
        game.onActivityResult(7, Activity.RESULT_OK, null);
        // -1 is the value of Activity.RESULT_OK, so the forwarded log line must show both codes
        // exactly as they were passed.
        assertEquals(1, count("ScreenshotUtils", "requestCode=7 resultCode=-1"));
    }
}
