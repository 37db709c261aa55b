/*
 * Reads and writes settings held by a remote IAutoSetting service over Binder. One lazily created
 * instance caches the proxy, and each public method first calls getStub(). getStub() looks the
 * service up again by name when the cache is null or its binder is dead or does not answer a ping.
 * Setters forward their two arguments unchanged and do nothing when no proxy is available. Getters
 * return the remote value, or a fallback (-1 for ints, a fixed string for getOSDValue()) when no
 * proxy is available or the call throws; every method shown catches RemoteException and prints it,
 * so callers see failure only through those fallbacks.
 */
package com.zenlezo.autosdk.systemsetting;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class AutoSettingManager {
    public static final String TAG = "AutoSettingManager";

    /**
     * Cached proxy used by every call; null while the service is unregistered, and overwritten by
     * getNewStub() on each lookup.
     */
    private IAutoSetting mAutoSetting;
    private static AutoSettingManager mInstance;
    private Context mContext;

    /**
     * Creates the manager on the first call and returns it afterwards, so all callers share one
     * proxy and its reconnect logic.
     */
    public static AutoSettingManager getInstance() {
        if (null == mInstance) {
            mInstance = new AutoSettingManager();
        }
        return mInstance;
    }

    private AutoSettingManager() {
        // The service name here must stay equal to the one in getNewStub(); if the service is not
        // registered yet the proxy is null, which getStub() retries on first use.
        mAutoSetting = IAutoSetting.Stub.asInterface(ServiceManager.getService("com.zenlezo.auto.IBINDER_AUTOSETTING"));
    }
    /**
     * Returns a live proxy, or null when the service is not registered.
     * A reconnect after a dead binder is returned unchecked.
     */
    private IAutoSetting getStub() {
        // Retrying a null cache first lets a service that started after construction be found by
        // the first call that needs it.
        if (null == mAutoSetting) {
            getNewStub();
        }

        // Still null after the retry: log, and let the caller take its fallback, which is an early
        // return for setters and -1 or the default string for getters.
        if (null == mAutoSetting) {
            Log.e(TAG, "AutoSetting  service doesn't start");
            return null;
        }

        // Reconnect when the remote binder is dead or does not answer
        if (mAutoSetting.asBinder().isBinderAlive() && mAutoSetting.asBinder().pingBinder()) {
            Log.d(TAG, "AutoSetting .asBinder().isBinderAlive() true");
            return mAutoSetting;
        } else {
            Log.d(TAG, "AutoSetting .asBinder().isBinderAlive() false");
            return getNewStub();
        }
    }

    /**
     * Always replaces the cache with a fresh lookup, null included, so the next getStub() starts
     * from that result rather than from the dead proxy.
     */
    private IAutoSetting getNewStub() {
        Log.i(TAG, "getNewStub() invoked");
        mAutoSetting = IAutoSetting.Stub.asInterface(ServiceManager.getService("com.zenlezo.auto.IBINDER_AUTOSETTING"));
        return mAutoSetting;
    }

    /**
     * Sends an event code with a time string; if no proxy is found the event is dropped after a
     * log line, and a transaction failure is only printed.
     */
    public void setEvent(int event,String time) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setEvent(event,time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like every paired setter, both ints go to the service unchanged; no range check on on_off or
     * the value happens on this side.
     */
    public void setLoopVideo(int on_off,int time) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setLoopVideo(on_off,time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The int getters share one contract: the remote value on success, -1 otherwise. For example,
     * with the service unregistered, getStub() logs that the service does not start, this method
     * logs that the stub is null, and -1 is returned without any transaction.
     */
    public int getLoopVideo() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            // getStub() is called again here, so the null and liveness checks, and any reconnect,
            // run once more just before the transaction is sent.
            return getStub().getLoopVideo();
        } catch (RemoteException e) {
            e.printStackTrace();
            // Using -1 for a failed transaction as well as for a missing service means callers
            // need only one check for both.
            return -1;
        }
    }

    public void setRecordResolution(int on_off,int record_resolution) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setRecordResolution(on_off,record_resolution);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getRecordResolution() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getRecordResolution();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setPhotoResolution(int on_off,int photo_resolution) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setPhotoResolution(on_off,photo_resolution);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getPhotoResolution() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getPhotoResolution();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setPhotoQuality(int on_off,int photo_quality) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setPhotoQuality(on_off,photo_quality);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getPhotoQuality() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getPhotoQuality();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setPreRecordTime(int on_off,int pre_record_time) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setPreRecordTime(on_off,pre_record_time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each getter call makes a fresh remote round trip, so calling getters in a loop costs one
     * transaction apiece, plus the ping inside each getStub().
     */
    public int getPreRecordTime() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getPreRecordTime();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setPostRecordTime(int on_off ,int post_record_time) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setPostRecordTime(on_off,post_record_time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getPostRecordTime() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getPostRecordTime();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setRealResolution(int on_off,int real_resolution) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setRealResolution(on_off,real_resolution);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getRealResolution() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getRealResolution();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setWaterMark(int on_off,int water_mark) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setWaterMark(on_off,water_mark);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getWaterMark() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getWaterMark();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forwards the value as given; no clamping to a volume range happens here.
     */
    public void setVolume(int on_off,int volume) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setVolume(on_off,volume);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getVolume() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getVolume();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setLanguage(int on_off,int language) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setLanguage(on_off,language);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getLanguage() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getLanguage();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setStorageSegment(int on_off,int storage_segument) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setStorageSegment(on_off,storage_segument);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getStorageSegment() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getStorageSegment();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Same -1 fallback as the getters above; the value is read from the service on every call and
     * nothing is cached locally.
     */
    public int getSwitchAES() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getSwitchAES();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Reads the encoder setting from the service; -1 means no proxy was available or the call
     * failed.
     */
    public int getVideoEncoder() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getVideoEncoder();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Only sends the two ints on; this class keeps no copy, so getSwitchAES() always asks the
     * service.
     */
    public void setSwitchAES(int on_off,int switchAES) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setSwitchAES(on_off,switchAES);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void setVideoEncoder(int on_off,int videoEncoder) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setVideoEncoder(on_off,videoEncoder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Forwards on_off and the antiband value unchanged; this object does not remember the value.
     */
    public void setAntibanding(int on_off,int antiband) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setAntibanding(on_off,antiband);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public int getAntibanding() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }

        try {
            return getStub().getAntibanding();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    public void setInfrared(int on_off ,int infrared) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setInfrared(on_off,infrared);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public int getInfrared() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getInfrared();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Besides setEvent(), the only setter with a string argument; it is passed on unchecked, null
     * included, and dropped with a log line when no proxy is available.
     */
    public void setOSDValue(int on_off,String mOSD) throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setOSDValue(on_off,mOSD);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The fallback for this getter is the fixed string below instead of -1. It is returned both
     * when the service is missing and when the call fails, so both return statements must change
     * together.
     */
    public String getOSDValue() throws RemoteException {
        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return "0000000000000010";
        }
        try {
            return getStub().getOSDValue();
        } catch (RemoteException e) {
            e.printStackTrace();
            return "0000000000000010";
        }
    }
    /**
     * With no proxy available the call is skipped after a log line, so the new sensitivity value
     * is never sent.
     */
    public void setStrikeSensitivity(int on_off ,int strike) throws RemoteException {

        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().setStrikeSensitivity(on_off, strike);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The last int getter follows the same -1 fallback on both failure paths as getLoopVideo().
     */
    public int getStrikeSensitivity() throws RemoteException {

        if (getStub() == null) {
            Log.e(TAG, "stub is null");
            return -1;
        }
        try {
            return getStub().getStrikeSensitivity();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
