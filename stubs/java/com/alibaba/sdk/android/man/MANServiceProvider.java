/*
 * Stand-in for Alibaba mobile analytics (com.alibaba.sdk.android.man), which no registry serves:
 * one service holding one MANAnalytics, kept in memory.
 */
package com.alibaba.sdk.android.man;

public class MANServiceProvider {
    private static final MANAnalytics analytics = new MANAnalytics();
    private static final MANService service = new MANService() {
        @Override
        public MANAnalytics getMANAnalytics() {
            return analytics;
        }
    };

    public static MANService getService() {
        return service;
    }
}
