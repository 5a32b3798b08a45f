// Stand-in for a field holder inside the conversion SDK, read by JuliangPurchaseReporter.
// e.a.a(payload, tag) stands for the SDK's payload encryption; it gives the payload back unchanged.
package com.bytedance.ads.convert.flat.i;

import org.json.JSONObject;

public final class e {

    public static final e a = new e();

    public JSONObject a(JSONObject payload, String tag) {
        return payload;
    }
}
