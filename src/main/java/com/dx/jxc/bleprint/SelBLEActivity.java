/*
 * Lets the user switch Bluetooth on or off, search for devices and pick a printer. Setup binds the
 * views, matches the switch and lists to the adapter state, and registers a receiver that sorts
 * devices found during discovery into a bonded and an unbonded list; both ListViews are rebuilt
 * when discovery finishes. Tapping a bonded device pairs it if needed, test-connects through
 * BlePrint and, on success, saves its address with OperFile and closes. A long press opens
 * TestPrintActivity instead, and tapping an unbonded device starts bonding and moves it to the
 * bonded list. The receiver stays registered until the destroyed lifecycle callback unregisters
 * it.
 */
package com.dx.jxc.bleprint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dx.jxc.R;
import com.dx.jxc.common.BaseActivity;
import com.dx.jxc.common.OperFile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 蓝牙打印机选择Activity
 */
public class SelBLEActivity extends BaseActivity {

    /**
     * Lets the anonymous listeners and the receiver reach the activity as a Context.
     */
    private Context thisContext = this;

    /**
     * Taken once, when the activity is constructed; it is null on a device without Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Both lists are cleared at the start of each search, filled by the receiver and
     * searchDevices, and read by position in the item click listeners, so their order must match
     * the adapters built from them.
     */
    private ArrayList<BluetoothDevice> unbondDevices = null; // 未绑定的设备
    private ArrayList<BluetoothDevice> bondDevices = null; // 已绑定的设备

    private Switch switchBT = null; // 蓝牙设备开关
    private TextView searchDevices = null; // 搜索设备
    private ListView unbondDevicesLv = null; // 未绑定的设备
    private ListView bondDevicesLv = null; // 已绑定的设备
    private TextView backBT = null; // 返回按钮
    private String TAG = "SelBLEActivity";

    @Override
    protected View getContentView() {
        return inflateView(R.layout.activity_setblprint);
    }

    @Override
    protected void setContentViewAfter(View contentView) {
        // Only the destroyed callback does work; the others only log.
        addLifeCycleListener(new LifeCycleListener() {
            @Override
            public void onActivityCreated(BaseActivity activity) {
                Log.i(TAG, "onActivityCreated: ");
            }

            @Override
            public void onActivityResumed(BaseActivity activity) {
                Log.i(TAG, "onActivityResumed: ");
            }

            @Override
            public void onActivityStarted(BaseActivity activity) {
                Log.i(TAG, "onActivityStarted: ");
            }

            @Override
            public void onActivityRestarted(BaseActivity activity) {
                Log.i(TAG, "onActivityRestarted: ");
            }

            @Override
            public void onActivityPaused(BaseActivity activity) {
                Log.i(TAG, "onActivityPaused: ");
            }

            @Override
            public void onActivityStopped(BaseActivity activity) {
                Log.i(TAG, "onActivityStopped: ");
            }

            @Override
            public void onActivityDestroyed(BaseActivity activity) {
                Log.i(TAG, "onActivityDestroyed: ");
                // Pairs with registerReceiver in initIntentFilter; without it the receiver would
                // stay registered and keep referencing this destroyed activity.
                finishActivity();
            }
        });
        initListener();//初始化页面监听
    }

