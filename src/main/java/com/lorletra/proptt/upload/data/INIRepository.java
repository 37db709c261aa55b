/*
 * A process-wide singleton holding login, device and broadcast settings. Most values are Strings,
 * including yes/no flags, and four keycodes are ints. Every field is public, so callers can go
 * through the plain getter/setter pairs or assign the fields directly; neither path checks or
 * converts values. getInstance(Context) must run before the no-argument getInstance, which
 * otherwise returns null. Only the Context from the first creating call is kept.
 */
package com.lorletra.proptt.upload.data;

import android.content.Context;

public class INIRepository {
    /**
     * Set once by getInstance(Context) and never reset by this class.
     */
    private static INIRepository instance;
    /**
     * Taken from the first getInstance(Context) call; a later call with another Context does not
     * replace it.
     */
    private Context context;
    
    // net
    public String companyLogo;
    public String companyName;    
    public String domain;
    public String serverAddress;
    public String video1Broadcast;
    public String video2Broadcast;
    public String videoShareBroadcast;
    public String audioBroadcast;
    public String pictureBroadcast;
    public String deviceCode;
    /**
     * userID and userPassword are plain fields, so a setter stores exactly what is passed,
     * including null or an empty string.
     */
    public String userID;
    public String userPassword;
    /**
     * Stored as a String rather than a boolean, so how a value reads as on or off is up to each
     * caller.
     */
    public String isAutoLogIn;

    // device
    public String isAutoReconnect;
    public String isAutoStart;
    /**
     * These four keycodes are ints and read 0 until set, while the PTT, video-share, SOS and
     * channel keycodes below are Strings that read null until set.
     */
    public int video1Keycode;
    public int video2Keycode;
    public int audioKeycode;
    public int pictureKeycode;
    public String pttKeycode;
    public String videoShareKeycode;
    public String sosKeycode;
    /**
     * Like the other "use" and "is" settings, this one is a String flag whose meaning is decided
     * by callers.
     */
    public String useSecureLogin;
    public String useSetupEdit;
    public String useSSAID;
    public String useIMEI;
    public String usePhoneNumber;
    public String useDeviceLogin;

    public String useMobileOnly;
    public String startChannel;
    public String touchableDevice;
    public String nonScreenDevice;
    public String kioskMode;
    
    /**
     * Held apart from userPassword; setting one does not change the other.
     */
    public String encryptedUserPassword;
    public String notGoingLoginScreen;
    public String useDisableAutoLockWhenAppRunning;
    
    // broadcast
    public String pttBroadcastDown;
    public String pttBroadcastUp;
    public String skipConnectedChannel;
    public String sosBroadcast;
    public String nextChannelBroadcast;
    public String prevChannelBroadcast;
    public String playBroadcast;
    public String pttHistoryBroadcast;
    public String currentChannelBroadcast;
    
    /**
     * Kept as Strings like the other flags; callers compare the text themselves.
     */
    public String earphoneMode;
    public String useMP3mode;
    public String useGoToVibration;
    
    public String nextChannelKeycode;
    public String prevChannelKeycode;
    public String currentChannelKeycode;

    /**
     * Only the first call creates the instance and stores its Context; every later call returns
     * that same object and ignores its argument.
     */
    public static INIRepository getInstance(Context context) {
        if (instance == null) {
            instance = new INIRepository(context);
        }
        return instance;
    }

    /**
     * Does no creation, so calling it before getInstance(Context) yields null.
     */
    public static INIRepository getInstance() { return instance; }
    
    /**
     * Private, so the only way to get an object is through getInstance(Context).
     */
    private INIRepository(Context context) {
    	this.context = context;
    }

	public String getCompanyLogo() {
		return companyLogo;
	}

