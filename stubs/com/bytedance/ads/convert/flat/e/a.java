// Stand-in for a field holder inside the conversion SDK, read by JuliangPurchaseReporter.
// g is the time the remote config answered (0: not yet).
package com.bytedance.ads.convert.flat.e;

public final class a {

    public static volatile long g;
}
