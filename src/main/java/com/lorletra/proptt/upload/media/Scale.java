/*
 * Converts audio held in a QueueElement buffer, treating each two bytes as one signed 16-bit
 * little-endian sample. downSample shrinks it by a factor of 1.5, 2, 3 or 6 by keeping or
 * averaging samples. upSample grows it by the same factors by inserting linearly interpolated
 * samples, and amplifier multiplies every sample by a gain. Each method builds a new byte array,
 * then stores it and its length back into the element it was given and returns that same element.
 * Samples are read by masking the low byte and OR-ing in the sign-extended high byte shifted left
 * by 8, and written back as their low and high bytes.
 */
package com.lorletra.proptt.upload.media;

import com.lorletra.proptt.upload.data.QueueElement;

public class Scale {

    /**
     * Keeps a fixed subset of each block of input samples. The factor must equal one of the four
     * branch values exactly, since the float is compared with ==. Each loop steps by a whole
     * block, so bufferLen is expected to be a multiple of that branch's block size (6, 8, 12 or 24
     * bytes).
     */
    public static QueueElement downSample(QueueElement upStream, float value) {
        int ind = 0;
        byte[] res = null;
        int buffLen = upStream.bufferLen;
        byte[] in = upStream.buffer;

        // Output length in bytes, truncated to an int; for example, 960 bytes give 640 at factor
        // 1.5 and 160 at factor 6.
        int outLen = (int)(buffLen / value);
        res = new byte[outLen];

        // Every three input samples become two: the first is copied unchanged.
        if (value == 1.5f) {
            int i = 0;
            while(i < buffLen) {
                res[ind] = in[i];
                res[ind + 1] = in[i + 1];
                //Second output sample is the average of the 2nd and 3rd input samples.
                int left = in[i + 2] & 0xFF | in[i + 3] << 8;
                int right = in[i + 4] & 0xFF | in[i + 5] << 8;
                // Midpoint written as left plus half the difference. Integer division truncates
                // toward zero, so left -100 and right -301 give -100 + (-100) = -200.
                int cal = left + ((right - left) / 2);
                // Low byte then high byte; for -200 (0xFFFFFF38) this stores 0x38 and 0xFF, which
                // read back as -200.
                res[ind + 2] = (byte) (cal & 0xFF);
                res[ind + 3] = (byte) ((cal & 0xFF00) >> 8);

                ind += 4;
                i += 6;
            }
        } else if(value == 2.0f) {
            int i = 0;
            while(i < buffLen) {
                res[ind] = in[i];
                res[ind + 1] = in[i + 1];
                res[ind + 2] = in[i + 4];
                res[ind + 3] = in[i + 5];

                ind += 4;
                i += 8;
            }
        } else if(value == 3.0f){
            int i = 0;
            while(i < buffLen) {
                res[ind] = in[i];
                res[ind + 1] = in[i + 1];
                res[ind + 2] = in[i + 6];
                res[ind + 3] = in[i + 7];

                ind += 4;
                i += 12;
            }
        }else if(value == 6.0f){
            int i = 0;
            while(i < buffLen) {
                res[ind] = in[i];
                res[ind + 1] = in[i + 1];
                res[ind + 2] = in[i + 12];
                res[ind + 3] = in[i + 13];

                ind += 4;
                i += 24;
            }
        }

        // The element passed in is modified and returned, not copied.
        upStream.buffer = res;
        upStream.bufferLen = outLen;
        return upStream;
    }

