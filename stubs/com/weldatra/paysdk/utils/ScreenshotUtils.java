// Stand-in for the payment SDK's screenshot helper: logs the activity result it was handed.
package com.weldatra.paysdk.utils;

import android.content.Intent;

public final class ScreenshotUtils {

    private static final ScreenshotUtils INSTANCE = new ScreenshotUtils();

    private ScreenshotUtils() {
    }

    public static ScreenshotUtils getInstance() {
        return INSTANCE;
    }

    public void ActivityResult(int requestCode, int resultCode, Intent data) {
        MCLog.i("ScreenshotUtils", "ActivityResult requestCode=" + requestCode
                + " resultCode=" + resultCode + " data=" + data);
    }
}
