// Stand-in for the conversion (ad attribution) SDK's entry point: the ad service is not rebuilt.
// init keeps the config, notes the init time, fills the header snapshot and reports init success.
package com.bytedance.ads.convert;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.bytedance.ads.convert.flat.f.b;

import org.json.JSONException;
import org.json.JSONObject;

public final class BDConvert {

    public static final BDConvert INSTANCE = new BDConvert();

    private volatile BDConvertConfig config;

    private volatile long initTime;

    private BDConvert() {
    }

    public void init(Context context, BDConvertConfig config) {
        this.config = config;
        initTime = System.currentTimeMillis();
        try {
            JSONObject header = new JSONObject();
            header.put("package", context.getPackageName());
            header.put("os", "Android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("device_model", Build.MODEL);
            b.a_4 = header;
        } catch (JSONException e) {
            Log.e("BDConvert", "header snapshot failed", e);
        }
        BDConvertLifecycleCallback callback = config.getLifecycleCallback();
        if (callback != null) {
            callback.onInitSuccess();
        }
    }

    /**
     * Null before init.
     */
    public BDConvertConfig getConfig() {
        return config;
    }

    public long getInitTime() {
        return initTime;
    }

    public void sendLaunchEvent(Context context) {
        ConvertReportHelper.onEventV3("launch", new JSONObject());
    }
}
