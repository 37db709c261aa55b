/*
 * Resamples and rescales 16-bit little-endian mono PCM held in a QueueElement, replacing its
 * buffer and bufferLen in place and returning the same element. Each sample is read as the low
 * byte masked with 0xff ORed with the signed high byte shifted left 8, so the int keeps the
 * sample's sign; it is written back as its low two bytes. Only the factors 1.5, 2, 3 and 6 have a
 * conversion branch, matched by exact float equality, so callers pass those literals. The audio
 * renderer chains these calls to bring each player's frames to its output rate before mixing.
 */
package com.lorletra.propttsdk.media.dsp;

import com.lorletra.propttsdk.data.QueueElement;

public class Scale {
    /**
     * Shrinks the buffer to bufferLen / scale bytes, truncated to int, by keeping some samples and
     * merging or dropping the rest. bufferLen is expected to be a whole number of the branch's
     * input group (6, 8, 12 or 24 bytes), since each step reads a full group.
     */
    public static QueueElement downSample(QueueElement queue, float scale) {
        int len = queue.bufferLen;
        byte[] newBuffer = new byte[(int) (len / scale)];
        byte[] buffer = queue.buffer;
        int ind = 0;
        // overlap stays 0 in every branch, so each branch takes its samples at fixed offsets
        // within the group.
        int overlap = 0;

        if (scale == 1.5f) {
            // 24000 -> 16000
            // 3 샘플 중 첫 샘플은 그대로, 나머지 두 샘플은 평균값 하나로 합친다.
            for (int i = 0; i < len; i += 6) {
                int value2 = buffer[i + 2] & 0xff | buffer[i + 3] << 8;
                int value3 = buffer[i + 4] & 0xff | buffer[i + 5] << 8;

                int temp = value2;
                // Adds half the difference to the first sample: 100 and 200 give 100 + 50 = 150,
                // and -3 and 0 give -3 + 1 = -2 because integer division truncates toward zero.
                value2 = temp + (value3 - temp) / 2;

                newBuffer[ind++] = buffer[i];
                newBuffer[ind++] = buffer[i + 1];
                newBuffer[ind++] = (byte) (value2 & 0xff);
                // Masking with 0xff00 keeps only the high byte of a negative midpoint, and the
                // cast to byte restores its sign when read back.
                newBuffer[ind++] = (byte) ((value2 & 0xff00) >> 8);
            }
        } else if (scale == 2f) {
            // Keeps samples 0 and 2 of every four, that is every second sample, with no averaging;
            // 8 input bytes become 4.
            for (int i = 0; i < len; i += 8) {
                newBuffer[ind++] = buffer[i + overlap];
                newBuffer[ind++] = buffer[i + overlap + 1];
                newBuffer[ind++] = buffer[i + 4 + overlap];
                newBuffer[ind++] = buffer[i + 5 + overlap];
            }
        } else if (scale == 3f) {
            // Keeps samples 0 and 3 of every six, that is every third sample; 12 input bytes
            // become 4.
            for (int i = 0; i < len; i += 12) {
                newBuffer[ind++] = buffer[i + overlap];
                newBuffer[ind++] = buffer[i + overlap + 1];
                newBuffer[ind++] = buffer[i + 6 + overlap];
                newBuffer[ind++] = buffer[i + 7 + overlap];
            }
        } else if (scale == 6f) {
            // Keeps samples 0 and 6 of every twelve, that is every sixth sample; 24 input bytes
            // become 4.
            for (int i = 0; i < len; i += 24) {
                newBuffer[ind++] = buffer[i + overlap];
                newBuffer[ind++] = buffer[i + overlap + 1];
                newBuffer[ind++] = buffer[i + 12 + overlap];
                newBuffer[ind++] = buffer[i + 13 + overlap];
            }
        }
        queue.buffer = newBuffer;
        queue.bufferLen = newBuffer.length;

        return queue;
    }

