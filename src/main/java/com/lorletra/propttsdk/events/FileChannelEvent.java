/*
 * Listener that a FileChannel user implements. Each callback receives the channel it concerns and
 * covers request results, errors, creation with the new ID, stream start, completion and stop, and
 * bulk data captured or received with timestamp and duration.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.FileChannel;

public interface FileChannelEvent {

	void onFileChannelResult(FileChannel channel, int requestType, int statusCode, String phraseMessage);
	void onFileChannelError(FileChannel channel, int errorCode, String errorMessage);
	void onFileChannelCreated(FileChannel channel, int channelID);
	void onFileChannelStreamStarted(FileChannel channel);
	void onFileChannelStreamCompleted(FileChannel channel);
	void onFileChannelBulkDataCaptured(FileChannel channel, byte[] bulkBuffer, long bulkTimestamp, long duration);
	void onFileChannelBulkDataReceived(FileChannel channel, byte[] bulkBuffer, long bulkTimestamp, long duration);
	void onFileChannelStreamStopped(FileChannel channel);
	
}
