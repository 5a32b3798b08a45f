// Stand-in for the channel reader of the conversion SDK: the channel packed into the APK is here
// the system property hume.channel, null when unset.
package com.bytedance.hume.readapk;

import android.content.Context;

public final class HumeSDK {

    private HumeSDK() {
    }

    public static String getChannel(Context context) {
        return System.getProperty("hume.channel");
    }
}
