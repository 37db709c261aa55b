/*
 * Holds the settings of one video channel and relays camera, preview, stream and playback requests
 * to the shared PTTController. The quality setters keep bitrate, frame rate and key-frame rate in
 * fields for the getters, then forward the request keyed by channelID. startPreview passes the
 * stored videoQuality, so set the quality before the preview starts. setUseH265 and
 * setVideoQuality(5) together decide mediaProfileID.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;
import android.view.SurfaceView;

import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.view.VideoView;

import com.lorletra.propttsdk.core.PTTController;

/**
 * Per-channel video settings; hardware calls go through the shared PTTController instance, and most calls
 * pass channelID so they act on this channel.
 */
public class VideoChannel {

    protected VideoChannelEvent event;	// 觸發事件
    /**
     * createChannel returns the controller's result without writing it here, so until this field
     * is changed, per-channel calls go out with ID 0.
     */
    protected int channelID = 0;		// 頻道ID
    protected String channelName = "";	// 頻道名稱
    protected String channelDescription = "";	// 頻道說明
    protected int channelType = -1;		// 頻道種類
    protected boolean encrypted = false;// 是否加密頻道
    protected String ownerID = "";		// 頻道擁有者ID
    protected String ownerName = "";	// 頻道擁有者名稱

    /**
     * Chosen by setUseH265 and by setVideoQuality(5); setUseH265(false) falls back to this
     * starting value whenever the current profile is outside the pair that preset 5 uses.
     */
    protected int mediaProfileID = 286269472;
    /**
     * These three rates are overwritten by the setVideoQuality presets and by both
     * setCustomVideoQuality forms; only the getters read them.
     */
    protected int videoBitrate = 512;
    protected int videoFPS = 15;
    protected int videoKeyFramerate = 3;
    protected int videoQuality = 2;		// 0、1、2、3、5: 預設品質, 4: 自訂品質
    protected boolean foreground = false;
    protected boolean enablePlayVideo = true;	// 強制是否要播影像
    protected boolean useH265 = false;
    protected boolean useSoftwareDecoder = false;

    private PTTController controller = null;

    /**
     * Protected, so instances come from within the package or subclasses; the PTTController is the
     * per-context singleton.
     */
    protected VideoChannel(Context context){
        controller = PTTController.getInstance(context);
    }

