// Stand-in for a field holder inside the conversion SDK, read by JuliangPurchaseReporter.
// The inode data: f holds the inode numbers.
package com.bytedance.ads.convert.flat.d;

public final class c {

    public long[] f;
}
