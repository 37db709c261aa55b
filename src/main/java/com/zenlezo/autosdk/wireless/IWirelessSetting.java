/*
 * Defines a Binder interface for wireless settings (Wi-Fi, Bluetooth, network state and an event
 * call) in the standard AIDL layout. A service extends Stub and implements the methods. A client
 * calls Stub.asInterface on the service's IBinder and gets either that object directly, when it
 * lives in the same process, or a Proxy that packs each call into a Parcel. Proxy and
 * Stub.onTransact must agree on the descriptor, on each transaction code and on the order of the
 * values written and read. Every setter is sent one-way with no reply, while every getter waits
 * for a reply holding an exception marker followed by the value.
 */
package com.zenlezo.autosdk.wireless;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each setter takes an int group ahead of its value and returns nothing. Each getter takes no
 * arguments, so no read in this interface is given a group.
 */
public interface IWirelessSetting extends IInterface {

    public void setEvent(int type, String event) throws RemoteException;

    public void setWifiEnable(int group, int enable) throws RemoteException;

    public int getWifiState() throws RemoteException;

    public void setWifiMac(int group, String mac) throws RemoteException;

    public String getWifiMac() throws RemoteException;

    public void setWifiMode(int group, int mode) throws RemoteException;

    public int getWifiMode() throws RemoteException;

    public void setWifiAPName(int group, String name) throws RemoteException;

    public String getWifiAPName() throws RemoteException;

    public void setWifiAPPasswd(int group, String passwd) throws RemoteException;

    public String getWifiAPPasswd() throws RemoteException;

    public void setBluetoothEnable(int group, int enable) throws RemoteException;

    public int getBluetoothState() throws RemoteException;

    public void setBluetoothMac(int group, String mac) throws RemoteException;

    public String getBluetoothMac() throws RemoteException;

    public void setBluetoothName(int group, String name) throws RemoteException;

    public String getBluetoothName() throws RemoteException;

    public void setNetworkEnable(int group, int enable) throws RemoteException;

    public int getNetworkState() throws RemoteException;

