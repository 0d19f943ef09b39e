/*
 * Stand-in for Alibaba Cloud push's service (com.alibaba.sdk.android.push), which no registry
 * serves. See noonesdk.PushServiceFactory.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    void bindAccount(String account, CommonCallback callback);
}
