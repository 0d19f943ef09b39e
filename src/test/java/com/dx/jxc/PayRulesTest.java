/*
 * Plain JUnit tests, run without the Android runtime, for two pay helpers: converting yuan strings
 * to fen strings, and building the source string that gets signed.
 */
package com.dx.jxc;

import static org.junit.Assert.assertEquals;

import com.dx.jxc.pay.utils.CryptUtil;
import com.dx.jxc.pay.utils.StringUtil;
import com.iboxpay.cashbox.minisdk.model.Config;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class PayRulesTest {

    @Test
    public void yuanBecomeFenRoundedAndNonAmountsZero() {
        // 12.5 yuan is 1250 fen. 0.015 is 1.5 fen, rounded to 2. Empty input and comma decimals
        // both give "0" instead of throwing.
        assertEquals("1250", StringUtil.toFenByYuan("12.5"));
        assertEquals("2", StringUtil.toFenByYuan("0.015"));
        assertEquals("0", StringUtil.toFenByYuan(""));
        assertEquals("0", StringUtil.toFenByYuan("12,5"));
    }

    @Test
    public void signSourceIsSortedAndLeavesOutEmptyValues() {
        Config config = new Config("3000430", null);
        config.setIboxMchtNo("1000001");
        Map<String, String> additional = new HashMap<String, String>();
        additional.put("resv", "B1@1@sale");
        additional.put("orderTime", "");
        // Pairs are sorted by key and joined as key=value with "&". The empty orderTime is
        // dropped, and a null config also drops appCode and iboxMchtNo.
        assertEquals("amount=100&appCode=3000430&iboxMchtNo=1000001&outTradeNo=pos_1&resv=B1@1@sale",
                CryptUtil.getDefaultSign(config, "100", "pos_1", null, additional));
        assertEquals("amount=100&outTradeNo=pos_1", CryptUtil.getDefaultSign(null, "100", "pos_1", null, null));
    }
}
