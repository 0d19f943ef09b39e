/*
 * Collects a payment amount, lets the user pick card, WeChat QR or Alipay QR, and runs one cashbox
 * SDK trade for the chosen method. Pressing pay creates a fresh Order and stamps its time, then
 * calls the matching pay method. That method fills the shared outTradeNo, transactionId and
 * additionalMap fields, computes a local signature and posts it to the sign URL. The returned text
 * becomes the SDK signature for CashboxProxy.startTrading. Trade callbacks write the Order through
 * ObjToFile; success also sets RESULT_FIRST_USER and finishes, so payOrder must run before any pay
 * method reads order or orderTime.
 */
package com.dx.jxc.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.dx.jxc.R;
import com.dx.jxc.pay.utils.CryptUtil;
import com.dx.jxc.pay.utils.ObjToFile;
import com.dx.jxc.pay.utils.Order;
import com.dx.jxc.pay.utils.PayHttpPost;
import com.dx.jxc.pay.utils.StringUtil;
import com.iboxpay.cashbox.minisdk.CashboxProxy;
import com.iboxpay.cashbox.minisdk.PayType;
import com.iboxpay.cashbox.minisdk.SignType;
import com.iboxpay.cashbox.minisdk.callback.ITradeCallback;
import com.iboxpay.cashbox.minisdk.exception.ConfigErrorException;
import com.iboxpay.cashbox.minisdk.model.Config;
import com.iboxpay.cashbox.minisdk.model.ErrorMsg;
import com.iboxpay.cashbox.minisdk.model.ParcelableBitmap;
import com.iboxpay.cashbox.minisdk.model.ParcelableMap;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 支付界面
 */
public class PayOrderActivity extends Activity implements View.OnClickListener {

    /**
     * Channel codes placed in the middle segment of the "resv" value: 1 for card, 2 for WeChat, 3
     * for Alipay.
     */
    private static final int useCard = 1;
    private static final int useWeixin = 2;
    private static final int useZfb = 3;

    private static final String TAG = PayOrderActivity.class.getSimpleName();
    private Context mContext;

    private EditText mGoodsNameTv;
    private String mCbTradeNo;
    private PayType payTypeWxZfb;

    private String mTradeTime;
    private String mAmount;

    private RelativeLayout mWechatScanRl;
    private ToggleButton mWechatScanBtn;

    private RelativeLayout mWechatCodeRl;
    private ToggleButton mWechatCodeBtn;

    private RelativeLayout mZhifubaoCodeRl;
    private ToggleButton mZhifubaoCodeBtn;

    private String orderTime;
    private RelativeLayout mZhifubaoscanRl;
    private ToggleButton mZhifubaoScanBtn;

    private RelativeLayout mFinancePayRl;
    private ToggleButton mFinancePayBtn;

    private RelativeLayout mCashPayRl;
    private ToggleButton mCashPayBtn;

    private RelativeLayout mSwipCardRl;
    private ToggleButton mSwipBtn;

    private Button mPayBtn;
    private Order order;
    private String outTradeNo;
    /**
     * Initial value only; each payment attempt overwrites both transactionId and additionalMap
     * before they are used.
     */
    private String transactionId = "" + System.currentTimeMillis();
    private ParcelableMap additionalMap = new ParcelableMap();
    /**
     * Sent to the SDK inside additionalMap under "callbackUrl"; getsignUrl is where the signature
     * request is posted.
     */
    private String callbackUrl = "https://api.pos-service.example:8090/misc/poscallback";
    private String getsignUrl = "https://api.pos-service.example:8090/misc/getiboxsign";


