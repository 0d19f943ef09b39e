/*
 * Collects payment fields and starts another app's payment activity by explicit component name,
 * passing the transaction as string extras. The outcome comes back through onActivityResult and is
 * shown only as toasts, chosen by result code. A new order number is generated from the current
 * time when the screen opens and after each launch.
 */
package com.dx.jxc;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LklPayActivity extends AppCompatActivity {
    private static final String TAG = "LklPayActivity";
    private Button btnPay;
    private EditText edtMerchantId,edtOrderNumber,edtAmount,edtPhoneNo;
    private CheckBox cbPayType;
    //生成时间戳

    private String getTimeStr(){
        // Gives 14 digits, year through second, in the device's local time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(new Date()); // 返回时间字符
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lkl_pay);
        btnPay = (Button)findViewById(R.id.btnPay);
        edtMerchantId = (EditText)findViewById(R.id.edtMerchantId);
        edtOrderNumber = (EditText)findViewById(R.id.edtOrderNumber);
        edtAmount = (EditText)findViewById(R.id.edtAmount);
        edtPhoneNo = (EditText)findViewById(R.id.edtPhoneNo);
        cbPayType = (CheckBox)findViewById(R.id.cbPaytype);

        //初始化数据
        edtMerchantId.setText("YOUR_MERCHANT_ID");
        // Order numbers are "DX" plus the timestamp, so two launches in the same second get the
        // same number.
        edtOrderNumber.setText("DX"+getTimeStr());
        edtAmount.setText("0.01");
        edtPhoneNo.setText("13800000000");

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Field values are read at click time, so any edits made before tapping are used.
                lklPayTest(
                        edtMerchantId.getText().toString(),
                edtOrderNumber.getText().toString(),
                        edtAmount.getText().toString(),
                        edtPhoneNo.getText().toString(),
                cbPayType.isChecked());
            }
        });
    }

    /**
     * 调用付款Activity
     */
    public void lklPayTest(String sMerchantID,String sOrderNumber,String sAmount,String sPhoneNo,Boolean payType){
        Toast.makeText(this,"拉卡拉支付测试",Toast.LENGTH_SHORT).show();
        Log.d(TAG, "LklPayTest: inFunction");
        try {
            // Targets a fixed package and activity; if they are not installed,
            // startActivityForResult throws ActivityNotFoundException, which is caught below.
            ComponentName component = new ComponentName("com.lkl.cloudpos.payment",
                    "com.lkl.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            intent.setComponent(component);

            Bundle bundle = new Bundle();
            bundle.putString("msg_tp","0200");
            // A checked box sends pay_tp "1" with proc_cd "660000"; an unchecked box sends "0"
            // with "000000".
            bundle.putString("pay_tp",payType?"1":"0");// 0-银行卡，1-拉卡拉
            bundle.putString("proc_tp","00");
            bundle.putString("proc_cd",payType?"660000":"000000");// 处理码
            // The amount is passed as the typed text, without parsing or checking its format.
            bundle.putString("amt",sAmount);// 金额
            bundle.putString("order_no",sOrderNumber);// 订单号
            bundle.putString("appid","com.lkl.cloudpos.collect");// 拉卡拉收款APP的标识

            //生成交易开始时间
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // Taken at send time, so it can differ from the timestamp in the order number.
            String timeStamp = dateFormat.format(new Date()); // 当前时间
            bundle.putString("time_stamp",timeStamp);

           bundle.putString("order_info","订单商品明细单价等 大象abc");//订单信息
            intent.putExtras(bundle);
            // Request code 1 is not checked in onActivityResult; only resultCode is used there.
            startActivityForResult(intent, 1);
            // Runs only after a successful launch, so a failed launch keeps the same order number.
            edtOrderNumber.setText("DX"+getTimeStr());

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有发现Activity", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "不明原因的未知的错误", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is -1 and RESULT_CANCELED is 0; -2 is handled as a failure, and any other code
        // falls to default.
        switch (resultCode) {
            case RESULT_OK:// 交易成功
                Toast.makeText(this, "交易成功",Toast.LENGTH_SHORT).show();
                break;
            case RESULT_CANCELED: {
                // 支付取消,如果有原因就打印原因
                String reason = (data != null && data.getExtras() != null) ? data.getExtras().getString("reason") : null;
                if (reason != null)
                    Toast.makeText(this, "支付取消:" + reason, Toast.LENGTH_SHORT).show();
                break;
            }
            case -2:// 交易失败
            {
                // Same null-safe lookup as the cancel case; a failure with no reason is silent.
                String reason = (data != null && data.getExtras() != null) ? data.getExtras().getString("reason") : null;
                if (reason != null) {
                    Toast.makeText(this, "交易失败:" + reason, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            }
            default:
                // Any code other than -1, 0 or -2 ends up here.
                Toast.makeText(this, "其他未知的情况发生了", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
