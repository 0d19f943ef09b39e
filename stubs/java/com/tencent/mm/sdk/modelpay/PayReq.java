/*
 * Stand-in for the WeChat open SDK's pay request (com.tencent.mm.sdk.modelpay.PayReq), which no
 * registry serves: the fields the app fills before sending it.
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public String toString() {
        return "PayReq{appId=" + appId + ", partnerId=" + partnerId + ", prepayId=" + prepayId
                + ", packageValue=" + packageValue + ", nonceStr=" + nonceStr + ", timeStamp=" + timeStamp + "}";
    }
}
