package com.quatetec.plugin.p2p;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The host's P2P service interface, written as aidl generates it.
 */
public interface IP2PSpider extends IInterface {

    String crawl(String url) throws RemoteException;

    void setTimeout(long timeout) throws RemoteException;

    void shutDown() throws RemoteException;

    void startUp() throws RemoteException;

    void stopPlay(String key) throws RemoteException;

    abstract class Stub extends Binder implements IP2PSpider {
        private static final String DESCRIPTOR = "com.quatetec.plugin.p2p.IP2PSpider";
        static final int TRANSACTION_crawl = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setTimeout = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_shutDown = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startUp = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_stopPlay = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IP2PSpider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IP2PSpider) {
                return (IP2PSpider) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_crawl || code > TRANSACTION_stopPlay) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_crawl:
                    String result = crawl(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_setTimeout:
                    setTimeout(data.readLong());
                    break;
                case TRANSACTION_shutDown:
                    shutDown();
                    break;
                case TRANSACTION_startUp:
                    startUp();
                    break;
                default:
                    stopPlay(data.readString());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IP2PSpider {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, Object arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg instanceof Long) {
                        data.writeLong((Long) arg);
                    } else if (arg != null) {
                        data.writeString((String) arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String crawl(String url) throws RemoteException {
                Parcel reply = call(TRANSACTION_crawl, url);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public void setTimeout(long timeout) throws RemoteException {
                call(TRANSACTION_setTimeout, timeout).recycle();
            }

            @Override
            public void shutDown() throws RemoteException {
                call(TRANSACTION_shutDown, null).recycle();
            }

            @Override
            public void startUp() throws RemoteException {
                call(TRANSACTION_startUp, null).recycle();
            }

            @Override
            public void stopPlay(String key) throws RemoteException {
                call(TRANSACTION_stopPlay, key).recycle();
            }
        }
    }
}
