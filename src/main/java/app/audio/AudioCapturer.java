/*
 * Captures 16-bit mono PCM audio and hands each processed frame to a listener on a dedicated
 * maximum-priority thread. Frames come from one of two sources: an IAudioManager that pushes
 * buffers through onRead into a locked queue, or an AudioRecord read directly. start() calls
 * prepare(), which picks 48 kHz when HD audio is enabled (else 16 kHz), builds the filters and
 * configures the source. It then calls startCapture(), which starts the source, may open a
 * loopback AudioTrack, and launches captureLoop. readNextElement() applies voice filtering,
 * low-pass, gain and resampling toward the codec's rate, and stopCapture() releases everything and
 * clears the shared instance.
 */
package app.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;

import androidx.core.app.ActivityCompat;

import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.IAudioManagerEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.dsp.AudioTransforms;
import com.lorletra.propttsdk.media.dsp.Denoiser;
import com.lorletra.propttsdk.media.dsp.JustVoice;
import com.lorletra.propttsdk.media.dsp.LowPassFilter;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayDeque;

/**
 * Registered as the audio manager's event handler in setAudioManager, so onRead is the producer
 * side of the queue that readNextElement drains.
 */
public class AudioCapturer implements IAudioManagerEvent
{
    private Context context = null;
    private IAudioManager audioManager;
    private AudioRecord audioRecord = null;
    private NoiseSuppressor noiseSuppressor = null;
    private int sampleRate = 16000;
    private int channelCount = 1;
    private int bitDepth = 16;
    /**
     * In bytes of 16-bit mono PCM: 640 bytes is 320 samples, 20 ms at 16 kHz; readNextElement
     * triples it at 48 kHz to 1920 bytes, 960 samples, again 20 ms.
     */
    private int bufferSize = 640;
    private CodecEncoder codec;
    /**
     * Running count of samples at the codec's rate, reset to 0 in prepare and stopCapture;
     * AudioRecord frames carry it where manager frames carry the manager's timestamp.
     */
    private int sampleCounter = 0;
    /**
     * The loop keeps running only while it is the thread stored here, so replacing or nulling this
     * field makes an old loop exit at its next check.
     */
    private volatile Thread captureThread = null;
    private AudioCaptureListener listener = null;

    private float gain = 1.f;
    private boolean muted = false;
    private boolean active = false;
    /**
     * Created lazily by getInstance and set back to null by stopCapture, so the next getInstance
     * after a stop builds a fresh object without the old listener, codec, gain or audio manager.
     */
    private static AudioCapturer instance;

    /**
     * Starts at 0, which AudioTrack treats as a request for a new session; after the first
     * loopback track it holds that track's id, and because it is static, later tracks reuse it
     * across instances.
     */
    private static int audioSessionId;

    private Denoiser denoiser = null;
    private JustVoice voiceFilter = null;
    private LowPassFilter lowPassFilter = null;

    /**
     * Filled by onRead and drained by readNextElement, both under queueLock; stopCapture clears it
     * in manager mode.
     */
    private ArrayDeque pendingQueue = new ArrayDeque();
    private Object queueLock = new Object();
    private boolean streaming = false;
    private AudioTrack audioTrack = null;

    private int sequence = 0;

    public volatile boolean stopRequested = false;

