/*
 * Client side of a wireless settings service that is registered with the system ServiceManager
 * under a fixed name; it forwards Wi-Fi, Bluetooth and network calls to it over Binder. One lazily
 * created instance holds the proxy. Every public method gets a live proxy through getStub, which
 * checks the proxy and looks it up again if needed. An absent service becomes a no-op for setters,
 * -1 for int getters and null for String getters, and a failed remote call falls back the same
 * way.
 */
package com.zenlezo.autosdk.wireless;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class WirelessSettingManager {
    public static final String TAG = "WirelessManager";

    /**
     * Null until the first getInstance call; afterwards the same object is handed out.
     */
    private static WirelessSettingManager mInstance = null;
    private Context mContext;
    /**
     * Cached Binder proxy; getNewStub replaces it, and it stays null while no service is
     * registered under the name.
     */
    private IWirelessSetting mSetting;

    private WirelessSettingManager(){
        // When getService finds nothing, asInterface returns null, so the manager is still built
        // and later calls retry the lookup through getStub.
        mSetting = IWirelessSetting.Stub.asInterface(ServiceManager.getService("com.zenlezo.auto.IBINDER_WIRELESSSETTING"));
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static WirelessSettingManager getInstance(){
        if(mInstance==null)
            mInstance = new WirelessSettingManager();
        return mInstance;
    }


    /**
     * Returns a live proxy: it looks the service up again when none is held or the binder fails
     * isBinderAlive or pingBinder. It returns null when the service is absent.
     */
    private IWirelessSetting getStub(){
        // A missing proxy gets one fresh lookup before the method gives up and returns null.
        if (mSetting == null)
            getNewStub();
        if (mSetting == null) {
            Log.e(TAG, "AutoSetting  service doesn't start");
            return null;
        }
        // isBinderAlive checks whether the remote process is still known to be alive, and
        // pingBinder sends a ping transaction to it; both must succeed for the cached proxy to be
        // reused.
        if (mSetting.asBinder().isBinderAlive() && mSetting.asBinder().pingBinder()) {
            Log.d(TAG, "AutoSetting .asBinder().isBinderAlive() true");
            return mSetting;
        } else {
            Log.d(TAG, "AutoSetting .asBinder().isBinderAlive() false");
            // A dead proxy is replaced by a fresh lookup, whose result is returned even when it is
            // null.
            return getNewStub();
        }
    }


    /**
     * Overwrites mSetting with the result of a new lookup, so later getStub calls test that proxy
     * instead of the dead one.
     */
    private IWirelessSetting getNewStub()
    {
        Log.i(TAG, "getNewStub() invoked");
        mSetting = IWirelessSetting.Stub.asInterface(ServiceManager.getService("com.zenlezo.auto.IBINDER_WIRELESSSETTING"));
        return mSetting;
    }

    /**
     * Each wrapper calls getStub twice, once for the null test and once for the call, so one call
     * can ping the service and repeat the lookup twice; event and vaule pass through unchanged.
     */
    public void setEvent(int event, String vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setEvent(event,vaule);
        } catch (RemoteException e) {
            // A RemoteException stops here after being printed, so it never reaches the caller
            // despite the throws clause.
            e.printStackTrace();
        }
    }

    public void setWifiEnable(int event, int vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setWifiEnable(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's value, or -1 both when the service is absent and when the remote call
     * throws.
     */
    public int getWifiState() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        // Preset so that a failed remote call falls through to return -1.
        int ret = -1;
        try {
            ret = getStub().getWifiState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setWifiMac(int event, String vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setWifiMac(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the service is absent and when the remote call throws.
     */
    public String getWifiMac() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return null;
        }
        String ret = null;
        try {
            ret = getStub().getWifiMac();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setWifiMode(int event, int vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setWifiMode(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback as getWifiState: -1 on absence or failure.
     */
    public int getWifiMode() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int ret = -1;
        try {
            ret = getStub().getWifiMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setWifiAPName(int event, String vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setWifiAPName(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback as getWifiMac: null on absence or failure.
     */
    public String getWifiAPName() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return null;
        }
        String ret = null;
        try {
            ret = getStub().getWifiAPName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setWifiAPPasswd(int event, String vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setWifiAPPasswd(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getWifiAPPasswd() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return null;
        }
        String ret = null;
        try {
            ret = getStub().getWifiAPPasswd();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Setters like this one forward both numbers unchanged and return nothing, so callers get no
     * sign of whether the service applied them.
     */
    public void setBluetoothEnable(int event, int vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setBluetoothEnable(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 when no value came back from the service.
     */
    public int getBluetoothState() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int ret = -1;
        try {
            ret = getStub().getBluetoothState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setBluetoothMac(int event, String vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setBluetoothMac(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getBluetoothMac() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return null;
        }
        String ret = null;
        try {
            ret = getStub().getBluetoothMac();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setBluetoothName(int event, String vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setBluetoothName(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * null when no value came back from the service.
     */
    public String getBluetoothName() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return null;
        }
        String ret = null;
        try {
            ret = getStub().getBluetoothName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setNetworkEnable(int event, int vaule) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return ;
        }
        try {
            getStub().setNetworkEnable(event,vaule);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 when the service is absent or the call throws; otherwise the service's own value.
     */
    public int getNetworkState() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int ret = -1;
        try {
            ret = getStub().getNetworkState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }



}
