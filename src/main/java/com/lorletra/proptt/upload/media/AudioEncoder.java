/*
 * Shares one AAC MediaCodec encoder between a video-record consumer and an audio-record consumer.
 * createEncoder and destroyEncoder keep a reference count, so the codec is built by the first
 * caller and released by the last one. startForVideoRecord and startForAudioRecord register a
 * delegate, and they start AudioCapturer only when no other delegate is set; the stop methods stop
 * capture only once both delegates are gone. Captured PCM arrives in onAudioCapturedData and is
 * fed to the codec by encode, using a sample-count clock. Each encoded packet then passes through
 * audioEncodeBlock to whichever delegates are set, and the first packet is replayed to each
 * delegate before its first live packet.
 */
package com.lorletra.proptt.upload.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.propttsdk.utils.DLog;

import java.nio.ByteBuffer;

public class AudioEncoder implements AudioCapturer.AudioCaptureDelegate {
    private static final String TAG = "AudioEncoder";

    public static final String ENCODER_TYPE_AAC = "audio/mp4a-latm";

    /**
     * Single shared instance; the context given on the first getInstance call is kept for every
     * later call.
     */
    private static AudioEncoder instance = null;
    private Context context = null;
    /**
     * Number of createEncoder calls not yet matched by destroyEncoder; 0 means no codec has been
     * built.
     */
    private int refCount = 0;
    private String audioCodecType = ENCODER_TYPE_AAC;

    private MediaCodec encoder = null;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;

    private BufferInfo info = new BufferInfo();

    /**
     * Running count of PCM samples queued to the codec, from which input presentation times are
     * derived; createEncoder resets it.
     */
    private long timeStamp = 0;

    private int audioSampleRate = 48000;

    boolean isRunning = false;
    private Object syncObject = new Object();

    private AudioEncodeDelegate delgateVideoRecord = null;
    private AudioEncodeDelegate delgateAudioRecord = null;

    /**
     * The first encoded packet and a copy of its info, kept so that a delegate registering later
     * still receives this packet first.
     */
    private QueueElement firstQ = null;
    private BufferInfo firstInfo = null;

    /**
     * Reset by the matching startFor call and set once that delegate has been given firstQ.
     */
    private boolean sentFirstQToVideoRecord = false;
    private boolean sentFirstQToAudioRecord = false;

    private AudioEncoder(Context context) {
        this.context = context;
    }

    public static AudioEncoder getInstance(Context context) {
        if (instance == null) {
            instance = new AudioEncoder(context);
        }
        return instance;
    }


    public void createEncoder(String audioCodecType,
                              final int channelCount, final int sampleRate, final int bitrate) {
        if (refCount >= 1) {
            // 이미 초기화 완료시 Encoder 는 한번만 생성
            refCount++;
            return;
        }

        this.audioCodecType = audioCodecType;

        try {
            timeStamp = 0;
            firstQ = null;
            firstInfo = null;

            audioSampleRate = sampleRate;

            encoder = MediaCodec.createEncoderByType(audioCodecType);

            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, audioCodecType);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            inputBuffers = encoder.getInputBuffers();
            outputBuffers = encoder.getOutputBuffers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        refCount = 1;

    }

