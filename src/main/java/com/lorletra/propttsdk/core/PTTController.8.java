package com.lorletra.propttsdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.manager.LocationManager;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.ARIA;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Permission;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate,
        AccessoryController.AccessoryControllerEvent {
    private final String TAG = getClass().getSimpleName();
    long lastSentHeartbitTime;
    Object latencySync;
    private long _startHeartbitTime = 0;
    private Context context;
    private PTTClientEvent _pttClientDelegate;
    private NetworkController _networkController;
    private MediaController _mediaController;
    private AccessoryController _accessoryController;
    private String randKey;
    private String multicastIp_;
    private String _cryptoType;
    private boolean _requiredLocation;
    private ARIA aria;
    private TelephonyManager tm;
    private String _myID="";
    private ILocationManager externalLocationManager = null;
    private ICryptManager externalCryptManager = null;
    private LocationManager _locationManager;
    private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<>();
    private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<>();
    private Set<Integer> _lockedByMeChannels = new HashSet<Integer>();
    private Set<Integer> _lockedByOthersChannels = new HashSet<Integer>();
    private Set<Integer> _useVoxChannels = new HashSet<Integer>();
    private Set<Integer> _useBluetoothChannels = new HashSet<Integer>();
    private boolean _useLocation = false;
    private boolean isVoxEnabledWhenLock;
    private SparseArray<JSONObject> _pttChannelsInJson = new SparseArray<JSONObject>();
    private SparseArray<JSONObject> _videoShareChannelsInJson = new SparseArray<JSONObject>();
    private SparseArray<Integer> _sharedVideoChannelIDs = new SparseArray<Integer>(); // channelID. videoChannelID
    private Map<Integer, TCPClient> _videoShareChannelsMapClientInstance = new HashMap<Integer, TCPClient>();
    private Map<Integer, JSONObject> _previousSequenceDic;
    private int _locationSensitivity;
    private boolean _autoLocationSendingEnabled;
    private Deque<QueueElement> sendAudio = new ArrayDeque<QueueElement>();

    private void parsePTTNotificationMessage(int commandId, byte[] commandData, TCPClient client) {
        JSONObject json;
        // keepalive: answer with heartbit time and, when required, the current location
        if (commandId == -110) {
            getInstance().writeLog("PRT", "Controller,parsePTTNotificationMessage,KEEPALIVE_NOT,");
            json = new JSONObject();
            try {
                synchronized (latencySync) {
                    lastSentHeartbitTime = System.currentTimeMillis() - _startHeartbitTime;
                    json.put("HeartbitTime", lastSentHeartbitTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (_requiredLocation && _useLocation) {
                if (externalLocationManager != null) {
                    try {
                        json.put("LocationType", externalLocationManager.getLMType());
                        json.put("LocationValue", externalLocationManager.getLMValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                boolean locationPermitted = Permission.checkPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) && Permission.checkPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (locationPermitted) {
                    if (!_locationManager.isConnected()) {
                        _locationManager.start(_locationSensitivity);
                    }

                    if (_autoLocationSendingEnabled) {
                        Location location = _locationManager.getLocation();
                        String latitude=null,longitude = null;
                        if(externalLocationManager != null && externalLocationManager.getLMType()==30)
                        {
                            if(externalLocationManager.getLMValue().isEmpty() || externalLocationManager.getLMValue().split(":").length<=1)
                            {
                                if (location == null) {
                                } else {
                                    latitude = String.valueOf(location.getLatitude());
                                    longitude = String.valueOf(location.getLongitude());
                                }
                            }else {
                                String lmValue = externalLocationManager.getLMValue();
                                String[] lmValues = lmValue.split(":");
                                latitude = lmValues[0];
                                longitude = lmValues[1];
                            }
                        }else if(externalLocationManager != null && externalLocationManager.getLMType() >= 100)
                        {
                            if(externalLocationManager.getLMLatitude().isEmpty() || externalLocationManager.getLMLongitude().isEmpty())
                            {
                                if (location == null) {
                                } else {
                                    latitude = String.valueOf(location.getLatitude());
                                    longitude = String.valueOf(location.getLongitude());
                                }
                            }else {
                                latitude = externalLocationManager.getLMLatitude();
                                longitude = externalLocationManager.getLMLongitude();
                            }
                        }else
                        {
                            if (location == null) {
                            } else {
                                latitude = String.valueOf(location.getLatitude());
                                longitude = String.valueOf(location.getLongitude());
                            }
                        }

                        try {
                            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportLocation()) {
                                String decryptedLocation = latitude + "|" + longitude;
                                byte[] decryptedBuffer = decryptedLocation.getBytes();
                                int length = decryptedBuffer.length;
                                byte[] encryptedBuffer = externalCryptManager.encryptOther(ICryptManager.CryptoType.LOCATION, decryptedBuffer, 0, length);

                                if(encryptedBuffer!=null)
                                {
                                    String encryptedLocation = Base64.encodeToString(encryptedBuffer, Base64.NO_WRAP);
                                    int encryptedLocationBlank = encryptedBuffer.length - decryptedBuffer.length;
                                    json.put("EncryptedLocation", encryptedLocation);
                                    json.put("EncryptedLocationPadCount", encryptedLocationBlank);
                                }
                            }
                            else {
                                json.put("Latitude", latitude);
                                json.put("Longitude", longitude);
                            }
                            _networkController.requestCommandByTCP((byte) -111, json);
                            _networkController.requestCommandByUDPAudio((byte) -111, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            _networkController.requestCommandByTCP((byte) -111, json);
                            _networkController.requestCommandByUDPAudio((byte) -111, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        _networkController.requestCommandByTCP((byte) -111, json);
                        _networkController.requestCommandByUDPAudio((byte) -111, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (_pttClientDelegate != null) {
                        if (!Permission.checkPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            try {
                                _pttClientDelegate.onError(30000, Permission.getErrorMessage(Manifest.permission.ACCESS_FINE_LOCATION));
                            } catch (Exception e) {
                            }
                        }
                        if (!Permission.checkPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            try {
                                _pttClientDelegate.onError(30000, Permission.getErrorMessage(Manifest.permission.ACCESS_COARSE_LOCATION));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } else {
                _networkController.requestCommandByTCP((byte) -111, json);
                _networkController.requestCommandByUDPAudio((byte) -111, null);
            }
            return;
        }

        try {
            json = new JSONObject(new String(commandData));
            switch (commandId) {
                case -127: { // video shared in a channel
                    int channelID = json.getInt("ChannelID");
                    int videoChannelID = json.getInt("VideoChannelID");
                    String videoDescription = "";
                    if (json.has("VideoChannelDescription")) {
                        videoDescription = URLDecoder.decode(json.getString("VideoChannelDescription"));
                        json.put("Description", videoDescription);
                    }
                    int mediaProfileID = json.getInt("MediaProfileID");
                    String sharerID = json.getString("SharerID");
                    json.put("ChannelType", 2);
                    json.put("SharerName", URLDecoder.decode(json.getString("SharerName")));
                    _videoShareChannelsInJson.put(videoChannelID, json);
                    _sharedVideoChannelIDs.put(channelID, videoChannelID);

                    CorePTTChannel pttChannel;
                    pttChannel = _channelInstances.get(channelID);
                    writeLog("PRT", "PTTController,SHARE_VIDEO_NOT,channelID:" + channelID);
                    if (pttChannel != null) {
                        PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                        if (pttChannelEvent != null) {
                            try {
                                pttChannelEvent.onVideoShared(pttChannel, videoChannelID, videoDescription, mediaProfileID, sharerID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

                case -126: { // video unshared in a channel
                    int channelID = json.getInt("ChannelID");
                    int videoChannelID = json.getInt("VideoChannelID");
                    String sharerID = json.getString("SharerID");
                    int reason = 100;
                    if (json.has("Reason"))
                        reason = json.getInt("Reason");

                    getInstance().writeLog("PRT", "Controller,UNSHARE_VIDEO_NOT,channelID:" + channelID + ",");

                    _videoShareChannelsInJson.remove(videoChannelID);
                    _sharedVideoChannelIDs.remove(channelID);

                    VideoChannel videoChannel = _videoShareChannelInstances.get(videoChannelID);
                    if (videoChannel != null) {
                        videoChannel.stopStream();
                    }
                    CorePTTChannel pttChannel;
                    pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null) {
                        PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                        if (pttChannelEvent != null) {
                            try {
                                pttChannelEvent.onVideoUnshared(pttChannel, videoChannelID, sharerID, reason);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

                case -123: { // file shared in a channel
                    int channelID = json.getInt("ChannelID");
                    int fileChannelID = json.getInt("FileChannelID");
                    String filename = URLDecoder.decode(json.getString("FileName"));
                    long fileSize = json.getLong("FileSize");
                    String sharerID = json.getString("SharerID");

                    json.put("ChannelType", 2);
                    json.put("SharerName", URLDecoder.decode(json.getString("SharerName")));

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("serverIP", json.getString("IP"));
                    jsonObj.put("serverPort", json.getInt("Port"));
                    jsonObj.put("useSSL", json.getBoolean("UseSSL"));
                    jsonObj.put("fotp", json.getString("CMToken"));
                    FileHistoryManager.getInstance(context).addFileShareItem(fileChannelID, jsonObj);

                    CorePTTChannel pttChannel;
                    pttChannel = _channelInstances.get(channelID);
                    writeLog("PRT", "PTTController,SHARE_FILE_NOT,channelID:" + channelID);
                    if (pttChannel != null) {
                        PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                        if (pttChannelEvent != null) {
                            try {
                                pttChannelEvent.onFileShared(pttChannel, fileChannelID, filename, fileSize, sharerID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

                case -108: { // system command
                    int cmd = json.getInt("CMD");
                    String param1 = null;
                    if (json.has("Param1"))
                        param1 = json.getString("Param1");
                    String paramsJson = null;
                    if (json.has("ParamsJson")) {
                        paramsJson = new String(Base64.decode(json.getString("ParamsJson"), Base64.DEFAULT));
                    }
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onSysCommand(cmd, param1, paramsJson);
                        }
                    } catch (Exception e) {
                    }
                }
                break;

                case -95: { // custom message in a channel
                    int channelID = json.getInt("ChannelID");
                    String senderID = json.getString("SenderID");
                    String senderName = URLDecoder.decode(json.getString("SenderName"));
                    String receiverID = null;
                    if (json.has("ReceiverID"))
                        receiverID = json.getString("ReceiverID");

                    byte[] message;
                    int encryptedInputBlank = 0;
                    if (json.has("EncryptedMessage")) {
                        message = Base64.decode(json.getString("EncryptedMessage"), Base64.DEFAULT);

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                            encryptedInputBlank = json.getInt("PadCount");
                            message = externalCryptManager.decryptOther(ICryptManager.CryptoType.CHAT, message, 0, message.length);
                        }
                    } else {
                        message = Base64.decode(json.getString("Message"), Base64.DEFAULT);
                    }

                    CorePTTChannel pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null) {
                        PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                        if (pttChannelEvent != null) {
                            try {
                                if (receiverID != null && receiverID.equals(_myID)) {
                                    pttChannelEvent.onPrivateCustomMessageReceived(pttChannel, senderID, senderName, message, message.length - encryptedInputBlank);
                                } else {
                                    pttChannelEvent.onPublicCustomMessageReceived(pttChannel, senderID, senderName, message, message.length - encryptedInputBlank);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

                case -94: { // private custom message to this client
                    String senderID = json.getString("SenderID");
                    String senderName = URLDecoder.decode(json.getString("SenderName"));

                    byte[] message;
                    if (json.has("EncryptedMessage")) {
                        String encryptedMessageString = json.getString("EncryptedMessage");
                        message = Base64.decode(encryptedMessageString, Base64.DEFAULT);

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                            json.getInt("PadCount");
                            message = externalCryptManager.decryptOther(ICryptManager.CryptoType.CHAT, message, 0, message.length);
                        }
                    } else {
                        message = Base64.decode(json.getString("Message"), Base64.DEFAULT);
                    }

                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onPrivateCustomMessageReceived(senderID, senderName, message, message.length);
                        }
                    } catch (Exception e) {
                    }
                }
                break;

                case -89: { // server plugin message in a channel
                    String decryptedMessage = "";
                    int channelID = json.getInt("ChannelID");
                    if (json.has("EncryptedMessage")) {
                        String message = json.getString("EncryptedMessage");
                        byte[] encryptedBuffer = Base64.decode(message, Base64.DEFAULT);

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                            int encryptedInputBlank = json.getInt("PadCount");
                            byte[] decryptedBuffer = externalCryptManager.decryptOther(ICryptManager.CryptoType.CHAT, encryptedBuffer, 0, encryptedBuffer.length);

                            if(decryptedBuffer!=null)
                                decryptedMessage = new String(decryptedBuffer,0,decryptedBuffer.length - encryptedInputBlank);
                        }
                    } else {
                        decryptedMessage = new String(Base64.decode(json.getString("Message"), Base64.DEFAULT));
                    }

                    PTTChannel pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null) {
                        PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                        if (pttChannelEvent != null) {
                            try {
                                pttChannelEvent.onMessageReceivedFromServerPlugin(pttChannel, decryptedMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

                case -88: { // private server plugin message to this client
                    String decryptedMessage = "";

                    if (json.has("EncryptedMessage")) {
                        String message = json.getString("EncryptedMessage");
                        byte[] encryptedBuffer = Base64.decode(message, Base64.DEFAULT);

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                            int encryptedInputBlank = json.getInt("PadCount");
                            byte[] decryptedBuffer = externalCryptManager.decryptOther(ICryptManager.CryptoType.CHAT, encryptedBuffer, 0, encryptedBuffer.length);

                            if(decryptedBuffer!=null)
                                decryptedMessage = new String(decryptedBuffer,0,decryptedBuffer.length - encryptedInputBlank);
                        }
                    } else {
                        decryptedMessage = new String(Base64.decode(json.getString("Message"), Base64.DEFAULT));
                    }

                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onPrivateMessageReceivedFromServerPlugin(decryptedMessage);
                        }
                    } catch (Exception e) {
                    }
                }
                break;

                case -87: { // public server plugin message
                    String decryptedMessage = "";

                    if (json.has("EncryptedMessage")) {
                        String message = json.getString("EncryptedMessage");
                        byte[] encryptedBuffer = Base64.decode(message, Base64.DEFAULT);

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                            int encryptedInputBlank = json.getInt("PadCount");
                            byte[] decryptedBuffer = externalCryptManager.decryptOther(ICryptManager.CryptoType.CHAT, encryptedBuffer, 0, encryptedBuffer.length);

                            if(decryptedBuffer!=null)
                                decryptedMessage = new String(decryptedBuffer,0,decryptedBuffer.length - encryptedInputBlank);
                        }
                    } else {
                        decryptedMessage = new String(Base64.decode(json.getString("Message"), Base64.DEFAULT));
                    }

                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onPublicMessageReceivedFromServerPlugin(decryptedMessage);
                        }
                    } catch (Exception e) {
                    }
                }
                break;

                case 21: { // user joined a video channel served by this client connection
                    Integer videoChannelID = (Integer) getKeyFromValue(_videoShareChannelsMapClientInstance, client);
                    if (videoChannelID != null) {
                        CoreVideoChannel videoChannel = _videoShareChannelInstances.get(videoChannelID);
                        if (videoChannel != null) {
                            int userCount = json.getInt("UserCount");
                            videoChannel.setUserCount(userCount);
                            VideoChannelEvent videoChannelEvent = videoChannel.getEvent();
                            if (videoChannelEvent != null) {
                                try {
                                    if (json.has("UserIDs")) {
                                        JSONArray userIDs = json.getJSONArray("UserIDs");
                                        if (userIDs != null) {
                                            videoChannelEvent.onVideoChannelJoined(videoChannel, userIDs.toString(), 1, userCount);
                                        }
                                    } else {
                                        videoChannelEvent.onVideoChannelJoined(videoChannel, json.getString("UserID"), 0, userCount);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;

                case 22: { // user left a video channel served by this client connection
                    Integer videoChannelID = (Integer) getKeyFromValue(_videoShareChannelsMapClientInstance, client);
                    if (videoChannelID != null) {
                        CoreVideoChannel videoChannel = _videoShareChannelInstances.get(videoChannelID);
                        if (videoChannel != null) {
                            VideoChannelEvent videoChannelEvent = videoChannel.getEvent();
                            if (videoChannelEvent != null) {
                                int userCount = json.getInt("UserCount");
                                String userID = json.getString("UserID");
                                try {
                                    videoChannelEvent.onVideoChannelLeaved(videoChannel, userID, userCount);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;

                case 26: { // user joined a channel
                    String userID = "";
                    int userCount = 0;
                    final int channelID = json.getInt("ChannelID");
                    if (json.has("UserIDs")) {
                        final JSONArray userIDs = json.getJSONArray("UserIDs");
                        userCount = json.getInt("UserCount");
                        CorePTTChannel pttChannel;
                        pttChannel = _channelInstances.get(channelID);
                        if (userIDs != null && pttChannel != null) {
                            final int cnt = userCount;
                            int multicastPort = 0;
                            if (json.has("MulticastPort")) {
                                multicastPort = json.getInt("MulticastPort");
                            }
                            if (multicastIp_ != null && !multicastIp_.isEmpty() && multicastPort > 0) {
                                pttChannel.setMulticastPort(multicastPort);
                                _networkController.multicastMediaSessionConnect(multicastIp_, multicastPort);
                            }
                            pttChannel.setIsConnected(true);
                            if (pttChannel.getEvent() != null) {
                                String userIDsStr = userIDs.toString();
                                pttChannel.getEvent().onJoined(pttChannel, userIDsStr, cnt);
                            }

                        }
                    } else {
                        userID = json.getString("UserID");
                        String userName = URLDecoder.decode(json.getString("UserName"));
                        userCount = json.getInt("UserCount");
                        CorePTTChannel pttChannel;
                        pttChannel = _channelInstances.get(channelID);
                        if (pttChannel != null && pttChannel.getEvent() != null) {
                            pttChannel.getEvent().onJoined(pttChannel, userID, userName, userCount);
                        }
                    }
                }
                break;

                case 27: { // user left a channel
                    int channelID = json.getInt("ChannelID");
                    String userID = json.getString("UserID");
                    CorePTTChannel pttChannel;
                    pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null) {
                        PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                        if (pttChannelEvent != null) {
                            try {
                                pttChannelEvent.onLeaved(pttChannel, userID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (userID.equals(_myID)) {
                            Object videoChannel = _sharedVideoChannelIDs.get(channelID);

                            if (videoChannel != null) {
                                CoreVideoChannel coreVideoChannel = _videoShareChannelInstances.get((int) videoChannel);
                                if (coreVideoChannel != null) {
                                    if (pttChannelEvent != null) {
                                        try {
                                            pttChannelEvent.onVideoUnshared(pttChannel, Integer.parseInt(videoChannel.toString()), coreVideoChannel.getOwnerID(), 100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            _sharedVideoChannelIDs.remove(channelID);
                        }
                        int multicastPort = pttChannel.getMulticastPort();
                        if (multicastPort > 0) {
                            pttChannel.setMulticastPort(0);
                            _networkController.multicastMediaSessionDisconnect(multicastPort);
                        }
                    }
                }
                break;

                case 30: { // request to wake up a channel user
                    int channelID = json.getInt("ChannelID");
                    String requesterID = json.getString("RequesterID");
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onAwakeChannelUser(channelID, requesterID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 34: { // profile updated
                    try {
                        if (json.has("NickName")) {
                            json.put("NickName", URLDecoder.decode(json.getString("NickName")));
                        }
                        if (json.has("StatusText")) {
                            json.put("StatusText", URLDecoder.decode(json.getString("StatusText")));
                        }
                        if (json.has("Name")) {
                            String name = URLDecoder.decode(json.getString("Name"));
                            json.put("Name", name);
                            String ownerID = json.getString("UserID");
                            for (int i = 0; i < _channelInstances.size(); i++) {
                                CorePTTChannel pttChannel = _channelInstances.valueAt(i);
                                if(pttChannel.getOwnerID().equals(ownerID))
                                {
                                    pttChannel.setOwnerName(name);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onProfileUpdated(json.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 37: { // provision updated
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onProvisionUpdated(json.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 42: { // presence of a user updated; for this user it means disconnect
                    String userID = json.getString("UserID");
                    if (userID.equals(_myID)) {
                        _networkController.disconnect(2);
                        return;
                    }
                    try {
                        if (json.has("NickName")) {
                            json.put("NickName", URLDecoder.decode(json.getString("NickName")));
                        }
                        if (json.has("StatusText")) {
                            json.put("StatusText", URLDecoder.decode(json.getString("StatusText")));
                        }
                        if (json.has("Name")) {
                            String name = URLDecoder.decode(json.getString("Name"));
                            json.put("Name", name);
                            for (int i = 0; i < _channelInstances.size(); i++) {
                                CorePTTChannel pttChannel = _channelInstances.valueAt(i);
                                if(pttChannel.getOwnerID().equals(userID))
                                {
                                    pttChannel.setOwnerName(name);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onPresenceUpdated(userID, json.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 53: { // buddy request received
                    int groupID = json.getInt("GroupID");
                    String subscriberID = json.getString("SubscriberID");
                    String subscriberName = "";
                    try {
                        subscriberName = URLDecoder.decode(json.getString("SubscriberName"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onBuddyRequested(groupID, subscriberID, subscriberName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 54: { // response to a buddy request
                    int groupID = json.getInt("GroupID");
                    String receiverID = json.getString("ReceiverID");
                    String response = json.getString("Response");

                    try {
                        if (_pttClientDelegate != null) {
                            if (response.equals("accept")) {
                                JSONObject jsonObject = new JSONObject();
                                if (json.has("Nickname")) {
                                    jsonObject.put("NickName", URLDecoder.decode(json.getString("Nickname")));
                                }
                                if (json.has("StatusText")) {
                                    jsonObject.put("StatusText", URLDecoder.decode(json.getString("StatusText")));
                                }
                                if (json.has("PhotoChangeNumber")) {
                                    jsonObject.put("PhotoChangeNumber", json.getInt("PhotoChangeNumber"));
                                }
                                if (jsonObject.length() > 0) {
                                    _pttClientDelegate.onBuddyAccepted(groupID, receiverID, jsonObject.toString());
                                } else {
                                    _pttClientDelegate.onBuddyAccepted(groupID, receiverID, null);
                                }
                            } else if (response.equals("Deny")) {
                                _pttClientDelegate.onBuddyDenied(groupID, receiverID);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 65: { // channel created
                    int channelID = json.getInt("ChannelID");
                    _pttChannelsInJson.put(channelID, json);
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onChannelCreated(channelID);
                        }
                    } catch (Exception e) {
                    }
                }
                break;

                case 66: { // channel updated
                    int channelID = json.getInt("ChannelID");

                    CorePTTChannel pttChannel = _channelInstances.get(channelID);
                    if (pttChannel == null) {
                        pttChannel = new CorePTTChannel(context);
                        _channelInstances.put(channelID, pttChannel);
                    }
                    _pttChannelsInJson.put(channelID, json);
                    if (pttChannel != null) {
                        pttChannel.updateChannelInfo(json);
                    }

                    if (json.has("IsDeleted")) {
                        if (json.getBoolean("IsDeleted")) {
                            _pttChannelsInJson.remove(channelID);
                            _channelInstances.remove(channelID);
                            pttChannel.unsubscribe();

                            try {
                                if (_pttClientDelegate != null) {
                                    _pttClientDelegate.onUnSubscribed(channelID, _myID, "");
                                }
                            } catch (Exception e) {
                            }

                            try {
                                if (json.has("Description")) {
                                    json.put("Description", URLDecoder.decode(json.getString("Description")));
                                }
                                if (json.has("ChannelName")) {
                                    json.put("ChannelName", URLDecoder.decode(json.getString("ChannelName")));
                                }
                                if (json.has("Notification")) {
                                    json.put("Notification", URLDecoder.decode(json.getString("Notification")));
                                }
                                if (json.has("OwnerName")) {
                                    json.put("OwnerName", URLDecoder.decode(json.getString("OwnerName")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            try {
                                if (_pttClientDelegate != null) {
                                    _pttClientDelegate.onChannelUpdated(json.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    } else {
                        if (json.has("UpdateMember")) {
                            if (json.getBoolean("UpdateMember")) {
                                getMembers(channelID);
                            }
                        }
                    }
                    try {
                        if (json.has("Description")) {
                            json.put("Description", URLDecoder.decode(json.getString("Description")));
                        }
                        if (json.has("ChannelName")) {
                            json.put("ChannelName", URLDecoder.decode(json.getString("ChannelName")));
                        }
                        if (json.has("Notification")) {
                            json.put("Notification", URLDecoder.decode(json.getString("Notification")));
                        }
                        if (json.has("OwnerName")) {
                            json.put("OwnerName", URLDecoder.decode(json.getString("OwnerName")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onChannelUpdated(json.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 67: { // channel deleted
                    int channelID = json.getInt("ChannelID");
                    Object videoChannel = _sharedVideoChannelIDs.get(channelID);
                    CorePTTChannel pttChannel = null;
                    pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null && videoChannel != null) {
                        PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                        if (pttChannelEvent != null) {
                            try {
                                CoreVideoChannel coreVideoChannel = _videoShareChannelInstances.get((int) videoChannel);
                                if (coreVideoChannel != null) {
                                    if (coreVideoChannel.getShareState() != 0) {
                                        pttChannelEvent.onVideoUnshared(pttChannel, Integer.parseInt(videoChannel.toString()), coreVideoChannel.getOwnerID(), 100);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onChannelDeleted(json.getInt("ChannelID"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    _pttChannelsInJson.remove(channelID);
                    _channelInstances.remove(channelID);
                    _sharedVideoChannelIDs.remove(channelID);
                }
                break;

                case 69: { // subscribe request received
                    int channelID = json.getInt("ChannelID");
                    String requesterID = json.getString("RequesterID");
                    String requesterName = "";

                    try {
                        requesterName = URLDecoder.decode(json.getString("RequesterName"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onSubscribeRequested(channelID, requesterID, requesterName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 70: { // response to a subscribe request
                    int channelID = json.getInt("ChannelID");
                    String subscriberID = json.getString("SubscriberID");
                    String response = json.getString("Response");
                    String subscriberName = "";

                    try {
                        subscriberName = URLDecoder.decode(json.getString("SubscriberName"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CorePTTChannel pttChannel;
                    pttChannel = _channelInstances.get(channelID);

                    if (pttChannel != null) {
                        if (response.equals("accept")) {
                            if (subscriberID.equals(_myID)) {
                                pttChannel.setStatus(30);
                            }
                            try {
                                if (_pttClientDelegate != null) {
                                    _pttClientDelegate.onSubscribeAccepted(channelID, subscriberID, subscriberName);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (response.equals("Deny")) {
                            try {
                                if (_pttClientDelegate != null) {
                                    _pttClientDelegate.onSubscribeDenied(channelID, subscriberID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

                case 71: { // user unsubscribed from a channel
                    int channelID = json.getInt("ChannelID");
                    String subscriberID = json.getString("SubscriberID");
                    if (json.has("OwnerID"))
                        json.getString("OwnerID");
                    CorePTTChannel pttChannel = _channelInstances.get(channelID);

                    if (pttChannel != null && pttChannel.isConnected()) {
                        if (subscriberID != null) {
                            if (_myID.equals(subscriberID) && _myID.equals(pttChannel.getLastLockerID())) {
                                handleUnlock(channelID, 0, pttChannel.getLastLockerID());
                                handleUnlock(channelID, 1, pttChannel.getLastLockerID());
                            }
                        }
                        try {
                            PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                            if (pttChannelEvent != null) {
                                pttChannelEvent.onLeaved(pttChannel, subscriberID);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (_pttClientDelegate != null) {
                        try {
                            _pttClientDelegate.onUnSubscribed(channelID, subscriberID, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

                case 72: { // subscribe request canceled
                    int channelID = json.getInt("ChannelID");
                    String subscriberID = json.getString("SubscriberID");

                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onSubscribeCanceled(channelID, subscriberID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 81: { // invited to a channel
                    int channelID = json.getInt("ChannelID");
                    String inviteUserID = json.getString("InviteUserID");
                    String invitedUserID = json.getString("InvitedUserID");
                    String channelName = "";
                    try {
                        channelName = URLDecoder.decode(json.getString("ChannelName"));
                        json.put("ChannelName", channelName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String inviteUserName = "";
                    try {
                        inviteUserName = URLDecoder.decode(json.getString("InviteUserName"));
                        json.put("InviteUserName", inviteUserName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String invitedUserName = "";
                    try {
                        invitedUserName = URLDecoder.decode(json.getString("InvitedUserName"));
                        json.put("InvitedUserName", invitedUserName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (invitedUserID.equals(_myID)) {
                        JSONObject body = new JSONObject();

                        body.put("ChannelID", channelID);

                        json.put("Status", 10);
                        _previousSequenceDic.put(NetworkController.seq, json);
                        _networkController.requestCommandByTCP((byte) 75, body);
                        return;
                    }
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onInviteRequested((int) channelID, channelName, inviteUserID, inviteUserName, invitedUserID, invitedUserName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 83: { // response to an invitation
                    int channelID = json.getInt("ChannelID");
                    String inviteUserID = json.getString("InviteUserID");
                    String invitedUserID = json.getString("InvitedUserID");
                    String responseCode = json.getString("ResponseCode");
                    String invitedUserName = "";
                    try {
                        invitedUserName = URLDecoder.decode(json.getString("InvitedUserName"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (responseCode.equals("200")) {
                        if (_myID.equals(invitedUserID)) {
                            CorePTTChannel pttChannel;
                            pttChannel = _channelInstances.get(channelID);
                            if (pttChannel != null) {
                                pttChannel.setStatus(30);
                            }
                        }
                        try {
                            if (_pttClientDelegate != null) {
                                _pttClientDelegate.onInviteAccepted(channelID, inviteUserID, invitedUserID, invitedUserName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (_myID.equals(invitedUserID)) {
                            _channelInstances.remove(channelID);
                            _useBluetoothChannels.remove(channelID);
                            _useVoxChannels.remove(channelID);

                            _lockedByOthersChannels.remove(channelID * 10);
                            _lockedByOthersChannels.remove(channelID * 10 + 1);
                            _lockedByMeChannels.remove(channelID * 10);
                            _lockedByMeChannels.remove(channelID * 10 + 1);
                        }
                        try {
                            if (_pttClientDelegate != null) {
                                _pttClientDelegate.onInviteDenied(channelID, inviteUserID, invitedUserID, invitedUserName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

                case 84: { // invitation canceled
                    int channelID = json.getInt("ChannelID");
                    String invitedUserID = json.getString("InvitedUserID");
                    if (json.has("InviteUserID"))
                        json.getString("InviteUserID");

                    if (invitedUserID.equals(_myID)) {
                        _channelInstances.remove(channelID);
                        _useBluetoothChannels.remove(channelID);
                        _useVoxChannels.remove(channelID);
                        _lockedByOthersChannels.remove(channelID * 10);
                        _lockedByOthersChannels.remove(channelID * 10 + 1);
                        _lockedByMeChannels.remove(channelID * 10);
                        _lockedByMeChannels.remove(channelID * 10 + 1);
                    }
                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onInviteCanceled(channelID, invitedUserID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                case 97: { // channel locked
                    int channelID = json.getInt("ChannelID");
                    int lockIndex = 0;
                    if(json.has("LockIndex"))
                        lockIndex = json.getInt("LockIndex");
                    int mediaProfileID = json.getInt("MediaProfileID");
                    String lockerID = json.getString("LockerID");
                    String lockerName = "";
                    try {
                        lockerName = URLDecoder.decode(json.getString("LockerName"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String lockLocation = "";

                    if (json.has("EncryptedLocation")) {
                        String encryptedLocationString = json.getString("EncryptedLocation");
                        int encryptedLocationBlank = json.getInt("PadCount");

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportLocation()) {
                            byte[] encryptedBuffer = Base64.decode(encryptedLocationString, Base64.DEFAULT);
                            byte[] decryptedBuffer = externalCryptManager.decryptOther(ICryptManager.CryptoType.LOCATION, encryptedBuffer, 0, encryptedBuffer.length);
                            if(decryptedBuffer!=null)
                                lockLocation = new String(decryptedBuffer,0,decryptedBuffer.length - encryptedLocationBlank);
                        }
                    }else if(json.has("Location"))
                    {
                        lockLocation = json.getString("Location");
                    }

                    CorePTTChannel pttChannel;
                    pttChannel = _channelInstances.get(channelID);
                    if (pttChannel == null)
                        return;

                    if (json.has("EncKey2")) {
                        byte[] encryptedInput = convertStringToHex(json.getString("EncKey2"));
                        byte[] encryptedKey = convertStringToHex(randKey);
                        try {
                            pttChannel.setEncKey(lockIndex, aria.decrypt(encryptedKey, encryptedInput, 0, encryptedInput.length));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (json.has("EncKey")) {
                        byte[] enckkeyByte = convertStringToHex(json.getString("EncKey"));
                        if (_cryptoType != null && _cryptoType.equals("A")) {
                            byte[] changedEncKey = new byte[enckkeyByte.length / 2];
                            System.arraycopy(enckkeyByte, 0, changedEncKey, 0, enckkeyByte.length / 2);
                            pttChannel.setEncKey(lockIndex,changedEncKey);
                        } else {
                            pttChannel.setEncKey(lockIndex,enckkeyByte);
                        }
                    }
                    pttChannel.setEncIV(lockIndex, json.has("EncIV") ? json.getString("EncIV") : "Lorletra00$ProPTT2$");

                    if(externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportPTT()) {
                        try {
                            externalCryptManager.beginPTT(channelID, lockIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(lockIndex== 0){
                        pttChannel.setLastLockerID(lockerID);
                    }else{
                        pttChannel.setLastLockerID1(lockerID);
                    }

                    if(lockIndex== 0){
                        pttChannel.resetReceivedAudioCount();
                        // vox is switched off while the channel is locked and restored on unlock
                        isVoxEnabledWhenLock = _mediaController.getVoxEnabled();
                        if (pttChannel.getLockType() != 3 && isVoxEnabledWhenLock) {
                            _mediaController.setVoxEnabled(false, _accessoryController.isScoOn());
                        }
                    }else{
                        pttChannel.resetReceivedAudioCount1();
                    }

                    DLog.log(TAG, "parsePTTNotificationMessage command : LOCK_CHANNEL_NOT lockerID : " + lockerID);

                    if (lockerID.equals(_myID)) {
                        //나

                        if(lockIndex== 0){
                            pttChannel.setNormalLockStatus(3);
                            _accessoryController.lockChannel(pttChannel.getNormalLockStatus());
                            sendAudio.clear();
                            _lockedByMeChannels.add(channelID * 10 + lockIndex);

                        }else{
                            pttChannel.setMasterLockStatus(3);
                            _accessoryController.lockChannel(pttChannel.getMasterLockStatus());
                            sendAudio.clear();
                            _lockedByMeChannels.add(channelID * 10 + lockIndex);

                        }
                        switch (mediaProfileID & 0xf0) {
                            case 16:
                                _mediaController.startAudioCapturer(mediaProfileID, false, _accessoryController.isScoOn(), lockIndex);
                                _mediaController.startAudioPlayerForCapturer(channelID, mediaProfileID);
                                break;
                            case 32:
                                _mediaController.startVideoCapturer(mediaProfileID, 1, _mediaController.getCurrentPTTCameraName(), false);
                                break;
                            case 48:
                                _mediaController.startAudioCapturer(mediaProfileID, false, _accessoryController.isScoOn(), lockIndex);
                                _mediaController.startVideoCapturer(mediaProfileID, 1, _mediaController.getCurrentPTTCameraName(), false);
                                _mediaController.startAudioPlayerForCapturer(channelID, mediaProfileID);
                                break;
                        }
                        getInstance().writeLog("PRT", "Controller,parsePTTNotificationMessage,LOCK_CHANNEL_NOT:" + channelID + ",locked_by_me");
                    } else {
                        //남
                        boolean isPermitted = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                                isPermitted = false;
                            }
                        }

                        if (lockIndex == 0) {
                            _lockedByOthersChannels.add(channelID * 10 + lockIndex);
                            pttChannel.setPeerLockMediaProfileForNormal(mediaProfileID);
                            pttChannel.setLastRecvTimeStamp(0);
                            pttChannel.setNormalLockStatus(4);
                            _accessoryController.lockChannel(pttChannel.getNormalLockStatus());
                            switch (mediaProfileID & 0xf0) {
                                case 16:
                                    if(isPermitted && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                        _mediaController.startAudioPlayer(channelID, lockIndex, mediaProfileID);
                                    break;
                                case 32:
                                    _mediaController.startVideoPlayer(channelID, lockIndex, mediaProfileID, null, pttChannel.isForeground());
                                    break;
                                case 48:
                                    if(isPermitted && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                        _mediaController.startAudioPlayer(channelID, lockIndex, mediaProfileID);
                                    _mediaController.startVideoPlayer(channelID, lockIndex, mediaProfileID, null, pttChannel.isForeground());
                                    break;
                            }
                        }else{
                            _lockedByOthersChannels.add(channelID * 10 + lockIndex);
                            pttChannel.setPeerLockMediaProfileForMaster(mediaProfileID);
                            pttChannel.setLastRecvTimeStamp1(0);
                            pttChannel.setMasterLockStatus(4);
                            _accessoryController.lockChannel(pttChannel.getMasterLockStatus());
                            switch (mediaProfileID & 0xf0) {
                                case 16:
                                    if(isPermitted && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                        _mediaController.startAudioPlayer(channelID, lockIndex, mediaProfileID);
                                    break;
                                case 32:
                                    _mediaController.startVideoPlayer(channelID, lockIndex, mediaProfileID, null, pttChannel.isForeground());
                                    break;
                                case 48:
                                    if(isPermitted && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                        _mediaController.startAudioPlayer(channelID, lockIndex, mediaProfileID);
                                    _mediaController.startVideoPlayer(channelID, lockIndex, mediaProfileID, null, pttChannel.isForeground());
                                    break;
                            }
                        }

                        getInstance().writeLog("PRT", "Controller,parsePTTNotificationMessage,LOCK_CHANNEL_NOT:" + channelID+":"+lockIndex + ",locked_by_other");
                    }

                    if(lockIndex==0) {
                        _mediaController.setLockState(channelID, pttChannel.getNormalLockStatus());
                        _mediaController.setPlayAmplification(_mediaController.getPlayAmplification());
                        _mediaController.setPlayChannelAmplification(channelID, pttChannel.getPlayAmplification());
                        try {
                            PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                            if (pttChannelEvent != null)
                                pttChannelEvent.onLocked(pttChannel, lockIndex, lockLocation, mediaProfileID, lockerID, lockerName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        _mediaController.setPlayAmplification(_mediaController.getPlayAmplification());
                        _mediaController.setPlayChannelAmplification(channelID, pttChannel.getPlayAmplification());
                        try {
                            PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                            if (pttChannelEvent != null)
                                pttChannelEvent.onLocked(pttChannel, lockIndex, lockLocation, mediaProfileID, lockerID, lockerName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

                case 98: { // channel unlocked
                    int channelID = json.getInt("ChannelID");
                    String lockerID = json.getString("LockerID");
                    int lockIndex=0;
                    if(json.has("LockIndex"))
                        lockIndex = json.getInt("LockIndex");

                    if(externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportPTT()) {
                        try {
                            externalCryptManager.endPTT(channelID, lockIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    CorePTTChannel pttChannel;
                    pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null) {
                        if (lockIndex== 0) {
                            _mediaController.setLockState(channelID, pttChannel.getNormalLockStatus());
                            handleUnlock(channelID,lockIndex,lockerID);
                            try {
                                PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                                if (pttChannelEvent != null)
                                    pttChannelEvent.onUnLocked(pttChannel, lockIndex, lockerID);
                            } catch (Exception e) {
                            }
                        }else{
                            _mediaController.setLockState(channelID, pttChannel.getMasterLockStatus());
                            handleUnlock(channelID,lockIndex,lockerID);

                            PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                            if (pttChannelEvent != null)
                                pttChannelEvent.onUnLocked(pttChannel, lockIndex, lockerID);
                        }

                        if (lockerID.equals(_myID)) {
                            if (isVoxEnabledWhenLock) {
                                setVoxEnabled(true);
                                isVoxEnabledWhenLock = false;
                            }
                            getInstance().writeLog("PRT", "Controller,parsePTTNotificationMessage,UNLOCK_CHANNEL_NOT:" + channelID+":"+lockIndex + ",unlocked_by_me");
                        } else {
                            getInstance().writeLog("PRT", "Controller,parsePTTNotificationMessage,UNLOCK_CHANNEL_NOT:" + channelID+":"+lockIndex + ",unlocked_by_other");
                        }
                    }
                }
                break;

                case 113: { // public or private text message in a channel
                    int channelID = json.getInt("ChannelID");
                    String senderID = json.getString("SenderID");
                    String senderName = "";
                    try {
                        senderName = URLDecoder.decode(json.getString("SenderName"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String decryptedMessage = "";
                    if (json.has("EncryptedMessage")) {
                        byte[] encryptedBuffer = Base64.decode(json.getString("EncryptedMessage"), Base64.DEFAULT);

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                            int encryptedInputBlank = json.getInt("PadCount");
                            byte[] decryptedBuffer = externalCryptManager.decryptOther(ICryptManager.CryptoType.CHAT, encryptedBuffer, 0, encryptedBuffer.length);

                            if(decryptedBuffer!=null)
                                decryptedMessage = new String(decryptedBuffer,0,decryptedBuffer.length - encryptedInputBlank);
                        }
                    } else {
                        decryptedMessage = new String(Base64.decode(json.getString("Message"), Base64.DEFAULT));
                    }
                    String receiverID = json.has("ReceiverID") ? json.getString("ReceiverID") : null;

                    CorePTTChannel pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null && !senderID.equals(_myID)) {
                        if (receiverID == null) {
                            if (pttChannel.getEvent() != null) {
                                pttChannel.getEvent().onPublicMessageReceived(pttChannel, senderID, senderName, decryptedMessage);
                            }
                        } else if (pttChannel.getEvent() != null) {
                            pttChannel.getEvent().onPrivateMessageReceived(pttChannel, senderID, senderName, decryptedMessage);
                        }
                    }
                }
                break;

                case 114: { // private text message to this client
                    String senderID = json.getString("SenderID");
                    String senderName = URLDecoder.decode(json.getString("SenderName"));
                    json.getInt("MsgID");
                    String decryptedMessage = "";
                    if (json.has("EncryptedMessage")) {
                        byte[] encryptedBuffer = Base64.decode(json.getString("EncryptedMessage"), Base64.DEFAULT);

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                            int encryptedInputBlank = json.getInt("PadCount");
                            byte[] decryptedBuffer = externalCryptManager.decryptOther(ICryptManager.CryptoType.CHAT, encryptedBuffer, 0, encryptedBuffer.length);

                            if(decryptedBuffer!=null)
                                decryptedMessage = new String(decryptedBuffer,0,decryptedBuffer.length - encryptedInputBlank);
                        }
                    } else {
                        decryptedMessage = new String(Base64.decode(json.getString("Message"), Base64.DEFAULT));
                    }

                    try {
                        if (_pttClientDelegate != null) {
                            _pttClientDelegate.onPrivateMessageReceived(senderID, senderName, decryptedMessage);
                        }
                    } catch (Exception e) {
                    }
                }
                break;

                case 124: { // alert in a channel; confirmed back to the server
                    int channelID = json.getInt("ChannelID");
                    String senderID = json.getString("SenderID");
                    String senderName = URLDecoder.decode(json.getString("SenderName"));
                    int alertType = json.getInt("Type");
                    int messageID = json.getInt("MsgID");
                    String msg = "";
                    msg = new String(Base64.decode(json.getString("Message"), Base64.DEFAULT));
                    PTTChannel pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null) {
                        try {
                            PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                            if (pttChannelEvent != null) {
                                pttChannelEvent.onAlert(pttChannel, senderID, senderName, alertType, msg);
                            }
                        } catch (Exception e3) {

                        }
                    }

                    JSONObject body = new JSONObject();
                    body.put("ChannelID", channelID);
                    body.put("SenderID", _myID);
                    body.put("MsgID", messageID);
                    _networkController.requestCommandByTCP((byte) 125, body);
                }
                break;

                case 127: { // function call in a channel
                    int channelID = json.getInt("ChannelID");
                    String senderID = json.getString("SenderID");
                    String senderName = URLDecoder.decode(json.getString("SenderName"));
                    int functionID = json.getInt("FunctionID");
                    String latitude = "";
                    String longitude = "";
                    String location = "";

                    if (json.has("EncryptedLocation")) {
                        String encryptedLocationString = json.getString("EncryptedLocation");
                        int encryptedLocationBlank = json.getInt("PadCount");

                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportLocation()) {
                            byte[] encryptedBuffer = Base64.decode(encryptedLocationString, Base64.DEFAULT);
                            byte[] decryptedBuffer = externalCryptManager.decryptOther(ICryptManager.CryptoType.LOCATION, encryptedBuffer, 0, encryptedBuffer.length);
                            if(decryptedBuffer!=null)
                                location = new String(decryptedBuffer,0,decryptedBuffer.length - encryptedLocationBlank);
                        }
                    }else {
                        if (json.has("Latitude")) {
                            latitude = json.getString("Latitude");
                            longitude = json.getString("Longitude");
                            if(!latitude.isEmpty() && !latitude.equals("0") && !longitude.isEmpty() && !longitude.equals("0")) {
                                location = latitude + "|" + longitude;
                            }
                        }
                    }
                    String tempParam = json.getString("FunctionParam1");
                    PTTChannel pttChannel = _channelInstances.get(channelID);
                    if (pttChannel != null) {
                        PTTChannelEvent pttChannelEvent = pttChannel.getEvent();
                        if (pttChannelEvent != null) {
                            try {
                                pttChannelEvent.onCallFunction(pttChannel, functionID, tempParam, senderID, senderName, location);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;

                default:
                    break;
            }
        } catch (JSONException e) {
            Util.dump(commandData,0,commandData.length);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
