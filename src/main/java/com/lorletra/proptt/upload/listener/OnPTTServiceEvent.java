package com.lorletra.proptt.upload.listener;

import com.lorletra.proptt.upload.core.ProPTTChannel;

/**
 * Callback set for the PTT service; JSON-carrying callbacks pass raw text for the listener to
 * parse.
 */
public interface OnPTTServiceEvent {

    void OnUSBDeviceStatusChanged(int deviceCount);

    void onSysCommand(int result, String command, String message);

    void onConnected();

    /**
     * poweroff tells the listener whether the disconnect came with the device powering off.
     */
    void onDisconnected(int type, boolean poweroff);

    void onError(int arg1, String arg2);

    void onResult(int type, int result, String message);

    void onChannels(String json);

    void onChannel(String json);

    void onChannelJoind(int arg1, String arg2);

    void onChannelLeaved(int arg1, String arg2);

    void onChannelCreated(int arg1);

    void onChannelDeleted(int arg1);

    void onChannelUpdated(String arg1);

    void onChannelSearched(String result);

    void onChannelOpened(int channelId);

    void onChannelLocked(int result, int channelId, String userId, int reason, String userName, String userData);

    void onChannelUnLocked(int result, int channelId, String userId);

    void onMembers(String json);

    void onBuddies(String json);

    /**
     * len is the number of valid bytes in data; the array may be longer.
     */
    void onVoxDataCaptured(byte[] data, int len, long userData);

    void onLatency(long arg1);

    void onPresenceUpdated(String user, String presence);

    void onSlotChanged(int kind);

    void onThemeChanged(int include);

    void onProvisioned(String xml);

    void onProvisionUpdated(String result);

    void onBuddyRequested(int account, String errorMessage, String userData);

    void onBuddyAccepted(int account, String userData);

    void onBuddyDenied(int reason, String userData);

    void onBuddyDeleted(int reason, String userData);

    void onBuddyResult(int result3, int result2, int reason, String userData);

    void onBuddyPhotoReceived(String strId, int nType, int nSize, byte[] byPhoto);

    void onBuddyError(int account, int reason, String userData);

    void onBluetoothStatusChanged(int result);

    void onHeadSetPlug(boolean plug);

    void onRingerModeChanged();

    void onGroupOpened(int result3);

    void onChatReadFromWear();

    void onAwakeUser(String string);

    void onAwakeChannelUser(int result4, String userChannel);

    /**
     * percent is per upload, while totalUploadBytes is the running byte count.
     */
    void onUploadPercentage(String id, int percent, long totalUploadBytes);

    void onOrganizations(String jsonText);

    void onGroups(String jsonText);

    void onNotices(final String jsonText);

    void onUsers(String jsonText);
    /**
     * handler identifies the upload that the progress, error, finish or ready callbacks refer to.
     */
    void onProcess(int handler, int percent);
    void onErrorUpload(int handler, String error);

    void onFinishUpload(int handler, int error, String message);

    void onReadyToUpload(int handler);

    void onProfile(String jsonText);

    void onProfileSearched(String jsonText);

    void onProfileUpdated(String jsonText);

    void onProfileDeleted();

    void onLogoImageDownloaded();

    void onVideoShareDescriptionPreset(ProPTTChannel channel, int result, String reason);
}
