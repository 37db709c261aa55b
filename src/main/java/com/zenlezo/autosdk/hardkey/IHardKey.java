/*
 * Defines the Binder contract for the hard-key service, in the shape of AIDL-generated code. Stub
 * is the server side: onTransact matches the transaction code, checks the interface token and
 * calls the abstract method with the decoded arguments. Proxy is the client side: it writes the
 * token and the arguments into a Parcel and sends it to the remote binder. The five key-event
 * calls are one-way and carry an int key code followed by a boolean encoded as 1 or 0. Registering
 * and unregistering a callback are blocking two-way calls that carry the callback's binder and
 * read back an exception status.
 */
package com.zenlezo.autosdk.hardkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHardKey extends IInterface {
    /**
     * Service implementations extend this class. attachInterface lets asInterface return the
     * object itself to callers in the same process, so no Parcel is used for them.
     */
    public abstract class Stub extends Binder implements IHardKey {
        /**
         * Proxy writes this token and onTransact checks it with enforceInterface, which throws
         * SecurityException if the two sides disagree.
         */
        private static final String DESCRIPTOR = "com.zenlezo.autosdk.hardkey.IHardKey";

        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Proxy and Stub must use
         * the same numbers, so renumbering breaks peers built with the old values.
         */
        static final int TRANSACTION_RecordVideoKeyEvent = 1;
        static final int TRANSACTION_RecordAudioKeyEvent = 2;
        static final int TRANSACTION_PhotoKeyEvent = 3;
        static final int TRANSACTION_PTTKeyEvent = 4;
        static final int TRANSACTION_AlarmKeyEvent = 5;


        static final int TRANSACTION_registerHardKeyCallback = 6;
        static final int TRANSACTION_unregisterHardKeyCallback = 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object for an in-process Stub. Any other
         * binder is wrapped in a Proxy. HardKeyManager passes the ServiceManager result straight
         * in here.
         */
        public static IHardKey asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IHardKey) {
                return (IHardKey) iin;
            }
            return new IHardKey.Stub.Proxy(obj);
        }

        /**
         * Each handled case checks the interface token before reading arguments, so a caller using
         * another interface is rejected before any method runs.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_RecordVideoKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the key code is read before the
                    // flag, matching the Proxy's write order. Example: a Parcel holding 42 then 1
                    // becomes RecordVideoKeyEvent(42, true). No reply is written because Proxy
                    // sends these calls one-way.
                    RecordVideoKeyEvent(data.readInt(),  data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_RecordAudioKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    RecordAudioKeyEvent(data.readInt(), data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_PhotoKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    PhotoKeyEvent(data.readInt(), data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_PTTKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    PTTKeyEvent(data.readInt(), data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_AlarmKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    AlarmKeyEvent(data.readInt(),data.readInt() != 0);
                    return true;
                }

                // The callback binder is wrapped by IHardKeyCallback.Stub.asInterface; a null
                // binder arrives as a null callback. writeNoException lets the caller's
                // readException return normally.
                case TRANSACTION_registerHardKeyCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    registerHardKeyCallback(IHardKeyCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterHardKeyCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterHardKeyCallback(IHardKeyCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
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
         * Holds the remote binder. Every call takes Parcels from the pool and recycles them in
         * finally, so they go back even when transact throws.
         */
        private static class Proxy implements IHardKey {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same descriptor the Stub enforces.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void RecordVideoKeyEvent(int keyCode, boolean key_action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyCode);
                    _data.writeInt(key_action?1:0);
                    // FLAG_ONEWAY with a null reply returns without waiting for the service, so
                    // errors inside the service are not reported. transact can still throw, for
                    // example DeadObjectException when the service process is gone.
                    mRemote.transact(Stub.TRANSACTION_RecordVideoKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void RecordAudioKeyEvent(int keyCode, boolean key_action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyCode);
                    _data.writeInt(key_action?1:0);
                    mRemote.transact(Stub.TRANSACTION_RecordAudioKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void PhotoKeyEvent(int keyCode, boolean key_action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyCode);
                    _data.writeInt(key_action?1:0);
                    mRemote.transact(Stub.TRANSACTION_PhotoKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void PTTKeyEvent(int keyCode, boolean key_action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyCode);
                    _data.writeInt(key_action?1:0);
                    mRemote.transact(Stub.TRANSACTION_PTTKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void AlarmKeyEvent(int keyCode, boolean key_action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyCode);
                    _data.writeInt(key_action?1:0);
                    mRemote.transact(Stub.TRANSACTION_AlarmKeyEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Flags 0 make this a blocking two-way call. readException rethrows an exception the
             * service wrote into the reply. A null callback is sent as a null binder.
             */
            @Override
            public void registerHardKeyCallback(IHardKeyCallback hl) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the binder of the caller's callback object; the service uses that
                    // reference to call back into this process.
                    data.writeStrongBinder((hl != null ? hl.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_registerHardKeyCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterHardKeyCallback(IHardKeyCallback hl) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((hl != null ? hl.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_unregisterHardKeyCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    /**
     * The int is sent as-is. The boolean travels as 1 or 0 and is decoded as non-zero on the
     * receiving side.
     */
    public void RecordVideoKeyEvent(int keyCode, boolean key_action)
            throws RemoteException;

    public void RecordAudioKeyEvent(int keyCode, boolean key_action)
            throws RemoteException;

    public void PhotoKeyEvent(int keyCode, boolean key_action)
            throws RemoteException;

    public void PTTKeyEvent(int keyCode, boolean key_action)
            throws RemoteException;

    public void AlarmKeyEvent(int keyCode, boolean key_action)
            throws RemoteException;

    /**
     * Both methods are two-way, so they block until the service has handled the call.
     */
    public void registerHardKeyCallback(IHardKeyCallback hl) throws RemoteException;

    public void unregisterHardKeyCallback(IHardKeyCallback hl) throws RemoteException;

}
