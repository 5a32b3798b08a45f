// Stand-in for the conversion SDK's lifecycle callback interface.
package com.bytedance.ads.convert.callback;

public interface BDConvertLifecycleCallback {

    void onInitSuccess();

    void onInitFailure(int code, Throwable e);

    void onEventSendSuccess(String event, String logId);

    void onEventSendFailure(String event, int code, String msg, Throwable e);

    void onOtherError(int code, Throwable e);
}
