/*
 * Keeps one process-wide set of provisioned settings for recording, upload, location and video
 * sharing in public fields, each with a getter and a setter. getInstance(Context) creates the
 * single instance on its first call, and getInstance() then returns that instance. clear() puts
 * most fields back to their reset values. Because the fields are public, callers may read or write
 * them directly as well as through the accessors, and both routes see the same values.
 */
package com.lorletra.proptt.upload.data;

import android.content.Context;

public class ProvisionTokenRepository {
    private final String PREF = "ProVisionTokenRepository";
    public String useUpload;
    public String videoRecord;
    public int videoTOT;
    public String videoQuality;
    public String audioRecord;
    public int audioTOT;
    public String audioQuality;
    public String picture;
    public String selectFile;
    public String listLookup;
    public String settingLock;
    /**
     * -1 is both the starting value and the value clear() restores, so reading -1 right after
     * creation or a clear() means no interval has been stored yet.
     */
    public int recordInterval = -1;
    public String storageLimit;
    public int attemptUpload;
    public int fileDeletionCycle;
    public int listDeletionCycle;
    public String cancelFile;
    /**
     * Starts false by field default, but clear() sets it to true, so a freshly created instance
     * and a cleared one differ here; the same holds for useVideoView.
     */
    public boolean showVideoShare;
    public boolean useVideoView;            // 제어화면 - 동영상 탭 활성화
    public boolean showMenuButtons;         //하위 메뉴 표시
    public String useH265;                  //영상 설정 - H265 사용
    public String uploadConnectivity;       //네트워크 설정 - 업로드 연결성
    public String camera;                   //동영상 설정 - 카메라 설정
    public String sendLocation;             //위치정보 설정 - 위치정보 보내기
    public String locationSensitivity;      //위치정보 설정 - 위치정보 수신감도
    public String locationTransferCycle;    //위치정보 설정 - 위치정보 전송주기
    public String pttAudioQuality;           //PTT 감지 음성품질 설정
    public String videoShareQuality;
    private static ProvisionTokenRepository instance;
    private Context context;

    private ProvisionTokenRepository (Context context) {
        this.context = context;
    }

