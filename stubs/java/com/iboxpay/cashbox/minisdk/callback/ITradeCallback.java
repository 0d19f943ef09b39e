/*
 * Stand-in for the iboxpay cashbox SDK (com.iboxpay.cashbox.minisdk), a payment terminal that no
 * registry serves. See CashboxProxy.
 */
package com.iboxpay.cashbox.minisdk.callback;

import com.iboxpay.cashbox.minisdk.model.ErrorMsg;
import com.iboxpay.cashbox.minisdk.model.ParcelableBitmap;
import com.iboxpay.cashbox.minisdk.model.ParcelableMap;

public interface ITradeCallback {
    void onTradeSuccess(ParcelableMap responseMap);

    void onTradeSuccessWithSign(ParcelableMap responseMap, ParcelableBitmap signature);

    void onTradeFail(ErrorMsg errorMsg);
}
