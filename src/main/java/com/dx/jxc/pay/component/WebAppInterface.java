package com.dx.jxc.pay.component;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.dx.jxc.pay.activity.PayActivity;
import com.dx.jxc.pay.utils.LoginPosResponse;
import com.dx.jxc.pay.utils.LoginRequest;
import com.google.gson.Gson;

/**
 * 收银页面调用的接口
 */
public class WebAppInterface {
    private PayActivity payActivity;

    public WebAppInterface(Activity activity) {
        payActivity = (PayActivity) activity;
    }

    @JavascriptInterface
    public void posPay(final String billId, final String payMoney, final String payInput) {
        payActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payActivity.posPay(billId, payMoney, payInput);
            }
        });
    }

    @JavascriptInterface
    public void setMechantNo() {
        payActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payActivity.setMechantNo();
            }
        });
    }

    @JavascriptInterface
    public String getOnlyCode() {
        return payActivity.getOnlyCode();
    }

    @JavascriptInterface
    public void exitApp() {
        payActivity.exitApp();
    }

    @JavascriptInterface
    public void bindPushAccount(String loginResponse, String loginRequest) {
        Gson gson = new Gson();
        final LoginPosResponse response = gson.fromJson(loginResponse, LoginPosResponse.class);
        final LoginRequest request = gson.fromJson(loginRequest, LoginRequest.class);
        payActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payActivity.bindPushAccount(response, request);
            }
        });
    }
}
