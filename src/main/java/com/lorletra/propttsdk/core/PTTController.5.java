package com.lorletra.propttsdk.core;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.SparseArray;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.manager.LocationManager;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Permission;
import java.net.URLEncoder;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate, AccessoryController.AccessoryControllerEvent {

    private Context context;
    private TelephonyManager tm;

    /**
     * External manager for audio
     */
    private IAudioManager audioManager = null;

    /**
     * For the operations relevant to network
     */

    private NetworkController _networkController;

    /**
     * external manager for video share
     */

    private IVideoShareManager videoShareManager = null;

    /**
     * For the operations relevant to media
     */

    private MediaController _mediaController;


    /**
     * For the location information
     */

    private ILocationManager externalLocationManager = null;

    /**
     * External manager the operations relevant to encryption / decryption
     */

    private ICryptManager externalCryptManager = null;

    private LocationManager _locationManager;


    /**
     * It stores the PTTChannel instances for all channels
     */
    private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<>();

    /**
     * It stores the VideoChannel instances for all channels
     */
    private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<>();

    /**
     * It indicates if the location is sent with lock and function requests
     */
    private boolean _useLocation = false;

    /**
     * It indicates the media profile which is used for MASTER_LOCK
     */
    private int _lockMediaProfileForMaster;

    /**
     * Lock && Unlock && MasterLock && MasterUnlock
     */

    public int lock(CorePTTChannel channel) {
        if (channel.isConnected()) {
            int mediaProfileID = channel.getLockMediaProfile();

            // Any bit set in the 0x0000f000 nibble of the media profile marks a video lock, which
            // then needs both RECORD_AUDIO and CAMERA; a profile such as 0x00001001 counts as
            // video, while 0x00000fff does not.
            boolean useVideo = (mediaProfileID & 0x0000f000) > 0;


            boolean hasRights = false;
            if (!useVideo) {
                hasRights = Permission.checkPermission(context, Manifest.permission.RECORD_AUDIO);
            } else {
                if (useVideo) {
                    boolean rightAudio = Permission.checkPermission(context, Manifest.permission.RECORD_AUDIO);
                    boolean rightCamera = Permission.checkPermission(context, Manifest.permission.CAMERA);
                    if (rightAudio && rightCamera) {
                        hasRights = true;
                    }
                }
            }

            if (hasRights) {
                boolean hasPhoneStatePermission = true;

                // From Android 12 (API S) onward, getCallState needs READ_PHONE_STATE. Without
                // that permission the lock is refused quietly: no error event is sent and -1 is
                // returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    hasPhoneStatePermission = false;
                }

                // The request goes out only when this channel holds no normal lock (status 0), the
                // master lock is in neither state 2 nor state 3, and the phone reports no call. If
                // any of these fails, the method falls through and returns -1 without sending
                // anything.
                if (channel.getNormalLockStatus() == 0 && channel.getMasterLockStatus() != 3 && channel.getMasterLockStatus() != 2 && hasPhoneStatePermission && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    // The normal lock status is set to 2 before the request is sent, so a second
                    // call made before the server answers fails the status-0 check and returns -1.
                    channel.setNormalLockStatus(2);
                    int ret = lock(channel.getChannelID(), channel.getLockMediaProfile(), _useLocation, false, 0);
                    return ret;
                }

            } else {
                // Error events report only the first missing permission. Audio is checked before
                // camera, so a caller missing both hears only about RECORD_AUDIO. Exceptions
                // thrown by the listener are swallowed so they cannot escape lock.
                PTTChannelEvent event = channel.getEvent();

                if (event != null) {
                    if (!Permission.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
                        try {
                            event.onPTTChannelError(channel, 30000, Permission.getErrorMessage(Manifest.permission.RECORD_AUDIO));
                        } catch (Exception ignored) {
                        }
                    } else {
                        if (!Permission.checkPermission(context, Manifest.permission.CAMERA)) {
                            try {
                                event.onPTTChannelError(channel, 30000, Permission.getErrorMessage(Manifest.permission.CAMERA));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    public int lock(CorePTTChannel channel, boolean emergency) {
        if (channel.isConnected()) {
            int mediaProfileID = channel.getLockMediaProfile();

            boolean useVideo = (mediaProfileID & 0x0000f000) > 0;

            boolean hasRights = false;
            if (!useVideo) {
                hasRights = Permission.checkPermission(context, Manifest.permission.RECORD_AUDIO);
            } else {
                if (useVideo) {
                    boolean rightAudio = Permission.checkPermission(context, Manifest.permission.RECORD_AUDIO);
                    boolean rightCamera = Permission.checkPermission(context, Manifest.permission.CAMERA);
                    if (rightAudio && rightCamera) {
                        hasRights = true;
                    }
                }
            }

            if (hasRights) {
                boolean hasPhoneStatePermission = true;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                    hasPhoneStatePermission = false;
                }


                // An emergency lock skips the check that no normal lock is held, so it can be
                // requested again while one is pending or held. The master lock and call-state
                // checks still apply.
                if (((emergency == false) && (channel.getNormalLockStatus() == 0))
                        || (emergency == true)) {
                    if (channel.getMasterLockStatus() != 3
                            && channel.getMasterLockStatus() != 2
                            && hasPhoneStatePermission
                            && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        // The normal status is marked 2 on the emergency path as well, so a later
                        // non-emergency lock is refused until the channel is unlocked.
                        channel.setNormalLockStatus(2);
                        int ret = lock(channel.getChannelID(), channel.getLockMediaProfile(),
                                _useLocation, emergency, 0);

                        return ret;
                    }
                }
            } else {
                PTTChannelEvent event = channel.getEvent();

                if (event != null) {
                    if (!Permission.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
                        try {
                            event.onPTTChannelError(channel, 30000, Permission.getErrorMessage(Manifest.permission.RECORD_AUDIO));
                        } catch (Exception ignored) {
                        }
                    } else {
                        if (!Permission.checkPermission(context, Manifest.permission.CAMERA)) {
                            try {
                                event.onPTTChannelError(channel, 30000, Permission.getErrorMessage(Manifest.permission.CAMERA));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    public int masterLock(CorePTTChannel channel) {
        if (channel.isConnected()) {
            boolean hasRights = false;

            hasRights = Permission.checkPermission(context, Manifest.permission.RECORD_AUDIO);

            if (hasRights) {
                boolean hasPhoneStatePermission = true;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                    hasPhoneStatePermission = false;
                }

                // A master lock is mutually exclusive with a normal lock in state 2 or 3. It is
                // sent with the fixed _lockMediaProfileForMaster and not with the channel's own
                // profile, so only RECORD_AUDIO is checked here, never CAMERA.
                if (channel.getNormalLockStatus() != 3
                        && channel.getNormalLockStatus() != 2
                        && channel.getMasterLockStatus() == 0
                        && hasPhoneStatePermission
                        && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    channel.setMasterLockStatus(2);
                    // LockIndex 1 selects the master lock and 0 the normal lock. The same index
                    // has to be sent again by masterUnlock or unlock to release it.
                    int ret = lock(channel.getChannelID(), _lockMediaProfileForMaster, _useLocation, false, 1);

                    return ret;
                }
            } else {
                PTTChannelEvent event = channel.getEvent();

                if (event != null) {
                    if (!Permission.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
                        try {
                            event.onPTTChannelError(channel, 30000, Permission.getErrorMessage(Manifest.permission.RECORD_AUDIO));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * The payload carries ChannelID, MediaProfileID and LockIndex. Emergency is added only when
     * true. Location is added only when useLocation is set and both fine and coarse location
     * permissions are granted.
     */
    private int lock(int channelID, int mediaProfileID, boolean useLocation, boolean emergency, int lockIndex) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("ChannelID", channelID);
            payload.put("MediaProfileID", mediaProfileID);
            payload.put("LockIndex", lockIndex);

            DLog.log("PTTChannel", "lock mediaProfileID : " + mediaProfileID);

            if(emergency == true){
                payload.put("Emergency", emergency);
            }

            if(useLocation) {
                boolean locationPermissionFine = Permission.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                boolean locationPermissionCoarse = Permission.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

                boolean success = false;

                // Both location permissions must be granted. If either is missing, no location is
                // attached and an error event is raised for each missing one, but the lock request
                // is still sent.
                if (locationPermissionFine && locationPermissionCoarse) {
                    success = true;
                }

                if (success) {
                    Location lastLocation = _locationManager.getLocation();

                    String l = null;

                    String lat = null;

                    String lng = null;

                    // Location sources are tried in order. First comes an external manager of type
                    // 30, whose value is split at ':' into latitude and longitude, so "37.5:127.0"
                    // gives lat "37.5" and lng "127.0". Next comes an external type of 100 or
                    // more, using separate latitude and longitude strings. Last comes the device's
                    // last known fix.
                    if (externalLocationManager != null && externalLocationManager.getLMType() == 30 && !externalLocationManager.getLMValue().isEmpty() && (externalLocationManager.getLMValue().split(":").length > 1)) {
                            String[] location = externalLocationManager.getLMValue().split(":");
                            lat = location[0];
                            lng = location[1];
                    }else if(externalLocationManager != null && externalLocationManager.getLMType() >= 100 && !externalLocationManager.getLMLatitude().isEmpty() && !externalLocationManager.getLMLongitude().isEmpty()){
                        lat = externalLocationManager.getLMLatitude();
                        lng = externalLocationManager.getLMLongitude();

                    } else if (lastLocation != null) {
                        lat = String.valueOf(lastLocation.getLatitude());
                        lng = String.valueOf(lastLocation.getLongitude());
                    }

                    if(lat != null && lng != null){
                        // Latitude and longitude are joined with '|', so "37.5" and "127.0" become
                        // "37.5|127.0".
                        l = lat + "|" + lng;
                    }

                    // encrypt
                    if (l != null){
                        // When the crypt manager is initialised (state 1) and supports location,
                        // only EncryptedLocation is sent, never the plain string. If encryption
                        // returns null, the location is left out entirely.
                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportLocation()) {
                            int plainBufferOffset = 0;
                            int plainBufferLength = l.getBytes().length;
                            byte[] crypt = externalCryptManager.encryptOther(ICryptManager.CryptoType.LOCATION, l.getBytes(), plainBufferOffset, plainBufferLength);

                            if (crypt != null) {
                                String encBase64 = Base64.encodeToString(crypt, Base64.NO_WRAP);
                                payload.put("EncryptedLocation", encBase64);
                                // PadCount is the number of bytes encryption added. For example, a
                                // 10-byte plain text that becomes 16 cipher bytes gives 6.
                                payload.put("PadCount", crypt.length - l.getBytes().length);
                            }
                        }else {
                            payload.put("Location", l);
                        }
                    }
                } else {
                    CorePTTChannel pttChannel = _channelInstances.get(channelID);

                    if(pttChannel != null) {
                        PTTChannelEvent event = pttChannel.getEvent();

                        if (event != null) {
                            if (!Permission.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                try {
                                    event.onPTTChannelError(pttChannel, 30000, Permission.getErrorMessage(Manifest.permission.ACCESS_FINE_LOCATION));
                                } catch (Exception ignored) {
                                }
                            }

                            if (!Permission.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                try {
                                    event.onPTTChannelError(pttChannel, 30000, Permission.getErrorMessage(Manifest.permission.ACCESS_COARSE_LOCATION));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }
            // Any exception while the payload is being built is only logged. The request below is
            // still sent with whatever fields were added before the failure.
            PTTController.getInstance().writeLog("PRT", "Controller,lock,LOCK_CHANNEL_REQ:" + channelID + ",");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // lock channel request
        return _networkController.requestCommandByAudio((byte) 97, payload);
    }


    public int unlock(CorePTTChannel channel) {

        if (channel.isConnected()) {
            int normalLockStatus = channel.getNormalLockStatus();
            int masterLockStatus = channel.getMasterLockStatus();
            // Unlock is sent only when the normal lock is in state 2 or 3. The status is moved to
            // 1 before the request goes out, so a repeated call returns -1 until the status
            // changes again.
            if (normalLockStatus == 3 || normalLockStatus == 2) {
                channel.setNormalLockStatus(1);
                int ret = unlock(channel.getChannelID(), 0);
                return ret;
            }
        }

        return -1;
    }

    public int masterUnlock(CorePTTChannel channel) {
        if (channel.isConnected()) {
            int normalLockStatus = channel.getNormalLockStatus();
            int masterLockStatus = channel.getMasterLockStatus();
            // This mirrors unlock but works on the master lock status and sends LockIndex 1.
            if (masterLockStatus == 3 || masterLockStatus == 2) {
                channel.setMasterLockStatus(1);
                int ret = unlock(channel.getChannelID(), 1);
                return ret;
            }
        }
        return -1;
    }

    /**
     * index is the LockIndex of the lock being released: 0 for normal, 1 for master.
     */
    private int unlock(int channelID, int index) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("ChannelID", channelID);
            payload.put("LockIndex", index);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // unlock channel request
        return _networkController.requestCommandByAudio((byte) 98, payload);
    }

    /**
     * Sending Message
     */

    public int sendPublicMessage(int channelID, String message) {
        JSONObject payload = new JSONObject();

        try {


            // A null result from encryption aborts the send and returns 0 without any request. The
            // plain-text fallback is only used when the crypt manager is absent, not initialised,
            // or does not support chat.
            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                int plainBufferOffset = 0;
                int plainBufferLength = message.getBytes().length;
                byte[] crypt = externalCryptManager.encryptOther(ICryptManager.CryptoType.CHAT, message.getBytes(), plainBufferOffset, plainBufferLength);

                if (crypt == null) {
                    return 0;
                }
                payload.put("PadCount", crypt.length - message.getBytes().length);

                String encBase64 = Base64.encodeToString(crypt, Base64.NO_WRAP);
                payload.put("EncryptedMessage", encBase64);
            }else {
                // Even unencrypted text is sent Base64-encoded, as bytes in the platform default
                // charset, under the key Message.
                String encBase64 = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
                payload.put("Message", encBase64);
            }

            payload.put("ChannelID", channelID);
            // MsgID is read from NetworkController.seq at the moment the payload is built. Whether
            // it matches the sequence number used by the following request depends on
            // NetworkController.
            int seq = NetworkController.seq;
            payload.put("MsgID", seq);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // send message request
        return _networkController.requestCommandByTCP((byte) 113, payload);
    }

    /**
     * This is the same as sendPublicMessage, with ReceiverID added to address a single user. The
     * same command code is used.
     */
    public int sendPrivateMessage(int channelID, String receiverID, String message) {
        JSONObject payload = new JSONObject();

        try {

            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                int plainBufferOffset = 0;
                int plainBufferLength = message.getBytes().length;
                byte[] crypt = externalCryptManager.encryptOther(ICryptManager.CryptoType.CHAT, message.getBytes(), plainBufferOffset, plainBufferLength);

                if (crypt == null) {
                    return 0;
                }

                String encBase64 = Base64.encodeToString(crypt, Base64.NO_WRAP);
                payload.put("EncryptedMessage", encBase64);
                payload.put("PadCount", crypt.length - message.getBytes().length);
            }else {
                String encBase64 = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
                payload.put("Message", encBase64);
            }

            payload.put("ChannelID", channelID);
            int seq = NetworkController.seq;
            payload.put("MsgID", seq);
            payload.put("ReceiverID", receiverID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // send message request
        return _networkController.requestCommandByTCP((byte) 113, payload);
    }

    /**
     * Only the first dataSize bytes are encrypted, but the plain fallback Base64-encodes the whole
     * data array regardless of dataSize.
     */
    public int sendPubliceCustomMessage(int channelID, byte[] data, int dataSize) {
        JSONObject payload = new JSONObject();

        try {

            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                int plainBufferOffset = 0;
                int plainBufferLength = dataSize;
                byte[] crypt = externalCryptManager.encryptOther(ICryptManager.CryptoType.CHAT, data, plainBufferOffset, plainBufferLength);

                if (crypt == null) {
                    return 0;
                }

                String encBase64 = Base64.encodeToString(crypt, Base64.NO_WRAP);
                payload.put("EncryptedMessage", encBase64);
                payload.put("PadCount", crypt.length - dataSize);
            }else {
                String encBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
                payload.put("Message", encBase64);
            }

            payload.put("ChannelID", channelID);
            int seq = NetworkController.seq;
            payload.put("MsgID", seq);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // send custom message request
        return _networkController.requestCommandByTCP((byte) -95, payload);
    }

    /**
     * This is the private form of sendPubliceCustomMessage. It adds ReceiverID and uses the same
     * custom-message command code.
     */
    public int sendPrivateCustomMessage(int channelID, String receiverID, byte[] data, int dataSize) {
        JSONObject payload = new JSONObject();

        try {
            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {

                int plainBufferOffset = 0;
                int plainBufferLength = dataSize;
                byte[] crypt = externalCryptManager.encryptOther(ICryptManager.CryptoType.CHAT, data, plainBufferOffset, plainBufferLength);

                if (crypt == null) {
                    return 0;
                }

                String encBase64 = Base64.encodeToString(crypt, Base64.NO_WRAP);
                payload.put("EncryptedMessage", encBase64);
                payload.put("PadCount", crypt.length - dataSize);
            }else {
                String encBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
                payload.put("Message", encBase64);
            }

            payload.put("ChannelID", channelID);
            int seq = NetworkController.seq;
            payload.put("MsgID", seq);
            payload.put("ReceiverID", receiverID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // send custom message request
        return _networkController.requestCommandByTCP((byte) -95, payload);
    }

    /**
     * Call Function
     */

    public int callFunction(int channelID, String functionName, String functionParam1) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("ChannelID", channelID);

            if (functionName != null) {
                payload.put("FunctionName", functionName);
            }

            if (functionParam1 != null) {
                payload.put("FunctionParam1", functionParam1);
            }

            String lat;
            String lng;

            // Unlike lock, this method also requires the internal location manager to be
            // connected. When location is not used, the literal strings "0" and "0" are sent as
            // the coordinates.
            if (_useLocation && _locationManager.isConnected()) {
                Location lastLocation = _locationManager.getLocation();

                // The coordinates start as "0" so the fallbacks below always leave non-null
                // values. If no source has a fix, "0","0" is sent, encrypted or not.
                lat = "0";
                lng = "0";

                if (externalLocationManager != null && externalLocationManager.getLMType() == 30 && !externalLocationManager.getLMValue().isEmpty() && (externalLocationManager.getLMValue().split(":").length > 1)) {
                    String[] location = externalLocationManager.getLMValue().split(":");
                    lat = location[0];
                    lng = location[1];
                }else if(externalLocationManager != null && externalLocationManager.getLMType() >= 100 && !externalLocationManager.getLMLatitude().isEmpty() && !externalLocationManager.getLMLongitude().isEmpty()){
                    lat = externalLocationManager.getLMLatitude();
                    lng = externalLocationManager.getLMLongitude();

                } else if (lastLocation != null) {
                    lat = String.valueOf(lastLocation.getLatitude());
                    lng = String.valueOf(lastLocation.getLongitude());
                }

                if (lat != null && lng != null) {

                    if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportLocation()) {
                        String plainText = lat + "|" + lng;
                        int plainBufferOffset = 0;
                        int plainBufferLength = plainText.getBytes().length;
                        byte[] crypt = externalCryptManager.encryptOther(ICryptManager.CryptoType.LOCATION, plainText.getBytes(), plainBufferOffset, plainBufferLength);
                        // If encryption returns null, neither encrypted nor plain coordinates are
                        // added, and the function call is still sent.
                        if (crypt != null) {
                            String encBase64 = Base64.encodeToString(crypt, Base64.NO_WRAP);
                            payload.put("EncryptedLocation", encBase64);
                            payload.put("PadCount", crypt.length - plainText.getBytes().length);
                        }
                    } else {
                        payload.put("Latitude", lat);

                        payload.put("Longitude", lng);
                    }
                }

            } else {
                payload.put("Latitude", "0");

                payload.put("Longitude", "0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // call function request
        return _networkController.requestCommandByTCP((byte) 127, payload);
    }


    /**
     * MediaController & ExternalManagers
     *
     * Setting Methods
     */

    public void setCameraPreview(int channelID, SurfaceView pView) {
        // The channelID parameter is not used. The preview is set on the shared media controller
        // for all channels.
        _mediaController.setPreview(pView);
    }

    public void setCameraPreview(int channelID, SurfaceView pFrontView, SurfaceView pBackvView) {
        _mediaController.setPreview(pFrontView, pBackvView);
    }

    public void setPlayView(int channelID, VideoView pView) {
        _mediaController.setPlayView(channelID, pView);
    }

    /**
     * External Manager for audio
     */
    public void setAudioManager(IAudioManager pManager) {
        // The manager is kept here and also passed to the media controller, so both refer to the
        // same instance.
        this.audioManager = pManager;

        _mediaController.setAudioManager(pManager);
    }

    /**
     * External Manager for video share
     */
    public void setVideoShareManager(IVideoShareManager pManager) {
        this.videoShareManager = pManager;

        _mediaController.setVideoShareManager(pManager);
    }

    public void setLocationManager(ILocationManager pManager) {
        this.externalLocationManager = pManager;
    }
    public void setCryptManager(ICryptManager pManager) {this.externalCryptManager = pManager;}
    /**
     * Setting Video Share use byte bitrate
     */

    public void setUseByteBitrateForVideoShare(boolean ishare){
        _mediaController.setUseByteBitrateForVideoShare(ishare);
    }
    /**
     * Setting Video Share use h265 codec
     */

    public void setUseH265ForVideoShare(boolean ishare){
        _mediaController.setUseH265ForVideoShare(ishare);
    }
    /**
     * Administration
     */

    public int addBuddy(int groupID, String buddyID) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("GroupID", groupID);
            payload.put("BuddyID", buddyID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add buddy request
        return _networkController.requestCommandByTCP((byte) 53, payload);
    }

    /**
     * Accept and deny share one reply command and differ only in the Response value ("accept"
     * versus "Deny"). The buddy is sent under the key SubscriberID.
     */
    public int acceptBuddy(int groupID, String buddyID, boolean isSubscribe) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("GroupID", groupID);
            payload.put("SubscriberID", buddyID);
            payload.put("Response", "accept");
            payload.put("IsSubscribe", isSubscribe);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // reply buddy request
        return _networkController.requestCommandByTCP((byte) 54, payload);
    }

    public int denyBuddy(int groupID, String buddyID) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("GroupID", groupID);
            payload.put("SubscriberID", buddyID);
            payload.put("Response", "Deny");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // reply buddy request
        return _networkController.requestCommandByTCP((byte) 54, payload);
    }

    public int deleteBuddy(int groupID, String buddyID) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("GroupID", groupID);
            payload.put("BuddyID", buddyID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // delete buddy request
        return _networkController.requestCommandByTCP((byte) 55, payload);
    }

    /**
     * Share Video
     */
    public int shareVideo(int channelID, int videoChannelID) {
        // Sharing works only for a video channel already registered under videoChannelID.
        // Otherwise nothing is sent and -1 is returned.
        CoreVideoChannel videoChannel = _videoShareChannelInstances.get(videoChannelID);

        if (videoChannel != null) {
            String ip = videoChannel.getIp();
            int port = videoChannel.getPort();
            int mediaProfileID = videoChannel.getMediaProfileID();
            String cmToken = videoChannel.getOTPToken();
            String protocol = videoChannel.getProtocol();
            String channelDescription = videoChannel.getChannelDescription();

            try {
                JSONObject payload = new JSONObject();
                payload.put("ChannelID", channelID);
                // The description is URL-encoded as UTF-8. A null description throws here, which
                // is caught, so -1 is returned.
                payload.put("VideoChannelDescription", URLEncoder.encode(channelDescription,"UTF-8"));
                payload.put("VideoChannelID", videoChannelID);
                payload.put("MediaProfileID", mediaProfileID);
                payload.put("IP", ip);
                payload.put("Port", port);
                payload.put("CMToken", cmToken);
                payload.put("UseSSL", videoChannel.useSSL == true);
                if (protocol != null && protocol.length() > 0) {
                    payload.put("Protocol", protocol);
                }

                // share video request
                int ret = _networkController.requestCommandByTCP((byte) -127, payload);
                writeLog("PRT", "PTTController,shareVideo,SHARE_VIDEO_REQ:channelID:" + channelID + "," + ret);

                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                writeLog("PRT", "PTTController,shareVideo," + e.getMessage());
            }
        }

        return -1;
    }

    /**
     * UnShare Video
     */
    public int unshareVideo(int channelID, int videoChannelID) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("ChannelID", channelID);
            payload.put("VideoChannelID", videoChannelID);

            // unshare video request
            int ret = _networkController.requestCommandByTCP((byte) -126, payload);
            PTTController.getInstance().writeLog("PRT", "Controller,unshareVideo,UNSHARE_VIDEO_REQ," + ret);

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure this returns 0, not the -1 that shareVideo returns.
        return 0;
    }


}
