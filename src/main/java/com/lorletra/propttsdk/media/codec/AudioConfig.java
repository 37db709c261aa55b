/*
 * Mutable holder for audio encoder settings: sample rate, bps, channel count and quality, read and
 * written through plain accessors.
 */
package com.lorletra.propttsdk.media.codec;

public class AudioConfig {
    /**
     * No field has an initializer, so a config created by CodecBase reports 0 for everything until
     * its setters are called.
     */
    private int sampleRate;
    private int    bps;
    private int    channelCount;
    private int    quality;

    public int getBps() {
        return this.bps;
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public int getQaulity() {
        return this.quality;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public void setBps(int bps) {
        this.bps = bps;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setQaulity(int quality) {
        this.quality = quality;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
