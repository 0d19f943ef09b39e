/*
 * Stand-in for Alibaba mobile analytics (com.alibaba.sdk.android.man), which no registry serves.
 * See MANServiceProvider.
 */
package com.alibaba.sdk.android.man;

public interface MANService {
    MANAnalytics getMANAnalytics();
}
