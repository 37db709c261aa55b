/*
 * Wraps a device SDK's user-setting singleton, reaching it through a guarded class lookup and then
 * calling its methods by reflection. Each public method fetches the SDK instance, finds the method
 * by name and parameter types, invokes it and casts the result. When the SDK is missing or any
 * step throws, the method returns a fixed default instead.
 */
package com.dream.autosdkpoc;

import java.lang.reflect.Method;

public class UserSettingManager {
    
    private static final String TAG = "AutoSdk-UserSettingManager";
    private static UserSettingManager instance = null;
    private static  Object localInstance = null;
    
    private UserSettingManager() {
        VersionInfo.print();
    }
    
    public static UserSettingManager getInstance() {
        if (instance == null) {
            instance = new UserSettingManager();
        }
        return instance;
    }
    
    /**
     * localInstance is never assigned in this class, so each call repeats the class lookup and
     * returns the SDK's getInstance result directly; on any failure it falls back to the field,
     * which is still null.
     */
    private Object getLocalInstance() {
        
        if (localInstance == null) {
            try {
                // Make sure the backing SDK class exists before calling into it
                Class clazz = Class.forName("com.dream.autosdk.UserSettingManager");
                Method getInstance = clazz.getDeclaredMethod("getInstance");
                // If the class is missing, forName throws ClassNotFoundException, which is caught
                // below, before this direct call is reached, so callers get null instead of a
                // linkage error.
                return com.dream.autosdk.UserSettingManager.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return localInstance;
    }
    

    /**
     * setLedFlashingMode accepts the inclusive range 0x12 to 0x15, so its range check relies on
     * these four ids staying contiguous.
     */
    public static final int LED_ID_POC_CALL_HOLD = 0x12;
    public static final int LED_ID_POC_SEND = 0x13;
    public static final int LED_ID_POC_RECEIVE = 0x14;
    public static final int LED_ID_POC_SEND_RECEIVE = 0x15;
    
    public boolean setLedFlashingMode(int eId,boolean bFlashing) {
        boolean result = false;
        try {
        	// Out-of-range ids are rejected without calling the SDK; for example, 0x16 returns
        	// false at once. Each further getLocalInstance call repeats the lookup.
        	if ((eId >= LED_ID_POC_CALL_HOLD && eId <= LED_ID_POC_SEND_RECEIVE)&&getLocalInstance() != null) { 
				Method setLedFlashingMode = getLocalInstance().getClass().getDeclaredMethod("setLedFlashingMode", 
						int.class,boolean.class);
				setLedFlashingMode.setAccessible(true);
				Object retValue = setLedFlashingMode.invoke(getLocalInstance(),eId,bFlashing);
				// A null or non-Boolean return throws here and is caught, so the method reports
				// false.
				result = (Boolean)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
    }

	public String GetSerialNo() {
		// Null is returned when the SDK is missing or the call fails. GetDevID also defaults to
		// null, while the name, code and IMEI getters below default to an empty string.
		String result = null;
		try {
			if (getLocalInstance() != null) {
				Method GetSerialNo = getLocalInstance().getClass().getDeclaredMethod("GetSerialNo");
				GetSerialNo.setAccessible(true);
				Object retValue = GetSerialNo.invoke(getLocalInstance());
				result = (String)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String GetDevID() {
		String result = null;
		try {
			if (getLocalInstance() != null) {
				Method GetDevID = getLocalInstance().getClass().getDeclaredMethod("GetDevID");
				GetDevID.setAccessible(true);
				Object retValue = GetDevID.invoke(getLocalInstance());
				result = (String)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String GetDevName() {
		// Starts as an empty string, but a successful SDK call that returns null still yields null
		// after the cast.
		String result = "";
		try {
			if (getLocalInstance() != null) {
				Method GetDevName = getLocalInstance().getClass().getDeclaredMethod("GetDevName");
				GetDevName.setAccessible(true);
				Object retValue = GetDevName.invoke(getLocalInstance());
				result = (String)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String GetDevCode() {
		String result = "";
		try {
			if (getLocalInstance() != null) {
				Method GetDevCode = getLocalInstance().getClass().getDeclaredMethod("GetDevCode");
				GetDevCode.setAccessible(true);
				Object retValue = GetDevCode.invoke(getLocalInstance());
				result = (String)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String GetIMEI(){
		String result = "";
		try {
			if (getLocalInstance() != null) {
				Method GetIMEI = getLocalInstance().getClass().getDeclaredMethod("GetIMEI");
				GetIMEI.setAccessible(true);
				Object retValue = GetIMEI.invoke(getLocalInstance());
				result = (String)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
