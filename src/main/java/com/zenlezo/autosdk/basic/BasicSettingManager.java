/*
 * Forwards device setting reads and writes to a system service, through the IBasicSetting binder
 * interface. The service is found in the Android ServiceManager under a fixed name. One manager
 * instance caches the binder proxy, and getStub supplies it to every public method, fetching it
 * again when it is missing, no longer alive or fails a ping. Each public method checks that a
 * proxy exists, then makes one remote call and catches any RemoteException by printing its stack
 * trace. Getters return -1, or null for string values, both when no service is found and when the
 * remote call throws.
 */
package com.zenlezo.autosdk.basic;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class BasicSettingManager {
    public static final String TAG = "BasicSettingManager";

    private static BasicSettingManager mInstance;
    /**
     * Cached proxy to the service. It is null when the lookup found no registered service, and
     * getNewStub replaces it.
     */
    private IBasicSetting mSetting;
    private Context mContext;

    /**
     * Tries to fetch the proxy at creation. If the service is not registered yet, mSetting stays
     * null and getStub retries on later calls.
     */
    private BasicSettingManager() {
        /* Fetch the stub when the manager is created */
        mSetting = IBasicSetting.Stub.asInterface(ServiceManager.getService("com.zenlezo.auto.IBINDER_BASICSETTING"));
    }

    /**
     * Creates the manager, and with it the first service lookup, on the first call; later calls
     * return the same object.
     */
    public static BasicSettingManager getInstance() {
        if (mInstance == null) {
            mInstance = new BasicSettingManager();
        }

        return mInstance;
    }

    /**
     * Returns null when no service is registered, so the null checks in the public methods below
     * return early. Each of those methods calls getStub twice, so the liveness check and ping are
     * run twice per call.
     */
    private IBasicSetting getStub() {
        // A null proxy is fetched again here, so a service that registered after this manager was
        // created is picked up.
        if (mSetting == null) {
            getNewStub();
        }

        if (mSetting == null) {
            Log.e(TAG, "AutoSetting  service doesn't start");
            return null;
        }

        /* process died or not responding, attempt to rebind it */
        if (!mSetting.asBinder().isBinderAlive() || !mSetting.asBinder().pingBinder()) {
            Log.d(TAG, "AutoSetting .asBinder().isBinderAlive() false");
            // The refetched proxy is returned without another liveness check or ping, and it is
            // null if the lookup finds no service.
            return getNewStub();
        } else {
            Log.d(TAG, "AutoSetting .asBinder().isBinderAlive() true");
            return mSetting;
        }
    }

    /**
     * Looks the service up by name and overwrites the cached proxy, so later getStub calls use the
     * new one. It returns whatever the lookup produced, including null.
     */
    private IBasicSetting getNewStub() {
        Log.i(TAG, "getNewStub() invoked");
        mSetting = IBasicSetting.Stub.asInterface(ServiceManager.getService("com.zenlezo.auto.IBINDER_BASICSETTING"));
        return mSetting;
    }


    /**
     * Sends the mod and string value to the service unchanged. Nothing is sent when no proxy is
     * available. A RemoteException from the call is caught and printed here, so it never reaches
     * the caller.
     */
    public void setEvent(int mod, String val) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setEvent(mod, val);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setLanguage(int mod, int language) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setLanguage(mod, language);
        } catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * res starts at -1, so that value is returned when the remote call throws. -1 is also the
     * result when no proxy exists.
     */
    public int getLanguage() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int res = -1;
        try {
            res = getStub().getLanguage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Both integers go to the service as given. Every setter below follows the same check, call
     * and catch steps as setEvent.
     */
    public void setFormatTFCard(int mod, int format) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setFormatTFCard(mod, format);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for either failure case, the same as getLanguage.
     */
    public int getFormatTFCard() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int res = -1;
        try {
            res = getStub().getFormatTFCard();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public void setDiskSwitch(int mod, int disk) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setDiskSwitch(mod, disk);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * A caller cannot tell a missing service from a failed call here, because both produce -1.
     */
    public int getDiskSwitch() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int res = -1;
        try {
            res = getStub().getDiskSwitch();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Like the other setters, returns silently when the service cannot be reached.
     */
    public void setOnlineUpgrade(int mod, int upgrade) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setOnlineUpgrade(mod, upgrade);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public int getOnlineUpgrade() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int res = -1;
        try {
            res = getStub().getOnlineUpgrade();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * mod and reset are forwarded as given, with no range check on either value in this method.
     */
    public void setFactoryReset(int mod, int reset) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setFactoryReset(mod, reset);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getFactoryReset() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int res = -1;
        try {
            res = getStub().getFactoryReset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    public void setSleepTime(int mod, int sleep) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setSleepTime(mod, sleep);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 is returned on failure; any other value is exactly what the service returned.
     */
    public int getSleepTime() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        int res = -1;
        try {
            res = getStub().getSleepTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The date string is forwarded exactly as given, and its format is not checked here.
     */
    public void setDate(int mod, String date) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }

        try {
            getStub().setDate(mod, date);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no proxy exists or the remote call throws; otherwise it passes on the
     * service's result, which may itself be null.
     */
    public String getDate() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return null;
        }

        String date = null;
        try {
            date = getStub().getDate();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return date;
    }

    public void setTimeFormat(int mod, int format) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }

        try {
            getStub().setTimeFormat(mod, format);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows the getter pattern: -1 on a missing service or a thrown remote call.
     */
    public int getTimeFormat() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }

        int res = -1;
        try {
            res = getStub().getTimeFormat();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Like setDate, the time string is forwarded without any check.
     */
    public void setTime(int mod, String time) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }

        try {
            getStub().setTime(mod, time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * As with getDate, null covers both a missing service and a failed call.
     */
    public String getTime() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return null;
        }

        String res = null;
        try {
            res = getStub().getTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return res;
    }


    /**
     * The encryption value is passed through unchanged, and failures are only printed.
     */
    public void setDeviceEncryption(int mod, int encryption) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setDeviceEncryption(mod, encryption);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the service is missing or the call throws; otherwise it returns the
     * service's value.
     */
    public int getDeviceEncryption() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }

        int res = -1;
        try {
            res = getStub().getDeviceEncryption();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return res;
    }
}
