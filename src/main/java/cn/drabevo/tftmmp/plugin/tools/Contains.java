/*
 * Process-wide slot for the current request string, shared by applyPay and the restart receiver.
 */
package cn.drabevo.tftmmp.plugin.tools;

public class Contains {
    public static String sendString;
}
