/*
 * Stand-in for Alibaba Cloud push (com.alibaba.sdk.android.push), which no registry serves. No push
 * server is reached: registering gives this device an id and binding keeps the account, both in
 * memory, and each answers through the callback.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static final StandIn service = new StandIn();

    public static void init(Context context) {
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    public static class StandIn implements CloudPushService {
        public volatile String deviceId;
        public volatile String account;

        @Override
        public void register(Context context, CommonCallback callback) {
            if (context == null) {
                callback.onFailed("NO_CONTEXT", "context is null");
                return;
            }
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            callback.onSuccess(deviceId);
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            if (deviceId == null) {
                callback.onFailed("NOT_REGISTERED", "register first");
            } else if (account == null || account.isEmpty()) {
                callback.onFailed("EMPTY_ACCOUNT", "account is empty");
            } else {
                this.account = account;
                callback.onSuccess(account);
            }
        }
    }
}
