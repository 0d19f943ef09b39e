/*
 * Stand-in for Alibaba Cloud push's callback (com.alibaba.sdk.android.push), which no registry
 * serves. See noonesdk.PushServiceFactory.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
