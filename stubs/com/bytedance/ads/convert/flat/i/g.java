// Stand-in for a field holder inside the conversion SDK, read by JuliangPurchaseReporter.
// b_3 is the play session id, f the session number.
package com.bytedance.ads.convert.flat.i;

public final class g {

    public static volatile String b_3;

    public static volatile int f;
}
