// Stand-in for a field holder inside the conversion SDK, read by JuliangPurchaseReporter.
// a_4 is the header snapshot (filled by BDConvert.init), c the OAID, b_3 and d_3 the times the
// OAID and the inode data arrived (0: not yet).
package com.bytedance.ads.convert.flat.f;

import org.json.JSONObject;

public final class b {

    public static volatile JSONObject a_4;

    public static volatile String c;

    public static volatile long b_3;

    public static volatile long d_3;
}
