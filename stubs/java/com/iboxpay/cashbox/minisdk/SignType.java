/*
 * Stand-in for the iboxpay cashbox SDK (com.iboxpay.cashbox.minisdk), a payment terminal that no
 * registry serves. See CashboxProxy.
 */
package com.iboxpay.cashbox.minisdk;

public enum SignType {
    TYPE_MD5
}
