/*
 * Forwards groups of string arguments, one remote method per public method, to an ILogService
 * reached through Binder. One lazily created instance holds the cached proxy, and every write
 * first asks getStub() for a usable proxy. getStub() looks the service up again by name when the
 * cache is null or its binder is dead or does not answer a ping. When no proxy can be had, the
 * write logs an error and returns. A RemoteException during the call is printed and swallowed, so
 * no write reports failure to its caller.
 */
package com.zenlezo.autosdk.logservice;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class LogServiceManger {
    public static final String TAG = "LogServiceManger";

    /**
     * Name looked up in ServiceManager by both the constructor and getNewStub(); the service must
     * be registered under exactly this name for any write to reach it.
     */
    private static final String Server = "com.zenlezo.auto.IBINDER_AUTOLOGSERVICE";
    /**
     * Cached proxy shared by all writes; null until the service is found, and overwritten by
     * getNewStub() on every reconnect.
     */
    private ILogService mILogService;
    private static LogServiceManger mInstance;
    private Context mContext;

    /**
     * Builds the manager on the first call and returns that same instance afterwards, so every
     * caller shares one cached proxy and its reconnect state.
     */
    public static LogServiceManger getInstance() {
        if (null == mInstance) {
            mInstance = new LogServiceManger();
        }
        return mInstance;
    }

    private LogServiceManger() {
        // When the service is not registered yet, getService returns null and asInterface passes
        // that null through; construction still succeeds because getStub() retries the lookup on
        // use.
        mILogService = ILogService.Stub.asInterface(ServiceManager.getService(Server));
    }


    /**
     * Returns a live proxy, or null when the service is missing, so the null checks in the write
     * methods return early instead of letting an exception reach the caller.
     */
    private ILogService getStub() {
        // Retrying a missing proxy first means a service that started after this manager was built
        // is picked up by the next write.
        if (null == mILogService) {
            getNewStub();
        }

        // Still null after a fresh lookup means the service is not registered. This is returned
        // rather than thrown.
        if (null == mILogService) {
            Log.e(TAG, "AutoSetting  service doesn't start");
            return null;
        }

        // Reconnect when the remote binder is dead or does not answer
        if (mILogService.asBinder().isBinderAlive() && mILogService.asBinder().pingBinder()) {
            // Both checks must pass: isBinderAlive() catches a binder already known dead, and
            // pingBinder() makes a round trip to confirm the service still answers.
            Log.d(TAG, "AutoSetting .asBinder().isBinderAlive() true");
            return mILogService;
        } else {
            Log.d(TAG, "AutoSetting .asBinder().isBinderAlive() false");
            return getNewStub();
        }
    }

    /**
     * Always queries ServiceManager again and stores the result even when it is null, so a failed
     * lookup leaves the null cache that getStub() retries next time.
     */
    private ILogService getNewStub() {
        Log.i(TAG, "getNewStub() invoked");
        mILogService = ILogService.Stub.asInterface(ServiceManager.getService(Server));
        return mILogService;
    }


    /**
     * 记录Camera传感器数据
     */
    public void writeCameraSensor(String log, String time, String defaultu) {
        // getStub() runs twice per write: this call decides whether to go on and may already
        // reconnect, and the call inside try repeats the null and liveness checks before the
        // transaction.
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            // Strings pass through unchanged; null or empty values are not checked on this side.
            getStub().writeCameraSensor(log, time, defaultu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录TF卡数据
     */
    public void writeTFCard(String Size_TF1, String Size_TF2, String Free_RnnOut) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeTFCard(Size_TF1, Size_TF2, Free_RnnOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录加速度传感器数据
     */
    public void writeG_Sensor(String flag, String mGSenor, String defaultu) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeG_Sensor(flag, mGSenor, defaultu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录WIFI数据
     */
    public void writeWIFI(String mac_1, String mac_2, String defaultu) {
        // Each write has the same two-step form, so a new remote method is added by copying one
        // write and changing only the forwarded call.
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeWIFI(mac_1, mac_2, defaultu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录蓝牙数据
     */
    public void writeBT(String mFlag_bt, String mStatus_bt, String mGatt_bt) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeBT(mFlag_bt, mStatus_bt, mGatt_bt);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录电池数据
     */
    public void writeBattery(String mPerBW, String mChargDW, String defaultu) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeBattery(mPerBW, mChargDW, defaultu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开机时
     */
    public void writePowerOn(String defaultu, String defaultL) {
        // Same gate-then-call pattern as the three-string writes, forwarding only two strings.
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writePowerOn(defaultu, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照时
     */
    public void writeCapture(String defaultu, String mGPSW, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeCapture(defaultu, mGPSW, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 录音开始时
     */
    public void writeSoundRecordStart(String defaultu, String mGPSW, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeSoundRecordStart(defaultu, mGPSW, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录重要录音文件时
     */
    public void writeImportantAudioFile(String defaultu, String mGPSW, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeImportantAudioFile(defaultu, mGPSW, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止录音时
     */
    public void writeSoundRecordStop(String defaultu, String mGPSW, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeSoundRecordStop(defaultu, mGPSW, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 录像开始时
     */
    public void writeRecordStart(String defaultu, String defaultU, String defaultL_1) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeRecordStart(defaultu, defaultU, defaultL_1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录重要录像文件时
     */
    public void writeImportantVideoFile(String defaultu, String mGPSW, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeImportantVideoFile(defaultu, mGPSW, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止录像时
     */
    public void writeRecordStop(String defaultu, String mGPSW, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeRecordStop(defaultu, mGPSW, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录TF卡剩余内存
     */
    public void writeTFCardFree(String defaultu, String mFreeW, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeTFCardFree(defaultu, mFreeW, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * TF卡内存耗尽时
     */
    public void writeTFCardRunout(String defaultu, String defaultL) {
        // Two-string write like writePowerOn(); when the service is down this record is dropped
        // after a log line, like all the others.
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeTFCardRunout(defaultu, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 电池电量低时
     */
    public void writeBatteryPowerLow(String defaultu, String defaultU, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().writeBatteryPowerLow(defaultu, defaultU, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关机时
     */
    public void writePowerOff(String defaultu, String defaultL) {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            // As in every write, a RemoteException ends here, so an undelivered record is dropped
            // with only a stack trace.
            getStub().writePowerOff(defaultu, defaultL);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
}