	public void setCompanyLogo(String companyLogo) {
		this.companyLogo = companyLogo;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getVideo1Broadcast() {
		return video1Broadcast;
	}

	public void setVideo1Broadcast(String video1Broadcast) {
		this.video1Broadcast = video1Broadcast;
	}

	public String getVideo2Broadcast() {
		return video2Broadcast;
	}

	public void setVideo2Broadcast(String video2Broadcast) {
		this.video2Broadcast = video2Broadcast;
	}

	public String getAudioBroadcast() {
		return audioBroadcast;
	}

	public void setAudioBroadcast(String audioBroadcast) {
		this.audioBroadcast = audioBroadcast;
	}

	public String getPictureBroadcast() {
		return pictureBroadcast;
	}

	public void setPictureBroadcast(String pictureBroadcast) {
		this.pictureBroadcast = pictureBroadcast;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * Despite the "is" prefix, this returns the stored String, not a boolean; null means it was
	 * never set.
	 */
	public String isAutoLogIn() {
		return isAutoLogIn;
	}

	/**
	 * Stores the String as given; no normalising of case or value.
	 */
	public void setAutoLogIn(String isAutoLogIn) {
		this.isAutoLogIn = isAutoLogIn;
	}
	
	public String isAutoReconnect() {
		return isAutoReconnect;
	}

	public void setAutoReconnect(String isAutoReconnect) {
		this.isAutoReconnect = isAutoReconnect;
	}

	public String isAutoStart() {
		return isAutoStart;
	}

	public void setAutoStart(String isAutoStart) {
		this.isAutoStart = isAutoStart;
	}

	/**
	 * Returns 0 until set, since int fields start at 0.
	 */
	public int getVideo1Keycode() {
		return video1Keycode;
	}

	public void setVideo1Keycode(int video1Keycode) {
		this.video1Keycode = video1Keycode;
	}

	public int getVideo2Keycode() {
		return video2Keycode;
	}

	public void setVideo2Keycode(int video2Keycode) {
		this.video2Keycode = video2Keycode;
	}

	public int getAudioKeycode() {
		return audioKeycode;
	}

	public void setAudioKeycode(int audioKeycode) {
		this.audioKeycode = audioKeycode;
	}

	public int getPictureKeycode() {
		return pictureKeycode;
	}

	public void setPictureKeycode(int pictureKeycode) {
		this.pictureKeycode = pictureKeycode;
	}

	public String getUseSecureLogin() {
		return useSecureLogin;
	}

	public void setUseSecureLogin(String useSecureLogin) {
		this.useSecureLogin = useSecureLogin;
	}

	public String getUseSSAID() {
		return useSSAID;
	}

	public void setUseSSAID(String useSSAID) {
		this.useSSAID = useSSAID;
	}
	
	public String getUseIMEI() {
		return useIMEI;
	}

	public void setUseIMEI(String useIMEI) {
		this.useIMEI = useIMEI;
	}
	
	public String getUsePhoneNumber() {
		return usePhoneNumber;
	}

	public void setUsePhoneNumber(String usePhoneNumber) {
		this.usePhoneNumber = usePhoneNumber;
	}
	
	public String getUseDeviceLogin() {
		return useDeviceLogin;
	}

	public void setUseDeviceLogin(String useDeviceLogin) {
		this.useDeviceLogin = useDeviceLogin;
	}
	
	public String getUseMobileOnly() {
		return useMobileOnly;
	}

	public void setUseMobileOnly(String useMobileOnly) {
		this.useMobileOnly = useMobileOnly;
	}
	
	public String getStartChannel() {
		return startChannel;
	}

	public void setStartChannel(String startChannel) {
		this.startChannel = startChannel;
	}
	
	/**
	 * Returns the String flag as stored, not a boolean.
	 */
	public String isTouchableDevice() {
		return touchableDevice;
	}
	
	public void setTouchableDevice(String touchableDevice) {
		this.touchableDevice=touchableDevice;
	}
	
	public String isNonScreenDevice() {
		return nonScreenDevice;
	}
	
	public void setNonScreenDevice(String nonScreenDevice) {
		this.nonScreenDevice=nonScreenDevice;
	}

	public String isKioskMode() {
		return kioskMode;
	}

	public void setKioskMode(String kioskMode) {
		this.kioskMode = kioskMode;
	}

	/**
	 * Returns whatever was last set; this class does no encryption or decryption.
	 */
	public String getEncryptedUserPassword() {
		return encryptedUserPassword;
	}

	public void setEncryptedUserPassword(String encryptedUserPassword) {
		this.encryptedUserPassword = encryptedUserPassword;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

    /**
     * One-line accessors like this one follow the same pattern as the longer ones: they read or
     * write the public field directly.
     */
    public String isNotGoingLoginScreen() { return notGoingLoginScreen; }

    public void setNotGoingLoginScreen(String notGoingLoginScreen) { this.notGoingLoginScreen = notGoingLoginScreen; }

    public String isUseDisableAutoLockWhenAppRunning() { return useDisableAutoLockWhenAppRunning; }

    public void setUseDisableAutoLockWhenAppRunning(String useDisableAutoLockWhenAppRunning) { this.useDisableAutoLockWhenAppRunning = useDisableAutoLockWhenAppRunning; }

    public String isUseSetupEdit() { return useSetupEdit; }

    public void setUseSetupEdit(String useSetupEdit) { this.useSetupEdit = useSetupEdit; }
    
    /**
     * Returns a String, unlike the int getters for the video, audio and picture keycodes.
     */
    public String getPTTKeycode() { return pttKeycode; }

    public void setPTTKeycode(String pttKeycode) {
		this.pttKeycode = pttKeycode;
	}

    public String getSOSKeycode() { return sosKeycode; }

    public void setSOSKeycode(String sosKeycode) {
		this.sosKeycode = sosKeycode;
	}

    public String getEarphoneMode() { return earphoneMode; }

    public void setEarphoneMode(String earphoneMode) { this.earphoneMode = earphoneMode; }

    public String isUseMP3mode() { return useMP3mode; }

    public void setUseMP3mode(String useMP3mode) { this.useMP3mode = useMP3mode; }

    public String isUseGoToVibration() { return useGoToVibration; }

    public void setUseGoToVibration(String useGoToVibration) { this.useGoToVibration = useGoToVibration; }

    /**
     * The down and up broadcasts are stored separately, so each must be set on its own.
     */
    public String getPTTBroadcastDown() {
        return pttBroadcastDown;
    }

    public void setPTTBroadcastDown(String pttBroadcastDown) {
        this.pttBroadcastDown = pttBroadcastDown;
    }

    public String getPTTBroadcastUp() {
        return pttBroadcastUp;
    }

    public void setPTTBroadcastUp(String pttBroadcastUp) {
        this.pttBroadcastUp = pttBroadcastUp;
    }

    public String getSOSBroadcast() {
        return sosBroadcast;
    }

    public void setSOSBroadcast(String sosBroadcast) {
        this.sosBroadcast = sosBroadcast;
    }

    public String getNextChannelBroadcast() {
        return nextChannelBroadcast;
    }

    public void setNextChannelBroadcast(String nextChannelBroadcast) {
        this.nextChannelBroadcast = nextChannelBroadcast;
    }

    public String getPrevChannelBroadcast() {
        return prevChannelBroadcast;
    }

    public void setPrevChannelBroadcast(String prevChannelBroadcast) {
        this.prevChannelBroadcast = prevChannelBroadcast;
    }

    public String getPlayBroadcast() {
        return playBroadcast;
    }

    public void setPlayBroadcast(String playBroadcast) {
        this.playBroadcast = playBroadcast;
    }

    public String getPTTHistoryBroadcast() {
        return pttHistoryBroadcast;
    }

    public void setPTTHistoryBroadcast(String pttHistoryBroadcast) {
        this.pttHistoryBroadcast = pttHistoryBroadcast;
    }

    public String getCurrentChannelBroadcast() {
        return currentChannelBroadcast;
    }

    public void setCurrentChannelBroadcast(String currentChannelBroadcast) {
        this.currentChannelBroadcast = currentChannelBroadcast;
    }

    /**
     * Returns a String, unlike the int video keycodes above.
     */
    public String getVideoShareKeycode() { return videoShareKeycode; }

    public void setVideoShareKeycode(String videoShareKeycode) {
        this.videoShareKeycode = videoShareKeycode;
    }

    public String getVideoShareBroadcast() { return videoShareBroadcast; }

    public void setVideoShareBroadcast(String videoShareBroadcast) {
        this.videoShareBroadcast = videoShareBroadcast;
    }
}
