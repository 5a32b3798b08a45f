// Stand-in for a field holder inside the conversion SDK, read by JuliangPurchaseReporter.
// The u_t report model: b is its type, a() its JSON. The stand-in collects no u_t data.
package com.bytedance.ads.convert.flat.a;

import java.util.Collections;

import org.json.JSONObject;

public final class i {

    public volatile String b;

    public JSONObject a() {
        return new JSONObject(Collections.singletonMap("type", b));
    }
}
