/*
 * Hosts the payment screen: a full-screen WebView shows a local HTML page, and a JavaScript bridge
 * named Android lets that page call this activity's public methods. On start it reads a stored
 * merchant number, asking for one in a dialog if none is saved, and signs in to the iboxpay
 * cashbox SDK with it. Payments go to PayOrderActivity through startActivityForResult, and
 * onActivityResult reports back to the page through a JavaScript call. bindPushAccount keeps the
 * login data and binds its house ID as the push account.
 */
package com.dx.jxc.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.dx.jxc.R;
import com.dx.jxc.common.Des3Utils;
import com.dx.jxc.common.Hex;
import com.dx.jxc.common.OperFile;
import com.dx.jxc.pay.component.WebAppInterface;
import com.dx.jxc.pay.utils.LoginPosResponse;
import com.dx.jxc.pay.utils.LoginRequest;
import com.iboxpay.cashbox.minisdk.CashboxProxy;
import com.iboxpay.cashbox.minisdk.callback.IAuthCallback;
import com.iboxpay.cashbox.minisdk.exception.ConfigErrorException;
import com.iboxpay.cashbox.minisdk.model.Config;
import com.iboxpay.cashbox.minisdk.model.ErrorMsg;
import com.iboxpay.cashbox.minisdk.model.PrintPreference;

import java.io.IOException;
import java.lang.reflect.Method;

public class PayActivity extends Activity {
    private WebView webView;
    @SuppressLint("SetJavaScriptEnabled")
    public static PayActivity payActivity = null;


    public static final int OK = 1;
    public static final int FinishPay = 2;

    /**
     * Request code for PayOrderActivity launches; onActivityResult matches returning results
     * against it.
     */
    public static final int PAYSALEBILL_RESULT = 1001;
    /**
     * Holds the same value, 1001, as PAYSALEBILL_RESULT.
     */
    public static final int PAYFINISH_RESULT = 1001;

    private static final String TAG = "MainActity";

    /**
     * App code passed to every new cashbox Config built in signUp.
     */
    private String mAppCode = "3000430";
    private String jsCallBack = "";

    private static final String APP_CACHE_DIRNAME = "/webcache";  //缓存地址
    /**
     * Created in initData and handed to each Config built in signUp.
     */
    private PrintPreference printPreference;//内置打印机


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen layout flags and transparent status bar, available from API 21, let the
        // page draw underneath the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_pay);

        // Assigned before initView and initData, so anything they trigger can already reach this
        // instance through payActivity.
        payActivity = this;
        initView();
        initData();