    public int createChannel(String name){
        return controller.createVideoChannel(name);
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public int getChannelID() {
        return channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getChannelType() {
        return channelType;
    }

    public boolean getEnablePlayVideo() {
        return enablePlayVideo;
    }

    public boolean getEncrypted() {
        return encrypted;
    }

    public VideoChannelEvent getEvent() {
        return event;
    }

    public int getMediaProfileID() {
        return mediaProfileID;
    }

    /**
     * Orientation lives in the controller, not in this channel, so every VideoChannel on the same
     * controller reads and writes one shared value through this getter and setOrientation.
     */
    public int getOrientation(){
        return controller.getVideoOrientation();
    }

    public String getOwnerID() {
        return ownerID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getVideoFPS() {
        return videoFPS;
    }

    public int getVideoKeyFramerate() {
        return videoKeyFramerate;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isUseH265() {
        return useH265;
    }

    public boolean isUseSoftwareDecoder() {
        return useSoftwareDecoder;
    }

    /**
     * Camera, flash, preview surface, zoom and the byte-bitrate switch carry no channelID, so they
     * act on the controller's single capture setup whatever channel this is.
     */
    public int setCamera(String camera){
        return controller.setVideoShareCamera(camera);
    }

    public int setCameraFlash(boolean bFlashOn){
        return controller.setCameraFlash(bFlashOn);
    }

    public int setCameraPreview(SurfaceView preview) {
        return controller.setVideoSharePreview(preview);
    }

    public int setCameraZoom(int zoom){
        return controller.setZoom(zoom);
    }

    public void setChannelDescription(String description) {
        channelDescription = description;
    }
    ///设定视频质量
    public int setCustomVideoQuality(int width, int height, int bitrate, int fps, int keyframerate){
        // Marks the quality as custom (4) and stores the rates for the getters before forwarding;
        // width and height are passed on but not kept.
        videoQuality = 4;
        videoBitrate = bitrate;
        videoFPS = fps;
        videoKeyFramerate = keyframerate;
        return controller.setCustomVideoQuality(channelID, width, height, bitrate, fps, keyframerate);
    }
    ///设置是否播放视频
    public void setEnablePlayVideo(boolean enable){
        // Only a change reaches the controller. Because the field starts true, a first call with
        // true sends nothing.
        if(enable!=enablePlayVideo){
            enablePlayVideo = enable;
            controller.setEnablePlayVideoShare(channelID, enable);
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setOrientation(int orientation){
        controller.setVideoOrientation(orientation);
    }

    public int setPlayView(VideoView view){
        return controller.setVideoSharePlayView(channelID, view);
    }

    public void setUseByteBitrate(boolean enable){
        controller.setUseByteBitrateForVideoShare(enable);
    }

    public void setUseH265(boolean useH265) {
        this.useH265 = useH265;
        // 切換 H.264 / H.265 對應的媒體模板
        if(useH265){
            // The two profiles tested here are the pair setVideoQuality(5) picks. Inside that pair
            // only the codec is swapped; from any other profile the default pair is used. Example:
            // from 286269472, true gives 286273568 and false returns 286269472; after
            // setVideoQuality(5) without H.265 the profile is -2147475424, and true turns it into
            // -2147471328.
            if( mediaProfileID == -2147475424
                    || mediaProfileID == -2147471328){
                mediaProfileID = -2147471328;
            }else{
                mediaProfileID = 286273568;
            }
        }else{
            if( mediaProfileID == -2147471328
                    || mediaProfileID == -2147475424){
                mediaProfileID = -2147475424;
            }else{
                mediaProfileID = 286269472;
            }
        }
    }

    public int setUseSoftwareDecoder(boolean useSoftwareDecoder) {
        // The flag is kept only on this object and read back through isUseSoftwareDecoder; the
        // result is always 0.
        this.useSoftwareDecoder = useSoftwareDecoder;
        return 0;
    }
    ///设置视频质量
    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
        // A value with no case, such as 4 or 7, leaves bitrate, fps and key-frame rate as they
        // were, but it is still stored and forwarded below.
        switch (videoQuality){
            case 0:
                videoBitrate = 2048;
                videoFPS = 17;
                videoKeyFramerate = 2;
                break;
            case 1:
                videoBitrate = 1024;
                videoFPS = 15;
                videoKeyFramerate = 3;
                break;
            case 2:
                videoBitrate = 512;
                videoFPS = 10;
                videoKeyFramerate = 4;
                break;
            case 3:
                videoBitrate = 256;
                videoFPS = 7;
                videoKeyFramerate = 5;
                break;
            // Preset 5 uses the same rates as 0 but also moves mediaProfileID into the pair that
            // setUseH265 swaps between, matching the current useH265 flag.
            case 5:
                videoBitrate = 2048;
                videoFPS = 17;
                videoKeyFramerate = 2;
                if(useH265 ){
                    mediaProfileID = -2147471328;
                }else{
                    mediaProfileID = -2147475424;
                }
                break;
        }
        // Only the level is forwarded; the rates set above stay local for the getters.
        controller.setVideoQuality(channelID, videoQuality);
    }

    public int setVideoShareManager(IVideoShareManager vsm){
        // The controller call's outcome is not returned; this method always reports 0.
        controller.setVideoShareManager(vsm);
        return 0;
    }
    /// 开启摄像头 预览影像
    public int startPreview(){
        // Sends the stored videoQuality with the channel. stopPreview takes no channelID and stops
        // the controller's one preview.
        return controller.startVideoSharePreview(channelID, videoQuality);
    }
    /// 开始串流
    public int startStream(){
        return controller.startVideoStream(channelID);
    }
    /// 停止预览影像
    public int stopPreview(){
        return controller.stopVideoSharePreview();
    }
    /// 停止串流
    public int stopStream(){
        return controller.stopVideoStream(channelID);
    }
    ///自訂視訊串流品質(解析度 和 位元率)
    /*
    参数：
    width 宽度
    height 高度
    bitrate 位元率
    fps 帧率(frame rate)
    keyFramerate key帧率(key frame rate)
    keyframeLevel key帧等级
    */
    public int setCustomVideoQuality(int width, int height, int bitrate, int fps, int keyframerate, int keyframeLevel){
        // Same as the five-argument form, plus keyframeLevel, which is forwarded but not stored.
        videoQuality = 4;
        videoBitrate = bitrate;
        videoFPS = fps;
        videoKeyFramerate = keyframerate;
        return controller.setCustomVideoQuality(channelID, width, height, bitrate, fps, keyframerate, keyframeLevel);
    }

}
