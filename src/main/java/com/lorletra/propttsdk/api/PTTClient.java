/*
 * Gives applications one shared entry point to the push-to-talk SDK. getInstance builds a single
 * PTTClient bound to the PTTController for the given Context. Nearly every method passes its
 * arguments straight to that controller and returns its result unchanged. The methods that do work
 * here are these: getSDKVersion reads PTTConst instead of the controller; iniailize and
 * uninitialize return 0 whatever the controller does; the two close methods downcast to core
 * channel types; and the two connect overloads build the server URL from the host arguments before
 * handing off. Open methods take listener objects from the events package and hand them to the
 * controller with the other arguments.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;
import android.location.Location;

import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.events.GroupEvent;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;

import com.lorletra.propttsdk.core.CoreFileChannel;
import com.lorletra.propttsdk.core.CoreUploadChannel;
import com.lorletra.propttsdk.core.PTTController;

public class PTTClient {
    /**
     * Holds the one client per process. getInstance fills it on the first call and nothing here
     * resets it, not even uninitialize, so every later call gets the same object.
     */
    private static PTTClient	instance = null;
    private final static String TAG = "PTTClient";
    /**
     * Set once in the constructor; every delegating method uses it without a null check.
     */
    private PTTController controller = null;
    protected PTTClientEvent event;

    /**
     * Protected, so code outside this package that is not a subclass must go through getInstance.
     */
    protected PTTClient(Context context) {
        controller = PTTController.getInstance(context);
    }

    /**
     * Only the Context of the first call is used; later Context arguments are ignored because the
     * cached instance is returned as is.
     */
    public static PTTClient getInstance(Context context) {
        if (instance == null) {
            instance = new PTTClient(context);
        }
        return instance;
    }

    public int awakeChannelUser(int nChannel, String userID) { return controller.awakeChannelUser(nChannel, userID); }

    public int awakeUser(String userID) { return controller.awakeUser(userID); }

    /**
     * The argument is downcast to CoreFileChannel, so a FileChannel of any other class throws
     * ClassCastException before the controller is reached; null passes the cast unchanged.
     */
    public int closeFileChannel(FileChannel fileChannel) { return controller.closeFileChannel((CoreFileChannel) fileChannel); }

    public int closeGroup(Group group) { return controller.closeGroup(group); }

    public int closePTTChannel(PTTChannel pttChannel) {
        return controller.closePTTChannel(pttChannel);
    }

    /**
     * Same downcast rule as closeFileChannel, here to CoreUploadChannel.
     */
    public int closeUploadChannel(UploadChannel uploadChannel) { return controller.closeUploadChannel((CoreUploadChannel) uploadChannel); }

    public int closeVideoChannel(VideoChannel videoChannel) { return controller.closeVideoChannel(videoChannel); }

    public void connectUSBDevice(String deviceName) { controller.connectUSBDevice(deviceName); }

    public int createPTTChannel(String pttChannelName) { return controller.createPTTChannel(pttChannelName); }

    public int disableBluetooth(int mode) { return controller.disableBluetooth(mode); }

    public int disconnect(boolean bAutoReconnect) { return controller.disconnect(bAutoReconnect); }

    public void disconnectUSBDevice() { controller.disconnectUSBDevice(); }

    public int enableBluetooth(int mode) { return controller.enableBluetooth(mode); }

    public void enableLogging(boolean enableLog) { controller.enableLogging(enableLog); }

    /**
     * The account name is the controller's user name; there is no separate account field behind
     * it.
     */
    public String getAccountName() {
        return controller.getUserName();
    }

    public String getAppVersion() { return controller.getAppVersion(); }

    public boolean getAutoLocationSendingEnabled() { return controller.getAutoLocationSendingEnabled(); }

    public String getBluetoothButtonID() { return controller.getBluetoothButtonID(); }

    public String getBluetoothButtonName() { return controller.getBluetoothButtonName(); }

    public int getBluetoothButtonType() { return controller.getBluetoothButtonType(); }

    public int getBluetoothMode() { return controller.getBluetoothMode(); }

    public int getBluetoothStatus() { return controller.getBluetoothStatus(); }

    public int getBuddies() {
        return controller.getBuddies();
    }

    public int getBuddyPhoto(String userID) {
        return controller.getBuddyPhoto(userID);
    }

    public String getCameraList() {
        return controller.getCameraList();
    }

    public int getChannelInfo(int channelID) { return controller.getChannelInfo(channelID); }

    public int getChannels() {
        return controller.getChannels();
    }

    public int getChildOrganizationsUsers(int nOrganizationID) {
        return controller.getChildOrganizationsUsers(nOrganizationID);
    }

    public int getGroups() {
        return controller.getGroups();
    }

    public boolean getHDAudioEnabled() { return controller.getHDAudioEnabled(); }

    public boolean getInputDenoiserEnabled() { return controller.getInputDenoiserEnabled(); }

    public int getInputLPFCutoff() { return controller.getInputLPFCutoff(); }

    public boolean getInputLPFEnabled() { return controller.getInputLPFEnabled();    }

    public String getLanguage() { return controller.getLanguage(); }

    public long getLatency() { return controller.getLatency();    }

    public boolean getLocationEnabled() { return controller.getLocationEnabled();    }

    public int getLocationSensitivity() { return controller.getLocationSensitivity();    }

    public int getMembers() {
        return controller.getMembers();
    }

    public int getMicAmplification() {  return controller.getMicAmplification();    }

    public boolean getMicToSpeakerEnabled() {   return controller.getMicToSpeakerEnabled();    }

    public int getMicType() {  return controller.getMicType();    }

    public boolean getMulticastEnabled() {   return controller.getMulticastEnabled();   }

    public Location getMyLocation() { return controller.getMyLocation(); }

    public int getNotices(int nType, int nMaxResponseCount) {
        return controller.getNotices(nType, nMaxResponseCount);
    }

    public int getOrganizations() {
        return controller.getOrganizations();
    }

    public boolean getOutputDenoiserEnabled() { return controller.getOutputDenoiserEnabled(); }

    public int getOutputLPFCutoff() { return controller.getOutputLPFCutoff(); }

    public boolean getOutputLPFEnabled() { return controller.getOutputLPFEnabled();    }

    public String getPasswordToken() { return controller.getPasswordToken();    }

    public int getPlayAmplification() {return controller.getPlayAmplification();    }

    public int getPlayMode() {return controller.getPlayMode();    }

    public int getPlayVolume() {return controller.getPlayVolume();    }

    public int getProfile(String organization) {return controller.getProfile(organization);    }

    public int getPushToTalkButtonType() {return controller.getPushTotalkButtonType();    }

    public String getRootCACertificate() {return controller.getRootCACertificate();    }


    /**
     * Answers from the PTTConst constant without touching the controller, so it works before any
     * connection or license setup.
     */
    public String getSDKVersion() { return PTTConst.Pro_PTT_SDK_VERSION; }

    public String getSessionKey() {return controller.getSessionKey(); }

    public boolean getSpeakerStatus() {return controller.getSpeakerStatus();    }

    public boolean getTCPOnlyEnabled() {return controller.getTCPOnlyEnabled();    }

    public int getUSBDeviceStatus() {return controller.getUSBDeviceStatus();    }

    public int getUSBDeviceType() {return controller.getUSBDeviceType();    }

    public float getUploadBandWidthLimitation() {return controller.getUploadBandWidthLimitation();    }

    public boolean getUseLocation() {return controller.getUseLocation();    }

    public int getUsers() {
        return controller.getUsers();
    }

    public boolean getVoxEnabled() {return controller.getVoxEnabled();    }

    public int getVoxSensitivity() {return controller.getVoxSensitivity();    }

    /**
     * The location argument is stored as the license key. The method returns 0 whatever that call
     * does, so its return value cannot signal failure.
     */
    public int iniailize(String location) {
        controller.setLicenseKey(location);
        return 0;
    }

    public FileChannel openFileReceiverChannel(int nFileID, String filepath, String uploadID, long dateTime, FileChannelEvent event) {
        return controller.openFileReceiverChannel(nFileID, filepath, uploadID, dateTime, event);
    }

    public FileChannel openFileSenderChannel(FileChannelEvent event) {
        return controller.openFileSenderChannel(event);
    }

    public int openGroup(int groupID, GroupEvent event) {
        return controller.openGroup(groupID, event);
    }

    public int openPTTChannel(int nChannel, PTTChannelEvent pEvent) {
        return controller.openPTTChannel(nChannel, pEvent);
    }

    public UploadChannel openUploadChannel(UploadChannelEvent event) {
        return controller.openUploadChannel(event);
    }

    public VideoChannel openVideoAnnouncerChannel(VideoChannelEvent event) {
       return controller.openVideoAnnouncerChannel(event);
    }

    public VideoChannel openVideoPlayerChannel(int channelID, VideoChannelEvent event) {
        return controller.openVideoPlayerChannel(channelID, event);
    }

    public int searchChannel(String organization, String keyword) { return controller.searchChannel(organization, keyword); }

    public int searchProfile(String organization) {return controller.searchProfile(organization); }

    public void sendLocationToServer() {
        controller.sendLocationToServer();
    }

    public int sendMessageToServerPlugin(String name) { return controller.sendMessageToServerPlugin(name); }

    public int sendPrivateCustomMessage(String userID, byte[] data, int length) { return controller.sendPrivateCustomMessage(userID, data, length); }

    public int sendPrivateMessage(String userID, String message) { return controller.sendPrivateMessage(userID, message); }

    public int setActive(boolean bActive) { return controller.setActive(bActive); }

    public void setAppVersion(String appVersion) { controller.setAppVersion(appVersion); }

    public void setAutoLocationSendingEnabled(boolean bAutoSending) { controller.setAutoLocationSendingEnabled(bAutoSending); }

    public void setBluetoothButtonID(String id) { controller.setBluetoothButtonID(id); }

    public void setBluetoothButtonName(String name) { controller.setBluetoothButtonName(name); }

    public void setBluetoothButtonType(int type) { controller.setBluetoothButtonType(type); }

    public int setBluetoothMode(int nMode) {
        return controller.setBluetoothMode(nMode);
    }

    public int setCamera(String camera) { return controller.setPTTCamera(camera); }

    public void setCryptManager(ICryptManager crypt) { controller.setCryptManager(crypt); }

    public void setHDAudioEnabled(boolean bEnable) {
        controller.setHDAudioEnabled(bEnable);
    }

    public void setInputDenoiserEnabled(boolean bEnable) { controller.setInputDenoiserEnabled(bEnable); }

    public void setInputLPFCutoff(int nMaxFrequency) { controller.setInputLPFCutoff(nMaxFrequency); }

    public void setInputLPFEnabled(boolean bEnable) { controller.setInputLPFEnabled(bEnable); }

    public void setLanguage(String language) { controller.setLanguage(language); }

    public void setLocationManager(ILocationManager loc) { controller.setLocationManager(loc); }

    public void setLocationSensitivity(int nSensitivity) { controller.setLocationSensitivity(nSensitivity); }

    public void setMicAmplification(int nMicAmplification) { controller.setMicAmplification(nMicAmplification);  }

    public void setMicToSpeakerEnabled(boolean bEnable) { controller.setMicToSpeakerEnabled(bEnable);}

    public void setMicType(int nMicType) { controller.setMicType(nMicType); }

    public void setMulticastEnabled(boolean bEnable) { controller.setMulticastEnabled(bEnable);}

    public void setOutputDenoiserEnabled(boolean bEnable) { controller.setOutputDenoiserEnabled(bEnable); }

    public void setOutputLPFCutoff(int nMaxFrequency) { controller.setOutputLPFCutoff(nMaxFrequency);}

    public void setOutputLPFEnabled(boolean bEnable) { controller.setOutputLPFEnabled(bEnable);}

    public void setPlayAmplification(int nAmplification) { controller.setPlayAmplification(nAmplification); }

    public void setPlayMode(int nPlayMode) { controller.setPlayMode(nPlayMode);}

    public void setPlayVolume(int nVolume) { controller.setPlayVolume(nVolume);}

    public void setPushToTalkButtonType(int nPushToTalkButtonType) {
        controller.setPushTotalkButtonType(nPushToTalkButtonType);
    }

    public void setRootCACertificate(String certString) {
        controller.setRootCACertificate(certString);
    }

    public int setSpeakerPhone(boolean bUseSpeaker) {
        return controller.setSpeakerPhone(bUseSpeaker);
    }

    public void setTCPOnlyEnabled(boolean bEnable) { controller.setTCPOnlyEnabled(bEnable); }

    public void setUSBDeviceType(int type) { controller.setUSBDeviceType(type); }

    public void setUploadBandWidthLimitation(float fRate) { controller.setUploadBandWidthLimitation(fRate);}

    public void setUseLocation(boolean bLocation) { controller.setUseLocation(bLocation);}

    public void setVoxEnabled(boolean bEnable) {
        controller.setVoxEnabled(bEnable);
    }

    public void setVoxSensitivity(int nSensitivity) { controller.setVoxSensitivity(nSensitivity); }

    public int startTestVox() { return controller.startTestVox(); }

    public int stopTestVox() {
        return controller.stopTestVox();
    }

    public int subscribePTTChannel(int id) {
        return controller.subscribePTTChannel(id);
    }

    /**
     * Returns 0 regardless of the controller. The cached instance and its controller reference
     * stay in place, so getInstance keeps returning this same object afterwards.
     */
    public int uninitialize() {
        controller.uninitialize();
        return 0;
    }

    public int updatePhoto(String name, int nWidth, int nHeight, byte[] data) {
        return controller.updatePhoto(name, nWidth, nHeight, data);
    }

    public int updatePresence(String presenceStatus) { return controller.updatePresence(presenceStatus); }

    public int updateProfile(String organization) { return controller.updateProfile(organization); }

    public int updateProvision(String provision) { return controller.updateProvision(provision); }

    /**
     * Overload that limits the buddy query to one group ID; the no-argument getBuddies calls a
     * separate controller method.
     */
    public int getBuddies(int nGroupID) { return controller.getBuddies(nGroupID); }

    public int getMembers(int nGroupID) {
        return controller.getMembers(nGroupID);
    }

    public int getUsers(int nGroupID) {
        return controller.getUsers(nGroupID);
    }

    /**
     * Overload that sends a password with the subscription; the one-argument form calls the
     * controller without one.
     */
    public int subscribePTTChannel(int id, String password) {
        return controller.subscribePTTChannel(id, password);
    }

    /**
     * Derives the server URL from the part of host after '@'; a null host throws
     * NullPointerException at indexOf. The raw host is still passed to the controller next to the
     * built URL, and the controller receives pEvent before location, the reverse of this method's
     * parameter order.
     */
    public int connect(boolean bUseSettings, String host, String userID, String organization, String pwd, int nPort, int nVoiceCodec
            , int nVoiceTrackID, String location, PTTClientEvent pEvent) {
        String url = "";
        String substr = "";
        int n;
        // The server is derived from the domain after '@' unless it is a known or PTT domain
        if ((n = host.indexOf('@')) > 0 && !(substr = host.substring(n + 1).toLowerCase().trim()).equals("facebook.com")) {
            if (substr.equals("talkvendor.example") || substr.equals("talkvendor2.example") || substr.indexOf(".ptt.") >= 1 || substr.endsWith(".ptt")) {
                url = "https://pv.talkvendor-cloud.example:8080";
            } else if (bUseSettings) {
                // Any other domain D becomes the host 'ptt.' plus D; with bUseSettings true it is
                // reached over https on port 8080.
                url = "https://ptt." + substr + ":8080";
            } else {
                // Without bUseSettings the same 'ptt.' host is reached over plain http on port
                // 8088 instead.
                url = "http://ptt." + substr + ":8088";
            }
        } else {
            // Taken when host has no '@', when '@' is its first character (indexOf returns 0,
            // which fails the > 0 test), or when the domain is the one excluded by the test above.
            url = "https://pv.talkvendor-cloud.example:8080";
        }
        return controller.connect(url, bUseSettings, host, userID, organization, pwd, nPort, nVoiceCodec, nVoiceTrackID, pEvent, location);
    }

    /**
     * Builds the URL from an explicit host and port instead of a user@domain string. Unlike the
     * other overload, it forwards domain and nVideoTrackID to the controller, but not host itself.
     */
    public int connect(String host, int nPort, boolean bUseSettings, String userID, String organization, String pwd, String domain
            , int nVoiCecodec, int nVoiceTrackID, int nVideoTrackID, String location, PTTClientEvent pEvent) {
        // Used as the URL only when host already starts with 'http'. A host that already carries
        // its scheme keeps it and only gains ':' and the port.
        String hostName = host + ":" + nPort;
        String url = "";
        // This outer if has no braces, so the else further down pairs with it and not with the
        // inner bUseSettings test. A host without a scheme gets https when bUseSettings is true
        // and http otherwise, both on nPort.
        if (!host.startsWith("http"))
            if (bUseSettings) {
                url = "https://" + host + ":" + nPort;
            } else {
                url = "http://" + host + ":" + nPort;
            }
        else {
            url = hostName;
        }

        return controller.connect(url, bUseSettings, userID, organization, pwd, domain,
                nVoiCecodec, nVoiceTrackID, nVideoTrackID, pEvent, location);
    }
}
