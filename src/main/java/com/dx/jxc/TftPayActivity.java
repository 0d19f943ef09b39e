/*
 * Shows a form for merchant ID, order number, amount and phone number, prefilled with test values,
 * and on a button press hands those four values to a payment helper. tfPayTest packs them into a
 * map, turns the map into one order string through ModelUtils.joinParams and passes that string to
 * TempusPayHelper.applyPay. The outcome comes back through a callback that only shows its error
 * number and message in a toast.
 */
package com.dx.jxc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.drabevo.tftmmp.plugin.lib.ITempusCallBackInfo;
import cn.drabevo.tftmmp.plugin.lib.TempusPayHelper;

import java.util.HashMap;
import java.util.Map;

import utils.ModelUtils;

public class TftPayActivity extends AppCompatActivity {

    private Button btnPay;
    private EditText edtMerchantId, edtOrderNumber, edtAmount, edtPhoneNo;

    private static final String TAG = "TftPayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tft_pay);

        btnPay = (Button) findViewById(R.id.btnPay);
        edtMerchantId = (EditText) findViewById(R.id.edtMerchantId);
        edtOrderNumber = (EditText) findViewById(R.id.edtOrderNumber);
        edtAmount = (EditText) findViewById(R.id.edtAmount);
        edtPhoneNo = (EditText) findViewById(R.id.edtPhoneNo);

        //测试参数
        edtMerchantId.setText("MERCHANT_ID_PLACEHOLDER");
        edtOrderNumber.setText("201701091234");
        edtAmount.setText("0.01");
        edtPhoneNo.setText("13000000000");

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read when the button is pressed, not in onCreate, so anything
                // typed over the prefilled values is what gets sent; the amount stays a string
                // such as "0.01" and is not parsed or checked here.
                tfPayTest(edtMerchantId.getText().toString(), //商户ID
                        edtOrderNumber.getText().toString(), //订单号
                        edtAmount.getText().toString(), //金额
                        edtPhoneNo.getText().toString()
                );
            }
        });
    }

    public void tfPayTest(String sMerchantID, String sOrderNumber, String sAmount, String sPhoneNo){
        Toast.makeText(TftPayActivity.this,"腾付通支付测试", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "tfPayTest: inFunction");

        TempusPayHelper th = new TempusPayHelper(TftPayActivity.this);

        // HashMap keeps no insertion order, so the order of the four entries is not tied to the
        // order of the put calls below.
        Map<String, String> requestParams = new HashMap<>();

        requestParams.put("merchantId", sMerchantID);
        requestParams.put("orderNumber", sOrderNumber);
        requestParams.put("amount", sAmount);
        requestParams.put("phoneNo", sPhoneNo);

        String sOrderInfo = ModelUtils.joinParams(requestParams);

        // The callback is the only place the result is seen: errorNo and message are shown as they
        // arrive, with no branching on success or failure.
        th.applyPay(sOrderInfo,new ITempusCallBackInfo(){
            @Override
            public void onCallBackInfo(int errorNo, String message) {
                Toast.makeText(TftPayActivity.this,"status:" +
                        errorNo + "  message:" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