        Intent intent = getIntent();
        if (intent != null) {
            try {
                // The intent's action string is looked up as the name of a public no-argument
                // method and is invoked only when PayActivity itself declares it. Any lookup or
                // invocation failure is printed and ignored, for example an action such as
                // android.intent.action.MAIN, which names no method.
                if (intent.getAction() != null) {
                    Method m = this.getClass().getMethod(intent.getAction());
                    if (m.getDeclaringClass() == PayActivity.class) {
                        m.invoke(this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captured at construction and used as the Context for the bridge, toasts, intents and
     * OperFile.
     */
    final Activity thisActivity = this;
    private LoginPosResponse loginResponse = null;
    private String acountStr = "";
    /**
     * Private and never reassigned in this class, so getIsLoginPush returns false.
     */
    private Boolean isLoginPush = false;
    private void initData() {
        printPreference = new PrintPreference();
        checkMechantNo();
    }

    /**
     * Signs the device in to the cashbox SDK under the given merchant number; the start, the
     * success and the failure of the sign-in are each shown as a toast.
     */
    private void signUp(String merchantNo) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "正在签到", Toast.LENGTH_SHORT).show();
            }
        });
        Log.e(TAG, "initData--merchantNo="+merchantNo);
        // Config.config is a static slot, so each sign-up replaces the configuration built by the
        // previous one.
        Config.config = new Config(mAppCode, printPreference);
        Config.config.setIboxMchtNo(merchantNo);

        try {
            // Each SDK callback posts its toast through runOnUiThread, which runs the toast at
            // once when already on the main thread and queues it otherwise.
            CashboxProxy.getInstance(PayActivity.this).initAppInfo(Config.config, new IAuthCallback() {
                @Override
                public void onAuthSuccess() {
                    Log.d(TAG, "authSuccess");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "签到成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                @Override
                public void onAuthFail(final ErrorMsg msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "签到失败:" + msg.getErrorCode() + " ," + msg.getErrorMsg(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (ConfigErrorException e1) {
            // A rejected configuration is only printed; the user has seen the starting toast but
            // gets no result toast.
            e1.printStackTrace();
        }

    }

    private void initView() {
        // initWebview must run first because InitObject uses the webView field it assigns.
        initWebview();
        InitObject();
    }


    private LoginRequest loginRequest = null;


    private void InitObject() {
        // Page scripts reach this object as window.Android; its exposed methods are called on a
        // WebView background thread, not the main thread.
        webView.addJavascriptInterface(new WebAppInterface(thisActivity), "Android");
        Log.i(TAG, "InitObject:初始化完成");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        Log.i(TAG, "onCreate: 获取webView");
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);//允许js脚本
        settings.setDomStorageEnabled(true); //设置适应Localstorage，启用HTML的DOM存储API。
        settings.setAllowFileAccessFromFileURLs(false);//不允许file URL中的脚本访问本地文件

        settings.setAllowUniversalAccessFromFileURLs(false);//不允许file URL中的脚本跨域访问

        settings.setCacheMode(WebSettings.LOAD_DEFAULT); //设置缓存模式
        settings.setDatabaseEnabled(true); //启用数据库存储API
        // The path is only logged; nothing in this method points the WebView at it.
        String cacheDirPath = this.getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME; //缓存路径

        Log.i(TAG, "cacheDirPath = " + cacheDirPath);


        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());

        // Passing true also removes disk-cached files, so resources are fetched again rather than
        // reused from an earlier run.
        webView.clearCache(true);
        webView.loadUrl("file:///android_asset/page/main.html");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isExit = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                String strUrl = webView.getUrl();
                if (strUrl.indexOf("page") >= 0) {
                    webView.loadUrl("javascript:_.androidBack();");
                    isExit = true;
                } else {
                    isExit = super.onKeyDown(keyCode, event);
                }
            } catch (Exception e) {
                isExit = super.onKeyDown(keyCode, event);
            }
        } else {
            isExit = super.onKeyDown(keyCode, event);
        }
        return isExit;

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Reads the device ID from TelephonyManager, which needs the phone-state permission, encrypts
     * its bytes with Des3Utils.encryptMode and returns them hex-encoded through Hex.encodeHex.
     */
    public String getOnlyCode() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();

        byte[] secretArr = Des3Utils.encryptMode(imei.getBytes());

        return new String(Hex.encodeHex(secretArr));
    }

    public void exitApp()
    {
        this.finish();
    }


    public Boolean getIsLoginPush() {
        return isLoginPush;
    }

    public LoginPosResponse getLoginResponse() {
        return loginResponse;
    }

    public LoginRequest getLoginRequest() {
        return loginRequest;
    }



    /**
     * Stores the login response and request for the getters above, then binds the response's house
     * ID as this device's push account and reports the outcome in a toast and the log.
     */
    public void bindPushAccount(LoginPosResponse loginPosResponse,LoginRequest loginRequest) {
        loginResponse = loginPosResponse;
        this.loginRequest = loginRequest;
        // Hyphens are stripped in place, so a HouseId of "a1-b2-c3" becomes "a1b2c3", and
        // getLoginResponse afterwards also returns the stripped value.
        loginResponse.HouseId = loginResponse.HouseId.replace("-","");
        acountStr = loginResponse.HouseId;

        // An empty ID only shows a toast and binds nothing, though loginResponse and loginRequest
        // have already been updated.
        if (acountStr.equals("") || acountStr == null) {
            Toast.makeText(getApplicationContext(), "请输入账号，谢谢", Toast.LENGTH_SHORT).show();
            return;
        }

        // The push service is fetched from the SDK factory here, not from the MainApplication
        // field.
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.bindAccount(acountStr, new CommonCallback() {

            @Override
            public void onSuccess(String response) {
                Toast.makeText(getApplicationContext(), "账号绑定成功:" + getLoginResponse().HouseId, Toast.LENGTH_SHORT).show();
                Log.i(TAG, "@用户绑定账号 ：" + acountStr + " 成功");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Toast.makeText(getApplicationContext(), "衰! 账号绑定失败 ~", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "@用户绑定账号 ：" + acountStr + " 失败，原因 ： " + errorMessage);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pay, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnV = false;

        int id = item.getItemId();
        switch (id) {
            // The menu entry starts PayOrderActivity with an empty amount and without billId or
            // pay_input extras.
            case R.id.action_pay: {
                Intent i = new Intent(payActivity, PayOrderActivity.class);
                i.putExtra("pay_amount", "");
                startActivityForResult(i, PAYSALEBILL_RESULT);
                returnV = true;
                break;
            }
            default:
                returnV = super.onOptionsItemSelected(item);
        }

        return returnV;
    }


    /**
     * Validates the amount, then opens PayOrderActivity with the bill ID, the amount and the
     * payInput tag, which onActivityResult later reads back.
     */
    public void posPay(String billId, String payMoney,String payInput) {
        try {
            // The parse only validates: "12.50" passes, while "12,50" or "" throws and shows the
            // toast. The original string, not the parsed number, is forwarded.
            Double.parseDouble(payMoney);
        } catch (NumberFormatException e) {
            Toast.makeText(thisActivity, "您输入的金额[" + payMoney + "]有误,请重新输入。", Toast.LENGTH_SHORT).show();
            return;
        }


        Intent intent = new Intent(thisActivity, PayOrderActivity.class);
        intent.putExtra("pay_amount", payMoney);
        intent.putExtra("billId", billId);
        intent.putExtra("pay_input",payInput);

        // The result comes back to onActivityResult under PAYSALEBILL_RESULT.
        startActivityForResult(intent, PAYSALEBILL_RESULT);
    }


    /**
     * Returns "" when OperFile reports an IOException, which checkMechantNo treats the same as a
     * missing number.
     */
    public String readMechantNo(){
        OperFile of=new OperFile(thisActivity);
        String r="";
        try {
            r=of.readMerchantNo();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;

    }

    /**
     * A write failure is only printed; the dialog still calls signUp with the entered number.
     */
    public void writeMechantNo(String merchantNo){
        OperFile of=new OperFile(thisActivity);
        try {
            of.writeMerchantNo(merchantNo);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setMechantNo() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        // Number-only keyboard; the value is still taken as text, so leading zeros are kept.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setTitle("设置商户号").setView(input)
                .setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is not checked for emptiness, so an empty entry is saved and passed to
                // signUp as it is.
                String str = input.getText().toString();
                writeMechantNo(str);
                signUp(str);
            }
        });
        // The listener is attached after show() because getButton returns a button only once the
        // dialog has been created.
        final AlertDialog dialog = builder.show();
        // Pressing the keyboard's action key clicks OK, so the entry can be confirmed from the
        // keyboard; returning true consumes the event.
        input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.performClick();
                } else {
                    System.out.println("对话框确定按钮为空");
                }
                return true;
            }
        });
    }

