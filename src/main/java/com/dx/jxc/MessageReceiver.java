/*
 * Declares one callback that receives a notification as two strings plus a string map.
 */
package com.dx.jxc;

import android.content.Context;

import java.util.Map;

public interface MessageReceiver {
    void onNotification(Context context, String str, String str2, Map<String, String> map);
}
