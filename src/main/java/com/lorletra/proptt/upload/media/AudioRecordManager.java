/*
 * Writes AAC packets from AudioEncoder into an MP4 file for audio-only recording. start opens
 * either an MP4UploadMuxer or an Android MediaMuxer, and, unless the encoder is shared, registers
 * this object as the encoder's audio-record delegate. onAudioEncodedData writes each packet with a
 * timestamp suited to the chosen muxer. stop unregisters, drops the encoder reference and closes
 * the file. Writes run under syncObject, the same lock start and stop hold while the muxer is
 * opened and closed.
 */
package com.lorletra.proptt.upload.media;

import android.content.Context;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.proptt.upload.jni.MP4UploadMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

// interface AudioEncoder.AudioEncodeDelegate
public class AudioRecordManager implements AudioEncoder.AudioEncodeDelegate {
    private static final String TAG = "AudioRecordManager";

    private static final String ENCODER_TYPE_AAC = "audio/mp4a-latm";

    private static AudioRecordManager instance = null;
    private Context context = null;

    private String audioCodecType = ENCODER_TYPE_AAC;

    private int state = 1;   // 1:stopped, 3:started

    private boolean useAndroidMuxer = false;

    private Object syncObject = new Object();

    private int channelCount = 1;
    private int audioSampleRate = 48000;
    private int audioBitRate = 128000;

    /**
     * audioTimestamp is a sample count on the MP4UploadMuxer path, and on the MediaMuxer path it
     * holds the first packet's time in microseconds.
     */
    private boolean isFirstAudioFrame = true;
    private long audioTimestamp = 0;

    private MediaMuxer muxer = null;
    private MP4UploadMuxer mp4Muxer = null;

    private AudioRecordManager(Context context) {
        this.context = context;
    }

    public static AudioRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecordManager(context);
        }
        return instance;
    }

    /**
     * Always calls createEncoder, which raises the encoder refCount; stop, or start when no muxer
     * opens, calls destroyEncoder. On failure both muxers are left null.
     */
    private void configure(String filePath) {
        try {
            AudioEncoder.getInstance(context).createEncoder(audioCodecType, channelCount, audioSampleRate, audioBitRate);

            if (!useAndroidMuxer) {
                mp4Muxer = new MP4UploadMuxer();
                // A non-zero result is treated as failure and sent to the catch block, which
                // leaves both muxers null.
                if (mp4Muxer.openFile(filePath, 1, 0, 0, 0, 0) != 0)
                    throw new IOException("Cannot open " + filePath);
            } else {
                muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                MediaFormat audioFormat = MediaFormat.createAudioFormat(audioCodecType, audioSampleRate, 1 /*channel count*/);
                // This is the only track added, so its index is 0, which onAudioEncodedData passes
                // to writeSampleData.
                muxer.addTrack(audioFormat);

                muxer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (muxer != null)
                    muxer.release();
            } catch (Exception ignored) {
            }
            muxer = null;
            mp4Muxer = null;
        }

    }

    /**
     * With audioEncoderShared true, the encoder is expected to already be driven by the
     * video-record path, which forwards packets here. Returns false, and stays stopped, when the
     * file cannot be opened.
     */
    public boolean start(boolean audioEncoderShared, boolean useAndroidMuxer, String mp4File) {
        synchronized (syncObject) {
            this.useAndroidMuxer = useAndroidMuxer;

            configure(mp4File);
            if (mp4Muxer == null && muxer == null) {
                // Balances the reference configure took, since no recording will use the encoder.
                AudioEncoder.getInstance(context).destroyEncoder();
                return false;
            }

            audioTimestamp = 0;
            isFirstAudioFrame = true;

            state = 3;

            // When shared, no delegate is registered here, and packets must be forwarded by
            // whoever drives the encoder.
            if (!audioEncoderShared)
                AudioEncoder.getInstance(context).startForAudioRecord(true, this);
            return true;
        }
    }

    public void stop(boolean audioEncoderShared) {
        synchronized (syncObject) {
            try {
                audioTimestamp = 0;
                state = 1;

                if (!audioEncoderShared)
                    AudioEncoder.getInstance(context).stopForAudioRecord();
                // Always drops the reference configure took, whether the encoder is shared or not.
                AudioEncoder.getInstance(context).destroyEncoder();
                if (mp4Muxer != null) {
                    mp4Muxer.close();
                    mp4Muxer = null;
                } else if (muxer != null) {
                    muxer.stop();
                    muxer.release();
                    muxer = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onAudioEncodeStarted() {

    }

    @Override
    public void onAudioEncodeError(int errCode) {
    }

    @Override
    public void onAudioEncodedData(BufferInfo info, QueueElement q) {
        // The unlocked check returns early without contention; the repeat under the lock catches a
        // stop that ran in between.
        if (state == 1)
            return;

        synchronized (syncObject) {
            if (state == 1)
                return;

            try {

                if (mp4Muxer != null) {
                    mp4Muxer.writeAudioFrame(1, q.buffer, q.bufferLen, (int)audioTimestamp);

                    // Packets of exactly 2 bytes are written but do not advance the clock; other
                    // packets add rawLen / 2 samples, so rawLen 2048 adds 1024.
                    if (q.bufferLen != 2) {
                        audioTimestamp += q.rawLen / 2;
                    }
                } else if (muxer != null) {
                    BufferInfo audioInfo = new BufferInfo();
                    audioInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);

                    // Times are rebased to the first packet: a first time of 5000000 µs becomes 0,
                    // and a later 5021333 becomes 21333.
                    if (isFirstAudioFrame) {
                        isFirstAudioFrame = false;
                        audioTimestamp = info.presentationTimeUs;
                        audioInfo.presentationTimeUs = 0;
                    } else {
                        audioInfo.presentationTimeUs -= audioTimestamp;
                    }

                    // Wraps q.buffer without copying; bufferLen bounds the bytes written.
                    ByteBuffer inputBuffer = ByteBuffer.wrap(q.buffer, 0, q.bufferLen);
                    muxer.writeSampleData(0, inputBuffer, audioInfo);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
