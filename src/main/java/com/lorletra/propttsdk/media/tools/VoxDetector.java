/*
 * Detects voice activity on 16-bit PCM frames by comparing each frame's level in dB with a running
 * average plus a margin. After 15 ignored frames, every frame is queued and measured, and 12 loud
 * frames in a row lock it and notify the VoxListener. The average only moves while unlocked. In
 * mode 3, each call also hands one queued frame to the listener, and 60 silent frames in a row
 * fire the unlock callback. reset clears the queue, counters and mode but keeps the margin and
 * listener.
 */
package com.lorletra.propttsdk.media.tools;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.utils.DLog;

import app.prefs.ElementQueue;

public class VoxDetector {
    private final String tag = "Vox";

    final int lockFrames = 12;
    final int maxQueueSize = 30;
    final int unlockFrames = 60;
    final int idleLevel = 0;
    final int warmupFrames = 15;

    ElementQueue queue = null;

    boolean locked = false;
    int mode = 0;
    int silentFrames = 0;
    int loudFrames = 0;
    int levelSum = 0;
    int levelAverage = 0;
    int threshold = 0;
    int sampleCount = 0;
    int warmupCount = 0;
    boolean firstFrame = true;

    int margin = 0;

    VoxListener listener = null;

    private boolean paused = false;

    public VoxDetector() {
        initQueue();
    }

    private void initQueue() {
        queue = new ElementQueue("voxQueue");
        reset();
    }

    public void setListener(VoxListener listener) {
        this.listener = listener;
    }

    public int getMargin() {
        return margin;
    }

    public void processAudio(byte[] data, int size, int isVideo, long timestamp) {
        if (paused) {
            return;
        }

        if (warmupCount < warmupFrames) {
            warmupCount++;
            return;
        }

        float sum = 0;

        // 16-bit little-endian signed PCM samples
        for(int i = 0; i < size; i+=2){
            int low = (int)data[i] & 0xff;
            int high = (int)data[i + 1] & 0xff;
            int ret = (short) (high << 8 | low);
            float process = ret / 32767.0f;
            sum += process * process;
        }

        float rms = (float) Math.sqrt(sum / size / 2);
        // A silent frame gives rms 0 and log10 gives negative infinity, which the int cast turns
        // into Integer.MIN_VALUE; the clamp below raises it to -50, while rms 0.1 gives -20.
        int dB = ((int)(20 * Math.log10(rms)));

        if (dB < -50) {
            dB = -50;
        }

        // This local shadows the field, so the loud test below is average plus margin: an average
        // of -40 with a margin of 10 needs a level above -30.
        int threshold = margin;

        if (firstFrame) {
            firstFrame = false;
            this.threshold = dB;
        }

        if (!locked) {
            // Integer average of all unlocked frames so far: -40, -30 and -35 give -35. It stays
            // frozen while locked.
            levelSum += dB;
            sampleCount++;
            this.threshold = levelAverage = levelSum / sampleCount;
        }

        // Polling once before each offer keeps the queue at no more than 31 elements.
        if (queue.size() > maxQueueSize) {
            queue.poll();
        }

        queue.offer(new QueueElement(data, size, 0, isVideo, timestamp, 0));

        if (dB > this.threshold + threshold) {
            loudFrames++;
            silentFrames = 0;
        } else {
            loudFrames = 0;
            silentFrames++;
        }

        // Fires once per loud run, when the count reaches exactly 12; a single quiet frame
        // restarts the count.
        if (!locked && loudFrames == lockFrames) {
            locked = true;
            if (listener != null) {
                listener.onVoxLock();
            }
        }

        if (mode == 3) {
            if (silentFrames == unlockFrames) {
                locked = false;

                if (listener != null) {
                    listener.onVoxUnLock();
                }
            }
        }

        if (mode == 3) {
            QueueElement element = queue.poll();
            if (listener != null && element != null) {
                listener.onLockedVoice(element);
            }
        }
    }

    public void setMargin(int m) {
        margin = m;
    }

    public void reset() {
        DLog.log(tag, "clear vox");

        queue.clear();

        locked = false;
        silentFrames = 0;
        loudFrames = 0;
        levelSum = 0;
        levelAverage = 0;
        threshold = 0;
        sampleCount = 0;
        warmupCount = 0;
        firstFrame = true;
        paused = false;
        mode = 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public interface VoxListener {
        void onVoxLock();
        void onVoxUnLock();
        void onLockedVoice(QueueElement element);
    }
}
