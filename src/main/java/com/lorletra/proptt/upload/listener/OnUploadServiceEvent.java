/*
 * Callbacks for elapsed recording or sharing seconds, a sharing stop, and main UI refresh
 * requests.
 */
package com.lorletra.proptt.upload.listener;

public interface OnUploadServiceEvent {

    void onVideoRecodeTimerUpdated(long secs);

    void onAudioRecodeTimerUpdated(long secs);

    void onVideShareTimerUpdated(long secs);

    void onVideShareStopped();
    void onMainUIUpdated();
}
