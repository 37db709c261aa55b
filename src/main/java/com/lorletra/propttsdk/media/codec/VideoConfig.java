/*
 * Mutable holder for video settings handed to encoders and decoders through configureVideo. Fields
 * start at MediaConfig's defaults: 160x120, quality 25 (VIDEO_QUALITY_LOW), 256*1024 = 262144 bps,
 * 5 fps, key-frame rate 1 and color format 2 (RGB8888), with enabled false and previewFormat 0.
 * Decoders also write into it, as H264Decoder does with the decoded width, height and YUV420.
 */
package com.lorletra.propttsdk.media.codec;

public class VideoConfig {
    private boolean enabled;
    private int width = 160;
    private int height = 120;
    private int quality = 25;
    /**
     * Rotation in degrees; unlike MediaConfig's capture rotation default of 90, it starts at 0.
     */
    private int degree = 0;
    private int bps = 262144;
    private int fps = 5;
    private int keyFrameRate = 1;
    private int previewFormat;
    /**
     * Compared against MediaConfig's color-format ids; the default 2 equals RGB8888.
     */
    private int colorFormat = 2;

    public int getBps() {
        return this.bps;
    }

    public int getColorFormat() {
        return this.colorFormat;
    }

    public int getDegree() {
        return this.degree;
    }

    public int getFps() {
        return this.fps;
    }

    public int getHeight() {
        return this.height;
    }

    public int getKeyFrameRate() {
        return this.keyFrameRate;
    }

    public int getPreviewFormat() {
        return this.previewFormat;
    }

    public int getQuality() {
        return this.quality;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Builds one line of space-separated name=value pairs for logging, for example starting
     * "width=160 height=120 qaulity=25 bps=262144" for a new instance.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(new StringBuilder("width=").append(this.width).toString()).append(new StringBuilder(" height=").append(this.height).toString()).append(new StringBuilder(" qaulity=").append(this.quality).toString()).append(new StringBuilder(" bps=").append(this.bps).toString()).append(new StringBuilder(" keyFrameRate=").append(this.keyFrameRate).toString()).append(new StringBuilder(" fps=").append(this.fps).toString()).append(new StringBuilder(" degree=").append(this.degree).toString()).append(new StringBuilder(" colorFomat=").append(this.colorFormat).toString()).append(new StringBuilder(" previewFormat=").append(this.previewFormat).toString());
        return buff.toString();
    }

    public void setBps(int bps) {
        this.bps = bps;
    }

    public void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setKeyFrameRate(int keyFrameRate) {
        this.keyFrameRate = keyFrameRate;
    }

    public void setPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
