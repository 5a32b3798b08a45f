// Stand-in for the SDK's device utilities: each getter reads the device through Android's APIs.
package com.weldatra.open;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public final class MCUtilsFactory {

    private final Context context;

    private MCUtilsFactory(Context context) {
        this.context = context;
    }

    public static MCUtilsFactory getInstance(Context context) {
        return new MCUtilsFactory(context);
    }

    public String getSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getResolution() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public String getNetOperator() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? "" : telephony.getNetworkOperatorName();
    }

    public String getNetMode() {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network == null ? "none" : network.getTypeName();
    }

    public String getDeviceNo() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
