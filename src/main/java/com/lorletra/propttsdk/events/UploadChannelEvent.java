/*
 * Listener for an UploadChannel: results, errors, creation with a channel ID and a long session
 * ID, stream start, completion and stop, and captured bulk data with timestamp and duration.
 * Unlike FileChannelEvent, it has no callback for received data.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.UploadChannel;

public interface UploadChannelEvent {

	void onUploadChannelResult(UploadChannel channle, int resultID, int errorCode, String phraseMessage);
	void onUploadChannelError(UploadChannel channle, int errorCode, String errorMessage);
	void onUploadChannelCreated(UploadChannel channle, int channelID, long sessionID);
	void onUploadChannelStreamStarted(UploadChannel channle);
	void onUploadChannelStreamCompleted(UploadChannel channle);
	void onUploadChannelBulkDataCaptured(UploadChannel channle, byte[] bulkBuffer, long bulkTimestamp, long duration);
	void onUploadChannelStreamStopped(UploadChannel channle);
	
}
