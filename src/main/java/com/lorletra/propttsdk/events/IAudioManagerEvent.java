package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.IAudioManager;

/**
 * Supplies captured audio to the SDK on demand.
 */
public interface IAudioManagerEvent {

    /**
     * Fill up to bulkBufferLen bytes and return the count written.
     */
    int onRead(IAudioManager manager, byte[] bulkBuffer, int bulkBufferLen, long timestamp);
	/*
	Parameters:
		manager IAudioManager
		bulkBuffer this is a buffer that need to fill value.
		bulkBufferLen How much data SDK need for once.
		timestamp Timestamp of data.
	Returns:
		Number of actually Read.
	*/
	
    int onError(IAudioManager manager, int errorNumber);

}
