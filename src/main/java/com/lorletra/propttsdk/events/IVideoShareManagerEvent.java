/*
 * Callbacks for a video share manager. Read callbacks get a buffer, a length and a timestamp, the
 * encoded video read adds track and flags, errors arrive as a number, and every method returns an
 * int.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.IVideoShareManager;

public interface IVideoShareManagerEvent {

    int onReadVSMAudio(IVideoShareManager manager, byte[] bulkBuffer, int maxReadLength, long timestamp);
    int onReadVSMVideo(IVideoShareManager manager, byte[] bulkBuffer, int maxReadLength, long timestamp);
    int onReadEncodedVSMVideo(IVideoShareManager manager, int track, byte[] bulkBuffer, int bulkBufferLen, long timestamp, int flags);
    int onVSMError(IVideoShareManager manager, int errorNumber);
	
}
