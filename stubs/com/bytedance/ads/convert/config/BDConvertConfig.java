// Stand-in for the conversion SDK's config: OAID, play session and the lifecycle callback.
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

public class BDConvertConfig {

    private volatile boolean enableOAID;

    private volatile boolean playSessionEnable;

    private volatile BDConvertLifecycleCallback lifecycleCallback;

    public boolean getEnableOAID() {
        return enableOAID;
    }

    public void setEnableOAID(boolean enableOAID) {
        this.enableOAID = enableOAID;
    }

    public boolean getPlaySessionEnable() {
        return playSessionEnable;
    }

    public void setPlaySessionEnable(boolean playSessionEnable) {
        this.playSessionEnable = playSessionEnable;
    }

    public BDConvertLifecycleCallback getLifecycleCallback() {
        return lifecycleCallback;
    }

    public void setLifecycleCallback(BDConvertLifecycleCallback lifecycleCallback) {
        this.lifecycleCallback = lifecycleCallback;
    }
}
