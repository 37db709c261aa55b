/*
 * Resamples and amplifies 16-bit little-endian PCM held in a QueueElement. Each method rewrites
 * the element in place and returns the same object. interpolate raises the sample count by 1.5, 2,
 * 3 or 6 with straight-line values between neighbouring samples. decimate lowers the count by the
 * same ratios by keeping or averaging samples, and amplify scales the samples with clipping.
 */
package com.lorletra.propttsdk.media.dsp;

import com.lorletra.propttsdk.data.QueueElement;

public abstract class AudioTransforms {

    public static QueueElement interpolate(QueueElement src, float ratio) {
        int len = src.bufferLen;

        byte[] a = new byte[(int) (len * ratio)];
        byte[] b = src.buffer;

        int j = 0;
        int i = 0;
        int prev = 0;
        // At 1.5 every pair of input samples becomes three output samples. The first pair is
        // copied with its second sample repeated, and each later pair gets one new value placed
        // before it.
        if (ratio == 1.5f)
        {
            a[0] = b[0];
            a[1] = b[1];
            a[2] = b[2];
            a[3] = b[3];

            a[4] = b[2];
            a[5] = b[3];

            prev = (a[5] << 8 | a[4] & 0xFF);
            j = 6;
            for (i = 4; i < len; i += 4) {
                int now = b[i + 1] << 8 | b[i + 0] & 0xFF;  // 次の値
                // The new value sits one third of the way from the previous pair's last sample to
                // this pair's first, and integer division truncates toward zero. For example, prev
                // 300 and now 600 give 400.
                int inter = prev + (now - prev) / 3;  // 補間する値

                a[j] = (byte) (inter & 0xFF);           // 補間値下位
                a[j + 1] = (byte) ((inter & 0xFF00) >> 8); // 補間値上位

                a[j + 2] = b[i + 0];
                a[j + 3] = b[i + 1];

                a[j + 4] = b[i + 2];
                a[j + 5] = b[i + 3];

                j += 6;

                prev = b[i + 3] << 8 | b[i + 2] & 0xFF;
            }
        } else if (ratio == 2.0f)
        {
            a[0] = b[0];
            a[1] = b[1];

            a[2] = b[0];
            a[3] = b[1];

            prev = (a[3] << 8 | a[2] & 0xFF);
            j = 4;
            for (i = 2; i < len; i += 2) {
                int now = b[i + 1] << 8 | b[i + 0] & 0xFF;  // 次の値
                // The midpoint between the previous and current sample goes before the current
                // one, so 100 and 201 give 150. The first sample is simply doubled.
                int inter = prev + (now - prev) / 2;  // 補間する値

                a[j] = (byte) (inter & 0xFF);           // 補間値下位
                a[j + 1] = (byte) ((inter & 0xFF00) >> 8); // 補間値上位

                a[j + 2] = b[i + 0];
                a[j + 3] = b[i + 1];
                j += 4;

                prev = b[i + 1] << 8 | b[i + 0] & 0xFF;
            }
        } else if (ratio == 3.0f)
        {
            a[0] = b[0];
            a[1] = b[1];

            a[2] = b[0];
            a[3] = b[1];
            a[4] = b[0];
            a[5] = b[1];

            prev = (a[5] << 8 | a[4] & 0xFF);
            j = 6;
            for (i = 2; i < len; i += 2) {
                int now = b[i + 1] << 8 | b[i + 0] & 0xFF;  // 次の値
                // Two values at one third and two thirds of the gap go before each sample, so prev
                // 0 and now 300 give 100, 200 and then 300. The first sample is written three
                // times.
                int inter1 = prev + (now - prev) / 3;  // 補間する値
                int inter2 = prev + 2*(now - prev) / 3;  // 補間する値

                a[j] = (byte) (inter1 & 0xFF);           // 補間値1下位
                a[j + 1] = (byte) ((inter1 & 0xFF00) >> 8); // 補間値1上位

                a[j + 2] = (byte) (inter2 & 0xFF);           // 補間値2下位
                a[j + 3] = (byte) ((inter2 & 0xFF00) >> 8); // 補間値2上位

                a[j + 4] = b[i + 0];
                a[j + 5] = b[i + 1];
                j += 6;

                prev = b[i + 1] << 8 | b[i + 0] & 0xFF;
            }
        } else if (ratio == 6.0f)
        {
            a[0] = b[0];
            a[1] = b[1];

            a[2] = b[0];
            a[3] = b[1];
            a[4] = b[0];
            a[5] = b[1];
            a[6] = b[0];
            a[7] = b[1];
            a[8] = b[0];
            a[9] = b[1];
            a[10] = b[0];
            a[11] = b[1];

            prev = (a[11] << 8 | a[10] & 0xFF);
            j = 12;
            for (i = 2; i < len; i += 2) {
                int now = b[i + 1] << 8 | b[i + 0] & 0xFF;  // 次の値
                // Five evenly spaced values go before each sample, so prev 0 and now 600 give 100
                // through 500 and then 600. The first sample is written six times.
                int inter1 = prev + (now - prev) / 6;  // 補間する値1
                int inter2 = prev + 2 * (now - prev) / 6;  // 補間する値2
                int inter3 = prev + 3 * (now - prev) / 6;  // 補間する値3
                int inter4 = prev + 4 * (now - prev) / 6;  // 補間する値4
                int inter5 = prev + 5 * (now - prev) / 6;  // 補間する値5

                a[j]     = (byte) (inter1 & 0xFF);           // 補間値1下位
                a[j + 1] = (byte) ((inter1 & 0xFF00) >> 8);  // 補間値1上位
                a[j + 2] = (byte) (inter2 & 0xFF);           // 補間値2下位
                a[j + 3] = (byte) ((inter2 & 0xFF00) >> 8);  // 補間値2上位
                a[j + 4] = (byte) (inter3 & 0xFF);           // 補間値3下位
                a[j + 5] = (byte) ((inter3 & 0xFF00) >> 8);  // 補間値3上位
                a[j + 6] = (byte) (inter4 & 0xFF);           // 補間値4下位
                a[j + 7] = (byte) ((inter4 & 0xFF00) >> 8);  // 補間値4上位
                a[j + 8] = (byte) (inter5 & 0xFF);           // 補間値5下位
                a[j + 9] = (byte) ((inter5 & 0xFF00) >> 8);  // 補間値5上位




                a[j + 10] = b[i + 0];
                a[j + 11] = b[i + 1];
                j += 12;

                prev = b[i + 1] << 8 | b[i + 0] & 0xFF;
            }
        }


        src.buffer = a;
        src.bufferLen = (int) (src.bufferLen * ratio);

        return src;
    }



