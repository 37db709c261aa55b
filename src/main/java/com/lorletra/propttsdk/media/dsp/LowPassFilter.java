/*
 * Smooths 16-bit little-endian PCM in place with a first-order low-pass filter.
 */
package com.lorletra.propttsdk.media.dsp;

public class LowPassFilter {
    int sampleRate=8000;

    public int apply(byte[] signales, int size, int cutoffFrequency)
    {
        double dt = 1.0 / (double)sampleRate;
        double rc = 1.0 / (cutoffFrequency * 2 * 3.14);
        double alpha = dt / (rc + dt);
        // Each sample is overwritten before the next step reads it as prev, so the output feeds
        // back and the first sample stays unchanged. At 8000 Hz with a 1000 Hz cutoff, alpha is
        // about 0.44.
        for(int i = 1;i < size/2;i++)
        {
            short prev;
            short last;
            prev = (short) ((signales[2*(i-1)] & 0xFF) + (signales[2*(i-1)+1]<<8));
            last = (short) ((signales[2*(i)] & 0xFF) + (signales[2*(i)+1]<<8));
            short out = (short) (prev + alpha * (last - prev));
            signales[2*(i)]=(byte) (out & 0x00FF);
            signales[2*(i)+1]=(byte) ((out>>8) & 0x00FF);
        }
        return 1;
    }

    public int setSampleRate(int rate) { sampleRate=rate; return 0; }

    public int reset() { return 0; }
}