    /**
     * Enlarges the buffer to bufferLen * scale bytes by inserting linearly interpolated samples
     * between neighbours. Each branch first writes its leading sample several times, so every
     * later input step can emit its interpolated values and end on a real input sample.
     */
    public static QueueElement upSample(QueueElement queue, float scale) {
        int l = queue.bufferLen;
        byte[] newBuffer = new byte[(int) (queue.bufferLen * scale)];
        byte[] buffer = queue.buffer;
        int ind = 0;

        if (scale == 1.5f) {
            int prev = 0;
            double frag = 3.0;

            // 맨 처음 데이터는 복제
            newBuffer[0] = buffer[0];
            newBuffer[1] = buffer[1];
            newBuffer[2] = buffer[2];
            newBuffer[3] = buffer[3];
            newBuffer[4] = buffer[2];
            newBuffer[5] = buffer[3];
            // prev starts from the duplicated second sample, so the loop interpolates onward from
            // the last value already written.
            prev = newBuffer[4] & 0xff | newBuffer[5] << 8;

            double diff = 0;
            int value1 = 0;
            int value2 = 0;
            int ii = 4;
            // The first 4 input bytes became 6 output bytes and each later 4 become 6, so a
            // 320-byte input fills exactly 480 bytes.
            ind = 6;
            // 첫 번째 데이터는 복제가 되어있고, prev(전 데이터) 와 upscaling fragment 만큼 나눠서 쪼개져 있음
            while (ii < l) {
                int value0 = prev;
                // Java evaluates operands left to right, so the first ii++ reads the low byte and
                // the second the high byte. Each pass takes two samples and writes three: a value
                // one third of the way from prev to value1 (prev 0, value1 300 gives 100), then
                // value1 and value2 unchanged.
                value1 = buffer[ii++] & 0xff | buffer[ii++] << 8;
                value2 = buffer[ii++] & 0xff | buffer[ii++] << 8;

                diff = value1 - value0;
                value0 = value0 + (int) (diff / frag);
                newBuffer[ind++] = (byte) (value0 & 0xff);
                newBuffer[ind++] = (byte) ((value0 & 0xff00) >> 8);
                // ii has advanced by 4, so ii - 4 through ii - 1 are the raw bytes of value1 and
                // value2.
                newBuffer[ind++] = buffer[ii - 4];
                newBuffer[ind++] = buffer[ii - 3];
                newBuffer[ind++] = buffer[ii - 2];
                newBuffer[ind++] = buffer[ii - 1];

                prev = value2;
            }

        } else if (scale == 2f) {
            // 24000 -> 48000

            int prev = 0;

            // The first sample is written twice; every later sample is preceded by the midpoint
            // between it and the previous one, so 2 bytes in become 4 out and the total is exactly
            // 2 * bufferLen.
            newBuffer[0] = buffer[0];
            newBuffer[1] = buffer[1];
            newBuffer[2] = buffer[0];
            newBuffer[3] = buffer[1];

            prev = buffer[0] & 0xff | buffer[1] << 8;
            ind = 4;

            for (int i = 2; i < l; i += 2) {
                int avg = buffer[i] & 0xff | buffer[i + 1] << 8;
                int temp = prev;

                // prev 100 and current 200 insert 150 before 200.
                avg = temp + (avg - temp) / 2;
                newBuffer[ind++] = (byte) (avg & 0xff);
                newBuffer[ind++] = (byte) ((avg & 0xff00) >> 8);
                newBuffer[ind++] = buffer[i];
                newBuffer[ind++] = buffer[i + 1];

                prev = buffer[i] & 0xff | buffer[i + 1] << 8;
            }
        } else if (scale == 3f) {
            // 16000 -> 48000

            int prev = 0;

            // The first sample is written three times; every later sample is preceded by two
            // values one and two thirds of the way from the previous sample.
            newBuffer[0] = buffer[0];
            newBuffer[1] = buffer[1];
            newBuffer[2] = buffer[0];
            newBuffer[3] = buffer[1];
            newBuffer[4] = buffer[0];
            newBuffer[5] = buffer[1];

            prev = buffer[0] & 0xff | buffer[1] << 8;
            ind = 6;

            for (int i = 2; i < l; i += 2) {
                int avg = buffer[i] & 0xff | buffer[i + 1] << 8;
                int temp = prev;

                int increase = (avg - temp);
                // prev 0 and current 300 write 100, 200, 300; a step of -100 gives -33 and -66,
                // since the int cast truncates toward zero.
                newBuffer[ind++] = (byte) ((temp + (int) (increase / 3.0f)) & 0xff);
                newBuffer[ind++] = (byte) (((temp + (int) (increase / 3.0f)) & 0xff00) >> 8);
                newBuffer[ind++] = (byte) ((temp + (int) (increase * 2 / 3.0f)) & 0xff);
                newBuffer[ind++] = (byte) (((temp + (int) (increase * 2 / 3.0f)) & 0xff00) >> 8);

                prev = buffer[i] & 0xff | buffer[i + 1] << 8;

                newBuffer[ind++] = buffer[i];
                newBuffer[ind++] = buffer[i + 1];
            }
        } else if (scale == 6f) {
            // 8000 -> 48000

            int prev = 0;

            // The first sample is written six times; every later sample is preceded by five values
            // at sixths of the step from the previous sample.
            newBuffer[0] = buffer[0];
            newBuffer[1] = buffer[1];
            newBuffer[2] = buffer[0];
            newBuffer[3] = buffer[1];
            newBuffer[4] = buffer[0];
            newBuffer[5] = buffer[1];
            newBuffer[6] = buffer[0];
            newBuffer[7] = buffer[1];
            newBuffer[8] = buffer[0];
            newBuffer[9] = buffer[1];
            newBuffer[10] = buffer[0];
            newBuffer[11] = buffer[1];

            prev = buffer[0] & 0xff | buffer[1] << 8;
            ind = 12;

            for (int i = 2; i < l; i += 2) {
                int avg = buffer[i] & 0xff | buffer[i + 1] << 8;
                int temp = prev;

                int increase = (avg - temp);
                // prev 0 and current 600 write 100, 200, 300, 400, 500, then 600.
                newBuffer[ind++] = (byte) ((temp + (int) (increase / 6.0f)) & 0xff);
                newBuffer[ind++] = (byte) (((temp + (int) (increase / 6.0f)) & 0xff00) >> 8);
                newBuffer[ind++] = (byte) ((temp + (int) (increase * 2 / 6.0f)) & 0xff);
                newBuffer[ind++] = (byte) (((temp + (int) (increase * 2 / 6.0f)) & 0xff00) >> 8);
                newBuffer[ind++] = (byte) ((temp + (int) (increase * 3 / 6.0f)) & 0xff);
                newBuffer[ind++] = (byte) (((temp + (int) (increase * 3 / 6.0f)) & 0xff00) >> 8);
                newBuffer[ind++] = (byte) ((temp + (int) (increase * 4 / 6.0f)) & 0xff);
                newBuffer[ind++] = (byte) (((temp + (int) (increase * 4 / 6.0f)) & 0xff00) >> 8);
                newBuffer[ind++] = (byte) ((temp + (int) (increase * 5 / 6.0f)) & 0xff);
                newBuffer[ind++] = (byte) (((temp + (int) (increase * 5 / 6.0f)) & 0xff00) >> 8);

                prev = buffer[i] & 0xff | buffer[i + 1] << 8;

                newBuffer[ind++] = buffer[i];
                newBuffer[ind++] = buffer[i + 1];
            }
        }

        queue.buffer = newBuffer;
        // The compound assignment multiplies as float and casts back to int, so 320 bytes at scale
        // 3 become 960.
        queue.bufferLen *= scale;

        return queue;

    }


    /**
     * Applies dbVal as a plain linear factor to every sample, so 0.5 turns 1000 into 500; exactly
     * 1.0 returns the element untouched, without building a new buffer.
     */
    public static QueueElement amplifier(QueueElement queue, float dbVal) {
        if (dbVal == 1.0f) {
            return queue;
        }
        int l = queue.bufferLen;
        byte[] newBuffer = new byte[queue.bufferLen];
        byte[] buffer = queue.buffer;
        int ind = 0;
        for (int i = 0; i < l; i += 2) {
            int value = buffer[i] & 0xff | buffer[i + 1] << 8;
            double array = value * dbVal;
            // The cast truncates toward zero (-3 times 0.5 gives -1), and only the low 16 bits of
            // the result are written back.
            value = (int) array;
            newBuffer[ind++] = (byte) (value & 0xff);
            newBuffer[ind++] = (byte) ((value & 0xff00) >> 8);
        }
        queue.buffer = newBuffer;
        queue.bufferLen = newBuffer.length;

        return queue;
    }
}
