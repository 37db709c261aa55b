package com.lorletra.propttsdk.core;
import android.util.Pair;
import android.util.SparseArray;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.accessory.bluetooth.BluetoothAccessory;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.DLog;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate,
        AccessoryController.AccessoryControllerEvent {

    private final String TAG = getClass().getSimpleName();

    private int _bluetoothStatus = 0;

    private PTTClientEvent _pttClientDelegate;

    private int _orientation = 0;

    private boolean isEncodedFirstIframe = false;

    private ICryptManager externalCryptManager = null;

    private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<>();
    private Map<Object, Integer> _sequenceMap;
    private Map<Integer, JSONObject> _previousSequenceDic;
    private SparseArray<CoreGroup> _groupInstances = new SparseArray<>();
    private Set<Integer> _lockedByMeChannels = new HashSet<>();
    private Set<Integer> _lockedByOthersChannels = new HashSet<>();
    private Set<Integer> _useVoxChannels = new HashSet<>();
    private Set<Integer> _useBluetoothChannels = new HashSet<>();

    private SparseArray<JSONObject> _pttChannelsInJson = new SparseArray<>();
    private Map<String, JSONObject> _pttMembersInJson = new HashMap<>();
    private SparseArray<JSONObject> _pttGroupsInJson = new SparseArray<>();
    private Map<String, JSONObject> _pttBuddiesInJson = new HashMap<>();
    private SparseArray<JSONObject> _pttOrganizaionInJson = new SparseArray<>();
    private Map<String, JSONObject> _pttUsersInJson = new HashMap<>();

    private SparseArray<JSONObject> _videoShareChannelsInJson = new SparseArray<>();
    private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<>();
    private SparseArray<CoreFileChannel> _fileChannelInstances;
    private SparseArray<Integer> _sharedVideoChannelIDs = new SparseArray<>();

    private Map<Integer, TCPClient> _videoShareChannelsMapClientInstance= new HashMap<>();
    private Integer _videoShareAnnouncerChannelID;
    private CoreVideoChannel _videoShareAnnouncerChannel;


    private Deque<QueueElement> sendAudio = new ArrayDeque<>();

    long lastLatency;
    long lastSentHeartbitTime;
    Object latencySync;

    private NetworkController _networkController;
    private MediaController _mediaController;
    private AccessoryController _accessoryController;

    @Override
    public void onMediaEncoded(int mediaType, QueueElement qe) {
        if (_videoShareAnnouncerChannelID != null && mediaType == 8224) {
            CoreVideoChannel currentShareChannel = _videoShareAnnouncerChannel;

            // Low 5 bits of byte 4 give the H.264 NAL unit type; this assumes a 4-byte start code
            // before the NAL header and at least 5 bytes in the buffer.
            int nalType = qe.buffer[4] & 0x1F;

            boolean isIFrame = false;
            if (nalType == 5) {
                isIFrame = true;
                isEncodedFirstIframe = true;
            }

            // Frames are reported to the channel event only once an IDR frame (type 5) has been
            // seen, or when the frame is an SPS (type 7), so listeners never get P-frames that
            // lack a preceding keyframe. The flag is never reset here, so it stays set for later
            // shares.
            if(nalType == 7 || isEncodedFirstIframe) {
                try {
                    VideoChannelEvent videoChannelEvent = currentShareChannel.getEvent();
                    if(videoChannelEvent != null) {
                        // Reported video type: 0 for SPS, 1 for IDR frame, 2 for anything else.
                        int videoType = 2;

                        if(nalType == 7){
                            videoType = 0;
                        } else if(nalType == 5) {
                            videoType = 1;
                        } else {
                            videoType = 2;
                        }

                        videoChannelEvent.onVideoChannelTrackDataEncoded(currentShareChannel, 1, qe.buffer, qe.bufferLen, qe.timeStamp, videoType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TCPClient tcpClient = _videoShareChannelsMapClientInstance.get(currentShareChannel.getChannelID());

            // Orientation is carried in the high nibble: 0 degrees is 16, 90 is 32, 180 is 48, 270
            // is 64; any other angle falls back to 16. Bit 0 marks the final fragment of a frame.
            byte orientation = 16;
            int encryptOverhead = 0;

            switch (_orientation) {
                case 90:
                    orientation = 32;
                    break;

                case 180:
                    orientation = 48;
                    break;

                case 270:
                    orientation = 64;
                    break;
            }

            // The encoder's sequence number travels in qe.data; anything other than a Byte sends
            // 0.
            byte seqNum = 0;
            if (qe.data instanceof Byte) {
                seqNum = (byte) qe.data;
            }

            // Frames up to 65488 bytes go out in one packet; larger ones are split into 65488-byte
            // fragments below.
            if(qe.bufferLen <= 65488) {
                if(externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportVideoShare()) {
                    try {
                        // Encryption covers the whole array, not just bufferLen, and replaces
                        // qe.buffer, so later listeners see ciphertext.
                        byte[] encodedBuf = externalCryptManager.encryptVideoShare(currentShareChannel.getChannelID(), currentShareChannel, qe.buffer, 0, qe.buffer.length);
                        // Overhead is the growth from encryption, e.g. a 1000-byte frame encrypted
                        // to 1016 bytes sends overhead 16.
                        encryptOverhead = encodedBuf.length - qe.buffer.length;
                        qe.buffer = encodedBuf;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If encryption fails the frame is dropped rather than sent unencrypted.
                        return;
                    }
                }

                // A single-packet frame is its own last fragment, so bit 0 is always set.
                orientation = (byte) (orientation | 1);
                byte finalOrientation = orientation;
                int finalEncryptOverhead = encryptOverhead;
                _networkController.sendVideo((short) mediaType, currentShareChannel.getChannelID(), seqNum,
                        finalOrientation, (int) qe.timeStamp, (short) finalEncryptOverhead, (byte) (isIFrame ? 1 : 0), qe.buffer, qe.buffer.length, tcpClient);
            } else {
                // Fragmenting example: a 150000-byte frame is sent as 65488, 65488 and 19024
                // bytes, all with the same sequence number and timestamp; only the last has bit 0
                // set.
                int iframe_len = qe.bufferLen;
                byte[] iframe_buf = qe.buffer;

                int iFrameOffset = 0;

                while(iframe_len > 0) {
                    byte[] buf;
                    int chunkLen;
                    boolean lastPacket;

                    if (iframe_len > 65488) {
                        chunkLen = 65488;
                        lastPacket = false;
                    } else {
                        chunkLen = iframe_len;
                        lastPacket = true;
                    }

                    // Each fragment is encrypted separately, so the overhead sent is per fragment.
                    if(externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportVideoShare()) {
                        buf = null;
                        try {
                            buf = externalCryptManager.encryptVideoShare(currentShareChannel.getChannelID(), currentShareChannel, iframe_buf, iFrameOffset, chunkLen);
                            encryptOverhead = buf.length - chunkLen;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An encryption failure abandons the remaining fragments; earlier
                            // fragments have already been sent.
                            return;
                        }
                    } else {
                        buf = new byte[chunkLen];
                        System.arraycopy(iframe_buf, iFrameOffset, buf, 0, chunkLen);
                        encryptOverhead = 0;
                    }

                    // the last fragment is sent with bit 0 of the orientation byte set
                    if(lastPacket) {
                        orientation = (byte) (orientation | 1);
                    }

                    _networkController.sendVideo((short) mediaType, currentShareChannel.getChannelID(), seqNum,
                            orientation, (int) qe.timeStamp, (short) encryptOverhead, (byte) (isIFrame ? 1 : 0), buf, buf.length, tcpClient);

                    iframe_len -= chunkLen;
                    iFrameOffset += chunkLen;
                }
            }
        }

        // h265 video share
        if (_videoShareAnnouncerChannelID != null && mediaType == 12320) {
            CoreVideoChannel currentShareChannel = _videoShareAnnouncerChannel;

            // Bits 1 to 6 of byte 4 give the H.265 NAL unit type, again assuming a 4-byte start
            // code.
            int nalType = (qe.buffer[4] >> 1) & 0x3F;

            boolean isIFrame = false;
            // Types 19 and 20 are the IDR keyframe types; the shared first-keyframe flag enables
            // reporting as in the H.264 path.
            if (nalType == 19 || nalType == 20) {
                isIFrame = true;
                isEncodedFirstIframe = true;
            }

            // Type 32 is the VPS, reported as type 0 like the H.264 SPS.
            if(nalType == 32 || isEncodedFirstIframe) {
                try {
                    VideoChannelEvent videoChannelEvent = currentShareChannel.getEvent();
                    if(videoChannelEvent != null) {
                        int videoType = 2;

                        if(nalType == 32){
                            videoType = 0;
                        } else if(nalType == 19 || nalType == 20) {
                            videoType = 1;
                        } else {
                            videoType = 2;
                        }

                        videoChannelEvent.onVideoChannelTrackDataEncoded(currentShareChannel, 1, qe.buffer, qe.bufferLen, qe.timeStamp, videoType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TCPClient tcpClient = _videoShareChannelsMapClientInstance.get(currentShareChannel.getChannelID());

            // Same orientation encoding as the H.264 path: high nibble carries the angle, bit 0
            // marks the last fragment.
            byte orientation = 16;
            int encryptOverhead = 0;

            switch (_orientation) {
                case 90:
                    orientation = 32;
                    break;

                case 180:
                    orientation = 48;
                    break;

                case 270:
                    orientation = 64;
                    break;
            }

            byte seqNum = 0;
            if (qe.data instanceof Byte) {
                seqNum = (byte) qe.data;
            }

            // Same 65488-byte single-packet limit as the H.264 path.
            if(qe.bufferLen <= 65488) {
                if(externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportVideoShare()) {
                    try {
                        byte[] encodedBuf = externalCryptManager.encryptVideoShare(currentShareChannel.getChannelID(), currentShareChannel, qe.buffer, 0, qe.buffer.length);
                        encryptOverhead = encodedBuf.length - qe.buffer.length;
                        qe.buffer = encodedBuf;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                orientation = (byte) (orientation | 1);
                byte finalOrientation = orientation;
                int finalEncryptOverhead = encryptOverhead;
                _networkController.sendVideo((short) mediaType, currentShareChannel.getChannelID(), seqNum,
                        finalOrientation, (int) qe.timeStamp, (short) finalEncryptOverhead, (byte) (isIFrame ? 1 : 0), qe.buffer, qe.buffer.length, tcpClient);
            } else {
                int iframe_len = qe.bufferLen;
                byte[] iframe_buf = qe.buffer;

                int iFrameOffset = 0;

                while(iframe_len > 0) {
                    byte[] buf;
                    int chunkLen;
                    boolean lastPacket;

                    if (iframe_len > 65488) {
                        chunkLen = 65488;
                        lastPacket = false;
                    } else {
                        chunkLen = iframe_len;
                        lastPacket = true;
                    }

                    if(externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportVideoShare()) {
                        buf = null;
                        try {
                            buf = externalCryptManager.encryptVideoShare(currentShareChannel.getChannelID(), currentShareChannel, iframe_buf, iFrameOffset, chunkLen);
                            encryptOverhead = buf.length - chunkLen;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    } else {
                        buf = new byte[chunkLen];
                        System.arraycopy(iframe_buf, iFrameOffset, buf, 0, chunkLen);
                        encryptOverhead = 0;
                    }

                    // the last fragment is sent with bit 0 of the orientation byte set
                    if(lastPacket) {
                        orientation = (byte) (orientation | 1);
                    }

                    _networkController.sendVideo((short) mediaType, currentShareChannel.getChannelID(), seqNum,
                            orientation, (int) qe.timeStamp, (short) encryptOverhead, (byte) (isIFrame ? 1 : 0), buf, buf.length, tcpClient);

                    iframe_len -= chunkLen;
                    iFrameOffset += chunkLen;
                }
            }

        }

        // Every other media type is PTT audio or video, sent once per channel this client holds
        // the lock on.
        if(mediaType != 8224 && mediaType != 12320) {
            for (Integer channelID : _lockedByMeChannels) {
                // Entries in the locked set are the channel ID times 10 plus a suffix; dividing by
                // 10 recovers the channel ID, e.g. 1231 gives 123.
                int cID = channelID / 10;
                CorePTTChannel channel = _channelInstances.get(cID);
                if (channel != null) {
                    boolean sendLevelData = false;
                    // Types 17, 18 and 20 are audio. Frames are queued and, once three are
                    // waiting, concatenated and sent as one packet with the count 3 and the first
                    // frame's timestamp.
                    if (mediaType == 17 || mediaType == 18 || mediaType == 20) {
                        // The batch is flushed before the current frame is queued, so the current
                        // frame starts the next batch.
                        if (sendAudio.size() == 3) {
                            int totalLen = 0;
                            for (QueueElement element : sendAudio) {
                                totalLen += element.bufferLen;
                            }

                            long timestamp = sendAudio.getFirst().timeStamp;

                            int off = 0;
                            // Example: queued frames of 40, 40 and 42 bytes give a 122-byte buffer
                            // copied in queue order.
                            byte[] totalBuf = new byte[totalLen];
                            for (QueueElement element : sendAudio) {
                                int bufLen = element.bufferLen;
                                System.arraycopy(element.buffer, 0, totalBuf, off, bufLen);
                                off += bufLen;
                            }

                            // The queue is shared across all locked channels, so with more than
                            // one channel a batch goes only to whichever channel reaches the flush
                            // first.
                            sendAudio.clear();

                            Pair<byte[], Integer> encryptResult;

                            // Lock index 0 uses the channel's first IV and key; any other index
                            // uses the second pair.
                            if (qe.lockIndex == 0)
                                encryptResult = encrypt(channel.getEncrypted(), channel.getEncIV(), channel.getEncKey(), totalBuf, 0, totalLen);
                            else
                                encryptResult = encrypt(channel.getEncrypted(), channel.getEncIV1(), channel.getEncKey1(), totalBuf, 0, totalLen);

                            int encryptOverhead = encryptResult.second;
                            byte[] encodedBuf = encryptResult.first;

                            // The external manager encrypts on top of the channel encryption;
                            // overhead becomes the extra growth, replacing the channel value only
                            // when the length changes.
                            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportPTT()) {
                                int lenBeforeCrypt = encodedBuf.length;
                                try {
                                    encodedBuf = externalCryptManager.encryptPTT(cID, qe.lockIndex, encodedBuf, 0, encodedBuf.length);
                                    int lenAfterCrypt = encodedBuf.length;
                                    if (lenAfterCrypt != lenBeforeCrypt) {
                                        encryptOverhead = lenAfterCrypt - lenBeforeCrypt;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failed external encryption skips sending this batch; the
                                    // queued frames were already cleared.
                                    encodedBuf = null;
                                }
                            }

                            if (encodedBuf != null) {
                                _networkController.sendAudioPTT((short) mediaType, channel.getChannelID(), 3, (int) timestamp,
                                        (short) encryptOverhead, encodedBuf, encodedBuf.length, qe.lockIndex);
                            }
                        }

                        // queue this frame; queued audio frames are sent in batches of three
                        sendAudio.add(qe);
                    } else {
                        // Video is sent only when the channel allows sending video, but level data
                        // and the encoded event are reported either way.
                        if (channel.isEnableSendVideo()) {
                            Pair<byte[], Integer> encryptResult;

                            if (qe.lockIndex == 0)
                                encryptResult = encrypt(channel.getEncrypted(), channel.getEncIV(), channel.getEncKey(), qe.buffer, 0, qe.buffer.length);
                            else
                                encryptResult = encrypt(channel.getEncrypted(), channel.getEncIV1(), channel.getEncKey1(), qe.buffer, 0, qe.buffer.length);

                            int encryptOverhead = encryptResult.second;
                            byte[] encodedBuf = encryptResult.first;

                            if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportPTT()) {
                                int lenBeforeCrypt = encodedBuf.length;
                                try {
                                    encodedBuf = externalCryptManager.encryptPTT(cID, qe.lockIndex, encodedBuf, 0, encodedBuf.length);
                                    int lenAfterCrypt = encodedBuf.length;
                                    if (lenAfterCrypt != lenBeforeCrypt) {
                                        encryptOverhead = lenAfterCrypt - lenBeforeCrypt;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    encodedBuf = null;
                                }
                            }

                            byte subType = 17;

                            if (encodedBuf != null) {
                                _networkController.sendVideoPTT((short) mediaType, channel.getChannelID(), subType, (int) qe.timeStamp,
                                        (short) encryptOverhead, encodedBuf, encodedBuf.length);
                            }
                        }

                        // Level data is flagged only for non-audio frames.
                        sendLevelData = true;
                    }

                    // The event gets the original unencrypted buffer.
                    if (channel.getEvent() != null) {
                        channel.getEvent().onTrackDataEncoded(channel, qe.lockIndex, sendLevelData ? 1 : 0, qe.buffer, qe.bufferLen, qe.timeStamp);
                    }
                }
            }
        }
    }

    @Override
    public void onMediaPlayed(int channelID, int mediaType, QueueElement qe) {
        CorePTTChannel channel = _channelInstances.get(channelID);
        if (channel != null && channel.getEvent() != null) {
            channel.getEvent().onTrackDataRendered(channel, qe.lockIndex, qe.dataType, qe.buffer, qe.bufferLen, qe.timeStamp);
        }
    }

    @Override
    public void onVoxLock() {
        // VOX locks only connected foreground channels that are idle (status 0) and allow an
        // internal lock; lock type 3 marks a VOX lock.
        for (Integer channelID : _useVoxChannels) {
            CorePTTChannel channel = _channelInstances.get(channelID);
            if (channel != null && channel.isConnected() && channel.isForeground()) {
                if (channel.getNormalLockStatus() == 0 && channel.isEnableInternalLock()) {
                    channel.setLockType(3);
                    channel.lockNormalChannel();
                }
            }
        }
    }

    @Override
    public void onVoxUnLock() {
        for (Integer channelID : _useVoxChannels) {
            CorePTTChannel channel = _channelInstances.get(channelID);
            if (channel != null && channel.isConnected() && channel.isForeground()) {
                // Status 2 or 3 is released. VOX is turned off before unlocking.
                if (channel.getNormalLockStatus() == 3 || channel.getNormalLockStatus() == 2) {
                    setVoxEnabled(false);

                    channel.unlockNormalChannel();
                }
            }
        }
    }

    /**
     * On disconnect every channel is marked disconnected; any channel in lock status 1 to 4 on
     * either the normal or master lock has capture and both players stopped, its locks reset to 0,
     * and unlock events raised for both lock indexes.
     */
    private synchronized void handleDisconnect() {
        for (int i = 0; i < _channelInstances.size(); i++) {
            CorePTTChannel channel = _channelInstances.valueAt(i);
            if (channel != null) {
                channel.setIsConnected(false);

                int normalLockStatus = channel.getNormalLockStatus();
                int masterLockStatus = channel.getMasterLockStatus();

                if (normalLockStatus == 2 ||
                        normalLockStatus == 3 ||
                        normalLockStatus == 4 ||
                        normalLockStatus == 1 ||

                        masterLockStatus == 2 ||
                        masterLockStatus == 3 ||
                        masterLockStatus == 4 ||
                        masterLockStatus == 1) {
                    _mediaController.stopAudioCapturer();
                    _mediaController.stopVideoCapturer(false);
                    _mediaController.stopAudioPlayer(channel.getChannelID(), 0);
                    _mediaController.stopAudioPlayer(channel.getChannelID(), 1);
                    _mediaController.stopVideoPlayer(channel.getChannelID(), 0);
                    _mediaController.stopVideoPlayer(channel.getChannelID(), 1);

                    channel.setNormalLockStatus(0);
                    channel.setMasterLockStatus(0);
                    channel.setLockType(0);

                    if (channel.getEvent() != null) {
                        channel.getEvent().onUnLocked(channel, 0, channel.getLastLockerID());
                        channel.getEvent().onUnLocked(channel, 1, channel.getLastLockerID());

                        // The external manager's PTT sessions are ended for both lock indexes, but
                        // only when it reports video-share support and the channel has an event
                        // listener.
                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1  && externalCryptManager.canSupportVideoShare()) {
                            try {
                                externalCryptManager.endPTT(channel.getChannelID(), 0);
                                externalCryptManager.endPTT(channel.getChannelID(), 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < _videoShareChannelInstances.size(); i++) {
            CoreVideoChannel ch = _videoShareChannelInstances.valueAt(i);
            if (ch != null) {
                ch.stopStream();
            }
        }

        // This assumes the file channel array has been created; it is not initialised at
        // declaration.
        for (int i = 0; i < _fileChannelInstances.size(); i++) {
            CoreFileChannel ch = _fileChannelInstances.valueAt(i);
            if (ch != null) {
                ch.stopStream();
            }
        }
    }

    /**
     * Resets all channel, group and directory state and drops the video share announcer ID. The
     * sequence maps and file channels must already exist; the announcer channel object itself is
     * left set.
     */
    private void clear() {
        _lockedByMeChannels.clear();
        _lockedByOthersChannels.clear();
        _useVoxChannels.clear();
        _useBluetoothChannels.clear();
        _channelInstances.clear();
        _networkController.getSequneceMap().clear();
        _previousSequenceDic.clear();
        _sequenceMap.clear();
        _groupInstances.clear();
        _pttChannelsInJson.clear();
        _pttMembersInJson.clear();
        _pttUsersInJson.clear();
        _pttGroupsInJson.clear();
        _pttOrganizaionInJson.clear();
        _pttBuddiesInJson.clear();
        _mediaController.clear();

        _videoShareAnnouncerChannelID = null;
        _videoShareChannelInstances.clear();
        _videoShareChannelsMapClientInstance.clear();
        _videoShareChannelsInJson.clear();
        _sharedVideoChannelIDs.clear();

        // Latency values of -1 mean no heartbeat has been measured yet; the lock keeps readers
        // from seeing one value reset without the other.
        synchronized (latencySync) {
            lastLatency = -1;
            lastSentHeartbitTime = -1;
        }
    }

    @Override
    public void onBluetoothConnected(BluetoothAccessory bluetoothAccessory) {
        // The delegate is told only when the reported status actually changes, so repeated connect
        // events do not fire duplicates.
        int currentBtStatus = _accessoryController.getBluetoothStatus();
        if (currentBtStatus != _bluetoothStatus) {
            _bluetoothStatus = currentBtStatus;

            try {
                if (_pttClientDelegate != null) {
                    _pttClientDelegate.onBluetoothStatusChanged(_bluetoothStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBluetoothDisconnected(BluetoothAccessory bluetoothAccessory) {
        int currentBtStatus = _accessoryController.getBluetoothStatus();
        if (currentBtStatus != _bluetoothStatus) {
            _bluetoothStatus = currentBtStatus;

            try {
                if (_pttClientDelegate != null) {
                    _pttClientDelegate.onBluetoothStatusChanged(_bluetoothStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void onBluetoothLocked(BluetoothAccessory bluetoothAccessory) {
        DLog.log(TAG, "onBluetoothLocked _useBluetoothChannels : " + _useBluetoothChannels);
        // Bluetooth locks every connected idle channel that allows an internal lock; lock type 1
        // marks a Bluetooth lock. Foreground state is not checked, unlike VOX.
        for (Integer channelID : _useBluetoothChannels) {

            CorePTTChannel channel = _channelInstances.get(channelID);

            DLog.log(TAG, "onBluetoothLocked channelID : " + channelID + " channel.lockState : " + (channel != null ? channel.getNormalLockStatus() : null));

            if (channel != null && channel.isConnected()) {
                if (channel.getNormalLockStatus() == 0 && channel.isEnableInternalLock()) {
                    channel.setLockType(1);
                    channel.lockNormalChannel();
                }
            }
        }
    }

}
