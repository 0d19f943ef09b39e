/*
 * Binder plumbing for a callback that carries an int status and a message string across processes.
 * Stub is the receiving side: its constructor registers it under INTERFACEDES. For a binder in the
 * same process, asInterface then returns that object directly; otherwise it wraps the binder in
 * Proxy. onTransact unpacks transaction code 2 into onCallInfo. Proxy holds the remote binder and
 * returns it from asBinder.
 */
package cn.drabevo.tftmmp.plugin.impl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITempusPayCallBack extends IInterface {
	static String INTERFACEDES = "cn.drabevo.tftmmp.plugin.impl.ITempusPayCallBack";
	static int ACTION = 1;

	public void onCallInfo(int status, String message);



	public static abstract class Stub extends Binder implements ITempusPayCallBack {
		public Stub() {
			this.attachInterface(this, ITempusPayCallBack.INTERFACEDES);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * A null binder gives null. A local Stub found by descriptor is returned as is, so calls
		 * on it skip parceling.
		 */
		public static ITempusPayCallBack asInterface(IBinder b) {
			if (b == null) {
				return null;
			}
			IInterface in = b.queryLocalInterface(ITempusPayCallBack.INTERFACEDES);
			if (in != null && in instanceof ITempusPayCallBack) {
				return (ITempusPayCallBack)in;
			}

			return new Proxy(b);
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Code 1 replies with the descriptor string. For code 2, enforceInterface first
			// rejects a parcel whose token differs, then the fields are read in the order the
			// sender wrote them: int status, then string message. Any other code falls through to
			// Binder's default handling.
			switch (code) {
			case 1:
				reply.writeString(ITempusPayCallBack.INTERFACEDES);
				return true;
			case 2:
				data.enforceInterface(ITempusPayCallBack.INTERFACEDES);
				int status = data.readInt();
				String message = data.readString();

				onCallInfo(status, message);
				return true;
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
		}

	}

	public static class Proxy implements ITempusPayCallBack {
		private IBinder mIBinder;

		public String getInterfaceDes() {
			return ITempusPayCallBack.INTERFACEDES;
		}

		public Proxy(IBinder binder) {
			mIBinder = binder;
		}

		public IBinder asBinder() {
			return mIBinder;
		}

		@Override
		public void onCallInfo(int status, String message) {

		}

	}
}
