// Stand-in for the account/payment SDK: sign-in and billing services are not rebuilt. Sign-in is a
// local guest account; billing answers unpaid (the player left the cashier) unless a test's own call
// set it paid. Its init and pay flow drive JuliangPurchaseManager as the SDK does.
package com.weldatra.open;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.weldatra.paysdk.bean.ChannelAndGameInfo;
import com.weldatra.paysdk.bean.JuliangPurchaseManager;
import com.weldatra.paysdk.utils.MCLog;

import java.math.BigDecimal;
import java.util.Random;
import java.util.UUID;

public final class MCApiFactory {

    private static final String TAG = "MCApi";

    private static final String GAME_ID = "1001";

    private static final String PAY_CHANNEL = "wxpay";

    /** The code pay answers when nobody is signed in. */
    private static final String PAY_NOT_SIGNED_IN = "-1";

    private static final MCApiFactory API = new MCApiFactory();

    private static volatile boolean billingPaid;

    private boolean ready;

    private String accountNo;

    private LogoutCallback logoutCallback;

    private RealNameAuthenticationCallback realNameCallback;

    private MCApiFactory() {
    }

    public static MCApiFactory getMCApi() {
        return API;
    }

    /**
     * Billing answers unpaid until a test's own call sets it paid.
     */
    public static void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    public void init(Activity activity, boolean showFloating) {
        ready = true;
        ChannelAndGameInfo.getInstance().setGameId(GAME_ID);
        JuliangPurchaseManager queue = JuliangPurchaseManager.getInstance();
        queue.initialize(activity);
        BDConvertConfig config = new BDConvertConfig();
        config.setLifecycleCallback(queue.getLifecycleCallback());
        BDConvert.INSTANCE.init(activity, config);
        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        MCLog.i(TAG, "init gameId=" + GAME_ID);
    }

    public void initLogoutCallback(LogoutCallback callback) {
        logoutCallback = callback;
    }

    public void initRealNameAuthenticationCallback(RealNameAuthenticationCallback callback) {
        realNameCallback = callback;
    }

    public void startlogin(Activity activity, IGPUserObsv observer) {
        if (!ready) {
            MCLog.i(TAG, "startlogin before init");
            observer.onFinish(new GPUserResult(-1, null, null, null, 0));
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("mc_guest_account", Context.MODE_PRIVATE);
        accountNo = prefs.getString("account_no", null);
        int registStare = 0;
        if (accountNo == null) {
            accountNo = String.valueOf(10000000 + new Random().nextInt(90000000));
            prefs.edit().putString("account_no", accountNo).commit();
            registStare = 1;
        }
        MCLog.i(TAG, "guest sign-in account=" + accountNo
                + " juliangId=" + ChannelAndGameInfo.getInstance().getjuliangId());
        observer.onFinish(new GPUserResult(1, accountNo, UUID.randomUUID().toString(),
                "account=" + accountNo, registStare));
        if (realNameCallback != null) {
            realNameCallback.authenticationResult(new AuthenticationResult());
        }
    }

    public void loginout(Activity activity) {
        String opCode = accountNo != null ? "1" : "0";
        accountNo = null;
        if (logoutCallback != null) {
            logoutCallback.logoutResult(opCode);
        }
    }

    public boolean isLogin() {
        return accountNo != null;
    }

    public void uploadRole(RoleInfo role, UploadRoleCallBack callBack) {
        MCLog.i(TAG, "uploadRole " + role);
        callBack.onUploadComplete(isLogin() ? "1" : "0");
    }

    public void pay(Activity activity, OrderInfo order, PayCallback callback) {
        if (!isLogin()) {
            callback.callback(PAY_NOT_SIGNED_IN);
            return;
        }
        JuliangPurchaseManager queue = JuliangPurchaseManager.getInstance();
        int amountYuan = new BigDecimal(order.getGoodsPriceYuan()).intValue();
        queue.saveCreatedOrder(order);
        queue.logPaymentProviderRequest(order, PAY_CHANNEL, amountYuan);
        String tradeNo = "MC" + UUID.randomUUID().toString().replace("-", "");
        MCLog.i(TAG, "pay " + order + " tradeNo=" + tradeNo);
        queue.attachTradeNo(order, tradeNo);
        queue.logPaymentUiOpening(order, PAY_CHANNEL, tradeNo, "cashier");
        if (billingPaid) {
            queue.markPaymentSucceeded(order, PAY_CHANNEL, amountYuan);
            callback.callback("0");
        } else {
            queue.logPaymentCallback(order, PAY_CHANNEL, "");
            callback.callback("");
        }
    }

    public void exitDialog(Activity activity, final IGPExitObsv observer) {
        new AlertDialog.Builder(activity)
                .setMessage("退出游戏？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        observer.onExitFinish(new GPExitResult(-2));
                    }
                })
                .setNegativeButton("继续游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        observer.onExitFinish(new GPExitResult(-1));
                    }
                })
                .show();
    }

    /** The SDK's floating widget and lifecycle hooks: the stand-in has nothing to do there. */
    public void stopFloating(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy() {
    }
}
