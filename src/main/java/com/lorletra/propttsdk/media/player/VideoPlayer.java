/*
 * Plays one channel's video. play queues encoded frames, and a decode thread started by start
 * feeds them to the decoder. The decode callback draws each frame on a GL surface or, in
 * waitUntilRender mode, holds it in decodedBuffer until render draws it. setPlayView builds a view
 * on the main thread: a TextureView for surface-based H.264 and H.265 decoders, or a
 * GLVideoSurface whose renderer this class feeds. The decoder must be set before setPlayView for
 * any view to be built, and stop ends the decode thread until start runs again.
 */
package com.lorletra.propttsdk.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.audio2.VideoPlayListener;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.H264.SurfaceH264Decoder;
import com.lorletra.propttsdk.media.codec.H265.H265NativeDecoder;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import video.render.GLVideoSurface;
import video.render.VideoRenderer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class VideoPlayer {

    private int channelID;
    /**
     * Slot passed to the renderer by start and render; kept so start() can reuse it.
     */
    private int renderSlot;
    private Context context;
    private VideoPlayListener listener;
    private VideoRenderer renderer;
    private VideoView parentPlayView;
    private GLVideoSurface glSurfaceView;
    private MCDecoder videoDecoder;
    /**
     * Last resetConfig passed to start, reused by start().
     */
    private boolean resetOnStart;
    private int rotation = 0;
    /**
     * Format used by start before any frame arrives; the draw paths overwrite these from the
     * decoder config whenever it changes.
     */
    private int videoWidth = 160;
    private int videoHeight = 120;
    private boolean waitUntilRender = false;
    /**
     * Decoded frames held for render in waitUntilRender mode; a concurrent deque, so the callback
     * can add while render polls without a lock.
     */
    private Deque decodedBuffer = new ConcurrentLinkedDeque();
    private boolean started = false;
    /**
     * Encoded frames from play waiting for the decode thread; frameLock guards the add, peek and
     * remove calls.
     */
    private Deque pendingQueue = new ArrayDeque();
    private Thread decodeThread = null;

    public int getChannelID() {
        return this.channelID;
    }

    /**
     * Reference the GL runnable in setPlayView uses to bind the new surface.
     */
    private VideoPlayer self = null;

    public VideoPlayer(Context context) {
        this.context = context;

        self = this;
    }

    /**
     * Runs on the main thread from setPlayView; until it has run, renderer stays unset and decoded
     * frames are not drawn.
     */
    private void bindGLSurface(GLVideoSurface glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        if (this.glSurfaceView != null) {
            this.renderer = this.glSurfaceView.getRenderer();
        }
    }

    /**
     * Resets the renderer's ready frame, then asks the surface to redraw with that state.
     */
    public void clearRenderer() {
        if (this.renderer != null) {
            this.renderer.resetFrameReady();

            if (this.glSurfaceView != null) {
                this.glSurfaceView.requestRender();
            }
        }
    }

    public Deque<QueueElement> getDecodedBuffer() {
        return decodedBuffer;
    }

    public VideoView getParentPlayView() {
        return parentPlayView;
    }

    public MCDecoder getVideoDecoder() {
        return videoDecoder;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isWaitUntilRender() {
        return waitUntilRender;
    }

    /**
     * Only queues the frame and always returns true; decoding happens later on the decode thread,
     * which needs start to have run.
     */
    public boolean play(int channelID, QueueElement queueElement) {
        this.channelID = channelID;

        synchronized (frameLock) {
            this.pendingQueue.add(queueElement);
        }

        return true;
    }

    /**
     * Draws at most one held frame per call, with the same format check as the decode callback,
     * and reports the frame to the listener even when no surface is bound. Returns true in every
     * case, including an empty buffer.
     */
    public boolean render() {
        QueueElement queueElement = (QueueElement) decodedBuffer.pollFirst();
        if (queueElement != null) {

            // render
            if (this.glSurfaceView != null && this.renderer != null && videoDecoder != null) {
                VideoConfig videoConfig = videoDecoder.getVideoConfig();

                // check changes
                if (
                        this.renderer.getVideoWidth() != videoConfig.getWidth() ||
                                this.renderer.getVideoHeight() != videoConfig.getHeight() ||
                                this.renderer.getVideoRotation() != queueElement.rotate ||
                                this.renderer.getColorFormat() != videoConfig.getColorFormat()
                ) {
                    this.videoWidth = videoConfig.getWidth();
                    this.videoHeight = videoConfig.getHeight();
                    this.rotation = queueElement.rotate;

                    this.renderer.setVideoFormatAndColor(
                            this.renderSlot,
                            this.rotation,
                            this.videoWidth,
                            this.videoHeight,
                            videoConfig.getColorFormat()
                    );
                }

                this.renderer.feedFrame(queueElement.buffer, queueElement.bufferLen);
                this.glSurfaceView.requestRender();
            }

            if (this.listener != null) {
                this.listener.onVideoPlayed(this.channelID, videoDecoder.codec, queueElement);
            }
        }

        return true;
    }

    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }

    public void setDelegate(VideoPlayListener delegate) {
        this.listener = delegate;
    }

    public void setIsWaitUntilRender(boolean waitUntilRender) {
        this.waitUntilRender = waitUntilRender;
    }

    /**
     * All view changes are posted to the main looper, since Android views may only be touched on
     * that thread. With a null view the parent is cleared later on the main thread; with a view
     * but no decoder, only parentPlayView is stored.
     */
    public void setPlayView(VideoView playView) {
        DLog.log("VideoPlayer", "setPlayView playView : " + playView + " videoDecoder : " + videoDecoder);
        if (playView != null) {
            parentPlayView = playView;

            if (videoDecoder != null) {
                // These decoders receive the TextureView to render into, so this path binds no GL
                // surface.
                if (videoDecoder instanceof SurfaceH264Decoder || videoDecoder instanceof H265NativeDecoder) {
                    // surface
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            playView.removeAllViews();

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );

                            TextureView tv = new TextureView(context);
                            tv.setLayoutParams(lp);

                            playView.addView(tv);

                            videoDecoder.setPlayView(tv);
                        }
                    });
                } else {
                    // gl view
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );

                            GLVideoSurface glView = new GLVideoSurface(context);

                            glView.setLayoutParams(lp);

                            playView.removeAllViews();
                            playView.addView(glView);

                            self.bindGLSurface(glView);
                        }
                    });
                }
            }
        } else {
            // remove surface
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove
                    if (parentPlayView != null) {
                        parentPlayView.removeAllViews();
                    }

                    parentPlayView = null;
                }
            });
        }
    }

    /**
     * Guards pendingQueue between play and the decode thread.
     */
    private Object frameLock = new Object();

    /**
     * Takes decoderLock, so a swap waits for any decode in progress to end.
     */
    public void setVideoDecoder(MCDecoder videoDecoder) {
        synchronized(decoderLock) {
            this.videoDecoder = videoDecoder;
        }
    }

    /**
     * Restarts with the stored width, height and rotation.
     */
    public boolean start(int renderSlot, boolean resetConfig) {
        return start(renderSlot, videoWidth, videoHeight, rotation, resetConfig);
    }

    /**
     * Clears decodedBuffer but leaves pendingQueue, so frames queued by play are decoded after the
     * next start. It waits at most 100 ms for the decode thread, and setting decodeThread to null
     * also makes that thread's loop condition fail.
     */
    public boolean stop(boolean fClearRenderer) {
        this.decodedBuffer.clear();

        if (fClearRenderer) {
            if (this.glSurfaceView != null) {
                this.glSurfaceView.onPause();

                this.clearRenderer();
            }
        }

        if (this.decodeThread != null) {
            this.decodeThread.interrupt();

            try {
                this.decodeThread.join(100);
            } catch (Exception e) {
                // ignore
            }
        }

        this.decodeThread = null;

        started = false;

        return true;
    }

    public boolean start() {
        return start(this.renderSlot, this.videoWidth, this.videoHeight, this.rotation, this.resetOnStart);
    }

    /**
     * With resetConfig, a bound surface is paused and resumed before the new format is set. An old
     * decode thread is interrupted and joined for up to 100 ms; if it is still running, the
     * identity check in its loop stops it on its next pass.
     */
    public boolean start(int renderSlot, int width, int height, int rotation, boolean resetConfig) {
        started = true;
        this.renderSlot = renderSlot;
        this.resetOnStart = resetConfig;

        if (this.glSurfaceView != null) {
            this.renderer = this.glSurfaceView.getRenderer();

            if (resetConfig) {
                this.glSurfaceView.onPause();
                this.glSurfaceView.onResume();

                this.renderer.setVideoFormat(renderSlot, rotation, width, height);
            }
        }

        if (this.decodeThread != null) {
            this.decodeThread.interrupt();

            try {
                this.decodeThread.join(100);
            } catch (Exception e) {
                // ignore
            }
        }

        this.decodeThread = new Thread(this.decodeRunnable, "VideoPlayer Decode Thread");

        this.decodeThread.start();

        return true;
    }

    // guards videoDecoder
    private Object decoderLock = new Object();
    private Runnable decodeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int re = 0;

                // Runs only while this thread is still decodeThread and not interrupted, so
                // replacing or clearing decodeThread stops it. The head is peeked, decoded and
                // then removed, and a decoder result of -10 is reported to the listener as an
                // error.
                while (decodeThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                    // pick from queue
                    if (pendingQueue.size() > 0) {
                        QueueElement queueElement;

                        synchronized(frameLock) {
                            queueElement = (QueueElement) pendingQueue.getFirst();
                        }

                        if (videoDecoder != null) {
                            synchronized(decoderLock) {
                                re = videoDecoder.decode(channelID, queueElement, decodeCallback);

                                if (re == -10) {
                                    if (listener != null) {
                                        listener.onVideoError(channelID, re);
                                    }
                                }
                            }
                        }

                        if (videoDecoder instanceof SurfaceH264Decoder) {
                            // keep the frame for another try when decode returns -1000
                            if (re != -1000) {
                                synchronized(frameLock) {
                                    pendingQueue.removeFirst();
                                }
                            }
                        } else {
                            synchronized(frameLock) {
                                pendingQueue.removeFirst();
                            }
                        }
                    } else {
                        try {
                            // An idle queue is polled every 100 ms; an interrupt during the sleep
                            // sets the flag again so the loop ends.
                            Thread.sleep(100);
                        } catch(Exception e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } catch(Exception e) {
                e.getStackTrace();
            }
        }
    };

    DecodeCallback decodeCallback = new DecodeCallback() {
        @Override
        public void onFrame(int channelId, int codec, QueueElement element) {
            // In waitUntilRender mode frames are held for render instead of being drawn here.
            // Otherwise the frame is drawn inside the callback: the renderer is reconfigured when
            // size, rotation or color format differs, and the surface is resumed before each frame
            // is fed.
            if (waitUntilRender) {
                decodedBuffer.add(element);
                return;
            }
            // render
            if (glSurfaceView != null && renderer != null && videoDecoder != null) {
                VideoConfig videoConfig = videoDecoder.getVideoConfig();

                // check changes
                if (
                        renderer.getVideoWidth() != videoConfig.getWidth() ||
                                renderer.getVideoHeight() != videoConfig.getHeight() ||
                                renderer.getVideoRotation() != element.rotate ||
                                renderer.getColorFormat() != videoConfig.getColorFormat()
                ) {
                    // Stored so that a later start() reuses the latest format.
                    videoWidth = videoConfig.getWidth();
                    videoHeight = videoConfig.getHeight();
                    rotation = element.rotate;

                    renderer.setVideoFormatAndColor(
                            codec,
                            rotation,
                            videoWidth,
                            videoHeight,
                            videoConfig.getColorFormat()
                    );
                }

                // rendering
                glSurfaceView.onResume();

                renderer.feedFrame(element.buffer, element.bufferLen);
                glSurfaceView.requestRender();
            }
        }
    };
}
