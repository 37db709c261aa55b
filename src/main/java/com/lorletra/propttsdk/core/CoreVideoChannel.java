/*
 * Holds the state of one video channel: its connection details (address, port, token, SSL flag,
 * protocol), its sharing state, decoder progress flags and a buffer of packets. updateChannelInfo
 * copies values from a server JSON object onto this object and onto the inherited channel fields,
 * and it touches only the keys that are present. The other methods are plain accessors. The packet
 * deque, its length counter, the decoded flags and the codec bytes are not linked to each other
 * here, so the code that fills and drains the buffer must keep them consistent.
 */
package com.lorletra.propttsdk.core;

import android.content.Context;

import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.URLDecoder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreVideoChannel extends VideoChannel {
    // share state
    public final static int VIDEO_SHARE_STATE_NONE = 0; // shared by none
    public final static int VIDEO_SHARE_STATE_SHARE_BY_ME = 1; // shared by me
    public final static int VIDEO_SHARE_STATE_SHARE_BY_OTHER = 2; // shared by other

    protected String ip;
    protected int port;
    protected String OTPToken;
    protected boolean useSSL;
    protected String protocol;
    protected VideoConfig videoConfig = null;
    /**
     * Starts at 2 and changes only through setPrevVideoQuality; nothing else in this class reads
     * or changes it.
     */
    protected int prevVideoQuality = 2;

    // share state
    protected int shareState = VIDEO_SHARE_STATE_NONE;

    // video packet deque
    private Deque<byte[]> videoPacketData = new ArrayDeque<byte[]>();
    /**
     * Not derived from the deque: callers set it through setVideoPacketDataLength and must update
     * it each time they change the deque.
     */
    private int videoPacketDataLength = 0;
    private boolean isDecodedFirstIFrame = false;
    private boolean isDecodedCodecInfo = false;
    private byte[] codecInfo = null;
    private int userCount = 0;
    /**
     * Set only from the ShareLocations key in updateChannelInfo; no accessor in this class reads
     * it.
     */
    private boolean shareLocations = false;

    public CoreVideoChannel(Context context) {
        super(context);
    }


    /**
     * A null object is ignored. Each key is applied only when present, so a partial object leaves
     * the other fields as they were.
     */
    public void updateChannelInfo(JSONObject info) {
        if (info != null) {
            // A JSONException on one key, such as a non-numeric Port, stops the remaining updates;
            // keys checked before it stay applied.
            try {
                if (info.has("VideoChannelID")) {
                    channelID = info.getInt("VideoChannelID");
                }
                if (info.has("ChannelName")) {
                    channelName = info.getString("ChannelName");
                }
                if (info.has("Description")) {
                    // The description arrives URL-encoded and is stored decoded.
                    channelDescription = URLDecoder.decode(info.getString("Description"));
                }
                if (info.has("IsEncrypted")) {
                    encrypted = info.getBoolean("IsEncrypted");
                }
                if (info.has("ShareLocations")) {
                    shareLocations = info.getBoolean("ShareLocations");
                }
                if (info.has("SharerID")) {
                    ownerID = info.getString("SharerID");
                }
                if (info.has("SharerName")) {
                    ownerName = info.getString("SharerName");
                }
                if (info.has("ChannelType")) {
                    channelType = info.getInt("ChannelType");
                }
                // OwnerID and OwnerName are checked after SharerID and SharerName, so when both
                // pairs are present the owner values are the ones kept.
                if (info.has("OwnerID")) {
                    ownerID = info.getString("OwnerID");
                }
                if (info.has("OwnerName")) {
                    ownerName = info.getString("OwnerName");
                }
                if (info.has("IP")) {
                    ip = info.getString("IP");
                }
                if (info.has("Port")) {
                    port = info.getInt("Port");
                }
                if (info.has("UseSSL")) {
                    useSSL = info.getBoolean("UseSSL");
                }
                // The CMToken key supplies the value stored in OTPToken.
                if (info.has("CMToken")) {
                    OTPToken = info.getString("CMToken");
                }
                if (info.has("MediaProfileID")) {
                    mediaProfileID = info.getInt("MediaProfileID");
                }
                if (info.has("Protocol")) {
                    protocol = info.getString("Protocol");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOTPToken() {
        return OTPToken;
    }

    public void setOTPToken(String OTPToken) {
        this.OTPToken = OTPToken;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public int getShareState() {
        return shareState;
    }

    public void setShareState(int shareState) {
        this.shareState = shareState;
    }

    public String getProtocol(){
        return protocol;
    }

    public void setProtocol(String protocol){
        this.protocol = protocol;
    }

    public void setEvent(VideoChannelEvent event) {
        this.event = event;
    }

    /**
     * Returns the live deque, not a copy, so a caller's changes are seen by every other holder of
     * it.
     */
    public Deque<byte[]> getVideoPacketData() {
        return videoPacketData;
    }

    public int getVideoPacketDataLength() {
        return videoPacketDataLength;
    }

    public void setVideoPacketDataLength(int videoPacketDataLength) {
        this.videoPacketDataLength = videoPacketDataLength;
    }

    public boolean isDecodedIrstIFrame() {
        return isDecodedFirstIFrame;
    }

    public void setIsDecodedIrstIFrame(boolean isDecodedFirstIFrame) {
        this.isDecodedFirstIFrame = isDecodedFirstIFrame;
    }

    public boolean isDecodedCodecInfo() {
        return isDecodedCodecInfo;
    }

    public void setIsDecodedCodecInfo(boolean isDecodedCodecInfo) {
        this.isDecodedCodecInfo = isDecodedCodecInfo;
    }

    public byte[] getCodecInfo() {
        return codecInfo;
    }

    public void setCodecInfo(byte[] codecInfo) {
        this.codecInfo = codecInfo;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public int getPrevVideoQuality() {
        return prevVideoQuality;
    }

    public void setPrevVideoQuality(int prevVideoQuality) {
        this.prevVideoQuality = prevVideoQuality;
    }

    public int getUserCount() {
        return userCount;
    }

    /**
     * Negative counts are dropped: setUserCount(-1) keeps the previous value, while 0 is accepted.
     */
    public void setUserCount(int userCount) {
        if (userCount>=0) {
            this.userCount = userCount;
        }
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }
}
