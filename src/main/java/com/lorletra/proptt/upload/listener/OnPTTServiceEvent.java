/*
 * Callback contract through which a service reports connection, channel, lock, member, buddy,
 * device-status, upload and profile events to an implementer. Many events carry their payload as a
 * single JSON String rather than parsed objects, so implementers parse it themselves.
 */
package com.lorletra.proptt.upload.listener;

import com.lorletra.proptt.upload.core.ProPTTChannel;

public interface OnPTTServiceEvent {

    void OnUSBDeviceStatusChanged(int status);

    void onSysCommand(int cmdType, String command, String data);

    void onConnected();

    void onDisconnected(int reason, boolean poweroff);

    void onError(int errorCode, String errorMessage);

    void onResult(int reqId, int msgCode, String message);

    void onChannels(String json);

    void onChannel(String json);

    void onChannelJoind(int channelID, String partyID);

    void onChannelLeaved(int channelID, String partyID);

    void onChannelCreated(int channelID);

    void onChannelDeleted(int channelID);

    void onChannelUpdated(String json);

    void onChannelSearched(String result);

    void onChannelOpened(int channelId);

    /**
     * A lock is identified by lockIndex as well as channel ID; the unlock callback repeats
     * lockIndex and channelID but carries no media profile, name or location.
     */
    void onChannelLocked(int lockIndex, int channelID, String lockerID, int mediaProfile, String lockerName, String location);

    void onChannelUnLocked(int lockIndex, int channelID, String lockerID);

    void onMembers(String json);

    void onBuddies(String json);

    /**
     * The captured bytes come with a separate length argument and a long timestamp.
     */
    void onVoxDataCaptured(byte[] data, int len, long timestamp);

    void onLatency(long latency);

    void onPresenceUpdated(String user, String presence);

    void onSlotChanged(int kind);

    void onThemeChanged(int include);

    void onProvisioned(String json);

    void onProvisionUpdated(String result);

    void onBuddyRequested(int groupID, String requestedUserID, String requestedUserName);

    void onBuddyAccepted(int groupID, String acceptedUserID);

    void onBuddyDenied(int groupID, String invitedPartyID);

    void onBuddyDeleted(int reason, String userData);

    void onBuddyResult(int result3, int result2, int reason, String userData);

    /**
     * The photo arrives as raw bytes along with a separate size and type code.
     */
    void onBuddyPhotoReceived(String strId, int nType, int nSize, byte[] byPhoto);

    void onBuddyError(int account, int reason, String userData);

    void onBluetoothStatusChanged(int status);

    void onHeadSetPlug(boolean plug);

    void onRingerModeChanged();

    void onGroupOpened(int groupID);

    void onChatReadFromWear();

    void onAwakeUser(String userID);

    void onAwakeChannelUser(int channelID, String requesterID);

    /**
     * This upload progress is keyed by a String id and reports total bytes, unlike onProcess,
     * which uses an int row id.
     */
    void onUploadPercentage(String id, int percent, long totalUploadBytes);

    void onOrganizations(String jsonText);

    void onGroups(String jsonText);

    void onNotices(final String jsonText);

    void onUsers(String jsonText);
    /**
     * id (the record's row id) identifies the upload that the progress, error, finish or ready
     * callbacks refer to.
     */
    void onProcess(int id, int percent);
    void onErrorUpload(int id, String error);

    /**
     * Finish reports both an int error code and a message, while onErrorUpload carries only a
     * String.
     */
    void onFinishUpload(int id, int error, String message);

    void onReadyToUpload(int id);

    void onProfile(String jsonText);

    void onProfileSearched(String jsonText);

    void onProfileUpdated(String jsonText);

    void onProfileDeleted();

    void onLogoImageDownloaded();

    /**
     * Takes a ProPTTChannel object rather than a channel ID or JSON text.
     */
    void onVideoShareDescriptionPreset(ProPTTChannel channel, int maxPreset, String preset);
}
