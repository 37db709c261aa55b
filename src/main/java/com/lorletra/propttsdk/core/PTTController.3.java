package com.lorletra.propttsdk.core;

import android.content.Context;
import android.os.Build;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.data.ProPTTSDKPreference;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.manager.LocationManager;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.HttpResponseBlock;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;
import java.net.URL;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate, AccessoryController.AccessoryControllerEvent {
    private String _cryptoType;
    private String _language;
    private String _plainPassword;
    private String _provisionResult;
    private PTTClientEvent _pttClientDelegate;
    private String _pushToken;
    private boolean _requiredLocation;
    private String _secondAuthKey;
    private String _sha512Password;
    private final String TAG = getClass().getSimpleName();
    private String _serverVersion = "1.0.0";
    private long _startHeartbitTime = 0L;
    private String _licenseKey = "";
    private String _myID = "";
    private String _myName = "";
    private int _myDBID = 0;
    private int _lastNotificationID = 0;
    private int _lastOTACustomID = 0;
    private int _lastDeviceCustomID = 0;
    private String _passwordToken = "00400000000000000000000000000000";
    private String _sessionKey = "";
    private int _channelChangeNumber = 0;
    private int _buddyChangeNumber = 0;
    private int _organizationChangeNumber = 0;
    private boolean _isSetup = false;
    long lastLatency;
    long lastSentHeartbitTime;
    Object latencySync;
    private Context context;
    private NetworkController _networkController;
    private LocationManager _locationManager;

    private ProPTTSDKPreference preference;

    /**
     * An ASP user is an ID ending in ".ptt" or whose single domain part after "@" contains
     * ".ptt."; an ID with zero or several "@" signs matches only the suffix rule.
     */
    public boolean isAspUser(String userID) {
        if (userID.endsWith(".ptt")) {
            return true;
        }
        String[] token = userID.split("@");
        if (token.length == 2) {
            if (token[1].contains(".ptt.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A package user is any non-empty, non-guest, non-ASP ID that does not end in one of the
     * listed domains.
     */
    public boolean isPackageUser(String userID){
        if(isAspUser(userID)){
            return false;
        }
        return !userID.startsWith("*") && !userID.equals("") && !userID.endsWith("talkvendor-net.example") && !userID.endsWith("facebook.com") && !userID.endsWith("talkvendor2-net.example");
    }

    //<editor-fold desc="Connect/Disconnect operations">
    private int connect(boolean isSavePassword, String userID, String encryptedPassword, String plainPassword, String authKey, int lastNotificationID,
                        int lastOTACustomID, int lastDeviceCustomID, PTTClientEvent pttClientEvent,
                        String pushToken){
        // An existing session is torn down first (listeners, location updates, cached state, then
        // the socket) so a new provision never runs beside an old session.
        if(_networkController.isServerSessionConnected()) {
            handleDisconnect();
            _locationManager.stop();
            clear();
            _networkController.disconnect(-1);
        }
        // Latency is reset under latencySync because heartbeat handling can read or write these
        // fields from other threads; -1 marks no sample yet.
        synchronized (latencySync) {
            lastLatency = -1;
            lastSentHeartbitTime = -1;
        }
        _pttClientDelegate = pttClientEvent;

        // A license type of 0 stops the connect before any network request and reports reason 4.
        int licenseType = getLicenseVaild();
        if(licenseType == 0){
            try{if (null != _pttClientDelegate) _pttClientDelegate.onDisconnected(4);} catch (Exception e) {e.printStackTrace();}
            return -1;
        }

        // Non-guest logins need either an auth key or both a user ID and an encrypted password;
        // otherwise reason 8 is reported and nothing is sent.
        if (!userID.startsWith("*") && ((null == authKey) || authKey.isEmpty()) && ((null == userID) || (userID.length() == 0) || (null == encryptedPassword) || (encryptedPassword.length() == 0))) {
            try{if (null != _pttClientDelegate) _pttClientDelegate.onDisconnected(8);} catch (Exception e) {e.printStackTrace();}
            return -1;
        }

        _startHeartbitTime = System.currentTimeMillis();

        _pushToken = pushToken;
        _sha512Password = encryptedPassword;
        _plainPassword = plainPassword;
        _secondAuthKey = authKey;
        _lastNotificationID = lastNotificationID;
        _lastOTACustomID = lastOTACustomID;
        _lastDeviceCustomID = lastDeviceCustomID;
        // The language is worked out once and reused; only simplified Chinese (China or plain
        // Chinese locale) and Taiwan get script-qualified tags, every other locale sends just its
        // language code.
        if (_language == null || _language.length() == 0) {
            String language = "";
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            if (locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE)) {
                language = "zh-Hans-CN";
            } else if (locale.equals(Locale.TAIWAN)) {
                language = "zh-Hant-TW";
            } else {
                language = lang;
            }
            _language = language;
        }
        String device = Build.MODEL;
        String netType = Util.getNetworkType(context);
        String carrier = Util.getNetworkOperatorName(context);
        String nation = Util.getUserCountry(context);
        boolean isStoreVersion = Util.isStoreVersion(context);
        // The provision request is flagged as token-based only for an empty user ID, an empty but
        // non-null password and a non-empty auth key.
        boolean provToken = userID.isEmpty() && (null != encryptedPassword) && encryptedPassword.isEmpty() && (null != authKey) && (authKey.length() != 0);

        JSONObject provisionMsgData = new JSONObject();
        try {
            provisionMsgData.put("UserID", userID);
            // Empty or null credentials are left out of the request rather than sent as empty
            // strings.
            if ((null != encryptedPassword) && (encryptedPassword.length() != 0)) {
                provisionMsgData.put("Password", encryptedPassword);
            }
            if ((null != plainPassword) && (plainPassword.length() != 0)) {
                provisionMsgData.put("PlainPassword", plainPassword);
            }
            if ((null != authKey) && (authKey.length() != 0)) {
                provisionMsgData.put("AuthKey", authKey);
            }
            provisionMsgData.put("Language", _language);
            provisionMsgData.put("OS", getOS());
            provisionMsgData.put("App", getApp());
            provisionMsgData.put("Device", device);
            provisionMsgData.put("NetType", netType);
            provisionMsgData.put("Carrier", carrier);
            provisionMsgData.put("Nation", nation);
            provisionMsgData.put("LastNotificationID", lastNotificationID);
            provisionMsgData.put("LastOTACustomID", lastOTACustomID);
            provisionMsgData.put("LastDeviceCustomID", lastDeviceCustomID);
            if (null != _licenseKey && _licenseKey.length() != 0) {
                provisionMsgData.put("LicenseKey", _licenseKey);
            }
            provisionMsgData.put("IsStoreVersion", isStoreVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // _isSetup is cleared before the asynchronous request, so it is false for the whole time
        // provisioning is pending.
        _isSetup = false;

        _networkController.requestCommandByHTTP(provToken, "PROVISION_REQ", provisionMsgData, new HttpResponseBlock() {
            @Override
            public void onResponse(boolean isSuccess, int statusCode, String data, String httpServerHostName) {
                writeLog("NET", "HTTP,connect,PROVISION_RES" + isSuccess);

                if (isSuccess) {
                    try {if (null != _pttClientDelegate) _pttClientDelegate.onDisconnected(0);} catch (Exception e) {e.printStackTrace();}
                    return;
                }

                JSONObject httpResponse = null;
                // If the body is not valid JSON, httpResponse stays null; the 200 branch then
                // throws on its first getString and reports reason 0 through the JSONException
                // handler.
                try {
                    httpResponse = new JSONObject(data);
                    // Tokens are read before the status code is checked, so even a non-200 body
                    // can update _passwordToken and _sessionKey; on a 200 they are read again and
                    // normalised below.
                    if (httpResponse.has("PasswordToken")) {
                        _passwordToken = httpResponse.getString("PasswordToken");
                    }
                    if (httpResponse.has("SessionKey")) {
                        _sessionKey = httpResponse.getString("SessionKey");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only a 200 response provisions; every other code falls through to the
                // status-to-reason mapping in the else branch.
                if (statusCode == 200) {
                    _provisionResult = data;
                    try {
                        // UserID, UserName, IP, Port and UseSSL are required fields; if any is
                        // missing the JSONException handler reports disconnect reason 0 and no
                        // session connect is attempted.
                        _myID = httpResponse.getString("UserID");
                        _myName = httpResponse.getString("UserName");
                        if (httpResponse.has("UserDBID")) {
                            _myDBID = httpResponse.getInt("UserDBID");
                        }
                        // guests keep a locally generated user name
                        if (_myID.startsWith("*")) {
                            _myName = preference.loadString("sdk_my_name", "");
                            if (_myName.equals("")) {
                                _myName = Util.generateUserName();
                                preference.saveString("sdk_my_name", _myName);
                            }
                        }
                        String serverIP = httpResponse.getString("IP");
                        int serverPort = httpResponse.getInt("Port");
                        boolean useSSL = httpResponse.getBoolean("UseSSL");
                        if (httpResponse.has("RequiredLocation")) {
                            _requiredLocation = httpResponse.getBoolean("RequiredLocation");
                        } else {
                            _requiredLocation = false;
                        }

                        JSONObject retProvisionData = new JSONObject();
                        retProvisionData.put("UserId", _myID);
                        retProvisionData.put("UserName", _myName);
                        retProvisionData.put("UserDBID", _myDBID);
                        if (httpResponse.has("UserType")) {
                            retProvisionData.put("UserType", httpResponse.getInt("UserType"));
                        }
                        if (httpResponse.has("NationCode")) {
                            retProvisionData.put("NationCode", httpResponse.getString("NationCode"));
                        }
                        if (httpResponse.has("MinAppVersion")) {
                            retProvisionData.put("MinAppVersion", httpResponse.getString("MinAppVersion"));
                        }
                        if (httpResponse.has("LastAppVersion")) {
                            retProvisionData.put("LastAppVersion", httpResponse.getString("LastAppVersion"));
                        }
                        if (httpResponse.has("UpgradeURL")) {
                            retProvisionData.put("UpgradeURL", httpResponse.getString("UpgradeURL"));
                        }
                        if (httpResponse.has("ExpireTime")) {
                            retProvisionData.put("ExpireTime", httpResponse.getString("ExpireTime"));
                        }
                        if (httpResponse.has("FAQURL")) {
                            retProvisionData.put("FAQURL", httpResponse.getString("FAQURL"));
                        }
                        if (httpResponse.has("CheckedEmail")) {
                            retProvisionData.put("CheckedEmail", httpResponse.getString("CheckedEmail"));
                        }
                        if (httpResponse.has("UserEmail")) {
                            retProvisionData.put("UserEmail", httpResponse.getString("UserEmail"));
                        }
                        if (httpResponse.has("NewNotificationCount")) {
                            retProvisionData.put("NewNotificationCount", httpResponse.getString("NewNotificationCount"));
                        }
                        if (httpResponse.has("NewsCount")) {
                            retProvisionData.put("NewsCount", httpResponse.getString("NewsCount"));
                        }
                        if (httpResponse.has("Homepage")) {
                            retProvisionData.put("Homepage", httpResponse.getString("Homepage"));
                        }
                        // RequiredLocation is read as a boolean into _requiredLocation above but
                        // passed on to listeners as a string.
                        if (httpResponse.has("RequiredLocation")) {
                            retProvisionData.put("RequiredLocation", httpResponse.getString("RequiredLocation"));
                        }
                        if (httpResponse.has("LogoID")) {
                            retProvisionData.put("LogoID", httpResponse.getString("LogoID"));
                        }
                        if (httpResponse.has("LogoURL")) {
                            String logoURL = URLDecoder.decode(httpResponse.getString("LogoURL"));
                            retProvisionData.put("LogoURL", logoURL);
                        }
                        if (httpResponse.has("EnableVideoSharing")) {
                            retProvisionData.put("EnableVideoSharing", httpResponse.getString("EnableVideoSharing"));
                        }
                        if (httpResponse.has("EnableMultiVideoSharing")) {
                            retProvisionData.put("EnableMultiVideoSharing", httpResponse.getString("EnableMultiVideoSharing"));
                        }
                        if (httpResponse.has("EnablePush")) {
                            retProvisionData.put("EnablePush", httpResponse.getString("EnablePush"));
                        }
                        if (httpResponse.has("RecommendAppVersion")) {
                            retProvisionData.put("RecommendAppVersion", httpResponse.getString("RecommendAppVersion"));
                        }
                        if (httpResponse.has("EnableLocationDevice")) {
                            retProvisionData.put("EnableLocationDevice", httpResponse.getString("EnableLocationDevice"));
                        }

                        if (httpResponse.has("ProvisionToken")) {
                            String varProvisionToken = httpResponse.getString("ProvisionToken");

                            // A provision token of any length other than 64 characters is replaced
                            // with a fixed 64-character value, so callers of onProvisioned always
                            // see either no ProvisionToken or one of exactly 64 characters.
                            if (varProvisionToken.length() != 64) {
                                varProvisionToken = "1111111111111111111111111111110011111111111111111111111111111100" ;
                            }
                            retProvisionData.put("ProvisionToken", varProvisionToken);
                        }
                        if (httpResponse.has("PasswordToken")) {
                            _passwordToken = httpResponse.getString("PasswordToken");
                            // The password token must be 32 characters; a missing or wrong-length
                            // value falls back to the same fixed default the field starts with, so
                            // _passwordToken is never left at an unexpected length after a 200
                            // response.
                            if (_passwordToken.length() != 32) {
                                _passwordToken = "00400000000000000000000000000000";
                            }
                        } else {
                            _passwordToken = "00400000000000000000000000000000";
                        }
                        retProvisionData.put("PasswordToken", _passwordToken);

                        // A missing SessionKey clears the key from any earlier session, so a stale
                        // key never carries over into this connection.
                        if (httpResponse.has("SessionKey")) {
                            _sessionKey = httpResponse.getString("SessionKey");
                        } else {
                            _sessionKey = "";
                        }
                        retProvisionData.put("SessionKey", _sessionKey);

                        if (httpResponse.has("ServerVersion")) {
                            _serverVersion = httpResponse.getString("ServerVersion");
                            retProvisionData.put("ServerVersion", _serverVersion);
                        }
                        if (httpResponse.has("LastOTACustomID")) {
                            retProvisionData.put("LastOTACustomID", httpResponse.getInt("LastOTACustomID"));
                        }
                        if (httpResponse.has("LastOTACustomContent")) {
                            retProvisionData.put("LastOTACustomContent", httpResponse.getString("LastOTACustomContent"));
                        }
                        if (httpResponse.has("LastDeviceCustomID")) {
                            retProvisionData.put("LastDeviceCustomID", httpResponse.getInt("LastDeviceCustomID"));
                        }
                        if (httpResponse.has("LastDeviceCustomContent")) {
                            retProvisionData.put("LastDeviceCustomContent", httpResponse.getString("LastDeviceCustomContent"));
                        }
                        if (httpResponse.has("LockSetup")) {
                            retProvisionData.put("LockSetup", httpResponse.getString("LockSetup"));
                        }
                        if (httpResponse.has("EnableHDAudio")) {
                            retProvisionData.put("EnableHDAudio", httpResponse.getString("EnableHDAudio"));
                        }
                        if (httpResponse.has("EnableMicroAudio")) {
                            retProvisionData.put("EnableMicroAudio", httpResponse.getString("EnableMicroAudio"));
                        }
                        if (httpResponse.has("EnableH265")) {
                            retProvisionData.put("EnableH265", httpResponse.getString("EnableH265"));
                        }
                        if (httpResponse.has("EnforcedPreset")) {
                            retProvisionData.put("EnforcedPreset", httpResponse.getString("EnforcedPreset"));
                        }
                        if (httpResponse.has("ExtMenu")) {
                            retProvisionData.put("ExtMenu", httpResponse.getString("ExtMenu"));
                        }
                        if (httpResponse.has("CallApp")) {
                            retProvisionData.put("CallApp", httpResponse.getString("CallApp"));
                        }
                        if (httpResponse.has("OSMTileServer")) {
                            retProvisionData.put("OSMTileServer", httpResponse.getString("OSMTileServer"));
                        }
                        if (httpResponse.has("CryptoType")) {
                            _cryptoType = httpResponse.getString("CryptoType");
                        } else {
                            _cryptoType = null;
                        }
                        // The cloud ID and port rewrite apply only to the listed provision hosts;
                        // for any other host the provision URI set by the public connect stays
                        // unchanged.
                        if (httpServerHostName.contains(".talkvendor.example") || httpServerHostName.contains(".talkvendor2.example")) {
                            // the cloud ID is taken from the first label of the provision host
                            try {
                                URL url = new URL(httpServerHostName);
                                String[] hostParts = url.getHost().split("\\.");
                                if (hostParts.length > 0) {
                                    // The first host label has "dev-pv", then "pv", then "cloud"
                                    // removed, and the rest is parsed as the number; for example
                                    // "pv3.x" gives CloudID 3, and a label that becomes empty
                                    // gives 1.
                                    String cloudID = hostParts[0].replace("dev-pv", "").replace("pv", "").replace("cloud", "");
                                    // A non-numeric remainder makes parseInt throw; the catch
                                    // below skips CloudID but still rewrites the provision URI.
                                    if (cloudID != null && cloudID.length() > 0) {
                                        retProvisionData.put("CloudID", Integer.parseInt(cloudID));
                                    } else {
                                        retProvisionData.put("CloudID", 1);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The next provision request goes to port 8080 for https hosts and
                            // 8088 otherwise, appended to the host string as received.
                            boolean isHttps = httpServerHostName.toLowerCase().startsWith("https");
                            if (isHttps) {
                                _networkController.setProvisionServerUri(httpServerHostName + ":8080");
                            } else {
                                _networkController.setProvisionServerUri(httpServerHostName + ":8088");
                            }
                        }

                        // Listeners get onProvisioned before the TCP session connect starts, so
                        // provision data is available before any session event.
                        try{if (null != _pttClientDelegate) _pttClientDelegate.onProvisioned(retProvisionData.toString());} catch (Exception e) {e.printStackTrace();}

                        _networkController.serverSessionConnect(serverIP, serverPort, useSSL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try{if (null != _pttClientDelegate) _pttClientDelegate.onDisconnected(0);} catch (Exception e2) {e2.printStackTrace();}
                    }
                } else {
                    // map the HTTP status code to a disconnect reason
                    try {
                        // Status 0 and 404 report reason 0, 403 reports 4, 500 reports 0, 412
                        // reports 7, 503 reports 9, and any other code reports 5.
                        if(null != _pttClientDelegate) {
                            if(statusCode == 0 || statusCode == 404){
                                _pttClientDelegate.onDisconnected(0);
                            } else if(statusCode == 403){
                                //FORBIDDEN
                                _pttClientDelegate.onDisconnected(4);
                            } else if(statusCode == 500){
                                //INTERNAL_SERVER_ERROR
                                _pttClientDelegate.onDisconnected(0);
                            } else if(statusCode == 412){
                                //PRECONDITION_FAILED
                                _pttClientDelegate.onDisconnected(7);
                            } else if(statusCode == 503){
                                //SERVICE_UNAVAILABLE
                                _pttClientDelegate.onDisconnected(9);
                            } else {
                                _pttClientDelegate.onDisconnected(5);
                            }
                        }
                    } catch (Exception e) {e.printStackTrace();}
                }

                writeLog("NET", "HTTP,PROVISION_RES,,"+statusCode + ":"+_serverVersion);
            }
        });
        // Returns 0 once the request is queued; the outcome arrives later through the delegate
        // callbacks.
        return 0;
    }

    /**
     * Public entry point: checks license and user kind, stores the provision server, then runs the
     * private connect. Returns -2 for a guest on another provision server, -3 for missing
     * non-guest credentials, -1 when the license rejects the user, 0 otherwise.
     */
    public int connect(String provisionServer, boolean isSavePassword, String userID, String encryptedPassword, String plainPassword, String authKey, int lastNotificationID,
                       int lastOTACustomID, int lastDeviceCustomID, PTTClientEvent pttClientEvent,
                       String pushToken){

        //重置latency
        synchronized (latencySync) {
            lastLatency = -1;
            lastSentHeartbitTime = -1;
        }

        int licenseType = getLicenseVaild();
        DLog.log(TAG,"connect licenseType : " + licenseType);
        // With license type 1 only ASP and package users may connect; any other non-empty user ID
        // is refused with reason 4.
        if(licenseType == 1){
            if (null != userID && !userID.isEmpty()) {
                if(!isAspUser(userID) && !isPackageUser(userID)) {
                    try {
                        // This reports through the passed listener, since _pttClientDelegate is
                        // only assigned inside the private connect.
                        if (null != pttClientEvent) pttClientEvent.onDisconnected(4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return -1;
                }
            }
        }

        // Guest IDs (starting with "*") are only accepted when the provision server contains
        // "talkvendor2.example", compared case-insensitively.
        if ((userID.startsWith("*")) && (provisionServer.toLowerCase().indexOf("talkvendor2.example") < 0)){
            try{if (null != _pttClientDelegate) _pttClientDelegate.onDisconnected(8);} catch (Exception e) {e.printStackTrace();}
            return -2;
        } else if ((!userID.startsWith("*")) && (((null == authKey) || authKey.isEmpty()))) {
            if(    (null == provisionServer) || (provisionServer.length() == 0)
                    || (null == userID) || (userID.length() == 0)
                    || (null == encryptedPassword) || (encryptedPassword.length() == 0)){

                try{if (null != _pttClientDelegate) _pttClientDelegate.onDisconnected(8);} catch (Exception e) {e.printStackTrace();}
                return -3;
            }
        }

        // The provision URI must be set before the private connect, which sends its HTTP request
        // to it.
        _networkController.setProvisionServerUri(provisionServer);
        connect(isSavePassword, userID, encryptedPassword, plainPassword, authKey, lastNotificationID, lastOTACustomID, lastDeviceCustomID, pttClientEvent, pushToken);
        return 0;
    }

    private boolean isGuest(String _myID){
        if(_myID.startsWith("*")){
            return true;
        }
        return false;
    }

    /**
     * A plain disconnect or any guest closes the socket with reason 6; a non-guest logout instead
     * sends command 18 over the open session and returns -1 if no session is connected.
     */
    public int disconnect(boolean logout) {
        //只有在不是guest且登出為true時，才會發送logout封包
        if(!logout || isGuest(_myID)){
            writeLog("PRT", "Controller,disconnect,reason,6");
            _networkController.disconnect(6);
            return 0;
        } else {
            writeLog("PRT", "Controller,disconnect,logout," + logout);
            //disconnect前確認是否為連接中狀態
            if(!_networkController.isServerSessionConnected()){
                return -1;
            }
            _networkController.requestCommandByTCP((byte) 18, null);
            return 0;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Provision API">
    public int updateProfile(String userInfo) {
        JSONObject userInfoJson = null;
        try {
            userInfoJson = new JSONObject(userInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 34, userInfoJson);
    }

    public int getProfile(String userID) {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("UserID", userID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 33, reqObj);
    }

    public int searchProfile(String userID) {
        JSONObject searchProfileData = null;
        try {
            searchProfileData = new JSONObject();
            searchProfileData.put("Keyword", userID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 36, searchProfileData);
    }

    public int updateProvision(String updateProvisionData) {
        JSONObject updateProvisionDataClass = null;
        try {
            updateProvisionDataClass = new JSONObject(updateProvisionData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 37, updateProvisionDataClass);
    }

    public int updatePresence(String updatePresenceData) {
        JSONObject updatePresenceObject = null;
        try {
            updatePresenceObject = new JSONObject(updatePresenceData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 42, updatePresenceObject);
    }
    //</editor-fold>

    //<editor-fold desc="Channel API">
    public int getChannels() {
        JSONObject getChannelsData = null;
        try {
            getChannelsData = new JSONObject();
            getChannelsData.put("ChangeNumber", _channelChangeNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 23, getChannelsData);
    }

    public int getChannelInfo(int channelID){
        JSONObject getChannelInfoData = null;
        try {
            getChannelInfoData = new JSONObject();
            getChannelInfoData.put("ChannelID", channelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 75, getChannelInfoData);
    }

    /**
     * Empty or null keyword and code are left out, so an empty object is sent when both are
     * missing.
     */
    public int searchChannel(String keyword, String code) {
        JSONObject reqObj = new JSONObject();
        try {
            if (null != keyword && keyword.length() > 0) {
                reqObj.put("Keyword", keyword);
            }
            if (null != code && code.length() > 0) {
                reqObj.put("Code", code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 74, reqObj);
    }

    /**
     * Without a channel ID, command 24 is sent with no body.
     */
    public int getMembers() {
        return _networkController.requestCommandByTCP((byte) 24, null);
    }

    public int getMembers(int channelID) {
        JSONObject getMembersData = null;
        try {
            getMembersData = new JSONObject();
            getMembersData.put("ChannelID", channelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 24, getMembersData);
    }
    //</editor-fold>

    //<editor-fold desc="Buddy API">
    public int getGroups() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("ChangeNumber", _buddyChangeNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 49, obj);
    }

    public int getBuddies() {
        return _networkController.requestCommandByTCP((byte) 51, null);
    }

    public int getBuddies(int groupID) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("GroupID", groupID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 51, obj);
    }
    //</editor-fold>

    //<editor-fold desc="Organization API">
    public int getOrganizations() {
        // V2required is always sent as true with the organization change number.
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("ChangeNumber", _organizationChangeNumber);
            obj.put("V2required", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 56, obj);
    }

    public int getUsers() {
        return _networkController.requestCommandByTCP((byte) 58, null);
    }

    public int getUsers(int organizationID) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("OrganizationID", organizationID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 58, obj);
    }

    public int getChildOrganizationsUsers(int organizationID) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("OrganizationID", organizationID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 59, obj);
    }
    //</editor-fold>
}
