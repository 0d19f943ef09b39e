/*
 * Drives one request to an external service. applyPay checks that the service's package is
 * installed and binds to its service through an explicit intent. A worker thread then waits on
 * lock until onServiceConnected supplies the ITempusPays proxy, and sends the request with
 * mITempusPayCallBack. When the remote side calls back, the result goes to the app's
 * ITempusCallBackInfo and the helper tears itself down: it clears its state, unregisters the
 * receiver and unbinds. The constructor registers a receiver for RESTARTBROADCAST, which
 * restartPay sends to resend the request kept in Contains.sendString while one is running; a
 * missing package starts the install flow in TempusToolsHelper.
 */
package cn.drabevo.tftmmp.plugin.lib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import cn.drabevo.tftmmp.plugin.impl.ITempusPayCallBack;
import cn.drabevo.tftmmp.plugin.impl.ITempusPays;
import cn.drabevo.tftmmp.plugin.tools.Contains;
import cn.drabevo.tftmmp.plugin.tools.LogTools;
import cn.drabevo.tftmmp.plugin.tools.TempusToolsHelper;

import java.util.List;

public class TempusPayHelper {
	private Context mContext;
	/**
	 * Set once the request is sent and cleared by the remote callback; the restart receiver
	 * resends only while it is true.
	 */
	private boolean isRunning;
	private static final LogTools log = new LogTools();
	private ITempusPays mITempusPay;
	private ITempusCallBackInfo mITempusCallBackInfo;

	/**
	 * Monitor shared by the worker thread and onServiceConnected; the worker waits on it until
	 * mITempusPay is set.
	 */
	private Object lock = new Object();

	private static final String RESTARTBROADCAST = "cn.drabevo.tftmmp.plugin.restart";

	public TempusPayHelper(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter(RESTARTBROADCAST);
		mContext.registerReceiver(receiver, filter);
	}

	/**
	 * 根据隐式Intent生成显式Intent
	 * example:
	 * Intent eintent = getExplicitIntent(mContext, intent);
	 * mContext.bindService(eintent, mServiceConnection, Context.BIND_AUTO_CREATE);
	 * @param context
	 * @param implicitIntent 隐式Intent
	 * @return 根据服务端的IntentFilter生成一个显式Intent，找不到，或者找到的service不唯一，均返回null
	 */
	public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		// Make sure only one match was found
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}
		// Get component info and create ComponentName
		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);
		// Create a new instance (copy) of implicit intent and then set the component
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);
		return explicitIntent;
	}

	/**
	 * Scans every installed package for the service's package name, compared case-insensitively,
	 * and returns true at the first match; the version is only printed.
	 */
	public boolean checkService() {
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> infoPackage = pm.getInstalledPackages(0);
		for (PackageInfo info : infoPackage) {
			if (info.packageName.equalsIgnoreCase("com.tftpos")) {
				System.out.println("info.versionCode = " + info.versionCode + "    info.versionName = " + info.versionName);
				return true;
			}
		}
		return false;
	}
	
	
	public void applyPay(final String sendString , ITempusCallBackInfo mITempusCallBackInfo){
		this.mITempusCallBackInfo = mITempusCallBackInfo;
		if(checkService()){
			// A proxy that is already connected is reused, and the bind is skipped.
			if (mITempusPay == null) {
				Intent intent = new Intent();
				intent.setAction("cn.drabevo.tftpay.mmp.action.mmpplugin");
				intent.setPackage("com.tftpos");
				Intent eintent = getExplicitIntent(mContext, intent);
				// Fails when getExplicitIntent finds zero or several matching services and returns
				// null, or when bindService returns false. Either way the constructor's receiver
				// is unregistered and -1 is reported; a second unregister would throw, so this
				// instance should not be used again.
				if (eintent == null || !mContext.bindService(eintent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
					mContext.unregisterReceiver(receiver);
					mITempusCallBackInfo.onCallBackInfo(-1, "Mpos Service not found");
					return;
				}
			}
			
			// The wait happens off the calling thread because onServiceConnected is delivered on
			// the main thread. Blocking there, when applyPay is called from the main thread, would
			// keep the connection from ever arriving.
			new Thread(new Runnable() {
				public void run() {
					synchronized (lock) {
						// Wait until the service connection delivers the binder
						while (mITempusPay == null) {
							try {
								// wait releases lock so onServiceConnected can enter its
								// synchronized block; the loop checks mITempusPay again after each
								// wakeup.
								lock.wait();
							} catch (InterruptedException e) {
								log.e(e);
								return;
							}
						}
						try {
							// Stored globally so the restart receiver can resend the same request.
							Contains.sendString = sendString;
							System.out.println("startTFTMMPPlugin");
							System.out.println("mITempusPayCallBack = "+mITempusPayCallBack);
							mITempusPay.startTFTMMPPlugin(sendString,mITempusPayCallBack);
							isRunning = true;
						} catch (Exception e) {
							log.e(e);
						}
					}
				}
			}).start();
		}else{
			// With the package absent, TempusToolsHelper shows progress and schedules copying the
			// bundled APK. -1 is reported at once, without waiting for any install.
			mContext.unregisterReceiver(receiver);
			installTFTMMPPlugin();
			mITempusCallBackInfo.onCallBackInfo(-1, "unInstall Mpos App");
		}
	}

	/**
	 * Reaches every receiver registered for RESTARTBROADCAST, this instance's included. Nothing is
	 * resent unless isRunning is true and a proxy is held.
	 */
	public void restartPay(){
		Intent intent = new Intent(RESTARTBROADCAST);
		mContext.sendBroadcast(intent);
	}


	private boolean installTFTMMPPlugin() {
		TempusToolsHelper helper = new TempusToolsHelper(mContext);
		return helper.actionPlan();
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the proxy makes a later applyPay bind again, and keeps the restart receiver
			// from calling the lost binder.
			mITempusPay = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (lock) {
				mITempusPay = ITempusPays.Stub.asInterface(service);
				// Wakes a single worker waiting in applyPay.
				lock.notify();
			}
		}


	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("isRunning---\t"+isRunning, "ITempusPay---"+mITempusPay);
			// Resends the request stored by applyPay, with the same callback.
			if (isRunning) {
				if (mITempusPay != null) {
					mITempusPay.startTFTMMPPlugin(Contains.sendString,mITempusPayCallBack);
				}
			}
		}
	};

	/**
	 * Remote calls arrive here on a binder thread, not the main thread. After forwarding the
	 * result, all per-request state is reset and both the receiver and the service binding are
	 * released, so one helper instance serves one completed request.
	 */
	private ITempusPayCallBack mITempusPayCallBack = new ITempusPayCallBack.Stub() {

		@Override
		public void onCallInfo(int messageType, String message) {
			System.out.println("ITempusPayCallBack=============   onCallInfo");
			
			if(mITempusCallBackInfo != null){
				mITempusCallBackInfo.onCallBackInfo(messageType, message);
			}
			
			System.out.println("status = " + messageType);
			System.out.println("message = " + message);
				
			mITempusPay = null;
			isRunning = false;
			Contains.sendString = "";
			mContext.unregisterReceiver(receiver);
			mContext.unbindService(mServiceConnection);
		}
		
	};
}
