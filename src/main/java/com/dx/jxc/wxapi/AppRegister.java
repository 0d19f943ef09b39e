/*
 * Broadcast receiver that, on any received intent, creates a WeChat API object and registers the
 * app under APP_ID.
 */
package com.dx.jxc.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    final String APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, null);

        api.registerApp(APP_ID);
    }
}
