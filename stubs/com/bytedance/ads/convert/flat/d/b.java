// Stand-in for a field holder inside the conversion SDK, read by JuliangPurchaseReporter.
// a is the inode data, null until the SDK has read it (the stand-in never does).
package com.bytedance.ads.convert.flat.d;

public final class b {

    public static volatile c a;
}
