/*
 * Drives MainActivity under Robolectric and checks how its WebView, options menu, back key and the
 * JavaScript object registered as "Android" respond. setUp starts the activity and pulls out the
 * WebView and that bridge object, which every test reuses. Results are read back from Robolectric
 * shadows: the last URL given to the WebView, the next started intent, toasts and dialogs. Several
 * tests chain two activities: a bridge call starts an activity for a result, the test builds that
 * activity from the recorded intent and acts on it, then hands its result code and intent back to
 * MainActivity with receiveResult and checks the javascript: URL the page receives.
 */
package com.dx.jxc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.dx.jxc.bleprint.SelBLEActivity;
import com.dx.jxc.wxapi.WXPayEntryActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lling.photopicker.PhotoPickerActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Robolectric runner simulates the Android framework on the JVM, which is what makes the
 * shadowOf queries below work.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private WebView webView;
    /**
     * The object the activity registered for page scripts under the name "Android"; tests call its
     * methods directly, the way page JavaScript would.
     */
    private WebAppInterface bridge;

    @Before
    public void setUp() {
        // @Before runs before each test, so every test gets a newly started MainActivity and fresh
        // references to its views.
        main = AppStartTest.startMain();
        webView = (WebView) main.findViewById(R.id.webView);
        // getJavascriptInterface returns whatever was passed to addJavascriptInterface under
        // "Android". The cast requires that object to be a com.dx.jxc.WebAppInterface.
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * ShadowWebView records loadUrl calls, so this returns both page navigations and the
     * javascript: calls the activity makes into the page.
     */
    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Builds and inflates a new RoboMenu on each call so that findItem can locate the id. The
     * assertion requires onOptionsItemSelected to report the item as handled.
     */
    private void select(int id) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(main.onOptionsItemSelected(menu.findItem(id)));
    }

    /**
     * Pops the next started intent. Explicit intents are identified by their target class name,
     * and implicit ones (browser, Bluetooth enable) by their action. This throws
     * NullPointerException if nothing was started.
     */
    private String nextStarted() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /**
     * Both URLs make shouldOverrideUrlLoading return true, so the WebView never navigates on its
     * own. The client loads same-site links itself and hands other sites to an ACTION_VIEW intent.
     */
    @Test
    public void linksToOtherSitesOpenOutsideThePage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.erp-shop.example/page/sale.html"));
        assertEquals("https://www.erp-shop.example/page/sale.html", lastUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page.html"));
        // The last URL is still the sale page, which shows that the outside link was not loaded
        // into the WebView.
        assertEquals("https://www.erp-shop.example/page/sale.html", lastUrl());
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/page.html", browser.getDataString());
    }

    @Test
    public void menuItemsLoadPagesAndOpenScreens() {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Pins the inflated menu at 14 items, so adding or removing a menu entry breaks this test.
        assertEquals(14, menu.size());
        select(R.id.action_Server166);
        assertEquals("http://192.168.0.166:99", lastUrl());
        select(R.id.action_LocalServer);
        assertEquals("https://www.erp-shop.example/page/main.html", lastUrl());

        select(R.id.action_ServerInput);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("shop.example/page/a.html");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that any work posted by the button click runs before the URL
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://shop.example/page/a.html", lastUrl());

        select(R.id.action_refreshPage);
        // Refresh goes through reload() rather than loadUrl, so it shows up in the reload counter
        // instead of lastUrl.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        select(R.id.action_setPrinter);
        assertEquals(SelBLEActivity.class.getName(), nextStarted());
        select(R.id.action_emptyCache);
        assertEquals(TftPayActivity.class.getName(), nextStarted());
        select(R.id.action_testLkl);
        assertEquals(LklPayActivity.class.getName(), nextStarted());
        // With the default adapter reported as disabled, the init-printer item asks the system to
        // enable Bluetooth, an implicit intent that nextStarted identifies by its action.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        select(R.id.action_initPrinter);
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted());
    }

    @Test
    public void backKeyGoesToThePageOnlyOnPages() {
        // On the page loaded at start, onKeyDown consumes the back key (returns true) and forwards
        // it to the page as a javascript: call instead of finishing the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:_.androidBack();", lastUrl());
        assertFalse(main.isFinishing());

        // Once the WebView holds this address, a full back press (down then up, as a real key
        // produces) loads nothing new and finishes the activity.
        webView.loadUrl("http://192.168.0.156");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("http://192.168.0.156", lastUrl());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bridgeToastUuidExitAndPosApp() throws Exception {
        bridge.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertTrue(bridge.getIsAndroid());

        // getPhoneUUID reads the device id, so the test grants the permission and sets an id for
        // the telephony shadow to return.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866000001234567");
        // getPhoneUUID returns hex text. Decoding it with Hex.str2Bytes and decrypting with DESede
        // in ECB mode with PKCS5 padding must give back the device id, which pins the cipher, the
        // mode and the encoding together.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("dxjxc-only-code-3des-key".getBytes(), "DESede"));
        byte[] plain = cipher.doFinal(com.dx.jxc.common.Hex.str2Bytes(bridge.getPhoneUUID()));
        assertEquals("866000001234567", new String(plain));

        bridge.openPosApp();
        // While no launcher activity exists for the POS package, openPosApp starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        ComponentName pos = new ComponentName("com.dxjxc.pay", "com.dxjxc.pay.Main");
        // Registering the component with a MAIN/LAUNCHER filter lets the package manager resolve a
        // launch intent for the package, so the second openPosApp call starts it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(pos);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(pos, filter);
        bridge.openPosApp();
        assertEquals("com.dxjxc.pay.Main", nextStarted());

        bridge.exitApp();
        // exitApp moves the task to the back instead of finishing the activity.
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void barcodeFromTheCameraReachesThePage() throws Exception {
        // The argument is the name of the page callback that later receives the code.
        bridge.getBarcode("onCode");
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Builds the capture screen from the exact intent MainActivity sent, so that any extras it
        // carries reach it.
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, request.intent).setup().get();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The simulated surface never reports itself created. Calling every registered callback by
        // hand lets the capture screen react as if its preview surface came up, after which it
        // holds a camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the private field named "camera" by reflection, so renaming that field breaks this
        // test.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // This is the size of a YUV 4:2:0 preview frame: width*height luma bytes plus half as many
        // for chroma. For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Setting every byte to 255 makes the whole luma plane white, so only the modules drawn
        // below are dark.
        Arrays.fill(frame, (byte) 255);
        // The code is a square whose side equals the frame height, so it fits inside a frame at
        // least as wide as it is tall.
        BitMatrix code = new QRCodeWriter().encode("6901234567892", BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Luma is stored row-major, so pixel (x, y) sits at index y*width + x, and
                    // each dark module becomes luma 0.
                    frame[y * size.width + x] = 0;
                }
            }
        }
        // Delivers the frame to the preview callback registered on the camera. A successful decode
        // makes the capture screen finish with a result.
        shadowOf(camera).invokePreviewCallback(frame);

        assertTrue(capture.isFinishing());
        // Hands the capture screen's result back to MainActivity as if the system returned it.
        shadowOf(main).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The decoded text reaches the page through execCallback, together with the callback name
        // passed to getBarcode.
        assertEquals("javascript:execCallback(\"onCode\", \"6901234567892\")", lastUrl());
    }

    @Test
    public void pickedContactAndShakeOpenTheContacts() {
        // Registers the provider under the contacts authority so that queries the activity makes
        // through its ContentResolver reach it.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor cursor;
                // Phone lookups must select by the contact id (7) taken from the contact row. Any
                // other URI returns that single contact row.
                if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                    assertEquals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7", selection);
                    cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                    cursor.addRow(new Object[]{"13800000000"});
                } else {
                    cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                    cursor.addRow(new Object[]{"7", "张三"});
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // getAddressBook starts an ACTION_PICK for a result, and the callback name becomes the
        // JavaScript function called with the choice.
        bridge.getAddressBook("onContact");
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The returned data is a contact URI ending in id 7, which leads the activity to query the
        // name and then the phone number.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // Name and number come back joined by "@" in a single string argument.
        assertEquals("javascript:onContact(\"张三@13800000000\")", lastUrl());

        SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Thirty accelerometer readings 20 ms apart (timestamps in nanoseconds, spanning 0 to 580
        // ms), with the z axis at 30, about three times gravity, are enough to make the activity
        // start the contact picker.
        for (int i = 0; i < 30; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 20_000_000L).setValues(new float[]{0, 0, 30}).build();
            shadowOf(sm).sendSensorEventToListeners(event);
        }
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(main).getNextStartedActivityForResult().intent.getData());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void fileChooserGetsThePickedPhotoOrNothing() throws Exception {
        // Creates an empty goods.jpg in the public pictures directory so the photo picker has an
        // item to list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File photo = new File(pictures, "goods.jpg");
        new FileOutputStream(photo).close();
        // Anonymous classes may only capture effectively final variables, so the callback writes
        // its result into a one-slot array.
        final Uri[][] got = new Uri[1][];
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The file chooser parameters are passed as null; the client still has to start a picker
        // for a result.
        chrome.onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        }, null);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, request.intent).setup().get();
        // Clicking list position 1 is expected to select the file created above.
        shadowOf(findList(picker)).performItemClick(1);
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, got[0]);

        final Uri[] old = new Uri[1];
        // openFileChooser taking a single-Uri callback is not part of the WebChromeClient API
        // being compiled against here, so it is found by reflection on the client's own class.
        // getMethod only finds public methods.
        java.lang.reflect.Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        open.setAccessible(true);
        open.invoke(chrome, new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                old[0] = value;
            }
        });
        request = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled pick with no data must still answer the old-style callback, and it answers
        // with Uri.EMPTY rather than null.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Uri.EMPTY, old[0]);
    }

    /**
     * Assumes the picker's layout puts a ViewGroup first under the content frame, with the
     * ListView as that group's first child. A different layout makes a cast here fail.
     */
    private static ListView findList(Activity activity) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) root.getChildAt(0);
    }

    @Test
    public void wxPayRequestIsSentThroughTheRegisteredApi() {
        // sentRequests is static, so it is cleared to keep requests from other tests out of index
        // 0.
        WXAPIFactory.sentRequests.clear();
        // Arguments in order: partner id, prepay id, nonce, timestamp, sign. The app id and
        // package value are filled in by the bridge itself.
        bridge.wxPay("1900000109", "wx201410272009395522657a690389285100", "5K8264ILTKCH16CQ", "1412000000", "C380BEC2BFD727A4B6845133519F3AD6");
        PayReq req = WXAPIFactory.sentRequests.get(0);
        assertEquals(WXPayEntryActivity.wxAppid, req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("wx201410272009395522657a690389285100", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("5K8264ILTKCH16CQ", req.nonceStr);
        assertEquals("1412000000", req.timeStamp);
        assertEquals("C380BEC2BFD727A4B6845133519F3AD6", req.sign);
        // The request's app id must already have been registered with the API before the request
        // was sent.
        assertTrue(WXAPIFactory.registeredAppIds.contains(req.appId));
    }
}
