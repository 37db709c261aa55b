/*
 * A process-wide client for a hard-key system service. The constructor looks up the service binder
 * by name through ServiceManager, and the five key-event methods forward calls to it. Every public
 * method first goes through getStub, which looks the service up again when the cached binder is
 * missing, dead or fails a ping. A single HardKeyCallbackStub serves all listeners: it is created
 * and registered when the first listener joins and unregistered when the last one leaves. Key
 * events reported by the service arrive on that stub, which passes each one to every listed
 * listener in the order they were added.
 */
package com.zenlezo.autosdk.hardkey;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.ArrayList;

public class HardKeyManager {

    public static final String TAG = "HardKeyManager";

    /**
     * Cached service proxy. getNewStub replaces it whenever getStub finds it null or unreachable.
     */
    private IHardKey mHardKey;
    /**
     * One binder object, registered with the service, that handles callbacks for all listeners. It
     * is set from the first successful registration until unRegisterHardKeyListener empties the
     * list.
     */
    private HardKeyCallbackStub mHardKeyCallback;
    /**
     * Listeners the callback stub loops over, in the order they were added. The contains check in
     * registerHardKeyListener keeps duplicates out.
     */
    private ArrayList<HardKeyListener> mHardKeyObservers;
    private Context mContext;


    private static HardKeyManager mInstance = null;
    /**
     * The lookup can return null if the service is not yet published; getStub tries again on first
     * use.
     */
    private HardKeyManager() {

        mHardKey = IHardKey.Stub.asInterface(ServiceManager.getService("com.zenlezo.auto.IBINDER_HARDKEY"));

        mHardKeyObservers = new ArrayList<HardKeyListener>();
    }

    /**
     * Creates the single shared instance on the first call; every later call returns that same
     * object.
     */
    public static HardKeyManager getInstance() {
        if (mInstance == null) {
            mInstance = new HardKeyManager();
        }
        return mInstance;
    }

