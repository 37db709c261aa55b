/*
 * Listener for a VideoChannel: results and errors, parties joining and leaving with bearer and
 * media type, creation with the channel ID, deletion, stream and preview start and stop, and track
 * data as it is captured, received, rendered and encoded. Each callback first receives the channel
 * it concerns.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.VideoChannel;

public interface VideoChannelEvent {

	void onVideoChannelResult(VideoChannel channel, int eventID, int statusCode, String phraseMessage);
	void onVideoChannelError(VideoChannel channel, int errorCode, String errorMessage);
	void onVideoChannelJoined(VideoChannel channel, String partyID, int bearerID, int mediaType);
	void onVideoChannelLeaved(VideoChannel channel, String partyID, int bearerID);
	void onVideoChannelCreated(VideoChannel channel, int channelID);
	void onVideoChannelDeleted(VideoChannel channel);
	void onVideoChannelStreamStarted(VideoChannel channel);
	void onVideoChannelStreamStopped(VideoChannel channel);
	void onVideoChannelPreviewStarted(VideoChannel channel);
	void onVideoChannelPreviewStopped(VideoChannel channel);
	void onVideoChannelTrackDataCaptured(VideoChannel channel, int trackID, byte[] bulkBuffer, int bulkBufferLen, long timestamp);
	/**
	 * The received and encoded track callbacks add a flags argument that the captured and rendered
	 * ones lack.
	 */
	void onVideoChannelTrackDataReceived(
            VideoChannel channel,
            int trackID,
            byte[] bulkBuffer,
            int bulkBufferLen,
            long timestamp,
            int flags
    );
	void onVideoChannelTrackDataRendered(VideoChannel channel, int trackID, byte[] bulkBuffer, int bulkBufferLen, long timestamp);
	void onVideoChannelTrackDataEncoded(VideoChannel channel, int trackID, byte[] bulkBuffer, int bulkBufferLen, long timestamp, int flags);
	
}
