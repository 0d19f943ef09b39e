/*
 * Hosts a WebView that shows a remote start page and lets that page's scripts call native features
 * through a WebAppInterface built around a shared BtOper. setContentViewAfter starts an update
 * check on a worker thread, sets up the WebView, registers the script interface, registers the
 * payment SDK and starts shake detection. Features that need another activity (photo picking,
 * contact picking, barcode scanning, Bluetooth printer setup) are started with
 * startActivityForResult. onActivityResult routes each request code back to a stored ValueCallback
 * or to the script function named in jsCallBack. Because jsCallBack is shared, the last of
 * getAddressBook or getBarcode to run decides which script function gets the next contact or scan
 * result.
 */
package com.dx.jxc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dx.jxc.bleprint.SelBLEActivity;
import com.dx.jxc.common.BaseActivity;
import com.dx.jxc.common.Des3Utils;
import com.dx.jxc.common.Hex;
import com.dx.jxc.common.OperFile;
import com.dx.jxc.common.UpdateInfo;
import com.dx.jxc.common.UpdateService;
import com.dx.jxc.wxapi.WXPayEntryActivity;
import com.lling.photopicker.PhotoPickerActivity;
import com.squareup.seismic.ShakeDetector;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends BaseActivity implements ShakeDetector.Listener {
    private static final String TAG = "MainActity";
    /**
     * Pending callback for the single-Uri openFileChooser path. It is set just before the picker
     * starts and set to null once a value has been passed back.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for the array-based onShowFileChooser path, with the same set-then-clear
     * lifecycle as mUploadMessage.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    /**
     * These request codes are told apart in onActivityResult, which also handles
     * BtOper.OPENBLUETOOTH_RESULTCODE, so none of them may share a value with that code.
     */
    public static final int FILECHOOSER_RESULTCODE = 101;
    public static final int OPENCONTACTS_RESULTCODE = 103;
    public static final int SETPRINTGONEXT_RESULTCODE = 104;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 102;
    public static final int SCANNING_REQUEST_CODE = 105;
    /**
     * Page scripts see the WebAppInterface under this global name, for example
     * Android.someMethod(...).
     */
    private static final String AppJsClass = "Android";
    /**
     * Appended to getFilesDir() in initWebview. The resulting path is only logged.
     */
    private static final String APP_CACHE_DIRNAME = "/webcache";
    private BtOper btOper;
    private GestureDetector detector;
    /**
     * Name of the page-script function that receives the next contact or scan result. While it is
     * empty, those results are read but not sent to the page.
     */
    private String jsCallBack = "";
    private WebView webView;
    private IWXAPI api;

    final Activity thisActivity = this;

    /**
     * Written by update() on the worker thread, then read on the main thread by showUpdataDialog.
     * The dialog message is sent only after a non-null value has been stored here.
     */
    private UpdateInfo updateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View getContentView() {
        Log.i(TAG, "onCreate: 主界面初始化");
        return inflateView(R.layout.activity_main);
    }

    @Override
    protected void setContentViewAfter(View contentView) {
        // The update check makes a blocking HTTP request, so it runs off the main thread. Any
        // dialog it needs is posted back through handlerversion.
        new Thread() {
            @Override
            public void run() {
                update();
            }
        }.start();
        // initWebview must run before InitObject, because InitObject calls addJavascriptInterface
        // on the webView field that initWebview assigns. Reversing the order would throw a
        // NullPointerException.
        initWebview();
        InitObject();
        initPay();
        initShake();
    }

    /**
     * getPackageInfo throws if the package lookup fails. update() catches that and leaves the
     * version empty, which skips the server check.
     */
    private String getVersionName() throws Exception {
        PackageManager packageManager = getPackageManager();

        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);

        return packInfo.versionName;
    }

    private UpdateInfo getServerUpdateInfo() {
        UpdateInfo info = null;
        try {
            Random rd = new Random();
            // The random query value makes each request URL different, for example ending in
            // "?n=-42", so a cache keyed on the URL cannot return an older update.xml.
            URL url = new URL("https://www.erp-shop.example/file/update.xml?n=" + rd.nextInt());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connection phase is limited, to 5 seconds. The read that follows has no
            // timeout set here.
            conn.setConnectTimeout(5000);

            InputStream is = conn.getInputStream();

            info = getUpdataInfo(is);
            is.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Walks the pull-parser events. For each start tag named version, url or description, nextText
     * reads that tag's text into the matching field, and every other tag is ignored. Malformed XML
     * throws to the caller.
     */
    private UpdateInfo getUpdataInfo(InputStream is) throws Exception {
        UpdateInfo info = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");
        int type = parser.getEventType();
        // Created before the loop, so a well-formed document with none of the three tags still
        // returns a non-null UpdateInfo whose fields were never set.
        info = new UpdateInfo();
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_TAG:
                    if ("version".equals(parser.getName())) {
                        info.setVersion(parser.nextText());
                    } else if ("url".equals(parser.getName())) {
                        info.setUrl(parser.nextText());
                    } else if ("description".equals(parser.getName())) {
                        info.setDescription(parser.nextText());
                    }
                    break;
            }
            type = parser.next();
        }
        return info;
    }

    // 在主线程中弹出升级对话框
    private Handler handlerversion = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This handler was created while the activity was being constructed on the main
            // thread, so messages run on the main looper. Showing a dialog here is therefore
            // allowed even though update() runs on a worker thread. The message's what value is
            // ignored.
            showUpdataDialog();
            super.handleMessage(msg);
        }

    };

    /**
     * Shows the server's description with a custom title view. The positive button starts
     * UpdateService with the download URL under the "update_url" extra, and the negative button
     * only closes the dialog.
     */
    private void showUpdataDialog() {
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        TextView tv = new TextView(this);
        tv.setText("版本升级");
        tv.setTextSize(22);
        tv.setPadding(30, 20, 10, 10);
        tv.setTextColor(Color.BLACK);
        builer.setCustomTitle(tv);

        builer.setMessage(updateInfo.getDescription());
        // 当点确定按钮时启动UpdateService下载新的apk
        builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "下载apk,更新");
                Intent i = new Intent(MainActivity.this, UpdateService.class);
                i.putExtra("update_url", updateInfo.getUrl());
                startService(i);

            }
        });
        builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 什么也不做
            }
        });
        AlertDialog dialog = builer.create();
        dialog.show();
        // getButton is called only after show(), because the dialog's buttons are not reliably
        // available before then.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    /**
     * <p>Title: update</p>
     * <p>Description:检测更新 </p>
     */
    private void update() {
        // 获取应用的版本号
        String versionName = "";
        String serverVersionName = "";
        try {
            versionName = getVersionName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string means getVersionName failed, so no network request is made.
        if (!versionName.equals("")) {
            updateInfo = getServerUpdateInfo();
            if (updateInfo != null) {
                // The versions are compared as plain strings, so any difference prompts the user.
                // For example, local "1.2" against server "1.1" still shows the dialog, and a
                // missing server version (null) also fails equals and prompts.
                serverVersionName = updateInfo.getVersion();
                // 比较
                if (versionName.equals(serverVersionName)) {
                    // 版本号相同不升级
                    Log.i(TAG, "versionName:" + versionName + ",serverVersionName:" + serverVersionName + ",版本号相同无需升级");
                } else {
                    Log.i(TAG, "versionName:" + versionName + ",serverVersionName:" + serverVersionName + ",版本号不同 ,提示用户升级 ");
                    // updateInfo is assigned before this message is sent, so showUpdataDialog
                    // reads the value fetched in this call.
                    handlerversion.sendEmptyMessage(1);
                }
            }

        }
    }

    /**
     * Creates the single BtOper that the script interface, the printer menu item and the Bluetooth
     * branches of onActivityResult all use. It must exist before any of those can fire.
     */
    private void InitObject() {
        btOper = new BtOper(thisActivity, thisActivity);
        webView.addJavascriptInterface(new WebAppInterface(thisActivity, btOper), AppJsClass);
        Log.i(TAG, "InitObject:初始化完成");
    }

    /**
     * The detector is held only in a local variable and started against the system SensorManager.
     * On each detected shake it calls hearShake on this activity.
     */
    private void initShake() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        ShakeDetector sd = new ShakeDetector(this);
        sd.start(sensorManager);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        //----------------得到webview-----------------------------
        Log.i(TAG, "onCreate: 获取webView");
        // Registering the WebView for a context menu makes a long press open onCreateContextMenu,
        // which inflates the same menu as the options menu.
        webView = (WebView) findViewById(R.id.webView);
        registerForContextMenu(webView);
        WebSettings webSettings = webView.getSettings();
        // 支持js脚本
        webSettings.setJavaScriptEnabled(true);
        // 使用localStorage则必须打开
        webSettings.setDomStorageEnabled(true);
        // These two settings let pages loaded from file URLs read other file URLs and send
        // requests to any origin.
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        //---------------------缓存设置(是页面缓存)-----------------------------------------------------------------
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The Web SQL database API is turned on for pages alongside the DOM storage enabled above.
        webSettings.setDatabaseEnabled(true);

        // Only logged. No WebView setting receives this path.
        String dir = this.getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        Log.i(TAG, "cacheDirPath = " + dir);

        //------------------------------------------------------------------------------------------------------
        webView.setWebChromeClient(new MyWebChromeClient());
        // Both clients are installed before loadUrl below, so the first page load already goes
        // through MyWebViewClient's link handling.
        webView.setWebViewClient(new MyWebViewClient());
        // 清除缓存
        webView.clearCache(true);
        //------------------------------------------------

        webView.loadUrl("https://www.erp-shop.example/page/main.html");
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            Toast.makeText(MainActivity.this, "打开文件", Toast.LENGTH_SHORT).show();
            openFileChooserImplForAndroid5(filePathCallback);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooserImpl(uploadMsg);
            Toast.makeText(MainActivity.this, "打开文件", Toast.LENGTH_SHORT).show();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooserImpl(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooserImpl(uploadMsg);
        }
    }

    /**
     * Keeps navigation to the current page's host inside this WebView and hands every other link
     * to an external ACTION_VIEW activity.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println("shouldOverrideUrlLoading url:" + url);
            // A link with no host, such as a tel: or mailto: link, gives null and takes the
            // external branch. For example, on a page from host h, a link to h/x loads here and a
            // link to another host opens elsewhere.
            String host = Uri.parse(url).getHost();
            if (host != null && host.equals(Uri.parse(view.getUrl()).getHost())) {
                view.loadUrl(url);
            } else {
                // 其他网站的链接交给浏览器打开，不在带有 Android 接口的页面里打开
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Returning true stops the WebView from loading the URL itself in both branches. If no
            // app can handle an external link, the exception is logged and nothing opens.
            return true;
        }

        @Override
        @SuppressLint("NewApi")
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this on a background thread for every resource request. It only logs
            // the request and returns the default, so every request goes ahead unchanged.
            System.out.println("shouldInterceptRequest getUrl:" + request.getUrl());
            System.out.println("shouldInterceptRequest getMethod:" + request.getMethod());
            System.out.println("shouldInterceptRequest getRequestHeaders:" + request.getRequestHeaders().toString());
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Creates the payment SDK handle with the app id from WXPayEntryActivity and registers that
     * id. wxPayTest sends nothing if api was never set.
     */
    private void initPay() {
        Log.i(TAG, "onCreate: 开始注册微信");
        api = WXAPIFactory.createWXAPI(thisActivity, WXPayEntryActivity.wxAppid);

        // 将应用的appId注册到微信
        api.registerApp(WXPayEntryActivity.wxAppid);
    }

    /**
     * 获取保存的蓝牙设备序列号,实现持久化功能
     */
    public String getSavedBlueDeviceAddr() {
        // OperFile.readFile supplies the stored value. A null result and the literal text "null"
        // both become empty, and an exception leaves the initial empty string, so callers always
        // get a trimmed, non-null string.
        String daddr = "";
        OperFile of = new OperFile(thisActivity);
        try {
            daddr = of.readFile();
            if ("null".equals(daddr))
                daddr = "";
            if (daddr == null)
                daddr = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return daddr.trim();
    }

    /**
     * deviceAddr must not be null, since it is trimmed directly. The file is written only when the
     * trimmed values differ, so stored "AA:BB " and new " AA:BB" count as equal and nothing is
     * written.
     */
    public void saveBlueDeviceAddr(String deviceAddr) {
        OperFile of = new OperFile(thisActivity);
        String d;
        try {
            d = of.readFile();

            if (d == null)
                d = "";

            if (!Objects.equals(d.trim(), deviceAddr.trim())) {
                // 这里避免写入文件频率过高
                of.writeFile(deviceAddr.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same request code as getAddressBook, so the picked contact goes to whatever
     * jsCallBack holds from an earlier getAddressBook or getBarcode call. If that is still empty,
     * the contact is read but not sent to the page.
     */
    @Override
    public void hearShake() {
        Toast.makeText(thisActivity, "读取通讯录", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "读取通讯录: 摇一摇");
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, OPENCONTACTS_RESULTCODE);
    }

    /**
     * The picker shows a camera entry, uses select mode 0 and allows at most 9 items.
     */
    private Intent getChooserIntent() {
        int selectedMode = 0;
        boolean showCamera = true;
        int maxNum = 9;
        Intent intent = new Intent(MainActivity.this, PhotoPickerActivity.class);
        intent.putExtra("is_show_camera", showCamera);
        intent.putExtra("select_mode", selectedMode);
        intent.putExtra("max_num", maxNum);
        return intent;
    }

    /**
     * The request code chosen here tells onActivityResult which of the two stored callbacks to
     * answer.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        startActivityForResult(getChooserIntent(), FILECHOOSER_RESULTCODE);

    }

    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;
        startActivityForResult(getChooserIntent(), FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Each branch below is chosen only by requestCode, and the try block around them logs and
        // swallows any exception, for example when a result arrives with a null intent.
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("onActivityResult", "进入ActivityResult");
        try {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                Log.i(TAG, "onActivityResult: 开始处理文件-v4");
                // If no callback is pending there is no one to answer, so the result is dropped.
                if (null == mUploadMessage) {
                    return;
                }
                if (resultCode == RESULT_OK) {

                    // The picker returns its file paths in the "picker_result" extra.
                    ArrayList<String> result = intent.getStringArrayListExtra("picker_result");
                    for (String path : result) {
                        Log.i(TAG, "onActivityResult: " + path);
                        Log.i(TAG, "onActivityResult: 开始处理文件-v4");
                        if (null != mUploadMessage) {
                            Uri uri = Uri.fromFile(new File(path));
                            Log.i(TAG, "onActivityResult: Uri:" + uri.getHost());
                            mUploadMessage.onReceiveValue(uri);
                            // The callback is cleared after the first path is delivered, so with
                            // several picked paths the next iteration takes the else branch and
                            // returns. The page receives only the first path.
                            mUploadMessage = null;
                        } else {
                            return;
                        }
                    }
                } else {
                    // On cancel the WebView still gets a value (Uri.EMPTY) and the field is
                    // cleared, so a later chooser request starts fresh.
                    mUploadMessage.onReceiveValue(Uri.EMPTY);
                    mUploadMessage = null;
                }
            } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
                Log.i(TAG, "onActivityResult: 开始处理文件-v5");
                if (null == mUploadMessageForAndroid5) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    ArrayList<String> result = intent.getStringArrayListExtra("picker_result");
                    for (String path : result) {
                        if (null != mUploadMessageForAndroid5) {
                            Uri uri = Uri.fromFile(new File(path));
                            Uri[] uriSet;
                            if (uri != null) {
                                uriSet = new Uri[]{uri};
                            } else {
                                uriSet = new Uri[]{};
                            }
                            mUploadMessageForAndroid5.onReceiveValue(uriSet);
                            mUploadMessageForAndroid5 = null;
                        } else {
                            return;
                        }
                    }
                } else {
                    // On cancel the array callback gets an empty array and is cleared, as in the
                    // single-Uri branch.
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                    mUploadMessageForAndroid5 = null;
                }
            } else if (requestCode == OPENCONTACTS_RESULTCODE) {
                if (resultCode == Activity.RESULT_OK) {

                    ContentResolver contentResolver = getContentResolver();
                    Uri contactData = intent.getData();
                    // The picked contact URI gives DISPLAY_NAME and _ID. The phone table is then
                    // filtered by that CONTACT_ID, and only its first row's number is used.
                    Cursor cursor = managedQuery(contactData, null, null, null, null);
                    cursor.moveToFirst();
                    String username = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                    String usernumber = "";
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null,
                            null);
                    if (phone.moveToNext()) {
                        usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phone.close();
                    // For name "Ann" and number "555", quote produces "Ann@555", so the page runs
                    // cb("Ann@555"). A contact without a phone row sends "Ann@".
                    if (!TextUtils.isEmpty(jsCallBack)) {
                        // 联系人数据作为转义后的字符串传给页面脚本
                        webView.loadUrl("javascript:" + jsCallBack + "(" + JSONObject.quote(username + "@" + usernumber) + ")");
                    }
                }
            } else if (requestCode == BtOper.OPENBLUETOOTH_RESULTCODE) {
                // 开启蓝牙的请求,结果不为0时继续
                if (resultCode != 0) {
                    btOper.afterOpenBlueTooth();
                }
            } else if (requestCode == SETPRINTGONEXT_RESULTCODE) {
                // Any result code, including cancel, continues the print flow after SelBLEActivity
                // returns.
                btOper.afterOpenBlueTooth();
            } else if (requestCode == SCANNING_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                String result = bundle.getString("result");
                if (!TextUtils.isEmpty(jsCallBack)) {
                    // The scan text is read from the "result" extra and passed through the page's
                    // execCallback. With jsCallBack "onScan" and result "123", the page runs
                    // execCallback("onScan", "123").
                    webView.loadUrl("javascript:execCallback(\"" + jsCallBack + "\", " + JSONObject.quote(result) + ")");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 捕捉返回键,页面地址含page时交给页面脚本处理返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            try {
                // The check matches "page" anywhere in the URL, for example a /page/ path. A null
                // URL throws, the catch below handles it, and the key then gets the default back
                // behaviour.
                if (webView.getUrl().indexOf("page") >= 0) {
                    webView.loadUrl("javascript:_.androidBack();");
                    res = true;
                } else {
                    res = super.onKeyDown(keyCode, event);
                }
            } catch (Exception ex) {
                res = super.onKeyDown(keyCode, event);
            }
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }


    /**
     * Shared by the options and context menus. It returns true for every listed id, including
     * action_Server176, which does nothing, and false for unknown ids so the framework keeps
     * handling them.
     */
    private boolean doMenuItem(int id) {
        boolean res = true;
        switch (id) {
            case R.id.action_LocalServer:
                webView.loadUrl("https://www.erp-shop.example/page/main.html");
                break;
            case R.id.action_Server176:
                break;
            case R.id.action_Server180:
                webView.loadUrl("https://www.erp-shop.example/page/main.html");
                break;
            case R.id.action_Server166:
                webView.loadUrl("http://192.168.0.166:99");
                break;
            case R.id.action_Server156:
                webView.loadUrl("http://192.168.0.156");
                break;

            case R.id.action_Server120:
                webView.loadUrl("https://www.erp-shop.example/page/main.html");
                break;
            case R.id.action_ServerBaidu:
                webView.loadUrl("http://www.baidu.com");
                break;
            case R.id.action_ServerInput:
                final EditText inputServer = new EditText(thisActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setTitle("输入网址").setIcon(
                        android.R.drawable.ic_dialog_info).setView(
                        inputServer).setNegativeButton("取消", null);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String url = inputServer.getText().toString();
                                if (!url.contains("http://") && !url.contains("https://")) {
                                    url = "http://" + url;
                                }
                                webView.loadUrl(url);
                            }
                        });
                final AlertDialog dialog = builder.show();
                // Pressing the keyboard's action key clicks the positive button, so the URL loads
                // the same way as a tap on the button.
                inputServer.setOnEditorActionListener(
                        new TextView.OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (btn != null) {
                                    btn.performClick();
                                } else {
                                    System.out.println("按钮为空");
                                }
                                return true;
                            }
                        });
                break;
            case R.id.action_Server166_81:
                webView.loadUrl("http://192.168.0.166:81");
                break;
            case R.id.action_setPrinter:
                Log.i(TAG, "doMenuItem: setPrinter");
                startActivity(new Intent(this, SelBLEActivity.class));
                break;
            // btOper.preparePrint is called directly, with no result to wait for.
            case R.id.action_initPrinter:
                btOper.preparePrint();
                break;
            case R.id.action_refreshPage:
                webView.reload();
                break;
            case R.id.action_emptyCache:
                startActivity(new Intent(this, TftPayActivity.class));
                break;
            case R.id.action_testLkl:
                startActivity(new Intent(this, LklPayActivity.class));
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu inflated from menu_main.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflates the same menu_main as the options menu, so long-press items also go through
        // doMenuItem.
        getMenuInflater().inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return doMenuItem(item.getItemId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return doMenuItem(item.getItemId());
    }


    /**
     * Stores the callback name and opens the contact picker. It returns "" at once, and the
     * contact arrives later through onActivityResult.
     */
    public String getAddressBook(String callback) {
        jsCallBack = callback;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, OPENCONTACTS_RESULTCODE);
        return "";
    }

    public void openPosApp() {
        // getLaunchIntentForPackage returns null when that package is not installed or has no
        // launcher activity.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.dxjxc.pay");
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        } else {
            Log.i(TAG, "openPosApp: 没有安装App");
        }
    }

    public void printSet() {
        Toast.makeText(this, "设置蓝牙", Toast.LENGTH_SHORT).show();
        Intent enableBtIntent = new Intent(this, SelBLEActivity.class);
        // REORDER_TO_FRONT brings an existing SelBLEActivity instance forward instead of starting
        // a new one. No result is requested here, unlike setPrintToNext.
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(enableBtIntent);
    }

    public void setPrintToNext() {
        Intent enableBtIntent = new Intent(this, SelBLEActivity.class);
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Uses SETPRINTGONEXT_RESULTCODE so that when SelBLEActivity returns, onActivityResult
        // calls btOper.afterOpenBlueTooth.
        startActivityForResult(enableBtIntent, SETPRINTGONEXT_RESULTCODE);
    }

    public String getOnlyCode() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // getDeviceId needs the phone-state permission. The ID bytes are encrypted with Des3Utils
        // and returned as a hex string.
        String imei = tm.getDeviceId();

        byte[] secretArr = Des3Utils.encryptMode(imei.getBytes());
        return new String(Hex.encodeHex(secretArr));
    }

    public void getBarcode(String callback) {
        jsCallBack = callback;
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, MipcaActivityCapture.class);
        // CLEAR_TOP makes any activities above an existing scanner instance close before the
        // scanner shows.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNING_REQUEST_CODE);
    }

    public void exitApp() {
        // With false, the task moves to the back only when this activity is the root of its task.
        // The activity itself is not finished.
        moveTaskToBack(false);
    }

    public void wxPayTest(String partnerId, String prepayId, String nonceStr, String timeStamp,
                          String sign) {
        Toast.makeText(this, "PayTest:In", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "wxPayTest: inFunction");
        if (api != null) {
            Log.d(TAG, "wxPayTest: InTest");
            PayReq req = new PayReq();
            req.appId = WXPayEntryActivity.wxAppid;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            // packageValue is fixed, while the other request fields are taken unchanged from the
            // caller's arguments.
            req.packageValue = "Sign=WXPay";
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.sign = sign;
            Toast.makeText(this, "PayTest:ToSend", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "wxPayTest: " + req.toString());
            api.sendReq(req);
        }
    }

}
