/*
 * Holds the metadata of one uploaded file, such as its name, path, size, type, index, play time,
 * owner, location and dates. It also holds a per-process sequence number and the shared
 * PTTController looked up from its Context. The constructor is protected, so instances come from
 * subclasses or from this package. In this class, createChannel, startStream and stopStream return
 * 0 and do nothing else.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;

import com.lorletra.propttsdk.events.UploadChannelEvent;

import com.lorletra.propttsdk.core.PTTController;

import java.io.File;

public class UploadChannel {
    /**
     * Counter shared by every instance. Each constructor call pre-increments it, so the first
     * channel gets nID 1, the next gets 2, and nothing here resets it.
     */
    static protected int g_nID = 0;
    protected UploadChannelEvent event;
    protected Context context;
    protected int pttChannelID = 0;
    protected int nID = 0;

    public int getFileType() {
        return fileType;
    }

    protected int fileType = PTTConst.FILE_OTHER;
    protected int fileID = 0;
    public int getFileIndex() {
        return fileIndex;
    }

    public void setFileIndex(int nIndex) {
        this.fileIndex = nIndex;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    protected int fileIndex = 0;
    protected int playTime = 0;


    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    protected String fileName = "";
    protected long fileSize = 0;
    protected String filePath = "";
    protected double latitude = 0;
    protected double longitude = 0;
    protected String startDate = "";
    protected String createDate = "";
    protected boolean encrypted = false;
    protected String  ownerID = "";
    protected String ownerName = "";

    protected boolean	foreground = false;
    protected PTTController controller = null;

    protected UploadChannel(Context context) {
        this.context = context;
        controller = PTTController.getInstance(context);
        nID = ++g_nID;
    }

    public int createChannel(String location) {
        return 0;
    }

    public int startStream() {
        return 0;
    }

    public int stopStream() {
        return 0;
    }

    public boolean getEncrypted() { return encrypted; }

    public UploadChannelEvent getEvent() {
        return event;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Drops exactly one trailing separator: with '/' as the separator, 'a/b/' becomes 'a/b' while
     * 'a/b//' keeps one slash. A null pathname is stored first and then throws
     * NullPointerException at endsWith.
     */
    public void setFilePath(String pathname ) {
        this.filePath = pathname;
        if(pathname.endsWith( File.separator )) {
            this.filePath = pathname.substring(0, pathname.length() - 1);
        }
    }
    public long getFileSize() { return fileSize; }

    public int getID() { return nID; }

    public String getOwnerID() {
        return ownerID;
    }

    public String getOwnerName() {
        return ownerName;
    }
}
