/*
 * Stand-in for Alibaba mobile analytics (com.alibaba.sdk.android.man), which no registry serves.
 * Nothing is sent anywhere: it only keeps whether it was set up and which of its collectors are on.
 */
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;

public class MANAnalytics {
    public volatile boolean initialized;
    public volatile boolean crashHandlerOn = true;
    public volatile boolean autoPageTrackOn = true;

    public void init(Application application, Context context) {
        initialized = application != null && context != null;
    }

    public void turnOffCrashHandler() {
        crashHandlerOn = false;
    }

    public void turnOffAutoPageTrack() {
        autoPageTrackOn = false;
    }
}
