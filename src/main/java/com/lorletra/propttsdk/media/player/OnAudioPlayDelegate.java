/*
 * Callbacks for a played frame and for a finished delayed stop.
 */
package com.lorletra.propttsdk.media.player;

import com.lorletra.propttsdk.data.QueueElement;

public interface OnAudioPlayDelegate {
	void onAudioPlayed(int channelID, int encoding, QueueElement element);	
	void onAudioDelayedStop(int stopId);
}
