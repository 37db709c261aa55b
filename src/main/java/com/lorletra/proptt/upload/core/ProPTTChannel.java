/*
 * Wraps one SDK PTTChannel for the app's push-to-talk screens. It forwards most calls and adds
 * per-channel app state: member maps and sets, last-locker details, badge counts and cached
 * last-update times. A talk request goes through lock or remoteLock (receiver, 1:1 peer,
 * active-call and RECORD_AUDIO checks) and then tryLock, which probes the microphone below API 29,
 * arms a 10-second request timeout and asks the SDK for a normal or master lock. Once
 * onChannelLocked is called, a one-second timer counts curTOTVal down, reports each value and
 * unlocks at zero, while a 250 ms timer pulses OnLockProcessEvent until onChannelUnLocked cancels
 * the timers. Timer tasks run on java.util.Timer background threads, so the fields they touch are
 * shared with the caller's thread. Separately, combinePhotoSegement reassembles chunked photo
 * payloads keyed by message ID.
 */
package com.lorletra.proptt.upload.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.PTTUserInfo;
import com.lorletra.proptt.upload.utils.ActivityManager;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.media.view.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ProPTTChannel {

    /**
     * getChannelType maps the SDK type letters "1", "S", "F", "P", "C" and "G" onto these values,
     * and getChannelTypeToString maps them back. Any other letter, including the empty type of an
     * instance built without a PTTChannel, becomes CHANNEL_TYPE_NONE.
     */
    public final static int CHANNEL_TYPE_NONE = 0;
    public final static int CHANNEL_TYPE_SYSTEM = 1;
    public final static int CHANNEL_TYPE_FREE = 2;
    public final static int CHANNEL_TYPE_PAID = 3;
    public final static int CHANNEL_TYPE_COMPANY = 4;
    public final static int CHANNEL_TYPE_GROUP = 5;
    public final static int CHANNEL_TYPE_1_1 = 6;

    /**
     * Values held in lockType through setLockType. The lock and unlock paths reset it with the
     * literal -1, the same value as LOCK_TYPE_NONE. Of these constants, only LOCK_TYPE_EARPHONE is
     * tested in this class, by handleTOT, to decide whether a talk-time expiry sets isTOTUnlocked.
     */
    public final static int LOCK_TYPE_NONE = -1;
    public final static int LOCK_TYPE_TOUCH = 0;
    public final static int LOCK_TYPE_BLUETOOTH = 1;
    public final static int LOCK_TYPE_WATCH = 2;
    public final static int LOCK_TYPE_VOX = 3;
    public final static int LOCK_TYPE_EARPHONE = 4;
    public final static int LOCK_TYPE_KEY = 5;
    public final static int LOCK_TYPE_WIDGET = 6;
    public final static int LOCK_TYPE_FLOATING = 7;
    public final static int LOCK_TYPE_REMOTE = 8;

    /**
     * Stays null when the key-only constructor is used. Most wrappers below check for null and
     * then return 0, "", false or null instead of delegating.
     */
    private PTTChannel channel;

    /**
     * Request code passed to ActivityCompat.requestPermissions by lock and remoteLock. The
     * permission result comes back to that activity's onRequestPermissionsResult with this code.
     */
    public final static int REQUEST_PERMISSION = 5000;

    private final String TAG = "ProPTTChannel";

    private OnTOTProcessEvent totEvent;
    private OnLockProcessEvent lockProcessEvent;
    private OnRequestLockTimeOutEvent lockTimeOutEvent;
    private OnRequestLockEvent requestLockEvent;


    protected String lastPTTFilePath;


    private Context context;

    /**
     * -1 means no slot is assigned. setSlotType(-1) also clears isRequiredJoin, so a channel that
     * loses its slot no longer reports that it needs a join.
     */
    protected int slotType = -1;

    protected boolean isConnected;
    protected boolean isRequiredJoin;
    protected boolean isVideoShare;
    protected boolean isCall;
    protected String invitorID = "";
    protected String invitorName = "";

    /**
     * Keyed by user ID. getChannelName and getOtherUserID walk these keys or values and take the
     * first entry that is not the local user. HashMap iteration order is unspecified, so with more
     * than one other member the chosen entry is not fixed.
     */
    protected Map<String, PTTUserInfo> users = new HashMap<>();
	protected Map<String, PTTUserInfo> operatorUsers = new HashMap<>();
	protected Map<String, PTTUserInfo> receiverUsers = new HashMap<>();
    protected Map<String, Date> sosStartDates = new HashMap<>();
    
    /**
     * For a 1:1 channel (type "1"), lock and remoteLock refuse to start unless otherUserID11 is in
     * this set. The setters below replace the whole set reference instead of copying its contents.
     */
    protected Set<String> connectedUsers = new HashSet<>();
    protected Set<String> invitingUsers = new HashSet<>();
    protected Set<String> subscriptionWaitUsers = new HashSet<>();

    /**
     * Handed out directly by getMarkerDates, so callers read and write this same map.
     */
    private Map<String, String> markerDates = new HashMap<>();

    /**
     * Details of the last speaker. getLastLockerName falls back to lastMasterLockerName when
     * lastLockerName is null or empty.
     */
    protected String lastLockerNo = "";
    protected String lastLockerID = "";
    protected String lastLockerName = "";
    protected String lastMasterLockerName = "";

	protected String lastLocation = "";
    protected String lastMasterLocation = "";

    protected boolean isVideoLock;
	protected boolean isNormalLocking;
	protected boolean isMasterLocking;

    protected String sosLocation = "";
    protected String sosSender = "";
    protected String alertMessage = "";

    /**
     * -1 marks a count that has not been loaded. getPTTBadgeCount and getChatBadgeCount call their
     * load methods while the value is still negative and then return whatever the field holds.
     */
    protected int pttBadgeCount = -1;
    protected int chatBadgeCount = -1;

    protected boolean isForceLeave;

    private boolean isMute;

    /**
     * Sample rates in Hz, both starting at 8000. They are only stored and returned here, through
     * their getters and setters.
     */
    private int audioLockSamplerate = 8000;
    private int audioLockSamplerate1 = 8000;
    /**
     * Starts at -1 (LOCK_TYPE_NONE). Every rejected lock in lock and remoteLock resets it to -1,
     * and unlock paths do the same unless requestLockWhenLocking is set.
     */
    private int lockType = -1;

    private boolean isMine;

    /**
     * totTimer ticks once a second while locked, and totMasterTimer ticks once a second during a
     * master lock. lockTimer is the 10-second one-shot timeout for a lock request, and
     * lockProcessTimer pulses every 250 ms. Each is set to null after cancel, so null means not
     * running, and the code tests that before creating a new one.
     */
    private Timer totTimer;
    private Timer totMasterTimer;
    private Timer lockTimer;
    private Timer lockProcessTimer;

    /**
     * Talk time left, in seconds. It is seeded from channel.getTOT() in init and decremented by
     * handleTOT once per tick; setCurTOTVal is the only other writer. For example, a channel TOT
     * of 30 gives 30, and after 30 ticks it reaches 0 and the channel is unlocked.
     */
    private int curTOTVal;

    /**
     * photoMap holds one list of chunk slots per message ID, and photoReceivedCount holds how many
     * of those slots have been filled. combinePhotoSegement removes both entries once a message is
     * complete.
     */
    private Map<String, List<byte[]>> photoMap = new HashMap<>();
    private Map<String, Integer> photoReceivedCount = new HashMap<>();
    private short msgID = 0;
    /**
     * Returned as-is by getSequenceMap, so callers fill and read it directly.
     */
    private SparseArray<Map> sequenceMap = new SparseArray<>();

    /**
     * lastPTTUpdateDate is set by insertToPTTDB and by onChannelUnLocked, and
     * getLastPTTUpdateDateToStringOnMap formats it.
     */
    private Date lastPTTUpdateDate = null;
    private Date lastPTTUpdateDateOnMap = null;
    private String lastPTTUpdateContent = "";

    private Date lastChatUpdateDate = null;
    private String lastChatUpdateContent = "";

    /**
     * Set true by handleTOT when talk time expires while lockType is LOCK_TYPE_EARPHONE. Callers
     * read it through isTOTUnlocked.
     */
    private boolean isTOTUnlocked = false;

    /**
     * The peer of a 1:1 channel. invite and setOtherUserID11 write it. lock and remoteLock require
     * it to be in connectedUsers, and getChannelName uses it as its last lookup when the local
     * user owns the channel.
     */
    private String otherUserID11 = "";

    /**
     * Used when channel is null: getChannelID returns keyChannelID, getChannelName returns
     * keyChannelName, and getType returns keyChannelType, which stays "" in this class.
     */
    private int keyChannelID = 0;
    private String keyChannelType = "";
    private String keyChannelName = "";

    /**
     * When true, unlockDelayed, unlockMasterDelayed and handleTOT keep the current lockType
     * instead of resetting it to -1. requestLockType records the lock type given with the request.
     */
    private boolean requestLockWhenLocking = false;
    private int requestLockType = -1;

    /**
     * tryLock and onChannelUnLocked cancel this timer and set it to null when it is pending.
     */
    private Timer unlockDelayTimer;

    /**
     * These sets and the list are returned by reference from their getters, so the callers fill
     * and clear them.
     */
    private Set<Integer> sosChannels = new HashSet<>();
    private Set<Integer> alertChannels = new HashSet<>();
    private ArrayList<String> alertMessages = new ArrayList<>();

    private PTTPreferences preferences;
    private PTTRepository repository;
    /**
     * When non-null, its pending what=0 messages are removed and emergencyLockDelay is cleared
     * together. This happens on every lock attempt in tryLock and when a lock request with state 4
     * is withdrawn.
     */
    private Handler mHandler;
    private boolean emergencyLockDelay = false;

    /**
     * While delayLock is positive, handleTOT decrements it once per tick and copies the new value
     * into delayTOTVal. The master-lock timer instead copies curTOTVal into delayTOTVal each
     * second.
     */
    private int delayLock;
    private int delayTOTVal;


    /**
     * Wraps an existing SDK channel; init reads its TOT into curTOTVal.
     */
    public ProPTTChannel(Context context, PTTChannel channel) {
        this.channel = channel;
        init(context);
    }

    /**
     * Key-only instance with no SDK channel. Identity getters fall back to the given ID and name,
     * and lock or media calls return their defaults.
     */
    public ProPTTChannel(Context context, int keyChannelID, String keyChannelName) {

        this.keyChannelID = keyChannelID;
        this.keyChannelName = keyChannelName;

        init(context);
    }

    /**
     * preferences and repository are per-context singletons. curTOTVal is seeded only when a
     * channel is wrapped and otherwise stays 0.
     */
    private void init(Context context) {
        this.context = context;
        if (channel != null) {
            curTOTVal = channel.getTOT();
        }
        preferences = PTTPreferences.getInstance(context);
        repository = PTTRepository.getInstance(context);
    }

    public PTTChannel getChannel() {
        return channel;
    }

    /**
     *
     * Get slot type
     *
     * @return {@link int} Slot type
     *
     */
    public int getSlotType() {
        return slotType;
    }

    /**
     *
     * Set slot type
     *
     * @param slotType {@link int} Slot type
     *
     */
    public void setSlotType(int slotType) {
        this.slotType = slotType;
        if(slotType == -1) {
            isRequiredJoin = false;
        }
    }

    public int getRequestLockType(){
        return requestLockType;
    }

    public boolean isRequestLockWhenLocking(){
        return requestLockWhenLocking;
    }

    /**
     * Stores the flag and lock type, then notifies requestLockEvent. When the flag is set, the
     * listener gets isReceived=false. When it is cleared, the listener gets isReceived=true only
     * if getLockState() is 4. For example, setRequestLockWhenLocking(false, 1) with state 2
     * updates both fields and fires no callback.
     */
    public void setRequestLockWhenLocking(boolean requestLockWhenLocking, int lockType){

        this.requestLockWhenLocking = requestLockWhenLocking;
        this.requestLockType = lockType;

        if(requestLockWhenLocking) {

            repository.getMine();

            if (requestLockEvent != null) {
                requestLockEvent.onRequestLock(this, !requestLockWhenLocking);
            }
        } else {
            // Only normal lock state 4 clears the pending handler message and emergencyLockDelay,
            // and reports the withdrawn request.
            if(getLockState() == 4) {
                if (mHandler != null) {
                    emergencyLockDelay = false;
                    mHandler.removeMessages(0);
                }
                if (requestLockEvent != null) {
                    requestLockEvent.onRequestLock(this, !requestLockWhenLocking);
                }
            }
        }
    }
    /**
     *
     * Get connect status
     *
     * @return {@link boolean} Connect status
     *
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     *
     * Set connect status
     *
     * @param isConnected {@link boolean} Connect status
     *
     */
    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     *
     * Get required join info.
     *
     * @return {@link boolean} Required join info.
     *
     */
    public boolean isRequiredJoin() {
        return isRequiredJoin;
    }

    /**
     *
     * Set required join info.
     *
     * @param isRequiredJoin {@link boolean} Required join info.
     *
     */
    public void setIsRequiredJoin(boolean isRequiredJoin) {
        this.isRequiredJoin = isRequiredJoin;
    }

    /**
     *
     * Get video share status
     *
     * @return {@link boolean} Video share status
     *
     */
    public boolean isVideoShare() {
        return isVideoShare;
    }

    /**
     *
     * Set video share status
     *
     * @param isVideoShare {@link boolean} Video share status
     *
     */
    public void setIsVideoShare(boolean isVideoShare) {
        this.isVideoShare = isVideoShare;
    }

    /**
     *
     * get channel invitor id
     *
     * @return {@link String} invitor id
     *
     */
    public String getInvitorID() {
        return invitorID;
    }

    /**
     *
     * Set channel invitor id
     *
     * @param invitorID {@link String} invitor id
     *
     */
    public void setInvitorID(String invitorID) {
        this.invitorID = invitorID;
    }

    /**
     *
     * get channel invitor name
     *
     * @return {@link String} invitor name
     *
     */
    public String getInvitorName() {
        return invitorName;
    }

    /**
     *
     * Set channel invitor name
     *
     * @param invitorName {@link String} invitor name
     *
     */
    public void setInvitorName(String invitorName) {
        this.invitorName = invitorName;
    }

    /**
     *
     * Get channel users
     *
     * @return {@link java.util.Map< String , PTTUserInfo >} channel users
     *
     */
    public Map<String, PTTUserInfo> getUsers() {
        return users;
    }

    /**
     *
     * Set channel users
     *
     * @param users {@link java.util.Map< String , PTTUserInfo >} channel users
     *
     */
    public void setUsers(Map<String, PTTUserInfo> users) {
        this.users = users;
    }

    /**
     *
     * Get connected channel users
     *
     * @return {@link Set< String >} connected channel user IDs
     *
     */
    public Set<String> getConnectedUsers() {
        return connectedUsers;
    }

    /**
     *
     * Set connected channel users
     *
     * @param connectedUsers {@link Set< String >} connected channel user IDs
     *
     */
    public void setConnectedUsers(Set<String> connectedUsers) {
        this.connectedUsers = connectedUsers;
    }

    /**
     *
     * Get inviting channel users
     *
     * @return {@link Set< String >} inviting channel user IDs
     *
     */
    public Set<String> getInvitingUsers() {
        return invitingUsers;
    }

    /**
     *
     * Set inviting channel users
     *
     * @param invitingUsers {@link Set< String >} inviting channel user IDs
     *
     */
    public void setInvitingUsers(Set<String> invitingUsers) {
        this.invitingUsers = invitingUsers;
    }

    /**
     *
     * Get subscription wait channel users
     *
     * @return {@link Set< String >} subscription wait channel user IDs
     *
     */
    public Set<String> getSubscriptionWaitUsers() {
        return subscriptionWaitUsers;
    }

    /**
     *
     * Set subscription wait channel users
     *
     * @param subscriptionWaitUsers {@link Set< String >} subscription wait channel user IDs
     *
     */
    public void setSubscriptionWaitUsers(Set<String> subscriptionWaitUsers) {
        this.subscriptionWaitUsers = subscriptionWaitUsers;
    }


	public Map<String, PTTUserInfo> getOperatorUsers() {
		return operatorUsers;
	}

	public void setOperatorUsers(Map<String, PTTUserInfo> operatorUsers) {
		this.operatorUsers = operatorUsers;
	}

	public Map<String, PTTUserInfo> getReceiverUsers() {
		return receiverUsers;
	}

	public void setReceiverUsers(Map<String, PTTUserInfo> receiverUsers) {
		this.receiverUsers = receiverUsers;
	}

    /**
     *
     * Get marker dates
     *
     * @return {@link Map< String, String >}user's marker date
     *
     */
    public Map<String, String> getMarkerDates() {
        return markerDates;
    }

    public Map<String, Date> getSOSStartDates() {
        return sosStartDates;
    }

	public void setUseVox(boolean useVox) {
        if(channel != null) {
			channel.setUseVox(useVox);
        }
	}

	public void setUseBluetooth(boolean useBluetooth) {
        if(channel != null) {
			channel.setUseBluetooth(useBluetooth);
        }
	}

    public boolean isTOTUnlocked(){
        return isTOTUnlocked;
    }

	public void setLockMediaProfile(int lockMediaProfile) {
        if(channel != null) {
			channel.setLockMediaProfile(lockMediaProfile);
        }
	}

    public void setPlayAmplification(int playAmplification) {
        if(channel != null) {
			channel.setPlayAmplification(playAmplification);
        }
    }

    public void setForeground(boolean isForeground) {
        // Forwards only when the value differs from the SDK's current one, so repeated calls with
        // the same value reach the SDK once.
        if(channel != null && channel.isForeground() != isForeground) {
        	channel.setForeground(isForeground);
        }
    }

    public void setCameraPreview(SurfaceView preview) {
        if(channel != null) {
        	channel.setCameraPreview(preview);
        }
	}

    public void setCameraPreview(SurfaceView preview, SurfaceView preview2) {
        if(channel != null) {
            channel.setCameraPreview(preview, preview2);
        }
    }

    public void setPlayView(VideoView playView) {
    	if(channel != null) {
    		channel.setPlayView(playView);
    	}
    }

    /**
     * 0 when no channel is wrapped; otherwise the SDK status code unchanged.
     */
    public int getStatus() {
        int status = 0;
        if(channel != null) {
            status = channel.getStatus();
        }
        return status;
    }

    public String getLastLockerNo() {
        return lastLockerNo;
    }

    public void setLastLockerNo(String lastLockerNo) {
        this.lastLockerNo = lastLockerNo;
    }

    public String getLastLockerID() {
        return lastLockerID;
    }

    public void setLastLockerID(String lastLockerID) {
        this.lastLockerID = lastLockerID;
    }

    /**
     * When lastLockerName is null or empty, it is overwritten with lastMasterLockerName before it
     * is returned. If that name is "A", later calls keep returning "A" until setLastLockerName is
     * called, even if the master name changes. If the master name is also empty, the fallback is
     * tried again on the next call.
     */
    public String getLastLockerName() {
        if (lastLockerName == null || lastLockerName.equals("")) {
            lastLockerName = lastMasterLockerName;
        }
        return lastLockerName;
    }

    public void setLastLockerName(String lastLockerName) {
        this.lastLockerName = lastLockerName;
    }

    public String getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(String lastLocation) {
        this.lastLocation = lastLocation;
    }

    public String getLastMasterLockerName() {
        return lastMasterLockerName;
    }

    public void setLastMasterLockerName(String lastMasterLockerName) {
        this.lastMasterLockerName = lastMasterLockerName;
    }

    public String getLastMasterLocation() {
        return lastMasterLocation;
    }

    public void setLastMasterLocation(String lastMasterLocation) {
        this.lastMasterLocation = lastMasterLocation;
    }

    public boolean isVideoLock() {
        return isVideoLock;
    }

    public void setIsVideoLock(boolean videoLock) {
        this.isVideoLock = videoLock;
    }

    public boolean isNormalLocking() {
        return isNormalLocking;
    }

    public void setNormalLocking(boolean normalLocking) {
        isNormalLocking = normalLocking;
    }

    public boolean isMasterLocking() {
        return isMasterLocking;
    }

    public void setMasterLocking(boolean masterLocking) {
        isMasterLocking = masterLocking;
    }

    public String getSOSLocation() {
        return sosLocation;
    }

    public void setSOSLocation(String sosLocation) {
        this.sosLocation = sosLocation;
    }

    public String getSOSSender() {
        return sosSender;
    }

    public void setSOSSender(String sosSender) {
        this.sosSender = sosSender;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public Set<Integer> getSOSChannels(){
        return sosChannels;
    }

    public Set<Integer> getAlertChannels(){
        return alertChannels;
    }

    public ArrayList<String> getAlertMessages(){
        return alertMessages;
    }

    /**
     * Normal lock status from the SDK, or 0 without a channel. tryLock treats 0 as free to lock,
     * and unlockDelayed acts only on 2 or 3.
     */
    public int getLockState(){
        if(channel != null) {
            return channel.getNormalLockStatus();
        } else {
            return 0;
        }
    }

    public int getMasterLockStatus(){
        if(channel != null) {
            return channel.getMasterLockStatus();
        } else {
            return 0;
        }
    }

    /**
     * Lazy load: only a negative value triggers loadPTTBadgeCount, so a stored 0 is returned
     * without reloading.
     */
    public int getPTTBadgeCount() {
        if (pttBadgeCount < 0) {
            loadPTTBadgeCount();
        }
        return pttBadgeCount;
    }

    public void setPTTBadgeCount(int badgeCount) {
        pttBadgeCount = badgeCount;
    }

    /**
     * Works on the raw field. If the count was never loaded (-1), an increase gives 0 and a
     * decrease gives -2, and -2 would trigger a reload in getPTTBadgeCount.
     */
    public void increasePTTBadgeCount() {
        pttBadgeCount++;
    }

    public void decreasePTTBadgeCount() {
        pttBadgeCount--;
    }

    public void increaseChatBadgeCount() {
        chatBadgeCount++;
    }

    public void decreaseChatBadgeCount() {
        chatBadgeCount--;
    }

    public int getChatBadgeCount() {
        if (chatBadgeCount < 0) {
            loadChatBadgeCount();
        }
        return chatBadgeCount;
    }

    public void setChatBadgeCount(int badgeCount) {
        chatBadgeCount = badgeCount;
    }

    /**
     * The SDK receives the inverse of enablePlayAudio. When isMute is true, the same
     * enablePlayAudio value is also stored as the mute flag. For example, (true, true) sets isMute
     * to true and calls channel.setEnablePlayAudio(false). It returns 0 without a channel.
     */
    public int setEnablePlayAudio(boolean enablePlayAudio, boolean isMute) {
        int result = 0;

        if(channel != null) {
            if (isMute) {
                setMute(enablePlayAudio);
            }
            result = channel.setEnablePlayAudio(!enablePlayAudio);
        }
        return result;
    }

	/**
	 * Entry point for a local talk request. The checks run in this order: receiver membership, 1:1
	 * peer connection, an active call, then the RECORD_AUDIO permission, and only after all of
	 * them tryLock. Each rejection returns 0 before any timer is armed.
	 */
	public int lock(boolean force, int lockIndex) {
        WriteLogging.getInstance(context).writeLog("APP", "PTTService,lock,channel," + channel);

		int result = 0;
		if(channel != null) {
			// 수신자/발신자 인지 다시 한번 체크
				if(getReceiverUsers() != null && getReceiverUsers().containsKey(repository.getMine().getUserID())) {
					// A user listed in receiverUsers cannot take the channel, and lockType is left
					// unchanged here.
					return result;
				}

            if(getType().equals("1")) {
                if (!getType().equals("1")) {
                    return result;
                }
            }

            // A 1:1 channel whose peer is not in connectedUsers is refused and lockType is reset
            // to -1.
            if(getType().equals("1") && !(getConnectedUsers().contains(getOtherUserID11()))) {
                setLockType(-1);
                return result;
            }

            // An active call blocks talking on the channel, and lockType is reset to -1.
            if(repository.isCalling()){
                setLockType(-1);
                return result;
            };

            // Runtime permissions apply from API 23. Without RECORD_AUDIO, the system dialog is
            // requested on the most recent activity if there is one, and lockType is reset whether
            // or not the dialog could be shown, so the caller must ask to lock again after the
            // grant.
            if(Build.VERSION.SDK_INT >= 23) {
                Activity lastActivity = ActivityManager.getInstance().lastActivity();
                if(ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if(lastActivity != null){
                        ActivityCompat.requestPermissions(
                                lastActivity,
                                new String[] {Manifest.permission.RECORD_AUDIO},
                                REQUEST_PERMISSION);
                    }
                    setLockType(-1);
                } else {
                    tryLock(force, lockIndex);
                }
            } else {
                result = tryLock(force, lockIndex);
            }
		}
		return result;
	}

	/**
	 * Precondition: the channel is connected and its normal lock state is 0. force, or lockIndex 1
	 * (master lock), skips the state test. For example, with state 2, force false and lockIndex 0
	 * it returns 0 at once; the same state with lockIndex 1 goes on to lockMasterChannel. It
	 * returns the SDK lock result, or 0 when it stops early.
	 */
	public int tryLock(boolean force, int lockIndex) {

		int result = 0;
		if(channel != null) {
            DLog.log("ProPTTChannel", "tryLock isConnected : "+ isConnected + " channel.getLockStatus : "+ channel.getNormalLockStatus());
            if(!isConnected || (channel.getNormalLockStatus() != 0 && !force && lockIndex != 1)) {
                return result;
            }
			// From API 29 the microphone probe is skipped; below it, validateMicAvailability must
			// succeed before any timer or SDK call. Apart from the probe, both branches run the
			// same steps in the same order.
			if(Build.VERSION.SDK_INT >= 29) {
                if (unlockDelayTimer != null) {
                    unlockDelayTimer.cancel();
                    unlockDelayTimer = null;
                }

                // Only a normal lock (index 0) arms the 10-second timeout, and only when none is
                // pending. onChannelLocked or onChannelUnLocked cancels it; otherwise lockTimeout
                // reports the channel ID.
                if (lockIndex == 0 && lockTimer == null) {
                    lockTimer = new Timer();
                    lockTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            lockTimeout();
                            lockTimer = null;
                        }
                    }, 10000);
                }
                if (mHandler != null) {
                    emergencyLockDelay = false;
                    mHandler.removeMessages(0);
                }

                // Records the speaker state before locking so that handleTOT can turn speakerphone
                // back on when talk time runs out.
                ProPTTClient client = ProPTTClient.getInstance(context);
                client.saveSpeakerStatusAtLockStarted();

                // lockIndex 1 asks for the master lock. Any other value asks for a normal lock, in
                // its forced form when force is set.
                if (lockIndex == 1) {
                    result = channel.lockMasterChannel();
                } else {
                    if (force) {
                        result = channel.lockNormalChannel(force);
                    } else {
                        result = channel.lockNormalChannel();
                    }
                }

                // The request listener hears only about normal lock requests, with
                // isReceived=false.
                if (requestLockEvent != null && lockIndex == 0) {
                    requestLockEvent.onRequestLock(this, false);
                }

                repository.getMine();
            } else {
                boolean isMicAvailable = validateMicAvailability();

                // The microphone cannot be opened. The channel and lock index are stored in the
                // repository, a toast is scheduled 2 seconds later, and 0 is returned without
                // arming any timer.
                if (isMicAvailable == false) {
                    repository.setLastLockChannel(this);
                    repository.setCurrentLockIndex(lockIndex);

                    checkMic();
                    return result;
                } else {
                    if (unlockDelayTimer != null) {
                        unlockDelayTimer.cancel();
                        unlockDelayTimer = null;
                    }

                    if (lockIndex == 0 && lockTimer == null) {
                        lockTimer = new Timer();
                        lockTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                lockTimeout();
                                lockTimer = null;
                            }
                        }, 10000);
                    }
                    if (mHandler != null) {
                        emergencyLockDelay = false;
                        mHandler.removeMessages(0);
                    }

                    ProPTTClient client = ProPTTClient.getInstance(context);
                    client.saveSpeakerStatusAtLockStarted();

                    if (lockIndex == 1) {
                        result = channel.lockMasterChannel();
                    } else {
                        if (force) {
                            result = channel.lockNormalChannel(force);
                        } else {
                            result = channel.lockNormalChannel();
                        }
                    }

                    if (requestLockEvent != null && lockIndex == 0) {
                        requestLockEvent.onRequestLock(this, false);
                    }

                    repository.getMine();
                }
            }
		}
		return result;
	}

    /**
     * Lock request from a remote trigger. It runs the same 1:1, call and permission checks as
     * lock, but without the receiver check, and it reaches tryLock, which handles a null channel
     * itself.
     */
    public int remoteLock(boolean force, int lockIndex){
        int result = 0;

        if(!repository.isCalling()) {
            ProPTTClient.getInstance(context);
        }

        if(getType().equals("1")) {
            if (!getConnectedUsers().contains(getOtherUserID11())) {
                setLockType(-1);
                return result;
            }
        }
        if(repository.isCalling()) {

            setLockType(-1);
            return result;
        }


        if(Build.VERSION.SDK_INT >= 23) {
            Activity lastActivity = ActivityManager.getInstance().lastActivity();
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (lastActivity != null) {
                    ActivityCompat.requestPermissions(
                            lastActivity,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_PERMISSION);
                }
                setLockType(-1);
            } else {
                tryLock(force, lockIndex);

            }
        } else {
            result = tryLock(force, lockIndex);
        }
        return result;


    }

    /**
     * Runs on the lockTimer thread 10 seconds after a normal lock request that was never
     * confirmed. Beyond notifying the listener, it changes no state here.
     */
    private void lockTimeout() {

        if(channel != null) {
            if (lockTimeOutEvent != null) {
                lockTimeOutEvent.onRequestLockTimeout(channel.getChannelID());
            }
        }
    }

    /**
     * Runs at once despite its name. It sends an unlock only while connected and in normal lock
     * state 2 or 3; other states leave everything as it is. Exceptions are printed and dropped.
     */
    private void unlockDelayed(){
        try{

            if(channel != null) {
                DLog.log("ProPTTChannel", "[ProPTTChannelLOCK] unlockDelayed lockState : "+ getLockState());
                if(isConnected && (channel.getNormalLockStatus() == 2 || channel.getNormalLockStatus() == 3)) {

                    DLog.log("ProPTTChannel", "[ProPTTChannelLOCK] sendUnlock");
                    channel.unlockNormalChannel();
                    // Keeps lockType when a request-while-locking is pending, so the queued lock
                    // source is not lost.
                    if(!isRequestLockWhenLocking()){
                        setLockType(-1);
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Master-lock version of unlockDelayed, gated on the master lock status being 2 or 3.
     */
    private void unlockMasterDelayed(){
        try{

            if(channel != null) {
                if(isConnected && (channel.getMasterLockStatus() == 2 || channel.getMasterLockStatus() == 3)) {

                    channel.unlockMasterChannel();
                    if(!isRequestLockWhenLocking()){
                        setLockType(-1);
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Returns 0 whatever happens; the outcome shows up only through later lock-state callbacks and
	 * getLockState.
	 */
	public int unlock() {
        DLog.log("ProPTTChannel","[ProPTTChannelLOCK] sendUnlock unlockDelayTimer : "+ unlockDelayTimer);
        try {
            unlockDelayed();
        } catch(Exception e){
            e.printStackTrace();
        }
		return 0;
	}

	public int unlockMaster() {
        try {
            unlockMasterDelayed();
        } catch(Exception e){
            e.printStackTrace();
        }
		return 0;
	}

	public int cancelSubscribe() {
        try{
            if(channel != null) {
                return channel.cancelSubscribe();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
		return 0;
	}

	public int acceptInvite(String userID) {
        try{
            if(channel != null) {
                return channel.acceptInvite(userID);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
		return 0;
	}

	public int denyInvite(String userID) {
        try{
            if(channel != null) {
                return channel.denyInvite(userID);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
		return 0;
	}

    /**
     * keyChannelID for a key-only instance, otherwise the SDK's ID.
     */
    public int getChannelID() {
        int channelID = keyChannelID;
        if(channel != null) {
        	channelID = channel.getChannelID();
        }
        return channelID;
    }

    public String getChannelNo() {
        String channelNo = "";
        if(channel != null) {
            channelNo = channel.getChannelNo();
        }
        return channelNo;
    }

    /**
     * Formats the channel number by type. "1" gives "-", and "S" with "1234567" gives "123-4567".
     * "F" or "P" with "12345678901" gives "123-4567-8901", and other types return the number
     * unchanged. A number too short for its pattern, or a null number for F or P, throws inside
     * the try, so "" is returned.
     */
    public String getChannelCode() {
        String channelCode = "";
        try {
            if (channel != null) {
                String type = channel.getType();
                String channelNo = channel.getChannelNo();

                if(type.equals("1")) {
                    return "-";
                }
                if (type.equals("S")) {
                    if (channelNo != null) {
                        channelCode = channelNo.substring(0, 3) + "-" + channelNo.substring(3);
                    }
                } else if (type.equals("F") || type.equals("P")) {
                    channelCode = channelNo.substring(0, 3) + "-" + channelNo.substring(3, 7) + "-" + channelNo.substring(7);
                } else {
                    channelCode = channelNo;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return channelCode;
    }

    /**
     * Only caches userName as the last PTT content and the current time as the last PTT update. If
     * repository.getMine() returns null, the exception is thrown before either field changes, and
     * it is caught.
     */
    public void insertToPTTDB(int pttType, String userID, String userName, String latLng, String savePath, int groupCnt, int groupIndex) {
        try {
            repository.getMine().getUserID();
            repository.getProvisionServerURI();

            Date currentDate = new Date();

            lastPTTUpdateContent = userName;
            lastPTTUpdateDate = currentDate;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates with an empty thumbnail name and zero blur and access key.
     */
    public synchronized Pair<Long, Long> insertToChatDB(int messageType, int updateType, String userID, String userName, String msg, String fileName) {
        return insertToChatDB(messageType, updateType, userID, userName, msg, fileName,"",0,0);
    }

    public synchronized Pair<Long, Long> insertToChatDB(int messageType, int updateType, String userID, String userName, String msg, String fileName, String thumbnailFileName, int blur, int accesskey) {
        Pair<Long, Long> insertID = null;

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(null);
            repository.setStartForegroundService(true);
        } else {
            context.startService(null);
        }

        repository.getProvisionServerURI();
        repository.getMine().getUserID();
        new Date();
        repository.getMine().getUserID();

        return insertID;
    }

    public synchronized Pair<Long, Long> insertUploadToChatDB(int updateType, int messageType, String userID, String userName, String msg, String fileName,
                                                              int uploadImgId, String photoFileName, String photoUserName, long photoImageSize, int photoLocation) {
        return null;
    }

    /**
     * Compares the year, month and day-of-month fields in the default time zone. For example,
     * 23:59 and 00:01 on the next day give false, and the same day-of-month in different months
     * also gives false.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameMonth = calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        boolean sameDay = calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);

        return sameDay && sameMonth && sameYear;
    }

    /**
     * For a 1:1 channel, the peer's display name is found in priority order. First comes the first
     * non-self entry in users, then the first non-self inviting ID, then the first non-self
     * subscription-wait ID, then the owner's name when the owner is someone else, and last
     * otherUserID11 looked up in the repository. Other channel types return the SDK name, and a
     * key-only instance or any exception returns keyChannelName.
     */
    public String getChannelName() {

        try{
        	if(channel != null) {
            	if(channel.getType().equals("1")) {
                	String myUserID = repository.getMine().getUserID();

                	for(PTTUserInfo userInfo: users.values()) {
                    	if(userInfo != null && !userInfo.getUserID().equals(myUserID)) {
                        	return userInfo.getUserName();
                    	}
                	}

                	// The first non-self ID decides the result: if the repository has no entry for
                	// that user, "" is returned instead of trying the next ID.
                	for(String invitingUserID: invitingUsers) {
                    	if(!invitingUserID.equals(myUserID)) {
                        	PTTUserInfo invitingUser = repository.getUserMap().get(invitingUserID);
                        	if(invitingUser != null) {
                            	return invitingUser.getUserName();
                        	} else {
                            	return "";
                        	}
                    	}
                	}

                	for(String invitingUserID: subscriptionWaitUsers) {
                    	if(!invitingUserID.equals(myUserID)) {
                        	PTTUserInfo invitingUser = repository.getUserMap().get(invitingUserID);
                        	if(invitingUser != null) {
                            	return invitingUser.getUserName();
                        	} else {
                            	return "";
                        	}
                    	}
                	}

                	if(!channel.getOwnerID().equals(myUserID)) {
                    	return channel.getOwnerName();
                	} else {
                    	// The local user owns the channel, so the name comes from the recorded
                    	// peer. If that user is unknown, control falls through to the SDK channel
                    	// name.
                    	PTTUserInfo otherUser = repository.getUserMap().get(otherUserID11);
                    	if(otherUser != null) {
                       	 	return otherUser.getUserName();
                    	}
                	}
            	}

	            return channel.getChannelName();
        	}

        } catch(Exception e){
            e.printStackTrace();
        }
        return keyChannelName;
    }

    public String getChannelDescription() {
        String channelDescription = "";
        if(channel != null) {
            channelDescription = channel.getChannelDescription();
        }
        return channelDescription;
    }

    public String getChannelNotification() {
        String channelNotification = "";
        if(channel != null) {
            channelNotification = channel.getChannelNotification();
        }
        return channelNotification;
    }

	public int getTOT() {
        int tot = 0;
        if(channel != null) {
            tot = channel.getTOT();
        }
		return tot;
	}

    public boolean isRecordable() {
        boolean isRecordable = false;
        if(channel != null) {
            isRecordable = channel.getRecordable();
        }
        return isRecordable;
    }

    public boolean isEncrypted() {
        boolean isEncrypted = false;
        if(channel != null) {
            isEncrypted = channel.getEncrypted();
        }
        return isEncrypted;
    }

    public boolean getShareLocations() {
        boolean shareLocations = false;
        if(channel != null) {
            shareLocations = channel.getShareLocations();
        }
        return shareLocations;
    }

    public String getOwnerID() {
        String ownerID = "";
        if(channel != null) {
            ownerID = channel.getOwnerID();
        }
        return ownerID;
    }

    public String getOwnerName() {
        String ownerName = "";
        if(channel != null) {
            ownerName = channel.getOwnerName();
        }
        return ownerName;
    }

    public String getFunction() {
        String function = "";
        if(channel != null) {
            function = channel.getFunction();
        }
        return function;
    }

    /**
     * For a key-only instance this is keyChannelType (""), so every equals("1") type check
     * elsewhere fails for it.
     */
    public String getType() {
        String type = keyChannelType;
        if(channel != null) {
            type = channel.getType();
        }
        return type;
    }

	public boolean isForeground() {
        boolean isForeground = false;
        if(channel != null) {
            isForeground = channel.isForeground();
        }
		return isForeground;
	}

	public boolean isUseVox() {
        boolean isUseVox = false;
        if(channel != null) {
            isUseVox = channel.isUseVox();
        }
		return isUseVox;
	}

	public boolean isUseBluetooth() {
        boolean isUseBluetooth = false;
        if(channel != null) {
            isUseBluetooth = channel.isUseBluetooth();
        }
        return isUseBluetooth;
	}

	public int getLockMediaProfile() {
        int lockMediaProfile = 0;
        if(channel != null) {
            lockMediaProfile = channel.getLockMediaProfile();
        }
        return lockMediaProfile;
	}

    public int getPlayAmplification() {
        int playAmplification = 0;
        if(channel != null) {
        	playAmplification = channel.getPlayAmplification();
        }
        return playAmplification;
    }

	public PTTChannelEvent getEvent() {
        PTTChannelEvent event = null;
        if(channel != null) {
            event = channel.getEvent();
        }
		return event;
	}

	public int update(String name) {
        int result = 0;
        if(channel != null) {
            result = channel.updateChannel(name);
        }
		return result;
	}

	public int delete() {
        int result = 0;
        if(channel != null) {
            result = channel.deleteChannel();
        }
        return result;
	}

	/**
	 * join and leave return the SDK result, or 0 when no channel is wrapped.
	 */
	public int join() {
        int result = 0;
        if(channel != null) {
            result = channel.join();
        }
		return result;
	}

	public int leave() {
        DLog.log("ProPTTChannel", "## leave channel : "+channel);
        int result = 0;
        if(channel != null) {
            result = channel.leave();
        }
		return result;
	}

	public int acceptSubscribe(String userID, String userName) {
        int result = 0;
        try{
            if(channel != null) {
            result = channel.acceptSubscribe(userID, userName);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return result;
	}

	public int denySubscribe(String userID, String userName) {
        int result = 0;
        try{
            if(channel != null) {
                result = channel.denySubscribe(userID, userName);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
		return result;
	}

	public int unsubscribe() {
        int result = 0;
        try{
            if(channel != null) {
                result = channel.unsubscribe();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
		return result;
	}
	
	public int unsubscribe(String subscriptionNo) {
	    int result = 0;
        try{
            if(channel != null) {
                result = channel.unsubscribe(subscriptionNo);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return result;
	}

	/**
	 * The invited user becomes the 1:1 peer before the SDK call, so the lock checks and
	 * getChannelName use it even if the invite then fails or throws.
	 */
	public int invite(String userID) {
        int result = 0;
        try{
            if(channel != null) {
                otherUserID11 = userID;
                result = channel.invite(userID);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
		return result;
	}

	public int cancelInvite(String userID) {
        int result = 0;
        try{
            if(channel != null) {
                result = channel.cancelInvite(userID);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
		return result;
	}

	public int sendPublicMessage(String message) {
        int result = 0;
        try{
            repository.getMine();
        } catch(Exception e){
            e.printStackTrace();
        }
		return result;
	}

	public int sendPrivateMessage(String userID, String message) {
		int result = 0;
		if(channel != null) {
            result = channel.sendPrivateMessage(userID, message);
		}
		return result;
	}

    public int sendPubliceCustomMessage(byte[] message, int type) {
        int result = 0;
        if(channel != null) {
            result = channel.sendPubliceCustomMessage(message, type);
        }
        return result;
    }

    public int sendPrivateCustomMessage(String userID, byte[] message, int type) {
        int result = 0;
        if(channel != null) {
            result = channel.sendPrivateCustomMessage(userID, message, type);
        }
        return result;
    }

	public int callFunction() {
        int result = 0;
        try{
        	if(channel != null) {
            	DLog.log("ProPTTChannel", "callFunction : " + channel.getFunction());
            	result = channel.callFunction(channel.getFunction(), "");
        	}
        } catch(Exception e){
            e.printStackTrace();
        }
		return result;
	}

    /**
     * Calls the SDK function named "SOS" with an empty argument, whereas callFunction uses the
     * channel's own configured function name.
     */
    public int callSOSFunction() {
        int result = 0;
        try{
            if(channel != null) {
                result =  channel.callFunction("SOS", "");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike setEnablePlayAudio, the flag goes to the SDK without being inverted.
     */
    public int setEnableSendAudio(boolean enableSendAudio) {
    	int result = 0;
        if(channel != null) {
        	result = channel.setEnableSendAudio(enableSendAudio);
        }
        return result;
    }

    public int setEnablePlayVideo(boolean enablePlayVideo) {
    	int result = 0;
        if(channel != null) {
        	result = channel.setEnablePlayVideo(enablePlayVideo);
        }
        return result;
    }

    public int setEnableSendVideo(boolean enableSendVideo) {
    	int result = 0;
        if(channel != null) {
        	result = channel.setEnableSendVideo(enableSendVideo);
        }
        return result;
    }

    /**
     * Only stores the flag; setEnablePlayAudio is the other place that writes it.
     */
    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }

    public boolean isMute() {
        return isMute;
    }

    public boolean isForceLeave() {
        return isForceLeave;
    }

    public void setIsForceLeave(boolean isForceLeave) {
        this.isForceLeave = isForceLeave;
    }

    public OnTOTProcessEvent getTotEvent() {
        return totEvent;
    }

    public void setTotEvent(OnTOTProcessEvent totEvent) {
        this.totEvent = totEvent;
    }

    public OnLockProcessEvent getLockProcessEvent(){
        return lockProcessEvent;
    }

    public void setLockProcessEvent(OnLockProcessEvent lockProcessEvent){
        this.lockProcessEvent = lockProcessEvent;
    }

    public OnRequestLockTimeOutEvent getLockTimeOutEvent(){
        return lockTimeOutEvent;
    }

    public void setLockTimeOutEvent(OnRequestLockTimeOutEvent lockTimeOutEvent){
        this.lockTimeOutEvent = lockTimeOutEvent;
    }

    public OnRequestLockEvent getRequestLockEvent(){
        return requestLockEvent;
    }

    public void setRequestLockEvent(OnRequestLockEvent requestLockEvent){
        this.requestLockEvent = requestLockEvent;
    }

    public int getCurTOTVal() {
        return curTOTVal;
    }

    public void setCurTOTVal(int curTOTVal) {
        this.curTOTVal = curTOTVal;
    }

    public String getLastPTTFilePath() {
        return lastPTTFilePath;
    }

    public void setLastPTTFilePath(String lastPTTFilePath) {
        this.lastPTTFilePath = lastPTTFilePath;
    }

    public int getAudioLockSamplerate() {
        return audioLockSamplerate;
    }

    public void setAudioLockSamplerate(int audioLockSamplerate) {
        this.audioLockSamplerate = audioLockSamplerate;
    }

    public int getAudioLockSamplerate1() {
        return audioLockSamplerate1;
    }

    public void setAudioLockSamplerate1(int audioLockSamplerate1) {
        this.audioLockSamplerate1 = audioLockSamplerate1;
    }

    public int getLockType() {
        return lockType;
    }

    /**
     * Stores any value without range checking; the log line records the previous type and the
     * current lock state.
     */
    public void setLockType(int lockType) {
        DLog.log("ProPTTChannel", "setLockType current this.lockType : "+this.lockType + " lockType : "+lockType+" getLockState : "+ getLockState());

        this.lockType = lockType;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setIsMine(boolean mine) {
        this.isMine = mine;
    }

	/**
	 * Replaces any running pulse timer. The first pulse comes after 250 ms and then one every 250
	 * ms, about four a second, until stopLockProcessTimer.
	 */
	private void startLockProcessTimer(){
        try{
            if(lockProcessTimer != null) {
                stopLockProcessTimer();
            }
            lockProcessTimer = new Timer();

            lockProcessTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handleLockProcess();
                }
            }, 250, 250);

        } catch(Exception e){
            e.printStackTrace();
        }
	}

	private void stopLockProcessTimer(){
		if(lockProcessTimer != null) {
			lockProcessTimer.cancel();
            lockProcessTimer = null;
		}
	}

	/**
	 * Runs on the Timer thread with isReceived=false, so a listener that updates views must move
	 * the work to the main thread itself.
	 */
	private void handleLockProcess(){
		if(lockProcessEvent != null){
			lockProcessEvent.onLockProcess(this, false);
		}
	}

	/**
	 * One talk-time tick, run every second by totTimer. It decrements curTOTVal, counts delayLock
	 * down, drops the lock if the repository no longer holds this channel, reports the value, and
	 * on reaching zero restores the speaker, unlocks and stops ticking. Exceptions are printed and
	 * dropped, so the timer keeps running.
	 */
	private void handleTOT(){
		try {
            if(channel != null) {
                AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                audioMgr.getMode();
				setCurTOTVal(--curTOTVal);
                // delayLock only moves while positive; each new value is mirrored into delayTOTVal
                // so getDelayLockTOT follows it.
                if(delayLock > 0){
                    delayLock--;
                    setDelayLockTOT(delayLock);
                }

                // The channel was removed from the repository, so the local lock is treated as
                // over: the timers stop and the repository's lock-origin flags are cleared. The
                // rest of this tick still runs.
                ProPTTChannel savedChannel = repository.getChannels().get(channel.getChannelID());
                if(null == savedChannel) {
                    onChannelUnLocked();
                    repository.setLockedByMe(false);
                    repository.setLockedByWidget(false);
                    repository.setLockedByRemote(false);
                }

                if (getTotEvent() != null) {
                    getTotEvent().onProcess(channel.getChannelID(), curTOTVal);
                }
                if (curTOTVal <= 0 && curTOTVal <= 0) {
                    // An earphone-started lock that ends by talk-time expiry is flagged so callers
                    // can tell it apart from a manual release.
                    if (getLockType() == LOCK_TYPE_EARPHONE) {
                        isTOTUnlocked = true;
                    }

                    ProPTTClient client = ProPTTClient.getInstance(context);

                    // Speakerphone is turned back on only when the auto-off preference is on and
                    // the speaker was on when the lock started (saved in tryLock).
                    if(preferences.getOutputSpeakerAutoOffEnabled() && client.isSpeakerOnAtLockStarted()){
                        client.setSpeakerPhone(true);
                    }

					// Unlocks without checking the lock state, unlike unlockDelayed.
					channel.unlockNormalChannel();
                    if(!isRequestLockWhenLocking()){
                        setLockType(-1);
                    }

                    // Cancelling a java.util.Timer from inside its own task lets this run finish
                    // and stops further ticks; setting it to null lets the next onChannelLocked
                    // start a fresh timer.
                    if (totTimer != null) {
						totTimer.cancel();
                        totTimer = null;
					}
				}
			}
		} catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Called once the normal lock is granted. It starts the one-second talk-time ticker if it is
	 * not already running, cancels the 10-second request timeout, and restarts the 250 ms
	 * lock-process pulse.
	 */
	public void onChannelLocked() {
		try {
            DLog.log("ProPTTChannel","onChannelLocked ============> totTimer : "+ totTimer);
            if (totTimer == null) {
				totTimer = new Timer();
				totTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handleTOT();
					}
				}, 1000, 1000);
			}

			if(lockTimer != null) {
				lockTimer.cancel();
				lockTimer = null;
			}

            startLockProcessTimer();
		} catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * For a master lock, a ticker starts only when neither talk-time timer exists. Each second it
	 * copies curTOTVal into delayTOTVal and reports it without decrementing, so the reported value
	 * stays the same until another writer changes it.
	 */
	public void onChannelMasterLocked() {
		try {
            if (totMasterTimer == null && totTimer == null) {
                totMasterTimer = new Timer();
                totMasterTimer.schedule(new TimerTask() {
                	@Override
                    public void run() {
                        setDelayLockTOT(curTOTVal);

                        if (getTotEvent() != null) {
                            getTotEvent().onProcess(channel.getChannelID(), curTOTVal);
                        }
                    }
                }, 1000, 1000);
			}
		} catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Cancels the talk-time ticker, the request timeout, any delayed unlock and the pulse. It then
	 * sends one final onLockProcess with isReceived=true and stamps lastPTTUpdateDate with the
	 * current time.
	 */
	public void onChannelUnLocked() {
		try {
            if (totTimer != null) {
				totTimer.cancel();
                totTimer = null;
			}
			if(lockTimer != null) {
				lockTimer.cancel();
				lockTimer = null;
			}
            if (unlockDelayTimer != null) {
                unlockDelayTimer.cancel();
                unlockDelayTimer = null;
            }
            stopLockProcessTimer();
			if(lockProcessEvent != null) {
                lockProcessEvent.onLockProcess(this, true);
            }
			lastPTTUpdateDate = new Date();
		} catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Stops only the master ticker; the normal-lock timers are left as they are.
	 */
	public void onChannelMasterUnLocked() {
		if (totMasterTimer != null) {
			totMasterTimer.cancel();
            totMasterTimer = null;
		}
	}

	public int shareVideo(int durationSeconds) {
        int result = 0;
        if(channel != null) {
            result = channel.shareVideo(durationSeconds);
        }
		return result;
	}

	public int unshareVideo(int durationSeconds) {
        int result = 0;
        if(channel != null) {
            result = channel.unshareVideo(durationSeconds);
        }
		return result;
	}

    public int shareFile(int fileType, String fileID, long fileSize) {
        int result = 0;
        if(channel != null) {
            result = channel.shareFile(fileType, fileID, fileSize);
        }
        return result;
    }

    public int unshareFile(int fileType) {
        int result = 0;
        if(channel != null) {
            result = channel.unshareFile(fileType);
        }
        return result;
    }

    public SparseArray<Map> getSequenceMap() {
        return sequenceMap;
    }

    /**
     * chunkSize is the index of the last chunk, so a message has chunkSize+1 pieces. It returns
     * the joined bytes on the call that fills the last empty slot, and null on every other call,
     * including rejected input.
     */
    public byte[] combinePhotoSegement(String msgID, byte[] photoData, int currChunk, int chunkSize){
        try {
            // Rejects a negative chunkSize, Integer.MAX_VALUE (chunkSize+1 would overflow the list
            // size), and any currChunk outside 0..chunkSize. For example, chunkSize 3 accepts
            // currChunk 0 to 3.
            if (chunkSize < 0 || chunkSize == Integer.MAX_VALUE || currChunk < 0 || currChunk > chunkSize) {
                return null;
            }

            List<byte[]> photoDatas =photoMap.get(msgID);

            if (photoDatas == null){
                photoDatas = new ArrayList<>(chunkSize+1);

                // pre-fill so that a chunk can be inserted at any index
                for(int i=0; i <= chunkSize; i++){
                    photoDatas.add(null);
                }
                photoMap.put(msgID, photoDatas);
            } else if (photoDatas.size() != chunkSize + 1) {
                return null;
            }

            DLog.log("ProPTTChannel", "combinePhotoSeg photoDatasize : " + photoDatas.size());
            DLog.log("ProPTTChannel", "combinePhotoSegement msgID : "+msgID + " currChunk : "+currChunk + " chunkSize : "+ chunkSize + " photoData : "+ photoDatas);

            // Stores the chunk in its slot. If the slot already held data, the new bytes replace
            // it but the count stays the same, and null is returned.
            byte[] previousData = photoDatas.set(currChunk, photoData);
            if (previousData != null) {
                return null;
            }
            Integer count = photoReceivedCount.get(msgID);
            if (count == null) count = 0;
            photoReceivedCount.put(msgID, ++count);

            // The count equals chunkSize+1 only after every slot has been filled once. For
            // example, with chunkSize 2 and arrivals 2, 0, 1, the third call joins slots 0, 1 and
            // 2 in index order.
            if (count == (chunkSize+1)){
                byte[] totalPhoto = null;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                for(int i=0 ; i<photoDatas.size(); i++)
                {
                    byte[] bytes = photoDatas.get(i);
                    try {
                        // A null chunk makes write throw, and the throw is caught here, so that
                        // slot adds no bytes and the others are still joined.
                        outputStream.write(bytes);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                totalPhoto = outputStream.toByteArray();
                // Both entries are removed, so a later message that reuses this msgID starts with
                // empty slots.
                photoMap.remove(msgID);
                photoReceivedCount.remove(msgID);

                return totalPhoto;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears only the cached last-chat preview fields in memory.
     */
    public void deleteChatHistory() {
        try{
            lastChatUpdateContent = "";
            lastChatUpdateDate = null;
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void deleteChatHistoryExceptImage() {
    }

    /**
     * Returns the moment one second before the same clock time on the next day. For example,
     * 00:00:00 becomes 23:59:59 of that day and 10:30:00 becomes 10:29:59 of the next day. It
     * returns null if the calendar math throws, for example on a null date.
     */
    private Date getEndDate(Date date){
        try{
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.add(Calendar.SECOND, -1);
            Date lastDateOfTheMonth = calendar.getTime();
            return lastDateOfTheMonth;
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void updatePTTDB(String firstDate, String secondDate, int pttType) {
    }

    public void updateChatDB( String firstDate, String secondDate, int pttType) {
    }

    public void updatePhotoStateReset() {

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    public void readAllChatBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    public void readAlertChatBadge() {
    }

    public void readSOSChatBadge() {
    }

    public void deletePTTHistory() {
    }

    public void deletePTTHistoryDay(Date date) {
    }

    public void deleteChatDB(long ID) {
    }

    public void loadLatestChatRoomtInfo(){
        repository.getMine().getUserID();
    }

    /**
     * A failing getMine() is caught, so loadPTTBadgeCount still runs.
     */
    public void loadLatestPTTInfo() {
        try {
            repository.getMine().getUserID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadPTTBadgeCount();
    }

    public void loadPTTBadgeCount() {
	}

    public void loadChatBadgeCount() {
	}

    public int loadPTTCount(){
        return 0;
    }

    public Cursor loadPTTCursorOneDay(Date lastDate) {
        return null;
    }

    public void markAllPTT() {
    }

    public void markAllPTTOneDay(Date lastDate) {
    }

    public Cursor loadLatestChatDB(int paging) {
        repository.getMine().getUserID();

        return null;
    }

    public Cursor loadImageCursor() {
        return null;
    }


    public Cursor loadCursorForChannel() {
        return null;
    }

    public String getLastChatUpdateDateToString() {
        return "";
    }

    public Date getLastChatUpdateDate() {
        return lastChatUpdateDate;
    }

    public String getLastPTTUpdateDateToString(){
        return "";
    }

    public String getNotiLastPTTUpdateDateToString(){
        return "";
    }

    /**
     * Formats lastPTTUpdateDate as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone, or
     * returns "" while it is null.
     */
    public String getLastPTTUpdateDateToStringOnMap(){
        String lastPTTUpdateDateToString = "";
        try {
            if (lastPTTUpdateDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                lastPTTUpdateDateToString = sdf.format(lastPTTUpdateDate);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return lastPTTUpdateDateToString;
    }

    public String getLastPTTUpdateContent() {
        return lastPTTUpdateContent;
    }

    public Date getLastPTTUpdateDate(){
        return lastPTTUpdateDate;
    }

	public void setLastPTTUpdateDate(Date lastPTTUpdateDate) {
        this.lastPTTUpdateDate = lastPTTUpdateDate;
	}

	public void setLastPTTUpdateDateOnMap(Date lastPTTUpdateDateOnMap) {
		this.lastPTTUpdateDateOnMap = lastPTTUpdateDateOnMap;
	}

    public void setLastPTTUpdateContent(String lastPTTUpdateContent) {
        this.lastPTTUpdateContent = lastPTTUpdateContent;
    }

    public void setLastChatUpdateDate(Date lastChatUpdateDate) {
        this.lastChatUpdateDate = lastChatUpdateDate;
    }

    public String getLastChatUpdateContent() {
        return lastChatUpdateContent;
    }

    public void setLastChatUpdateContent(String lastChatUpdateContent) {
        this.lastChatUpdateContent = lastChatUpdateContent;
    }


    /**
     * Returns the first user ID that is not the local user. If there is none, it returns the first
     * inviting ID without a self check, and "" when both are empty.
     */
    public String getOtherUserID() {
        String myUserID = repository.getMine().getUserID();

        for(String userID: users.keySet()) {
            if(!userID.equals(myUserID)) {
                return userID;
            }
        }

        for(String userID: invitingUsers) {
            return userID;
        }

        return "";
    }

    public String getOtherUserID11() {
        return otherUserID11;
    }

    public void setOtherUserID11(String otherUserID11) {
        this.otherUserID11 = otherUserID11;
    }

    public int getChannelType() {
        int type = CHANNEL_TYPE_NONE;

        String channelType = getType();

        if (channelType.equals("1")) type = CHANNEL_TYPE_1_1;
        else if (channelType.equals("S")) type = CHANNEL_TYPE_SYSTEM;
        else if (channelType.equals("F")) type = CHANNEL_TYPE_FREE;
        else if (channelType.equals("P")) type = CHANNEL_TYPE_PAID;
        else if (channelType.equals("C")) type = CHANNEL_TYPE_COMPANY;
        else if (channelType.equals("G")) type = CHANNEL_TYPE_GROUP;

        return type;
    }

    /**
     * Inverse of getChannelType; CHANNEL_TYPE_NONE and unknown values give "".
     */
    private String getChannelTypeToString(int channelType) {
        String type = "";

        switch(channelType) {
            case CHANNEL_TYPE_SYSTEM:
                type = "S";
                break;
            case CHANNEL_TYPE_FREE:
                type = "F";
                break;
            case CHANNEL_TYPE_PAID:
                type = "P";
                break;
            case CHANNEL_TYPE_COMPANY:
                type = "C";
                break;
            case CHANNEL_TYPE_GROUP:
                type = "G";
                break;
            case CHANNEL_TYPE_1_1:
                type = "1";
                break;
            default:
                break;
        }

        return type;
    }

    public static List<Integer> getAlreadyHaveChatHistoryChannelID(Context mContext) {
        return new ArrayList<>();
	}

	public static List<Integer> getAlreadyHavePTTHistoryChannelID(Context mContext) {
        return new ArrayList<>();

	}

    public void lengthChatDB(){
        repository.getProvisionServerURI();
        repository.getMine().getUserID();
    }

    public List<Date> getExistPTTDateList() {
        return null;
    }

    /**
     * Looks up the last locker in the repository's user map and returns early when that user's
     * level number is below the local user's. A locker ID missing from the map throws inside the
     * try and is caught.
     */
    public void emergencyLock(ProPTTChannel channel) {
        try {
            if (repository.getLastLockerInfo() != null) {

                String lastLockerID = repository.getLastLockerInfo().lastLockerID;
                if (!lastLockerID.equals("")) {
                    PTTUserInfo operator = repository.getUserMap().get(lastLockerID);

                    if (operator.getUserLevelNo() < repository.getMine().getUserLevelNo()) {
                        return;
                    }

                    operator.getUserLevelNo();
                    repository.getMine().getUserLevelNo();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public boolean isEmergencyLockDelay(){
        return emergencyLockDelay;
    }

    public int getDelayLockTOT() {
        return delayTOTVal;
    }

    public void setDelayLockTOT(int delayTOT) {
        this.delayTOTVal = delayTOT;
    }

    /**
     * Unlike most wrappers here, this calls the channel without a null check, so it needs an
     * instance built with a PTTChannel.
     */
    public void setEnableInternalLock(boolean internalLock) {

        channel.setEnableInternalLock(internalLock);
    }

    public void isEnableInternalLock() {
        channel.isEnableInternalLock();
    }

    /**
     * Deletes every plain file under path and recurses into non-empty subdirectories.
     * Subdirectories that are already empty are deleted, but the path directory itself and
     * subdirectories emptied by the recursion stay. For example, path/day1/a gives a deleted and
     * day1 kept.
     */
    private void deletePTTFiles(String path){
        try {
            File channelDirectory = new File(path);
            if(channelDirectory.exists() && channelDirectory.isDirectory()) {

                File[] dayFiles = channelDirectory.listFiles();

                for (File dayFile : dayFiles) {
                    if(dayFile.isDirectory()) {
                        if(dayFile.listFiles() == null || dayFile.listFiles().length == 0) {
                            dayFile.delete();
                        } else {
                            deletePTTFiles(dayFile.getAbsolutePath());
                        }
                    }else {
                        dayFile.delete();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Calls the channel without a null check, so it needs a wrapped PTTChannel.
     */
    public void getLocations(String nickName){
        channel.getLocations(nickName);
        DLog.log("ProPTTChannel", "getLocations channelID : "+channel.getChannelID());
    }

    // Shows a toast that the microphone is in use by another app
    @SuppressLint("HandlerLeak")
    public Handler micHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Bound to the main looper, so the Toast is shown on the UI thread whichever thread
            // called checkMic; the message contents are ignored.
            Toast.makeText(context, R.string.UsingMicMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Every call queues another what=0 message 2 seconds ahead, so repeated mic failures show
     * repeated toasts.
     */
    private void checkMic() {
        micHandler.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * Probes the microphone by opening a 44100 Hz mono recorder with a 44100-byte buffer and
     * starting it. It returns false if the recorder does not initialize, was not stopped before
     * starting, or does not reach the recording state. The finally block releases the recorder on
     * every path, including the early return.
     */
    private boolean validateMicAvailability() {
        Boolean available = true;
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            // A recorder that is not in the stopped state before startRecording marks the mic
            // unavailable, but the start test below still runs.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;

            }

            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                available = false;

            }

            recorder.stop();
        } finally {
            recorder.release();
            recorder = null;
        }

        return available;
    }

    public long getLastPTTID() {
        return 0;
    }

    /**
     * Receives the channel ID and the talk time left once per tick, from the normal-lock and
     * master-lock tickers.
     */
    public interface OnTOTProcessEvent {

        public void onProcess(int channelID, int curTOTVal);
    }

    /**
     * Receives isReceived=false on each 250 ms pulse while locked, and true once from
     * onChannelUnLocked.
     */
    public interface OnLockProcessEvent {

        public void onLockProcess(ProPTTChannel channel, boolean isReceived);
    }

    /**
     * Fired from the lockTimer thread when a normal lock request gets no onChannelLocked within 10
     * seconds.
     */
    public interface OnRequestLockTimeOutEvent {

        public void onRequestLockTimeout(int channelID);
    }

    /**
     * isReceived is false when a lock request is made or queued, and true when a queued request is
     * withdrawn while the lock state is 4.
     */
    public interface OnRequestLockEvent {

        public void onRequestLock(ProPTTChannel propttChannel, boolean isReceived);
    }

    public int sendPhoto(Bitmap bmp, long uploadImageDate, String photoUserId, OnSendPhotoEvent event) {
        return 0;
    }

    /**
     * Callbacks come in two groups: one taking an int error code or channel ID, the other a user
     * ID.
     */
    public interface OnSendPhotoEvent {

        public void onSendPhotoFinished(int errorType);

        public void onSendPhotoFailed(int errorType);

        public void onSendPhotoStarted(int channelID);

        public void onSendPhotoFinished(String userId);

        public void onSendPhotoFailed(String userId);

        public void onSendPhotoStarted(String userId);
    }

}
