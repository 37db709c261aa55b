/*
 * Shares one microphone AudioRecord (48 kHz mono 16-bit PCM) between two consumers, an
 * audio-encode delegate and a PTT delegate, through a lazily created singleton. Whichever start
 * call finds the other delegate slot empty configures the recorder and spawns a max-priority
 * capture thread; the other start call only registers its delegate. The thread reads 1920-byte
 * buffers and hands each as a QueueElement to whichever delegates are set at that moment. Capture
 * ends when the last delegate is removed by its stop call, or when a read fails, which reports
 * ERROR_CAPTURE_READ_FAIL and ends the thread.
 */
package com.lorletra.proptt.upload.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lorletra.proptt.upload.data.QueueElement;
import com.lorletra.propttsdk.utils.DLog;

public class AudioCapturer {
    private static final	String TAG = "AudioCapturer";

    public static final int ERROR_CAPTURE_INIT_FAIL 	= -1;
    public static final int ERROR_CAPTURE_READ_FAIL 	= -2;

    private static AudioCapturer	instance = null;
    public interface AudioCaptureDelegate {
        void onAudioCaptureStarted();
        void onAudioCaptureError(int errorId);
        void onAudioCapturedData(QueueElement element);
    }

    private Context				context					= null;
    private AudioRecord 		audioRecord				= null;

    private int  			sampleRate					= 48000;    	// default value : 48000
    private int 			channelCount				= 1;			// default value : 1
    private int				bitPerSample				= 16;			// default value : 16

    /**
     * 1920 bytes = 960 16-bit mono samples = 20 ms at 48000 Hz.
     */
    private int				CAPTURE_BUFFER_SIZE			= 1920;			// for 20ms, Stereo, default sampling : 3840, for 20ms Mono : 1920

    private long 			lastCapturedTime			= 0;
    /**
     * Running sample count, advanced by fillSize/2 per read, so it counts samples, not
     * milliseconds; configure and stop reset it to 0.
     */
    private long			timeStamp					= 0;

    private Object				syncObject				= new Object();
    private Thread				thread					= null;
    private boolean				isThreadAlive			= false;
    private boolean 			stopThread				= false;
    private AudioCaptureDelegate 	delgateAudioEncode	= null;
    private AudioCaptureDelegate	delgatePTT			= null;