    /**
     * If a fresh lookup still yields null, this throws IllegalArgumentException rather than
     * returning null.
     */
    private IHardKey getStub() {
        if (null == mHardKey)
            getNewStub();

        if (null == mHardKey) {
            throw new IllegalArgumentException("mHardKey  service doesn't start");
        }

        // Both checks must pass. If either fails, the service is looked up again, so a restarted
        // service process is reached through its new binder.
        if ((!mHardKey .asBinder().isBinderAlive() ||
                !mHardKey .asBinder().pingBinder())) {
            Log.d(TAG, "mHardKey .asBinder().isBinderAlive() false");
            IHardKey stub = getNewStub();
            // Registers the shared callback on the freshly looked-up binder, but only if a
            // callback exists and at least one listener is waiting. A RemoteException here is
            // printed, and the new stub is still returned.
            if (null != stub && null != mHardKeyCallback && mHardKeyObservers.size() > 0) {
                try {
                    stub.registerHardKeyCallback(mHardKeyCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return stub;
        } else {
            Log.d(TAG, "mHardKey .asBinder().isBinderAlive() true");
            return mHardKey ;
        }
    }

    /**
     * Overwrites mHardKey so later getStub calls use the new binder. It can return null when the
     * service is not published.
     */
    private IHardKey getNewStub() {
        Log.i(TAG, "getNewStub() 123 invoked");
        mHardKey = IHardKey.Stub.asInterface(ServiceManager.getService( "com.zenlezo.auto.IBINDER_HARDKEY"));
        return mHardKey;
    }

    /**
     * Registers the shared callback again when listeners exist. It calls getStub twice, and each
     * call may repeat the lookup.
     */
    private void recoverLink() {
        if (null == getStub()) {
            Log.e(TAG, "recoverLink stub is null");
            return;
        }
        if (mHardKeyObservers.size() > 0) {
            try {
                getStub().registerHardKeyCallback(mHardKeyCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by clients. The service supplies both flags unchanged; the PTT handler below
     * logs keyAction as "down".
     */
    public interface HardKeyListener {

        public void onPTTInputKeyEvent(boolean longPress, boolean keyAction);

        public void onAlarmInputKeyEvent(boolean longPress, boolean keyAction);

        public void onRecordVideoInputKeyEvent(boolean longPress, boolean keyAction);

        public void onRecordAudioInputKeyEvent(boolean longPress, boolean keyAction);

        public void onShutterInputKeyEvent(boolean longPress, boolean keyAction);
    }

    /**
     * Goes through getStub first, so it throws IllegalArgumentException when the service is
     * absent. Example: registering A creates the callback and registers it with the service;
     * registering B only adds B to the list; registering A again changes nothing.
     */
    public void registerHardKeyListener( HardKeyListener i) throws RemoteException {
        if (null == getStub()){
            Log.e(TAG, "stub is null");
            return;
        }

        if (!mHardKeyObservers.contains(i)) {
            mHardKeyObservers.add(i);
            // The listener is added before the remote call. If registerHardKeyCallback throws
            // RemoteException, that exception reaches the caller while the listener stays listed
            // and mHardKeyCallback stays set.
            if (null == mHardKeyCallback) {
                mHardKeyCallback = new HardKeyCallbackStub();
                getStub().registerHardKeyCallback(mHardKeyCallback);
            }
        }
        Log.i(TAG, "registerHardKeyListener hl : " + (null == i ? null : i.getClass().getName()));
    }

    /**
     * Example: with A and B registered, removing A leaves the callback in place; removing B
     * unregisters it from the service and clears the field, so the next registration creates a
     * fresh stub.
     */
    public void unRegisterHardKeyListener( HardKeyListener i) throws RemoteException {

        if (null == getStub()){
            Log.e(TAG, "stub is null");
            return;
        }
        if (mHardKeyObservers.contains(i)) {
            mHardKeyObservers.remove(i);
        }
        // The field is cleared only after the remote call succeeds. If that call throws,
        // mHardKeyCallback keeps its value.
        if (null != mHardKeyCallback && mHardKeyObservers.size() == 0) {
            getStub().unregisterHardKeyCallback(mHardKeyCallback);
            mHardKeyCallback = null;
        }
        Log.i(TAG,
                "unRegisterHmiListener hl : " + (null == i ? null : i.getClass().getName()));
    }

    /**
     * Each key-event forwarder follows the same pattern. getStub may throw
     * IllegalArgumentException when the service is absent, while a RemoteException from the call
     * is printed rather than passed on. keyCode and key_action are sent unchanged.
     */
    public void RecordVideoKeyEvent(int keyCode, boolean key_action)
            throws IllegalStateException, IllegalArgumentException {
        if (null == getStub()){
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().RecordVideoKeyEvent(keyCode,key_action);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    public void RecordAudioKeyEvent(int keyCode, boolean key_action)
            throws IllegalStateException, IllegalArgumentException {
        if (null == getStub()){
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().RecordAudioKeyEvent(keyCode,key_action);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    public void PhotoKeyEvent(int keyCode, boolean key_action)
            throws IllegalStateException, IllegalArgumentException {
        if (null == getStub()){
            Log.e(TAG, "stub is null");
            return;
        }

        // Unlike the other forwarders, this one logs its arguments, at error level, before
        // sending.
        Log.e(TAG,"keyCode = "+keyCode+"  key_action = "+key_action);
        try {
            getStub().PhotoKeyEvent(keyCode,key_action);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    public void PTTKeyEvent(int keyCode, boolean key_action)
            throws IllegalStateException, IllegalArgumentException {
        if (null == getStub()){
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().PTTKeyEvent(keyCode,key_action);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    public void AlarmKeyEvent(int keyCode, boolean key_action)
            throws IllegalStateException, IllegalArgumentException {
        if (null == getStub()){
            Log.e(TAG, "stub is null");
            return;
        }
        try {
            getStub().AlarmKeyEvent(keyCode,key_action);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }


    /**
     * Incoming calls from the service run on this process's binder threads. Each method hands the
     * event to every listener currently in mHardKeyObservers.
     */
    class HardKeyCallbackStub extends IHardKeyCallback.Stub {

        @Override
        public void onPTTInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {

            // Only the PTT callback logs the event before fanning it out.
            Log.e(TAG, "onPTTInputKeyEvent -- longPress = "+ longPress +"  down = "+keyAction);
            for (HardKeyListener hl : mHardKeyObservers) {
                hl.onPTTInputKeyEvent( longPress, keyAction);
            }
        }

        @Override
        public void onAlarmInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
            for (HardKeyListener hl : mHardKeyObservers) {
                hl.onAlarmInputKeyEvent(longPress,keyAction);
            }
        }

        @Override
        public void onRecordVideoInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
            for (HardKeyListener hl : mHardKeyObservers) {
                hl.onRecordVideoInputKeyEvent( longPress, keyAction);
            }
        }

        @Override
        public void onRecordAudioInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
            for (HardKeyListener hl : mHardKeyObservers) {
                hl.onRecordAudioInputKeyEvent(longPress, keyAction);
            }
        }

        @Override
        public void onShutterInputKeyEvent(boolean longPress, boolean keyAction) throws RemoteException {
            for (HardKeyListener hl : mHardKeyObservers) {
                hl.onShutterInputKeyEvent(longPress, keyAction);
            }
        }
    }
}
