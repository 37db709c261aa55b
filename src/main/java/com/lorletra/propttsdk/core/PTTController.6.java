package com.lorletra.propttsdk.core;
import android.Manifest;
import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.network.HttpResponseBlock;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Permission;
import com.lorletra.propttsdk.utils.Util;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate,
        AccessoryController.AccessoryControllerEvent {
    private final String TAG = getClass().getSimpleName();

    private NetworkController _networkController;
    private MediaController _mediaController;

    private Context context;
    private boolean _isCreatingChannel;
    private String _language;
    private String _sha512Password;
    private String _plainPassword;
    private String _secondAuthKey;
    private String _serverVersion = "1.0.0";

    private String _myID = "";
    private String _sessionKey = "";
    private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<>();
    private Map<Integer, TCPClient> _videoShareChannelsMapClientInstance = new HashMap<>();
    private CoreVideoChannel _videoShareAnnouncerChannel;
    private Integer _videoShareAnnouncerChannelID;
    private IVideoShareManager videoShareManager = null;
    private ICryptManager externalCryptManager = null;
    private Map<String, JSONObject> _requestVideoSharePackets;
    private String _receiveOTP;
    private Map<Object, Integer> _sequenceMap;

    private int replacedWidth = 0;
    private int replacedHeight = 0;
    private SparseArray<CoreFileChannel> _fileChannelInstances;
    private boolean isVideoSharePreview;
    private boolean isEncodedFirstIframe;

    public int shareFile(int channelId, int fileChannelId, String filename, long sent) {
        CoreFileChannel channel = _fileChannelInstances.get(fileChannelId);
        if (channel != null) {
            String ip = channel.getIp();
            int port = channel.getPort();
            String fotp = channel.getFotp();
            String protocol = channel.getProtocol();
            String originalFilename = channel.getFileName();

            try {
                JSONObject jo = new JSONObject();
                jo.put("ChannelID", channelId);
                jo.put("FileChannelID", fileChannelId);
                // URLEncoder.encode throws NullPointerException on a null file name, which lands
                // in the catch and yields -1.
                jo.put("FileName", URLEncoder.encode(originalFilename, "UTF-8"));
                // FileSize carries the caller's sent count, not the size stored on the channel.
                jo.put("FileSize", sent);
                jo.put("IP", ip);
                jo.put("Port", port);
                jo.put("CMToken", fotp);
                jo.put("UseSSL", channel.useSSL);
                // Protocol is sent only when non-empty, so the peer sees the key as absent rather
                // than blank.
                if (protocol != null && protocol.length() > 0) {
                    jo.put("Protocol", protocol);
                }

                // Returns the TCP request sequence, or -1 when the file channel is unknown or the
                // request cannot be built.
                int seq = _networkController.requestCommandByTCP((byte) -123, jo);
                writeLog("PRT", "PTTController,shareFile,SHARE_FILE_REQ:" +
                        "channelID:" + channelId + "," +seq);
                return seq;
            } catch (Exception e) {
                e.printStackTrace();
                writeLog("PRT", "PTTController,shareFile," + e.getMessage());
                return -1;
            }
        }

        return -1;
    }

    public int getLocations(int channelId, String pivotDate) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("ChannelID", channelId);
            jo.put("SearchedDate", pivotDate);
            int seq = _networkController.requestCommandByTCP((byte) 225, jo);
            return seq;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike shareFile, a failure returns 0 here, not -1.
        return 0;
    }

    public int createVideoChannel(final String jsonData) {
        int seq = -1;
        // Only one video channel allocation may be in flight; a second call while one is pending
        // returns -2 without sending anything.
        if (!_isCreatingChannel) {
            _isCreatingChannel = true;
            String country = Util.getUserCountry(this.context);
            JSONObject jo = new JSONObject();

            try {
                jo.put("UserID", this._myID);
                jo.put("Password", this._sha512Password);
                if (_plainPassword != null && !_plainPassword.isEmpty()) {
                    jo.put("PlainPassword", this._plainPassword);
                }
                // The session key wins over the second auth key; at most one AuthKey is sent.
                if (_sessionKey != null && !_sessionKey.isEmpty()) {
                    jo.put("AuthKey", this._sessionKey);
                } else if(_secondAuthKey != null && !_secondAuthKey.isEmpty()) {
                    jo.put("AuthKey", this._secondAuthKey);
                }
                jo.put("Language", this._language);
                if (country != null && country.length() > 0) {
                    jo.put("Nation", country);
                }
            } catch (Exception e) {}

            // Use the auth key only when the password hash is empty and a second auth key is set
            boolean useAuthKey = false;
            // Only an empty, non-null password hash together with a non-empty second auth key
            // selects auth-key mode; a null hash never does.
            if((_sha512Password != null && _sha512Password.isEmpty()) && (_secondAuthKey != null && _secondAuthKey.length() != 0)) {
                useAuthKey = true;
            }

            // The sequence number is taken from the shared NetworkController counter before the
            // HTTP request goes out, so the caller can match it against later events; the counter
            // is advanced here, not inside requestCommandByHTTP.
            seq = NetworkController.seq;
            ++NetworkController.seq;
            _sequenceMap.put("createVideoChannel", seq);
            _networkController.requestCommandByHTTP(
                    useAuthKey,
                    "ALLOC_VIDEO_REQ",
                    jo,
                    new HttpResponseBlock() {
                        @Override
                        public void onResponse(boolean isError, int resultCode, String message, String reserved) {
                            writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" +
                                    "isError : " + isError + " statusCode : " + resultCode);

                            if (!isError) {
                                if (resultCode == 200) {
                                    String otp;
                                    String ip;
                                    int port;
                                    boolean useSSL;

                                    try {
                                        JSONObject jsonObject = new JSONObject(message);
                                        otp = jsonObject.getString("OTP");
                                        ip = jsonObject.getString("IP");
                                        port = jsonObject.getInt("Port");
                                        if (jsonObject.has("UseSSL")) {
                                            useSSL = jsonObject.getBoolean("UseSSL");
                                        } else {
                                            useSSL = false;
                                        }
                                        _receiveOTP = otp;

                                        // The server reply is merged with the caller's jsonData
                                        // and tagged with the command name, then stored under the
                                        // OTP so the later session handshake can find this request
                                        // by its token.
                                        JSONObject j1 = PTTController.mergeJSONObjects(jsonObject, new JSONObject(jsonData));
                                        j1.put("commandString", "createVideoChannel");
                                        // Keyed by OTP: a second allocation that returns the same
                                        // OTP replaces the earlier entry.
                                        _requestVideoSharePackets.put(otp, j1);
                                        //Create Connect
                                        TCPClient client = _networkController.tcpMediaSessionConnect(
                                                "VS",
                                                ip,
                                                port,
                                                useSSL,
                                                otp,
                                                0,
                                                null);
                                        if (client != null) {
                                            // Channel ID 0 marks a session whose real channel ID
                                            // is not known yet.
                                            client.setChannelID(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + e.getMessage());
                                    }
                                } else {
                                    // A non-200 status or a transport error clears the in-flight
                                    // flag so a new allocation can be tried; on success the flag
                                    // stays set and is cleared elsewhere.
                                    _isCreatingChannel = false;
                                }
                            } else {
                                _isCreatingChannel = false;
                            }
                        }
                    });
        } else {
            return -2;
        }
        return seq;
    }

    public int createFileChannel(final CoreFileChannel channel, String requestTag) {
        String country = Util.getUserCountry(this.context);
        JSONObject jo = new JSONObject();
        try {
            jo.put("UserID", this._myID);
            jo.put("Password", this._sha512Password);
            if (_plainPassword != null && !_plainPassword.isEmpty()) {
                jo.put("PlainPassword", this._plainPassword);
            }
            if (_sessionKey != null && !_sessionKey.isEmpty()) {
                jo.put("AuthKey", this._sessionKey);
            } else if(_secondAuthKey != null && !_secondAuthKey.isEmpty()) {
                jo.put("AuthKey", this._secondAuthKey);
            }
            jo.put("Language", this._language);
            // RequestFOPT asks the allocation to return an SMToken, which becomes the channel's
            // FOTP used later by shareFile.
            jo.put("RequestFOPT", true);
            if (country != null && country.length() > 0) {
                jo.put("Nation", country);
            }
        } catch (Exception e) {
        }

        int seq = NetworkController.seq;
        ++NetworkController.seq;
        // Unlike createVideoChannel, there is no in-flight guard, so concurrent calls each
        // allocate and overwrite this map entry.
        _sequenceMap.put("createFileChannel", seq);

        // Use the auth key only when the password hash is empty and a second auth key is set
        boolean useAuthKey = false;
        if((_sha512Password != null && _sha512Password.isEmpty()) && (_secondAuthKey != null && _secondAuthKey.length() != 0)) {
            useAuthKey = true;
        }

        this._networkController.requestCommandByHTTP(
            useAuthKey,
            "ALLOC_VIDEO_REQ",
            jo,
            new HttpResponseBlock() {
                @Override
                public void onResponse(boolean isError, int resultCode, String message, String reserved) {
                    writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + "isError : " + isError + " statusCode : " + resultCode);

                    if (!isError) {
                        if (resultCode == 200) {
                            String otp;
                            String ip;
                            int port;
                            String smToken;
                            boolean useSSL;

                            try {
                                JSONObject jsonObject = new JSONObject(message);
                                otp = jsonObject.getString("OTP");
                                ip = jsonObject.getString("IP");
                                port = jsonObject.getInt("Port");
                                // getString throws if SMToken is absent, so a reply without it
                                // connects nothing.
                                smToken = jsonObject.getString("SMToken");
                                if (jsonObject.has("UseSSL")) {
                                    useSSL = jsonObject.getBoolean("UseSSL");
                                } else {
                                    useSSL = false;
                                }

                                //Create Connect
                                channel.setIp(ip);
                                channel.setPort(port);
                                channel.setUseSSL(useSSL);
                                channel.setFotp(smToken);
                                channel.setOtp(otp);

                                TCPClient client = _networkController.tcpMediaSessionConnect(
                                        "FS",
                                        ip,
                                        port,
                                        useSSL,
                                        otp,
                                        0,
                                        channel);
                                if (client != null) {
                                    client.setChannelID(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + e.getMessage());
                            }
                        }
                    }
                }
            });

        return seq;
    }

    public int createUploadChannel(final CoreUploadChannel channel, String requestTag) {
        DLog.log(TAG, "createUploadChannel ");

        String country = Util.getUserCountry(this.context);
        JSONObject jo = new JSONObject();
        try {
            jo.put("UserID", _myID);
            jo.put("Password", _sha512Password);
            if (_plainPassword != null && !_plainPassword.isEmpty()) {
                jo.put("PlainPassword", this._plainPassword);
            }

            if (_sessionKey != null && !_sessionKey.isEmpty()) {
                jo.put("AuthKey", this._sessionKey);
            } else if(_secondAuthKey != null && !_secondAuthKey.isEmpty()) {
                jo.put("AuthKey", this._secondAuthKey);
            }

            jo.put("Language", this._language);
            // RequestUOPT asks for an SMToken that is stored as the channel's UOTP.
            jo.put("RequestUOPT", true);
            if (country != null && country.length() > 0) {
                jo.put("Nation", country);
            }

        } catch (Exception e) {
        }

        int seq = NetworkController.seq;
        ++NetworkController.seq;
        _sequenceMap.put("createUploadChannel", seq);
        // Use the auth key only when the password hash is empty and a second auth key is set
        boolean useAuthKey = false;
        if((_sha512Password != null && _sha512Password.isEmpty()) && (_secondAuthKey != null && _secondAuthKey.length() != 0)) {
            useAuthKey = true;
        }

        this._networkController.requestCommandByHTTP(
                useAuthKey,
                "ALLOC_VIDEO_REQ",
                jo,
                new HttpResponseBlock() {
                    @Override
                    public void onResponse(boolean isError, int resultCode, String message, String reserved) {
                        writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + "isError : " + isError + " statusCode : " + resultCode);

                        if (!isError) {
                            if (resultCode == 200) {
                                String otp;
                                String ip;
                                int port;
                                String smToken;
                                boolean useSSL;

                                try {
                                    JSONObject jsonObject = new JSONObject(message);
                                    otp = jsonObject.getString("OTP");
                                    ip = jsonObject.getString("IP");
                                    port = jsonObject.getInt("Port");
                                    smToken = jsonObject.getString("SMToken");
                                    if (jsonObject.has("UseSSL")) {
                                        useSSL = jsonObject.getBoolean("UseSSL");
                                    } else {
                                        useSSL = false;
                                    }

                                    channel.setIp(ip);
                                    channel.setPort(port);
                                    channel.setUseSSL(useSSL);
                                    channel.setUotp(smToken);
                                    channel.setOtp(otp);

                                    //Create Connect
                                    TCPClient client = _networkController.tcpMediaSessionConnect(
                                            "US",
                                            ip,
                                            port,
                                            useSSL,
                                            otp,
                                            0,
                                            channel);
                                    if (client != null) {
                                        client.setChannelID(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + e.getMessage());
                                }
                            }
                        }
                    }
                });

        return seq;
    }

    public int startVideoSharePreview(int channelID, int videoQuality) {
        int returnValue = -1;
        if (this._videoShareAnnouncerChannel != null) {
            if (Permission.checkPermission(this.context, Manifest.permission.CAMERA)) {
                VideoConfig vc = null;
                // Quality 4 means a custom config stored on the channel; other values are looked
                // up, and the replaced size is reset first so the lookup starts from zero.
                if (videoQuality == 4) {
                    vc = _videoShareAnnouncerChannel.getVideoConfig();
                } else {
                    this.replacedWidth = 0;
                    this.replacedHeight = 0;
                    vc = this.availableVideoConfig(videoQuality);
                }

                if (vc != null) {
                    returnValue = this._mediaController.startVideoSharePreview(vc);
                    if (returnValue == 0) {
                        this.isVideoSharePreview = true;
                        VideoChannelEvent videoChannelEvent = this._videoShareAnnouncerChannel.getEvent();
                        if (videoChannelEvent != null) {
                            try {
                                videoChannelEvent.onVideoChannelPreviewStarted(this._videoShareAnnouncerChannel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Once a config exists, the media controller's result is returned as is; the
                    // error event below is not raised even if it fails.
                    return returnValue;
                }
            }

            // Reached when the camera permission is missing or no video config is available
            if (this._videoShareAnnouncerChannel != null) try {
                VideoChannelEvent videoChannelEvent = this._videoShareAnnouncerChannel.getEvent();
                if (videoChannelEvent != null) {
                    videoChannelEvent.onVideoChannelError(this._videoShareAnnouncerChannel, 30000, Permission.getErrorMessage(Manifest.permission.CAMERA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return returnValue;
    }

    /**
     * Video Share Setting
     *
     * @param videoQaulity
     */
    public void setVideoQuality(int channelID, int videoQaulity) {
        CoreVideoChannel videoShareAnnouncerChannel = this._videoShareAnnouncerChannel;
        if (videoShareAnnouncerChannel != null) {
            int videoChannelVideoQaulity = videoShareAnnouncerChannel.getVideoQuality();
            // A channel using custom quality 4 keeps its config; otherwise the requested quality
            // is saved as the previous quality and the cached config is dropped.
            if (videoChannelVideoQaulity != 4) {
                videoShareAnnouncerChannel.setPrevVideoQuality(videoQaulity);
                videoShareAnnouncerChannel.setVideoConfig(null);
            }
        }
    }

    public int setCustomVideoQuality(int channelID, int width, int height, int bps, int fps, int kfi) {
        CoreVideoChannel videoChannel = this._videoShareAnnouncerChannel;
        if (videoChannel != null) {
            VideoConfig vc = new VideoConfig();
            vc.setWidth(width);
            vc.setHeight(height);
            vc.setFps(fps);
            vc.setBps(bps);
            vc.setKeyFrameRate(kfi);
            // Only this overload copies the byte-bitrate setting; the color-format overload leaves
            // it at the VideoConfig default.
            vc.setUseByteBitrate(this._mediaController.isUseByteBitrateForVideoShare());

            DLog.log(TAG, "setCustomVideoQuality vc : " +  vc);
            videoChannel.setVideoConfig(vc);
            return 0;
        } else
            return -1;
    }

    public int setCustomVideoQuality(int channelID, int width, int height, int bps, int fps, int kfi, int colorFormat) {
        CoreVideoChannel videoChannel = this._videoShareAnnouncerChannel;
        if (videoChannel != null) {
            VideoConfig vc = new VideoConfig();
            vc.setWidth(width);
            vc.setHeight(height);
            vc.setFps(fps);
            vc.setBps(bps);
            vc.setKeyFrameRate(kfi);
            vc.setColorFomat(colorFormat);

            DLog.log(TAG, "setCustomVideoQuality vc : " +  vc);
            videoChannel.setVideoConfig(vc);
            return 0;
        } else {
            return -1;
        }
    }

    public int stopVideoSharePreview() {
        int returnValue = this._mediaController.stopVideoSharePreview();
        // The preview flag is cleared whatever the media controller returns.
        this.isVideoSharePreview = false;

        CoreVideoChannel videoChannel = this._videoShareAnnouncerChannel;
        if (videoChannel != null) {
            VideoChannelEvent channelEvent = videoChannel.getEvent();
            if (channelEvent != null) {
                try {
                    channelEvent.onVideoChannelPreviewStopped(this._videoShareAnnouncerChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    public int setVideoSharePreview(SurfaceView surfaceView) {
        return _mediaController.setVideoSharePreview(surfaceView);
    }

    public int setVideoSharePlayView(int channelID, VideoView surfaceView) {
        return this._mediaController.setVideoSharePlayView(channelID, surfaceView);
    }

    public int startVideoStream(int channelID) {
        CoreVideoChannel videoChannel = this._videoShareChannelInstances.get(channelID);
        if (videoChannel != null) {
            // The owner publishes: capture and encoding start here, and a viewer instead resolves
            // the stream endpoint and connects.
            if (videoChannel.getOwnerID().equals(_myID)) {
                // Publishing needs either an external video share manager or a running preview;
                // without both it returns -1.
                if (this._mediaController.getVideoShareManager() != null || isVideoSharePreview) {
                    this.isEncodedFirstIframe = false;
                    this._videoShareAnnouncerChannelID = channelID;

                    int videoQuality = videoChannel.getVideoQuality();
                    VideoConfig vc = null;

                    if (videoQuality != 4) {
                        vc = this.availableVideoConfig(videoQuality);
                    } else {
                        vc = videoChannel.getVideoConfig();
                    }

                    if (this._mediaController.getVideoShareManager() != null) {
                        // The capturer is started only with an external manager; with a preview it
                        // is already running and the encoder is just attached.
                        this._mediaController.startVideoCapturer(vc, true);
                    }
                    this._mediaController.addVideoEncoderToCapturer(videoChannel.getMediaProfileID(), vc);
                    ICryptManager cm = this.externalCryptManager;
                    // The crypt manager is used only when it reports initialized (1) and supports
                    // video share; its failures do not stop the stream.
                    if (cm != null && cm.isCMInitialized() == 1 && cm.canSupportVideoShare()) {
                        try {
                            cm.beginVideoShare(channelID, videoChannel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    VideoChannelEvent videoChannelEvent;
                    try {
                        videoChannelEvent = videoChannel.getEvent();
                        if (videoChannelEvent != null) {
                            videoChannelEvent.onVideoChannelStreamStarted(videoChannel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    return -1;
                }
            } else {
                try {

                    String lowerServerVersion = "4.1.0";
                    // This comparison result is unused; the same check is repeated below.
                    int versionCompare = Util.compareVersions(this._serverVersion, lowerServerVersion);
                    String ip = videoChannel.getIp();
                    int port = videoChannel.getPort();

                    String tmpSRCID = this._myID;
                    String userID = tmpSRCID;

                    // For an ID of the form "a@b", userID becomes "b"; other forms are kept whole.
                    String[] split = userID.split("@");
                    if (split.length == 2) {
                        userID = split[1];
                    }

                    // Servers at 4.1.0 or later resolve the viewer's endpoint by HTTP; older
                    // servers use the address, SSL flag and token stored on the channel.
                    if (Util.compareVersions(this._serverVersion, lowerServerVersion) >= 0) {
                        JSONObject jo = new JSONObject();
                        jo.put("IP", ip);
                        jo.put("Port", port);

                        this._networkController.requestCommandByHTTP(
                                false,
                                "RESOLVE_VIDEO_REQ",
                                jo,
                                new HttpResponseBlock() {
                                    @Override
                                    public void onResponse(boolean isError, int resultCode, String message, String reserved) {
                                        if (!isError) {
                                            if (resultCode == 200) {
                                                try {
                                                    JSONObject jo = new JSONObject(message);
                                                    String ip = jo.getString("IP");
                                                    int port = jo.getInt("Port");
                                                    boolean useSSL;
                                                    if (jo.has("UseSSL")) {
                                                        useSSL = jo.getBoolean("UseSSL");
                                                    } else {
                                                        useSSL = false;
                                                    }
                                                    String otp = videoChannel.getOTPToken();
                                                    int mediaProfileID = videoChannel.getMediaProfileID();

                                                    JSONObject j1 = new JSONObject();
                                                    // The OTP is copied only when the resolve reply has
                                                    // one; the stored packet is still keyed by the
                                                    // channel's own token.
                                                    if (jo.has("OTP")) {
                                                        j1.put("OTP", jo.getString("OTP"));
                                                    }
                                                    j1.put("IP", ip);
                                                    j1.put("Port", port);
                                                    j1.put("UseSSL", useSSL);
                                                    j1.put("SMToken", otp);
                                                    j1.put("MediaProfileID", mediaProfileID);

                                                    _requestVideoSharePackets.put(otp, j1);

                                                    //Create Connect
                                                    TCPClient client = _networkController.tcpMediaSessionConnect(
                                                            "VS",
                                                            ip,
                                                            port,
                                                            useSSL,
                                                            otp,
                                                            10,
                                                            null);
                                                    if (client != null) {
                                                        client.setChannelID(videoChannel.getChannelID());
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                });
                    } else {
                        boolean useSSL = videoChannel.isUseSSL();
                        String otp = videoChannel.getOTPToken();
                        int mediaProfileID = videoChannel.getMediaProfileID();

                        JSONObject j1 = new JSONObject();
                        j1.put("IP", ip);
                        j1.put("Port", port);
                        j1.put("UseSSL", useSSL);
                        j1.put("SMToken", otp);
                        j1.put("MediaProfileID", mediaProfileID);

                        _requestVideoSharePackets.put(otp, j1);
                        //Create Connect
                        TCPClient client = _networkController.tcpMediaSessionConnect(
                                "VS",
                                ip,
                                port,
                                useSSL,
                                otp,
                                10,
                                null);
                        if (client != null) {
                            client.setChannelID(videoChannel.getChannelID());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns 0 for a viewer even when the connect fails, and for an unknown channel ID.
        return 0;
    }

    public int stopVideoStream(int channelID) {
        CoreVideoChannel videoChannel = this._videoShareChannelInstances.get(channelID);

        DLog.log(TAG, "stopVideoStream videoChannel=" + videoChannel);
        if (videoChannel != null) {
            int oldShareState = videoChannel.getShareState();
            // The share state is read before being reset, so the leave and stopped events fire
            // only for a channel that was actually sharing.
            videoChannel.setShareState(0);
            videoChannel.setIsDecodedCodecInfo(false);

            CoreVideoChannel videoShareAnnouncerChannel = this._videoShareAnnouncerChannel;
            // Only the announcer channel stops the capturer; any other channel stops its player
            // instead.
            if (videoShareAnnouncerChannel != null && videoChannel.getChannelID() == videoShareAnnouncerChannel.getChannelID()) {
                this._videoShareAnnouncerChannelID = null;
                if (isVideoSharePreview || videoShareManager != null) {
                    this._mediaController.stopVideoCapturer(true);
                }
            } else {
                this._mediaController.stopVideoSharePlayer(channelID);
            }

            TCPClient client = this._videoShareChannelsMapClientInstance.get(channelID);
            // The client may be null when no session was mapped for this channel.
            this._networkController.disconnectVideoShare(client);

            if (oldShareState != 0) {
                ICryptManager cm = this.externalCryptManager;
                if (cm != null && cm.isCMInitialized() == 1 && cm.canSupportVideoShare()) {
                    try {
                        cm.endVideoShare(channelID, videoChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                videoChannel.setUserCount(0);
                VideoChannelEvent channelEvent;
                try {
                    channelEvent = videoChannel.getEvent();
                    if (channelEvent != null) {
                        try {
                            // Each callback is wrapped separately so a failing leave handler does
                            // not prevent the stopped event.
                            channelEvent.onVideoChannelLeaved(videoChannel, this._myID, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            channelEvent.onVideoChannelStreamStopped(videoChannel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public int setCameraFlash(boolean on) {
        return this._mediaController.setCameraFlash(on);
    }

    public int setZoom(int factor) {
        return this._mediaController.setZoom(factor);
    }
}
