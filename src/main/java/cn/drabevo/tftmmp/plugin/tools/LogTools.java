package cn.drabevo.tftmmp.plugin.tools;

import android.util.Log;

public class LogTools {
    private static final String TAG = "TempusPay";

    public void e(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
