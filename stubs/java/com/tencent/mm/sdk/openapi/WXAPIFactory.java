/*
 * Stand-in for the WeChat open SDK's WXAPIFactory (com.tencent.mm.sdk), which no registry serves.
 * There is no WeChat app here: the two lists hold what WeChat would have received (the app ids
 * registered and the requests sent). A payment is never made: sendReq answers false (unpaid).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WXAPIFactory {
    public static final Set<String> registeredAppIds = Collections.synchronizedSet(new LinkedHashSet<String>());
    public static final List<PayReq> sentRequests = Collections.synchronizedList(new ArrayList<PayReq>());

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                if (id == null) {
                    return false;
                }
                registeredAppIds.add(id);
                return true;
            }

            @Override
            public boolean sendReq(PayReq req) {
                sentRequests.add(req);
                return false;
            }
        };
    }
}
