/*
 * Callback for a channel's played video frame and codec, or its error code.
 */
package app.audio2;

import com.lorletra.propttsdk.data.QueueElement;

public interface VideoPlayListener {
    public void onVideoPlayed(int channelID, int codec, QueueElement queueElement);
    public void onVideoError(int channelID, int error);
}
