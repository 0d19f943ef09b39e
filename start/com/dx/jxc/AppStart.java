package com.dx.jxc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import com.tftpos.TempusPayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app under Robolectric as a device would: the Application from the manifest, then the
 * activity that the launcher intent resolves to. Run with `mvn -q test -Dtest=AppStart`; the build
 * starts the stand-in server (stubs/server) first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Installs the TFT POS app's stand-in service (stubs/java/com/tftpos) as the package com.tftpos. */
    public static void installTftPos(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tftpos";
        info.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName("com.tftpos", TempusPayService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("cn.drabevo.tftpay.mmp.action.mmpplugin"));
        IBinder binder = Robolectric.buildService(TempusPayService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        installTftPos(app);
        // the device's accelerometer, for the shake detector
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher activity: " + activity.getClass().getName());

        WebView webView = (WebView) activity.findViewById(R.id.webView);
        System.out.println("WebView page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge \"Android\": " + shadowOf(webView).getJavascriptInterface("Android"));

        Thread.sleep(3000); // the update check runs in the background
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Update dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
    }
}