    /**
     * The context from the call that creates the instance is kept; contexts passed later are
     * ignored until stopCapture clears the instance.
     */
    public static AudioCapturer getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new AudioCapturer(context);
        }
        return instance;
    }

    private AudioCapturer(Context context)
    {
        this.context = context;
    }

    /**
     * Returns one processed frame, or null when nothing usable was read; in manager mode it blocks
     * until onRead queues a buffer.
     */
    private QueueElement readNextElement() throws Exception
    {
        int actualBufferSize = this.bufferSize;
        if (this.sampleRate == 48000)
            actualBufferSize = actualBufferSize * 3;
        byte[] buffer = new byte[actualBufferSize];
        int bufferLen = 0;
        QueueElement element = null;
        if (audioManager != null)
        {
            synchronized (queueLock)
            {
                // Waits once for onRead's notify; an interrupt from stopCapture makes wait throw
                // InterruptedException, which captureLoop treats as a quiet exit.
                if (pendingQueue.size() <= 0) {
                    queueLock.wait();
                }
                element = (QueueElement)pendingQueue.remove();
                bufferLen = element.bufferLen;

                // The voice filter runs only while noiseSuppressor is null, and it writes into a
                // new full-size frame while bufferLen keeps the queued element's own length.
                if (noiseSuppressor == null)
                {
                    if (MediaController.getInstance().getInputDenoiserEnabled())
                    {
                        byte[] audioFrame = new byte[actualBufferSize];

                        if (voiceFilter == null)
                        {
                            voiceFilter = new JustVoice();
                            voiceFilter.init();
                            voiceFilter.setLevel(sampleRate);
                        }
                        voiceFilter.process(element.buffer, audioFrame);
                        element.buffer = audioFrame;
                    }
                }
            }
        }
        else if (audioRecord != null)
        {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            {
                throw new Exception("audioRecord is not initialized");
            }

            // Up to three read attempts, stopping at the first positive count; if all fail, the
            // last result decides between the zero and negative branches below.
            for (int i = 0; i < 3; i++)
            {
                bufferLen = audioRecord.read(buffer, 0, actualBufferSize);
                if (bufferLen > 0)
                {
                    break;
                }
            }

            if (bufferLen > 0)
            {
                // The loopback track gets the raw buffer before any filtering, so it plays the
                // microphone even when sending is disabled.
                if (audioTrack != null)
                {
                    audioTrack.write(buffer,0,bufferLen);
                }

                byte[] audioFrame = buffer;
                if (!MediaController.getInstance().isEnableSendAudio())
                {
                    // Java zero-fills new arrays, so a disabled send still yields a full-size
                    // frame of silence and the counters keep advancing.
                    audioFrame = new byte[actualBufferSize];
                }
                else
                {
                    if (noiseSuppressor == null)
                    {
                        if (MediaController.getInstance().getInputDenoiserEnabled())
                        {
                            audioFrame = new byte[actualBufferSize];

                            if (voiceFilter == null)
                            {
                                voiceFilter = new JustVoice();
                                voiceFilter.init();
                                voiceFilter.setLevel(sampleRate);
                            }
                            voiceFilter.process(buffer, audioFrame);
                        }
                    }

                    if (MediaController.getInstance().getInputLPFEnabled())
                    {
                        // Filters in place on whichever array audioFrame now holds; lowPassFilter
                        // is the one created in prepare.
                        lowPassFilter.apply(audioFrame, actualBufferSize, MediaController.getInstance().getInputLPFCutoff());
                    }
                }

                // The frame is stamped with sampleCounter before this frame's own advance below.
                element = new QueueElement(audioFrame, bufferLen, 0, sampleCounter, muted, sequence);
            }
        }

        // Muted frames are still returned with their flag set but skip gain and resampling and
        // leave sampleCounter unchanged; so does any frame while codec is null.
        if (bufferLen > 0)
        {
            if (!muted)
            {
				// Amplify
				if ( gain != 1.f )
				{
					element = AudioTransforms.amplify(element, gain);
				}

				// Pre-codec resample ?
				if ( codec != null && sampleRate == 16000)
				{
					if (codec.getAudioConfig().getSampleRate() == 8000) // PTT 8kHz
					{
						element = AudioTransforms.decimate(element, 2);
						// bufferLen is in bytes: 640 bytes is 320 samples, halved to 160 at 8 kHz,
						// hence bufferLen/4.
						sampleCounter += bufferLen/4;
					}
					else if (codec.getAudioConfig().getSampleRate() == 24000) // PTT 24kHz
					{
						element = AudioTransforms.interpolate(element, 1.5f);
						// 640 bytes times 1.5 over 2 gives 480 samples; the double result is
						// narrowed back to int by the compound assignment.
						sampleCounter += bufferLen*1.5/2;
					}
					else if (codec.getAudioConfig().getSampleRate() == 48000) // PTT 48kHz
					{
						element = AudioTransforms.interpolate(element, 3.f);
						sampleCounter += bufferLen*3/2;
					}
					else
					{
						// Any other codec rate, such as 16 kHz, passes the frame through, adding
						// one count per 2-byte sample.
						sampleCounter += bufferLen/2;
					}
				}
				else if( codec != null && sampleRate == 48000 )
				{
					if (codec.getAudioConfig().getSampleRate() == 8000) // PTT 8kHz
					{
						element = AudioTransforms.decimate(element, 6);
						// At 48 kHz a 1920-byte frame is 960 samples; decimating by 6 leaves 160,
						// which is 1920/12.
						sampleCounter += bufferLen/12;
					}
					else if (codec.getAudioConfig().getSampleRate() == 16000) // PTT 16kHz
					{
						element = AudioTransforms.decimate(element, 3.f);
						// 960 samples divided by 3 leaves 320 at 16 kHz, which is 1920/6.
						sampleCounter += bufferLen/6;
					}
					else if (codec.getAudioConfig().getSampleRate() == 24000) // PTT 24kHz
					{
						element = AudioTransforms.decimate(element, 2);
						// 960 samples halved to 480 at 24 kHz, which is 1920/4.
						sampleCounter += bufferLen/4;
					}
					else
					{
						sampleCounter += bufferLen/2;
					}
				}
            }
        }
        else if( bufferLen < 0 )
        {
            // A negative length from the manager's queue stops capture without an error; from
            // AudioRecord it is fatal only when the recorder has left the recording state,
            // otherwise null is returned and the loop reads again.
            if (audioManager != null)
            {
                stopCapture(false);
            }
            else
            {
                if( audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING )
                {
                    stopCapture(false);
                    throw new Exception("ReadBuffer read : "+bufferLen);
                }
            }
            element = null;
        }
        else
        {
            // A zero-length read returns null, and captureLoop simply calls again.
            element = null;
        }

        return element;
    }

    public int getSampleRate2() { return this.sampleRate; }

    public boolean isCapturing()
    {
        if (audioManager != null)
        {
            return streaming;
        }
        else if (audioRecord != null)
        {
            // Any state other than stopped, including paused, counts as capturing.
            return (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED);
        }
        return false;
    }

    @Override
    public int onRead(IAudioManager manager, byte[] audioBuffer, int size, long timestamp)
    {
        synchronized (queueLock)
        {
            // The element takes the manager's timestamp and the sequence stored by the most recent
            // start call; notify wakes the reader waiting in readNextElement.
            QueueElement element = new QueueElement(audioBuffer, size, 0, timestamp, false, sequence);

            pendingQueue.add(element);
            queueLock.notify();
        }

        return 0;
    }

    /**
     * Runs until it is replaced as captureThread, interrupted or asked to stop; any exception
     * other than InterruptedException is reported once as ERROR_CODE_STOP and ends the loop.
     */
    private Runnable captureLoop = new Runnable()
    {

        public void run()
        {
            while( captureThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()
                    && !stopRequested)
            {
                try
                {
                    QueueElement element = readNextElement();

                    if(element != null )
                    {
                        listener.onAudioCapturedData(element);
                    }
                } catch (Exception e)
                {
                    if( !( e instanceof InterruptedException ) )
                    {
                        // The listener is copied to a local so the null check and the call use the
                        // same reference.
                        AudioCaptureListener listener = AudioCapturer.this.listener;
                        if( listener != null )
                        {
                            listener.onAudioCaptureError(AudioCaptureListener.ERROR_CODE_STOP);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Does not check prepare's result: an uninitialized recorder is skipped here, but the thread
     * is still started.
     */
    private synchronized void startCapture(boolean isBluetoothAudio)
    {
        if (audioManager != null)
        {
            audioManager.start();
            streaming = true;
        }
        else if( audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
        {
            audioRecord.startRecording();
        }

        // Loopback runs only when play mode is 20 and mic-to-speaker is enabled, and either SCO is
        // on or the speaker is off.
        if (MediaController.getInstance().getPlayMode() == 20
            && MediaController.getInstance().getMicToSpeakerEnabled()
            && (MediaController.getInstance().isScoOn() ||
                !MediaController.getInstance().isSetSpeakerOn())
            )
        {
            try
            {
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_VOICE_CALL,
                        sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize,
                        AudioTrack.MODE_STREAM,
                        audioSessionId);
                // Saved so every later loopback track joins this audio session.
                audioSessionId = audioTrack.getAudioSessionId();

            }catch (Exception e)
            {
                // Loopback failure is not fatal; capture continues without a track.
                e.printStackTrace();
                audioTrack = null;
            }
        }
        if (audioTrack!=null)
        {
            audioTrack.play();
        }

        if(captureThread!=null)
        {
            // stopRequested is reset just below, so the old loop ends through the interrupt and
            // because captureThread no longer names it.
            this.stopRequested = true;
            captureThread.interrupt();
        }

        this.stopRequested = false;

        captureThread = new Thread(captureLoop,"AudioCapturer");
        captureThread.setPriority(Thread.MAX_PRIORITY);
        captureThread.start();
    }

    /**
     * Returns -1 when recording permission is missing or the recorder fails to initialize, 0
     * otherwise; start() does not inspect the result.
     */
    private int prepare(boolean isBluetoothAudio)
    {
        // Passing true releases any earlier recorder and thread but skips the controller's
        // after-stop callback, since capture is about to restart.
        stopCapture(true);
        sampleCounter = 0;

        int minBufferSize = 0;

        if (MediaController.getInstance().getHDAudioEnabled())
        {
            sampleRate = 48000;
        }
        else
        {
            sampleRate = 16000;
        }

        denoiser = new Denoiser();
        denoiser.init();
        denoiser.setLevel(sampleRate);

        if (MediaController.getInstance().getInputDenoiserEnabled())
        {
            // 노이즈 방지 설정
            voiceFilter = new JustVoice();
            voiceFilter.init();
            voiceFilter.setLevel(sampleRate);
        }

        // Reset and retuned on every prepare so the cutoff is computed for the current capture
        // rate.
        lowPassFilter = new LowPassFilter();
        lowPassFilter.reset();
        lowPassFilter.setSampleRate(sampleRate);

        if (audioManager != null)
        {
            // In manager mode the manager is configured with the chosen rate, mono and 16 bits
            // instead of creating an AudioRecord.
            audioManager.configure(sampleRate, channelCount, bitDepth);
        }
        else {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            int audioSource;

            // Mic type 20 selects VOICE_COMMUNICATION; otherwise play mode 20 with the speaker on
            // and no Bluetooth selects MIC; everything else uses DEFAULT.
            if (MediaController.getInstance().getMicType() == 20) {
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            } else if (MediaController.getInstance().getPlayMode() == 20
                    && MediaController.getInstance().isSetSpeakerOn()
                    && !isBluetoothAudio) {
                audioSource = MediaRecorder.AudioSource.MIC;
            } else {
                audioSource = MediaRecorder.AudioSource.DEFAULT;
            }

            // Checked before constructing the recorder; returning here leaves audioRecord null, so
            // readNextElement yields only nulls.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                return -1;
            }

            audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            DLog.log("AudioCapturer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRecord audioSource : " + audioSource);

            // A recorder that fails to initialize is kept, so the next stopCapture still releases
            // it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return -1;
            }
        }
        return 0;
    }


    public synchronized int stopCapture(boolean bEncoderOnly) {

        DLog.log("AudioCapturer", "AudioCaptruer stop start audioRecord : "+audioRecord);

        // The thread is flagged, interrupted and, unless it is the caller, joined for up to 100 ms
        // before the resources below are released; the bound keeps a thread that is itself
        // waiting to enter this method from blocking the stop.
        if (captureThread != null)
       {
           Thread thread = captureThread;
           this.stopRequested = true;
           thread.interrupt();
           captureThread = null;
           if (thread != Thread.currentThread())
           {
               try {
                   thread.join(100);
               } catch (InterruptedException e) {
                   Thread.currentThread().interrupt();
               }
           }
       }

        // In manager mode queued buffers are dropped and streaming cleared; bEncoderOnly true, as
        // prepare passes it, skips the controller callback.
        if( audioManager != null )
        {
            audioManager.stop();
            pendingQueue.clear();
            streaming = false;
            if( !bEncoderOnly)
            {
                MediaController.getInstance().OnAfterAudioCaptureStopped();
            }
        }
        else if (audioRecord != null)
        {
           // stop() is called only on an initialized recorder; an IllegalStateException is logged
           // and release still runs.
           try {
               if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                   audioRecord.stop();
               }
           } catch (IllegalStateException e) {
               e.printStackTrace();
           }
           audioRecord.release();
           audioRecord = null;
            if( noiseSuppressor != null )
            {
                noiseSuppressor.release();
            }
            noiseSuppressor = null;
            if( !bEncoderOnly)
            {
                MediaController.getInstance().OnAfterAudioCaptureStopped();
            }
        }

        sampleCounter = 0;

       DLog.log("AudioCapturer", "AudioCaptruer stop thread end");

       if(audioTrack!=null)
       {
           // The track is stopped only if initialized and not already stopped, then always
           // released.
           if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
               if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                   try {
                       audioTrack.stop();
                   } catch (IllegalStateException e) {
                       e.printStackTrace();
                   }
               }
           }
           audioTrack.release();
           audioTrack = null;
       }

       // The next getInstance call builds a new capturer.
       instance = null;

       DLog.log("AudioCapturer", "AudioCaptruer stop end");
       return 0;
    }

    /**
     * Notifies the controller first, then stores muted and sequence so frames from both sources
     * pick them up, then prepares and starts.
     */
    public void start(boolean muted, boolean isBluetoothAudio, int sequence)
    {
        if( MediaController.getInstance() != null )
        {
            MediaController.getInstance().OnBeforeAudioCaptureStarted();
        }

        this.muted = muted;
        this.sequence = sequence;
        prepare(isBluetoothAudio);
        startCapture(isBluetoothAudio);
    }

    public void setListener(AudioCaptureListener listener)
    {
        this.listener = listener;
    }

    public CodecEncoder getCodec() {
        return codec;
    }

    public void setCodec(CodecEncoder codec) {
        this.codec = codec;
    }

    public void setGain(float gain)
    {
		this.gain = gain;
	}

    /**
     * A non-null manager switches the next prepare to manager mode and makes this object its event
     * handler; null returns to AudioRecord mode.
     */
    public void setAudioManager(IAudioManager audioManager)
    {
        this.audioManager = audioManager;
		if( this.audioManager != null )
        {
		    this.audioManager.setEventHandler(this);
        }
    }
    /**
     * Manager errors are ignored and acknowledged with 0.
     */
    @Override
    public int onError(IAudioManager iAudioManager, int i) {
        return 0;
    }


    /**
     * onAudioCapturedData is called on the capture thread for each non-null frame;
     * onAudioCaptureError receives ERROR_CODE_STOP when the loop ends on an error.
     */
    public interface AudioCaptureListener
    {
        static final int ERROR_CODE_STOP = -2;

        void onAudioCapturedData(QueueElement element );
        void onAudioCaptureError(int i);
    }
}