    /**
     * Runs once per onCreate: a saved number signs in directly, otherwise the dialog collects one
     * first and then signs in.
     */
    private void checkMechantNo() {
        String merchantNo=readMechantNo();
        if (merchantNo.equals("")) {
            setMechantNo();
        } else {
            signUp(merchantNo);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("onActivityResult", "进入ActivityResult");
        // Only results whose pay_input is "sale" refresh the page through _.androidPayBack(). When
        // data is null, or pay_input is absent as on the menu path, the call throws and the catch
        // prints the exception.
        if (requestCode == PAYSALEBILL_RESULT) {
            try {
                Log.i(TAG, "onActivityResult: Ajax刷新");
                if(data.getStringExtra("pay_input").equals("sale")){
                    webView.loadUrl("javascript:_.androidPayBack()");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println("shouldOverrideUrlLoading url:" + url);
            // Asset pages load in this WebView, which carries the Android bridge, and every other
            // URL goes to an external ACTION_VIEW handler. Returning true in both cases stops the
            // WebView from loading the URL itself. If no app handles the intent, the exception is
            // only printed.
            if (url.startsWith("file:///android_asset/")) {
                view.loadUrl(url);//在WebView中显示本应用页面的超链接。
            } else {
                // 其他网站的链接交给浏览器打开，不在带有 Android 接口的页面里打开
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * This overload exists from API 21; it only logs the request, and returning the superclass
         * result leaves loading unchanged.
         */
        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            System.out.println("shouldInterceptRequest getUrl:" + request.getUrl());
            System.out.println("shouldInterceptRequest getMethod:" + request.getMethod());
            System.out.println("shouldInterceptRequest getRequestHeaders:" + request.getRequestHeaders().toString());
            return super.shouldInterceptRequest(view, request);
        }

    }

    /**
     * Passes progress straight to the superclass and adds no behaviour of its own.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

}
