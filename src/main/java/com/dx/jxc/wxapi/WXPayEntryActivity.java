package com.dx.jxc.wxapi;

import android.app.Activity;

/**
 * 微信支付结果页，wxAppid 为在微信开放平台申请的AppID
 */
public class WXPayEntryActivity extends Activity {
    public static final String wxAppid = "YOUR_WECHAT_APP_ID";
}
