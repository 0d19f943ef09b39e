/*
 * Robolectric tests for the PayActivity web page and the PayOrderActivity checkout screen it
 * opens. signedIn stores a merchant number before building PayActivity, which skips the merchant
 * dialog; payScreen then drives the page's posPay and builds the checkout screen from the intent
 * that was started. The checkout test reads what CashboxProxy recorded and the order that
 * ObjToFile serialized, then recomputes the MD5 signature from CryptUtil's sign source.
 * CashboxProxy's paid flag is static, so it is reset after every test.
 */
package com.dx.jxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.dx.jxc.common.OperFile;
import com.dx.jxc.pay.activity.PayActivity;
import com.dx.jxc.pay.activity.PayOrderActivity;
import com.dx.jxc.pay.component.WebAppInterface;
import com.dx.jxc.pay.utils.CryptUtil;
import com.dx.jxc.pay.utils.ObjToFile;
import com.iboxpay.cashbox.minisdk.CashboxProxy;
import com.iboxpay.cashbox.minisdk.model.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PosPayTest {

    @After
    public void unpaid() {
        // payOrderTradesWithTheSignedSource sets the static paid flag to true, and resetting it
        // here keeps later tests on the unpaid path.
        CashboxProxy.setPaid(false);
    }

    /**
     * Saving the merchant number first makes PayActivity sign in directly rather than prompting
     * for it.
     */
    private static PayActivity signedIn() throws Exception {
        new OperFile(RuntimeEnvironment.getApplication()).writeMerchantNo("1000001");
        return Robolectric.buildActivity(PayActivity.class).setup().get();
    }

    /**
     * This is the pay.component WebAppInterface, not the com.dx.jxc one used by MainActivity.
     */
    private static WebAppInterface bridge(PayActivity pay) {
        return (WebAppInterface) shadowOf((WebView) pay.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    @Test
    public void payPageAsksForTheMerchantNumberThenSignsIn() throws Exception {
        // No merchant number has been saved here, so the activity shows the merchant dialog.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        WebView page = (WebView) pay.findViewById(R.id.webView);
        assertEquals("file:///android_asset/page/main.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        // An outside link goes to a browser intent and leaves the asset page loaded.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://other.example/");
        assertEquals("https://other.example/", shadowOf(pay).getNextStartedActivity().getDataString());
        assertEquals("file:///android_asset/page/main.html", shadowOf(page).getLastLoadedUrl());
        // The bundled page must define androidPayBack, which the activity calls after a payment
        // result.
        assertTrue(new String(pay.getAssets().open("page/main.html").readAllBytes(), "UTF-8").contains("androidPayBack"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("1000001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming saves the number, shows the sign-in toast 签到成功, and sets it on the static
        // Config.config.
        assertEquals("1000001", new OperFile(pay).readMerchantNo());
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1000001", Config.config.getIboxMchtNo());

        // Clearing toasts proves that the next sign-in toast comes from the signedIn activity.
        ShadowToast.reset();
        signedIn();
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        // Started with the action "exitApp", PayActivity finishes during setup.
        PayActivity exiting = Robolectric.buildActivity(PayActivity.class, new Intent("exitApp")).setup().get();
        assertTrue(exiting.isFinishing());
    }

    @Test
    public void payBridgeCalls() throws Exception {
        PayActivity pay = signedIn();
        WebAppInterface bridge = bridge(pay);
        // A comma decimal is rejected with a toast, and no pay screen starts.
        bridge.posPay("B001", "12,5", "sale");
        assertEquals("您输入的金额[12,5]有误,请重新输入。", ShadowToast.getTextOfLatestToast());
        bridge.posPay("B001", "12.50", "sale");
        IntentForResult order = shadowOf(pay).getNextStartedActivityForResult();
        // The amount is passed on as the original text, and the bill id travels alongside it.
        assertEquals("12.50", order.intent.getStringExtra("pay_amount"));
        assertEquals("B001", order.intent.getStringExtra("billId"));
        // A RESULT_OK answer makes the page run _.androidPayBack().
        shadowOf(pay).receiveResult(order.intent, Activity.RESULT_OK, new Intent().putExtra("pay_input", "sale"));
        assertEquals("javascript:_.androidPayBack()", shadowOf((WebView) pay.findViewById(R.id.webView)).getLastLoadedUrl());

        // The HouseId from the JSON becomes the push account with its hyphen removed ("8a2b-77c1"
        // becomes "8a2b77c1").
        bridge.bindPushAccount("{\"HouseId\":\"8a2b-77c1\"}", "{}");
        assertEquals("8a2b77c1", ((PushServiceFactory.StandIn) PushServiceFactory.getCloudPushService()).account);
        assertEquals("账号绑定成功:8a2b77c1", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) pay.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866000001234567");
        // With a device id available, getOnlyCode returns 32 lowercase hex characters.
        assertTrue(bridge.getOnlyCode().matches("[0-9a-f]{32}"));
        bridge.setMechantNo();
        assertEquals("设置商户号", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The menu's pay item starts the checkout screen without an amount, so its amount field
        // starts empty.
        pay.onOptionsItemSelected(new RoboMenu(pay).add(0, R.id.action_pay, 0, "收款"));
        Intent menuPay = shadowOf(pay).getNextStartedActivity();
        PayOrderActivity screen = Robolectric.buildActivity(PayOrderActivity.class, menuPay).setup().get();
        assertEquals("", ((EditText) screen.findViewById(R.id.edt_amount)).getText().toString());
        // Unlike MainActivity's bridge, exitApp here finishes the activity.
        bridge.exitApp();
        assertTrue(pay.isFinishing());
    }

    /** Signed in, the page's posPay opens the pay screen. */
    private static PayOrderActivity payScreen(String billId, String amount) throws Exception {
        PayActivity pay = signedIn();
        bridge(pay).posPay(billId, amount, "sale");
        // Builds the checkout screen from the intent posPay started for a result, so it carries
        // billId and pay_amount.
        return Robolectric.buildActivity(PayOrderActivity.class,
                shadowOf(pay).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Reads the first object serialized into ObjToFile.FILE_NAME in the files directory; callers
     * inspect its fields by reflection.
     */
    private static Object savedOrder(Context context) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), ObjToFile.FILE_NAME)))) {
            return in.readObject();
        }
    }

    @Test
    public void payOrderTradesWithTheSignedSource() throws Exception {
        PayOrderActivity screen = payScreen("B001", "12.50");
        EditText amount = (EditText) screen.findViewById(R.id.edt_amount);
        // The clear icon empties the amount field and hides itself.
        View clear = screen.findViewById(R.id.iv_clear);
        assertEquals("12.50", amount.getText().toString());
        clear.performClick();
        assertEquals("", amount.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        amount.setText("12.50");

        // The pay-type rows behave as a single choice: selecting one clears the mark on the
        // others.
        screen.findViewById(R.id.rl_wechat_code).performClick();
        assertTrue(screen.findViewById(R.id.rbtn_pay_type_selected_wechat_code).isSelected());
        screen.findViewById(R.id.rl_zhifubao_code).performClick();
        assertFalse(screen.findViewById(R.id.rbtn_pay_type_selected_wechat_code).isSelected());
        assertTrue(screen.findViewById(R.id.rbtn_pay_type_selected_zhifubao_code).isSelected());
        assertFalse(screen.findViewById(R.id.rbtn_pay_type_selected_swip).isSelected());
        screen.findViewById(R.id.btn_pay).performClick();
        assertFalse(screen.findViewById(R.id.btn_pay).isEnabled()); // until the signature comes back
        // The order file appears once the trade has answered, which is when the pay button is
        // enabled again.
        PayScreensTest.waitFor(() -> new File(screen.getFilesDir(), ObjToFile.FILE_NAME).exists());
        assertTrue(screen.findViewById(R.id.btn_pay).isEnabled());
        CashboxProxy box = CashboxProxy.getInstance(screen);
        // 12.50 yuan is sent to the cashbox as "1250" fen.
        assertEquals("1250", box.lastAmount);
        String source = CryptUtil.getDefaultSign(Config.config, "1250", box.lastOutTradeNo, null, box.lastAdditional.getMap());
        // The sign is MD5 over the UTF-8 sign source, written as 32 lowercase hex digits. %032x
        // restores the leading zeros that BigInteger drops.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8")))), box.lastSign);
        // resv joins the bill id, 3 and the pay input with "@".
        assertEquals("B001@3@sale", box.lastAdditional.get("resv"));
        // yyyyMMddHHmmss strings are fixed width with the most significant field first, so string
        // order equals time order and the cutoff must lie in the future.
        assertTrue(box.lastAdditional.get("cutOffTime").compareTo(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())) > 0);
        // Unpaid, the saved order records a failed trade (交易失败) and the pay type, and the screen
        // stays open.
        assertEquals("交易失败", ReflectionHelpers.getField(savedOrder(screen), "mTradeStatus"));
        assertEquals("支付宝二维码支付", ReflectionHelpers.getField(savedOrder(screen), "mPayType"));
        assertFalse(screen.isFinishing());

        // Paid, a swipe payment finishes the screen with RESULT_FIRST_USER.
        CashboxProxy.setPaid(true);
        screen.findViewById(R.id.rl_swip).performClick();
        screen.findViewById(R.id.btn_pay).performClick();
        PayScreensTest.waitFor(screen::isFinishing);
        assertEquals("交易成功", ReflectionHelpers.getField(savedOrder(screen), "mTradeStatus"));
        // The saved amount is "12.5", without the trailing zero typed as 12.50.
        assertEquals("12.5", ReflectionHelpers.getField(savedOrder(screen), "mAmount"));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
    }

    @Test
    public void backReturnsThePayInput() throws Exception {
        PayOrderActivity screen = payScreen("B002", "3");
        // Closing the screen returns the pay input it was opened with and finishes it.
        screen.closeActivity(null);
        assertEquals("sale", shadowOf(screen).getResultIntent().getStringExtra("pay_input"));
        assertTrue(screen.isFinishing());
    }
}