    public static QueueElement decimate(QueueElement src, float ratio) {
        int len = src.bufferLen;
        // The output byte length is the input length divided by the ratio. The loops read whole
        // groups of 6, 8, 12 or 24 bytes, so the input length is expected to be a multiple of that
        // group size.
        int newlen = (int)(len/ratio);
        byte[] a = new byte[newlen];
        byte[] b = src.buffer;

        int j;
        int i;
        if (ratio == 1.5f) {
            for (j = 0, i = 0; i < len; i += 6) {
                a[j+0] = b[i+0]; // i+0,1
                a[j+1] = b[i+1];

                // At 1.5 each three samples become two: the first is kept and the second is the
                // average of the other two, so 100 and 300 give 200.
                int s1 = (b[i+3] << 8 | b[i+2] & 0xFF);
                int s2 = (b[i+5] << 8 | b[i+4] & 0xFF);
                int ave = (s1 + ((s2-s1)/2));
                a[j+2] = (byte)(ave & 0xFF); // i+2,3は平均値の上位下位を設定
                a[j+3] = (byte)((ave & 0xFF00) >> 8);
                j += 4;
            }
        } else if (ratio == 2.0f) {
            // At 2 each group of four samples keeps the first and the third, which is every other
            // sample.
            for (j = 0, i = 0; i < len; i += 8) {
                a[j+0] = b[i+0]; // i+0,1
                a[j+1] = b[i+1];

                a[j+2] = b[i+4]; // i+4,5
                a[j+3] = b[i+5];
                j += 4;
            }
        } else if (ratio == 3.0f) {
            // At 3 and 6 the same pattern keeps the first sample of each half group: samples 0 and
            // 3 of six, or 0 and 6 of twelve.
            for (j = 0, i = 0; i < len; i += 12) {
                a[j+0] = b[i+0]; // i+0,1
                a[j+1] = b[i+1];

                a[j+2] = b[i+6]; // i+6,7
                a[j+3] = b[i+7];
                j += 4;
            }
        } else if (ratio == 6.0f) {
            for (j = 0, i = 0; i < len; i += 24) {
                a[j+0] = b[i+0]; // i+0,1
                a[j+1] = b[i+1];

                a[j+2] = b[i+12]; // i+12,13

                a[j+3] = b[i+13];
                j += 4;
            }
        }

        src.buffer = a;
        src.bufferLen = newlen;


        return src;
    }


    public static QueueElement amplify(QueueElement src, float gain) {

        // Only gains above 1.0 change the data, and any other gain returns the element untouched.
        // The applied factor is eight times the gain, so a gain of 1.5 multiplies by 12.
        if (gain> 1.0) {
            float useGain = gain * 8;
            int value;

            int len=src.bufferLen;
            byte[] buff = src.buffer;

            for (int i = 0; i < len; i += 2) {
                value = (buff[i] & 0x000000FF) | (buff[i + 1] << 8);
                value = (int) (useGain * value);

                // Samples are clipped to the 16-bit range, so 3000 times 12 is 36000 and becomes
                // 32767.
                if (value > 32767)
                    value = 32767;
                else if (value < -32768)
                    value = -32768;

                buff[i] = (byte) (value & 0x000000FF);//下位
                buff[i + 1] = (byte) ((value >> 8) & 0x000000FF);//上位
            }
        }


        return src;
    }
}
