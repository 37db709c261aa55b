/*
 * Callback that receives each encoded packet and its codec buffer info.
 */
package com.lorletra.proptt.upload.media;

import android.media.MediaCodec;

import com.lorletra.proptt.upload.data.QueueElement;

public abstract class EncodeBlock {
    public abstract void onEncoded(int encoderType, MediaCodec.BufferInfo info, QueueElement outputData);
}
