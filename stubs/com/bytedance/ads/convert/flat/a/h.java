// Stand-in for a field holder inside the conversion SDK, read by JuliangPurchaseReporter.
// c_3.a() gives the current u_t report model.
package com.bytedance.ads.convert.flat.a;

public final class h {

    public static final h c_3 = new h();

    private final i model = new i();

    public i a() {
        return model;
    }
}
