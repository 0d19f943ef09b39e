package com.dx.jxc.pay.utils;

import com.iboxpay.cashbox.minisdk.model.Config;

import java.util.Map;
import java.util.TreeMap;

/**
 * 签名源串
 */
public class CryptUtil {

    /**
     * 交易参数按键名排序，拼成 key=value&key=value 的源串（空值不参与），交给签名服务器签名
     *
     * @param extra 额外参与签名的串，可为空
     */
    public static String getDefaultSign(Config config, String amount, String outTradeNo, String extra, Map<String, String> additional) {
        Map<String, String> params = new TreeMap<String, String>();
        if (additional != null) {
            params.putAll(additional);
        }
        if (config != null) {
            params.put("appCode", config.getAppCode());
            params.put("iboxMchtNo", config.getIboxMchtNo());
        }
        params.put("amount", amount);
        params.put("outTradeNo", outTradeNo);
        StringBuilder source = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if (source.length() > 0) {
                source.append('&');
            }
            source.append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (extra != null) {
            source.append(extra);
        }
        return source.toString();
    }
}
