// Stand-in for the pay server's order check (pay/get_orderno_restart): the server is not rebuilt.
// It answers on the caller's handler, later: what 104 (paid) only for a trade number that a test's
// own call marked paid, else not paid.
package com.weldatra.paysdk.http.process;

import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WXPayResultProgress {

    private static final int PAID = 104;

    private static final int NOT_PAID = 105;

    private static final Set<String> PAID_TRADE_NOS = Collections.synchronizedSet(new HashSet<String>());

    private String orderNo;

    public static void markPaid(String tradeNo) {
        PAID_TRADE_NOS.add(tradeNo);
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void post(Handler handler) {
        Message msg = PAID_TRADE_NOS.contains(orderNo)
                ? handler.obtainMessage(PAID, "paid")
                : handler.obtainMessage(NOT_PAID, "order not paid");
        handler.sendMessage(msg);
    }
}
