/*
 * Bridges app code to the SDK's hard-key manager through reflection. The app registers its own
 * HardKeyListener, a fresh SDK listener is built for it and registered on the SDK singleton, and
 * SDK key callbacks are routed back to the matching app listener. The map mHardKeyListeners pairs
 * each app listener with its SDK wrapper and is shared by registration, unregistration, the getter
 * and every callback. The SDK listener class is resolved in the constructor, and register and
 * unregister return early until that lookup has succeeded.
 */
package com.dream.autosdkpoc.hardkey;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HardKeyManager {
    private static final String TAG = "AutoSdk-" + HardKeyManager.class.getSimpleName();
    /**
     * Created by getInstance on its first call, with no locking around the null check.
     */
    private static HardKeyManager instance;
    /**
     * Read by getLocalInstance as the SDK manager; getLocalInstance returns the SDK singleton
     * directly without storing it here.
     */
    private static Object localInstance;
 
    private HardKeyManager() {
        try {
            // If the SDK class cannot be loaded, HardKeyListenerClass stays null and both register
            // and unregister log an error and return.
            HardKeyListenerClass = Class.forName("com.dream.autosdk.hardkey.HardKeyManager$HardKeyListener");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "exception: " + e.toString());
        }
    }

    public static HardKeyManager getInstance(){
        if (instance == null) {
            instance = new HardKeyManager();
        }
        return instance;
    }


    /**
     * While localInstance is null, each call fetches the SDK manager from its static getInstance.
     * If loading fails, the exception is printed and localInstance is returned, so callers see
     * null and skip their SDK calls.
     */
    private Object getLocalInstance() {
        if (localInstance == null) {
            try {
                Class<?> HardKeyManagerClass = Class.forName("com.dream.autosdk.hardkey.HardKeyManager");
                Method getInstance = HardKeyManagerClass.getDeclaredMethod("getInstance");
                return com.dream.autosdk.hardkey.HardKeyManager.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return localInstance;
    }

    /**
     * Asks the SDK for the listener it holds, then maps that SDK object back to an app listener by
     * comparing references over the map entries. Returns null when the SDK is unreachable, the
     * reflective call throws, or the SDK listener is not a wrapper made by
     * registerHardKeyListener.
     */
    public HardKeyListener getHardKeyListener() {
        try {
            if (getLocalInstance() != null) {
                Method getHardKeyListener = getLocalInstance().getClass().getDeclaredMethod("getHardKeyListener");
                getHardKeyListener.setAccessible(true);
                Object sdkListener = getHardKeyListener.invoke(getLocalInstance());
                for (Map.Entry<HardKeyListener, Object> entry : mHardKeyListeners.entrySet()) {
                    if (entry.getValue() == sdkListener) {
                        return entry.getKey();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface HardKeyListener {
        void onPTTInputKeyEvent(boolean pressed, boolean longPress);

        void onAlarmInputKeyEvent(boolean pressed, boolean longPress);

        void onRecordAudioInputKeyEvent(boolean pressed, boolean longPress);

        void onRecordVideoInputKeyEvent(boolean pressed, boolean longPress);

        void onShutterInputKeyEvent(boolean pressed, boolean longPress);

        void onHighLightsKeyEvent(boolean pressed, boolean longPress);
    }

    private Class<?> HardKeyListenerClass = null;
    /**
     * Keys are app listeners and values their SDK wrappers; every wrapper-to-app lookup scans the
     * entries comparing by reference.
     */
    private Map<HardKeyListener,Object> mHardKeyListeners = new HashMap<>();

    // Each SDK callback forwards to the app listener it was registered for
    private com.dream.autosdk.hardkey.HardKeyManager.HardKeyListener newHardKeyListener() {
        return new com.dream.autosdk.hardkey.HardKeyManager.HardKeyListener() {
            @Override
            public void onRadioKeyEvent(int keyCode) {
            }


            @Override
            public void onPTTInputKeyEvent(boolean pressed, boolean longPress) {
                // Reverse lookup: finds the app listener whose stored wrapper is this object. Once
                // unregistration removes the entry, a late SDK callback finds nothing and is
                // dropped.
                HardKeyListener l = null;
                for (HardKeyListener key : mHardKeyListeners.keySet()) {
                    if (mHardKeyListeners.get(key) == this) {
                        l = key;
                        break;
                    }
                }
                if (l != null)
                    l.onPTTInputKeyEvent(pressed, longPress);
            }

            @Override
            public void onAlarmInputKeyEvent(boolean pressed, boolean longPress) {
                HardKeyListener l = null;
                for (HardKeyListener key : mHardKeyListeners.keySet()) {
                    if (mHardKeyListeners.get(key) == this) {
                        l = key;
                        break;
                    }
                }
                if (l != null)
                    l.onAlarmInputKeyEvent(pressed, longPress);
            }

            @Override
            public void onRecordAudioInputKeyEvent(boolean pressed, boolean longPress) {
                HardKeyListener l = null;
                for (HardKeyListener key : mHardKeyListeners.keySet()) {
                    if (mHardKeyListeners.get(key) == this) {
                        l = key;
                        break;
                    }
                }
                if (l != null)
                    l.onRecordAudioInputKeyEvent(pressed, longPress);
            }

            @Override
            public void onRecordVideoInputKeyEvent(boolean pressed, boolean longPress) {
                HardKeyListener l = null;
                for (HardKeyListener key : mHardKeyListeners.keySet()) {
                    if (mHardKeyListeners.get(key) == this) {
                        l = key;
                        break;
                    }
                }
                if (l != null)
                    l.onRecordVideoInputKeyEvent(pressed, longPress);
            }

            @Override
            public void onShutterInputKeyEvent(boolean pressed, boolean longPress) {
                HardKeyListener l = null;
                for (HardKeyListener key : mHardKeyListeners.keySet()) {
                    if (mHardKeyListeners.get(key) == this) {
                        l = key;
                        break;
                    }
                }
                if (l != null)
                    l.onShutterInputKeyEvent(pressed, longPress);
            }

            @Override
            public void onHighLightsKeyEvent(boolean pressed, boolean longPress) {
                // Same linear reverse lookup as the other callbacks, so its cost grows with the
                // number of registered listeners.
                HardKeyListener l = null;
                for (HardKeyListener key : mHardKeyListeners.keySet()) {
                    if (mHardKeyListeners.get(key) == this) {
                        l = key;
                        break;
                    }
                }
                if (l != null)
                    l.onHighLightsKeyEvent(pressed, longPress);
            }
        };
    }

    /**
     * Wraps l in a new SDK listener and registers that wrapper on the SDK manager, looking up the
     * method by the SDK listener parameter type.
     */
    public void registerHardKeyListener(HardKeyListener l) {
        if (l == null) {
            Log.e(TAG, "Error, registerHardKeyListener input is null");
            return;
        }
        if (HardKeyListenerClass == null) {
            Log.e(TAG, "Error, registerHardKeyListener input class not supported");
            return;
        }

        com.dream.autosdk.hardkey.HardKeyManager.HardKeyListener hardKeyListener = newHardKeyListener();
        try {
            if (getLocalInstance()!= null) {
                Method registerHardKeyListener = getLocalInstance().getClass().getDeclaredMethod("registerHardKeyListener", HardKeyListenerClass);
                registerHardKeyListener.setAccessible(true);
                registerHardKeyListener.invoke(getLocalInstance(), hardKeyListener);
                // The pairing is stored only after the SDK call returns, so a failed invoke leaves
                // the map unchanged. Registering the same l again replaces its stored wrapper with
                // the new one.
                mHardKeyListeners.put(l,hardKeyListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterHardKeyListener(HardKeyListener l) {
        if (l == null) {
            Log.e(TAG, "Error, unregisterHardKeyListener input is null");
            return;
        }
        if (HardKeyListenerClass == null) {
            Log.e(TAG, "Error, unregisterHardKeyListener input class not supported");
            return;
        }
        // The cast holds because every stored value comes from newHardKeyListener. An l that was
        // never registered yields null, and nothing is sent to the SDK.
        com.dream.autosdk.hardkey.HardKeyManager.HardKeyListener hardKeyListener = (com.dream.autosdk.hardkey.HardKeyManager.HardKeyListener) mHardKeyListeners.get(l);
        if (hardKeyListener != null) {
            try {
                if (getLocalInstance()!= null) {
                    Method unregisterHardKeyListener = getLocalInstance().getClass().getDeclaredMethod("unregisterHardKeyListener", HardKeyListenerClass);
                    unregisterHardKeyListener.setAccessible(true);
                    unregisterHardKeyListener.invoke(getLocalInstance(), hardKeyListener);
                    // Removed only after the SDK accepts the call; if invoke throws, the pairing
                    // stays and a later unregister can try again.
                    mHardKeyListeners.remove(l);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
