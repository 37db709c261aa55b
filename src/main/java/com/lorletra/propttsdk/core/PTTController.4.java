package com.lorletra.propttsdk.core;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.UploadChannel;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.events.GroupEvent;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.DLog;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate,
        AccessoryController.AccessoryControllerEvent {
    private final String TAG = getClass().getSimpleName();
    private NetworkController _networkController;
    private MediaController _mediaController;

    private AccessoryController _accessoryController;
    private Context context;

    private int _lockMediaProfileForMaster;

    /**
     * 基本屬性
     */

    // user info
    private String _myID = "";
    private String _myName = "";

    // default bluetooth status (disconnected)
    private int _bluetoothStatus = 0;

    private int bluetoothMode;

    private TelephonyManager tm;

    private boolean enableBluetooth;

    private PTTClientEvent _pttClientDelegate;

    private ICryptManager externalCryptManager = null;

    /**
     * 頻道相關
     */
    // channel instance
    private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<CorePTTChannel>();
    private SparseArray<CoreGroup> _groupInstances = new SparseArray<CoreGroup>();
    private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<CoreVideoChannel>();

    private Map<Integer, CoreFileChannel> _mapReservedFileChannels;
    private SparseArray<CoreFileChannel> _fileChannelInstances;

    // channel lock list
    private Set<Integer> _lockedByMeChannels = new HashSet<Integer>();
    private Set<Integer> _lockedByOthersChannels = new HashSet<Integer>();
    private Set<Integer> _useBluetoothChannels = new HashSet<Integer>();
    private Set<Integer> _useVoxChannels = new HashSet<Integer>();

    // channel info in json
    private SparseArray<JSONObject> _pttChannelsInJson = new SparseArray<>();
    private SparseArray<JSONObject> _pttGroupsInJson = new SparseArray<>();
    private SparseArray<JSONObject> _videoShareChannelsInJson = new SparseArray<>();

    // 分享不然發送影像者，讓別人看
    private CoreVideoChannel _videoShareAnnouncerChannel;

    // 影像或檔案連線
    private Map<Integer, TCPClient> _videoShareChannelsMapClientInstance = new HashMap<>();

    /**
     * PTT channel api
     */
    public int acceptInvite(int channelID, String inviterID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            jsonObject.put("InviteUserID", inviterID);
            // 200 accepts the invitation; denyInvite sends 486 on the same command.
            jsonObject.put("ResponseCode", "200");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 83, jsonObject);
    }

    public int denyInvite(int channelID, String inviterID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            jsonObject.put("InviteUserID", inviterID);
            jsonObject.put("ResponseCode", "486");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 83, jsonObject);
    }

    public int createPTTChannel(String pttChannelJsonString) {
        JSONObject json = null;
        try {
            // Malformed JSON leaves json null, and null is passed on as the request body.
            json = new JSONObject(pttChannelJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 65, json);
    }

    public int subscribePTTChannel(int channelID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 69, jsonObject);
    }

    public int subscribePTTChannel(int channelID, String invitationCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            jsonObject.put("InvitationCode", invitationCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 69, jsonObject);
    }

    public int cancelSubscribeChannel(int channelID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 72, jsonObject);
    }

    public int openPTTChannel(int channelID, PTTChannelEvent pttChannelCallBack) {
        // new PTT channel instance
        CorePTTChannel pttChannelInstance = _channelInstances.get(channelID);
        // One instance per channel ID is reused; the callback is replaced on every open so only
        // the latest caller receives events.
        if (null == pttChannelInstance) {
            pttChannelInstance = new CorePTTChannel(context);
            // If no JSON info was stored for this channel, null is passed to updateChannelInfo.
            JSONObject pttChannelInfoJsonObject = _pttChannelsInJson.get(channelID);
            pttChannelInstance.updateChannelInfo(pttChannelInfoJsonObject);
            // append this current pttChannelInstance into instances
            _channelInstances.append(channelID, pttChannelInstance);
        }
        // assign pttChannelEvent for upper layer sdk
        pttChannelInstance.setEvent(pttChannelCallBack);

        try {
            if (null != _pttClientDelegate) {
                _pttClientDelegate.onChannelOpened(pttChannelInstance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int closePTTChannel(PTTChannel pttChannel) {
        int channelID = pttChannel.getChannelID();
        _channelInstances.remove(channelID);
        _useBluetoothChannels.remove(channelID);
        _useVoxChannels.remove(channelID);
        // Lock keys in the lock sets are channelID * 10 + lock type, so channel 7 uses keys 70
        // (type 0) and 71 (type 1); both are cleared here so a closed channel leaves no stale lock
        // entry.
        _lockedByMeChannels.remove(channelID * 10);
        _lockedByMeChannels.remove(channelID * 10 + 1);
        _lockedByOthersChannels.remove(channelID * 10);
        _lockedByOthersChannels.remove(channelID * 10 + 1);
        return 0;
    }

    public int openGroup(int groupID, GroupEvent groupEvent) {
        CoreGroup group = _groupInstances.get(groupID);
        if (group == null) {
            group = new CoreGroup(context);
            JSONObject groupJsonObject = _pttGroupsInJson.get(groupID);

            try {
                // A missing "Name" key throws JSONException and the group is kept without its ID
                // or name set.
                String groupName = groupJsonObject.getString("Name");
                group.setGroupID(groupID);
                group.setGroupName(groupName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        group.setEvent(groupEvent);

        // put runs on every open, reinserting an existing group under the same ID, which leaves
        // the map unchanged.
        _groupInstances.put(groupID, group);
        try {
            if (null != _pttClientDelegate) {
                _pttClientDelegate.onGroupOpened(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int closeGroup(Group group) {
        _groupInstances.remove(group.getGroupID());
        return 0;
    }

    public VideoChannel openVideoAnnouncerChannel(VideoChannelEvent videoChannelCallBack) {
        // There is at most one announcer channel; later calls reuse it and only swap its callback.
        if (_videoShareAnnouncerChannel == null) {
            _videoShareAnnouncerChannel = new CoreVideoChannel(context);
            _videoShareAnnouncerChannel.updateChannelInfo(null);
            // 1: announcer
            _videoShareAnnouncerChannel.setChannelType(1);
        }
        // assign videoChannelEvent for upper layer sdk
        _videoShareAnnouncerChannel.setEvent(videoChannelCallBack);

        return _videoShareAnnouncerChannel;
    }

    public VideoChannel openVideoPlayerChannel(int channelID, VideoChannelEvent videoChannelCallBack) {
        // new video channel instance
        CoreVideoChannel videoChannel = _videoShareChannelInstances.get(channelID);
        if (null == videoChannel) {
            videoChannel = new CoreVideoChannel(context);
            // The callback is set only when the instance is first created; reopening an existing
            // player channel keeps the earlier callback.
            videoChannel.setEvent(videoChannelCallBack);
            // 2: player
            videoChannel.setChannelType(2);

            JSONObject videoShareChannelInfoJsonObject = _videoShareChannelsInJson.get(channelID);
            videoChannel.updateChannelInfo(videoShareChannelInfoJsonObject);
            // append this video channel into instances
            _videoShareChannelInstances.put(channelID, videoChannel);
        }
        return videoChannel;
    }

    public int closeVideoChannel(VideoChannel videoChannel) {
        if (videoChannel != null) {
            videoChannel.stopStream();
            // The TCP client is looked up by channel ID; if none was stored, null is passed to
            // disconnectVideoShare.
            TCPClient tcpClient = _videoShareChannelsMapClientInstance.get(videoChannel.getChannelID());
            _networkController.disconnectVideoShare(tcpClient);
            _videoShareChannelInstances.remove(videoChannel.getChannelID());
            // Closing the announcer (type 1) clears the single shared instance so the next open
            // builds a fresh one.
            if (videoChannel.getChannelType() == 1) {
                _videoShareAnnouncerChannel = null;
            }
        }
        return 0;
    }

    public FileChannel openFileSenderChannel(FileChannelEvent fileChannelCallBack) {
        CoreFileChannel fileChannel = new CoreFileChannel(context);
        fileChannel = new CoreFileChannel(context);
        fileChannel.updateChannelInfo(null);
        fileChannel.setOwnerID(_myID);
        fileChannel.setOwnerName(_myName);
        // 1: sender
        fileChannel.setChannelType(1);
        fileChannel.setEvent(fileChannelCallBack);

        // Sender channels are kept under their own ID until moveToFileChannels files them under a
        // channel ID.
        _mapReservedFileChannels.put(fileChannel.getID(), fileChannel);

        return fileChannel;
    }

    public FileChannel openFileReceiverChannel(int channelID, String filename, String filePath, long filesize, FileChannelEvent fileChannelCallBack) {
        // new file channel instance
        CoreFileChannel fileChannel = _fileChannelInstances.get(channelID);
        if (null == fileChannel) {
            fileChannel = new CoreFileChannel(context);

            fileChannel.setFileName(filename);
            fileChannel.setFilePath(filePath);

            fileChannel.setFileSize(filesize);

            fileChannel.setChannelID(channelID);
            // 2: receiver
            fileChannel.setChannelType(2);

            // The channel info is read from the file history for this channel ID after the name,
            // path and size are set.
            fileChannel.updateChannelInfo(FileHistoryManager.getInstance(context).getFileShareItem(channelID));

            // append this file channel into instances
            _fileChannelInstances.put(channelID, fileChannel);
        }
        fileChannel.setEvent(fileChannelCallBack);
        return fileChannel;
    }

    /**
     * A reserved sender channel moves out of the reserved map; any other channel is added only if
     * its channel ID is not already present, so an existing entry is never overwritten.
     */
    public void moveToFileChannels(int channelID, CoreFileChannel fileChannel) {
        CoreFileChannel reservedFileChannel = _mapReservedFileChannels.get(channelID);
        if (reservedFileChannel != null) {
            _mapReservedFileChannels.remove(channelID);
            _fileChannelInstances.put(fileChannel.getChannelID(), fileChannel);
        } else {
            if (_fileChannelInstances.get(fileChannel.getChannelID()) == null) {
                _fileChannelInstances.put(fileChannel.getChannelID(), fileChannel);
            }
        }
    }

    public int closeFileChannel(CoreFileChannel fileChannel) {
        if (fileChannel != null) {
            TCPClient tcpClient = fileChannel.getTCPClient();
            _networkController.disconnectVideoShare(tcpClient);
            _fileChannelInstances.remove(fileChannel.getChannelID());
            // The channel is removed from both maps, since it may sit in either one depending on
            // whether it was moved.
            _mapReservedFileChannels.remove(fileChannel.getID());
        }
        return 0;
    }

    public UploadChannel openUploadChannel(UploadChannelEvent uploadChannelCallBack) {
        CoreUploadChannel uploadChannel = new CoreUploadChannel(context);
        uploadChannel = new CoreUploadChannel(context);
        uploadChannel.setOwnerID(_myID);
        uploadChannel.setOwnerName(_myName);
        uploadChannel.setEvent(uploadChannelCallBack);

        return uploadChannel;
    }

    public int closeUploadChannel(CoreUploadChannel uploadChannel) {
        if (uploadChannel != null) {
            TCPClient tcpClient = uploadChannel.getTCPClient();
            _networkController.disconnectVideoShare(tcpClient);
        }
        return 0;
    }

    /**
     * ===== Message =====
     */
    public int sendPrivateMessage(String toUserID, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            // MsgID takes the network controller's current sequence value at the moment of the
            // call.
            jsonObject.put("MsgID", NetworkController.seq);
            jsonObject.put("ReceiverID", toUserID);

            // Encryption is used only when an external crypto manager is set, initialized (returns
            // 1) and supports chat; otherwise the plain text is sent Base64-encoded under
            // "Message".
            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                // getBytes uses the platform default charset, which on Android is UTF-8.
                byte[] strIn = message.getBytes();
                byte[] strOut = externalCryptManager.encryptOther(ICryptManager.CryptoType.CHAT, strIn, 0, strIn.length);

                // A null cipher result aborts the send and returns 0 without contacting the
                // server.
                if (strOut == null) {
                    return 0;
                }

                // PadCount is the growth from encryption, e.g. 13 plain bytes encrypted to 16
                // gives 3, so the receiver can strip the padding.
                jsonObject.put("PadCount", strOut.length - strIn.length);
                jsonObject.put("EncryptedMessage", Base64.encodeToString(strOut, Base64.NO_WRAP));
            } else {
                jsonObject.put("Message", Base64.encodeToString(message.getBytes(), Base64.NO_WRAP));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 114, jsonObject);
    }

    public int sendPrivateCustomMessage(String toUserID, byte[] message, int length) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgID", NetworkController.seq);
            jsonObject.put("ReceiverID", toUserID);

            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                byte[] strIn = message;
                // Only the first length bytes of message are encrypted, but the plain branch
                // Base64-encodes the whole array regardless of length.
                int msgLength = length;

                byte[] strOut = externalCryptManager.encryptOther(ICryptManager.CryptoType.CHAT, strIn, 0, msgLength);

                if (strOut == null) {
                    return 0;
                }

                jsonObject.put("EncryptedMessage", Base64.encodeToString(strOut, Base64.NO_WRAP));
                // Padding is measured against length rather than message.length, matching the
                // bytes actually encrypted.
                jsonObject.put("PadCount", strOut.length - msgLength);
            } else {
                jsonObject.put("Message", Base64.encodeToString(message, Base64.NO_WRAP));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return _networkController.requestCommandByTCP((byte) -94, jsonObject);
    }

    public int sendMessageToServerPlugin(String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgID", NetworkController.seq);

            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportChat()) {
                byte[] strIn = message.getBytes();
                byte[] strOut = externalCryptManager.encryptOther(ICryptManager.CryptoType.CHAT, strIn, 0, strIn.length);

                if (strOut == null) {
                    return 0;
                }

                jsonObject.put("PadCount", strOut.length - strIn.length);
                jsonObject.put("EncryptedMessage", Base64.encodeToString(strOut, Base64.NO_WRAP));
            } else {
                jsonObject.put("Message", Base64.encodeToString(message.getBytes(), Base64.NO_WRAP));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) -91, jsonObject);
    }

    /**
     * ===== Media Audio =====
     */

    public int setForegroundChannel(int channelID, boolean enableSendAudio) {
        _mediaController.setForegroundChannel(channelID, enableSendAudio);
        return 0;
    }

    public int setSpeakerPhone(boolean isEnable) {
        // While SCO is on, the speaker request is ignored so audio is not pulled off the Bluetooth
        // headset.
        if (!_accessoryController.isScoOn()) {
            _mediaController.setSpeakerPhone(isEnable);
        }
        return 0;
    }

    public int setEnablePlayAudio(int channelID, boolean isEnable) {
        return _mediaController.setEnablePlayAudio(channelID, isEnable);
    }

    public void setEnablePlayVideoShare(int channelID, boolean isEnable) {
        _mediaController.setEnablePlayVideoShare(channelID, isEnable);
    }

    public void setEnableSendAudio(boolean isEnable) {
        _mediaController.setEnableSendAudio(isEnable);
    }

    public String getCameraList() {
        return _mediaController.getCameraList();
    }

    public int setPTTCamera(String cameraId) {
        return _mediaController.setPTTCamera(cameraId);
    }

    public int setVideoShareCamera(String cameraId) {
        return _mediaController.setVideoShareCamera(cameraId);
    }

    /**
     * Bluetooth
     **/

    public int enableBluetooth(int deviceId) {
        DLog.log(TAG, "enableBluetooth bluetoothType : " + deviceId);
        enableBluetooth = true;
        int currentBluetoothStatus = _accessoryController.enableBluetoothAccessory(deviceId);
        // The delegate is told only when the status is valid (not -1) and actually differs from
        // the stored one, so repeated enables with no change stay silent.
        if (currentBluetoothStatus != -1 && currentBluetoothStatus != _bluetoothStatus) {
            _bluetoothStatus = currentBluetoothStatus;
            try {
                if (null != _pttClientDelegate) {
                    _pttClientDelegate.onBluetoothStatusChanged(_bluetoothStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return currentBluetoothStatus;
    }

    private int disconnectBluetooth(int deviceId) {
        // release normal locks held by this user; keys are channelID * 10 + lock type
        for (int channelID_ptt : _lockedByMeChannels) {
            // Integer division recovers the channel from a lock key, e.g. key 71 gives channel 7;
            // this relies on the lock type staying a single digit.
            int channelID = channelID_ptt / 10;
            CorePTTChannel pttChannel = _channelInstances.get(channelID);
            if (pttChannel != null) {
                // Only locks of type 1 are released when Bluetooth goes away; other lock types
                // stay held.
                if (pttChannel.getLockType() == 1) {
                    pttChannel.unlockNormalChannel();
                }
            }
        }

        // A return of -1 leaves the stored Bluetooth status unchanged, but the status callback
        // below still fires with the old value.
        int currentBluetoothStatus = _accessoryController.disableBluetoothAccessory(deviceId);
        if (currentBluetoothStatus != -1) {
            _bluetoothStatus = currentBluetoothStatus;
        }

        // Before Android 12 (S) the call-state read is allowed without this runtime check; from S
        // on READ_PHONE_STATE must be granted or getCallState is skipped.
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        // Speaker routing is restored only when no phone call is active, so a call's audio path is
        // not switched under it.
        if (hasPermission && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if ((deviceId == 20 || deviceId == 29)) {
                // While SCO is on, audio stays on the Bluetooth link; the speaker setting is
                // reapplied only once SCO is off, using the flag the user last set.
                if (!_accessoryController.isScoOn()) {
                    if (_mediaController.isSetSpeakerOn()) {
                        _mediaController.setSpeakerPhoneWithOutFlag(true);
                    } else {
                        _mediaController.setSpeakerPhoneWithOutFlag(false);
                    }
                }
            }
        }

        try {
            if (null != _pttClientDelegate) {
                _pttClientDelegate.onBluetoothStatusChanged(_bluetoothStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentBluetoothStatus;
    }

    public int disableBluetooth(int deviceId) {
        DLog.log(TAG, "disableBluetooth bluetoothType : " + deviceId);
        // The flag is cleared only after disconnectBluetooth has run, so anything it triggers
        // still sees Bluetooth as enabled.
        int currentBluetoothStatus = disconnectBluetooth(deviceId);
        enableBluetooth = false;
        return currentBluetoothStatus;
    }

    public int setBluetoothMode(int bluetoothMode) {
        this.bluetoothMode = bluetoothMode;
        _accessoryController.setBluetoothMode(bluetoothMode);
        return 0;
    }

    public int getBluetoothMode() {
        return this.bluetoothMode;
    }


    /**
     * ===== Media Config =====
     */

    public void setLockMediaProfileForMaster(int lockMediaProfileForMaster) {
        this._lockMediaProfileForMaster = lockMediaProfileForMaster;
    }

    /**
     * ===== UserInfo =====
     */

    public int getNotices(int firstNoticeID, int noticeNum) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FirstNoticeID", firstNoticeID);
            jsonObject.put("Count", noticeNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) -79, jsonObject);
    }

    public int awakeUser(String receiverID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ReceiverID", receiverID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 31, jsonObject);
    }

    public int awakeChannelUser(int channelID, String receiverID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            jsonObject.put("ReceiverID", receiverID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 30, jsonObject);
    }

    public int getBuddyPhoto(String buddyID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BuddyID", buddyID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 52, jsonObject);
    }

    public int updatePhoto(String photoID, int photoType, int photoSize, byte[] photoImage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("photoType", photoType);
            jsonObject.put("photo", photoImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 4-byte header: photo type in the first byte, rest zero
        ByteBuffer buf = ByteBuffer.allocate(photoSize + 4);
        byte[] head = new byte[4];
        head[0] = (byte) photoType;
        head[1] = 0;
        head[2] = 0;
        head[3] = 0;

        buf.put(head);
        // With no size or no image only the header would be written, so a null payload is sent
        // instead.
        if (photoSize != 0 && photoImage != null) {
            buf.put(photoImage, 0, photoSize);

            // After writing, position equals 4 + photoSize, which is exactly the number of bytes
            // copied out below.
            int pos = buf.position();

            byte[] file = null;
            file = new byte[pos];

            ((Buffer) buf).position(0);
            buf.get(file, 0, pos);
            return _networkController.requestPhotoImageByTCP(file);
        } else {
            return _networkController.requestPhotoImageByTCP(null);
        }
    }

    /**
     * ===== Channel Subscribe ======
     */

    public int update(String pttChannelJsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(pttChannelJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return _networkController.requestCommandByTCP((byte) 66, jsonObject);
    }

    public int delete(int channelID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 67, jsonObject);
    }

    public int join(int channelID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 26, jsonObject);
    }

    public int leave(int channelID) {

        CorePTTChannel pttChannel = _channelInstances.get(channelID);
        if (pttChannel != null) {
            // Both lock types (0 and 1) are released locally before the leave request goes out,
            // using the last locker recorded on the channel.
            handleUnlock(channelID, 0, pttChannel.getLastLockerID());
            handleUnlock(channelID, 1, pttChannel.getLastLockerID());
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 27, jsonObject);
    }

    public int acceptSubscribe(int channelID, String subscriberID, String subscriberName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            jsonObject.put("SubscriberID", subscriberID);
            jsonObject.put("SubscriberName", subscriberName);
            // Accept and deny share command 70 and differ only in the Response value, "accept" or
            // "Deny".
            jsonObject.put("Response", "accept");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 70, jsonObject);
    }

    public int denySubscribe(int channelID, String subscriberID, String subscriberName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            jsonObject.put("SubscriberID", subscriberID);
            jsonObject.put("SubscriberName", subscriberName);
            jsonObject.put("Response", "Deny");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 70, jsonObject);
    }

    public int unsubscribe(int channelID) {
        CorePTTChannel pttChannel = _channelInstances.get(channelID);
        if (pttChannel != null) {
            handleUnlock(channelID, 0, pttChannel.getLastLockerID());
            handleUnlock(channelID, 1, pttChannel.getLastLockerID());
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 71, jsonObject);
    }

    public int unsubscribe(int channelID, String subscriberID) {
        CorePTTChannel pttChannel = _channelInstances.get(channelID);
        if (pttChannel != null) {
            // Local locks are released only when the user being unsubscribed is this user;
            // removing someone else leaves local lock state alone.
            if (_myID.equals(subscriberID)) {
                handleUnlock(channelID, 0, pttChannel.getLastLockerID());
                handleUnlock(channelID, 1, pttChannel.getLastLockerID());
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            jsonObject.put("SubscriberID", subscriberID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 71, jsonObject);
    }

    public int invite(int channelID, String channelName, String inviteUserID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            // The channel name is URL-encoded as UTF-8 so non-ASCII names survive the JSON field.
            jsonObject.put("ChannelName", URLEncoder.encode(channelName, "UTF-8"));
            jsonObject.put("InvitedUserID", inviteUserID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 81, jsonObject);
    }

    public int cancelInvite(int channelID, String inviteUserID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ChannelID", channelID);
            jsonObject.put("InvitedUserID", inviteUserID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _networkController.requestCommandByTCP((byte) 84, jsonObject);
    }

}
