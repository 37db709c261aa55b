package com.lorletra.propttsdk.core;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.SparseArray;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.data.ProPTTSDKPreference;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.manager.LocationManager;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.network.udp.UDPClient;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Permission;
import com.lorletra.propttsdk.utils.Util;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate, AccessoryController.AccessoryControllerEvent {

    private final String TAG = this.getClass().getSimpleName();
    private boolean isErrorHandleing;
    public static enum UpgradeType {
        UPGRADE_NONE, UPGRADE_SELECT, UPGRADE_MUST
    }

    private PTTClientEvent _pttClientDelegate;
    private NetworkController _networkController;
    private MediaController _mediaController;
    private LocationManager _locationManager;
    private ControllerHandler handler = new ControllerHandler();

    private String _myID = "";
    private String _myName = "";
    private int _myDBID = 0;
    private String _pushToken;
    private String _cryptoType;
    private ProPTTSDKPreference preference;
    private String _provisionResult;
    private Context context;
    private Intent controllerService;

    private String _audioSetupMOTP;
    private String _videoSetupMOTP;

    private ILocationManager externalLocationManager = null;
    private ICryptManager externalCryptManager = null;

    private int _channelChangeNumber = 0;
    private int _buddyChangeNumber = 0;
    private int _organizationChangeNumber = 0;

    private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<>();
    private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<>();

    private CoreVideoChannel _videoShareAnnouncerChannel;

    private Set<Integer> _lockedByMeChannels = new HashSet<>();
    private boolean _useLocation = false;
    private SparseArray<Integer> _sharedVideoChannelIDs = new SparseArray<>();
    private Map<Integer, TCPClient> _videoShareChannelsMapClientInstance = new HashMap<>();
    private Map<String, JSONObject> _requestVideoSharePackets;
    private Map<Integer, JSONObject> _previousSequenceDic;
    private Map<Object, Integer> _sequenceMap;
    private boolean _isCreatingChannel;
    private String randKey;

    /**
     * The version check reads MinAppVersion (required) and RecommendAppVersion (optional) from the
     * provisioning result. Any failure, such as a missing MinAppVersion, an unknown package or bad
     * JSON, yields UPGRADE_NONE, so the login is not blocked.
     */
    private UpgradeType isNeedUpdate(JSONObject jsonData) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            String minVersion = jsonData.getString("MinAppVersion");
            String recommandVersion = null;
            if (jsonData.has("RecommendAppVersion")) {
                recommandVersion = jsonData.getString("RecommendAppVersion");
            }
            // A minimum version newer than the installed one forces an upgrade, and that takes
            // priority over the recommended-version check below.
            if (Util.compareVersions(minVersion, currentVersion) > 0) {
                return UpgradeType.UPGRADE_MUST;
            } else if (recommandVersion != null && Util.compareVersions(currentVersion, recommandVersion) < 0) {
                return UpgradeType.UPGRADE_SELECT;
            }
        } catch (Exception ex) {
        }
        return UpgradeType.UPGRADE_NONE;
    }

    @Override
    public void onMediaAudioCaptured(QueueElement element) {
        // Entries in _lockedByMeChannels pack a channel ID and a lock index as channelID*10 +
        // index, so dividing by 10 recovers the PTT channel; for example, 4213 maps to channel
        // 421. Every captured audio frame is copied to each channel this client currently holds a
        // lock on.
        for (int channelID : _lockedByMeChannels) {
            // This reassigns only the loop variable, so the set itself is unchanged while it is
            // being iterated.
            channelID /= 10;
            CorePTTChannel channel = this._channelInstances.get(channelID);
            if (channel != null) {
                channel.getLockMediaProfile();
                if (channel.getEvent() != null)
                    channel.getEvent().onTrackDataCaptured(channel, element.lockIndex, 0, element.buffer, element.bufferLen, element.timeStamp);
            }
        }

        // Encoding runs after the per-channel callbacks even when no channel is locked, so the
        // media controller always receives the frame.
        this._mediaController.encodeAudioPTT(element);
    }

    @Override
    public void onMediaVideoCaptured(QueueElement element) {
        // This uses the same channelID*10 + index unpacking as the audio path; track type 1 marks
        // video, where the audio path passes 0.
        for (int channelID : _lockedByMeChannels) {
            channelID /= 10;
            CorePTTChannel channel = this._channelInstances.get(channelID);
            if (channel != null) {
                if (channel.getEvent() != null)
                    channel.getEvent().onTrackDataCaptured(channel, element.lockIndex, 1, element.buffer, element.bufferLen, element.timeStamp);
            }
        }

        this._mediaController.encodeVideoPTT(element);
    }

    @Override
    public void onServerSessionConnected(TCPClient instance) {
        DLog.log(TAG, "onServerSessionConnected");
        // From Android O (API 26) on, a service started from the background has to be started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(controllerService);
        else
            context.startService(controllerService);
        // The error flag is reset on each new server session so that onPTTServerError can run its
        // cleanup once more for this session.
        isErrorHandleing = false;
        this.handler.sendEmptyMessage(0);
        try {
            JSONObject ret = new JSONObject(_provisionResult);
            UpgradeType isUpgrade = isNeedUpdate(ret);

            if (isUpgrade == UpgradeType.UPGRADE_MUST) {
                // When an upgrade is mandatory, the session is dropped with reason 3 and no login
                // command is sent.
                _networkController.disconnect(3);
            } else {
                String otp = ret.getString("OTP");
                String nationCode = ret.getString("NationCode");

                String device = Build.MODEL;

                Locale currentLocale = Locale.getDefault();

                String language = currentLocale.getLanguage();

                // Simplified and traditional Chinese locales are sent as script-qualified tags,
                // and every other locale sends only its bare language code.
                if (currentLocale.equals(Locale.CHINA) || currentLocale.equals(Locale.CHINESE)) {
                    language = "zh-Hans-CN";
                } else if (currentLocale.equals(Locale.TAIWAN)) {
                    language = "zh-Hant-TW";
                }

                if (ret.has("CryptoType"))
                    _cryptoType = ret.getString("CryptoType");

                JSONObject dic = new JSONObject();
                dic.put("UserID", _myID);
                // Only IDs that start with "*" send the display name along with the user ID.
                if (_myID.startsWith("*")) dic.put("UserName", _myName);

                String lastLoginnedUserID = this.preference.loadString("sdk_last_loginned_userID", null);
                int lastLoginnedUserDBID = this.preference.loadInt("sdk_last_loginned_userDBID", 0);
                String lastLoginnedServerAddress = this.preference.loadString("sdk_last_loginned_serverAddress", null);

                // On a first login, the identity is only stored and nothing is cleared.
                if (lastLoginnedUserID == null) {
                    this.preference.saveString("sdk_last_loginned_userID", _myID);
                    this.preference.saveInt("sdk_last_loginned_userDBID", _myDBID);
                    this.preference.saveString("sdk_last_loginned_serverAddress", _networkController.getProvisionServerUri());
                } else {
                    // Any change of user ID, DB ID or provisioning server clears cached channel
                    // state and resets the change numbers to 0, so the server's data is fetched
                    // again in full. This assumes the stored server address is non-null whenever a
                    // user ID was stored, which holds because all three values are always saved
                    // together.
                    if (!_myID.equals(lastLoginnedUserID) || _myDBID != lastLoginnedUserDBID || !lastLoginnedServerAddress.equals(_networkController.getProvisionServerUri())) {
                        // id가 이전에 접속했던거랑 다르다면 채널정보를 클리어한다.
                        this.clear();
                        this._organizationChangeNumber = 0;
                        this._buddyChangeNumber = 0;
                        this._channelChangeNumber = 0;
                        this.preference.saveString("sdk_last_loginned_userID", _myID);
                        this.preference.saveInt("sdk_last_loginned_userDBID", _myDBID);
                        this.preference.saveString("sdk_last_loginned_serverAddress", _networkController.getProvisionServerUri());
                    }
                }

                dic.put("OTP", otp);
                dic.put("OS", getOS());
                dic.put("App", getApp());
                dic.put("Device", device);
                if (_pushToken != null && _pushToken.length() != 0) {
                    dic.put("PushToken", _pushToken);
                }
                // 언어, 국가코드 정보 전달
                dic.put("Language", language);
                dic.put("NationCode", nationCode);

                // randKey holds the hex form of the bytes of a 32-character random string, so with
                // single-byte characters it is 64 hex digits long. It is kept on the instance for
                // later use and is also sent in the login request.
                String ranKey = randomString(32);
                this.randKey = bytesToHex(ranKey.getBytes());
                dic.put("RandKey", this.randKey);

                // Command 17 is the login request sent on the main TCP session once it is up.
                _networkController.requestCommandByTCP((byte) 17, dic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServerSessionDisConnected(TCPClient instance, boolean abnormal) {
        DLog.log(TAG, "onServerSessionDisConnected isError : " + abnormal + " reason : " + instance.getReason());
        // A reason of -1 together with abnormal == false is treated as an intentional disconnect,
        // and in that case no cleanup runs and the client is not notified.
        if (abnormal || instance.getReason() != -1) {
            handleDisconnect();
            _locationManager.stop();
            clear();
            try {
                if (_pttClientDelegate != null) {
                    // The delegate's exceptions are caught here so that a failing client callback
                    // cannot escape the network callback.
                    _pttClientDelegate.onDisconnected(instance.getReason());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onTCPMediaSessionConnected(String media, TCPClient instance) {
        if (media.equals("A")) {
            try {
                JSONObject dic = new JSONObject();
                dic.put("UserID", _myID);
                dic.put("M-OTP", _audioSetupMOTP);
                dic.put("OS", getOS());
                dic.put("App", getApp());

                // Command 21 is the media-session setup request; the audio session authenticates
                // with the audio M-OTP obtained earlier.
                int seq = _networkController.requestCommandByTCPAudio((byte) 21, dic);
                getInstance().writeLog("PRT", "Controller,onTCPMediaSessionConnected,CONNECT2_REQ:A," + seq);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (media.equals("V")) {
            try {
                JSONObject dic = new JSONObject();
                dic.put("UserID", _myID);
                dic.put("M-OTP", _videoSetupMOTP);
                dic.put("OS", getOS());
                dic.put("App", getApp());

                int seq = _networkController.requestCommandByTCPVideo((byte) 21, dic);
                getInstance().writeLog("PRT", "Controller,onTCPMediaSessionConnected,CONNECT2_REQ:V," + seq);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (media.equals("VS")) {
            // Only the pending share packet for this connection is used, and the whole pending map
            // is cleared. This assumes a packet was registered under this connection's identifier;
            // without one, dic is null and the outer catch logs the exception.
            JSONObject dic = _requestVideoSharePackets.get(instance.getIdentifier());
            _requestVideoSharePackets.clear();
            try {
                String otp = null;
                if (dic.has("OTP")) {
                    otp = dic.getString("OTP");
                }

                String mtoken = dic.getString("SMToken");
                if (dic.has("ChannelName")) {
                    dic.getString("ChannelName");
                }
                String channelDescription = "";
                if (dic.has("ChannelDescription")) {
                    channelDescription = dic.getString("ChannelDescription");
                }

                JSONObject extraData = new JSONObject();
                extraData.put("command", 21);
                extraData.put("media", media);
                extraData.put("dic", dic);

                JSONObject dic2 = new JSONObject();
                dic2.put("UserID", _myID);
                dic2.put("M-OTP", mtoken);
                if (otp != null && otp.length() > 0)
                    dic2.put("OTP", otp);
                if (channelDescription != null) {
                    dic2.put("ChannelDescription", channelDescription);
                    if (this._videoShareAnnouncerChannel != null) {
                        this._videoShareAnnouncerChannel.setChannelDescription(channelDescription);
                    }
                }
                dic2.put("OS", getOS());
                dic2.put("App", getApp());
                if (this._videoShareAnnouncerChannel != null) {
                    boolean isH265 = this._videoShareAnnouncerChannel.isUseH265();
                    DLog.log(TAG, "CONNECT2_REQ useH265 : " + isH265 + "<==================================");
                    // The codec code is 12288 when the announcer channel uses H.265 and 8192
                    // otherwise, including when there is no announcer channel.
                    dic2.put("Codec", isH265 ? 12288 : 8192);
                } else {
                    DLog.log(TAG, "CONNECT2_REQ dic : " + dic + "<==================================");
                    dic2.put("Codec", 8192);
                }
                if (_useLocation) {
                    // Both fine and coarse location permissions must be granted before any
                    // location is attached.
                    boolean permissionCheck = Permission.checkPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") && Permission.checkPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION");

                    if (permissionCheck) {
                        Location location = this._locationManager.getLocation();
                        if (location != null) {
                            boolean didIt = false;
                            String location2Send = null;
                            // An external location manager with type 30 supplies "lat:lng", which
                            // is rewritten as "lat|lng"; a type of 100 or more supplies the
                            // latitude and longitude separately. Otherwise the device fix is used,
                            // but only when the device has a location at all, since this whole
                            // block depends on it.
                            if (this.externalLocationManager != null && this.externalLocationManager.getLMType() == 30 && !this.externalLocationManager.getLMValue().isEmpty() && this.externalLocationManager.getLMValue().split(":").length > 1) {
                                didIt = true;
                                String[] latLngs = this.externalLocationManager.getLMValue().split(":");
                                location2Send = latLngs[0] + "|" + latLngs[1];
                            } else if (this.externalLocationManager != null && this.externalLocationManager.getLMType() >= 100 && !this.externalLocationManager.getLMLatitude().isEmpty() && !this.externalLocationManager.getLMLongitude().isEmpty()) {
                                didIt = true;
                                location2Send = this.externalLocationManager.getLMLatitude() + "|" + this.externalLocationManager.getLMLongitude();
                            }
                            if (!didIt && location != null) {
                                location2Send = location.getLatitude() + "|" + location.getLongitude();
                            }
                            if (location2Send != null) {
                                // When external crypto is initialized and supports location, only
                                // the encrypted form is sent, and PadCount is the growth in bytes
                                // (for example, a 20-byte plaintext encrypted to 32 bytes gives a
                                // PadCount of 12). If encryption returns null, no location is sent
                                // at all, not even the plaintext one.
                                if (this.externalCryptManager != null && this.externalCryptManager.isCMInitialized() == 1 && this.externalCryptManager.canSupportLocation()) {
                                    byte[] raw = location2Send.getBytes();
                                    byte[] crypted = this.externalCryptManager.encryptOther(ICryptManager.CryptoType.LOCATION, raw, 0, raw.length);
                                    if (crypted != null) {
                                        dic2.put("EncryptedLocation", Base64.encodeToString(crypted, Base64.NO_WRAP));
                                        dic2.put("PadCount", crypted.length - raw.length);
                                    }
                                } else {
                                    dic2.put("Location", location2Send);
                                }
                            }
                        }
                    }

                }

                // The sequence recorded when the video channel was created is moved onto the
                // sequence this request is about to use. NetworkController.seq is read before the
                // request is sent, on the assumption that the request takes that value.
                Integer initialSeq = _sequenceMap.get("createVideoChannel");
                _sequenceMap.remove("createVideoChannel");
                if (initialSeq != null)
                    _sequenceMap.put(NetworkController.seq, initialSeq);

                // extraData is stored under the same sequence so that the response handler can
                // recover the original share packet.
                _previousSequenceDic.put(NetworkController.seq, extraData);

                int seq = _networkController.requestCommandByTCPVideoShare(instance, (byte) 21, dic2);
                getInstance().writeLog("PRT", "Controller,onTCPMediaSessionConnected,CONNECT2_REQ:VS," + seq);
            } catch (Exception ex) {
                ex.printStackTrace();
                getInstance().writeLog("PRT", "Controller,onTCPMediaSessionConnected," + ex.getMessage() + ",");
            }

        }
    }

    @Override
    public void onTCPMediaSessionDisConnected(String media, TCPClient instance) {
        if (media.equals("VS")) {
            // A connection that is found in the client map was an established share session, and
            // one that is not found failed before it was registered.
            Integer channelID = (Integer) getKeyFromValue(this._videoShareChannelsMapClientInstance, instance);

            if (channelID != null) {
                CoreVideoChannel videoChannel = this._videoShareChannelInstances.get(channelID);
                if (videoChannel != null) {
                    // A non-zero share state means streaming was active, so the drop is reported
                    // as error 21000.
                    if (videoChannel.getShareState() != 0) {
                        VideoChannelEvent videoChannelEvent = videoChannel.getEvent();
                        if (videoChannelEvent != null) {
                            try {
                                videoChannelEvent.onVideoChannelError(videoChannel, 21000, "VideoChannel Network disconnected");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Channel type 1 is a channel this client created. Any PTT channel that shares
                    // it is told the video was unshared, with reason 100, and only the first match
                    // is handled.
                    if (videoChannel.getChannelType() == 1) {
                        for (int i = 0; i < this._sharedVideoChannelIDs.size(); i++) {
                            int tmp_chid = this._sharedVideoChannelIDs.valueAt(i).intValue();
                            if (tmp_chid == channelID) {
                                int ptt_chid = this._sharedVideoChannelIDs.keyAt(i);
                                CorePTTChannel channel = this._channelInstances.get(ptt_chid);
                                if (channel != null) {
                                    PTTChannelEvent _channelEvent = channel.getEvent();
                                    if (_channelEvent != null) {
                                        try {
                                            _channelEvent.onVideoUnshared(channel, channelID, videoChannel.getOwnerID(), 100);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                    videoChannel.stopStream();
                    VideoChannelEvent videoChannelEvent = videoChannel.getEvent();
                    if (videoChannelEvent != null) {
                        try {
                            videoChannelEvent.onVideoChannelStreamStopped(videoChannel);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (videoChannel.getChannelType() == 1) {
                        // Clearing this flag allows a new video channel to be created after the
                        // creating session has ended.
                        this._isCreatingChannel = false;
                    }

                    this._videoShareChannelsMapClientInstance.remove(channelID);
                }
            } else {
                Integer channelNumber = instance.getChannelID();

                // Channel number 0 refers to the announcer channel, and any other number is looked
                // up among the share channel instances.
                CoreVideoChannel videoChannel = (channelNumber == 0) ? this._videoShareAnnouncerChannel : this._videoShareChannelInstances.get(channelNumber);
                if (videoChannel != null) {
                    VideoChannelEvent videoChannelEvent = videoChannel.getEvent();
                    try {
                        if (videoChannel.getChannelType() == 1) {
                            this._isCreatingChannel = false;
                            if (videoChannelEvent != null)
                                videoChannelEvent.onVideoChannelError(videoChannel, 21001, "Cannot connect VideoServer..");
                        } else {
                            // For a channel this client joined but could not connect to, any
                            // external crypto video-share state is ended before the error is
                            // reported.
                            if (this.externalCryptManager != null && this.externalCryptManager.isCMInitialized() == 1 && this.externalCryptManager.canSupportVideoShare()) {
                                try {
                                    this.externalCryptManager.endVideoShare(channelNumber, videoChannel);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (videoChannelEvent != null) {
                                videoChannelEvent.onVideoChannelError(videoChannel, 21001, "Cannot connect VideoServer..");
                                videoChannelEvent.onVideoChannelStreamStopped(videoChannel);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } else {
            DLog.log(TAG, "onTCPMediaSessionDisConnected instance reason : " + instance.getReason() + " _networkController.isServerSessionConnected() : " + _networkController.isServerSessionConnected());
            // Losing the audio or video media session tears down the whole server session as well,
            // with reason 0.
            if (this._networkController.isServerSessionConnected()) {
                this._networkController.disconnect(0);
            }
        }
    }

    @Override
    public void onUDPMediaSessionConnected(String media, UDPClient instance) {
        if (media.equals("A")) {
            try {
                JSONObject dic = new JSONObject();
                dic.put("UserID", _myID);
                dic.put("M-OTP", _audioSetupMOTP);
                dic.put("OS", getOS());
                dic.put("App", getApp());

                _networkController.requestCommandByUDPAudio((byte) 21, dic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPTTMessages(int contentType, int errorCode, boolean compress, byte[] resData, boolean last, int seq, TCPClient instance, boolean hasHeader) {
        switch (contentType) {
            case 114:
            case 116:
                parsePTTBinary(contentType, compress, resData);
                break;
            case -110:

                parseVideoBinary(contentType, compress, resData);
                break;

            case 1:
            case 33:
                parsePTTResponseMessage(errorCode, compress, resData, last, seq, instance, hasHeader);
                break;
            case 81:
                parsePTTNotificationMessage(errorCode, resData, instance);
                break;

            case 17:
                parseBuddyImageMessage(resData, seq);
                break;

            default:
                DLog.log(TAG, "message can not parsable contentType : " + contentType);
        }
    }

    @Override
    public void onPTTServerError(int errorCode, String errorMessage, TCPClient instance) {
        DLog.log(TAG, "onPTTServerError errorCode : " + errorCode + " description : " + errorMessage + " _pttClientDelegate : " + _pttClientDelegate);
        // The guard keeps repeated server errors from running cleanup more than once until the
        // next successful connection resets the flag.
        if (!this.isErrorHandleing) {
            isErrorHandleing = true;
            this.handleDisconnect();
            this.clear();
        }
    }

    @Override
    public void onMediaControllerError(int errorCode, String errorMessage) {
        DLog.log(TAG, "onMediaControllerError" + " errorCode : " + errorCode + " errorMessage : " + errorMessage + " _lockedByMeChannels : " + _lockedByMeChannels);

        // Error 10000 is a capture failure: every locked channel is notified, and both lock
        // indexes 0 and 1 are released. The unlock calls are made even when the channel instance
        // is missing. Calling unlock while iterating _lockedByMeChannels assumes that unlock does
        // not modify the set during the loop.
        if (errorCode == 10000) {
            for (int channelID : _lockedByMeChannels) {
                channelID /= 10;
                CorePTTChannel channel = this._channelInstances.get(channelID);
                if (channel != null) {
                    try {
                        PTTChannelEvent event = channel.getEvent();
                        if (event != null) {
                            event.onPTTChannelError(channel, 10000, errorMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.unlock(channelID, 0);
                this.unlock(channelID, 1);
            }
        } else if (errorCode == 20000) {
            // Error 20000 is reported only to the announcer channel.
            if (this._videoShareAnnouncerChannel != null && this._videoShareAnnouncerChannel.getEvent() != null) {
                try {
                    this._videoShareAnnouncerChannel.getEvent().onVideoChannelError(this._videoShareAnnouncerChannel, 20000, errorMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