    /**
     * The context from the first call is kept for the life of the singleton; later contexts are
     * ignored.
     */
    public static AudioCapturer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioCapturer(context);
        }
        return instance;
    }

    private AudioCapturer(Context context) {
        this.context = context;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    private int configure(boolean bLossy) {
        // An existing recorder is stopped and released, which also ends its thread, before a new
        // one replaces it.
        if (audioRecord != null) {
            stop();
        }
        timeStamp = 0;
        lastCapturedTime = 0;

        int audioSource = MediaRecorder.AudioSource.DEFAULT;

        int channelCfg = AudioFormat.CHANNEL_IN_MONO;
        int	pcmFormat = AudioFormat.ENCODING_PCM_16BIT;

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelCfg, pcmFormat);
        audioRecord = new AudioRecord(audioSource, sampleRate, channelCfg, pcmFormat, minBufferSize);
        DLog.log(TAG,  ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRecord audioSource : " + audioSource);

        // On -1 the callers carry on: startCapturer skips startRecording because the state check
        // fails, and the thread's first readBuffer throws, so delegates receive
        // ERROR_CAPTURE_READ_FAIL.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return ERROR_CAPTURE_INIT_FAIL;
        }
        return 0;
    }

    private synchronized void startCapturer(boolean bLossy) {
        DLog.log(TAG,  "&&&&&&&&&&&&&&&&&&&&&&&& AudioCaptruer11 startCapturer audioRecord : " + audioRecord );

        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
        }
        // Any earlier thread is interrupted and given up to 100 ms before stopThread is cleared
        // and a new thread starts.
        stopThread = true;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(100);
            } catch (InterruptedException e) { }
        }

        stopThread = false;
        DLog.log(TAG,  "&&&&&&&&&&&&&&&&&&&&&&&& AudioCaptruer11 startCapturer stopThread = false ");

        this.thread = new Thread(runnable, "AudioCapturer");
        this.thread.setPriority(Thread.MAX_PRIORITY);
        this.thread.start();
    }

    public boolean isRunning() {
        if (audioRecord != null) {
            // A recorder that was never started also reports STOPPED, so it counts as not running.
            return (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED);
        }
        return false;
    }

    public void startForAudioEncode(boolean bLossy, AudioCaptureDelegate delegate) {
        boolean bFirstStart = false;

        // Only the caller that finds the PTT slot empty starts capture; e.g. if PTT is already
        // capturing, this just adds the encode delegate to the running thread.
        synchronized (syncObject) {
            this.delgateAudioEncode = delegate;
            if (this.delgatePTT == null) {
                bFirstStart = true;
            }
        }
        if (bFirstStart) {
            configure(bLossy);
            startCapturer(bLossy);
        }
    }

    public void startForPTT(boolean bLossy, AudioCaptureDelegate delegate) {
        boolean bFirstStart = false;

        synchronized (syncObject) {
            this.delgatePTT = delegate;
            if (this.delgateAudioEncode == null) {
                bFirstStart = true;
            }
        }
        if (bFirstStart) {
            configure(bLossy);
            startCapturer(bLossy);
        }
    }

    private QueueElement readBuffer() throws Exception {
        byte[] buffer = new byte[CAPTURE_BUFFER_SIZE];
        int fillSize = 0;
        QueueElement element = null;

        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // sometimes, the read() returns zero, so make sure
                for (int i = 0; i < 3; i++) {
                    fillSize = audioRecord.read(buffer, 0, CAPTURE_BUFFER_SIZE);
                    if (fillSize > 0)
                        break;
                }
                // Three zero-length reads yield no element; readBuffer returns null and the run
                // loop simply reads again.
                if (fillSize > 0) {
                    // The element's timestamp is the sample count before this buffer, e.g. 0 for
                    // the first buffer and 960 for the second.
                    element = new QueueElement(buffer, fillSize, 0, timeStamp, 0);
                }
            }
            else {
                throw new Exception("audioRecord is not initialized");			// leads to force stop
            }
        }
        // Negative results are error codes. If the recorder is no longer recording, both delegates
        // are dropped and the recorder released before throwing, so the thread exits. If it is
        // still recording, null is returned and the loop retries.
        if (fillSize < 0) {
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                synchronized (syncObject) {
                    delgateAudioEncode = null;
                    delgatePTT = null;
                }
                // seems to be that audio capture is stopped which is possibly held by other caller.
                // stop here to leave chance to stop by others. this should be guard by synchronized().
                stop();

                throw new Exception("ReadBuffer read : " + fillSize);						// leads to force stop
            }
        }
        else if (fillSize > 0) {		// read() returns num of bytes read
            long currentTime = System.currentTimeMillis();
            // Two bytes per mono 16-bit sample, so 1920 bytes advance the count by 960.
            timeStamp += fillSize/2;
            lastCapturedTime = currentTime;
            return element;
        }
        return null;
    }

    // your callback shouldn't reference this object, prevent memory leak.
    // so after releasing this object, set all fields to null even in stopXXX().
    public void stopForAudioEncode() {
        // Capture stops only if the PTT delegate is also gone; otherwise the thread keeps serving
        // PTT alone.
        boolean bStopCapture = false;
        synchronized (syncObject) {
            this.delgateAudioEncode = null;
            if (this.delgatePTT == null) {
                bStopCapture = true;
            }
        }
        if (bStopCapture) {
            stop();
        }
    }

    public void stopForPTT() {
        boolean bStopCatpure = false;
        synchronized (syncObject) {
            this.delgatePTT = null;
            if (this.delgateAudioEncode == null) {
                bStopCatpure = true;
            }
        }
        DLog.log(TAG,  "&&&&&&&&&&&&&&&&&&&&&&&& AudioCaptruer11 stopForPTT bStopCatpure : " + bStopCatpure );
        if (bStopCatpure) {
            stop();
        }
    }

    /**
     * Synchronized with startCapturer so that start and stop do not interleave. It interrupts the
     * thread, waits at most 100 ms and releases the recorder; clearing delegates is left to the
     * callers.
     */
    private synchronized int stop() {
        stopThread = true;
        if (thread != null) {
            thread.interrupt();
            try {
                if (thread.isAlive() == true && isThreadAlive == true) {
                    thread.join(100);
                }
            } catch (InterruptedException e) { }
            thread = null;
        }
        isThreadAlive = false;

        // An IllegalStateException from stopping is caught so release still runs.
        if (audioRecord != null) {
            try {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            audioRecord.release();
        }
        audioRecord = null;
        timeStamp	= 0;

        return 0;
    }

    // capture thread: reads buffers and hands them to the registered delegates
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Delegates are re-read under syncObject before each delivery, so one removed
            // mid-capture stops receiving data from the next buffer onward.
            AudioCaptureDelegate delegate = null;
            AudioCaptureDelegate delegate2 = null;
            isThreadAlive = true;

            synchronized (syncObject) {
                delegate = delgateAudioEncode;
                delegate2 = delgatePTT;
            }
            if (delegate != null) {
                delegate.onAudioCaptureStarted();
            }
            if (delegate2 != null) {
                delegate2.onAudioCaptureStarted();
            }

            while (!stopThread && !Thread.currentThread().isInterrupted()) {
                QueueElement element = null;

                try {
                    element = readBuffer();
                    if (element != null) {
                        synchronized (syncObject) {
                            delegate = delgateAudioEncode;
                            delegate2 = delgatePTT;
                        }

                        // Rechecked after the blocking read so a buffer captured just as stop was
                        // requested is not delivered.
                        if (!stopThread) {
                            if (delegate != null) {
                                delegate.onAudioCapturedData(element);
                            }
                            if (delegate2 != null) {
                                delegate2.onAudioCapturedData(element);
                            }
                        }
                    }
                } catch (Exception e) {
                    DLog.log(TAG,  "&&&&&&&&&&&&&&&&&&&&&&&& runnable e.getMessage() : " + e.getMessage());
                    // An interrupt ends the loop silently; any other failure is reported to both
                    // delegates before the break ends the thread.
                    if (!(e instanceof InterruptedException)) {
                        synchronized (syncObject) {
                            delegate = delgateAudioEncode;
                            delegate2 = delgatePTT;
                        }
                        if (delegate != null) {
                            delegate.onAudioCaptureError(ERROR_CAPTURE_READ_FAIL);
                        }
                        if (delegate2 != null) {
                            delegate2.onAudioCaptureError(ERROR_CAPTURE_READ_FAIL);
                        }
                    }
                    break;
                }
            }
        }
    };

}
