/*
 * Connects MainActivity to a Bluetooth printer and sends print data through one BlePrint object,
 * which is created on first connect and then pointed at new addresses. preparePrint starts a chain
 * of steps. If the adapter is off, it asks the system to enable it and stores the next step in
 * openBluetoothNext, and afterOpenBlueTooth later runs that step. preparePrint2 and preparePrint3
 * then pick the saved address or hand over to the activity to choose one, and they connect. Print
 * calls send data only when printIsPrepared passes.
 */
package com.dx.jxc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dx.jxc.bleprint.BlePrint;

public class BtOper{
	/**
	 * Request code used when asking the user to enable Bluetooth, so the hosting activity can
	 * match the result and call afterOpenBlueTooth.
	 */
	public static final int OPENBLUETOOTH_RESULTCODE = 201;
	private static final String TAG = "BtOper";
	private Context mContext;
	private Activity mActivity;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	public BlePrint blePrint = null;
	/**
	 * Values are -1 for none, 0 to resume at preparePrint2 and 1 to resume at preparePrint3; each
	 * resumed step resets it to -1.
	 */
	private int openBluetoothNext = -1;// 打开蓝牙后下一步
	/**
	 * While true, preparePrint and batchPrint show a wait message and do nothing else.
	 */
	private boolean isAutoConnectBluetooth = false;//是否正在自动连接蓝牙
	
	BtOper(Context context,Activity activity){
		mContext = context;
		mActivity = activity;
		this.Init();
	}
	
	/**
	 * Casts the constructor's activity, so a host that is not a MainActivity throws
	 * ClassCastException here.
	 */
	private MainActivity mainAty(){
		return (MainActivity)mActivity;
	}
	
	public boolean bleIsOpen(){
		return bluetoothAdapter.isEnabled();
	}
	
	public void afterOpenBlueTooth(){
		switch(openBluetoothNext){
		case 0:
			preparePrint2();
			break;
		case 1:
			preparePrint3();
			break;
		}
	}
	
	public void openBluetooth(Context activity){
		// This only sends the system enable request; the adapter turns on after the user answers,
		// so bleIsOpen may still be false right after this call.
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		((Activity) activity).startActivityForResult(enableBtIntent,OPENBLUETOOTH_RESULTCODE);
	}
	
	public void openBluetooth(){
		this.openBluetooth(mActivity);
	}
	
	public void closeBluetooth(){
		bluetoothAdapter.disable();
	}
	
	public void disconnectDevice(){
		if(blePrint != null) blePrint.disconnect();
	}
	
	private void Init(){
		
	}
	
	// 读保存的配置
	public void readConfig() {
		
	}

	// 保存配置
	public void saveConfig() {
		
	}

	// 初始化蓝牙连接
	public void InitBluetooth() {
	
	}
	
	public void printSaleOrder(String jsonStr){
		// The raw JSON is always shown as a toast, but it is sent only when the printer is ready,
		// otherwise it is dropped.
		Toast.makeText(mContext, jsonStr,Toast.LENGTH_SHORT).show();
		if(this.printIsPrepared()) blePrint.printSaleOrder(jsonStr);
	}
	public void printSome(String str){
		if(this.printIsPrepared()) blePrint.send(str);
	}
	
	public void autoSetPrint(){
		if(bleIsOpen()){
			String bleAddr = mainAty().getSavedBlueDeviceAddr();
			if(!"".equals(bleAddr)){
				// Any old link is dropped before the shared BlePrint is pointed at the saved
				// address.
				this.disconnectDevice();
				if(blePrint==null){
					blePrint = new BlePrint(mActivity, bleAddr);
				}else
					blePrint.setBluetoothDevice(bleAddr);
				isAutoConnectBluetooth = true;
				blePrint.connect();
				isAutoConnectBluetooth = false;
			}
		}		
	}

	/**
	 * 打印机是否已准备好（蓝牙已打开、已保存地址并已连接）
	 * @return
	 */

	public Boolean printIsPrepared(){
		// Each check relies on the ones before it; for example, with Bluetooth on and an address
		// saved but blePrint still null, the result is false.
		if(bleIsOpen() == false) return false;// 如果没打开蓝牙
		String bleAddr = mainAty().getSavedBlueDeviceAddr();
		if("".equals(bleAddr)) return false;// 如果打印机地址为空
		if(blePrint == null) return false;// 打印机也没配置
		if(blePrint.isConnected() == false) return false;//蓝牙没有连接
		
		return true;
	}
	
