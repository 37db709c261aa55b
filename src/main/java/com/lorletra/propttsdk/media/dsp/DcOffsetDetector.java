/*
 * Flags a likely DC offset in 16-bit little-endian PCM by summing positive and negative samples
 * separately and averaging each sum. It returns 1 when the positive average exceeds 20 and the
 * negative average is below -40, and 0 otherwise.
 */
package com.lorletra.propttsdk.media.dsp;

public class DcOffsetDetector {

    public int detectDcOffset(byte[] input, int inputlen)
    {
        int minus_count = 0;
        int plus_count = 0;
        short minus_max = 0;
        short plus_max = 0;
        inputlen = inputlen / 2;
        for (int i = 0; i < inputlen; i += 2)
        {
            short sample = (short)((input[i] &0xFF) | (input[i+1] << 8));
            if(sample >= 0) {
                if(plus_max < sample)
                    plus_max = sample;
                plus_count += sample;
            } else {
                if(minus_max > sample)
                    minus_max = sample;
                minus_count += sample;
            }
        }
        // The divisor is twice the halved length, so a 320-byte input gives 160 and then 320.
        plus_count = plus_count / (inputlen * 2);
        minus_count = minus_count / (inputlen * 2);
        if(plus_count > 20 && minus_count < -40) {
            return 1;
        } else
            return 0;
    }
}
