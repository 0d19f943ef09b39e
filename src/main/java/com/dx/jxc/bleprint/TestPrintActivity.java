/*
 * Test screen for a Bluetooth printer whose address comes from the launching Intent's
 * "deviceAddress" extra. onCreate wires the views and builds one BlePrint in initListener, then
 * initView shows the device name, tries to connect and stores the result in connectFlag. The
 * buttons send typed text with a trailing newline, send whitespace-stripped hex text as raw bytes,
 * run selectCommand, or print a sale order from the same text field. onDestroy disconnects.
 */
package com.dx.jxc.bleprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dx.jxc.R;
import com.dx.jxc.common.Hex;

public class TestPrintActivity extends Activity {
    /**
     * Holds this activity so the anonymous click listeners can pass it to BlePrint and Toast.
     */
    private Context context = this;
    private TextView deviceName = null;
    private TextView connectState = null;
    private EditText printData = null;
    private String deviceAddress = null;
    private BlePrint blePrint = null;
    private EditText cmdDataText = null;
    /**
     * Stays false until initView stores the result of blePrint.connect(); getConnectFlag exposes
     * it.
     */
    private boolean connectFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("蓝牙打印");
        setContentView(R.layout.activity_testprint);
        // initListener must run first, because initView uses blePrint and the TextViews that
        // initListener assigns.
        initListener();
        initView();
    }

    public boolean getConnectFlag() {
        return connectFlag;
    }

    /*
     * 获取蓝牙地址
     */
    private String getDeviceAddress() {
        Intent intent = getIntent();
        // Gives null when there is no intent or no extra, and that null is handed to the BlePrint
        // constructor as is.
        return intent != null ? intent.getStringExtra("deviceAddress") : null;
    }

    /*
     * 初始化监听器
     */
    private void initListener() {
        deviceName = (TextView) findViewById(R.id.tvDeviceName);
        connectState = (TextView) findViewById(R.id.tvConnectState);
        cmdDataText = (EditText) findViewById(R.id.etCmdText);
        deviceAddress = getDeviceAddress();
        printData = (EditText) findViewById(R.id.etPrintData);
        Button btnSend = (Button) findViewById(R.id.btnSend);
        Button btnCommond = (Button) findViewById(R.id.btnCommond);
        Button btnCmd2 = (Button) findViewById(R.id.btnCommond2);
        Button btnPrintSaleOrder = (Button) findViewById(R.id.btnPrintSale);
        // This single instance is shared by all four click handlers, initView and onDestroy.
        blePrint = new BlePrint(context, deviceAddress);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sendData = printData.getText().toString();
                blePrint.send(sendData + "\n");
            }
        });
        btnCmd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern removes all whitespace, so "1B 40" becomes "1B40" before the hex
                // text is converted to bytes.
                String str = cmdDataText.getText().toString().replaceAll("\\s*", "");
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                byte[] data = Hex.str2Bytes(str);
                blePrint.sendBytes(data);
            }
        });
        btnCommond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blePrint.selectCommand();
            }
        });
        btnPrintSaleOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = printData.getText().toString();
                // Uses the same text field as the send button, so typed content goes to
                // printSaleOrder unchanged.
                blePrint.printSaleOrder(str);
            }
        });
    }

    /*
     * 初始化View显示
     */
    private void initView() {
        deviceName.setText(blePrint.getDeviceName());
        connectFlag = blePrint.connect();
        if (!connectFlag) {
            connectState.setText("连接失败！");
        } else {
            connectState.setText("连接成功！");
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnect runs before super.onDestroy so the printer link is released while the
        // activity still exists.
        blePrint.disconnect();
        super.onDestroy();
    }
}