    private ObjToFile objToFile;
    private EditText mPayAmount;
    private ImageView mClear;
    private String myBillNo;
    private String myPayInput;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set status bar transparent on 5.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_pay_order);
        // initView must run first: it sets mContext, which initData passes to ObjToFile, and it
        // binds mPayAmount, which initData fills.
        initView();
        initData();
    }

    //返回
    public void closeActivity(View v) {
        Intent data = new Intent();
        data.putExtra("pay_input", myPayInput);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Requires a "pay_amount" extra, since its length places the cursor at the end. billId and
     * pay_input are kept for the "resv" field. Setting RESULT_OK here means a plain back press
     * also hands pay_input back to the caller.
     */
    private void initData() {
        Intent intent = getIntent();
        String transAmount = intent.getStringExtra("pay_amount");
        myBillNo = intent.getStringExtra("billId");
        myPayInput = intent.getStringExtra("pay_input");
        mPayAmount.setText(transAmount);
        mPayAmount.setSelection(transAmount.length());
        mPayAmount.requestFocus();
        Intent data = new Intent();
        data.putExtra("pay_input", myPayInput);
        setResult(RESULT_OK, data);
        objToFile = new ObjToFile(mContext);
    }

    private void initView() {
        mContext = this;
        mSwipCardRl = (RelativeLayout) findViewById(R.id.rl_swip);
        mWechatCodeRl = (RelativeLayout) findViewById(R.id.rl_wechat_code);
        mZhifubaoCodeRl = (RelativeLayout) findViewById(R.id.rl_zhifubao_code);
        mPayBtn = (Button) findViewById(R.id.btn_pay);
        //清除输入数据
        mClear = (ImageView) findViewById(R.id.iv_clear);
        // Clicks can arrive only after initView returns, so mPayAmount is bound by the time this
        // runs.
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPayAmount.getText().clear();
                mPayAmount.requestFocus();
            }
        });
        mPayAmount = (EditText) findViewById(R.id.edt_amount);
        // mClear is looked up above because the watcher toggles its visibility as soon as text
        // changes, including the setText in initData.
        mPayAmount.addTextChangedListener(mAmountWatch);
        mSwipBtn = (ToggleButton) findViewById(R.id.rbtn_pay_type_selected_swip);
        mWechatCodeBtn = (ToggleButton) findViewById(R.id.rbtn_pay_type_selected_wechat_code);
        mZhifubaoCodeBtn = (ToggleButton) findViewById(R.id.rbtn_pay_type_selected_zhifubao_code);
        // Card payment is the default choice; selection uses setSelected, not the toggle's checked
        // state.
        mSwipBtn.setSelected(true);

        mSwipCardRl.setOnClickListener(this);
        mWechatCodeRl.setOnClickListener(this);
        mZhifubaoCodeRl.setOnClickListener(this);

        //处理支付
        mPayBtn.setOnClickListener(payOrderClickListener);
    }

    /**
     * 点击支付方式
     */
    @Override
    public void onClick(View v) {
        // Only the three rows have this listener. Clearing all three first keeps exactly one
        // method selected, which payOrder relies on so that only one trade starts.
        int resId = v.getId();
        clearCheckStatus();
        switch (resId) {
            case R.id.rl_swip:
                mSwipBtn.setSelected(true);
                break;
            case R.id.rl_wechat_code:
                mWechatCodeBtn.setSelected(true);
                break;
            case R.id.rl_zhifubao_code:
                mZhifubaoCodeBtn.setSelected(true);
                break;
        }
    }

    /**
     * 取消选中
     */
    private void clearCheckStatus() {
        mSwipBtn.setSelected(false);
        mWechatCodeBtn.setSelected(false);
        mZhifubaoCodeBtn.setSelected(false);
    }

    /**
     * 处理支付
     */
    private View.OnClickListener payOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            payOrder();
        }
    };

    private void payOrder() {
        // Re-enabled in each PayHttpPost onPostExecute override.
        mPayBtn.setEnabled(false); // 签名返回前不能再次支付，以免交易数据被覆盖
        order = new Order();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // orderTime goes into additionalMap as "orderTime". The Order gets its own time string
        // from a second Date in the same format.
        orderTime = df.format(new Date());
        order.setmDateTime(df.format(new Date()));
        order.setmGoodsName("服装");
        if (mSwipBtn.isSelected()) { //刷卡支付
            paySwipCard();
        }
        if (mWechatCodeBtn.isSelected()) { //微信二维码
            payWechatCode();
        }
        if (mZhifubaoCodeBtn.isSelected()) {//支付宝二维码
            payZhiFuBao();
        }
    }


    /**
     * 刷卡支付
     */
    private void paySwipCard() {
        order.setmPayType("刷卡支付");
        // Trade number from the current millisecond, e.g. "pos_1234567890123"; transactionId below
        // is the bare millisecond count.
        outTradeNo = "pos_" + System.currentTimeMillis();
        // transAmount is the value toYuanAmount later divides by 100, so here it is in fen.
        final String transAmount = StringUtil.toFenByYuan(mPayAmount.getText().toString());
        order.setmPayType("刷卡支付");


        transactionId = "" + System.currentTimeMillis();
        additionalMap = new ParcelableMap();
        additionalMap.put("transactionId", transactionId);
        additionalMap.put("orderTime", orderTime);
        additionalMap.put("callbackUrl", callbackUrl);

        // Combines bill id, channel code and pay input, e.g. billId "B01" and pay_input "x" give
        // "B01@1@x"; a missing extra appears as "null".
        additionalMap.put("resv", myBillNo + "@" + useCard + "@" + myPayInput);


        GetSignRequest getSignRequest = new GetSignRequest();
        // The signature covers Config.config, the amount, the trade number, a null argument and
        // every entry of additionalMap. The map must not change after this point, or the SDK
        // receives fields the signature did not cover.
        getSignRequest.Source = CryptUtil.getDefaultSign(Config.config, transAmount, outTradeNo, null, additionalMap.getMap());
        PayHttpPost signPost = new PayHttpPost() {
            @Override
            protected void onPostExecute(String result) {
                // The button comes back whenever the post completes, so the user can retry after a
                // failed trade.
                mPayBtn.setEnabled(true);
                super.onPostExecute(result);
            }

            @Override
            public void solve(String result) {
                try {
                    // The sign response has its double quotes removed and is used as an MD5
                    // signature. The same additionalMap and trade number that were signed go to
                    // the SDK.
                    CashboxProxy.getInstance(mContext).startTrading(PayType.TYPE_CARD, transAmount, outTradeNo, transactionId, SignType.TYPE_MD5, result.replace("\"", ""), additionalMap, new ITradeCallback() {
                        @Override
                        public void onTradeSuccess(ParcelableMap responseMap) {
                            Log.d(TAG, "交易成功");
                            for (String key : responseMap.getMap().keySet()) {
                                Log.d(TAG, key + ":" + responseMap.get(key));
                            }
                            // Response values overwrite the activity fields. The stored Order
                            // amount is the requested transAmount converted back to yuan, not the
                            // response "amount", e.g. "1250" becomes "12.5".
                            mCbTradeNo = responseMap.get("cbTradeNo");
                            outTradeNo = responseMap.get("outTradeNo");
                            mAmount = responseMap.get("amount");
                            mTradeTime = responseMap.get("transaction_time");
                            order.setmCbTradeNo(mCbTradeNo);
                            order.setmOutTradeNo(outTradeNo);
                            order.setmAmount(toYuanAmount(transAmount));
                            order.setmTradeStatus("交易成功");
                            objToFile.writeObject(order);
                            // RESULT_FIRST_USER replaces the RESULT_OK set in initData, so the
                            // caller can tell a completed payment from a plain close.
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        }

                        @Override
                        public void onTradeSuccessWithSign(ParcelableMap responseMap, ParcelableBitmap parcelableBitmap) {
                            Log.e("&&&&&", "onTradeSuccessWithSign");
                            Log.d(TAG, "交易成功");
                            for (String key : responseMap.getMap().keySet()) {
                                Log.d(TAG, key + ":" + responseMap.get(key));
                            }
                            mCbTradeNo = responseMap.get("cbTradeNo");
                            outTradeNo = responseMap.get("outTradeNo");
                            mAmount = responseMap.get("amount");
                            mTradeTime = responseMap.get("transaction_time");
                            order.setmCbTradeNo(mCbTradeNo);
                            order.setmOutTradeNo(outTradeNo);
                            order.setmAmount(toYuanAmount(transAmount));
                            order.setmTradeStatus("交易成功");
                            objToFile.writeObject(order);
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        }

                        @Override
                        public void onTradeFail(ErrorMsg errorMsg) {
                            Log.e(TAG, errorMsg.getErrorMsg() + "[" + errorMsg.getErrorCode() + "]");
                            // The error text is overwritten two lines below, so the saved status
                            // is always the fixed failure text. The activity stays open, and the
                            // Order is written with whatever mCbTradeNo currently holds.
                            order.setmTradeStatus(errorMsg.getErrorMsg());
                            order.setmAmount(toYuanAmount(transAmount));
                            order.setmTradeStatus("交易失败");
                            order.setmCbTradeNo(mCbTradeNo);
                            order.setmOutTradeNo(outTradeNo);
                            objToFile.writeObject(order);
                        }
                    });
                } catch (ConfigErrorException e) {
                    // On a configuration error no trade starts, and the Order is not written.
                    e.printStackTrace();
                }
            }

        };
        signPost.execute(getsignUrl, getSignRequest);
    }

    /**
     * 微信扫码
     */
    private void payWechatScan() {
        operatePay("微信扫码支付", PayType.TYPE_WEIPAY_SCAN);
    }

    /**
     * 微信二维码
     */
    private void payWechatCode() {
        operatePay("微信二维码支付", PayType.TYPE_WEIPAY_QRCODE);
    }

    /**
     * 支付宝二维码
     */
    private void payZhiFuBao() {
        operatePay("支付宝二维码支付", PayType.TYPE_ALIPAY);
    }

    /**
     * 支付宝扫码
     */
    private void payZhiFuBaoScan() {
        operatePay("支付宝扫码支付", PayType.TYPE_ALIPAY_SCAN);
    }

    /**
     * 现金支付
     */
    private void payCash() {
        operatePay("现金支付", PayType.TYPE_CASH);
    }

    /**
     * 消费金融支付
     */
    private void payFinance() {
        operatePay("消费金融支付", PayType.TYPE_FINANCE);
    }

    /**
     * Shared path for the SDK QR and scan types. Unlike the card path, it also signs "orderNo" and
     * "cutOffTime", and it picks the resv channel code from payType.
     */
    private void operatePay(String payTypeName, PayType payType) {
        order.setmPayType(payTypeName);
        outTradeNo = "pos_" + System.currentTimeMillis();
        transactionId = "" + System.currentTimeMillis();
        String transAmount = StringUtil.toFenByYuan(mPayAmount.getText().toString());

        additionalMap = new ParcelableMap();
        additionalMap.put("transactionId", transactionId);
        // Derived from the trade number, e.g. "pos_1234567890123ord".
        String orderNo = outTradeNo + "ord";
        additionalMap.put("orderNo", orderNo);
        additionalMap.put("orderTime", orderTime);
        additionalMap.put("callbackUrl", callbackUrl);
        // Deadline of now plus 7,200,000 ms (two hours), formatted as yyyyMMddHHmmss.
        additionalMap.put("cutOffTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 2 * 60 * 60 * 1000))); // 两小时内有效
        // WeChat types map to 2 and Alipay types map to 3. Any other type, such as cash or
        // finance, falls through to the WeChat code 2.
        int resvPayType = 0;
        switch (payType) {
            case TYPE_WEIPAY_QRCODE:
            case TYPE_WEIPAY_SCAN:
                resvPayType = useWeixin;
                break;
            case TYPE_ALIPAY:
            case TYPE_ALIPAY_SCAN:
                resvPayType = useZfb;
                break;
            default:
                resvPayType = useWeixin;
                break;
        }
        additionalMap.put("resv", myBillNo + "@" + resvPayType + "@" + myPayInput);


        GetSignRequest getSignRequest = new GetSignRequest();
        getSignRequest.Source = CryptUtil.getDefaultSign(Config.config, transAmount, outTradeNo, null, additionalMap.getMap());
        // The callback reads this field rather than the parameter, so a later operatePay call
        // changes which type a pending sign response trades with.
        payTypeWxZfb = payType;
        PayHttpPost signPost = new PayHttpPost() {
            @Override
            protected void onPostExecute(String result) {
                mPayBtn.setEnabled(true);
                super.onPostExecute(result);
            }

            @Override
            public void solve(String result) {
                try {
                    // transAmount is effectively final, so the anonymous callback can capture it
                    // directly.
                    CashboxProxy.getInstance(mContext).startTrading(payTypeWxZfb, transAmount, outTradeNo, transactionId, SignType.TYPE_MD5, result.replace("\"", ""), additionalMap, new ITradeCallback() {
                        @Override
                        public void onTradeSuccess(ParcelableMap responseMap) {
                            for (String key : responseMap.getMap().keySet()) {
                                Log.d(TAG, key + ":" + responseMap.get(key));
                            }
                            // Same bookkeeping as the card success path: the Order is written, the
                            // result set and the activity closed.
                            outTradeNo = responseMap.get("outTradeNo");
                            mCbTradeNo = responseMap.get("cbTradeNo");
                            mAmount = responseMap.get("amount");
                            mTradeTime = responseMap.get("transaction_time");
                            order.setmCbTradeNo(mCbTradeNo);
                            order.setmOutTradeNo(outTradeNo);
                            order.setmAmount(toYuanAmount(transAmount));
                            order.setmTradeStatus("交易成功");
                            objToFile.writeObject(order);
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        }

                        @Override
                        public void onTradeSuccessWithSign(ParcelableMap responseMap, ParcelableBitmap parcelableBitmap) {
                            Log.e("consume——pay", "-----------------onTradeSuccessWithSign");
                        }

                        @Override
                        public void onTradeFail(ErrorMsg errorMsg) {
                            // As in the card path, the saved status ends up as the fixed failure
                            // text rather than the SDK message.
                            Log.d(TAG, errorMsg.getErrorMsg() + "[" + errorMsg.getErrorCode() + "]");
                            order.setmTradeStatus(errorMsg.getErrorMsg());
                            order.setmAmount(toYuanAmount(transAmount));
                            order.setmTradeStatus("交易失败");
                            order.setmCbTradeNo(mCbTradeNo);
                            order.setmOutTradeNo(outTradeNo);
                            objToFile.writeObject(order);
                        }
                    });
                } catch (ConfigErrorException e) {
                    e.printStackTrace();
                }
            }
        };
        signPost.execute(getsignUrl, getSignRequest);
    }


    //将金额从分转化为元
    private String toYuanAmount(String transAmount) {
        double amountDouble = Double.parseDouble(transAmount) / 100;
        return String.valueOf(amountDouble);
    }

    private final TextWatcher mAmountWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The clear icon shows only while the field has text; INVISIBLE keeps its layout
            // space.
            mClear.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Carries the locally computed signature in Source as the body argument to
     * PayHttpPost.execute.
     */
    private class GetSignRequest {
        public String Source;
    }
}
