/*
 * Stand-in for the iboxpay cashbox SDK (com.iboxpay.cashbox.minisdk), a payment terminal that no
 * registry serves. See CashboxProxy.
 */
package com.iboxpay.cashbox.minisdk.model;

/** The customer's signature image of a signed trade; the stand-in never makes one. */
public class ParcelableBitmap {
}
