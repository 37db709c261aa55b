/*
 * Records camera video and microphone audio into one MP4 file. start reads the video-quality
 * preference and calls configure, which builds the video encoder, the shared audio encoder and one
 * of two muxers: the native MP4UploadMuxer or Android's MediaMuxer. start then starts a USB or
 * built-in camera capturer and audio capture, and both call back into this object.
 * onVideoCapturedData stamps each frame and hands it to the video encoder, whose output goes to
 * videoEncodeBlock, while onAudioEncodedData writes encoded audio straight to the muxer. Both
 * callbacks take syncObject and act only while state is 3, and stop sets state to 1 and releases
 * everything.
 */
package com.lorletra.proptt.upload.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.SurfaceView;

import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.proptt.upload.jni.MP4UploadMuxer;
import com.lorletra.propttsdk.utils.DLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoRecordManager implements AudioEncoder.AudioEncodeDelegate, VideoCapturer.VideoCaptureDelegate {
    private static final String TAG = "VideoRecordManager";
    /**
     * 1 means idle and 3 means recording; the data callbacks and setPreviewRotation test it.
     */
    private int state = 1;
    /**
     * Created on the first getInstance call and reused after that, keeping the context from that
     * first call.
     */
    private static VideoRecordManager instance = null;
    protected PTTPreferences preferences = null;
    /**
     * Serialises start, stop and the two data callbacks, so encoders and muxers are not torn down
     * while a frame is being handed over.
     */
    private Object syncObject = new Object();

    public static VideoRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoRecordManager(context);
        }
        return instance;
    }

    private int width = 1920;
    private int height = 1080;
    private int fileRotation = 90;
    private int previewRotation = 90;
    private float fps = 30;
    private int keyInterval = 5;
    /**
     * Video clock rate in ticks per second; onVideoCapturedData turns millisecond gaps into ticks
     * with videoSampleRate / 1000, which is 90 at this value.
     */
    private int videoSampleRate = 90000;
    private int videoBitRate = 1024 * 1024;
    private int channelCount = 1;
    private int audioSampleRate = 48000;
    private int audioBitRate = 128 * 1000;
    /**
     * Running video timestamp in videoSampleRate ticks, reset by start and stop.
     */
    private long videoTimestamp = 0;
    private long lastVideoCapturedTime = 0;
    /**
     * With the native muxer this is a running count of audio samples; with MediaMuxer it holds the
     * first audio frame's presentation time in microseconds, which is subtracted from later
     * frames.
     */
    private long audioTimestamp = 0;
    /**
     * Marks that the next MediaMuxer audio frame sets the audio time base; start sets it back to
     * true.
     */
    private boolean isFirstAudioFrame = true;
    private String videoCodecType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private String audioCodecType = MediaFormat.MIMETYPE_AUDIO_AAC;
    boolean bIsUVCCapturerAvailable = false;
    private MediaMuxer muxer = null;
    private MP4UploadMuxer mp4Muxer = null;
    private SurfaceView surfaceView = null;

    private VideoEncoder videoEncoder;

    /**
     * True selects MediaMuxer and false selects MP4UploadMuxer; each start call sets it before
     * configure reads it.
     */
    private boolean useAndroidMuxer;

    private Context context = null;

    private VideoRecordManager(Context context) {
        this.context = context;
        preferences = PTTPreferences.getInstance(context);
    }

    /**
     * null until testH265Encoder first runs, then caches its answer for the life of the singleton.
     */
    Boolean hasH265Encoder = null;

    /**
     * Creates an HEVC encoder once to learn whether the device has one and releases it at once;
     * the result is cached, and an exception leaves the cached answer false.
     */
    public boolean testH265Encoder() {
        if (hasH265Encoder == null) {
            hasH265Encoder = false;

            try {
                MediaCodec videoH265Encoder = MediaCodec.createEncoderByType("video/hevc");
                DLog.log(TAG, "testH265Encoder **************** videoH265Encoder=" + videoH265Encoder);

                if (videoH265Encoder != null) {
                    hasH265Encoder = true;
                    videoH265Encoder.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasH265Encoder;
    }

    /**
     * Picks HEVC only when the preference asks for it and an encoder exists, otherwise AVC. It
     * then starts the video and audio encoders and opens the chosen muxer. Any failure is
     * printed and the video encoder and muxers are released and left null, so start releases
     * the audio encoder reference and does not begin recording.
     */
    private void configure(String strAppHome) {
        if (PTTPreferences.getInstance(context).isUseH265() && testH265Encoder()) {
            videoCodecType = "video/hevc";
        } else {
            videoCodecType = "video/avc";
        }

        try {
            videoEncoder = VideoEncoder.createEncoder();
            videoEncoder.start(
                    videoCodecType, width, height, fps, videoSampleRate, keyInterval, videoBitRate);

            AudioEncoder.getInstance(context).createEncoder(audioCodecType, channelCount, audioSampleRate, audioBitRate);

            if (!useAndroidMuxer) {
                mp4Muxer = new MP4UploadMuxer();
                // The third argument is 1 for HEVC and 0 for AVC; a nonzero return from openFile
                // becomes an IOException, so the catch below does the cleanup.
                if (mp4Muxer.openFile(strAppHome, 2, videoCodecType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC) ? 1 : 0, width, height, fileRotation) != 0)
                    throw new IOException("Cannot open " + strAppHome);
            } else {
                muxer = new MediaMuxer(strAppHome, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                MediaFormat videoFormat = MediaFormat.createVideoFormat(videoCodecType, width, height);
                videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
                videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) fps);
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyInterval);
                videoFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, videoSampleRate);

                // Video is added first, so MediaMuxer gives video index 0 and audio index 1;
                // writeSampleData in both callbacks uses these fixed indexes.
                muxer.addTrack(videoFormat);

                MediaFormat audioFormat = MediaFormat.createAudioFormat(audioCodecType, audioSampleRate, 1);

                muxer.addTrack(audioFormat);
                muxer.setOrientationHint(fileRotation);

                try {
                    muxer.stop();
                } catch (IllegalStateException e) {

                }
                muxer.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (videoEncoder != null)
                    videoEncoder.stop();
                if (muxer != null)
                    muxer.release();
            } catch (Exception ignored) {
            }
            // start checks for this null to learn that configuration failed.
            videoEncoder = null;
            muxer = null;
            mp4Muxer = null;
        }
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setPreviewRotation(int rotation) {
        // Rotation is forwarded only while recording and with a preview surface set, to the
        // capturer that start chose.
        if (state == 3 && surfaceView != null) {
            if (bIsUVCCapturerAvailable) {
                UVCCapturer.getInstance(context).setPreviewRotation(rotation);
            } else {
                VideoCapturer.getInstance(context).setPreviewRotation(rotation);
            }
        }
    }

    /**
     * Sets bitrate and fps from the quality preference and stores the muxer choice and rotations,
     * then configures the encoders and muxer, resets the clocks and sets state to 3. When
     * AudioRecordAlreadyStarted is true, capture is left as it is and only the encoders and muxer
     * are new. Otherwise a USB or built-in camera and audio capture are started with this object
     * as their delegate. Returns false, with state unchanged, when configure failed.
     */
    public boolean start(boolean AudioRecordAlreadyStarted, boolean useAndroidMuxer, int fileRotation, int previewRotation, String strAppHome) {
        synchronized (syncObject) {
            // Setting Video quality
            if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_HIGH) {
                // High is 4 × 1024 × 1024 bit/s at 30 fps, medium is half that at 20 fps and low
                // is a quarter at 10 fps. Any other value keeps the previous call's bitrate and
                // fps, which are 1024 × 1024 bit/s and 30 fps at first.
                videoBitRate = 4 * 1024 * 1024;
                fps = 30;
            } else if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_MEDIUM) {
                videoBitRate = 2 * 1024 * 1024;
                fps = 20;
            } else if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_LOW) {
                videoBitRate = 1 * 1024 * 1024;
                fps = 10;
            }

            this.useAndroidMuxer = useAndroidMuxer;
            this.fileRotation = fileRotation;
            this.previewRotation = previewRotation;

            configure(strAppHome);
            if (videoEncoder == null) {
                // configure already took the audio encoder, so it is released before reporting
                // failure.
                AudioEncoder.getInstance(context).destroyEncoder();
                return false;
            }

            // With lastVideoCapturedTime at zero, the next captured frame gets timestamp 0.
            videoTimestamp = 0;
            lastVideoCapturedTime = 0;
            audioTimestamp = 0;
            isFirstAudioFrame = true;

            // Set only after configure succeeded, so the callbacks never see state 3 without a
            // video encoder.
            state = 3;

            if (!AudioRecordAlreadyStarted) {
                // The USB camera is used when a device is already chosen and the device list is
                // not empty. With no device chosen and a monitor that reports no permission, the
                // first listed device is chosen. Otherwise the built-in camera is used.
                bIsUVCCapturerAvailable = false;
                if (preferences.isUseUSBCamera()) {
                    if (UVCCapturer.getInstance(context).getUSBDevice() != null) {
                        if (UVCCapturer.getInstance(context).getDeviceList().size() > 0) {
                            if (UVCCapturer.getInstance(context).getUSBMonitor() == null || UVCCapturer.getInstance(context).getUSBMonitor().hasPermission(UVCCapturer.getInstance(context).getUSBDevice())) {
                                bIsUVCCapturerAvailable = true;
                                UVCCapturer.getInstance(context).usbPrepareSender();
                            } else {
                                bIsUVCCapturerAvailable = true;
                                UVCCapturer.getInstance(context).usbPrepareSender();
                            }
                        }
                    } else if (UVCCapturer.getInstance(context).getUSBMonitor() != null && !UVCCapturer.getInstance(context).getUSBMonitor().hasPermission(UVCCapturer.getInstance(context).getUSBDevice())) {
                        if (UVCCapturer.getInstance(context).getDeviceList().size() > 0) {
                            UVCCapturer.getInstance(context).setUSBDevice(UVCCapturer.getInstance(context).getDeviceList().get(0));
                            bIsUVCCapturerAvailable = true;
                            UVCCapturer.getInstance(context).usbPrepareSender();
                        }
                    }
                }

                if (bIsUVCCapturerAvailable) {
                    UVCCapturer.getInstance(context).startForVideoRecord(1, surfaceView, width, height, fps,
                            videoSampleRate, fileRotation, previewRotation, this);
                } else {
                    // 1 selects the front camera and 0 any other.
                    int cameraType = 0;
                    if (preferences.getVideoCameraType() == PTTPreferences.CameraType.FRONT_CAMERA) {
                        cameraType = 1;
                    }

                    VideoCapturer.getInstance(context).startForVideoRecord(cameraType, surfaceView, width, height, fps,
                            videoSampleRate, fileRotation, previewRotation, this);
                }

                // Audio capture delivers encoded frames to onAudioEncodedData.
                AudioEncoder.getInstance(context).startForVideoRecord(true, this);
            }
            return true;
        }
    }

    public void restartCamera(SurfaceView surfaceView) {
        // Keeps the new surface for later setPreviewRotation checks and restarts, on that surface,
        // the capturer chosen by the last start.
        this.surfaceView = surfaceView;
        if (bIsUVCCapturerAvailable) {
            UVCCapturer.getInstance(context).restartCamera(surfaceView);
        } else {
            VideoCapturer.getInstance(context).restartCamera(surfaceView);
        }
    }

    /**
     * state is cleared before the lock is taken, so callbacks that test it without the lock stop
     * writing at once. Capture and audio are torn down only when AudioRecordUsed is false, which
     * mirrors the flag in start; the audio encoder reference that configure took is always
     * released.
     */
    public void stop(boolean AudioRecordUsed) {
        state = 1;

        synchronized (syncObject) {
            try {
                videoTimestamp = 0;
                audioTimestamp = 0;

                if (!AudioRecordUsed) {
                    if (bIsUVCCapturerAvailable) {
                        UVCCapturer.getInstance(context).stopForVideoRecord();
                    } else {
                        VideoCapturer.getInstance(context).stopForVideoRecord();
                    }

                    AudioEncoder.getInstance(context).stopForVideoRecord();
                }
                AudioEncoder.getInstance(context).destroyEncoder();

                if (videoEncoder != null)
                    videoEncoder.stop();

                // configure opens only one of the two muxers, so at most one branch here runs.
                if (mp4Muxer != null) {
                    mp4Muxer.close();
                    mp4Muxer = null;
                } else if (muxer != null) {
                    muxer.stop();
                    muxer.release();
                    muxer = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onVideoCaptureError(int errorCode) {

    }

    @Override
    public void onVideoCaptureStarted() {

    }

    @Override
    public void onVideoCapturedData(QueueElement element) {
        // Drops frames quickly after stop without waiting for the lock.
        if (state == 1) return;

        synchronized (syncObject) {
            // Checked again under the lock because stop may have cleared state while this thread
            // waited.
            if (state == 1) return;

            // Timestamps come from wall-clock gaps between callbacks: frames 33 ms apart advance
            // videoTimestamp by 33 × 90 = 2970 ticks.
            long capturedAt = System.currentTimeMillis();
            if (lastVideoCapturedTime == 0)
                videoTimestamp = 0;
            else
                videoTimestamp += (capturedAt - lastVideoCapturedTime) * (videoSampleRate / 1000);
            element.timeStamp = videoTimestamp;

            // The encoded output goes to videoEncodeBlock, which writes it to whichever muxer is
            // open.
            videoEncoder.encode(element, videoEncodeBlock);

            // Saved after encoding, so the next gap is measured from this frame's arrival.
            lastVideoCapturedTime = capturedAt;
        }
    }

    @Override
    public void onJpegData(byte[] data) {

    }

    @Override
    public void onAudioEncodeStarted() {

    }

    @Override
    public void onAudioEncodedData(MediaCodec.BufferInfo bufferInfo, QueueElement outBufferData) {
        if (state == 1) return;

        synchronized (syncObject) {
            if (state == 1) return;

            if (mp4Muxer != null) {
                // Track 1 is audio; the native muxer takes the running sample count as an int
                // timestamp.
                mp4Muxer.writeAudioFrame(1, outBufferData.buffer, outBufferData.bufferLen, (int) audioTimestamp);
                // A two-byte buffer is written without moving the clock; other buffers advance it
                // by rawLen / 2, so a rawLen of 2048 adds 1024.
                if (outBufferData.bufferLen != 2) {
                    audioTimestamp = audioTimestamp + outBufferData.rawLen / 2;
                }
            } else if (muxer != null) {
                // A fresh BufferInfo lets the time be shifted without changing the encoder's own
                // object.
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                audioBufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);

                // The first frame sets the time base: a frame at 5,000,000 µs is written at 0, and
                // a later frame at 5,021,333 µs is written at 21,333.
                if (isFirstAudioFrame) {
                    isFirstAudioFrame = false;
                    audioBufferInfo.presentationTimeUs = 0;
                    audioTimestamp = bufferInfo.presentationTimeUs;
                } else {
                    audioBufferInfo.presentationTimeUs = audioBufferInfo.presentationTimeUs - audioTimestamp;
                }

                ByteBuffer bb = ByteBuffer.wrap(outBufferData.buffer, 0, outBufferData.bufferLen);
                muxer.writeSampleData(1, bb, audioBufferInfo);
            }
        }
    }

    @Override
    public void onAudioEncodeError(int errorCode) {

    }

    /**
     * Receives the encoder's output. For the native muxer it reads the NAL header byte after a
     * four-byte start code and passes 1 for key or parameter-set units and 2 for all others. For
     * MediaMuxer it writes to track 0 with the encoder's BufferInfo.
     */
    EncodeBlock videoEncodeBlock = new EncodeBlock() {
        @Override
        public void onEncoded(int result, MediaCodec.BufferInfo encodedInfo, QueueElement encodedData) {
            if (mp4Muxer != null) {
                if (videoCodecType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    // The HEVC NAL type is bits 1 to 6 of the first header byte; 19 and 20 are IDR
                    // pictures, and 32 to 34 are VPS, SPS and PPS.
                    int nu_type = (encodedData.buffer[4] >> 1) & 0x3f;
                    mp4Muxer.writeVideoFrame((nu_type == 19 || nu_type == 20  || nu_type == 32 || nu_type == 33 || nu_type == 34) ? 1 : 2, encodedData.buffer, encodedData.bufferLen, (int) encodedData.timeStamp);
                } else {
                    // The H.264 NAL type is the low five bits; 5 is an IDR slice, and 7 and 8 are
                    // SPS and PPS.
                    int nu_type = encodedData.buffer[4] & 0x1f;
                    mp4Muxer.writeVideoFrame((nu_type == 5 || nu_type == 7 || nu_type == 8) ? 1 : 2, encodedData.buffer, encodedData.bufferLen, (int) encodedData.timeStamp);
                }
            } else if (muxer != null) {
                ByteBuffer bb = ByteBuffer.wrap(encodedData.buffer, 0, encodedData.bufferLen);
                muxer.writeSampleData(0, bb, encodedInfo);
            }
        }
    };

}
