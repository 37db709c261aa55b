/*
 * Listener for events within a PTTChannel: request results and errors, parties joining and
 * leaving, text and binary messages, media track data, shared files and videos, locks, locations,
 * alerts, notifications and server-plugin messages. The first argument of every callback is the
 * channel concerned, and since no method has a default body, an implementer must supply all of
 * them.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.PTTChannel;

public interface PTTChannelEvent {

	void onPTTChannelResult(PTTChannel channel, int eventID, int statusCode, String phraseMessage);
	void onPTTChannelError(PTTChannel channel, int errorCode, String errorMessage);
	/**
	 * There are two onJoined overloads, one also giving the party name, and both must be
	 * implemented.
	 */
	void onJoined(PTTChannel channel, String partyID, int bearerID);
	void onJoined(PTTChannel channel, String partyID, String partyName, int bearerID);
	void onLeaved(PTTChannel channel, String partyID);
    void onPrivateMessageReceived(PTTChannel channel, String senderID, String senderName, String message);
    void onPublicMessageReceived(PTTChannel channel, String senderID, String senderName, String message);

    /**
     * Custom messages differ from the text ones by carrying a byte array with its own length
     * instead of a String.
     */
    void onPrivateCustomMessageReceived(PTTChannel channel, String senderID, String senderName, byte[] customBuffer, int customBufferLen);
    void onPublicCustomMessageReceived(PTTChannel channel, String senderID, String senderName, byte[] customBuffer, int customBufferLen);

    /**
     * The four track callbacks share one signature (track ID, media type, buffer, length,
     * timestamp) and differ only in the stage they name: captured, received, rendered or encoded.
     */
    void onTrackDataCaptured(PTTChannel channel, int trackID, int mediaType, byte[] bulkBuffer, int bulkBufferLen, long timestamp);
	void onTrackDataReceived(PTTChannel channel, int trackID, int mediaType, byte[] bulkBuffer, int bulkBufferLen, long timestamp);
	void onTrackDataRendered(PTTChannel channel, int trackID, int mediaType, byte[] bulkBuffer, int bulkBufferLen, long timestamp);
    void onTrackDataEncoded(PTTChannel channel, int trackID, int mediaType, byte[] bulkBuffer, int bulkBufferLen, long timestamp);
	void onCallFunction(PTTChannel channel, int functionID, String partyID, String values1, String values2, String values3);
	void onFileShared(PTTChannel channel, int bulkID, String partyID, long fileSize, String fileName);
	void onFileUnshared(PTTChannel channel, int bulkID, String partyID);
	void onLocations(PTTChannel channel, String locationData);
	/**
	 * onLocked gives slot, party, bearer, subject and role data, while onUnLocked gives only a
	 * lock type and a party.
	 */
	void onLocked(PTTChannel channel, int slotID, String partyID, int bearerID, String subject, String roleData);
	void onUnLocked(PTTChannel channel, int lockType, String partyID);
	/**
	 * Video share callbacks identify the stream by videoID and party; shared and unshared also
	 * give the video type.
	 */
	void onVideoShared(PTTChannel channel, int videoID, String partyID, int videoType, String roleData);
    void onVideoShareDescriptionPreset(PTTChannel channel, int videoID, String partyID);
    void onVideoUnshared(PTTChannel channel, int videoID, String partyID, int videoType);
    void onAlert(PTTChannel channel, String subject, String content, int priority, String location);
	void onNotifyReceived(PTTChannel channel, int slotID, String partyID);
    void onMessageReceivedFromServerPlugin(PTTChannel channel, String message);


}
