/*
 * Install flow for the service app when it is missing. actionPlan shows a progress dialog and
 * checks the installed packages; if the package is absent, it posts message 1 to MyHandler after
 * one second. Message 1 copies an APK from assets into the cache directory on a worker thread,
 * then posts message 2 back with the path, or null on failure. Message 2 closes the progress
 * dialog and, given a path, shows a prompt whose OK button makes the file readable and launches
 * the system installer. The handler binds to the looper of the thread that builds the helper, so
 * that thread needs a looper.
 */
package cn.drabevo.tftmmp.plugin.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class TempusToolsHelper {

	private ProgressDialog progress;
	private Context mContext;
	private static final LogTools log = new LogTools();
	MyHandler mHandler = null;

	public TempusToolsHelper(Context ctx) {
		mContext = ctx;
		mHandler = new MyHandler(this);
	}

	/**
	 * Holds the helper weakly so a queued message does not keep it alive; if it has been
	 * collected, get returns null and the resulting exception is caught below.
	 */
	static class MyHandler extends Handler {

		WeakReference<TempusToolsHelper> mTTH;
		public MyHandler(TempusToolsHelper tth) {
			this.mTTH = new WeakReference<TempusToolsHelper>(tth);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				final TempusToolsHelper thisTTH = mTTH.get();
				switch (msg.what) {
				case 1: {
					File cacheDir = thisTTH.mContext.getCacheDir();
					// A fixed name in the app's private cache dir, so each run overwrites the
					// previous copy.
					final String cachePath = cacheDir.getAbsolutePath() + "/" + "tempus.apk";
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The blocking asset read and file write run off the handler's thread.
							// The outcome comes back as message 2: the path on success, null when
							// copying failed.
							boolean retrieved = thisTTH.retrieveApkFromAssets("TFTMMPPlugin.apk", cachePath);
							Message installPluginMsg = new Message();
							installPluginMsg.what = 2;
							installPluginMsg.obj = retrieved ? cachePath : null;
							thisTTH.mHandler.sendMessage(installPluginMsg);
						}
					}).start();

					break;
				}
				case 2: {
					// Progress is closed whether or not copying worked; the install prompt appears
					// only when a path is given.
					thisTTH.closeProgress();
					String cachePath = (String) msg.obj;
					if (cachePath != null) { // 安装包没有复制成功时不提示安装
						thisTTH.showDialog(cachePath);
					}
					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The same package scan as TempusPayHelper.checkService, but it also closes the progress
	 * dialog on a match, so the dialog stays open only on the install path.
	 */
	public boolean checkService() {
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> infoPackage = pm.getInstalledPackages(0);
		for (PackageInfo info : infoPackage) {
			if (info.packageName.equalsIgnoreCase("com.tftpos")) {
				System.out.println("info.versionCode = " + info.versionCode + "    info.versionName = " + info.versionName);
				closeProgress();
				return true;
			}
		}
		return false;
	}


	public boolean actionPlan(){

		// Shown as non-cancelable before the check, and built as a window, so this must run on a
		// thread with a looper.
		progress = ProgressDialog.show(mContext, null, "正在检测支付环境...", false, false);
		boolean bool = checkService();
		if(!bool){
			// Waits 1000 ms before the copy starts; the progress dialog stays up until message 2
			// arrives.
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
		// true means installed with nothing scheduled; false means the install flow has started.
		return bool;
	}

	private void closeProgress() {
		// The field is nulled after dismissing, so later calls do nothing.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress = null;
		}
	}

	private void showDialog(final String apkPath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("安装提示");
		builder.setMessage("为保证您的交易安全，请先安装“腾付通”安全支付服务。\n\n点击确定，立即安装。");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				chmod("644", apkPath); // 安装程序可读，其他应用不可写
				Intent intent = new Intent("android.intent.action.VIEW");
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
				mContext.startActivity(intent);

			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	/**
	 * Runs the shell chmod through Runtime.exec without waiting for it or reading its exit code;
	 * only an IOException from starting the process is logged.
	 */
	public static void chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			log.e(e);
		}
	}


	/**
	 * Copies the asset in 1024-byte chunks until a read yields no bytes. Returns true only when
	 * the whole copy finished without an IOException; both streams are closed in finally either
	 * way, and a failed copy may leave a partial file.
	 */
	final boolean retrieveApkFromAssets(String strInFileName, String strOutFileName) {
		boolean retrieve = false;
		InputStream inputStream = null;
		FileOutputStream myOutput = null;
		try {
			inputStream = mContext.getAssets().open(strInFileName);
			File file = new File(strOutFileName);
			// createNewFile returns false if the file exists; the stream opened next truncates it
			// anyway.
			file.createNewFile();
			myOutput = new FileOutputStream(file);
			int count;
			byte[] fileData = new byte[1024];
			while ((count = inputStream.read(fileData)) > 0) {
				myOutput.write(fileData, 0, count);
			}
			retrieve = true;
		} catch (IOException e) {
			log.e(e);
		} finally {
			if (null != myOutput) {
				try {
					myOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retrieve;

	}

	/**
	 * Gives -1 when the archive cannot be parsed, because getPackageArchiveInfo then returns null
	 * and the failed dereference is caught.
	 */
	private int getVersionCode(String apkPath) {
		int version = -1;
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			version = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Keeps the initial empty string when getPackageArchiveInfo returns null.
	 */
	private String getApkVersion(String apkPath) {
		String version = "";
		PackageManager pm = mContext.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			version = info.versionName;
		}

		return version;
	}
}
