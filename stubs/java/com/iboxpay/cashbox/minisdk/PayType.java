/*
 * Stand-in for the iboxpay cashbox SDK (com.iboxpay.cashbox.minisdk), a payment terminal that no
 * registry serves. See CashboxProxy.
 */
package com.iboxpay.cashbox.minisdk;

public enum PayType {
    TYPE_CARD, TYPE_WEIPAY_SCAN, TYPE_WEIPAY_QRCODE, TYPE_ALIPAY, TYPE_ALIPAY_SCAN, TYPE_CASH, TYPE_FINANCE
}
