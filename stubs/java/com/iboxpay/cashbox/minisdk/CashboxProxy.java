/*
 * Stand-in for the iboxpay cashbox SDK (com.iboxpay.cashbox.minisdk), a payment terminal that no
 * registry serves. There is no card reader or cashbox here. initAppInfo checks the config (app code
 * and merchant number) and signs in; startTrading checks the sign-in, amount and signature, then
 * answers unpaid (onTradeFail). Only a test's own call to setPaid(true) makes trades succeed.
 */
package com.iboxpay.cashbox.minisdk;

import android.content.Context;

import com.iboxpay.cashbox.minisdk.callback.IAuthCallback;
import com.iboxpay.cashbox.minisdk.callback.ITradeCallback;
import com.iboxpay.cashbox.minisdk.exception.ConfigErrorException;
import com.iboxpay.cashbox.minisdk.model.Config;
import com.iboxpay.cashbox.minisdk.model.ErrorMsg;
import com.iboxpay.cashbox.minisdk.model.ParcelableMap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CashboxProxy {
    private static final CashboxProxy instance = new CashboxProxy();
    private static boolean paid = false;

    private Config signedIn;
    /** The last trade asked for: its amount (fen), order number, signature and extra fields. */
    public String lastAmount;
    public String lastOutTradeNo;
    public String lastSign;
    public ParcelableMap lastAdditional;

    public static CashboxProxy getInstance(Context context) {
        return instance;
    }

    /** Only tests call this. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void initAppInfo(Config config, IAuthCallback callback) throws ConfigErrorException {
        if (config == null) {
            throw new ConfigErrorException("config is null");
        }
        if (isEmpty(config.getAppCode()) || isEmpty(config.getIboxMchtNo())) {
            signedIn = null;
            callback.onAuthFail(new ErrorMsg("AUTH_FAIL", "应用号或商户号为空"));
            return;
        }
        signedIn = config;
        callback.onAuthSuccess();
    }

    public void startTrading(PayType payType, String amount, String outTradeNo, String transactionId, SignType signType,
                             String sign, ParcelableMap additional, ITradeCallback callback) throws ConfigErrorException {
        if (signedIn == null || signedIn != Config.config) {
            throw new ConfigErrorException("not signed in");
        }
        lastAmount = amount;
        lastOutTradeNo = outTradeNo;
        lastSign = sign;
        lastAdditional = additional;
        long fen;
        try {
            fen = Long.parseLong(amount);
        } catch (NumberFormatException e) {
            fen = 0;
        }
        if (fen <= 0) {
            callback.onTradeFail(new ErrorMsg("AMOUNT_ERROR", "金额有误"));
        } else if (isEmpty(sign)) {
            callback.onTradeFail(new ErrorMsg("SIGN_ERROR", "签名为空"));
        } else if (!paid) {
            callback.onTradeFail(new ErrorMsg("UNPAID", "未支付"));
        } else {
            ParcelableMap response = new ParcelableMap();
            response.put("cbTradeNo", "cb" + outTradeNo);
            response.put("outTradeNo", outTradeNo);
            response.put("amount", amount);
            response.put("transaction_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            callback.onTradeSuccess(response);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
