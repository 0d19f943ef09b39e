/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves: the API the app
 * registers with WeChat and sends pay requests through. See WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(PayReq req);
}
