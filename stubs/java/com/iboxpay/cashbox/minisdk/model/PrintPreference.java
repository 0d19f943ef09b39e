/*
 * Stand-in for the iboxpay cashbox SDK (com.iboxpay.cashbox.minisdk), a payment terminal that no
 * registry serves. See CashboxProxy.
 */
package com.iboxpay.cashbox.minisdk.model;

/** The printer settings handed to the terminal; the stand-in has no printer. */
public class PrintPreference {
}