	public void preparePrint(){
		if(this.isAutoConnectBluetooth){
			Toast.makeText(mContext, "正在连接打印机,请稍后操作", Toast.LENGTH_SHORT).show();
		}else{
			// An already prepared printer needs nothing; otherwise step 0 is stored so enabling
			// Bluetooth resumes at preparePrint2.
			if(this.printIsPrepared()==false){
				if(bleIsOpen()==false){
					Log.i(TAG, "connDevice: 蓝牙关闭的情况,自动打开蓝牙");
					openBluetoothNext = 0;
					openBluetooth(mActivity);
				}else{
					this.preparePrint2();
				}
			}
		}
	}
	
	public void preparePrint2(){
		openBluetoothNext = -1;
		String bleAddr = mainAty().getSavedBlueDeviceAddr();
		// With no saved address, step 1 is stored and the activity's setPrintToNext takes over.
		if("".equals(bleAddr)){
			openBluetoothNext = 1;
			mainAty().setPrintToNext();
		}else{
			preparePrint3(bleAddr);
		}
	}
	
	private void preparePrint3(){
		preparePrint3("");
	}
	
	private void preparePrint3(String addr){
		openBluetoothNext = -1;
		// An empty addr means use the saved one; if that is also empty, nothing happens.
		if("".equals(addr)){
			addr = mainAty().getSavedBlueDeviceAddr();
			if("".equals(addr)) return;
		}
		this.disconnectDevice();
		if(blePrint==null){
			blePrint = new BlePrint(mActivity, addr);
		}else
			blePrint.setBluetoothDevice(addr);
		Boolean conn = blePrint.connect();
		// Clearing the saved address makes preparePrint2 go to setPrintToNext instead of retrying
		// the same failed device.
		if(!conn){
			mainAty().saveBlueDeviceAddr("");
			preparePrint2();//不能连接，继续选择可用的打印机
		}else{
			Toast.makeText(mActivity, "打印机 " + blePrint.getDeviceName() + " 连接成功！", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	public void batchPrint(String[] printContent){
		if(this.isAutoConnectBluetooth){
			Toast.makeText(mContext, "正在连接打印机,请稍后操作", Toast.LENGTH_SHORT).show();
		}else{
			// checkPrinter runs only after printIsPrepared returns true, so blePrint is non-null
			// there.
			if(this.printIsPrepared()&&blePrint.checkPrinter()){
				this.printBatchStr(printContent);
			}else{
				Toast.makeText(mActivity, "待打印机连接成功后，再点击打印!", Toast.LENGTH_SHORT).show();
				// Drops a possibly stale link and starts preparation again; the user has to tap
				// print again afterwards.
				this.disconnectDevice();
				this.preparePrint();
			}
		}
	}
	
	/**
	 * 批量打印字符串，每项格式为 "类型@内容"，类型为 hex 时按十六进制发送
	 * 
	 * @param printContent
	 */
	private void printBatchStr(String[] printContent) {
		// 打印字符串
		for(String str : printContent){
			if(str==null) continue;
			// The limit of 2 keeps later '@' signs in the content: "text@a@b" gives
			// ["text","a@b"], "hex@0A0B" goes to sendHex, and an item with no '@' is skipped.
			String[] strArray = str.split("@", 2);
			
			if(strArray.length == 2){
				if(strArray[0].trim().equals("hex")){
					// The whole batch stops at the first failed send.
					if(!blePrint.sendHex(strArray[1])) break;
				}else if(!blePrint.send(strArray[1])) break;
				
			}			
		}
	}
	
	/**
	 * Connects blePrint off the UI thread; the flag is set in the worker and cleared in
	 * onPostExecute, and an exception from connect is caught so onPostExecute still runs.
	 */
	private class ConnectBlue extends AsyncTask<Object, Integer, String> {
		private static final String TAG = "ConnectBlue";
		@Override
		protected String doInBackground(Object... params) {
			try {
				isAutoConnectBluetooth = true;
				blePrint.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			isAutoConnectBluetooth = false;
		}
		
	}
	
}
