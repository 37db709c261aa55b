/*
 * Listener for client-wide events not tied to one channel: connection life cycle, server results,
 * device, location and latency changes, invitations, buddy and subscription requests, directory
 * and profile replies, private messages and alerts, opened channels and groups, channel switching,
 * system commands and VOX audio. No method has a default body, so an implementer must supply every
 * one.
 */
package com.lorletra.propttsdk.events;

import android.location.Location;

import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.PTTChannel;

public interface PTTClientEvent {

	void onLogingMessage(String message, String level);

	//服务器结果
	void onResult(int reqId, int msgCode, String message);

	void onBluetoothStatusChanged(int status);
	void OnUSBDeviceStatusChanged(int status);
	void onMyLocationChanged(Location location);
	void onLatency(long value);


	void onSetup();
	void onConnected();
	void onDisconnected(int errorNumber);

	/**
	 * An invite request gives the inviting party, channel ID, name, password and message; the
	 * accepted, denied and canceled callbacks each come with a reqID as well.
	 */
	void onInviteRequested(
    		int reqID, 
    		String invitedPartyID, 
    		String inviteChannelID, 
    		String inviteChannelName, 
    		String inviteChannelPassword, 
    		String inviteMessage
    );
    void onInviteAccepted(
    		int reqID, 
    		String invitedPartyID, 
    		String invitedPartyName, 
    		String joinedChannelName
    );
    void onInviteDenied(
    		int reqID, 
    		String invitedPartyID, 
    		String invitedPartyName, 
    		String declineMessage
    );
    void onInviteCanceled(int reqID, String inviteChannelID);
    void onSOS();
    void onError(int errorNum, String errorMessage);

    void onProvisioned(String msg);
    void onProvisionUpdated(String msg);
    
    void onProfileSearched(String msg);
    void onProfile(String msg);
    void onProfileUpdated(String msg);

    void onPhotoUpdated(int statusCode);

	/**
	 * Buddy and subscription requests follow the same shape: requested, accepted and denied, plus
	 * canceled for subscriptions, each with a reqID.
	 */
	void onBuddyRequested(int reqID, String requestedUserID, String requestedUserName);
	void onBuddyAccepted(int reqID, String acceptedUserID, String acceptedUserName);
	void onBuddyDenied(int reqID, String invitedPartyID);
    void onSubscribeRequested(int reqID, String requestedPartyID, String requestedPartyName);
    void onSubscribeAccepted(int reqID, String requestedPartyID, String requestedPartyName);
    void onSubscribeDenied(int reqID, String requestedPartyID);
    void onSubscribeCanceled(int reqID, String inviteUserID);

	void onUnSubscribed(int reqID, String unSubscribedUserID, String unSubscribedUserName);
    
    /**
     * Directory, profile and channel queries hand back their reply as one String per call, which
     * the implementer parses.
     */
    void onOrganizations(String msg);
    void onChildOrganizationsUsers(String msg);
    void onBuddies(String msg);
    void onUsers(String msg);
    void onChannelSearched(String msg);
    void onChannels(String msg);
    void onChannel(String msg);
	void onChannelUpdated(String msg);
	/**
	 * Unlike the String callbacks around them, channel creation and deletion report an int.
	 */
	void onChannelCreated(int msg);
	void onChannelDeleted(int msg);

    void onBuddyPhotoReceived(String buddyID, int width, int height, byte[] photoData);

    void onPresenceUpdated(String msg, String moodMessage);

	void onPrivateMessageReceived(String senderID, String senderName, String message);
	void onPublicMessageReceivedFromServerPlugin(String message);
	void onPrivateMessageReceivedFromServerPlugin(String message);
	void onAwakeUser(
        String userID
    );
    void onAwakeChannelUser(int msgID, String userID);
	void onPrivateAlertReceived(
    		int priority, 
    		String message
    );
	void onPrivateCustomMessageReceived(String senderID, String senderName, byte[] privateCustomBuffer, int privateCustomBufferLen);

	//Get joined Channel
	void onChannelOpened(PTTChannel channel);

	void onGroupOpened(Group group);
	void onGroups(String message);
	void onNotices(String message);
	void onMembers(String message);
	void onNextChannel();
	void onPreviousChannel();
    
    void onSysCommand(int cmdType, String command, String data);
	
	/**
	 * VOX audio arrives as a buffer, its length and a timestamp.
	 */
	void onVoxDataCaptured(byte[] bulkBuffer, int bulkBufferLen, long timestamp);
}