    /**
     * 初始化页面所有监听事件
     */
    private void initListener() {

        switchBT = (Switch) findViewById(R.id.switchBLE);
        unbondDevicesLv = (ListView) findViewById(R.id.unbondBleDevices);
        bondDevicesLv = (ListView) findViewById(R.id.bondBleDevices);
        searchDevices = (TextView) findViewById(R.id.tvSearch);
        backBT = (TextView) findViewById(R.id.tvBack);

        unbondDevices = new ArrayList<BluetoothDevice>();
        bondDevices = new ArrayList<BluetoothDevice>();

        // setView runs before the switch listener is attached below, so its setChecked call at
        // startup fires neither openBluetooth nor closeBluetooth.
        setView();
        // Registered once here, so the receiver listens for the whole life of the activity until
        // finishActivity.
        initIntentFilter();

        backBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 搜索设备
        searchDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDevices();
            }
        });


        switchBT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls from setView also land here later, but CompoundButton calls
                // this only when the checked state actually changes.
                if (isChecked) {
                    System.out.println("开始打开蓝牙");
                    openBluetooth(thisContext);
                } else {
                    System.out.println("开始关闭蓝牙");
                    closeBluetooth();
                }
            }
        });
    }

    /**
     * 打开蓝牙
     */
    public void openBluetooth(Context activity) {
        // Request code 1 is the one onActivityResult matches; the user may refuse in the system
        // dialog, so the switch is re-synced by setView afterwards.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity) activity).startActivityForResult(enableBtIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult: 进入ActivityResult");

        // setView runs whatever resultCode is, so if the user declined, the adapter is still off
        // and the switch goes back to unchecked.
        switch (requestCode) {
            case 1:
                try {
                    Log.i(TAG, "onActivityResult: 打开蓝牙" + resultCode);
                    setView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    /**
     * 关闭蓝牙
     */
    public void closeBluetooth() {
        // disable() only starts turning the adapter off; the views follow when the receiver sees
        // ACTION_STATE_CHANGED.
        bluetoothAdapter.disable();
    }


    /**
     * 判断蓝牙设备是否打开
     *
     */
    public boolean isOpen() {

        return bluetoothAdapter.isEnabled();
    }

    /**
     * 设置手机蓝牙状态显示
     */
    private void setView() {
        try {
            // Only the two settled states are handled; during STATE_TURNING_ON or
            // STATE_TURNING_OFF the views keep their previous state until the next
            // ACTION_STATE_CHANGED calls this again.
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) { // 开启状态
                searchDevices.setVisibility(View.VISIBLE);
                bondDevicesLv.setEnabled(true);
                unbondDevicesLv.setEnabled(true);
                switchBT.setChecked(true);
            } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) { // 关闭状态
                searchDevices.setVisibility(View.INVISIBLE);
                bondDevicesLv.setEnabled(false);
                unbondDevicesLv.setEnabled(false);
                switchBT.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用循环把已绑定设备的名字添加到listview中进行显示
     */
    private void addBondDevicesToListView() {
        // Builds a fresh adapter from bondDevices on each call; row i shows
        // bondDevices.get(i).getName(), which is why the click listeners can index bondDevices by
        // position.
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        int length = bondDevices.size();

        System.out.println("已绑定设备数量：" + length);

        for (int i = 0; i < length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("deviceName", bondDevices.get(i).getName());
            list.add(map);
        }
        String[] from = {"deviceName"};
        int[] to = {R.id.device_name};
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, list,
                R.layout.bonddevice_item, from, to);
        bondDevicesLv.setAdapter(simpleAdapter);
        bondDevicesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.i(TAG, "onItemClick: 短按连接蓝牙");
                BluetoothDevice currDevice = bondDevices.get(position);
                try {
                    // Pairing goes through reflection on createBond and happens only when the
                    // device reports BOND_NONE; any failure shows a toast and returns before a
                    // connection is tried.
                    if (currDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        Method creMethod = BluetoothDevice.class
                                .getMethod("createBond");
                        Log.e("TAG", "开始配对");
                        creMethod.invoke(currDevice);
                    }
                } catch (Exception e) {
                    Toast.makeText(thisContext, "配对失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }

                //初始化连接
                BlePrint blePrint = new BlePrint(thisContext, currDevice.getAddress());
                try {
                    // The connection is only a check: on success the address is saved through
                    // OperFile, the link is closed again and the activity finishes. If connect
                    // returns false, nothing is shown and the user stays on the list.
                    if (blePrint.connect()) {
                        new OperFile(thisContext).writeFile(currDevice.getAddress());
                        Toast.makeText(context, "打印机 " + blePrint.getDeviceName() + " 配置成功！", Toast.LENGTH_SHORT).show();
                        blePrint.disconnect();
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(thisContext, "打印机连接失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        // Returning true consumes the long press, so the short-press connect handler does not also
        // run for it.
        bondDevicesLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemLongClick: 长按进入测试");
                BluetoothDevice currDevice = bondDevices.get(position);
                try {
                    if (currDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        Method creMethod = BluetoothDevice.class
                                .getMethod("createBond");
                        Log.e("TAG", "开始配对");
                        creMethod.invoke(currDevice);
                    }
                } catch (Exception e) {
                    Toast.makeText(thisContext, "配对失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return true;
                }

                Intent intentToPrintTest = new Intent(thisContext, TestPrintActivity.class);
                // Only the address is passed on, under the "deviceAddress" key, which
                // TestPrintActivity must read by the same name.
                intentToPrintTest.putExtra("deviceAddress", currDevice.getAddress());
                thisContext.startActivity(intentToPrintTest);

                return true;
            }
        });
    }

    /**
     * 用循环把未配对设备的名字添加到listview中进行显示
     */
    private void addUnbondDevicesToListView() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        int length = unbondDevices.size();

        System.out.println("未绑定设备数量：" + length);

        for (int i = 0; i < length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("deviceName", unbondDevices.get(i).getName());
            list.add(map);
        }
        String[] from = {"deviceName"};
        int[] to = {R.id.undevice_name};
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, list,
                R.layout.unbonddevice_item, from, to);
        unbondDevicesLv.setAdapter(simpleAdapter);
        unbondDevicesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Log.i(TAG, "蓝牙设备名称: " + unbondDevices.get(position).getName());
                    // A true result means bonding has started, not that it has finished. The
                    // device is read by position before remove shifts the list, moved to
                    // bondDevices, and both lists are rebuilt so rows and indexes stay aligned. A
                    // false result leaves both lists unchanged.
                    Boolean isBond = unbondDevices.get(position).createBond();
                    if (isBond) {
                        bondDevices.add(unbondDevices.get(position));
                        unbondDevices.remove(position);
                        addBondDevicesToListView();
                        addUnbondDevicesToListView();
                    }
                } catch (Exception e) {
                    Toast.makeText(thisContext, "配对失败！", Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }
            }
        });
    }

    private void initIntentFilter() {
        /* 动态注册BroadcastReceiver */
        IntentFilter intentFilter = new IntentFilter();
        // 添加本程序感兴趣的动作
        // 找到设备的动作
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // 搜索开始和结束的动作
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // 设备蓝牙状态改变的动作
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // 注册广播
        thisContext.registerReceiver(receiver, intentFilter);
    }

    /* BroadcastReceiver */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Kept in the receiver so the dialog shown on DISCOVERY_STARTED can be dismissed on
        // DISCOVERY_FINISHED; a later start replaces the reference.
        ProgressDialog progressDialog = null;

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACTION_FOUND only collects devices; the ListViews are not touched until discovery
            // finishes, so found devices show up all at once.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 发现设备
                // 从intent中获取设备
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // 判断这个设备是否是已配对的
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    addBondDevices(device);
                } else {
                    addUnbondDevices(device);
                }
            }

            // 开始搜索时
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // 显示一个dialog提示用户等待...
                progressDialog = ProgressDialog.show(context, "请稍等...",
                        "搜索蓝牙设备中...", true);
            }
            // 当设备搜索完成
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                System.out.println("设备搜索完毕");
                // 取消dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Rebuilds both lists from the collected devices, so bonded devices found during
                // discovery join those that searchDevices already added.
                addUnbondDevicesToListView();
                addBondDevicesToListView();
            }

            // 如果BluetoothAdapter状态改变
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Fires for every adapter state change, including intermediate ones and changes
                // made outside this screen, and keeps the switch and lists in step with them.
                setView();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // 取消注册广播，未注册时忽略
    private void finishActivity() {
        try {
            thisContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Only the not-registered case is swallowed, so a repeated call does nothing; any
            // other IllegalArgumentException is rethrown.
            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired  
            } else {
                // unexpected, re-throw
                throw e;
            }
        }
    }

    /**
     * 将未配对设备添加到未配对设备集合
     */
    public void addUnbondDevices(BluetoothDevice device) {
        System.out.println("未绑定设备名称：" + device.getName());
        // contains relies on BluetoothDevice equality, so a device reported twice during one
        // discovery is listed once.
        if (!unbondDevices.contains(device)) {
            String mydevicename = device.getName();
            // Unbonded devices with no name, or with the literal name "null", are dropped; bonded
            // devices get no such filter.
            if (!(mydevicename == null || "null".equals(mydevicename))) {
                unbondDevices.add(device);
            }
        }
    }

    /**
     * 将已配对设备添加到已配对设备集合
     */
    public void addBondDevices(BluetoothDevice device) {
        System.out.println("已绑定设备名称：" + device.getName());
        if (!bondDevices.contains(device)) {
            bondDevices.add(device);
        }
    }

    /**
     * 搜索蓝牙设备
     */
    private void searchDevices() {
        // Both lists are emptied before anything else, so entries from an earlier search do not
        // carry over; the ListViews still show old rows until they are rebuilt.
        bondDevices.clear();
        unbondDevices.clear();
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(thisContext, "先打开蓝牙开关", Toast.LENGTH_SHORT).show();
        } else {
            // startDiscovery returns at once and found devices arrive through the receiver, while
            // the already bonded devices are added below and shown before discovery finishes.
            bluetoothAdapter.startDiscovery();
            // 获取本地蓝牙适配器，即蓝牙设备
            BluetoothAdapter mBluetooth = BluetoothAdapter
                    .getDefaultAdapter();
            // 判断客户端是否支持蓝牙，返回null则说明不支持蓝牙
            if (mBluetooth != null) {
                System.out.println("本机拥有蓝牙设备");
                if (mBluetooth.isEnabled()) {
                    // Every bonded device is added here, including ones that are out of range,
                    // which discovery would not report.
                    Set<BluetoothDevice> pairedDevices = mBluetooth.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        // 存在已经配对过的蓝牙设备
                        for (Iterator<BluetoothDevice> iterator = pairedDevices
                                .iterator(); iterator.hasNext(); ) {
                            // 遍历所有已经配对过的蓝牙设备
                            BluetoothDevice device = iterator.next();
                            addBondDevices(device);
                            Log.d("mytag", device.getAddress());

                        }
                    }
                    // Runs even when pairedDevices is empty, which gives the bonded ListView an
                    // empty adapter along with its click listeners.
                    addBondDevicesToListView();
                }
            } else {
                System.out.println("没有蓝牙设备");
            }
        }
    }
}
