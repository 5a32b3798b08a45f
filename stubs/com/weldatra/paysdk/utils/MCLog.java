// Stand-in for the payment SDK's logger: hands on to android.util.Log.
package com.weldatra.paysdk.utils;

import android.util.Log;

public final class MCLog {

    private MCLog() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable error) {
        Log.e(tag, msg, error);
    }
}
