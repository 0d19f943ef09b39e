/*
 * Stand-in for the iboxpay cashbox SDK (com.iboxpay.cashbox.minisdk), a payment terminal that no
 * registry serves. See CashboxProxy.
 */
package com.iboxpay.cashbox.minisdk.callback;

import com.iboxpay.cashbox.minisdk.model.ErrorMsg;

public interface IAuthCallback {
    void onAuthSuccess();

    void onAuthFail(ErrorMsg msg);
}
