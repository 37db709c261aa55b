package com.lorletra.proptt.upload.data;

/**
 * One row of the record table as the audio, video and picture list adapters show it.
 */
public class RecordData {
    private int id;
    /**
     * Upload state of the file; PTTService writes RecordDB.SENDING, SENT or ERROR into the record
     * table.
     */
    private int status;
    private String filePath;
    private int playTime;
    /**
     * Size in bytes, as an int; FileUtils.getReadableFileSize formats it.
     */
    private int fileSize;
    /**
     * The dates stay as the text the table holds; nothing here parses or checks them.
     */
    private String startDate;
    private String fileDate;
    private String createDate;
    private String uploadDate;
    private String errorMessage;

    public int getID() { return id; }
    public void setID(int id) { this.id = id; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public int getPlayTime() { return playTime; }
    public void setPlayTime(int playTime) { this.playTime = playTime; }
    public int getFileSize() { return fileSize; }
    public void setFileSize(int fileSize) { this.fileSize = fileSize; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getFileDate() { return fileDate; }
    public void setFileDate(String fileDate) { this.fileDate = fileDate; }
    public String getCreateDate() { return createDate; }
    public void setCreateDate(String createDate) { this.createDate = createDate; }
    public String getUploadDate() { return uploadDate; }
    public void setUploadDate(String uploadDate) { this.uploadDate = uploadDate; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
