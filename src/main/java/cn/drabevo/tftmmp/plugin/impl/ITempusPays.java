/*
 * Client-side binding for a remote service that starts a plugin from one request string plus a
 * callback binder. asInterface turns the IBinder from a service connection into a same-process
 * Stub or a Proxy. Proxy.startTFTMMPPlugin marshals the request and sends it as transaction code
 * 2. Stub passes every transaction to Binder's default handling.
 */
package cn.drabevo.tftmmp.plugin.impl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITempusPays extends IInterface {
	static final String INTERFACENAME = "cn.drabevo.tftmmp.plugin.impl.ITempusPays";
	static int ACTION = 1;

	public void startTFTMMPPlugin(String sendString , ITempusPayCallBack payCallBack);

	public static abstract class Stub extends Binder implements ITempusPays {
		public Stub() {
			this.attachInterface(this, INTERFACENAME);
		}

		public static ITempusPays asInterface(IBinder b) {
			if (b == null) {
				return null;
			}
			IInterface in = b.queryLocalInterface(INTERFACENAME);
			if (in != null && in instanceof ITempusPays) {
				return (ITempusPays)in;
			}
			return new Proxy(b);
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}

	}

	public static class Proxy implements ITempusPays {
		private IBinder mIBinder;

		public Proxy(IBinder base) {
			this.mIBinder = base;
		}

		public IBinder asBinder() {
			return this.mIBinder;
		}

		@Override
		public void startTFTMMPPlugin(String sendString , ITempusPayCallBack mITempusPayCallBack) {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(ITempusPays.INTERFACENAME);
				data.writeString(sendString);
				data.writeStrongBinder(mITempusPayCallBack == null ? null : mITempusPayCallBack.asBinder());
				this.mIBinder.transact(2, data, reply, 0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				data.recycle();
				reply.recycle();
			}
		}


	}
}
