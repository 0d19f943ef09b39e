/*
 * Stand-in for the TFT POS app (package com.tftpos), an outside payment app: the service that
 * TempusPayHelper binds by the action cn.drabevo.tftpay.mmp.action.mmpplugin. There is no card
 * reader here, so no payment is ever made: each request is answered "unpaid" through the caller's
 * callback once the plugin's screen would have closed. A request sent again while one is pending
 * (a restart) restarts that payment and is answered once. The tests and the start (start/AppStart)
 * register it in Robolectric's package manager under com.tftpos.
 */
package com.tftpos;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.drabevo.tftmmp.plugin.impl.ITempusPayCallBack;
import cn.drabevo.tftmmp.plugin.impl.ITempusPays;

public class TempusPayService extends Service {
    public static final int STATUS_UNPAID = -2;
    private static final long PLUGIN_SCREEN_MILLIS = 1000;

    /** The last request received, and how many came. */
    public static volatile String lastRequest;
    public static volatile int requests;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    private final ITempusPays.Stub binder = new ITempusPays.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void startTFTMMPPlugin(final String request, final ITempusPayCallBack callBack) {
            lastRequest = request;
            requests++;
            synchronized (handler) {
                if (pending != null) {
                    handler.removeCallbacks(pending);
                }
                pending = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (handler) {
                            pending = null;
                        }
                        callBack.onCallInfo(STATUS_UNPAID, "未支付: " + request);
                    }
                };
                handler.postDelayed(pending, PLUGIN_SCREEN_MILLIS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
