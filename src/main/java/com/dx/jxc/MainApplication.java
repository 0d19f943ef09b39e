/*
 * Sets up process-wide services when the app starts. It turns on WebView remote debugging for
 * debuggable builds and installs CrashHandler as the uncaught-exception handler. It then registers
 * the Alibaba Cloud push channel and starts Mobile Analytics. The push and analytics handles are
 * kept in public fields so other code can reach them through the application object.
 */
package com.dx.jxc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.sdk.android.man.MANAnalytics;
import com.alibaba.sdk.android.man.MANService;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.dx.jxc.common.CrashHandler;
import com.lling.photopicker.Application;

public class MainApplication extends Application {
    /**
     * Assigned in initCloudChannel during onCreate, so it stays null until the application has
     * been created.
     */
    public CloudPushService PushService = null;
    public MANAnalytics ManAnalytics = null;
    private static final String TAG = "Init";
    /**
     * Read only when push registration succeeds; if it is still null at that moment, this class
     * binds no account.
     */
    public String userId = null;
    @Override
    public void onCreate() {
        super.onCreate();
        // setWebContentsDebuggingEnabled exists only from API 19 (KitKat), and the flag test
        // further limits it to builds marked debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView 调试支持
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        //注册一个统一的未捕获异常处理器
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext(), this);

        // Push registration finishes asynchronously, so its callbacks may run after onCreate has
        // returned and after initMan has run.
        initCloudChannel(this);
        initMan();
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
        System.exit(0);
    }

    private void initCloudChannel(Context applicationContext) {
        PushServiceFactory.init(applicationContext);
        PushService = PushServiceFactory.getCloudPushService();
        PushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {

                Log.d(TAG, "初始化云推送通道成功");
                // 账号按登录的用户绑定（收款页登录后绑定门店），不绑定所有设备共用的账号
                if (userId != null) {
                    PushService.bindAccount(userId, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.i("Aliyun Push", "Bind account succeeded");
                        }

                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            Log.i("Aliyun Push", "Bind account failed");
                        }

                    });
                }

            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "初始化云推送通道失败 -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    private void initMan() {
        MANService manService = MANServiceProvider.getService();
        ManAnalytics = manService.getMANAnalytics();
        ManAnalytics.init(this, getApplicationContext());
        ManAnalytics.turnOffCrashHandler();//关闭阿里云crash日志收集
        ManAnalytics.turnOffAutoPageTrack(); //关闭系统的页面统计服务
    }


}
