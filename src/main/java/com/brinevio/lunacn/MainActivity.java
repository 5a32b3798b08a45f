/*
 * Connects a Unity game to a channel SDK for login, logout, payment, role upload, real-name checks
 * and the exit dialog, and to a conversion SDK that receives launch, register, purchase and custom
 * events. Game-facing methods build the SDK requests, and the SDK callbacks send their results
 * back to Unity through NativePlatformBridge. onCreate fills the static activity and context
 * fields, which later calls rely on. sdkInit must run before login, pay and logout so the logout
 * and real-name callbacks are registered, and initBDConvertSDK must run before Login and
 * FireRequiredEventsDiag so curChannel holds the channel. The lifecycle callback counts
 * "active_pay" acknowledgements in shared counters, and the game reads and resets them through the
 * Drain methods.
 */
package com.brinevio.lunacn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.bytedance.hume.readapk.HumeSDK;
import com.weldatra.open.AuthenticationResult;
import com.weldatra.open.GPExitResult;
import com.weldatra.open.GPUserResult;
import com.weldatra.open.IGPExitObsv;
import com.weldatra.open.IGPUserObsv;
import com.weldatra.open.LogoutCallback;
import com.weldatra.open.MCApiFactory;
import com.weldatra.open.MCUtilsFactory;
import com.weldatra.open.OrderInfo;
import com.weldatra.open.PayCallback;
import com.weldatra.open.RealNameAuthenticationCallback;
import com.weldatra.open.RoleInfo;
import com.weldatra.open.UploadRoleCallBack;
import com.weldatra.paysdk.bean.ChannelAndGameInfo;
import com.weldatra.paysdk.bean.JuliangPurchaseManager;
import com.weldatra.paysdk.utils.ScreenshotUtils;
import com.brinevio.nativeplatform.NativePlatformBridge;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    private static final String TAG = "MainActivity";

    /**
     * Set from each successful login result and copied into every order that Pay builds; it stays
     * null until the first successful login.
     */
    private String extra_param;
    Boolean anInt = false;
    /**
     * Static so that callbacks and static helpers can reach the activity; it is null until
     * onCreate has run.
     */
    private static Activity activity;
    private static Context context;
    /**
     * Stays empty until getChannel runs, and getChannel also turns a null or failed lookup into an
     * empty string, so Login and the register event always get a non-null value once it has run.
     */
    private static String curChannel = "";

    // region BD OEG ack counter
    private static final AtomicInteger sActivePayAckSuccess = new AtomicInteger(0);
    private static final AtomicInteger sActivePayAckFail = new AtomicInteger(0);

    /**
     * Each event goes first to the purchase manager's callback and is then logged, so that
     * callback stays informed even though this object is the one set on the config; a throw from
     * downstream is caught so logging and counting still happen.
     */
    private static final BDConvertLifecycleCallback sOegLifecycleCallback = new BDConvertLifecycleCallback() {
        @Override
        public void onInitSuccess() {
            // Looked up on every event rather than cached, so a callback installed after
            // registration is still reached; a null result skips forwarding.
            BDConvertLifecycleCallback downstream = managerCallback();
            if (downstream != null) {
                try { downstream.onInitSuccess(); }
                catch (Throwable t) { android.util.Log.w(TAG, "[OEG] chain onInitSuccess", t); }
            }
            android.util.Log.i(TAG, "[OEG] convert init success");
        }

        @Override
        public void onInitFailure(int code, Throwable e) {
            BDConvertLifecycleCallback downstream = managerCallback();
            if (downstream != null) {
                try { downstream.onInitFailure(code, e); }
                catch (Throwable t) { android.util.Log.w(TAG, "[OEG] chain onInitFailure", t); }
            }
            android.util.Log.w(TAG, "[OEG] convert init failure code=" + code, e);
        }

        @Override
        public void onEventSendSuccess(String event, String logId) {
            BDConvertLifecycleCallback downstream = managerCallback();
            if (downstream != null) {
                try { downstream.onEventSendSuccess(event, logId); }
                catch (Throwable t) { android.util.Log.w(TAG, "[OEG] chain onEventSendSuccess", t); }
            }
            android.util.Log.i(TAG, "[OEG] convert ack success event=" + event + " logid=" + logId);
            // Only "active_pay" acknowledgements are counted; for example, two successes and one
            // failure before a drain give 2 and 1.
            if ("active_pay".equals(event)) {
                sActivePayAckSuccess.incrementAndGet();
            }
        }

        @Override
        public void onEventSendFailure(String event, int code, String msg, Throwable e) {
            BDConvertLifecycleCallback downstream = managerCallback();
            if (downstream != null) {
                try { downstream.onEventSendFailure(event, code, msg, e); }
                catch (Throwable t) { android.util.Log.w(TAG, "[OEG] chain onEventSendFailure", t); }
            }
            android.util.Log.w(TAG, "[OEG] convert ack FAIL event=" + event + " code=" + code + " msg=" + msg, e);
            if ("active_pay".equals(event)) {
                sActivePayAckFail.incrementAndGet();
            }
        }

        @Override
        public void onOtherError(int code, Throwable e) {
            BDConvertLifecycleCallback downstream = managerCallback();
            if (downstream != null) {
                try { downstream.onOtherError(code, e); }
                catch (Throwable t) { android.util.Log.w(TAG, "[OEG] chain onOtherError", t); }
            }
            android.util.Log.w(TAG, "[OEG] convert other error code=" + code, e);
        }
    };
    // endregion BD OEG ack counter

    /**
     * 登陆回调
     */
    private IGPUserObsv loginCallback = new IGPUserObsv() {

        @Override
        public void onFinish(GPUserResult userResult) {
            // Only -1 (failure) and 1 (success) are handled; any other code sends nothing to
            // Unity, so the game gets no login result for it.
            int code = userResult.getmErrCode();

            switch (code) {
                case -1: {
                    // 登录失败回调
                    MCApiFactory.getMCApi().stopFloating(activity);
                    NativePlatformBridge.sendLoginResult(
                            false, null, null,
                            "USER_RESULT_LOGIN_FAIL", "login failed", null);
                    break;
                }
                case 1: {
                    // 登录成功回调
                    String accountNo = userResult.getAccountNo();
                    String token = userResult.getToken();
                    // Kept for later Pay calls, which put it into the order.
                    extra_param = userResult.getExtra_param();

                    NativePlatformBridge.sendLoginResult(
                            true, accountNo, token, null, null, null);

                    // A registration flag of 1 is only logged together with the channel; nothing
                    // extra is reported.
                    if (userResult.getRegistStare() == 1) {
                        Log.w(TAG, "UpdateRegist" + curChannel);
                    }
                    break;
                }
                default:
            }

        }
    };

    /**
     * sdk注销回调
     */
    private LogoutCallback logoutCallback = new LogoutCallback() {

        @Override
        public void logoutResult(String opCode) {
            // An empty opCode returns without reporting success or failure to Unity.
            if (TextUtils.isEmpty(opCode)) {
                return;
            }
            // Only "1" counts as success, which tells Unity the user logged out; any other value
            // is only logged.
            if ("1".equals(opCode)) {

                MCApiFactory.getMCApi().stopFloating(activity);
                NativePlatformBridge.sendLogoutResult();
            } else {
                Log.e(TAG, "sdk注销回调：注销失败");
            }
        }
    };

    /**
     * 上传角色回调
     */
    private UploadRoleCallBack uploadRoleCallBack = new UploadRoleCallBack() {
        @Override
        public void onUploadComplete(String code) {
            // The upload outcome is only logged; Unity is not told either way.
            if ("1".equals(code)) {
                Log.i(TAG, "sdk上传角色回调：上传角色成功");
            } else {
                Log.e(TAG, "sdk上传角色回调：上传角色失败");
            }
        }
    };

    /**
     * 支付回调：空值视为取消支付，"0" 为成功，其余为失败
     */
    private PayCallback payCallback = new PayCallback() {
        @Override
        public void callback(String errorcode) {
            Log.i(TAG, "[payCallback] ENTER errorcode raw=[" + errorcode + "] isEmpty=" + TextUtils.isEmpty(errorcode));

            // The empty check comes first, so null or "" is reported as a cancellation rather than
            // a failure.
            if (TextUtils.isEmpty(errorcode)) {
                Log.i(TAG, "[payCallback] → USER_CANCELLED (empty errorcode)");
                NativePlatformBridge.sendPayResult(false, null, null, null,
                        "USER_CANCELLED", "user cancelled", null);
                return;
            }

            // Any non-empty value other than "0" is a failure and is passed through as the error
            // code; for example "-1" reaches Unity with error code "-1" and a null message.
            boolean success = "0".equals(errorcode);

            if (success) {
                Log.i(TAG, "[payCallback] → SUCCESS (errorcode=\"0\") — server-push delivery 대기");
            } else {
                Log.e(TAG, "[payCallback] → FAIL errorcode=" + errorcode);
            }

            // Only the success flag and error code are sent; the order fields stay null in both
            // cases.
            NativePlatformBridge.sendPayResult(success, null, null, null,
                    success ? null : errorcode, null, null);
        }
    };

    /**
     * 实名认证回调
     */
    private RealNameAuthenticationCallback authenticationCallback = new RealNameAuthenticationCallback() {
        @Override
        public void authenticationResult(AuthenticationResult authenticationResult) {
            // Reads the static fields of AuthenticationResult, not the passed instance; only
            // status 2 is acted on (logged), and other statuses produce nothing.
            int age = AuthenticationResult.AgeStatus;
            String birthday = AuthenticationResult.UserBirthday;

            if (age == 2) {
                Log.i(TAG, "sdk实名认证回调：成功在sdk内进行了实名认证，且已满18周岁，现在游戏可以对该玩家解除相关防沉迷限制,该玩家生日为：" + birthday);
            }
        }
    };

    

    /**
     * 退出回调
     */
    private IGPExitObsv mExitObsv = new IGPExitObsv() {

        @Override
        public void onExitFinish(GPExitResult result) {
            // Only result code -2 closes the game, by finishing the activity and ending the
            // process; any other code leaves the game running.
            if (result.mResultCode == -2) {
                MCApiFactory.getMCApi().stopFloating(activity);

                MainActivity.this.finish();
                System.exit(0);
            }

        }
    };

    /**
     * Stores the static references before any SDK call can use them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
    }
 
    /**
     * Registers the logout and real-name callbacks once, right after init; the login, pay and exit
     * callbacks are passed with each call instead.
     */
    public void sdkInit() {
        //渠道初始化 + 注销回调初始化 + 实名认证回调初始化
        MCApiFactory.getMCApi().init(this, true);

        MCApiFactory.getMCApi().initLogoutCallback(logoutCallback);

        MCApiFactory.getMCApi().initRealNameAuthenticationCallback(authenticationCallback);
    }

    /**
     * 登录
     */
    public void Login() {
        // Puts the cached channel into the channel singleton before login starts; a failure here
        // is only logged and login still goes ahead.
        try {
            ChannelAndGameInfo info = ChannelAndGameInfo.getInstance();
            info.setjuliangId(curChannel != null ? curChannel : "");
        } catch (Throwable t) {
            android.util.Log.w(TAG, "setjuliangId restore failed", t);
        }
        // Uses Unity's current activity rather than the static field, and the result arrives in
        // loginCallback.
        MCApiFactory.getMCApi().startlogin(UnityPlayer.currentActivity, loginCallback);
    }

    /**
     * 注销登录
     */
    public void Logout() {

        // The outcome arrives through the logoutCallback registered in sdkInit.
        MCApiFactory.getMCApi().loginout(UnityPlayer.currentActivity);
    }

	
    /**
     * curChannel 캐시만 채운다.
     */
    public void initBDConvertSDK() {
        // Fills only the channel cache; the conversion callback is registered later, on the first
        // custom event.
        getChannel();
    }

    /** JuliangPurchaseManager 에 설치된 다운스트림 lifecycle callback. OEG chain 에서 호출. */
    private static BDConvertLifecycleCallback managerCallback() {
        // Any Throwable while getting the manager becomes null, so the chain just skips
        // forwarding.
        try {
            return JuliangPurchaseManager.getInstance().getLifecycleCallback();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * BDAds config 에 OEG lifecycle callback 등록 (OAID / play session 도 켬).
     */
    private static void ensureOegLifecycleCallback() {
        // Safe to call repeatedly: each setting changes only when it is off, and the callback is
        // set only when a different one is installed, so the registration log appears once. A null
        // config returns quietly, and the event is still sent.
        try {
            BDConvertConfig config = BDConvert.INSTANCE.getConfig();
            if (config == null) {
                return;
            }
            if (!config.getEnableOAID()) {
                config.setEnableOAID(true);
            }
            if (!config.getPlaySessionEnable()) {
                config.setPlaySessionEnable(true);
            }
            if (config.getLifecycleCallback() != sOegLifecycleCallback) {
                config.setLifecycleCallback(sOegLifecycleCallback);
                android.util.Log.i(TAG, "[OEG] lifecycle callback registered");
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "[OEG] lifecycle callback register failed", t);
        }
    }

    // region BD OEG ack consumer
    public int DrainActivePayAckSuccess() {
        // getAndSet(0) reads and clears in one step, so three acknowledgements followed by two
        // drains return 3 and then 0.
        return sActivePayAckSuccess.getAndSet(0);
    }

    public int DrainActivePayAckFail() {
        return sActivePayAckFail.getAndSet(0);
    }
    // endregion BD OEG ack consumer

    // region BD OEG explicit event API
    /**
     * 임의의 이벤트를 OEG 로 송신.
     *
     * @param event 이벤트 명 (문자열)
     * @param paramsJson event params — JSON 문자열. null/"" 이면 빈 객체로 송신.
     */
    public void ReportCustomEvent(String event, String paramsJson) {
        try {
            // Done before sending so that the acknowledgement for this event reaches the counting
            // callback.
            ensureOegLifecycleCallback();
            // Null or empty params become {}; malformed JSON throws JSONException, is logged, and
            // the event is not sent.
            JSONObject params = (paramsJson == null || paramsJson.isEmpty())
                    ? new JSONObject()
                    : new JSONObject(paramsJson);
            ConvertReportHelper.onEventV3(event, params);
            android.util.Log.i(TAG, "[OEG] " + event + " sent");
        } catch (JSONException je) {
            android.util.Log.e(TAG, "[OEG] " + event + " JSON parse failed: " + paramsJson, je);
        } catch (Exception e) {
            android.util.Log.e(TAG, "[OEG] " + event + " SDK call failed", e);
        }
    }

    /**
     * launch / register / purchase 이벤트 직접 송신 (진단용).
     */
    public void FireRequiredEventsDiag() {
        // 1. launch
        try {
            // Each of the three events has its own try, so one failing does not stop the others;
            // context is null if onCreate has not run.
            BDConvert.INSTANCE.sendLaunchEvent(context);
            android.util.Log.i(TAG, "[OEG] launch (sendLaunchEvent) sent");
        } catch (Exception e) {
            android.util.Log.e(TAG, "[OEG] launch failed", e);
        }

        // 2. register
        try {
            // Sends an empty channel if initBDConvertSDK was never called.
            ConvertReportHelper.onEventRegister(curChannel, true);
            android.util.Log.i(TAG, "[OEG] register (onEventRegister) sent");
        } catch (Exception e) {
            android.util.Log.e(TAG, "[OEG] register failed", e);
        }

        // 3. purchase — currencyAmount 단위 = 元
        try {
            // The timestamp in the content ID makes each diagnostic purchase distinct.
            ConvertReportHelper.onEventPurchase(
                    "Store",                              // contentType
                    "diag",                               // contentName
                    "diag_" + System.currentTimeMillis(), // contentID
                    1,                                    // quantity
                    "app",                                // contentPage
                    "CNY",                                // currencyType
                    true,                                 // success
                    6                                     // currencyAmount — 6元
            );
            android.util.Log.i(TAG, "[OEG] purchase (onEventPurchase) sent (6元, currencyAmount 단위=元)");
        } catch (Exception e) {
            android.util.Log.e(TAG, "[OEG] purchase failed", e);
        }
    }
    // endregion BD OEG explicit event API

    private void getChannel() {
        try {
            // A null result is replaced just below, after being logged.
            curChannel = HumeSDK.getChannel(activity);
            Log.w(TAG, "HumeSDK getChannel = " + curChannel);
            if (curChannel == null) {
                curChannel = "";
            }
        } catch (Exception e) {
            Log.w(TAG, "HumeSDK exception = " + e);
            curChannel = "";
        }
    }

    // 支付成功上报
    public void PaySuccessBack(String productName,
                               String productDesc,
                               String extendInfo,
                               String couponer,
                               float realPrice) {

        // Always reports a successful purchase, rounded to whole yuan; 6.49 gives 6 and 6.5 gives
        // 7. The caller has to invoke it, because payCallback does not.
        ConvertReportHelper.onEventPurchase(
                productName,             // contentType
                productDesc,             // contentName
                extendInfo,              // contentID
                1,                       // quantity
                "app",                   // contentPage
                "CNY",                   // currencyType
                true,                    // success
                Math.round(realPrice));  // currencyAmount — 元 단위
    }


    /**
     * 支付接口
     */

    public void Pay(String productName, String productDesc, float realPrice, String serverName,
                    String
                            serverId, String roleName, String roleID,
                    String roleLevel, String extendInfo) {
        Log.i(TAG, "[Pay] ENTER productName=" + productName);
        Log.i(TAG, "[Pay]   productDesc=" + productDesc);
        Log.i(TAG, "[Pay]   realPrice=" + realPrice);
        Log.i(TAG, "[Pay]   serverName=" + serverName + " serverId=" + serverId);
        Log.i(TAG, "[Pay]   roleName=" + roleName + " roleID=" + roleID + " roleLevel=" + roleLevel);
        Log.i(TAG, "[Pay]   extra_param=" + extra_param);
        Log.i(TAG, "[Pay]   extendInfo=" + extendInfo);

        // The SDK order amount is in fen while realPrice is in yuan, so realPrice 6.0 gives
        // payPrice 600, rounded to the nearest fen (9.9 gives 990). PaySuccessBack and
        // FireRequiredEventsDiag report yuan to the conversion SDK instead.
        int payPrice = Math.round(realPrice * 100);
        Log.i(TAG, "[Pay]   computed payPrice(분 단위)=" + payPrice);

        // extra_param comes from the last successful login and is null if none has happened.
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setProductName(productName);
        orderInfo.setProductDesc(productDesc);
        orderInfo.setAmount(payPrice);
        orderInfo.setServerName(serverName);
        orderInfo.setGameServerId(serverId);
        orderInfo.setRoleName(roleName);
        orderInfo.setRoleId(roleID);
        orderInfo.setRoleLevel(roleLevel);
        orderInfo.setExtra_param(extra_param);
        orderInfo.setExtendInfo(extendInfo);

        // A synchronous throw is reported to Unity as PAY_EXCEPTION with its message; otherwise
        // the result comes later through payCallback.
        try {
            MCApiFactory.getMCApi().pay(UnityPlayer.currentActivity, orderInfo, payCallback);
            Log.i(TAG, "[Pay] MCApiFactory.pay() invoked — payCallback 대기");
        } catch (Exception e) {
            Log.e(TAG, "[Pay] MCApiFactory.pay() threw: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            NativePlatformBridge.sendPayResult(false, null, null, null,
                    "PAY_EXCEPTION", e.getMessage(), null);
        }

    }

    /**
     * 角色上传接口
     */

    public void RoleInfo(String roleId, String roleName, String roleLevel, String zoneId, String
            serverName, String roleCombat) {

        Log.w(TAG, "RoleInfo roleId = " + roleId);
        Log.w(TAG, "RoleInfo roleName = " + roleName);
        Log.w(TAG, "RoleInfo zoneId = " + zoneId);

        // The zoneId argument becomes the role's server ID.
        RoleInfo role = new RoleInfo();

        role.setServerId(zoneId);
        role.setServerName(serverName);
        role.setRoleName(roleName);
        role.setRoleId(roleId);
        role.setRoleLevel(roleLevel);
        role.setRoleCombat(roleCombat);
        // The result goes to uploadRoleCallBack, which only logs it.
        MCApiFactory.getMCApi().uploadRole(role, uploadRoleCallBack);
    }


    /**
     * 作为截屏而调用
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super, so the screenshot helper sees every activity result.
        ScreenshotUtils.getInstance().ActivityResult(requestCode, resultCode, data);
    }


    protected void onResume() {

        super.onResume();
        MCApiFactory.getMCApi().isLogin();
        MCApiFactory.getMCApi().onResume(activity);
    }

    protected void onPause() {
        super.onPause();
        MCApiFactory.getMCApi().stopFloating(activity);
    }

    protected void onStop() {
        super.onStop();
        MCApiFactory.getMCApi().onStop(activity);
    }

    protected void onDestroy() {
        super.onDestroy();
        MCApiFactory.getMCApi().onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses open the exit dialog instead of reaching super, so whether the game closes
        // is decided in mExitObsv.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            MCApiFactory.getMCApi().exitDialog(activity, mExitObsv);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void sdkUtils() {
        MCUtilsFactory.getInstance(activity).getSDKVersion();
        MCUtilsFactory.getInstance(activity).getPhoneModel();
        MCUtilsFactory.getInstance(activity).getOS();
        MCUtilsFactory.getInstance(activity).getResolution();
        MCUtilsFactory.getInstance(activity).getNetOperator();
        MCUtilsFactory.getInstance(activity).getNetMode();
        MCUtilsFactory.getInstance(activity).getDeviceNo();
    }

    // 权限申请结果
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    private void handlePermissionResult(int requestCode, int[] grantResults) {

        // Only request code 1 is handled, and only the first grant result is checked; an empty
        // result array does nothing.
        if (requestCode == 1) {
            // 权限授权成功之后
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i(TAG, "IMEI码：" + MCUtilsFactory.getInstance(activity).getDeviceNo());
            }
        }
    }


    public void LoginSuccessBack(String telphone) {
 	}

}
