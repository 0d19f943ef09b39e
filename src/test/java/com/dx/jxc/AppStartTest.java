package com.dx.jxc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;

import com.alibaba.sdk.android.man.MANServiceProvider;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.dx.jxc.common.CrashHandler;
import com.dx.jxc.common.UpdateService;
import com.dx.jxc.wxapi.WXPayEntryActivity;
import com.squareup.seismic.ShakeDetector;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static MainActivity startMain() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for MainActivity's update check thread, then runs what it posted. */
    static void finishUpdateCheck() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
                t.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        MainActivity main = startMain();
        finishUpdateCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本1.1：修复了打印问题", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals("https://www.erp-shop.example/file/jxc.apk", start.getStringExtra("update_url"));
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        Intent install = null;
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/jxc.apk")),
                Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dx.jxc").versionName = "1.1";
        startMain();
        finishUpdateCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void appStartsOnTheErpPage() {
        WXAPIFactory.registeredAppIds.clear();
        MainActivity main = startMain();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        PushServiceFactory.StandIn push = (PushServiceFactory.StandIn) PushServiceFactory.getCloudPushService();
        push.account = null;
        RuntimeEnvironment.getApplication().onCreate(); // the app's start, with no account bound yet
        assertNotNull(push.deviceId);
        assertNull(push.account); // bound only when a user signs in on the pay page
        assertTrue(MANServiceProvider.getService().getMANAnalytics().initialized);
        assertFalse(MANServiceProvider.getService().getMANAnalytics().crashHandlerOn);

        WebView webView = (WebView) main.findViewById(R.id.webView);
        assertEquals("https://www.erp-shop.example/page/main.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
        assertTrue(WXAPIFactory.registeredAppIds.contains(WXPayEntryActivity.wxAppid));
        SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sm).getListeners().get(0) instanceof ShakeDetector);
    }

    @Test
    public void weChatRefreshRegistersTheApp() {
        WXAPIFactory.registeredAppIds.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WXAPIFactory.registeredAppIds.contains("YOUR_WECHAT_APP_ID"));
    }

    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn[0] = e;
            }
        });
        RuntimeEnvironment.getApplication().onCreate();
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("打印机崩溃");
            }
        });
        crashing.start();
        crashing.join();
        Thread.setDefaultUncaughtExceptionHandler(null);

        assertEquals("打印机崩溃", handedOn[0].getMessage());
        String log = new String(Files.readAllBytes(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(),
                CrashHandler.CRASH_FILE).toPath()), "UTF-8");
        assertTrue(log.contains("IllegalStateException: 打印机崩溃"));
    }
}
