package com.dx.jxc.pay.utils;

import java.math.BigDecimal;

public class StringUtil {

    /**
     * 元转分，如 "12.5" 得到 "1250"；不是金额时得到 "0"
     */
    public static String toFenByYuan(String yuan) {
        try {
            return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (Exception e) {
            return "0";
        }
    }
}
