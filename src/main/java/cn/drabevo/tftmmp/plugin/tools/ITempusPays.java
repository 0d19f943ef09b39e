/*
 * Client binding for a second remote interface, under its own descriptor string, whose call
 * carries three strings and a callback binder. asInterface returns a same-process Stub directly
 * and otherwise wraps the binder in Proxy. Proxy.applyPay writes the arguments and sends
 * transaction code 2 synchronously. Stub handles no codes of its own and defers every transaction
 * to Binder. Results are meant to come back through the shared ITempusPayCallBack type.
 */
package cn.drabevo.tftmmp.plugin.tools;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.drabevo.tftmmp.plugin.impl.ITempusPayCallBack;

public interface ITempusPays extends IInterface {
    static final String INTERFACENAME = "cn.drabevo.tftpay.plugin.impl.ITempusPays";
    static int ACTION = 1;

    public void applyPay(String merchantId  , String orderNumber, String reserveParam,  ITempusPayCallBack payCallBack);



    public static abstract class Stub extends Binder implements ITempusPays {
        public Stub() {
            this.attachInterface(this, INTERFACENAME);
        }

        /**
         * A null binder gives null. queryLocalInterface finds an object only when a Stub in this
         * process registered this exact descriptor.
         */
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
        public void applyPay(String merchantId , String orderNumber ,String reserveParam, ITempusPayCallBack mITempusPayCallBack) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ITempusPays.INTERFACENAME);
                data.writeString(merchantId);
                data.writeString(orderNumber);
                data.writeString(reserveParam);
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