    public abstract class Stub extends Binder implements IWirelessSetting {
        /**
         * Token written at the head of every request and checked by enforceInterface on arrival.
         * It is also what queryLocalInterface matches in asInterface, so it must be identical on
         * both sides.
         */
        private static final String DESCRIPTOR = "com.zenlezo.autosdk.wireless.IWirelessSetting";

        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and each must stay the
         * same on client and service. Renumbering one side alone would make onTransact run a
         * different method with mismatched arguments.
         */
        static final int TRANSACTION_setEvent = 1;
        static final int TRANSACTION_setWifiEnable = 2;
        static final int TRANSACTION_getWifiState = 3;
        static final int TRANSACTION_setWifiMac = 4;
        static final int TRANSACTION_getWifiMac = 5;
        static final int TRANSACTION_setWifiMode = 6;
        static final int TRANSACTION_getWifiMode = 7;
        static final int TRANSACTION_setWifiAPName = 8;
        static final int TRANSACTION_getWifiAPName = 9;
        static final int TRANSACTION_setWifiAPPasswd = 10;
        static final int TRANSACTION_getWifiAPPasswd = 11;
        static final int TRANSACTION_setBluetoothEnable = 12;
        static final int TRANSACTION_getBluetoothState = 13;
        static final int TRANSACTION_setBluetoothMac = 14;
        static final int TRANSACTION_getBluetoothMac = 15;
        static final int TRANSACTION_setBluetoothName = 16;
        static final int TRANSACTION_getBluetoothName = 17;
        static final int TRANSACTION_setNetworkEnable = 18;
        static final int TRANSACTION_getNetworkState = 19;

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in the
         * same process returns it and calls skip Parcel packing entirely.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the local object when the binder belongs to
         * this process and implements this interface, and otherwise a new Proxy that sends calls
         * across processes. A new Proxy is built on every call rather than cached.
         */
        public static IWirelessSetting asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when a Stub with this DESCRIPTOR was created in the calling process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IWirelessSetting) {
                return (IWirelessSetting) iin;
            }
            return new IWirelessSetting.Stub.Proxy(obj);
        }
        /**
         * Maps an incoming code to one method. It checks the token, reads the arguments in the
         * order the Proxy wrote them, and for getters writes the no-exception marker before the
         * result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {

                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query by writing DESCRIPTOR into the
                    // reply.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setEvent: {
                    // enforceInterface throws if the request's token is not DESCRIPTOR, so a
                    // request built for another interface cannot reach these methods by code
                    // number alone.
                    data.enforceInterface(DESCRIPTOR);
                    // Setter cases write nothing to reply, because the Proxy sends them with
                    // FLAG_ONEWAY and no reply Parcel. Arguments are read as type then event,
                    // matching the Proxy's write order.
                    this.setEvent(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_setWifiEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setWifiEnable(data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_getWifiState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getWifiState();
                    // The no-exception marker must come before the value, because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setWifiMac: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setWifiMac(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_getWifiMac: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getWifiMac();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setWifiMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // Example: Proxy.setWifiMode(2, 1) writes the token, 2 and 1 under code 6.
                    // This case reads 2 then 1 and calls setWifiMode(2, 1) on the implementation.
                    this.setWifiMode(data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_getWifiMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getWifiMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setWifiAPName: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setWifiAPName(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_getWifiAPName: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null name from the implementation is written as a null string and comes
                    // back as null on the client.
                    String _result = this.getWifiAPName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setWifiAPPasswd: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setWifiAPPasswd(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_getWifiAPPasswd: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getWifiAPPasswd();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setBluetoothEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setBluetoothEnable(data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_getBluetoothState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getBluetoothState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setBluetoothMac: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setBluetoothMac(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_getBluetoothMac: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getBluetoothMac();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setBluetoothName: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setBluetoothName(data.readInt(), data.readString());
                    return true;
                }
                case TRANSACTION_getBluetoothName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getBluetoothName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setNetworkEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setNetworkEnable(data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_getNetworkState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getNetworkState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not listed above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side implementation that turns each method call into a transaction on the remote
         * binder.
         */
        private static class Proxy implements IWirelessSetting {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                // Holds the binder given to asInterface. Every method transacts on it.
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this object, so liveness checks such as
                // pingBinder test the real connection.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void setEvent(int type, String event) throws RemoteException {
                // Parcels come from a shared pool through obtain and go back with recycle in
                // finally, even when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(event);
                    // FLAG_ONEWAY makes transact return without waiting for the service. No reply
                    // is read, so an exception thrown by the implementation is not reported back
                    // to this caller.
                    mRemote.transact(TRANSACTION_setEvent, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void setWifiEnable(int group, int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeInt(enable);
                    // Written as group then enable, the order in which onTransact reads them for
                    // code 2.
                    mRemote.transact(TRANSACTION_setWifiEnable, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public int getWifiState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking call that waits until the service has filled
                    // _reply.
                    mRemote.transact(TRANSACTION_getWifiState, _data, _reply, 0);
                    // Rethrows an exception the service side reported in the reply. Otherwise it
                    // consumes the marker written by writeNoException, so the next read lands on
                    // the result.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both Parcels are recycled whether the call returns or throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setWifiMac(int group, String mac) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeString(mac);
                    mRemote.transact(TRANSACTION_setWifiMac, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public String getWifiMac() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getWifiMac, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null if the service wrote a null string, so callers may
                    // receive null here.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setWifiMode(int group, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeInt(mode);
                    mRemote.transact(TRANSACTION_setWifiMode, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public int getWifiMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getWifiMode, _data, _reply, 0);
                    _reply.readException();
                    // Returns the mode exactly as the service reports it. Neither side checks its
                    // range.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setWifiAPName(int group, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeString(name);
                    mRemote.transact(TRANSACTION_setWifiAPName, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public String getWifiAPName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getWifiAPName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setWifiAPPasswd(int group, String passwd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeString(passwd);
                    // Written as group then passwd, matching the read order in the code 10 case of
                    // onTransact.
                    mRemote.transact(TRANSACTION_setWifiAPPasswd, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public String getWifiAPPasswd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getWifiAPPasswd, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setBluetoothEnable(int group, int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeInt(enable);
                    mRemote.transact(TRANSACTION_setBluetoothEnable, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public int getBluetoothState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBluetoothState, _data, _reply, 0);
                    _reply.readException();
                    // Same reply layout as getWifiState: the marker, then one int.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setBluetoothMac(int group, String mac) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeString(mac);
                    // One-way like every setter here, so it returns before the service has applied
                    // the value, and a later getBluetoothMac may still see the old one.
                    mRemote.transact(TRANSACTION_setBluetoothMac, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public String getBluetoothMac() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBluetoothMac, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setBluetoothName(int group, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeString(name);
                    mRemote.transact(TRANSACTION_setBluetoothName, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public String getBluetoothName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBluetoothName, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException, so a failed remote call throws
                    // instead of returning a partial value.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setNetworkEnable(int group, int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(group);
                    _data.writeInt(enable);
                    // Sent as code 18. The service reads group then enable, as for the Wi-Fi and
                    // Bluetooth enable calls.
                    mRemote.transact(TRANSACTION_setNetworkEnable, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public int getNetworkState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Uses code 19, the highest in use. A new method needs a new code, added to
                    // both the Proxy and onTransact.
                    mRemote.transact(TRANSACTION_getNetworkState, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