    // The encoder is released only when the last user destroys it
    public void destroyEncoder() {
        refCount--;
        if (refCount >= 1)
            return;

        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            encoder = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void startForVideoRecord(boolean singleMode,
                                    AudioEncodeDelegate delgateVideoRecord) {

        boolean bStartEncode = false;
        synchronized (syncObject) {
            this.delgateVideoRecord = delgateVideoRecord;
            // Capture starts only if no audio-record delegate exists, because otherwise it is
            // already running for that consumer.
            bStartEncode = delgateAudioRecord == null;

            sentFirstQToVideoRecord = false;
        }
        if (bStartEncode)
            start(singleMode);
    }

    public void startForAudioRecord(boolean singleMode,
                                    AudioEncodeDelegate delgateAudioRecord) {

        boolean bStartEncode = false;
        synchronized (syncObject) {
            this.delgateAudioRecord = delgateAudioRecord;
            bStartEncode = delgateVideoRecord == null;

            sentFirstQToAudioRecord = false;
        }
        if (bStartEncode)
            start(singleMode);
    }


    public void stopForVideoRecord() {
        boolean bStopEncode = false;
        synchronized (syncObject) {
            this.delgateVideoRecord = null;
            // Capture stops only when the audio-record consumer is also gone.
            bStopEncode = delgateAudioRecord == null;
        }
        if (bStopEncode)
            stop();
    }

    public void stopForAudioRecord() {
        boolean bStopEncode = false;
        synchronized (syncObject) {
            this.delgateAudioRecord = null;
            bStopEncode = delgateVideoRecord == null;
        }
        DLog.log(TAG, "stopForAudioRecord **************** bStopEncode=" + bStopEncode);
        if (bStopEncode)
            stop();
    }

    private synchronized void start(boolean singleMode) {
        isRunning = true;
        // Registers this object with AudioCapturer, so captured PCM reaches onAudioCapturedData.
        AudioCapturer.getInstance(context).startForAudioEncode(true, this);
    }

    private synchronized int stop() {
        AudioCapturer.getInstance(context).stopForAudioEncode();
        isRunning = false;

        DLog.log(TAG, "AudioEncoder stop end");
        return 0;
    }


    @Override
    public void onAudioCaptureStarted() {

    }

    @Override
    public void onAudioCapturedData(QueueElement q) {
        synchronized (syncObject) {

            // Buffers that arrive after stop are dropped. encode takes this object's monitor while
            // syncObject is still held.
            if (isRunning)
                encode(q, audioEncodeBlock);
        }
    }

    @Override
    public void onAudioCaptureError(int errCode) {

    }

    private int getAvailableInputIdx() {
        // Waits up to 60000 µs for a free input slot; a negative result means no slot freed in
        // time.
        return (encoder != null) ? encoder.dequeueInputBuffer(60000) : -1;
    }


    public interface AudioEncodeDelegate {
        void onAudioEncodeStarted();

        void onAudioEncodeError(int errCode);

        void onAudioEncodedData(BufferInfo info, QueueElement q);
    }

    public synchronized int encode(QueueElement q, EncodeBlock encodeBlock) {
        try {
            if (encoder == null)
                return -1;

            int inputBufferIndex = getAvailableInputIdx();
            // If no slot frees in time, this PCM buffer is dropped and timeStamp does not advance.
            if (inputBufferIndex >= 0 && q.buffer != null) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.position(0);

                int len = q.buffer.length;
                inputBuffer.put(q.buffer, 0, len);

                // Microseconds from the samples queued so far, e.g. 24000 samples at 48000 Hz give
                // 0.5 × 1000000 = 500000.
                long pts = (long) (((float) (timeStamp) / (float) (audioSampleRate)) * 1000000.0f);
                encoder.queueInputBuffer(inputBufferIndex, 0, len, pts, 0);
                // Two bytes per sample of 16-bit mono PCM. The clock advances on every queued
                // input.
                timeStamp += q.bufferLen / 2; // sample num
            }

            // A timeout of 0 polls without waiting, so each call drains at most one encoded
            // packet, which may come from earlier input.
            int outputBufferIndex = encoder.dequeueOutputBuffer(info, 0);
            if (outputBufferIndex >= 0) {
                ByteBuffer encodedData = outputBuffers[outputBufferIndex];

                byte[] outData = new byte[info.size];
                encodedData.get(outData, 0, info.size);
                encodedData.clear();
                encodedData.position(0);
                encoder.releaseOutputBuffer(outputBufferIndex, false);

                QueueElement qe = new QueueElement();

                qe.buffer = outData;
                qe.bufferLen = info.size;
                // rawLen carries the byte size of the PCM buffer passed to this call;
                // AudioRecordManager advances its sample clock from it.
                qe.rawLen = q.bufferLen;
                // Converts the time back to a sample count, e.g. 20000 µs at 48000 Hz gives 960.
                qe.timeStamp = info.presentationTimeUs * audioSampleRate / 1000000L;

                encodeBlock.onEncoded(0, info, qe);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                DLog.log(TAG, "encoder outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
                // The cached buffer arrays must be fetched again after this signal, or later
                // indices would address the old arrays.
                outputBuffers = encoder.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                DLog.log(TAG, "encoder outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : " + encoder.getOutputFormat());
                inputBuffers = encoder.getInputBuffers();
                outputBuffers = encoder.getOutputBuffers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns 0 even when the codec threw or produced nothing; only a missing codec returns
        // -1.
        return 0;
    }

    EncodeBlock audioEncodeBlock = new EncodeBlock() {
        @Override
        public void onEncoded(int encoderType, BufferInfo info, QueueElement qe) {
            if (firstQ == null) {
                firstQ = qe;

                firstInfo = new BufferInfo();
                firstInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            }

            AudioEncodeDelegate dv;
            AudioEncodeDelegate da;
            // Delegates are copied under the lock so that a concurrent stop call cannot clear them
            // between the null check and the call.
            synchronized (syncObject) {
                dv = delgateVideoRecord;
                da = delgateAudioRecord;
            }

            if (dv != null) {
                if (!sentFirstQToVideoRecord) {
                    if (firstQ != qe) {     // 첫번째 Q,Info가 아닌 경우, 비디오레코딩 쪽에 보내기 전에, 첫번째 Q를 비디오로 보냄
                        // firstInfo is updated in place with the current packet's time, so the
                        // replayed packet and the live one share a timestamp.
                        firstInfo.presentationTimeUs = info.presentationTimeUs;
                        dv.onAudioEncodedData(firstInfo, firstQ);
                    }
                    sentFirstQToVideoRecord = true;
                }

                dv.onAudioEncodedData(info, qe);
            }

            if (da != null) {
                if (!sentFirstQToAudioRecord) {
                    if (firstQ != qe) {     // 첫번째 Q,Info가 아닌 경우, 오디오레코딩 쪽에 보내기 전에, 첫번째 Q를 오디오로 보냄
                        firstInfo.presentationTimeUs = info.presentationTimeUs;
                        da.onAudioEncodedData(firstInfo, firstQ);
                    }
                    sentFirstQToAudioRecord = true;
                }

                da.onAudioEncodedData(info, qe);
            }
        }
    };


}
