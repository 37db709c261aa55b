/*
 * Defines the reverse Binder contract, through which the hard-key service reports key input back
 * to a client process. It uses the same Stub/Proxy pattern as IHardKey, under its own descriptor.
 * All five calls are one-way and carry two booleans, each encoded as an int. HardKeyManager's
 * HardKeyCallbackStub extends this Stub, and its binder reaches the service through
 * IHardKey.registerHardKeyCallback.
 */
package com.zenlezo.autosdk.hardkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHardKeyCallback extends IInterface {
    public abstract class Stub extends Binder implements IHardKeyCallback {
        /**
         * This token differs from IHardKey's, so a transaction sent under one interface fails
         * enforceInterface on the other.
         */
        private static final String DESCRIPTOR = "com.zenlezo.autosdk.hardkey.IHardKeyCallback";

        /**
         * These codes reuse the numbers 1 to 5 also used by IHardKey; the descriptor keeps them
         * apart. The order here, PTT first, does not follow IHardKey's order.
         */
        static final int TRANSACTION_onPTTInputKeyEvent = 1;
        static final int TRANSACTION_onAlarmInputKeyEvent = 2;
        static final int TRANSACTION_onRecordVideoInputKeyEvent = 3;
        static final int TRANSACTION_onRecordAudioInputKeyEvent = 4;
        static final int TRANSACTION_onShutterInputKeyEvent = 5;

        /**
         * When service and client share a process, attachInterface lets asInterface return this
         * object directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Called by IHardKey.Stub.onTransact to turn a received callback binder into a usable
         * object.
         */
        public static IHardKeyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IHardKeyCallback) {
                return (IHardKeyCallback) iin;
            }
            return new IHardKeyCallback.Stub.Proxy(obj);
        }

        /**
         * No case writes a reply, because every Proxy method sends one-way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onPTTInputKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // The first int is longPress and the second is keyAction; any non-zero value
                    // counts as true. Example: 1 then 0 gives onPTTInputKeyEvent(true, false).
                    onPTTInputKeyEvent(data.readInt() != 0, data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onAlarmInputKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    onAlarmInputKeyEvent(data.readInt() != 0, data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onRecordVideoInputKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    onRecordVideoInputKeyEvent(data.readInt() != 0, data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onRecordAudioInputKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    onRecordAudioInputKeyEvent(data.readInt() != 0, data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_onShutterInputKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    onShutterInputKeyEvent(data.readInt() != 0, data.readInt() != 0);
                    return true;
                }
            }
            // Codes not handled here go to Binder, which deals with the framework's own
            // transaction codes.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Used in the service's process to reach a client's callback object. Each method writes
         * the token and the two flags, then sends one-way so the service does not wait for client
         * listeners.
         */
        private static class Proxy implements IHardKeyCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onPTTInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(longPress?1:0);
                    _data.writeInt(keyAction?1:0);
                    // Because the call is one-way, listener errors are not reported back. transact
                    // can still throw, for example DeadObjectException when the client process has
                    // died.
                    mRemote.transact(Stub.TRANSACTION_onPTTInputKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }



            @Override
            public void onAlarmInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(longPress?1:0);
                    _data.writeInt(keyAction?1:0);
                    mRemote.transact(Stub.TRANSACTION_onAlarmInputKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onRecordVideoInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(longPress?1:0);
                    _data.writeInt(keyAction?1:0);
                    mRemote.transact(Stub.TRANSACTION_onRecordVideoInputKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onRecordAudioInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(longPress?1:0);
                    _data.writeInt(keyAction?1:0);
                    mRemote.transact(Stub.TRANSACTION_onRecordAudioInputKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }


            @Override
            public void onShutterInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(longPress?1:0);
                    _data.writeInt(keyAction?1:0);
                    mRemote.transact(Stub.TRANSACTION_onShutterInputKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * When called from another process, implementations run on a binder thread of the receiving
     * process.
     */
    public void onPTTInputKeyEvent(boolean longPress, boolean keyAction)
            throws RemoteException;

    public void onAlarmInputKeyEvent(boolean longPress, boolean keyAction)
            throws RemoteException;

    public void onRecordVideoInputKeyEvent(boolean longPress, boolean keyAction)
            throws RemoteException;

    public void onRecordAudioInputKeyEvent(boolean longPress, boolean keyAction)
            throws RemoteException;


    /**
     * As with the other callbacks, both flags are passed exactly as the Proxy encoded them.
     */
    public void onShutterInputKeyEvent(boolean longPress, boolean keyAction)
            throws RemoteException;

}
