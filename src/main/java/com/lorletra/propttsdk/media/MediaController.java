/*
 * Acts as the process-wide hub between the push-to-talk core and Android's microphone, camera,
 * codec and playback layers. Captured PCM from the audio capturer goes either into the VOX
 * detector or straight to the delegate, and encodeAudioPTT/encodeVideoPTT run frames through
 * whichever encoder is attached to the capturer, reporting results through EncodeCallback.
 * Incoming packets are routed to AudioPlayer/VideoPlayer objects kept in SparseArrays keyed by
 * channelID*10+userID, while share players are keyed by a plain id. Camera capture that is
 * requested before a preview surface exists is deferred and started later from the SurfaceHolder
 * callbacks. A delegate must be set before capture or playback begins, because the callbacks call
 * it directly.
 */
package com.lorletra.propttsdk.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecBase;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.dsp.AudioTransforms;
import com.lorletra.propttsdk.media.dsp.DcOffsetDetector;
import com.lorletra.propttsdk.media.player.AudioPlayer;
import com.lorletra.propttsdk.media.player.OnAudioPlayDelegate;
import com.lorletra.propttsdk.media.player.VideoPlayer;
import com.lorletra.propttsdk.media.tools.VoxDetector;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import com.lorletra.propttsdk.core.PTTController;
import app.audio.AudioCapturer;
import app.audio.VideoCapturer;
import app.audio2.AudioRenderer;
import app.audio2.VideoPlayListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaController
        implements VoxDetector.VoxListener, AudioCapturer.AudioCaptureListener, VideoCapturer.CapturerListener,
        OnAudioPlayDelegate, VideoPlayListener
{
    /**
     * Created lazily by getInstance(Context); getInstance() with no argument returns null until
     * that has happened once.
     */
    private static MediaController instance = null;
    private Context context;
    /**
     * Shared capturer singletons obtained in the constructor, with this object registered as their
     * listener so captured data and errors come back here.
     */
    private AudioCapturer audioCapturer;
    private VideoCapturer videoCapturer;
    /**
     * Six audio encoders are built and configured once in the constructor, and startAudioCapturer
     * attaches exactly one of them to the audio capturer based on the media profile bits.
     */
    private CodecEncoder narrowbandAudioEncoder;
    private CodecEncoder widebandAudioEncoder;
    private CodecEncoder wideband16kAudioEncoder;
    private CodecEncoder superWidebandAudioEncoder;
    private CodecEncoder fullbandAudioEncoder;
    private CodecEncoder lowRateAudioEncoder;
    /**
     * AudioRenderer singleton that is told just before audio capture starts and just after it
     * stops.
     */
    private AudioRenderer audioFocusHelper;
    private TelephonyManager telephonyManager;

    private MediaControllerDelegate delegate;
    /**
     * Last profile id handed to any start method; audio and video starts overwrite each other, and
     * startVideoPlayer reads it back right after setting it to choose a decoder.
     */
    private int mediaProfile ;
    /**
     * Optional extra surface set by the two-argument setPreview; encoded frames of type 4128 are
     * decoded and drawn onto it while the capturer is in preview mode 1.
     */
    private SurfaceView secondPreviewSurface;
    private SurfaceView previewSurface;
    /**
     * Set when startVideoCapturer finds no usable preview surface; previewCallback.surfaceChanged
     * clears it and starts the capture that was deferred.
     */
    private boolean previewStartPending = false;
    private SurfaceView sharePreviewSurface;
    /**
     * Same deferral flag for the share preview, consumed by sharePreviewCallback.surfaceChanged.
     */
    private boolean sharePreviewStartPending = false;
    /**
     * Passed to getDegree when the PTT preview starts, where it only selects the model-specific
     * rotation adjustments.
     */
    private boolean frontCameraFlip = false;
    /**
     * Percentage added on top of unit gain; a value of 50 gives the capturer a gain of 50/100 +
     * 1.0 = 1.5.
     */
    private int micAmplifier;

    /**
     * Key scheme for the player maps is channelID*10+userID, so channel 3 user 1 lands at key 31;
     * keys stay distinct only while userID stays within 0..9.
     */
    private Set activeChannels = new HashSet();
    private SparseArray audioPlayers = new SparseArray();
    /**
     * Monotonic id handed to players that stop with a delay; each stopAudioPlayer call that finds
     * a player increments it first, so ids start at 1.
     */
    private int delayedStopCounter = 0;
    /**
     * Players still draining after stopAudioPlayer, keyed by their delayed-stop id;
     * onAudioDelayedStop stops and removes them.
     */
    private SparseArray delayedAudioPlayers = new SparseArray();
    private SparseArray videoPlayers = new SparseArray();
    /**
     * Share players are keyed by the share id itself rather than the channel*10+user scheme.
     */
    private SparseArray videoSharePlayers = new SparseArray();
    /**
     * Views remembered per share id so that a share player created later can pick up its view in
     * startVideoSharePlayer.
     */
    private SparseArray videoShareViews = new SparseArray();
    /**
     * Views keyed by channel id only; the matching player is looked up at key channelID*10, which
     * is the user-0 player.
     */
    private SparseArray playViews = new SparseArray();
    private AudioManager audioManager;

    private String pttCameraName = "CAMERA_FACING_FRONT";
    private String videoCameraName = "CAMERA_FACING_BACK";
    /**
     * Holds a Camera facing constant; the setters map "CAMERA_FACING_BACK" to 0 and other names to
     * 1, which line up with Camera.CameraInfo.CAMERA_FACING_BACK and CAMERA_FACING_FRONT.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    int micType = 10;
    /**
     * 10 is the default; 20 makes getPlayVolume read the music stream while the speaker is on, and
     * any value other than 10 lets startAudioPlayerForCapturer skip creating a loopback player
     * when the speaker is on without SCO.
     */
    int playMode = 10;
    private boolean voxEnabled = false;
    private boolean hdAudioEnabled = false;
    private boolean inputDenoiserEnabled = false;
    private boolean outputDenoiserEnabled = false;
    private boolean inputLPFEnabled = false;
    private boolean outputLPFEnabled = false;
    private boolean sendAudioEnabled = true;
    private int inputLPFCutoff = 1000;
    private int outputLPFCutoff = 1000;
    private boolean micToSpeakerEnabled = false;

    private boolean useByteBitrateForShare = false;
    private boolean useH265ForShare = false;

    private VoxDetector voxController = new VoxDetector();
    private boolean speakerOn = true;
    /**
     * Channels whose video may be played; playPTT drops video packets for any channel not in this
     * set.
     */
    private Set foregroundChannels = new HashSet();
    /**
     * Remembered mute state so players created later by startAudioPlayer start muted for these
     * channels.
     */
    private Set mutedChannels = new HashSet();
    /**
     * Consulted only in encodeAudioPTT, and only while VBR is enabled, to decide whether a frame
     * carries speech or is replaced by silence.
     */
    private DcOffsetDetector voiceDetector = new DcOffsetDetector();
    private int subChannelId;

    /**
     * The VOX player lives at key -1000*10+0 = -10000 in audioPlayers.
     */
    private int voxChannelId = -1000;
    /**
     * 131089 is 0x20011: the 0xf0000 bits give 131072, which selects a 16000 Hz decoder, and the
     * low nibble gives 1, which selects decoder type 17.
     */
    private int voxMediaProfile = 131089;

    /**
     * True between surfaceCreated and surfaceDestroyed of the share preview surface;
     * startVideoSharePreview starts capture immediately only while it is true.
     */
    private boolean shareSurfaceReady = false;

    /**
     * Kept within 0..100 by setPlayAmplification.
     */
    private int playAmplification = 0;

    private boolean vbrEnabled = false;
    /**
     * Two-byte frame sent in place of encoded audio when VBR finds no speech.
     */
    private byte[] silentBuffer = new byte[2];

    private IVideoShareManager videoShareManager = null;

    boolean speakerOnAtStart = true;

    /*입력 증폭기 값 수신*/
    public void setMicAmplifier(int micAmplifier)
    {
        // Stored even when no capturer exists; startAudioCapturer reapplies it, so the value
        // survives until the next capture start.
        this.micAmplifier = micAmplifier;

        if (null != audioCapturer)
            audioCapturer.setGain(micAmplifier / 100.f + 1.0f);
    }
    /*입력 증폭기 값 송신*/
    public int getMicAmplifier()
    {
        return this.micAmplifier;
    }

    public int getPlayAmplification()
    {
        return this.playAmplification;
    }
    /*입력 증폭기 end*/

    public MediaController(Context context)
    {
        this.context = context;

        // Listeners are registered before any encoder is built, so capture callbacks can reach
        // this object as soon as it exists.
        audioCapturer = AudioCapturer.getInstance(context);
        audioCapturer.setListener(this);

        videoCapturer = VideoCapturer.getInstance(context);
        videoCapturer.setListener(this);

        audioFocusHelper = AudioRenderer.getInstance(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);


        // The low-rate encoder type 20 pairs with decoder type 20, which the players choose when
        // the profile's low nibble is 4.
        lowRateAudioEncoder = CodecEncoder.createEncoder(20);
        AudioConfig audioConfig = new AudioConfig();
        audioConfig.setChannelCount(1);
        audioConfig.setSampleRate(8000);
        audioConfig.setBps(2048);
        lowRateAudioEncoder.configureAudio(audioConfig);

        // Narrowband and wideband both use encoder type 17 and differ only in sample rate and bit
        // budget.
        narrowbandAudioEncoder = CodecEncoder.createEncoder(17);
        audioConfig = new AudioConfig();
        audioConfig.setChannelCount(1);
        audioConfig.setSampleRate(8000);
        audioConfig.setBps(8192);
        narrowbandAudioEncoder.configureAudio(audioConfig);

        widebandAudioEncoder = CodecEncoder.createEncoder(17);
        audioConfig = new AudioConfig();
        audioConfig.setChannelCount(1);
        audioConfig.setSampleRate(16000);
        audioConfig.setBps(16384);
        widebandAudioEncoder.configureAudio(audioConfig);

        // Type 18 encoders cover 16000, 24000 and 48000 Hz; startAudioCapturer picks the 16000 Hz
        // one only when the profile's codec nibble is 2.
        wideband16kAudioEncoder = CodecEncoder.createEncoder(18);
        audioConfig = new AudioConfig();
        audioConfig.setChannelCount(1);
        audioConfig.setSampleRate(16000);
        audioConfig.setBps(32768);
        wideband16kAudioEncoder.configureAudio(audioConfig);

        superWidebandAudioEncoder = CodecEncoder.createEncoder(18);
        audioConfig = new AudioConfig();
        audioConfig.setChannelCount(1);
        audioConfig.setSampleRate(24000);
        audioConfig.setBps(49152);
        superWidebandAudioEncoder.configureAudio(audioConfig);

        fullbandAudioEncoder = CodecEncoder.createEncoder(18);
        audioConfig = new AudioConfig();
        audioConfig.setChannelCount(1);
        audioConfig.setSampleRate(48000);
        audioConfig.setBps(98304);
        fullbandAudioEncoder.configureAudio(audioConfig);

        silentBuffer[0] = 0;
        silentBuffer[1] = 0;

        // The VOX detector reports lock/unlock and locked voice frames back to this object.
        voxController.setListener(this);
    }

    /**
     * Stops video and audio capture, then every live audio player, every draining delayed player
     * and every PTT video player; the maps keep their entries, so later lookups still return the
     * stopped objects.
     */
    public void clear()
    {
        if (videoCapturer.isCapturing())
        {
            videoCapturer.stopCapture(false);
        }

        if (audioCapturer.isCapturing())
        {
            audioCapturer.stopCapture(false);
        }

        for (int i = 0; i < audioPlayers.size(); ++i)
        {
            AudioPlayer audioPlayer = (AudioPlayer) audioPlayers.valueAt(i);
            audioPlayer.stop();
        }

        for (int i = 0; i < delayedAudioPlayers.size(); ++i)
        {
            AudioPlayer audioPlayer = (AudioPlayer) delayedAudioPlayers.valueAt(i);
            audioPlayer.stop();
        }

        for (int i = 0; i < videoPlayers.size(); ++i)
        {
            VideoPlayer videoPlayer = (VideoPlayer) videoPlayers.valueAt(i);
            videoPlayer.stop(true);
        }
    }

    public boolean addVideoEncoderToCapturer(int videoCodecType, VideoConfig vc)
    {
        CodecEncoder encoder = null;
        // 61440 is 0xf000, so a type of 0x2010 masks to 0x2000 = 8192 and gets encoder 8224; every
        // other value, including 12288, falls through to encoder 12320.
        int videoCodec = videoCodecType & 61440;
        if (videoCodec == 8192)
        {
            encoder = CodecEncoder.createEncoder(8224);
        }
        else
        {
            encoder = CodecEncoder.createEncoder(12320);
        }
        DLog.log("MediaController","H264NativeEncoder addVideoEncoderToCapturer getWidth : " + vc.getWidth() + ", getHeight : " + vc.getHeight());
        if (encoder != null)
        {
            if (videoCapturer != null)
            {
                // The capturer's preview format is copied into the config before configureVideo so
                // the encoder expects the frames the camera actually delivers.
                vc.setPreviewFormat(videoCapturer.getPreviewFormat());
                videoCapturer.setEncoder(encoder);
            }
            encoder.configureVideo(vc);
        }

        // Returns true whether or not an encoder was created or attached.
        return true;
    }

    /**
     * Encodes one PCM frame with the codec currently attached to the audio capturer; results
     * arrive later through audioEncodeCallback rather than through the return value, which is
     * always 0.
     */
    public int encodeAudioPTT(QueueElement qe)
    {
        if (null != this.audioCapturer)
        {
            CodecEncoder audioCoder = this.audioCapturer.getCodec();
            if (null != audioCoder)
            {
                if (this.vbrEnabled)
                {
                    // A positive DC-offset result counts as speech; a result of 0 or below sends
                    // the frame down the silence path.
                    boolean hasSpeech = voiceDetector.detectDcOffset(qe.buffer, qe.bufferLen)>0;
                    if (hasSpeech)
                    {
                        audioCoder.encode2(qe, audioEncodeCallback);
                    } else
                    {
                        // The caller's QueueElement is modified in place, and the silent frame
                        // goes straight to the delegate without passing through the encoder.
                        qe.buffer = silentBuffer;
                        qe.bufferLen = 2;
                        // The reported type copies the encoder type: 20 for the low-rate encoder
                        // and 17 for every other one, including the type 18 encoders.
                        if (audioCoder == this.lowRateAudioEncoder)
                        {
                            this.delegate.onEncodedData(20, qe);
                        } else
                        {
                            this.delegate.onEncodedData(17, qe);
                        }
                    }
                }
                else
                {
                    audioCoder.encode2(qe, audioEncodeCallback);
                }
            }
        }

        return 0;
    }

    /**
     * Passes a frame to the encoder attached to the video capturer; when no encoder is attached
     * the frame is dropped silently.
     */
    public int encodeVideoPTT(QueueElement qe)
    {
        if (null != videoCapturer)
        {
            CodecEncoder videoEncoder = videoCapturer.getEncoder();

            if (null != videoEncoder)
            {
                videoEncoder.encode2(qe, videoEncodeCallback);
            }
        }

        return 0;
    }

    public String getCameraList()
    {
        return videoCapturer.getSupportedFacings();
    }

    public String getCurrentPTTCameraName()
    {
        return pttCameraName;
    }

    public String getCurrentVideoCameraName()
    {
        return videoCameraName;
    }

    /**
     * Computes the rotation for the camera picked by cameraFacing; front only switches the
     * model-specific offsets. With videoConfig set, ROTATION_90 and an unrotated view give 90+90 =
     * 180, and a back camera with orientation 90 then yields (90-180+360)%360 = 270.
     */
    public int getDegree(boolean front)
    {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();

        int degree = 0;
        if (videoConfig != null)
        {
            if (previewSurface != null)
            {
                // The view's own rotation is added in quarter turns, and the double modulo keeps
                // the index in 0..3 even when that rotation is negative, for example (1 + -2) →
                // ((-1%4)+4)%4 = 3.
                rotation = ((rotation + (int) (previewSurface.getRotation() / 90)) % 4 + 4) % 4;
            }
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    degree = 0;
                    break;
                case Surface.ROTATION_90:
                    degree = 90;
                    break;
                case Surface.ROTATION_180:
                    degree = 180;
                    break;
                case Surface.ROTATION_270:
                    degree = 270;
                    break;
            }
            // Share capture adds a further quarter turn, so ROTATION_270 becomes 360, which the
            // check below folds back to 0.
            degree += 90;
        }
        else
        {
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    degree = 0;
                    break;
                case Surface.ROTATION_90:
                    degree = 90;
                    break;
                case Surface.ROTATION_180:
                    degree = 180;
                    break;
                case Surface.ROTATION_270:
                    degree = 270;
                    break;
            }
        }

        if (degree == 360)
        {
            degree = 0;
        }

        // Fixed offsets for particular device models; the first applies whichever camera is used,
        // the other two only when front is true.
        if (Build.MODEL.startsWith("PNC380"))
        {
            degree += 90;
        }
        else if (front && Build.MODEL.equals("TELO_M5"))
        {
            degree += -90;
        }
        else if (front && Build.MODEL.equals("Smart Safety Jacket"))
        {
            degree += 180;
        }

        // One subtraction is enough, because degree is at most 270+180 = 450 at this point.
        if (degree >= 360)
        {
            degree += -360;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // When the lookup for the chosen facing throws, the opposite facing is tried; if that
            // fails too, info keeps its default zero facing and orientation and is handled as a
            // back camera.
            Camera.getCameraInfo(cameraFacing, info);
        }
        catch(Exception e){
            try {
                DLog.log("MediaController","MediaController getDegree Camera.getCameraInfo22 : " + cameraFacing);
                Camera.getCameraInfo(cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT, info);
            }
            catch(Exception ex){

            }
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { //Make Mirror image
            // Front cameras are mirrored, so the angle is negated: orientation 270 with degree 180
            // gives (360 - 450%360)%360 = 270.
            degree = (360 - (info.orientation + degree) % 360) % 360;
        } else {  // back-facing
            degree = (info.orientation - degree + 360) % 360;
        }

        return degree;
    }

    public boolean getHDAudioEnabled()
    {
        return hdAudioEnabled;
    }

    public boolean getInputDenoiserEnabled()
    {
        return inputDenoiserEnabled;
    }

    public int getInputLPFCutoff()
    {
        return inputLPFCutoff;
    }

    public boolean getInputLPFEnabled()
    {
        return inputLPFEnabled;
    }

    public boolean getMicToSpeakerEnabled()
    {
        return micToSpeakerEnabled;
    }

    public int getMicType()
    {
        return micType;
    }

    public boolean getOutputDenoiserEnabled()
    {
        return outputDenoiserEnabled;
    }

    public int getOutputLPFCutoff()
    {
        return outputLPFCutoff;
    }

    public boolean getOutputLPFEnabled()
    {
        return outputLPFEnabled;
    }

    public int getPlayMode()
    {
        return playMode;
    }

    public int getPlayVolume()
    {
        // The voice-call stream is read unless play mode is 20 with the speaker on, which reads
        // the music stream; the result is the system's volume index for that stream.
        int type = AudioManager.STREAM_VOICE_CALL;
        if (playMode == 20)
        {
            if (speakerOn)
            {
                type = AudioManager.STREAM_MUSIC;
            }
        }

        return audioManager.getStreamVolume(type);
    }

    public int getVideoOrientation(int degree)
    {
        // On one device model the orientation is turned by a quarter turn, in opposite directions
        // for front and back cameras.
        if (Build.MODEL.equals("Smart Safety Jacket"))
        {
            degree = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (degree - 90) : (degree + 90);
        }
        return degree;
    }

    public IVideoShareManager getVideoShareManager()
    {
        // Returns the manager held by the capturer, not the videoShareManager field.
        return videoCapturer.getShareManager();
    }

    public boolean getVoxEnabled()
    {
        return voxEnabled;
    }

    public int getVoxSensitivity()
    {
        return voxController.getMargin();
    }

    public boolean isEnableSendAudio()
    {
        return sendAudioEnabled;
    }

    public boolean isScoOn()
    {
        // SCO state comes from the PTTController singleton, not from this class's AudioManager.
        return PTTController.getInstance().isScoOn();
    }

    public boolean isSetSpeakerOn()
    {
        return speakerOn;
    }

    public boolean isUseByteBitrateForVideoShare()
    {
        return useByteBitrateForShare;
    }

    public int getMaxZoom()
    {
        return 0;
    }

    @Override
    public void onAudioCaptureError(int errorCode)
    {
        DLog.log("MediaController", "onAudioCaptureError errorCode : " + errorCode);

        int sdkErrorCode;
        // Capturer codes -1 and -2 are both reported to the delegate as 10000; any other code
        // passes through unchanged.
        if (errorCode == -1 || errorCode == -2)
        {
            sdkErrorCode = 10000;
        }
        else
        {
            sdkErrorCode = errorCode;
        }

        delegate.onCapturerError(sdkErrorCode, "Cannot capture buffer from Mic.");
    }

    EncodeCallback audioEncodeCallback = new EncodeCallback()
    {
        @Override
        public void onEncoded(int encodedType, QueueElement encodedData)
        {
            delegate.onEncodedData(encodedType, encodedData);
        }
    };

    @Override
    public void onAudioCapturedData(QueueElement encodedData)
    {
        // The element's data field carries a Boolean flag: true sends the PCM through the VOX
        // detector, with the timestamp cut down to int, and false hands it straight to the
        // delegate as send data.
        if((Boolean) encodedData.data) {
            voxController.processAudio(encodedData.buffer, encodedData.bufferLen, (int) encodedData.timeStamp, 0L);
        }else
        {
            delegate.onAudioSendData(encodedData);
        }
    }

    @Override
    public void onAudioDelayedStop(int id)
    {
        // The id is the delayed-stop counter value assigned in stopAudioPlayer, not a channel key.
        AudioPlayer audioPlayer = (AudioPlayer) delayedAudioPlayers.get(id);
        if (audioPlayer != null)
        {
            audioPlayer.stop();
            // Removing the entry lets clear and the volume and amplification loops skip a player
            // that has finished.
            delayedAudioPlayers.remove(id);
        }
    }

    public void onAudioEncodedData(int encodedType, QueueElement encodedData)
    {
        delegate.onEncodedData(encodedType, encodedData);

    }

    @Override
    public void onAudioPlayed(int id, int channelType, QueueElement decodedData)
    {
        delegate.onPlayedData(id, channelType, decodedData);
    }

    public void OnAfterAudioCaptureStopped()
    {
        // Capture start and stop notifications are forwarded so AudioRenderer can adjust its
        // output around recording.
        this.audioFocusHelper.onAfterCaptureStopped();
    }

    public void OnBeforeAudioCaptureStarted()
    {
        this.audioFocusHelper.onBeforeCaptureStarted();
    }

    public void onAudioCaptureStarted() {

    }

    public void onCameraResolutionChanged(int width, int height) {

    }

    EncodeCallback videoEncodeCallback = new EncodeCallback()
    {
        @Override
        public void onEncoded(int encodedType, QueueElement encodedData)
        {
            // MJPEG frames are also drawn on the second preview surface
            if (videoCapturer.getPreviewMode() == 1 && encodedType == 4128 && secondPreviewSurface != null)
            {
                SurfaceHolder holder = secondPreviewSurface.getHolder();
                if (holder != null)
                {
                    Canvas c = null;
                    try
                    {
                        // lockCanvas may return null while the surface is not ready, in which case
                        // the frame is not drawn but is still forwarded below.
                        c = holder.lockCanvas();

                        if (c != null)
                        {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(encodedData.buffer, 0,
                                    encodedData.bufferLen);
                            if (bitmap != null)
                            {
                                // The decoded bitmap is stretched to the canvas size and the
                                // unscaled source is recycled once it has been drawn.
                                Bitmap bm = Bitmap.createScaledBitmap(bitmap, c.getWidth(), c.getHeight(), true);
                                c.drawBitmap(bm, 0, 0, null);
                                bitmap.recycle();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    } finally
                    {
                        if (c != null)
                        {
                            // The canvas is posted only when it was actually locked, including
                            // after an exception while decoding or drawing.
                            holder.unlockCanvasAndPost(c);
                        }
                    }
                }
            }
            // Every encoded frame reaches the delegate, drawn or not, because drawing errors are
            // caught above.
            delegate.onEncodedData(encodedType, encodedData);
        }
    };

    @Override
    public void onVideoCapturedData(QueueElement encodedData)
    {
        delegate.onVideoCapturedData2(encodedData);
    }

    @Override
    public void onVideoCapturerError(int errorCode, String err)
    {
        delegate.onCapturerError(errorCode, err);
    }

    @Override
    public void onVideoEncodedData(int encodedType, QueueElement encodedData)
    {
        delegate.onEncodedData(encodedType, encodedData);
    }

    @Override
    public void onVideoError(int id, int errorCode)
    {
        DLog.log("MediaController", "onVideoError channelID : " + id + " errorCode : " + errorCode);

        switch (errorCode)
        {
            // On -10 the share player's decoder is rebuilt with the same codec, and the saved
            // codec info is fed back as a dataType 1 packet tagged with the current subChannelId
            // so decoding can resume.
            case -10:
                VideoPlayer player = (VideoPlayer) videoSharePlayers.get(id);
                MCDecoder decoder = player.getVideoDecoder();
                int codec = decoder.codec;
                byte[] codecInfo = decoder.getCodecInfo();
                // The player is detached from the decoder before it is released, so it never holds
                // a released decoder.
                player.setVideoDecoder(null);
                MCDecoder.releaseDecoder(decoder);
                player.setVideoDecoder(MCDecoder.createDecoder(codec, true));
                player.play(id, new QueueElement(codecInfo, codecInfo.length, 1, 0L, null, subChannelId));
                break;
        }
    }

    @Override
    public void onVideoPlayed(int id, int channelType, QueueElement encodedData)
    {
        delegate.onPlayedData(id, channelType, encodedData);
    }

    @Override
    public void onVoxLock()
    {
        DLog.log("MediaController", "onVoxLock");
        delegate.onVoxLock();
    }

    @Override
    public void onVoxUnLock()
    {
        DLog.log("MediaController", "onVoxUnLock");
        delegate.onVoxUnLock();
    }

    /**
     * Pauses live and delayed audio players only; video players are not touched.
     */
    public boolean pauseAllPlayer()
    {
        for (int i = 0; i < audioPlayers.size(); i++)
        {
            AudioPlayer player = (AudioPlayer) audioPlayers.valueAt(i);
            if (player != null)
            {
                player.pause();
            }
        }

        for (int i = 0; i < delayedAudioPlayers.size(); i++)
        {
            AudioPlayer player = (AudioPlayer) delayedAudioPlayers.valueAt(i);
            if (player != null)
            {
                player.pause();
            }
        }

        return true;
    }

    public int playPTT(int channelID, int userID, QueueElement qe)
    {
        try
        {
            // dataType 0 is audio and goes to the channel/user player; any other value is treated
            // as video and plays only for foreground channels, so channel 7 user 0 looks up key 70
            // in either map.
            if (qe.dataType == 0)
            {
                AudioPlayer player = (AudioPlayer) audioPlayers.get(channelID * 10 + userID);
                if (player != null)
                {
                    player.play(channelID, qe);
                }
            }
            else
            {
                if (foregroundChannels.contains(channelID))
                {
                    VideoPlayer player = (VideoPlayer) videoPlayers.get(channelID * 10 + userID);
                    if (player != null)
                    {
                        player.play(channelID, qe);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        // Exceptions from the players are swallowed and the result is 0 in every case.
        return 0;
    }

    public void playVideoSharePacket(int channelID, QueueElement qe)
    {
        VideoPlayer player = (VideoPlayer) videoSharePlayers.get(channelID);
        if (player != null)
        {
            player.play(channelID, qe);
        }
    }

    /**
     * Mirrors pauseAllPlayer over the same two audio maps.
     */
    public boolean resumeAllPlayer()
    {
        for (int i = 0; i < audioPlayers.size(); i++)
        {
            AudioPlayer player = (AudioPlayer) audioPlayers.valueAt(i);
            if (player != null)
            {
                player.resume();
            }
        }

        for (int i = 0; i < delayedAudioPlayers.size(); i++)
        {
            AudioPlayer player = (AudioPlayer) delayedAudioPlayers.valueAt(i);
            if (player != null)
            {
                player.resume();
            }
        }

        return true;
    }

    public void setAudioManager(IAudioManager am)
    {
        this.audioCapturer.setAudioManager(am);
    }

    public int setCameraFlash(boolean on)
    {
        return videoCapturer.setCameraFlash(on);
    }

    public void setDelegate(MediaController.MediaControllerDelegate delegate)
    {
        this.delegate = delegate;
    }

    public int setEnablePlayAudio(int id, boolean enable)
    {
        // Only the user-0 and user-1 players of the channel are muted or unmuted.
        AudioPlayer audioPlayer = (AudioPlayer) audioPlayers.get(id * 10 + 0);
        if (audioPlayer != null)
        {
            audioPlayer.setMute(!enable);
        }

        audioPlayer = (AudioPlayer) audioPlayers.get(id * 10 + 1);
        if (audioPlayer != null)
        {
            audioPlayer.setMute(!enable);
        }

        // The channel's state is also recorded so players created later by startAudioPlayer take
        // the same mute setting.
        if (!enable)
        {
            mutedChannels.add(id);
        }
        else
        {
            mutedChannels.remove(id);
        }

        return 0;
    }

    public void setEnablePlayVideoShare(int id, boolean enable)
    {
        VideoPlayer player = (VideoPlayer) videoSharePlayers.get(id);
        if (player != null)
        {
            MCDecoder decoder = player.getVideoDecoder();
            if (!enable)
            {
                // Disabling clears the parent view, flushes the decoder and clears the renderer
                // but keeps the player; enabling reattaches the same parent view through
                // setVideoSharePlayView, which also stores it in videoShareViews.
                player.getParentPlayView().removeAllViews();
                decoder.flush();
                player.clearRenderer();
            }
            else
            {
                setVideoSharePlayView(id, player.getParentPlayView());
            }
        }
    }

    public void setEnableSendAudio(boolean enable)
    {
        this.sendAudioEnabled = enable;
    }

    public void setForegroundChannel(int channelId, boolean foreground)
    {
        // Only the user-0 video player of the channel gets its view attached or detached here.
        VideoPlayer player = (VideoPlayer) videoPlayers.get(channelId * 10 + 0);
        if (foreground)
        {
            foregroundChannels.add(channelId);
            if (player != null)
            {
                // The view previously stored by setPlayView is reattached when the channel returns
                // to the foreground; without one the player keeps whatever view it has.
                VideoView playView = (VideoView) playViews.get(channelId);
                if (playView != null)
                {
                    player.setPlayView(playView);
                }
            }
        }
        else
        {
            foregroundChannels.remove(channelId);
            if (player != null)
            {
                player.setPlayView(null);
            }
        }

        DLog.log("MediaController", "setForegroundChannel : " + foregroundChannels);
    }

    public void setHDAudioEnabled(boolean enable)
    {
        this.hdAudioEnabled = enable;
    }

    public void setInputDenoiserEnabled(boolean enable)
    {
        this.inputDenoiserEnabled = enable;
    }

    public void setInputLPFCutoff(int cutoff)
    {
        this.inputLPFCutoff = cutoff;
    }

    public void setInputLPFEnabled(boolean enable)
    {
        this.inputLPFEnabled = enable;
    }

    /**
     * mediaProfileId is ignored; only lockState reaches the VOX detector's mode.
     */
    public void setLockState(int mediaProfileId, int lockState)
    {
        if (voxController != null)
        {
            voxController.setMode(lockState);
        }
    }

    public void setMicType(int type)
    {
        this.micType = type;
    }

    public void setMicToSpeakerEnabled(boolean enable)
    {
        this.micToSpeakerEnabled = enable;
    }

    public void setOutputDenoiserEnabled(boolean enable)
    {
        this.outputDenoiserEnabled = enable;
    }

    public void setOutputLPFCutoff(int cutoff)
    {
        this.outputLPFCutoff = cutoff;
    }

    public void setOutputLPFEnabled(boolean enable)
    {
        this.outputLPFEnabled = enable;
    }

    public int setPTTCamera(String cameraid)
    {
        if (!pttCameraName.equals(cameraid))
        {
            // Any name other than "CAMERA_FACING_BACK" selects the front facing; the facing is
            // updated before getDegree is called, so a live switch uses the new camera's
            // orientation.
            cameraFacing = cameraid.equals("CAMERA_FACING_BACK") ? 0 : 1;
            pttCameraName = cameraid;
            if (videoCapturer.isCapturing())
            {
                return videoCapturer.switchCamera(cameraid, getDegree(false));
            }
        }

        return 0;
    }

    public void setPlayAmplification(int value)
    {
        // Values are clamped, so -5 becomes 0 and 150 becomes 100, before being applied to every
        // live and delayed player.
        if (value < 0)
        {
            value = 0;
        }
        else if (value > 100)
        {
            value = 100;
        }

        this.playAmplification = value;
        for (int i = 0; i < audioPlayers.size(); i++)
        {
            AudioPlayer player = (AudioPlayer) audioPlayers.valueAt(i);
            if (player != null)
            {
                player.setPlayAmp(value);
            }
        }

        for (int i = 0; i < delayedAudioPlayers.size(); i++)
        {
            AudioPlayer player = (AudioPlayer) delayedAudioPlayers.valueAt(i);
            if (player != null)
            {
                player.setPlayAmp(value);
            }
        }
    }

    public void setPlayChannelAmplification(int channelId, int value)
    {
        // Only the user-0 player of the channel, at key channelId*10, receives the per-channel
        // amplification.
        AudioPlayer audioPlayer = (AudioPlayer) audioPlayers.get(channelId * 10);
        if (audioPlayer != null)
        {
            audioPlayer.setPlayChannelAmp(value);
        }
    }

    public void setPlayMode(int playMode)
    {
        this.playMode = playMode;
    }

    public void setPlayView(int id, VideoView view)
    {
        // A null view removes the stored entry and also detaches the view from the channel's
        // user-0 player below.
        if (view != null)
        {
            playViews.put(id, view);
        }
        else
        {
            playViews.remove(id);
        }

        VideoPlayer player = (VideoPlayer) videoPlayers.get(id * 10);
        DLog.log("MediaController", "setPlayView channelID : " + id + " player : " + player);
        if (player != null)
        {
            player.setPlayView(view);
        }
    }

    public void setPlayVolume(int volume)
    {
        float max = AudioTrack.getMaxVolume();
        // Maps a 0..100 volume onto AudioTrack's maximum gain, so with a maximum of 1.0 a volume
        // of 50 becomes 0.5.
        float translateVolume = volume * (max / 100);
        DLog.log("MediaController", "setPlayVolume volume : " + volume + " translateVolume : " + translateVolume);

        for (int i = 0, size = audioPlayers.size(); i < size; i++)
        {
            AudioPlayer player = (AudioPlayer) audioPlayers.valueAt(i);
            player.setVolume(translateVolume);
        }

        for (int i = 0, size = delayedAudioPlayers.size(); i < size; i++)
        {
            AudioPlayer player = (AudioPlayer) delayedAudioPlayers.valueAt(i);
            player.setVolume(translateVolume);
        }
    }

    public void setPreview(SurfaceView surfaceView)
    {
        previewSurface = surfaceView;
        // The callback lets a capture deferred by startVideoCapturer begin once the surface has a
        // size.
        previewSurface.getHolder().addCallback(previewCallback);
    }

    public void setPreview(SurfaceView previewSurface, SurfaceView secondPreviewSurface)
    {
        this.previewSurface = previewSurface;
        this.secondPreviewSurface = secondPreviewSurface;
        // secondPreviewSurface gets no callback; it is only drawn on from videoEncodeCallback.
        previewSurface.getHolder().addCallback(previewCallback);
    }

    private SurfaceHolder.Callback previewCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {
            DLog.log("MediaController", "MediaController surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3)
        {
            DLog.log("MediaController", "MediaController surfaceChanged");
            if (previewStartPending)
            {
                // The flag is cleared first so later size changes do not start capture again.
                previewStartPending = false;
                CodecBase encoder = videoCapturer.getEncoder();
                // Capture starts only if an encoder is attached and nothing is capturing, using
                // the size and frame rate already configured into that encoder.
                if (encoder != null && !videoCapturer.isCapturing())
                {
                    VideoConfig config = encoder.getVideoConfig();
                    videoCapturer.startCaptureWithSize(cameraFacing, previewSurface, config.getWidth(), config.getHeight(),
                            getDegree(frontCameraFlip), config.getFps());
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            DLog.log("MediaController", "MediaController surfaceDestroyed");
        }
    };

    public void setSpeakerPhone(boolean on)
    {
        DLog.log("MediaController", "setSpeakerPhone : " + on);

        // Routing is changed only when the phone is idle; from Android 12 on, reading the call
        // state also needs READ_PHONE_STATE, so without it nothing changes.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && this.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
        {
            if (on)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    // From Android 12 the built-in speaker is chosen as the communication device;
                    // setSpeakerphoneOn is used when no such device is listed or selecting it
                    // fails.
                    List<AudioDeviceInfo> devices = this.audioManager.getAvailableCommunicationDevices();
                    boolean isCommSet = false;
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            isCommSet = this.audioManager.setCommunicationDevice(device);
                            break;
                        }
                    }
                    if (!isCommSet)
                        this.audioManager.setSpeakerphoneOn(true);
                }
                else
                {
                    this.audioManager.setSpeakerphoneOn(true);
                }
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    // Turning the speaker off selects the built-in earpiece the same way, with the
                    // same fallback.
                    List<AudioDeviceInfo> devices = this.audioManager.getAvailableCommunicationDevices();
                    boolean isCommSet = false;
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            isCommSet = this.audioManager.setCommunicationDevice(device);
                            break;
                        }
                    }
                    if (!isCommSet)
                        this.audioManager.setSpeakerphoneOn(false);
                }
                else
                {
                    this.audioManager.setSpeakerphoneOn(false);
                }
            }

            // speakerOn is updated only when routing was attempted, so it stays unchanged during a
            // phone call or when permission is missing.
            this.speakerOn = on;
        }
    }
    /**
     * Performs the same routing as setSpeakerPhone but leaves speakerOn unchanged, then logs the
     * audio mode and SCO state whether or not routing ran.
     */
    public void setSpeakerPhoneWithOutFlag(boolean on)
    {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && this.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
        {
            if (on)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    List<AudioDeviceInfo> devices = this.audioManager.getAvailableCommunicationDevices();
                    boolean isCommSet = false;
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            isCommSet = this.audioManager.setCommunicationDevice(device);
                            break;
                        }
                    }
                    if (!isCommSet)
                        this.audioManager.setSpeakerphoneOn(true);
                }
                else
                {
                    this.audioManager.setSpeakerphoneOn(true);
                }
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    List<AudioDeviceInfo> devices = this.audioManager.getAvailableCommunicationDevices();
                    boolean isCommSet = false;
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            isCommSet = this.audioManager.setCommunicationDevice(device);
                            break;
                        }
                    }
                    if (!isCommSet)
                        this.audioManager.setSpeakerphoneOn(false);
                }
                else
                {
                    this.audioManager.setSpeakerphoneOn(false);
                }
            }
            DLog.log("MediaController", "setSpeakerPhoneWithOutFlag am.setSpeakerphoneOn enable="+on+" <=======================================AA");
        }

        DLog.log("MediaController", "setSpeakerPhone : " + on +
                " am.getMode : " + this.audioManager.getMode() +
                " am.sco : " + this.audioManager.isBluetoothScoOn());
    }

    public void setUseByteBitrateForVideoShare(boolean enable)
    {
        useByteBitrateForShare = enable;
    }

    public void setUseH265ForVideoShare(boolean enabled)
    {
        this.useH265ForShare = enabled;
    }

    public void setUseVBR(boolean enabled)
    {
        this.vbrEnabled = enabled;
    }

    public int setVideoShareCamera(String cameraid)
    {
        // Nothing changes when the requested name is already current; otherwise the facing and
        // name are updated and, during capture, the camera is switched live using the share
        // rotation path of getDegree.
        if (!videoCameraName.equals(cameraid) )
        {
            if (videoCapturer.isCapturing())
            {
                cameraFacing = cameraid.equals("CAMERA_FACING_BACK") ? 0 : 1;
                videoCameraName = cameraid;
                return videoCapturer.switchCamera(cameraid, getDegree(true));
            }
            cameraFacing = cameraid.equals("CAMERA_FACING_BACK") ? 0 : 1;
            videoCameraName = cameraid;
        }
        return 0;
    }

    public void setVideoShareManager(IVideoShareManager videoShareManager)
    {
        // The manager is kept here and also handed to the capturer, which getVideoShareManager
        // reads back.
        this.videoShareManager = videoShareManager;
        videoCapturer.setShareManager(videoShareManager);
    }

    public int setZoom(int zoom)
    {
        return videoCapturer.setCameraZoom(zoom);
    }

    public boolean startAudioCapturer(int mediaProfileID, boolean vboxOn, boolean isScoOn, int bluetoothRetryCount)
    {
        DLog.log("MediaController", "am.getMode : " + this.audioManager.getMode() + " isScoOn : " + isScoOn);
        mediaProfile = mediaProfileID;
        // Bits 16..19 choose the sample rate and the low nibble the codec: 131089 = 0x20011 gives
        // 131072 and 1, so the wideband encoder is picked, while 131074 gives codec 2 and picks
        // the 16000 Hz type 18 encoder.
        int audioSamplerate = mediaProfileID & 0xf0000;
        int codecType = mediaProfileID & 0xf;
        if (audioSamplerate == 131072 && codecType == 2)
        {
            audioCapturer.setCodec(wideband16kAudioEncoder);
        }
        else if (audioSamplerate == 131072)
        {
            audioCapturer.setCodec(widebandAudioEncoder);
        }
        else if (audioSamplerate == 262144)
        {
            audioCapturer.setCodec(superWidebandAudioEncoder);
        }
        else if (audioSamplerate == 458752)
        {
            audioCapturer.setCodec(fullbandAudioEncoder);
        }
        else if (codecType == 4)
        {
            audioCapturer.setCodec(lowRateAudioEncoder);
        }
        else
        {
            audioCapturer.setCodec(narrowbandAudioEncoder);
        }
        // The speaker state at capture start is recorded before capture begins.
        this.speakerOnAtStart = speakerOn;

        audioCapturer.setGain(micAmplifier / 100.f + 1.0f);

        // The codec and gain are replaced even while capture is already running, but start is
        // called only when it is not.
        if (!audioCapturer.isCapturing())
        {
            audioCapturer.start(vboxOn, isScoOn, bluetoothRetryCount);
        }

        return true;
    }

    public boolean startAudioPlayer(int channelID, int userID, int mediaProfileID)
    {
        DLog.log("MediaController", "startAudioPlayer channelID : " + channelID + " mediaProfileID : " + mediaProfileID);
        mediaProfile = mediaProfileID;
        subChannelId = userID;

        // Nothing is created for a key that already has a player; a repeat call only updates
        // mediaProfile and subChannelId.
        AudioPlayer audioPlayer = (AudioPlayer) audioPlayers.get(channelID * 10 + userID);
        if (audioPlayer == null)
        {
            audioPlayer = new AudioPlayer(context);
            audioPlayer.setDelegate(this);

            boolean isSubChannel = false;
            // Players for userID above 0 are put in synced-play mode.
            if(userID > 0) {
                isSubChannel = true;
            }
            audioPlayer.setSyncedPlay(isSubChannel);

            audioPlayers.append(channelID * 10 + userID, audioPlayer);

            MCDecoder decoder = null;
            // Decoder type 20 is chosen for codec nibble 4 and type 17 for every other value, so
            // profiles that the capturer encodes with type 18 still get decoder 17 here.
            int codecType = mediaProfileID & 0xf;
            if (codecType == 4)
            {
                decoder = MCDecoder.createDecoder(20, true);
            }
            else
            {
                decoder = MCDecoder.createDecoder(17, true);
            }

            AudioConfig audioConfig = new AudioConfig();
            // Rate bits 131072, 262144 and 458752 map to 16000, 24000 and 48000 Hz, and any other
            // value falls back to 8000 Hz, all mono.
            int audioSamplerate = mediaProfileID & 0xf0000;
            if (audioSamplerate == 131072)
            {
                audioConfig.setSampleRate(16000);
                audioConfig.setChannelCount(1);
            }
            else if (audioSamplerate == 262144)
            {
                audioConfig.setSampleRate(24000);
                audioConfig.setChannelCount(1);
            }
            else if (audioSamplerate == 458752)
            {
                audioConfig.setSampleRate(48000);
                audioConfig.setChannelCount(1);
            }
            else
            {
                audioConfig.setSampleRate(8000);
                audioConfig.setChannelCount(1);
            }

            decoder.configureAudio(audioConfig);
            audioPlayer.setAudioDecoder(decoder);
            // Mute is applied from mutedChannels before start, so a channel muted earlier stays
            // silent from the first packet.
            if (mutedChannels.contains(channelID))
            {
                audioPlayer.setMute(true);
            }
            else
            {
                audioPlayer.setMute(false);
            }

            audioPlayer.start(audioConfig.getSampleRate(), audioConfig.getChannelCount(), 16);
        }

        return true;
    }

    public boolean startAudioPlayerForCapturer(int channelID, int mediaProfileID)
    {
        DLog.log("MediaController", "startAudioPlayerForCapturer channelID : " + channelID + " mediaProfileID : " + mediaProfileID);
        this.mediaProfile = mediaProfileID;

        // With play mode other than 10, the speaker on and SCO off, no loopback player is created
        // and true is returned at once.
        if ((getPlayMode() != 10) && isSetSpeakerOn() && !isScoOn())
        {
            return true;
        }

        AudioPlayer audioPlayer = (AudioPlayer) audioPlayers.get(channelID * 10);
        if (audioPlayer == null)
        {
            audioPlayer = new AudioPlayer(context);
            // The loopback player starts muted and, unlike startAudioPlayer, never consults
            // mutedChannels; it occupies the user-0 key channelID*10.
            audioPlayer.setMute(true);
            audioPlayer.setDelegate(this);

            int audioSamplerate = mediaProfileID & 0xf0000;
            MCDecoder decoder = null;
            int codecType = mediaProfileID & 0xf;
            if (codecType == 4)
            {
                decoder = MCDecoder.createDecoder(20, true);
            }
            else
            {
                decoder = MCDecoder.createDecoder(17, true);
            }
            AudioConfig audioConfig = new AudioConfig();
            if (audioSamplerate == 131072)
            {
                audioConfig.setSampleRate(16000);
                audioConfig.setChannelCount(1);
            }
            else if (audioSamplerate == 262144)
            {
                audioConfig.setSampleRate(24000);
                audioConfig.setChannelCount(1);
            }
            else if (audioSamplerate == 458752)
            {
                audioConfig.setSampleRate(48000);
                audioConfig.setChannelCount(1);
            }
            else
            {
                audioConfig.setSampleRate(8000);
                audioConfig.setChannelCount(1);
            }

            decoder.configureAudio(audioConfig);
            audioPlayer.setAudioDecoder(decoder);
            audioPlayers.append(channelID * 10, audioPlayer);
            audioPlayer.start(audioConfig.getSampleRate(), audioConfig.getChannelCount(), 16);
        }

        return true;
    }

    public boolean startVideoCapturer(int videoCodecType, int previewMode, String cameraID, boolean frontCameraFlip)
    {
        mediaProfile = videoCodecType;
        this.frontCameraFlip = frontCameraFlip;
        CodecEncoder encoder = null;
        VideoConfig vc = new VideoConfig();
        // 0xf000 selects the encoder: 8192 and 12288 get a fixed 1280x720 config at bps 1024 and
        // 15 fps, and every other value gets encoder 4128 at 160x120.
        switch (videoCodecType & 0xf000)
        {
            case 8192:
                encoder = CodecEncoder.createEncoder(8224);
                if (encoder != null)
                {
                    {
                        DLog.log("MediaController", "MediaController startVideoCapturer fixed 1280, 720");
                        vc.setWidth(1280);
                        vc.setHeight(720);
                        vc.setBps(1024);
                        vc.setFps(15);
                        vc.setEnabled(useByteBitrateForShare);
                        encoder.configureVideo(vc);
                    }
                }
                break;
            case 12288:
                encoder = CodecEncoder.createEncoder(12320);
                if (encoder != null)
                {
                    {
                        DLog.log("MediaController", "MediaController startVideoCapturer fixed 1280, 720");
                        vc.setWidth(1280);
                        vc.setHeight(720);
                        vc.setBps(1024);
                        vc.setFps(15);
                        vc.setEnabled(useByteBitrateForShare);
                        encoder.configureVideo(vc);
                    }
                }
                break;
            default:
                encoder = CodecEncoder.createEncoder(4128);
                if (encoder != null)
                {
                    vc.setWidth(160);
                    vc.setHeight(120);
                    // Only this branch stores a rotation in the config, computed with the current
                    // facing before the cameraID check below updates it.
                    vc.setDegree (getDegree(frontCameraFlip));
                    vc.setEnabled(useByteBitrateForShare);
                    // Bits 20..23 set the quality: a profile with 0x200000 gives (0x20 & 240) =
                    // 32, so quality 80; values other than 16, 32 and 48 leave the quality unset.
                    switch ((videoCodecType >> 16) & 240)
                    {
                        case 16:
                            vc.setQuality(25);
                            break;
                        case 32:
                            vc.setQuality(80);
                            break;
                        case 48:
                            vc.setQuality(90);
                            break;
                    }
                    encoder.configureVideo(vc);
                }
                break;
        }

        // Camera names other than the two known ones leave cameraFacing as it was.
        if (cameraID.equals("CAMERA_FACING_BACK"))
        {
            cameraFacing = 0;
        }
        else if (cameraID.equals("CAMERA_FACING_FRONT"))
        {
            cameraFacing = 1;
        }

        if (videoCapturer != null)
        {
            DLog.log("MediaController",
                    "startVideoCapturer mediaProfileID : " + videoCodecType + " previewMode : " + previewMode +
                            " cameraName : " + cameraID);
            videoCapturer.setPreviewMode(previewMode);
            videoCapturer.setEncoder(encoder);
            // With a usable surface, capture starts now unless it is already running; otherwise
            // the start is deferred until previewCallback sees the surface change.
            if (previewSurface != null && previewSurface.getHolder() != null &&
                    previewSurface.getHolder().getSurface() != null)
            {
                if (!videoCapturer.isCapturing())
                {
                    videoCapturer.startCaptureWithSize(
                            cameraFacing,
                            previewSurface,
                            vc.getWidth(),
                            vc.getHeight(),
                            getDegree(this.frontCameraFlip),
                            vc.getFps());
                }
            }
            else
            {
                previewStartPending = true;
            }
        }

        return true;
    }

    public boolean startVideoPlayer(int channelID, int userID, int mediaProfileID, byte[] codecInfo, boolean getLiveVideoStream)
    {
        DLog.log("MediaController", "startVideoPlayer channelID : " + channelID + " mediaProfileID : " + mediaProfileID);
        mediaProfile = mediaProfileID;

        VideoPlayer videoPlayer = (VideoPlayer) videoPlayers.get(channelID * 10 + userID);
        if (videoPlayer == null)
        {
            videoPlayer = new VideoPlayer(context);
            videoPlayer.setDelegate(this);
            MCDecoder decoder = null;
            // mediaProfile was just set from mediaProfileID, so this mask reads the caller's
            // profile: 8192 gives decoder 8224, 12288 gives 12320, and anything else gives 4128.
            int videoCodec = mediaProfile & 0xf000;
            if (videoCodec == 8192)
            {
                decoder = MCDecoder.createDecoder(8224, true);
            }
            else if (videoCodec == 12288)
            {
                decoder = MCDecoder.createDecoder(12320, true);
            }
            else
            {
                decoder = MCDecoder.createDecoder(4128, true);
            }
            videoPlayer.setVideoDecoder(decoder);
            videoPlayers.append(channelID * 10 + userID, videoPlayer);
            // The channel's stored view is attached only for a live stream; otherwise
            // setForegroundChannel or setPlayView attaches one later.
            if (getLiveVideoStream)
            {
                videoPlayer.setPlayView((VideoView) playViews.get(channelID));
            }

            videoPlayer.start(mediaProfile, getLiveVideoStream);
        }
        DLog.log("MediaController", "startVideoPlayer : " + channelID);

        return true;
    }

    public boolean startVideoSharePlayer(int id, int mediaProfileID, boolean useOES)
    {
        VideoPlayer videoPlayer = (VideoPlayer) videoSharePlayers.get(id);
        if (videoPlayer == null)
        {
            videoPlayer = new VideoPlayer(context);
            videoPlayer.setDelegate(this);
            MCDecoder decoder = null;
            int videoCodec = mediaProfileID & 0xf000;
            // Only the 8192 and 12288 codec values are accepted; any other value returns false
            // without creating or storing a player.
            if (videoCodec == 8192)
            {
                decoder = MCDecoder.createDecoder(8224, useOES);
            }
            else if (videoCodec == 12288)
            {
                decoder = MCDecoder.createDecoder(12320, useOES);
            }
            else
            {
                DLog.log("MediaController", "videoCodec is not H264. We can handle only H264 in VideoShare.");
                return false;
            }

            videoPlayer.setVideoDecoder(decoder);
            // A view registered earlier through setVideoSharePlayView is attached before the
            // player starts.
            VideoView view = (VideoView) videoShareViews.get(id);
            if (view != null)
            {
                videoPlayer.setPlayView(view);
            }

            boolean playResult = videoPlayer.start(mediaProfileID, true);
            PTTController.getInstance().writeLog("PRT", "MediaController,startVideoSharePlayer,result:" + playResult + ",");
        }
        // The player is stored again even when it already existed, which leaves the entry
        // unchanged.
        videoSharePlayers.put(id, videoPlayer);

        return true;
    }

    /**
     * Non-null while a share preview or share capture config is active; getDegree takes its share
     * rotation path, and sharePreviewCallback restarts the preview, only while this is set.
     */
    private VideoConfig videoConfig;

    public int startVideoSharePreview(VideoConfig vc)
    {
        DLog.log("MediaController", "startVideoSharePreview vc : " + vc);
        // The config is saved before the surface check so a deferred start can reuse it from
        // sharePreviewCallback.
        videoConfig = vc;

        // Preview mode 0 is set here, unlike the PTT path, which takes its preview mode from the
        // caller.
        videoCapturer.setPreviewMode(0);
        if(videoCameraName.equals("CAMERA_FACING_BACK"))
        {
            cameraFacing = 0;
        }
        else if(videoCameraName.equals("CAMERA_FACING_FRONT"))
        {
            cameraFacing = 1;
        }

        DLog.log("MediaController", "startVideoSharePreview currentVideoCameraName : " + videoCameraName +" cameraID:" + cameraFacing);
        boolean result = true;
        if(shareSurfaceReady && sharePreviewSurface != null && sharePreviewSurface.getHolder() != null &&
                sharePreviewSurface.getHolder().getSurface() != null)
        {
            if (!videoCapturer.isCapturing())
            {
                result = videoCapturer.startCaptureWithSize(
                        cameraFacing,
                        sharePreviewSurface,
                        vc.getWidth(),
                        vc.getHeight(),
                        getDegree(true),
                        vc.getFps());
            }
        }
        else
        {
            // When deferred, 0 is returned because result is still true; -1 appears only when an
            // immediate capture start fails.
            sharePreviewStartPending = true;
        }

        return result ? 0 : -1;
    }

    /**
     * Starts capture on the share preview surface without checking shareSurfaceReady, using the
     * caller's facing flag for rotation; returns 0 on success or when already capturing, and -1
     * when the start fails.
     */
    public int startVideoCapturer(VideoConfig vc, boolean frontCameraFlip)
    {
        DLog.log("MediaController", "startVideoCapturer vc : " + vc);
        videoConfig = vc;
        this.frontCameraFlip = frontCameraFlip;

        videoCapturer.setPreviewMode(0);

        boolean result = true;
        if (!videoCapturer.isCapturing())
        {
            result = videoCapturer.startCaptureWithSize(
                    cameraFacing,
                    sharePreviewSurface,
                    vc.getWidth(),
                    vc.getHeight(),
                    getDegree(this.frontCameraFlip),
                    vc.getFps());
        }

        return result ? 0 : -1;
    }

    public boolean stopAudioCapturer()
    {
        if (audioCapturer.isCapturing())
        {
            audioCapturer.stopCapture(false);
        }

        audioCapturer.getCodec();
        return true;
    }

    public boolean stopAudioPlayer(int channelID, int userID)
    {
        AudioPlayer audioPlayer = (AudioPlayer) audioPlayers.get(channelID * 10 + userID);
        // The counter is incremented only when a player exists, so each draining player gets a
        // fresh id.
        if (audioPlayer != null)
        {
            this.delayedStopCounter++;
            // When setDelayedStop accepts the id, the player is parked under it until
            // onAudioDelayedStop; otherwise it is stopped at once.
            if (audioPlayer.setDelayedStop(this.delayedStopCounter))
            {
                delayedAudioPlayers.append(this.delayedStopCounter, audioPlayer);
            }
            else
            {
                audioPlayer.stop();
            }

            // The live entry is removed in both cases, so a later startAudioPlayer for the same
            // key builds a new player while the old one drains.
            audioPlayers.remove(channelID * 10 + userID);
        }

        return true;
    }

    public boolean stopVideoCapturer(boolean previewOnly)
    {
        if (videoCapturer != null)
        {
            // With previewOnly true the capture keeps running, but the encoder is still detached
            // and released below.
            if (!previewOnly)
            {
                videoCapturer.stopCapture(previewOnly);
            }

            CodecEncoder encoder = videoCapturer.getEncoder();
            // The encoder is detached before release so the capturer never holds a released
            // encoder.
            videoCapturer.setEncoder(null);
            if (encoder != null)
            {
                CodecEncoder.releaseEncoder(encoder);
            }
        }

        // Clearing the flag stops a later surfaceChanged from starting a capture that was
        // requested earlier.
        previewStartPending = false;
        return true;
    }

    public boolean stopVideoPlayer(int channelID, int userID)
    {
        DLog.log("MediaController", "stopVideoPlayer channelID : " + channelID);
        VideoPlayer videoPlayer = (VideoPlayer) videoPlayers.get(channelID * 10 + userID);
        if (videoPlayer != null)
        {
            // Decoder and view are detached before the decoder is released; the foreground state
            // is then passed to stop.
            MCDecoder decoder = videoPlayer.getVideoDecoder();
            videoPlayer.setVideoDecoder(null);
            videoPlayer.setPlayView(null);
            MCDecoder.releaseDecoder(decoder);
            boolean foreground = foregroundChannels.contains(channelID);
            videoPlayer.stop(foreground);

        }

        // The key is removed even when no player was stored there.
        videoPlayers.remove(channelID * 10 + userID);

        return true;
    }

    public boolean stopVideoSharePlayer(int id)
    {
        VideoPlayer videoPlayer = (VideoPlayer) videoSharePlayers.get(id);
        if (videoPlayer != null)
        {
            // Same teardown order as stopVideoPlayer, and the player is always stopped with true.
            MCDecoder decoder = videoPlayer.getVideoDecoder();
            videoPlayer.setVideoDecoder(null);
            MCDecoder.releaseDecoder(decoder);
            videoPlayer.stop(true);
        }

        videoSharePlayers.remove(id);

        return true;
    }

    public int stopVideoSharePreview()
    {
        // Clearing the config returns getDegree to its plain rotation path and stops the share
        // surface callback from restarting capture.
        videoConfig = null;
        videoCapturer.stopCapture(false);

        return 0;
    }

    public boolean useVBR()
    {
        return this.vbrEnabled;
    }

    public static MediaController getInstance() {
        return instance;
    }

    /**
     * Not synchronized; only the Context from the first call is used, and later contexts are
     * ignored.
     */
    public static MediaController getInstance(Context context) {
        if (instance == null) {
            instance = new MediaController(context);
        }
        return instance;
    }

    public int setVideoSharePlayView(int id, VideoView view)
    {
        // The view is stored even when no player exists yet, so startVideoSharePlayer can attach
        // it later.
        videoShareViews.put(id, view);
        VideoPlayer player = (VideoPlayer) videoSharePlayers.get(id);
        if (player != null)
        {
            player.setPlayView(view);
        }

        return 0;
    }

    public int setVideoSharePreview(SurfaceView previewSurface)
    {
        sharePreviewSurface = previewSurface;
        // The callback keeps shareSurfaceReady in step with the surface and completes any deferred
        // share preview.
        sharePreviewSurface.getHolder().addCallback(sharePreviewCallback);

        return 0;
    }

    private SurfaceHolder.Callback sharePreviewCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {
            DLog.log("MediaController", "MediaController surfaceCreated");
            shareSurfaceReady = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3)
        {
            DLog.log("MediaController", "MediaController surfaceChanged videoConfig : " + videoConfig +
                    " videoCapturer.isRunning() : " + videoCapturer.isCapturing());

            // The deferred start is retried only when nothing is capturing and a config is still
            // present, going through startVideoSharePreview, which checks readiness again.
            if (sharePreviewStartPending)
            {
                sharePreviewStartPending = false;
                if (!videoCapturer.isCapturing())
                {
                    if (videoConfig != null)
                    {
                        startVideoSharePreview(videoConfig);
                    }

                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            DLog.log("MediaController", "MediaController surfaceDestroyed");
            shareSurfaceReady = false;
        }
    };

    public void setVoxEnabled(boolean on, boolean isScoOn)
    {
        DLog.log("MediaController", "setVoxEnabled enabled : " + on);
        this.voxEnabled = on;
        if (on)
        {
            // VOX is armed only when capture is idle: the detector is reset, the VOX player is
            // started at channel -1000, and capture starts with profile 131089 and vboxOn set; if
            // capture is already running, only the flag changes.
            if (!audioCapturer.isCapturing())
            {
                voxController.reset();
                startAudioPlayer(voxChannelId, 0, voxMediaProfile);
                startAudioCapturer(131089, true, isScoOn, 0);
            }
        }
        else
        {
            // Disabling stops the audio capture and the VOX player whoever started the capture.
            stopAudioCapturer();
            stopAudioPlayer(voxChannelId, 0);
        }
    }

    public void setVoxSensitivity(int margin)
    {
        // The margin is read back by getVoxSensitivity.
        voxController.setMargin(margin);
    }

    @Override
    public void onLockedVoice(QueueElement encodedData)
    {
        // Frames pass through unchanged when the capture and encoder rates already match or are
        // not covered below.
        QueueElement pcm = encodedData;
        if (null != this.audioCapturer)
        {
            CodecBase audioCoder = this.audioCapturer.getCodec();

            if (null != audioCoder)
            {
                // resample the captured PCM to the encoder's sample rate
                if (this.audioCapturer.getSampleRate2() == 16000)
                {
                    // At a 16000 Hz capture rate: 8000 Hz halves the samples, 24000 Hz
                    // interpolates by 1.5 and 48000 Hz triples them.
                    if (audioCoder.getAudioConfig().getSampleRate() == 8000)
                    {
                        pcm = AudioTransforms.decimate(encodedData,2);
                    }
                    else if (audioCoder.getAudioConfig().getSampleRate() == 24000)
                    {
                        pcm = AudioTransforms.interpolate(encodedData,1.5f);
                    }
                    else if (audioCoder.getAudioConfig().getSampleRate() == 48000)
                    {
                        pcm = AudioTransforms.interpolate(encodedData, 3);
                    }
                }
                else if (this.audioCapturer.getSampleRate2() == 48000)
                {
                    // At a 48000 Hz capture rate the encoder rate sets the decimation factor: 6
                    // for 8000 Hz, 3 for 16000 Hz and 2 for 24000 Hz.
                    if (audioCoder.getAudioConfig().getSampleRate() == 8000)
                    {
                        pcm = AudioTransforms.decimate(encodedData, 6);
                    }
                    else if (audioCoder.getAudioConfig().getSampleRate() == 16000)
                    {
                        pcm = AudioTransforms.decimate(encodedData, 3);
                    }
                    else if (audioCoder.getAudioConfig().getSampleRate() == 24000)
                    {
                        pcm = AudioTransforms.decimate(encodedData, 2);
                    }
                }
            }

            // Resampled PCM goes to the delegate as send data and is not encoded here; without an
            // attached codec the frame is dropped.
            if (null != audioCoder)
            {
                this.delegate.onAudioSendData(pcm);
            }
        }
    }


    /**
     * Callbacks this class makes into the PTT core; none are null-checked, so an implementation
     * must be set through setDelegate before any capture, encoding or playback starts.
     */
    public interface MediaControllerDelegate
    {
        /**
         * Receives encoder output for audio and video, and the silent VBR frames tagged with type
         * 20 or 17.
         */
        public void onEncodedData(int type, QueueElement encodedAudio);
        public void onCapturerError(int errorCode, String err);
        /**
         * Reports frames that audio and video players have played, tagged with player id and
         * channel type.
         */
        public void onPlayedData(int id, int channelType, QueueElement decodedAudio);
        public void onVideoCapturedData2(QueueElement videoFrame);
        /**
         * Carries raw or resampled PCM that bypasses the encoders, from direct capture or
         * VOX-locked voice.
         */
        public void onAudioSendData(QueueElement audioFrame);
        public void onVoxLock();
        public void onVoxUnLock();
    }
}
