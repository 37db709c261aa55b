/*
 * Forwards watermark settings to the SDK's AutoSettingManager through reflection, resolving the
 * SDK singleton on every call via getLocalInstance. Setters do nothing when the SDK cannot be
 * reached. Getters return -1 in that case or on any reflective failure, and the exception is
 * logged.
 */
package com.dream.autosdkpoc.systemsetting;

import android.util.Log;

import java.lang.reflect.Method;

public class AutoSettingManager {
    private static final String TAG = "AutoSdk-" + AutoSettingManager.class.getSimpleName();
    private static AutoSettingManager instance;
    private static Object localInstance;
    private AutoSettingManager() {
    }

    public static AutoSettingManager getInstance(){

        if (instance==null){
            instance=new AutoSettingManager();
        }
        return instance;
    }

    /**
     * Returns the SDK singleton straight from its static getInstance. On a load failure the stack
     * trace is logged and localInstance is returned.
     */
    private Object getLocalInstance() {
        if (localInstance == null) {
            try {
                Class<?> AutoSettingManagerClass = Class.forName("com.dream.autosdk.systemsetting.AutoSettingManager");
                Method getInstance = AutoSettingManagerClass.getDeclaredMethod("getInstance");
                return com.dream.autosdk.systemsetting.AutoSettingManager.getInstance();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return localInstance;
    }


    public void setWaterMark(int enable, int mode, String customText) {
        try {
            if (getLocalInstance() != null) {
                // The lookup uses primitive int.class types, so it matches only an SDK method
                // declared with int, int, String; invoke boxes the arguments.
                Method setWaterMark = getLocalInstance().getClass().getDeclaredMethod("setWaterMark",int.class,int.class,String.class);
                setWaterMark.setAccessible(true);
                setWaterMark.invoke(getLocalInstance(),enable,mode,customText);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The builder is handed unchanged to the SDK method, and the SDK's Integer result is unboxed.
     * The value -1 comes back if the SDK is unreachable or the call throws.
     */
    public int getWaterMark(StringBuilder customText) {
        try {
            if (getLocalInstance() != null) {
                Method getWaterMark = getLocalInstance().getClass().getDeclaredMethod("getWaterMark",StringBuilder.class);
                getWaterMark.setAccessible(true);
                return  (Integer) getWaterMark.invoke(getLocalInstance(),customText);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return -1;
    }

        /**
         * Uses the same reflective forwarding as setWaterMark with two int coordinates; failures
         * are only logged.
         */
        public void setWaterMarkPosition(int x, int y){
            try {
                if (getLocalInstance() != null) {
                    Method setWaterMarkPosition = getLocalInstance().getClass().getDeclaredMethod("setWaterMarkPosition",int.class,int.class);
                    setWaterMarkPosition.setAccessible(true);
                    setWaterMarkPosition.invoke(getLocalInstance(),x,y);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        /**
         * Returns the SDK's position as a single int, or -1 when the SDK is unreachable or the
         * call throws.
         */
        public int getWaterMarkPosition(){
            try {
                if (getLocalInstance() != null) {
                    Method getWaterMarkPosition = getLocalInstance().getClass().getDeclaredMethod("getWaterMarkPosition");
                    getWaterMarkPosition.setAccessible(true);
                    return  (Integer) getWaterMarkPosition.invoke(getLocalInstance());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            return -1;
        }
}
