/*
 * Gives app code one shared entry point to a user and device settings service reached over Binder.
 * The service is looked up by its registered name through ServiceManager, wrapped with
 * IHyteraUserManager.Stub.asInterface, and cached in a single instance. Every public method goes
 * through getStub, which fetches the proxy again when it is absent or its binder no longer
 * answers, and then forwards the call unchanged. A RemoteException is turned into a default result
 * (false, the empty string, or no action). Whether an IllegalArgumentException from getStub is
 * absorbed or passed on to the caller differs from method to method.
 */
package com.zenlezo.autosdk.user;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class UserSettingManager {

    public final static String TAG = "UserSettingManager";

    /**
     * Set lazily by getInstance and kept for the life of the process, so every caller shares the
     * same cached proxy.
     */
    private static UserSettingManager mInstance = null;

    private Context mContext;

    /**
     * Cached service proxy. getNewStub overwrites it, so a dead or missing proxy is replaced in
     * place for all later calls.
     */
    private IHyteraUserManager mHyteraUserManager;

    /**
     * Looks the service up once. If the service is not registered yet, ServiceManager.getService
     * yields null and the first getStub call retries the lookup.
     */
    private UserSettingManager() {
        mHyteraUserManager = IHyteraUserManager.Stub.asInterface(ServiceManager.getService("com.zenlezo.HyUserManage.IHyteraUserManager"));
    }

    public static UserSettingManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserSettingManager();
        }
        return mInstance;
    }

    // Returns the cached service proxy, fetching a new one if it is missing or its binder has died.
    private IHyteraUserManager getStub() {
        // Second chance for a proxy that the constructor or an earlier refresh failed to obtain.
        if (mHyteraUserManager == null) {
            getNewStub();
        }

        if (mHyteraUserManager == null) {
            // Reports an unavailable service as IllegalArgumentException. Methods that catch it
            // return their default, and the others let it reach their caller.
            throw new IllegalArgumentException(
                    "AutoSetting " + " service doesn't start");
        }

        // isBinderAlive reports whether the hosting process is still up, and pingBinder makes a
        // round trip to it. Either one failing means the cached proxy is stale, for example after
        // the service process has restarted.
        if (!mHyteraUserManager.asBinder().isBinderAlive()
                || !mHyteraUserManager.asBinder().pingBinder()) {
            Log.d(TAG, "AutoSetting.asBinder().isBinderAlive() false");
            // The fresh lookup is returned without the null test above, so this is the path on
            // which getStub can hand back null. That is why callers check for null.
            return getNewStub();
        }

        return mHyteraUserManager;
    }

    private IHyteraUserManager getNewStub() {
        Log.i(TAG, "getNewStub() invoked");
        mHyteraUserManager = IHyteraUserManager.Stub
                .asInterface(ServiceManager.getService("com.zenlezo.HyUserManage.IHyteraUserManager"));
        return mHyteraUserManager;
    }

    /**
     * Returns the service's verdict for the id and password pair. A remote failure or a missing
     * service yields false, so false does not separate a rejected key from an unreachable service.
     */
    public boolean UserKeyAuthentification(String id, String password) {
        try {
            // The check and the forwarded call each go through getStub, so the liveness ping runs
            // twice and the second call may get a newer proxy than the one checked.
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return false;
            }
            return getStub().UserKeyAuthentification(id, password);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same shape as the other string getters: it returns the service's value, or the empty string
     * when the service is missing, unreachable or throws RemoteException. An empty result can
     * therefore mean either no value or no service.
     */
    public String GetUserName() {
        try {
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return "";
            }
            return getStub().GetUserName();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetUserNumber() {
        try {
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return "";
            }
            return getStub().GetUserNumber();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetUnitName() {
        try {
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return "";
            }
            return getStub().GetUnitName();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetUnitNumber() {
        try {
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return "";
            }
            return getStub().GetUnitNumber();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetSerialNo() {
        try {
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return "";
            }
            return getStub().GetSerialNo();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetDevID() {
        try {
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return "";
            }
            return getStub().GetDevID();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetDevName() {
        try {
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return "";
            }
            return getStub().GetDevName();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike the string getters, this only catches RemoteException, so the
     * IllegalArgumentException from getStub reaches the caller when the service cannot be found.
     */
    public void switchToMassStorage(boolean bEnable) throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().switchToMassStorage(bEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the remote call fails with RemoteException. An unavailable service
     * surfaces to the caller as IllegalArgumentException from getStub.
     */
    public boolean getMassStorage() throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
        }
        try {
            return getStub().getMassStorage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean CheckBWCEnable() throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
        }
        try {
            return getStub().CheckBWCEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passes objType through unchanged and returns the service's string, or the empty string on
     * RemoteException.
     */
    public String GetPocValue(String objType) throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
        }
        try {
            return getStub().GetPocValue(objType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void DisableBWCMode() throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
        }
        try {
            getStub().DisableBWCMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public boolean getDevPwrPasswdStatus() throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
        }
        try {
            return getStub().getDevPwrPasswdStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns without calling the service when getStub yields null, so the setting is left
     * unchanged in that case.
     */
    public void setDevPwrPasswdStatus(boolean bEnable) throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setDevPwrPasswdStatus(bEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean getDevPwrAutoRec() throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
        }
        try {
            return getStub().getDevPwrAutoRec();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDevPwrAutoRec(boolean bEnable) throws IllegalStateException, IllegalArgumentException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setDevPwrAutoRec(bEnable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other string getters, it catches both exception types and falls back to the empty
     * string.
     */
    public String getCharMark() {
        try {
            if (getStub() == null) {
                Log.e(TAG, "stub is null");
                return "";
            }
            return getStub().getCharMark();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }
}
