/*
 * Feeds captured microphone PCM to a push-to-talk event handler. start registers with
 * AudioCapturer for PTT capture, and stop unregisters. Each buffer is down-sampled when the
 * configured rate is 8000, 16000 or 24000, then passed to evt.onRead with a sample-count timestamp
 * that start and stop reset to zero.
 */
package com.lorletra.proptt.upload.media;

import android.content.Context;

import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.events.IAudioManagerEvent;

public class AudioPTTManager extends IAudioManager implements AudioCapturer.AudioCaptureDelegate {
    private static final String TAG = "AudioPTTManager";

    private static AudioPTTManager instance=null;
    private Context context=null;

    private int state = 1;   // 1:stopped, 3:started

    private long timestamp = 0;

    private int pttSamplerate = 16000;
    private int pttChannelCount = 1;
    private int pttBitsPerSample = 16;

    private AudioPTTManager(Context context){
        this.context=context;
    }

    public static AudioPTTManager getInstance(Context context){
        if(instance==null){
            instance=new AudioPTTManager(context);
        }
        return instance;
    }

    @Override
    public int setEventHandler(IAudioManagerEvent evt) {
        this.evt=evt;
        return 0;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int configure(int samplerate, int channelCount, int bitsPerSample) {

        pttSamplerate = samplerate;
        pttChannelCount = channelCount;
        pttBitsPerSample = bitsPerSample;

        return 0;
    }

    @Override
    public int start() {
        state = 3;

        // Each start restarts the sample clock at zero.
        timestamp = 0;

        AudioCapturer.getInstance(context).startForPTT(true, this);
        return 0;
    }

    @Override
    public int stop() {
        timestamp = 0;

        state = 1;

        AudioCapturer.getInstance(context).stopForPTT();
        return 0;
    }

    @Override
    public int write(byte[] buffer, int length, long timeStamp) {
        return 0;
    }

    @Override
    public int isInitialized() {
        return 1;
    }

    @Override
    public void onAudioCaptureStarted() {

    }

    @Override
    public void onAudioCapturedData(QueueElement q) {
        // The factors 6, 3 and 2 equal 48000 divided by 8000, 16000 and 24000; any other rate
        // passes q on as captured.
        if(pttSamplerate==8000)
            q=Scale.downSample(q, 6.0f);
        else if(pttSamplerate==16000)
            q=Scale.downSample(q, 3.0f);
        else if(pttSamplerate==24000)
            q=Scale.downSample(q, 2.0f);

        if(evt!=null)
            evt.onRead(this, q.buffer, q.bufferLen, timestamp);

        // Counts 16-bit samples of the possibly down-sampled buffer, so 320 bytes advance
        // timestamp by 160.
        timestamp += q.bufferLen / 2; // sample num
    }

    @Override
    public void onAudioCaptureError(int errCode) {

    }
}
