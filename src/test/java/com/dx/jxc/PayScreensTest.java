/*
 * Robolectric tests for the TftPayActivity and LklPayActivity screens, each opened the way a user
 * would reach it, through MainActivity's options menu. Work on background threads is awaited with
 * waitFor, which idles the main looper while it polls, so results posted back to the UI thread get
 * to run. The TFT tests follow the path from pressing pay, through the missing-app and
 * missing-service cases and copying the plugin installer, to a request reaching TempusPayService
 * and being resent. The LKL test checks the extras sent to the payment app and the toast shown for
 * each result code.
 */
package com.dx.jxc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tftpos.TempusPayService;

import cn.drabevo.tftmmp.plugin.lib.TempusPayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

    /**
     * Starts a new MainActivity on each call, selects the menu item, and builds the target screen
     * from the explicit intent that item started.
     */
    private static <T extends Activity> T open(int menuItem, Class<T> screen) {
        MainActivity main = AppStartTest.startMain();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(menuItem));
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Polls up to 100 times at 50 ms intervals (about 5 s), idling the main looper each round so
     * that results posted from worker threads run. It then asserts the condition, so a timeout
     * fails the test.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void tftPayWithoutTheAppOffersThePlugin() throws Exception {
        // With no com.tftpos package installed, pressing pay reports status -1 in a toast and then
        // shows a progress dialog.
        TftPayActivity tft = open(R.id.action_emptyCache, TftPayActivity.class);
        tft.findViewById(R.id.btnPay).performClick();
        assertEquals("status:-1  message:unInstall Mpos App", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // Advances the simulated clock by one second so that delayed main-thread tasks run before
        // waiting for the progress dialog to be replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        // The install prompt (title 安装提示) is the dialog that replaces the progress dialog.
        assertEquals("安装提示", shadowOf(install).getTitle().toString());
        // The plugin is copied into the cache directory under this name.
        Path apk = Paths.get(tft.getCacheDir().getPath(), "tempus.apk");
        Files.setPosixFilePermissions(apk, PosixFilePermissions.fromString("rw-------")); // as the app's files are
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(tft).getNextStartedActivity();
        // Confirming starts a view intent typed as an Android package archive, so the system
        // installer can open the copied file.
        assertEquals("application/vnd.android.package-archive", view.getType());
        try (InputStream asset = tft.getAssets().open("TFTMMPPlugin.apk")) {
            // The copied file must match the bundled TFTMMPPlugin.apk asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(Paths.get(view.getData().getPath())));
        }
        // Waits until the file is readable and its mode has moved off rw-------.
        waitFor(() -> apk.toFile().canRead() && !"rw-------".equals(permissions(apk)));
        assertEquals("rw-r--r--", permissions(apk)); // the installer reads it, no other app writes it

        PackageInfo withoutService = new PackageInfo();
        withoutService.packageName = "com.tftpos";
        // Once a com.tftpos package is installed but offers no matching service, pay reports that
        // the service was not found.
        shadowOf(tft.getPackageManager()).installPackage(withoutService);
        tft.findViewById(R.id.btnPay).performClick();
        assertEquals("status:-1  message:Mpos Service not found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the mode in the rwxr-xr-x form and turns an IOException into a test failure.
     */
    private static String permissions(Path file) {
        try {
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(file));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tftPayIsSentToTheAppAndAnsweredUnpaid() throws Exception {
        // Registers the com.tftpos app and its service so that pay can reach TempusPayService.
        AppStart.installTftPos(RuntimeEnvironment.getApplication());
        // requests is a static counter, so it is reset before counting this test's calls.
        TempusPayService.requests = 0;
        TftPayActivity tft = open(R.id.action_emptyCache, TftPayActivity.class);
        tft.findViewById(R.id.btnPay).performClick();
        waitFor(() -> TempusPayService.requests == 1);
        String request = TempusPayService.lastRequest;
        for (String field : new String[]{"merchantId=MERCHANT_ID_PLACEHOLDER", "orderNumber=201701091234", "amount=0.01", "phoneNo=13000000000"}) {
            assertTrue(request, request.contains(field));
        }
        // length - 1 counts the "&" separators. Exactly three means a four-pair body such as
        // a&b&c&d, namely the four fields checked above.
        assertEquals(3, request.split("&").length - 1);

        Thread.sleep(100);
        // restartPay must send the same request body again, which brings the count to 2.
        new TempusPayHelper(tft).restartPay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, TempusPayService.requests);
        assertEquals(request, TempusPayService.lastRequest);

        // After another simulated second, the unpaid answer appears as a toast combining the
        // status with "未支付: " and the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("status:" + TempusPayService.STATUS_UNPAID + "  message:未支付: " + request, ShadowToast.getTextOfLatestToast());
        // Exactly one service connection has been unbound by then.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void lklPayStartsThePaymentAppAndShowsItsResults() {
        LklPayActivity lkl = open(R.id.action_testLkl, LklPayActivity.class);
        // With activity checking on, starting an unresolvable intent throws, and the screen
        // reports that as the toast 没有发现Activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        lkl.findViewById(R.id.btnPay).performClick();
        assertEquals("没有发现Activity", ShadowToast.getTextOfLatestToast());

        shadowOf(lkl.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity"));
        ((CheckBox) lkl.findViewById(R.id.cbPaytype)).setChecked(true);
        EditText orderNumber = (EditText) lkl.findViewById(R.id.edtOrderNumber);
        orderNumber.setText("DX0");
        lkl.findViewById(R.id.btnPay).performClick();
        IntentForResult pay = shadowOf(lkl).getNextStartedActivityForResult();
        Bundle bundle = pay.intent.getExtras();
        assertEquals("0200", bundle.getString("msg_tp"));
        assertEquals("1", bundle.getString("pay_tp"));
        assertEquals("660000", bundle.getString("proc_cd"));
        assertEquals("0.01", bundle.getString("amt"));
        assertEquals("DX0", bundle.getString("order_no"));
        // The typed order number is sent as is; afterwards the field is refilled with DX followed
        // by 14 digits.
        assertTrue(orderNumber.getText().toString().matches("DX\\d{14}"));

        // Result codes map to toasts: OK means success; CANCELED and -2 add the "reason" extra to
        // a cancel or failure message; any other code gets the generic unknown-case text.
        shadowOf(lkl).receiveResult(pay.intent, Activity.RESULT_OK, null);
        assertEquals("交易成功", ShadowToast.getTextOfLatestToast());
        shadowOf(lkl).receiveResult(pay.intent, Activity.RESULT_CANCELED, new Intent().putExtra("reason", "用户取消"));
        assertEquals("支付取消:用户取消", ShadowToast.getTextOfLatestToast());
        shadowOf(lkl).receiveResult(pay.intent, -2, new Intent().putExtra("reason", "余额不足"));
        assertEquals("交易失败:余额不足", ShadowToast.getTextOfLatestToast());
        shadowOf(lkl).receiveResult(pay.intent, 5, null);
        assertEquals("其他未知的情况发生了", ShadowToast.getTextOfLatestToast());
    }
}