    /**
     * Creates the instance only on the first call. Later calls return that same instance and
     * ignore their context argument, so the context kept is always the one from the first call.
     */
    public static ProvisionTokenRepository getInstance(Context context) {
        if(instance == null) {
            instance = new ProvisionTokenRepository(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once, so callers of this overload
     * depend on that call having happened earlier.
     */
    public static ProvisionTokenRepository getInstance() {
        return instance;
    }

    /**
     * Sets strings to null, the counters to 0, recordInterval back to -1 and the two display flags
     * to true. showMenuButtons, pttAudioQuality and videoShareQuality are not touched, so their
     * values survive a clear.
     */
    public void clear() {
        useUpload = null;
        videoRecord = null;
        videoQuality = null;
        audioRecord = null;
        audioQuality = null;
        picture = null;
        selectFile = null;
        listLookup = null;
        settingLock = null;
        storageLimit = null;
        cancelFile = null;
        videoTOT = 0;
        audioTOT = 0;
        // Restored to -1 rather than 0 like the other counters, which matches its field
        // initializer.
        recordInterval = -1;
        attemptUpload = 0;
        fileDeletionCycle = 0;
        listDeletionCycle = 0;
        showVideoShare = true;
        useVideoView   = true;
        useH265        = null;
        uploadConnectivity = null;
        camera = null;
        sendLocation = null;
        locationSensitivity = null;
        locationTransferCycle = null;
    }

    /**
     * Like every accessor here, returns the field exactly as stored, which is null after clear()
     * until a new value is set.
     */
    public String getUseUpload() {
        return useUpload;
    }

    public void setUseUpload(String useUpload) {
        this.useUpload = useUpload;
    }

    public String getVideoRecord() {
        return videoRecord;
    }

    public void setVideoRecord(String videoRecord) {
        this.videoRecord = videoRecord;
    }

    /**
     * As a plain int, an unset value reads as 0, the same value it has after clear().
     */
    public int getVideoTOT() {
        return videoTOT;
    }

    public void setVideoTOT(int videoTOT) {
        this.videoTOT = videoTOT;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }

    public String getAudioRecord() {
        return audioRecord;
    }

    public void setAudioRecord(String audioRecord) {
        this.audioRecord = audioRecord;
    }

    public int getAudioTOT() {
        return audioTOT;
    }

    public void setAudioTOT(int audioTOT) {
        this.audioTOT = audioTOT;
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getSelectFile() {return selectFile;}

    public void setSelectFile(String selectFile) {this.selectFile = selectFile;}

    public String getListLookup() {
        return listLookup;
    }

    public void setListLookup(String listLookup) {
        this.listLookup = listLookup;
    }

    public String getSettingLock() {
        return settingLock;
    }

    public void setSettingLock(String settingLock) {
        this.settingLock = settingLock;
    }

    public int getRecordInterval() {
        return recordInterval;
    }

    public void setRecordInterval(int recordInterval) {
        this.recordInterval = recordInterval;
    }

    public String getStorageLimit() {
        return storageLimit;
    }

    public void setStorageLimit(String storageLimit) {
        this.storageLimit = storageLimit;
    }

    public int getAttemptUpload() {
        return attemptUpload;
    }

    public void setAttemptUpload(int attemptUpload) {
        this.attemptUpload = attemptUpload;
    }

    public int getFileDeletionCycle() {
        return fileDeletionCycle;
    }

    public void setFileDeletionCycle(int fileDeletionCycle) {
        this.fileDeletionCycle = fileDeletionCycle;
    }

    public int getListDeletionCycle() {
        return listDeletionCycle;
    }

    public void setListDeletionCycle(int listDeletionCycle) {
        this.listDeletionCycle = listDeletionCycle;
    }

    public String getCancelFile() {return cancelFile;}

    public void setCancelFile(String cancelFile) {this.cancelFile = cancelFile;}

    public boolean getShowVideoShare() {return showVideoShare;}

    public void setShowVideoShare(boolean showVideoShare) {this.showVideoShare = showVideoShare;}

    public boolean getUseVideoView() {return useVideoView;}

    public void setUseVideoView(boolean useVideoView) {this.useVideoView = useVideoView;}

    /**
     * Not reset by clear(), so it keeps whatever value was last set, or false if it was never set.
     */
    public boolean getShowMenuButtons() {return showMenuButtons;}

    public void setShowMenuButtons(boolean showMenuButtons) {this.showMenuButtons = showMenuButtons;}

    /**
     * Stored as a string, as are most settings here. No parsing or checking happens in this class,
     * so callers must interpret the values themselves.
     */
    public String getUploadConnectivity() {return uploadConnectivity;}

    public void setUploadConnectivity(String uploadConnectivity) {this.uploadConnectivity = uploadConnectivity;}

    public String getCamera() {return camera;}

    public void setCamera(String camera) {this.camera = camera;}

    public String getUseH265() {return useH265;}

    public void setUseH265(String useH265) {this.useH265 = useH265;}

    public String getSendLocation() {return sendLocation;}

    public void setSendLocation(String sendLocation) {this.sendLocation = sendLocation;}

    public String getLocationSensitivity() {return locationSensitivity;}

    public void setLocationSensitivity(String locationSensitivity) {this.locationSensitivity = locationSensitivity;}

    public String getLocationTransferCycle() {return locationTransferCycle;}

    public void setLocationTransferCycle(String locationTransferCycle) {this.locationTransferCycle = locationTransferCycle;}

    /**
     * Not reset by clear(), so it is null only until a value is first set; videoShareQuality
     * behaves the same way.
     */
    public String getPTTAudioQuality() {return pttAudioQuality;}

    public void setPTTAudioQuality(String pttAudioQuality) {this.pttAudioQuality = pttAudioQuality;}

    public String getVideoShareQuality() {return videoShareQuality;}

    public void setVideoShareQuality(String videoShareQuality) {this.videoShareQuality = videoShareQuality;}
}