    /**
     * Inserts values on the straight line between neighbouring input samples, using the same exact
     * factors as downSample. Before each loop, a prefix repeats a leading sample because the first
     * sample has no predecessor to interpolate from.
     */
    public static QueueElement upSample(QueueElement dnStream, float value) {
        int ind = 0;
        int decParmInd = 0;
        byte[] res = null;
        int buffLen = dnStream.bufferLen;
        byte[] in = dnStream.buffer;

        int outLen = (int)(dnStream.bufferLen * value);
        res = new byte[outLen];

        // Each pair of input samples becomes three output samples. The prefix emits sample 0, then
        // sample 1 twice, and left starts at sample 1.
        if (value == 1.5f) {
            int left = in[2] & 0xFF | in[3] << 8;
            res[decParmInd] = in[0];
            res[decParmInd + 1] = in[1];
            res[decParmInd + 2] = in[2];
            res[decParmInd + 3] = in[3];
            res[decParmInd + 4] = in[2];
            res[decParmInd + 5] = in[3];
            decParmInd+=6;
            ind = decParmInd;

            // From byte 4 on, each pair s_a, s_b yields a value one third of the way from the
            // previous pair's second sample to s_a, followed by s_a and s_b; for example, left 0
            // and s_a 300 give 100, 300, s_b.
            int i = 4;
            while(i < buffLen) {
                int right = in[i] & 0xFF | in[i + 1] << 8;
                int avg = left + (right - left) / 3;

                res[ind] = (byte) (avg & 0xFF);
                res[ind + 1] = (byte) ((avg & 0xFF00) >> 8);
                res[ind + 2] = in[i];
                res[ind + 3] = in[i + 1];
                res[ind + 4] = in[i + 2];
                res[ind + 5] = in[i + 3];

                // The next interpolation starts from this pair's second sample.
                left = in[i + 2] & 0xFF | in[i + 3] << 8;
                ind += 6;
                i += 4;
            }
        } else if(value == 2.0f) {
            int left = in[0] & 0xFF | in[1] << 8;
            res[decParmInd] = in[0];
            res[decParmInd + 1] = in[1];
            res[decParmInd + 2] = in[0];
            res[decParmInd + 3] = in[1];
            decParmInd+=4;
            ind = decParmInd;

            int i = 2;
            while(i < buffLen) {
                int right = in[i] & 0xFF | in[i + 1] << 8;
                int avg = left + (right - left) / 2;

                res[ind] = (byte) (avg & 0xFF);
                res[ind + 1] = (byte) ((avg & 0xFF00) >> 8);
                res[ind + 2] = in[i];
                res[ind + 3] = in[i + 1];

                left = in[i] & 0xFF | in[i + 1] << 8;
                ind += 4;
                i += 2;
            }
        } else if(value == 3.0f){
            int left = in[0] & 0xFF | in[1] << 8;
            res[decParmInd] = in[0];
            res[decParmInd + 1] = in[1];
            res[decParmInd + 2] = in[0];
            res[decParmInd + 3] = in[1];
            res[decParmInd + 4] = in[0];
            res[decParmInd + 5] = in[1];
            decParmInd+=6;
            ind = decParmInd;

            int i = 2;
            while(i < buffLen) {
                int right = in[i] & 0xFF | in[i + 1] << 8;
                int avg1 = left + (right - left) / 3;
                // Multiplying before dividing keeps more precision: a difference of 2 gives 1
                // here, whereas dividing first would give 0.
                int avg2 = left + (right - left) * 2 / 3;

                res[ind] = (byte) (avg1 & 0xFF);
                res[ind + 1] = (byte) ((avg1 & 0xFF00) >> 8);
                res[ind + 2] = (byte) (avg2 & 0xFF);
                res[ind + 3] = (byte) ((avg2 & 0xFF00) >> 8);
                res[ind + 4] = in[i];
                res[ind + 5] = in[i + 1];

                left = in[i] & 0xFF | in[i + 1] << 8;
                ind += 6;
                i += 2;
            }
        }else if(value == 6.0f){
            int left = in[0] & 0xFF | in[1] << 8;
            res[decParmInd] = in[0];
            res[decParmInd + 1] = in[1];
            res[decParmInd + 2] = in[0];
            res[decParmInd + 3] = in[1];
            res[decParmInd + 4] = in[0];
            res[decParmInd + 5] = in[1];
            res[decParmInd + 6] = in[0];
            res[decParmInd + 7] = in[1];
            res[decParmInd + 8] = in[0];
            res[decParmInd + 9] = in[1];
            res[decParmInd + 10] = in[0];
            res[decParmInd + 11] = in[1];
            decParmInd+=12;
            ind = decParmInd;

            int i = 2;
            while(i < buffLen) {
                int right = in[i] & 0xFF | in[i + 1] << 8;
                int avg1 = left + (right - left) / 6;
                int avg2 = left + (right - left) * 2 / 6;
                int avg3 = left + (right - left) * 3 / 6;
                int avg4 = left + (right - left) * 4 / 6;
                int avg5 = left + (right - left) * 5 / 6;

                res[ind] = (byte) (avg1 & 0xFF);
                res[ind + 1] = (byte) ((avg1 & 0xFF00) >> 8);
                res[ind + 2] = (byte) (avg2 & 0xFF);
                res[ind + 3] = (byte) ((avg2 & 0xFF00) >> 8);
                res[ind + 4] = (byte) (avg3 & 0xFF);
                res[ind + 5] = (byte) ((avg3 & 0xFF00) >> 8);
                res[ind + 6] = (byte) (avg4 & 0xFF);
                res[ind + 7] = (byte) ((avg4 & 0xFF00) >> 8);
                res[ind + 8] = (byte) (avg5 & 0xFF);
                res[ind + 9] = (byte) ((avg5 & 0xFF00) >> 8);
                res[ind + 10] = in[i];
                res[ind + 11] = in[i + 1];

                left = in[i] & 0xFF | in[i + 1] << 8;
                ind += 12;
                i += 2;
            }
        }

        dnStream.buffer = res;
        // Same value as outLen.
        dnStream.bufferLen = (int) (dnStream.bufferLen * value);
        return dnStream;
    }

    /**
     * Multiplies each sample by dbParm as a plain linear factor, so 0.5 turns 1000 into 500. The
     * int cast truncates toward zero, turning -1.5 into -1. A factor of exactly 1.0 skips the work
     * and returns the element with its original buffer.
     */
    public static QueueElement amplifier(QueueElement element, float dbParm) {
        if(dbParm != 1.0f) {
            byte[] rawBuff = element.buffer;
            int pcmSample;
            byte[] res = new byte[element.bufferLen];
            int ind = 0;

            // Steps over bufferLen rather than the array length, so only the valid part of buffer
            // is scaled, and res is sized to match.
            for (int i = 0; i < element.bufferLen; i += 2) {
                pcmSample = rawBuff[i] & 0xFF | rawBuff[i + 1] << 8;
                int dstInt = (int)((float)pcmSample * dbParm);

                res[ind] = (byte) (dstInt & 0xFF);
                res[ind + 1] = (byte) ((dstInt & 0xFF00) >> 8);
                ind+=2;
            }

            element.buffer = res;
            element.bufferLen = res.length;
        }
        return element;
    }
}
