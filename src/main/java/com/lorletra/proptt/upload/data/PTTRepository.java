/*
 * Keeps the app's shared runtime state in one lazily created singleton: channel slots and the
 * foreground channel, lock, recording and upload flags, notification fields, user and content
 * maps, and two bitmap caches. Most members are plain in-memory fields behind getters and setters,
 * and several getters hand out the live collections themselves. A smaller group of settings is
 * written through to the private SharedPreferences file "ProPTTPref" with synchronous commits:
 * first-start and store flags, login and network options, and the chosen lock, SOS and alert
 * sounds. Slot assignments are mirrored into PTTPreferences, and media profile changes are pushed
 * to each slot channel. getInstance(Context) must run before the no-argument getInstance() returns
 * anything but null.
 */
package com.lorletra.proptt.upload.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.support.v4.media.MediaBrowserCompat;
import android.util.LruCache;
import android.util.SparseArray;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.PTTPlayer;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.ui.RootActivity;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.api.VideoChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One instance is shared by every caller. Getters return the stored fields and collections rather
 * than copies, so a change made through one reference is seen through all others, and clear()
 * resets only part of this state.
 */
public class PTTRepository {
    /**
     * Log tag passed to DLog by setForegroundChannel and setLockMediaProfile.
     */
    private final String TAG = "PTTRepository";
    /**
     * Holds the same file name that every load and save helper below passes as a literal, so
     * renaming the file in one place but not the others would split settings across two preference
     * files.
     */
    private final String SHARED_PREF = "ProPTTPref";

    /**
     * PEM-encoded certificate text kept as one string with embedded newlines between the base64
     * lines; being public static and not final, any code can replace it at runtime.
     */
    public static String ROOT_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIDhzCCAm8CCQDrL3ZM0widljANBgkqhkiG9w0BAQsFADCBhzELMAkGA1UEBhMC\n" +
            "S1IxDjAMBgNVBAgMBVNlb3VsMQ4wDAYDVQQHDAVTZW91bDESMBAGA1UECgwJSU1Q\n" +
            "VFQgSW5jMQ4wDAYDVQQLDAVTYWxlczEXMBUGA1UEAwwOUHJvUFRUMiBSb290Q0Ex\n" +
            "GzAZBgkqhkiG9w0BCQEWDGNzQGltcHR0LmNvbTAgFw0yMDA4MTMwNDM3MzRaGA8y\n" +
            "MTIwMDcyMDA0MzczNFowgYAxCzAJBgNVBAYTAktSMQ4wDAYDVQQIDAVTZW91bDEO\n" +
            "MAwGA1UEBwwFU2VvdWwxEjAQBgNVBAoMCUlNUFRUIEluYzEOMAwGA1UECwwFU2Fs\n" +
            "ZXMxEDAOBgNVBAMMB1Byb1BUVDIxGzAZBgkqhkiG9w0BCQEWDGNzQGltcHR0LmNv\n" +
            "bTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALK5J6xauxSf1gFw4MmV\n" +
            "eT1Nbt8JphzrC1SR+fLUiqjP4Y73jhwK6w+F3OjzeOPe+ADdcXn9r1Wv4tgpjbQq\n" +
            "wS9RwpaKSmT7TzDfBa8w7p7ST69EQyqTrJwc2Ad/tB9NnNb26GSfD7jCwvR+J9J8\n" +
            "le9q6MhCutY0NQgXzJIgJhuzfJrx5ODzQskxU3IgRAHzKUXm8GJBkmaRteWHsiIt\n" +
            "+Kc8uHwQ3pcdR9q2cbhQUbFmICmXpzQleXKHtdiJ2Gma2b2SyWGm2qYgnhV1XJW1\n" +
            "AIdlnCulna32pzgrb1Yluo8jeXd8ZZVlWIIVOE7aV8DYgM4RSD1G1E+ZenN5dHdl\n" +
            "QDkCAwEAATANBgkqhkiG9w0BAQsFAAOCAQEAJRyh1O8IoJ1EV27Lxznp8Gwukkz1\n" +
            "mViZsUn/iArjGHF1ELcIzLYd9UKUMMhPkZ1nAOsAtJh0qVhUxsrhUfuS55/Selsf\n" +
            "lVfneV6JuW09jPyDuMgrET7MHhOiuDnJGRjvV8HWydpll7eeBkPIZsvnh+YLBMjx\n" +
            "l0n12cqLN7n+AxMzoMAutDMqZl/uHW6FDQt0H4NKQxtnV9h2cJgUDu+dvWX8mBrA\n" +
            "MD+Ii11QnppaTWN1KYokrpr9gYQbaVR5TSOnbgqqJUjaaOS6D70V8lsRP1Ki9XiY\n" +
            "iNTCwFHWEh9CpPOxHVw5ycH++IcbORrQypRzZDVHOiWfUNByvJVYqvH01A==\n" +
            "-----END CERTIFICATE-----";

    /**
     * Assigned only by getInstance(Context) on its first call and never reset in this class, so
     * the first context passed is the one kept for the life of the process.
     */
    private static PTTRepository instance;
    /**
     * Used for SharedPreferences access, string and raw resources, the package name inside sound
     * URIs, the ActivityManager lookup and creating the PTTPlayer.
     */
    private Context context;
    private PTTPreferences preference;

    /**
     * Set through setClient; isBluetoothHeadsetOn does not read this field but asks
     * ProPTTClient.getInstance(context) each time.
     */
    private ProPTTClient client;
    private RootActivity mainAcivity;
    /**
     * The foreground flag starts false and the screen flag true; only their setters change them.
     */
    private boolean isAppForeground = false;
    private boolean isScreenOn = true;
    private boolean isHeadsetPlugged;
    private boolean isTicker;
    private Activity visibleActivity;
    private int batteryPercent;
    /**
     * Starts true, so isNetwork reports a connection until setNetwork(false) is called.
     */
    private boolean isNetwork = true;
    private float maxNetworkData;
    private int locationInterval;
    private boolean isFullWidget = false;
    private boolean isActiveNFC = false;
    /**
     * Held only for retrieval through their getters and setters; this class neither registers nor
     * calls them.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager.NetworkCallback networkDefaultCallback;

    /**
     * Starts as an empty HashSet, but setConnectedBluetoothDevices replaces the reference, so a
     * set obtained earlier from the getter is then no longer the one stored here.
     */
    private Set<BluetoothDevice> connectedBluetoothDevices = new HashSet<>();

    /**
     * Preference key names; the public ones let other classes read and write the same entries
     * through loadString, saveString and the other public helpers.
     */
    public static final String KEY_USERID = "KEY_USERID";
    public static final String KEY_USER_PASSWORD = "KEY_USER_PASSWORD";
    public static final String KEY_USER_PLAIN_PASSWORD = "KEY_USER_PLAIN_PASSWORD";
    public static final String KEY_USER_LANUAGE = "KEY_USER_LANUAGE";
    public static final String KEY_DIRECT_INPUT_SERVER_ADDRESS = "KEY_DIRECT_INPUT_SERVER_ADDRESS";
    /**
     * Read and written through loadBool and saveBool by isAppFirstStart, setAppFirstStart,
     * isStoreVersion and setStoreVersion.
     */
    private static final String KEY_APP_FIRST_START = "KEY_APP_FIRST_START";
    private static final String KEY_STORE_VERSION = "KEY_STORE_VERSION";

    /**
     * Each isUse getter reads its key afresh on every call, with default false except KEY_USE_SSL
     * whose default is true; none of these options is cached in a field.
     */
    private static final String KEY_USE_DEVICE_LOGIN = "KEY_USE_DEVICE_LOGIN";
    private static final String KEY_USE_PHONE_NUMBER = "KEY_USE_PHONE_NUMBER";
    private static final String KEY_USE_SSAID = "KEY_USE_SSAID";
    private static final String KEY_USE_IMEI = "KEY_USE_IMEI";
    private static final String KEY_USE_SSL = "KEY_USE_SSL";
    private static final String KEY_USE_ONLY_MOBILE_NETWORK = "KEY_USE_ONLY_MOBILE_NETWORK";


    /**
     * Keys under which the sound setters save the custom file path chosen for each sound.
     */
    public static final String KEY_RECEIVE_LOCK_SOUND_CUSTOM_PATH = "KEY_RECEIVE_LOCK_SOUND_CUSTOM_PATH";
    public static final String KEY_END_LOCK_SOUND_CUSTOM_PATH = "KEY_END_LOCK_SOUND_CUSTOM_PATH";
    public static final String KEY_SOS_SEND_SOUND_CUSTOM_PATH = "KEY_SOS_SEND_SOUND_CUSTOM_PATH";
    public static final String KEY_SOS_SOUND_CUSTOM_PATH = "KEY_SOS_SOUND_CUSTOM_PATH";
    public static final String KEY_ALERT_SOUND_CUSTOM_PATH = "KEY_ALERT_SOUND_CUSTOM_PATH";

    /**
     * Keys for the display file name saved alongside each custom path.
     */
    public static final String KEY_RECEIVE_LOCK_SOUND_CUSTOM_FILE_NAME = "KEY_RECEIVE_LOCK_SOUND_CUSTOM_FILE_NAME";
    public static final String KEY_END_LOCK_SOUND_CUSTOM_FILE_NAME = "KEY_END_LOCK_SOUND_CUSTOM_FILE_NAME";
    public static final String KEY_SOS_SEND_SOUND_CUSTOM_FILE_NAME = "KEY_SOS_SEND_SOUND_CUSTOM_FILE_NAME";
    public static final String KEY_SOS_SOUND_CUSTOM_FILE_NAME = "KEY_SOS_SOUND_CUSTOM_FILE_NAME";
    public static final String KEY_ALERT_SOUND_CUSTOM_FILE_NAME = "KEY_ALERT_SOUND_CUSTOM_FILE_NAME";

    public static final String KEY_BLUETOOTH = "KEY_BLUETOOTH";
    public static final String KEY_SPEAKER = "KEY_SPEAKER";
    public static final String KEY_SERVER_SETTING_AUTO = "KEY_SERVER_SETTING_AUTO";

    /**
     * The setters persist these values with ordinal(), so declaration order is part of the stored
     * format: inserting or reordering a constant changes which sound an already saved integer
     * refers to.
     */
    public enum LockSoundType {DefaultSend, DefaultReceive, BreakSuddenly, BreakSuddenlyLow,
        CopyThat, CopyThatLow, GentleSignal, GentleSignalLow, OffRoadRadio, OffRoadRadioLow,
        PoliceOnPatrol, PoliceOnPatrolLow, RingCheck, RingCheckLow,
        RogerThat, RogerThatLow, DefaultEnd, EndSignal, EndSignalLow,
        HighBeep, HighBeepLow, MidBeep, MidBeepLow, DefaultSendCustom,
        DefaultReceiveCustom, DefaultEndCustom}

    /**
     * Repeats the lock sound names with SOS and alert entries added, so the same name has a
     * different ordinal here: DefaultSend is 0 in LockSoundType but 2 in this enum, and integers
     * saved for one enum cannot be read back as the other.
     */
    public enum SOSAndAlertSoundType {DefaultSOS, DefaultAlert, DefaultSend, DefaultReceive,
        BreakSuddenly, BreakSuddenlyLow, CopyThat, CopyThatLow,
        GentleSignal, GentleSignalLow, OffRoadRadio, OffRoadRadioLow,
        PoliceOnPatrol, PoliceOnPatrolLow, RingCheck, RingCheckLow,
        RogerThat, RogerThatLow, DefaultEnd, EndSignal, EndSignalLow,
        HighBeep, HighBeepLow, MidBeep, MidBeepLow, DefaultSendCustom,
        DefaultReceiveCustom, DefaultEndCustom,
        DefaultSOSSendCustom, DefaultSOSCustom, DefaultAlertCustom}


    /**
     * In-memory selections start at these defaults; the constructor does not read the saved
     * ordinals, so after a restart they hold these values until a setter runs.
     */
    private SOSAndAlertSoundType sosSendSound = SOSAndAlertSoundType.DefaultSOS;
    private String sosSendSoundCustomPath = "";

    private SOSAndAlertSoundType sosSound = SOSAndAlertSoundType.DefaultSOS;
    private String sosSoundCustomPath = "";

    private SOSAndAlertSoundType alertSound = SOSAndAlertSoundType.DefaultAlert;
    private String alertSoundCustomPath = "";


    /**
     * Keys for the saved ordinals of the SOS send, SOS and alert sound choices.
     */
    public static final String KEY_SOS_SOUND = "KEY_SOS_SOUND";
    public static final String KEY_SOS_SEND_SOUND = "KEY_SOS_SEND_SOUND";
    public static final String KEY_ALERT_SOUND = "KEY_ALERT_SOUND";

    /**
     * File names returned as labels for custom sounds by getLockSoundString and
     * getSOSAndAlertString; each stays empty until the matching setter stores one.
     */
    private String sendLockSoundCustomFileName = "";
    private String receiveLockSoundCustomFileName = "";
    private String endLockSoundCustomFileName = "";
    private String sosSendSoundCustomFileName = "";
    private String sosSoundCustomFileName = "";
    private String alertSoundCustomFileName = "";

    /**
     * Kept as a String rather than a number and starts empty.
     */
    private String passwordWrongCount = "";

    private MediaBrowserCompat mediaBrowser;

    /**
     * Set through setProvisionResult, which also derives isEnforcedPreset from it; getUserType
     * checks it for an ExpireTime key.
     */
    private JSONObject provisionResult;
    /**
     * Default returned by getProvisionServerURI until setProvisionServerURI replaces it; the copy
     * stored in PTTPreferences is not read back here.
     */
    private String provisionServerURI = "http://provisioning.example:8088";


    /**
     * Created with the instance, so getMine returns an object rather than null from the start.
     */
    private MyInfo mine = new MyInfo();

    /**
     * Channels keyed by slot number; addSlotChannel sets each channel's own slot type to its key,
     * and getNormalSlotChannels treats keys 0 to 2 as the normal slots.
     */
    private SparseArray<ProPTTChannel> slotChannels = new SparseArray<>();
    /**
     * setForegroundChannel also records each non-null value in one of the two fields below, split
     * by channel type.
     */
    private ProPTTChannel foregroundChannel;
    private ProPTTChannel lastForegroundChannel;
    private ProPTTChannel lastForegroundOneToOneChannel;
    private VideoChannel announceVideoChannel;
    private ProPTTChannel lastLockChannel;

    /**
     * Stored and returned as given; this class applies no range check.
     */
    private int currentLockIndex = 0;

    /**
     * Last locker details per channel, keyed by the channel object; clear() does not empty this
     * map.
     */
    private Map<ProPTTChannel, LastLockerInfo> lastChannelLockerInfo = new HashMap<>();

    /**
     * This map and the three below are emptied by clear(), and those with getters hand out the
     * live map.
     */
    private Map<String, PTTUserInfo> userMap = new HashMap<>();

    private Map<String, PTTUserInfo> organizeUserMap = new HashMap<>();

    private Map<String, String> otaCustomContent = new HashMap<>();

    private Map<String, String> deviceCustomContent = new HashMap<>();

    /**
     * Starts at the same value setLockMediaProfile assigns for QUALITY_HIGH, so before that method
     * runs the getter reports the high-quality profile.
     */
    private int lockMediaProfile = 131089;
    private boolean useLocation = true;
    private boolean useVideo = false;

    private int lastLockIndex = 0;

    private String lockSetup = "";

    private boolean isChangeSlot;
    private boolean isChangeRemoteSpeaker = false;
    private boolean IsHardwareAccelerated;
    private boolean IsAutoRecording;
    private boolean foreGroundLocking = false;

    private LastLockerInfo lastLockerInfo = null;
    /**
     * Written both by setProvisionResult from its EnforcedPreset entry and directly by
     * setUseEnforcedPreset; whichever runs last decides the value.
     */
    private boolean isEnforcedPreset;
    private boolean isStopService = false;
    private boolean isMediaButtonRequestWhenAppForeground = false;

    /**
     * Send, receive and end lock sounds default to their Default constants with empty custom
     * paths.
     */
    private LockSoundType sendLockSound = LockSoundType.DefaultSend;
    private String sendLockSoundCustomPath = "";
    private LockSoundType receiveLockSound = LockSoundType.DefaultReceive;

    public static final String KEY_SEND_LOCK_SOUND = "KEY_SEND_LOCK_SOUND";
    public static final String KEY_SEND_LOCK_SOUND_CUSTOM_PATH = "KEY_SEND_LOCK_SOUND_CUSTOM_PATH";
    public static final String KEY_SEND_LOCK_SOUND_CUSTOM_FILE_NAME = "KEY_SEND_LOCK_SOUND_CUSTOM_FILE_NAME";

    public static final String KEY_RECEIVE_LOCK_SOUND = "KEY_RECEIVE_LOCK_SOUND";
    /**
     * Has a getter but no setter in this class, so it always reads BreakSuddenly.
     */
    private LockSoundType failLockSound = LockSoundType.BreakSuddenly;
    public static final String KEY_END_LOCK_SOUND = "KEY_END_LOCK_SOUND";

    private String receiveLockSoundCustomPath = "";

    private LockSoundType endLockSound = LockSoundType.DefaultEnd;
    private String endLockSoundCustomPath = "";

    /**
     * Returned live by getLockedChannels, so callers add and remove channel numbers directly on
     * this set.
     */
    private Set<Integer> lockedChannels = new HashSet<>();


    /**
     * Paths and date strings for the current audio, video and picture captures, all starting
     * empty.
     */
    private String audioFilePath = "";
    private String videoFilePath = "";
    private String pictureFilePath = "";

    private String createAudioDate = "";
    private String startAudioDate = "";

    private String createVideoDate = "";
    private String startVideoDate = "";

    private String createPictureDate = "";
    private int uploadType = 0;
    /**
     * 1024 * 1024 * 300 is evaluated in int as 314572800, which fits without overflow before
     * widening to long.
     */
    private long MAX_IMAGE_CACHE_SIZE = 1024 * 1024 * 300;

    /**
     * recordType starts at -1 while the status and upload counters start at 0.
     */
    private int recordType = -1;
    private int uploadStatus = 0;
    private int audioUploadIndex = 0;
    private int videoUploadIndex = 0;
    private String lastUploadPath;
    /**
     * Upload progress tables keyed by int and returned live by getPercent, getSpeed, getStatus and
     * getErrorMessage; clear() does not empty them, though it does clear notUploadInfos.
     */
    private SparseArray<Integer> percentArray = new SparseArray<>();
    private SparseArray<Long> speedArray = new SparseArray<>();
    private SparseArray<Integer> statusArray = new SparseArray<>();
    private SparseArray<String> errorMessageArray = new SparseArray<>();
    private ArrayList<String> watingUploadFileArray = new ArrayList<>();
    private ArrayList<NotUploadInfo> notUploadInfos = new ArrayList<>();
    private boolean shouldChatMessageToRead = false;

    private boolean isLockedByMe = false;
    private boolean isLockedBySomeOne = false;
    private boolean isLockedByWidget = false;
    private boolean isLockedByRemote = false;
    private boolean isBPConnected = false;
    private boolean usePreRecording = false;
    private boolean isVideoRecording = false;
    private boolean isVideoSharing = false;
    private boolean isAudioRecording = false;
    private boolean isPauseAudioRecording = false;
    private boolean isPauseVideoRecording = false;
    private boolean isTakePicturing = false;
    private boolean isUnavailableService = false;
    private boolean isUseSOSKey = true;
    private boolean isStartForegroundService = false;
    /**
     * Both start at -1 until their setters store a recording result or a latency.
     */
    private int recordingResult = -1;
    private long lastLatency = -1;
    private boolean isCalling = false;
    private boolean isFirstSpeaker = true;
    private boolean isSendSpeakerEnd = false;
    private boolean isEarPhoneMode = false;
    private boolean isEnableVideoSharing = false;
    private boolean isEnableMultiVideoSharing = false;
    private boolean isEnablePush = true;
    private boolean isEnableLocationDevice = false;
    private boolean isEnableH265 = false;
    private boolean isAppFirstStart = true;
    private boolean isStoreVersion = false;
    private boolean isCaptchaRequired = false;
    private boolean isOnlineRequired = false;
    private boolean isCancelUpload = false;
    private boolean isPauseUpload = false;
    private boolean isDelayUpload = false;

    private boolean isOffLine = false;
    private boolean isMaxDuration = false;

    /**
     * Starts at 90 until setOrientation changes it.
     */
    private int orientation = 90;
    private int notiID;
    private String notiTitle;
    private String notiContent;
    private int notiBadge;
    private int notiFlag;
    private boolean isLongPress = false;
    private String notiChannelID;
    private PendingIntent notiPendingIntent;
    private PTTNotificationManager.NotificationIDCommand notiCommand = null;
    private int notiLastPTTState = 0;
    private int mediaState = 0;

    private String lastVideoDescription = "";
    private MediaRecorder mediaRecorder;
    private Camera videoRecordingCamera;
    private int myDBID;

    /**
     * All three channel arrays are emptied by clear(), while slotChannels is kept separately and
     * is not.
     */
    private SparseArray<ProPTTChannel> channels = new SparseArray<>();
    private SparseArray<ProPTTChannel> normalChannels = new SparseArray<>();
    private SparseArray<ProPTTChannel> joinedChannels = new SparseArray<>();

    /**
     * Defaults match what clear() restores: empty text and type -1.
     */
    private String lastStateText = "";
    private int lastStateType = -1;

    /**
     * Paths of saved talks, newest at index 0 because addLatestPTTHistory inserts at the front.
     */
    private List<String> latestPTTHistory = new ArrayList<>();
    /**
     * Created in the constructor; playLatestPTTHistory recreates it if the field has become null.
     */
    private PTTPlayer latestPTTPlayer;

    /**
     * Starts at the value setVideoShareQuality assigns for QUALITY_HIGH.
     */
    private int videoShareQuality = 1;

    private boolean isVideoViewShown = false;

    /**
     * Two bitmap LRU caches built in the constructor with different size limits; both measure
     * entries in kilobytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private LruCache<String, Bitmap> mMemoryCache2;

    /**
     * Creates the instance on the first call only; later calls return the same object and ignore
     * their argument, so a different context passed later has no effect.
     */
    public static PTTRepository getInstance(Context context) {
        if (instance == null) instance = new PTTRepository(context);
        return instance;
    }

    /**
     * Private, so the instance can only come from getInstance(Context); it sets up both caches,
     * the player and the PTTPreferences handle.
     */
    private PTTRepository(Context context) {
        this.context = context;

        // Runtime.maxMemory() is in bytes, so dividing by 1024 gives the heap limit in kilobytes;
        // a 256 MB limit gives 262144.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // getMemoryClass() reports the per-app memory class in megabytes.
        final int maxMemory2 =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // One eighth of the heap in kilobytes, for example 262144 / 8 = 32768, which LruCache
        // compares against the summed sizeOf values.
        final int cacheSize = maxMemory / 8;
        // Evaluated in int with the multiplications first: a memory class of 256 gives 1024 * 1024
        // * 256 / 8 = 33554432, while a class of 2048 or more would overflow int before the
        // division.
        final int cacheSize2 = 1024 * 1024 * maxMemory2 / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size in kilobytes, so a 1000 x 1000 ARGB_8888 bitmap of 4000000 bytes
                // counts as 3906 toward the limit.
                return bitmap.getByteCount() / 1024;
            }
        };

        mMemoryCache2 = new LruCache<String, Bitmap>(cacheSize2) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Same kilobyte measure as the first cache, so both limits are compared against
                // identical entry sizes.
                return bitmap.getByteCount() / 1024;
            }
        };

        // The player and the preferences handle are created after the caches; later methods use
        // preference without a null check.
        latestPTTPlayer = new PTTPlayer(context);
        preference = PTTPreferences.getInstance(context);
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static PTTRepository getInstance() {
        return instance;
    }

    public ProPTTClient getClient() {
        return client;
    }

    public void setClient(ProPTTClient client) {
        this.client = client;
    }

    public MyInfo getMine() {
        return mine;
    }

    /**
     * Assigns channel to slot, first releasing a different channel already there: a type "S"
     * channel is unsubscribed, and any other type except "1" is left only if connected. If the
     * incoming channel already held another slot, that slot is marked empty in PTTPreferences and
     * removed, so moving a channel from slot 2 to slot 0 empties slot 2 before slot 0 is saved and
     * filled. The new slot's status is then persisted and the channel's slot type set to match its
     * key.
     */
    public void addSlotChannel(int slot, ProPTTChannel channel) {
        ProPTTChannel promoteCh = slotChannels.get(slot);
        // Channels are compared by ID, so re-adding the same channel to its own slot skips the
        // release step.
        if (promoteCh != null && channel.getChannelID() != promoteCh.getChannelID()) {
            if (promoteCh.getType().equals("S")) {
                promoteCh.unsubscribe();
            } else if (!(promoteCh.getType().equals("1")) && promoteCh.isConnected()) {
                promoteCh.leave();
            }
            promoteCh.setSlotType(-1);
            slotChannels.remove(promoteCh.getSlotType());
        }

        // A slot type of -1 means the channel holds no slot; otherwise its old slot is cleared.
        // Re-adding a channel to its current slot also passes here, marking that slot empty and
        // then saving it again below.
        if (channel.getSlotType() != -1) {
            preference.setEmptySlotStatus(channel.getSlotType());
            slotChannels.remove(channel.getSlotType());
        }

        INIRepository iniRepository = INIRepository.getInstance(context);

        // INI values are compared as trimmed strings and a null value counts as no match; either a
        // non-screen device or a non-touchable device takes this branch.
        if((iniRepository.isNonScreenDevice() != null && iniRepository.isNonScreenDevice().trim().equals("true"))||
                (iniRepository.isTouchableDevice() != null && iniRepository.isTouchableDevice().trim().equals("false"))) {
            // On such devices the slot is saved with fixed flags (true, true, false, true) instead
            // of the channel's live connected and required-join state.
            preference.saveSlotStatus(slot, channel.getChannelID(), true, true, false, true);
        }
        else {
            // Otherwise the channel's current connected and required-join values are stored, with
            // the two middle flags fixed to false.
            preference.saveSlotStatus(slot, channel.getChannelID(), channel.isConnected(), false, false, channel.isRequiredJoin());
        }

        // Set after the save and the removal above, so getSlotType now equals the key under which
        // the channel is put.
        channel.setSlotType(slot);
        slotChannels.put(slot, channel);
    }

    /**
     * Removes only the in-memory mapping; the PTTPreferences slot status and the channel's own
     * slot type stay as they were.
     */
    public void removeSlotChannel(int slot) {
        slotChannels.remove(slot);
    }

    /**
     * Returns the live array, which clear() empties.
     */
    public SparseArray<ProPTTChannel> getChannels() {
        return channels;
    }

    public SparseArray<ProPTTChannel> getNormalChannels() {
        return normalChannels;
    }

    public SparseArray<ProPTTChannel> getJoinedChannels() {
        return joinedChannels;
    }


    /**
     * Builds a new array holding only slots 0, 1 and 2, each keyed by the channel's own slot type;
     * the channel objects are the same ones kept in slotChannels, and empty slots are simply
     * absent.
     */
    public SparseArray<ProPTTChannel> getNormalSlotChannels() {
        SparseArray<ProPTTChannel> channels = new SparseArray<>();
        ProPTTChannel primary = this.slotChannels.get(0);
        if (primary != null) channels.put(primary.getSlotType(), primary);
        ProPTTChannel secondary = this.slotChannels.get(1);
        if (secondary != null) channels.put(secondary.getSlotType(), secondary);
        ProPTTChannel ternary = this.slotChannels.get(2);
        if (ternary != null) channels.put(ternary.getSlotType(), ternary);
        return channels;
    }

    /**
     * Returns the live array, including any slots beyond 0 to 2.
     */
    public SparseArray<ProPTTChannel> getAllSlotChannels() {
        return this.slotChannels;
    }

    public Map<String, PTTUserInfo> getUserMap() {
        return userMap;
    }

    public Map<String, String> getOTACustomContent() {
        return otaCustomContent;
    }

    public Map<String, String> getDeviceCustomContent() {
        return deviceCustomContent;
    }

    public boolean isChangeSlot() {
        return isChangeSlot;
    }

    public void setChangeSlot(boolean changeSlot) {
        isChangeSlot = changeSlot;
    }

    public ProPTTChannel getForegroundChannel() {
        return this.foregroundChannel;
    }

    /**
     * Stores the channel and remembers it as the last one-to-one channel when its type is "1", or
     * as the last foreground channel otherwise. Passing null clears lastForegroundChannel but
     * keeps lastForegroundOneToOneChannel, so the one-to-one record survives a foreground reset.
     */
    public void setForegroundChannel(ProPTTChannel channel) {
        this.foregroundChannel = channel;

        if (foregroundChannel != null) {
            if (foregroundChannel.getType().equals("1")) {
                lastForegroundOneToOneChannel = foregroundChannel;
                DLog.log(TAG, "setForegroundChannel lastForegroundOneToOneChannel : " + lastForegroundOneToOneChannel);
            } else {
                lastForegroundChannel = foregroundChannel;
            }
        } else {
            lastForegroundChannel = null;
        }
    }

    public VideoChannel getAnnounceVideoChannel() {
        return this.announceVideoChannel;
    }

    public void setAnnounceVideoChannel(VideoChannel channel) {
        this.announceVideoChannel = channel;
    }

    public ProPTTChannel getLastLockChannel() {
        return this.lastLockChannel;
    }

    public void setLastLockChannel(ProPTTChannel channel) {
        this.lastLockChannel = channel;
    }

    public void setCurrentLockIndex(int index) {
        this.currentLockIndex = index;
    }

    public int getCurrentLockIndex() {
        return this.currentLockIndex;
    }


    public ConnectivityManager.NetworkCallback getNetworkCallback() {
        return networkCallback;
    }

    public void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        this.networkCallback = networkCallback;
    }

    public ConnectivityManager.NetworkCallback getNetworkDefaultCallback() {
        return networkDefaultCallback;
    }

    public void setNetworkDefaultCallback(ConnectivityManager.NetworkCallback networkCallback) {
        this.networkDefaultCallback = networkCallback;
    }

    public JSONObject getProvisionResult() {
        return provisionResult;
    }

    /**
     * Stores the result and overwrites isEnforcedPreset from its EnforcedPreset entry; org.json's
     * optBoolean yields false when the key is absent, so a result without that entry turns the
     * preset flag off.
     */
    public void setProvisionResult(JSONObject provisionResult) {
        this.provisionResult = provisionResult;
        this.isEnforcedPreset = provisionResult.optBoolean("EnforcedPreset");
    }

    public int getUserType() {
        if (mine == null) {
            return 0;
        } else {
            String userID = mine.getUserID();
            // The domain is taken only when the ID splits into exactly two parts, so "a@b@c" has
            // no domain and only its full-ID suffix is tested.
            String[] userIDs = userID.split("@");
            String userDomain = null;
            if (userIDs.length == 2) {
                userDomain = userIDs[1];
            }
            if (userID.endsWith(".ptt") || (userDomain != null && userDomain.contains(".ptt."))) {
                return 3;
            } else if (userID.startsWith("*") || userID.trim().equals("")) {
                return 0;
            } else if (provisionResult != null && provisionResult.has("ExpireTime")) {
                return 2;
            } else if (userID.endsWith("voicelink.example") ||
                    userID.endsWith("facebook.com") ||
                    userID.endsWith("voicelink2.example")) {
                return 1;
            } else {
                return 4;
            }
        }
    }

    /**
     * Deletes the file at the given path if it exists; the boolean from delete() is ignored and
     * any exception is printed rather than thrown, so the caller cannot tell whether removal
     * succeeded.
     */
    public void deleteRecordToAppFolder(String fileName) {
        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved flag on every call, defaulting to true when nothing is stored, and refreshes
     * the field with it.
     */
    public boolean isAppFirstStart() {
        isAppFirstStart = loadBool(KEY_APP_FIRST_START, true);
        return this.isAppFirstStart;
    }

    /**
     * Updates the field and persists the value, so a later isAppFirstStart reads it back from
     * storage.
     */
    public void setAppFirstStart(boolean isAppFirstStart) {
        this.isAppFirstStart = isAppFirstStart;
        saveBool(KEY_APP_FIRST_START, isAppFirstStart);
    }

    /**
     * Same read-then-refresh pattern as isAppFirstStart, but with a default of false.
     */
    public boolean isStoreVersion() {
        isStoreVersion = loadBool(KEY_STORE_VERSION, false);
        return this.isStoreVersion;
    }

    public void setStoreVersion(boolean isStoreVersion) {
        this.isStoreVersion = isStoreVersion;
        saveBool(KEY_STORE_VERSION, isStoreVersion);
    }

    public boolean isCaptchaRequired() {
        return this.isCaptchaRequired;
    }

    public void setCaptchaRequired(boolean captchaRequired) {
        this.isCaptchaRequired = captchaRequired;
    }

    public boolean isOnlineRequired() {
        return this.isOnlineRequired;
    }

    public void setOnlineRequired(boolean onlineRequired) {
        this.isOnlineRequired = onlineRequired;
    }

    public boolean isCancelUpload() {
        return this.isCancelUpload;
    }

    public void setCancelUpload(boolean b) {
        this.isCancelUpload = b;
    }

    public boolean isPauseUpload() {
        return this.isPauseUpload;
    }

    public void setPauseUpload(boolean b) {
        this.isPauseUpload = b;
    }

    public boolean isDelayUpload() {
        return this.isDelayUpload;
    }

    public void setDelayUpload(boolean b) {
        this.isDelayUpload = b;
    }

    public String getPasswordWrongCount() {
        return passwordWrongCount;
    }

    public void setPasswordWrongCount(String count) {
        this.passwordWrongCount = count;
    }

    public MediaBrowserCompat getMediaBrowser() {
        return mediaBrowser;
    }

    public void setMediaBrowser(MediaBrowserCompat browser) {
        this.mediaBrowser = browser;
    }

    /**
     * Fetches the Bluetooth status from the client instance, separately for each comparison, and
     * reports true when it equals either of two fixed codes.
     */
    public boolean isBluetoothHeadsetOn() {
        ProPTTClient client = ProPTTClient.getInstance(context);
        return client.getBluetoothStatus() == 29 ||
                client.getBluetoothStatus() == 20;
    }

    /**
     * Each helper opens the same private preference file by name; loading returns def when the key
     * is missing, and a key stored with another type makes the typed getter throw
     * ClassCastException.
     */
    private long loadLong(String Key, long def) {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        return p.getLong(Key, def);
    }

    public int loadInt(String Key, int def) {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        return p.getInt(Key, def);
    }

    /**
     * commit() writes synchronously on the calling thread, and its success result is discarded.
     */
    public void saveInt(String Key, int value) {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putInt(Key, value);
        e.commit();
    }

    public boolean loadBool(String Key, boolean def) {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        boolean result = p.getBoolean(Key, def);
        return result;
    }

    private void saveLong(String Key, long value) {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putLong(Key, value);
        e.commit();
    }

    /**
     * Value is a boxed Boolean, so passing null throws NullPointerException when it is unboxed for
     * putBoolean.
     */
    public void saveBool(String Key, Boolean Value) {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean(Key, Value);
        e.commit();
    }

    /**
     * Returns def only when the key is missing; a stored value is returned as is.
     */
    public String loadString(String Key, String def) {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        return p.getString(Key, def);
    }

    public void saveString(String Key, String value) {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putString(Key, value);
        e.commit();
    }

    /**
     * Removes every key in the file, including first-start, login options and sound choices, but
     * does not reset the matching in-memory fields, which keep their values until set again.
     */
    public void deleteAllPreference() {
        SharedPreferences p = context.getSharedPreferences("ProPTTPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.clear();
        e.commit();
    }


    public String getProvisionServerURI() {
        return provisionServerURI;
    }

    /**
     * Updates the in-memory value and also persists it through PTTPreferences.
     */
    public void setProvisionServerURI(String uri) {
        this.provisionServerURI = uri;
        preference.setProvisionServerURI(uri);
    }

    /**
     * Returns the cached profile number, which changes only when setLockMediaProfile runs.
     */
    public int getLockMediaProfile() {

        return lockMediaProfile;
    }

    /**
     * Maps the saved audio quality from PTTPreferences to a profile number, then pushes that
     * number to every non-null channel in slotChannels. A quality with no case here leaves the
     * previous profile in place, and channels held only in channels, normalChannels or
     * joinedChannels are not updated.
     */
    public void setLockMediaProfile() {
        PTTPreferences.AudioQuality quality = preference.getAudioQuality();
        // Example: QUALITY_MEDIUM sets 65553, and each slot channel then receives 65553 through
        // setLockMediaProfile.
        switch (quality) {
            case QUALITY_LOW:
                lockMediaProfile = 65552;
                break;
            case QUALITY_MEDIUM:
                lockMediaProfile = 65553;
                break;
            case QUALITY_HIGH:
                lockMediaProfile = 131089;
                break;
            case QUALITY_HIGHEST:
                lockMediaProfile = 131090;
                break;
            case QUALITY_FULL_HD:
                lockMediaProfile = 458770;
                break;
            case QUALITY_MICRO_NB:
                lockMediaProfile = 65556;
                break;
            case QUALITY_HD:
                lockMediaProfile = 262162;
                break;
        }
        DLog.log(TAG, "setLockMediaProfile : " + lockMediaProfile);
        // Walks the live slot array by position with valueAt, since its keys may not be
        // contiguous.
        SparseArray<ProPTTChannel> slotChannels = getAllSlotChannels();
        for (int i = 0; i < slotChannels.size(); i++) {
            ProPTTChannel channel = slotChannels.valueAt(i);
            if (channel != null) {
                channel.setLockMediaProfile(lockMediaProfile);
            }
        }
    }

    public boolean isUseLocation() {
        return useLocation;
    }

    public void setUseLocation(boolean useLocation) {
        this.useLocation = useLocation;
    }

    public String getLockSetup() {
        return this.lockSetup;
    }

    public void setLockSetup(String lockSetup) {
        this.lockSetup = lockSetup;
    }

    public boolean isChangeRemoteSpeaker() {
        return isChangeRemoteSpeaker;
    }

    public void setChangeRemoteSpeaker(boolean changeRemoteSpeaker) {
        isChangeRemoteSpeaker = changeRemoteSpeaker;
    }

    public boolean isUseSOSKey() {
        return isUseSOSKey;
    }

    public void setUseSOSKey(boolean b) {
        isUseSOSKey = b;
    }

    public void setMainActivity(RootActivity activity) {
        mainAcivity = activity;
    }

    public RootActivity getMainAcivity() {
        return this.mainAcivity;
    }

    public boolean isAppForeground() {
        return this.isAppForeground;
    }

    public void setIsAppForeground(boolean isAppForeground) {
        this.isAppForeground = isAppForeground;
    }

    public boolean isScreenOn() {
        return this.isScreenOn;
    }

    public void setIsScreenOn(boolean isScreenOn) {
        this.isScreenOn = isScreenOn;
    }

    public boolean isHeadsetPlugged() {
        return this.isHeadsetPlugged;
    }

    public void setIsHeadsetPlugged(boolean isHeadsetPlugged) {
        this.isHeadsetPlugged = isHeadsetPlugged;
    }

    public boolean isLockedByMe() {
        return this.isLockedByMe;
    }

    public void setLockedByMe(boolean isLockedByMe) {
        this.isLockedByMe = isLockedByMe;
    }

    public boolean isLockedBySomeOne() {
        return this.isLockedBySomeOne;
    }

    public void setLockedBySomeOne(boolean isLockedBySomeOne) {
        this.isLockedBySomeOne = isLockedBySomeOne;
    }

    public boolean isLockedByWidget() {
        return this.isLockedByWidget;
    }

    public void setLockedByWidget(boolean isLockedByWidget) {
        this.isLockedByWidget = isLockedByWidget;
    }

    public boolean isLockedByRemote() {
        return this.isLockedByRemote;
    }

    public void setLockedByRemote(boolean isLockedByRemote) {
        this.isLockedByRemote = isLockedByRemote;
    }

    public boolean isBPConnected() {
        return this.isBPConnected;
    }

    public void setBPConnected(boolean isBPConnected) {
        this.isBPConnected = isBPConnected;
    }

    public Camera getVideoRecordingCamera() {
        return this.videoRecordingCamera;
    }

    public void setVideoRecordingCamera(Camera camera) {
        this.videoRecordingCamera = camera;
    }

    public boolean usePreRecording() {
        return this.usePreRecording;
    }

    public void setUsePreRecording(boolean usePreRecording) {
        this.usePreRecording = usePreRecording;
    }

    public boolean isVideoRecording() {
        return this.isVideoRecording;
    }

    public void setVideoRecording(boolean isVideoRecording) {
        this.isVideoRecording = isVideoRecording;
    }

    public boolean isVideoSharing() {
        return this.isVideoSharing;
    }

    public void setVideoSharing(boolean isVideoSharing) {
        this.isVideoSharing = isVideoSharing;
    }

    public boolean isAudioRecording() {
        return this.isAudioRecording;
    }

    public void setAudioRecording(boolean isAudioRecording) {
        this.isAudioRecording = isAudioRecording;
    }

    public boolean isPauseAudioRecording() {
        return this.isPauseAudioRecording;
    }

    public void setPauseAudioRecording(boolean isPauseAudioRecording) {
        this.isPauseAudioRecording = isPauseAudioRecording;
    }

    public boolean isPauseVideoRecording() {
        return this.isPauseVideoRecording;
    }

    public void setPauseVideoRecording(boolean isPauseVideoRecording) {
        this.isPauseVideoRecording = isPauseVideoRecording;
    }

    public boolean isTakePicturing() {
        return this.isTakePicturing;
    }

    public void setTakePicturing(boolean isTakePicturing) {
        this.isTakePicturing = isTakePicturing;
    }

    public boolean isUnavailableService() {
        return this.isUnavailableService;
    }

    public void setUnavailableService(boolean isUnavailableService) {
        this.isUnavailableService = isUnavailableService;
    }

    public int getRecordingResult() {
        return this.recordingResult;
    }

    public void setRecordingResult(int recordingResult) {
        this.recordingResult = recordingResult;
    }

    public long getLastLatency() {
        return this.lastLatency;
    }

    public void setLastLatency(long lastLatency) {
        this.lastLatency = lastLatency;
    }

    public String getLastStateText() {
        return this.lastStateText;
    }

    public void setLastStateText(String text) {
        this.lastStateText = text;
    }

    public int getLastStateType() {
        return this.lastStateType;
    }

    public void setLastStateType(int lastStateType) {
        this.lastStateType = lastStateType;
    }

    public Activity getVisibleActivity() {
        return visibleActivity;
    }

    public void setVisibleActivity(Activity visibleActivity) {
        this.visibleActivity = visibleActivity;
    }

    /**
     * Resets session state: state text and type, offline, location and video flags, the foreground
     * locking flag, the user and content maps, the not-uploaded list, the three channel arrays and
     * the media button request flag. Slot channels, the foreground channel, lock flags, sound
     * choices, upload progress tables and stored preferences are left as they are.
     */
    public void clear() {
        lastStateText = "";
        lastStateType = -1;
        isOffLine = false;
        useLocation = true;
        useVideo = false;
        foreGroundLocking = false;
        userMap.clear();
        organizeUserMap.clear();
        otaCustomContent.clear();
        deviceCustomContent.clear();
        notUploadInfos.clear();
        channels.clear();
        normalChannels.clear();
        joinedChannels.clear();

        isMediaButtonRequestWhenAppForeground = false;
    }

    public boolean isCalling() {
        return this.isCalling;
    }

    public void setIsCalling(boolean isCalling) {
        this.isCalling = isCalling;
    }

    public boolean isFirstSpeaker() {
        return this.isFirstSpeaker;
    }

    public void setFirstSpeaker(boolean isFirstSpeaker) {
        this.isFirstSpeaker = isFirstSpeaker;
    }

    public boolean isSendSpeakerEnd() {
        return this.isSendSpeakerEnd;
    }

    public void setSendSpeakerEnd(boolean isSendSpeakerEnd) {
        this.isSendSpeakerEnd = isSendSpeakerEnd;
    }

    public boolean isEarPhoneMode() {
        return this.isEarPhoneMode;
    }

    public void setEarPhoneMode(boolean isEarPhoneMode) {
        this.isEarPhoneMode = isEarPhoneMode;
    }

    public boolean isEnableVideoSharing() {
        return this.isEnableVideoSharing;
    }

    public void setIsEnableVideoSharing(boolean isEnableVideoSharing) {
        this.isEnableVideoSharing = isEnableVideoSharing;
    }

    public boolean isEnablePush() {
        return isEnablePush;
    }

    public void setEnablePush(boolean enablePush) {
        isEnablePush = enablePush;
    }

    public boolean isEnableLocationDevice() {
        return this.isEnableLocationDevice;
    }

    public void setEnableLocationDevice(boolean isEnableLocationDevice) {
        this.isEnableLocationDevice = isEnableLocationDevice;
    }

    public boolean isEnableH265() {
        return this.isEnableH265;
    }

    public void setEnableH265(boolean isEnableH265) {
        this.isEnableH265 = isEnableH265;
    }

    public boolean isEnableMultiVideoSharing() {
        return this.isEnableMultiVideoSharing;
    }

    public void setEnableMultiVideoSharing(boolean isEnableMultiVideoSharing) {
        this.isEnableMultiVideoSharing = isEnableMultiVideoSharing;
    }

    public boolean isHardwareAccelerated() {
        return this.IsHardwareAccelerated;
    }

    public void setIsHardwareAccelerated(boolean IsHardwareAccelerated) {
        this.IsHardwareAccelerated = IsHardwareAccelerated;
    }

    public boolean isAutoRecording() {
        return this.IsAutoRecording;
    }

    public void setIsAutoRecording(boolean IsAutoRecording) {
        this.IsAutoRecording = IsAutoRecording;
    }

    public Set<BluetoothDevice> getConnectedBluetoothDevices() {
        return connectedBluetoothDevices;
    }

    /**
     * Replaces the stored reference rather than copying into the existing set.
     */
    public void setConnectedBluetoothDevices(Set<BluetoothDevice> connectedBluetoothDevices) {
        this.connectedBluetoothDevices = connectedBluetoothDevices;
    }

    /**
     * Only clear() writes this field in this class, setting it to false.
     */
    public boolean isForeGroundLocking() {
        return this.foreGroundLocking;
    }


    public LastLockerInfo getLastLockerInfo() {
        return this.lastLockerInfo;
    }

    public void setLastLockerInfo(LastLockerInfo lastLockerInfo) {
        this.lastLockerInfo = lastLockerInfo;
    }

    /**
     * Reflects whichever of setProvisionResult or setUseEnforcedPreset ran last.
     */
    public boolean isEnforcedPreset() {
        return isEnforcedPreset;
    }

    public void setUseEnforcedPreset(boolean useEnforcedPreset) {
        isEnforcedPreset = useEnforcedPreset;
    }

    /**
     * Uses the channel object as a HashMap key, so lookups depend on ProPTTChannel's equals and
     * hashCode; a later call for the same key replaces the earlier info.
     */
    public void setLastChannelLockerInfo(ProPTTChannel channel, LastLockerInfo info) {
        this.lastChannelLockerInfo.put(channel, info);
    }

    /**
     * Returns null when no info was stored for that channel.
     */
    public LastLockerInfo getLastChannelLockerInfo(ProPTTChannel channel) {
        return this.lastChannelLockerInfo.get(channel);
    }

    public LockSoundType getSendLockSound() {
        return sendLockSound;
    }

    /**
     * Updates the three in-memory fields, then commits the ordinal, path and file name as three
     * separate writes; for example RogerThat is saved as 14.
     */
    public void setSendLockSound(LockSoundType sendLockSound, String path, String filename) {
        this.sendLockSound = sendLockSound;
        this.sendLockSoundCustomPath = path;
        this.sendLockSoundCustomFileName = filename;
        saveInt(KEY_SEND_LOCK_SOUND, sendLockSound.ordinal());
        saveString(KEY_SEND_LOCK_SOUND_CUSTOM_PATH, path);
        saveString(KEY_SEND_LOCK_SOUND_CUSTOM_FILE_NAME, filename);
    }

    /**
     * Writes the current send lock sound ordinal again without touching any other setting.
     */
    public void setTheme() {

        saveInt(KEY_SEND_LOCK_SOUND, sendLockSound.ordinal());

    }


    public LockSoundType getReceiveLockSound() {
        return receiveLockSound;
    }

    public LockSoundType getFailLockSound() {
        return failLockSound;
    }

    /**
     * Same pattern as setSendLockSound, for the receive sound and its own keys.
     */
    public void setReceiveLockSound(LockSoundType receiveLockSound, String path, String filename) {
        this.receiveLockSound = receiveLockSound;
        this.receiveLockSoundCustomPath = path;
        this.receiveLockSoundCustomFileName = filename;

        saveInt(KEY_RECEIVE_LOCK_SOUND, receiveLockSound.ordinal());
        saveString(KEY_RECEIVE_LOCK_SOUND_CUSTOM_PATH, path);
        saveString(KEY_RECEIVE_LOCK_SOUND_CUSTOM_FILE_NAME, filename);
    }

    public LockSoundType getEndLockSound() {
        return endLockSound;
    }

    /**
     * Same pattern for the end sound; DefaultEnd is saved as 16.
     */
    public void setEndLockSound(LockSoundType endLockSound, String path, String filename) {
        this.endLockSound = endLockSound;
        this.endLockSoundCustomPath = path;
        this.endLockSoundCustomFileName = filename;

        saveInt(KEY_END_LOCK_SOUND, endLockSound.ordinal());
        saveString(KEY_END_LOCK_SOUND_CUSTOM_PATH, path);
        saveString(KEY_END_LOCK_SOUND_CUSTOM_FILE_NAME, filename);
    }

    public SOSAndAlertSoundType getSOSSendSound() {
        return sosSendSound;
    }

    /**
     * Saves the SOSAndAlertSoundType ordinal, so DefaultSOS is stored as 0 and DefaultSOSCustom as
     * 29.
     */
    public void setSOSSendSound(SOSAndAlertSoundType sosSendSound, String path, String fileName) {
        this.sosSendSound = sosSendSound;
        this.sosSendSoundCustomPath = path;
        this.sosSendSoundCustomFileName = fileName;

        saveInt(KEY_SOS_SEND_SOUND, sosSendSound.ordinal());
        saveString(KEY_SOS_SEND_SOUND_CUSTOM_PATH, path);
        saveString(KEY_SOS_SEND_SOUND_CUSTOM_FILE_NAME, fileName);
    }

    public SOSAndAlertSoundType getSOSSound() {
        return sosSound;
    }

    public void setSOSSound(SOSAndAlertSoundType sosSound, String path, String fileName) {
        this.sosSound = sosSound;
        this.sosSoundCustomPath = path;
        this.sosSoundCustomFileName = fileName;

        saveInt(KEY_SOS_SOUND, sosSound.ordinal());
        saveString(KEY_SOS_SOUND_CUSTOM_PATH, path);
        saveString(KEY_SOS_SOUND_CUSTOM_FILE_NAME, fileName);
    }

    public SOSAndAlertSoundType getAlertSound() {
        return alertSound;
    }

    /**
     * Same pattern as setSOSSendSound; DefaultAlert is saved as 1.
     */
    public void setAlertSound(SOSAndAlertSoundType alertSound, String path, String fileName) {
        this.alertSound = alertSound;
        this.alertSoundCustomPath = path;
        this.alertSoundCustomFileName = fileName;

        saveInt(KEY_ALERT_SOUND, alertSound.ordinal());
        saveString(KEY_ALERT_SOUND_CUSTOM_PATH, path);
        saveString(KEY_ALERT_SOUND_CUSTOM_FILE_NAME, fileName);
    }

    public String getSoundUriString(LockSoundType type) {

        switch (type) {
            case BreakSuddenly:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.break_suddenly;
            case BreakSuddenlyLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.breaksuddenly_low;
            case CopyThat:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.copy_that;
            case CopyThatLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.copy_that_low;
            case GentleSignal:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.gentle_signal;
            case GentleSignalLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.gentle_signal_low;
            case OffRoadRadio:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.off_road_radio;
            case OffRoadRadioLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.off_road_radio_low;
            case PoliceOnPatrol:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.police_on_patrol;
            case PoliceOnPatrolLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.police_on_patrol_low;
            case RingCheck:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.ring_check;
            case RingCheckLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.ring_check_low;
            case RogerThat:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.roger_that;
            case RogerThatLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.roger_that_low;
            case DefaultSend:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.defaultsend;
            case DefaultReceive:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.defaultreceive;
            case DefaultEnd:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.defaultend;
            case EndSignal:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.end;
            case EndSignalLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.end_low;
            case HighBeep:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.highbeep;
            case HighBeepLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.highbeep_low;
            case MidBeep:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.midbeep;
            case MidBeepLow:
                return "android.resource://" + context.getPackageName() + "/"
                        + R.raw.midbeep_low;
            // Custom types return the saved path unchanged rather than a resource URI; the path is
            // "" until a setter stores one.
            case DefaultSendCustom:
                return sendLockSoundCustomPath;
            case DefaultReceiveCustom:
                return receiveLockSoundCustomPath;
            case DefaultEndCustom:
                return endLockSoundCustomPath;
        }
        // Each constant has its own case, but Java still requires a return after the switch.
        return "";
    }

    /**
     * Returns the localized display name for a bundled sound, or the stored file name for a custom
     * one.
     */
    public String getLockSoundString(LockSoundType type) {

        switch (type) {
            case BreakSuddenly:
                return context.getString(R.string.break_suddenly);
            case BreakSuddenlyLow:
                return context.getString(R.string.break_suddenly_low);
            case CopyThat:
                return context.getString(R.string.copy_that);
            case CopyThatLow:
                return context.getString(R.string.copy_that_low);
            case GentleSignal:
                return context.getString(R.string.gentle_signal);
            case GentleSignalLow:
                return context.getString(R.string.gentle_signal_low);
            case OffRoadRadio:
                return context.getString(R.string.off_road_radio);
            case OffRoadRadioLow:
                return context.getString(R.string.off_road_radio_low);
            case PoliceOnPatrol:
                return context.getString(R.string.police_on_patrol);
            case PoliceOnPatrolLow:
                return context.getString(R.string.police_on_patrol_low);
            case RingCheck:
                return context.getString(R.string.ring_check);
            case RingCheckLow:
                return context.getString(R.string.ring_check_low);
            case RogerThat:
                return context.getString(R.string.roger_that);
            case RogerThatLow:
                return context.getString(R.string.roger_that_low);
            case DefaultSend:
                return context.getString(R.string.default_send);
            case DefaultReceive:
                return context.getString(R.string.default_receive);
            case DefaultEnd:
                return context.getString(R.string.default_end);
            case EndSignal:
                return context.getString(R.string.end_signal);
            case EndSignalLow:
                return context.getString(R.string.end_signal_low);
            case HighBeep:
                return context.getString(R.string.high_beep);
            case HighBeepLow:
                return context.getString(R.string.high_beep_low);
            case MidBeep:
                return context.getString(R.string.mid_beep);
            case MidBeepLow:
                return context.getString(R.string.mid_beep_low);
            case DefaultSendCustom:
                return sendLockSoundCustomFileName;
            case DefaultReceiveCustom:
                return receiveLockSoundCustomFileName;
            case DefaultEndCustom:
                return endLockSoundCustomFileName;
        }
        return "";
    }

    /**
     * Covers all 31 constants of SOSAndAlertSoundType; the names it shares with LockSoundType
     * reuse the same string resources.
     */
    public String getSOSAndAlertString(SOSAndAlertSoundType type) {

        switch (type) {
            case DefaultSOS:
                return context.getString(R.string.default_sos);
            case DefaultAlert:
                return context.getString(R.string.default_alert);
            case BreakSuddenly:
                return context.getString(R.string.break_suddenly);
            case BreakSuddenlyLow:
                return context.getString(R.string.break_suddenly_low);
            case CopyThat:
                return context.getString(R.string.copy_that);
            case CopyThatLow:
                return context.getString(R.string.copy_that_low);
            case GentleSignal:
                return context.getString(R.string.gentle_signal);
            case GentleSignalLow:
                return context.getString(R.string.gentle_signal_low);
            case OffRoadRadio:
                return context.getString(R.string.off_road_radio);
            case OffRoadRadioLow:
                return context.getString(R.string.off_road_radio_low);
            case PoliceOnPatrol:
                return context.getString(R.string.police_on_patrol);
            case PoliceOnPatrolLow:
                return context.getString(R.string.police_on_patrol_low);
            case RingCheck:
                return context.getString(R.string.ring_check);
            case RingCheckLow:
                return context.getString(R.string.ring_check_low);
            case RogerThat:
                return context.getString(R.string.roger_that);
            case RogerThatLow:
                return context.getString(R.string.roger_that_low);
            case DefaultSend:
                return context.getString(R.string.default_send);
            case DefaultReceive:
                return context.getString(R.string.default_receive);
            case DefaultEnd:
                return context.getString(R.string.default_end);
            case EndSignal:
                return context.getString(R.string.end_signal);
            case EndSignalLow:
                return context.getString(R.string.end_signal_low);
            case HighBeep:
                return context.getString(R.string.high_beep);
            case HighBeepLow:
                return context.getString(R.string.high_beep_low);
            case MidBeep:
                return context.getString(R.string.mid_beep);
            case MidBeepLow:
                return context.getString(R.string.mid_beep_low);
            // These three lock custom types return the lock sound file names, not the SOS or alert
            // ones.
            case DefaultSendCustom:
                return sendLockSoundCustomFileName;
            case DefaultReceiveCustom:
                return receiveLockSoundCustomFileName;
            case DefaultEndCustom:
                return endLockSoundCustomFileName;
            // Only these three read the SOS send, SOS and alert custom file names.
            case DefaultSOSSendCustom:
                return sosSendSoundCustomFileName;
            case DefaultSOSCustom:
                return sosSoundCustomFileName;
            case DefaultAlertCustom:
                return alertSoundCustomFileName;
        }
        return "";
    }

    public boolean isShouldChatMessageToRead() {
        return this.shouldChatMessageToRead;
    }

    public void setShouldChatMessageToRead(boolean shouldChatMessageToRead) {
        this.shouldChatMessageToRead = shouldChatMessageToRead;
    }


    /**
     * Returns the live set, so callers change the locked channel numbers directly.
     */
    public Set<Integer> getLockedChannels() {
        return lockedChannels;
    }

    public boolean isMediaButtonRequestWhenAppForeground() {
        return this.isMediaButtonRequestWhenAppForeground;
    }

    public void setMediaButtonRequestWhenAppForeground(boolean b) {
        this.isMediaButtonRequestWhenAppForeground = b;
    }

    public void setLocationInterval(int l) {
        this.locationInterval = l;
    }

    public int getLocationInterval() {
        return this.locationInterval;
    }

    public void setLastLockIndex(int index) {
        this.lastLockIndex = index;
    }

    public int getLastLockIndex() {
        return this.lastLockIndex;
    }

    public void setMaxNetworkData(float f) {
        this.maxNetworkData = f;
    }

    public float getMaxNetworkData() {
        return this.maxNetworkData;
    }

    public void setNetwork(boolean b) {
        this.isNetwork = b;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public int getBatteryPercent() {
        return this.batteryPercent;
    }

    public boolean isNetwork() {
        return this.isNetwork;
    }

    public void setFullWidget(boolean b) {
        this.isFullWidget = b;
    }

    public boolean isFullWidget() {
        return this.isFullWidget;
    }


    /**
     * Reads storage on each call with default true, so SSL stays on until set false.
     */
    public boolean isUseSSL() {
        return  loadBool(KEY_USE_SSL, true);
    }

    public void setUseSSL(boolean use) {
        saveBool(KEY_USE_SSL, use);
    }

    /**
     * This getter and the other isUse getters below read storage on each call with default false.
     */
    public boolean isUseSSAID() {
        return  loadBool(KEY_USE_SSAID, false);
    }

    public void setUseSSAID(boolean use) {
        saveBool(KEY_USE_SSAID, use);
    }

    public boolean isUseIMEI() {
        return  loadBool(KEY_USE_IMEI, false);
    }

    public void setUseIMEI(boolean use) {
        saveBool(KEY_USE_IMEI, use);
    }


    public boolean isUseOnlyMobileNetwork() {
        return  loadBool(KEY_USE_ONLY_MOBILE_NETWORK, false);
    }

    public void setUseOnlyMobileNetwork(boolean use) {
        saveBool(KEY_USE_ONLY_MOBILE_NETWORK, use);
    }

    public boolean isUsePhoneNumber() {
        return  loadBool(KEY_USE_PHONE_NUMBER, false);
    }

    public void setUsePhoneNumber(boolean use) {
        saveBool(KEY_USE_PHONE_NUMBER, use);
    }

    public boolean isUseDeviceLogin() {
        return loadBool(KEY_USE_DEVICE_LOGIN, false);
    }

    public void setUseDeviceLogin(boolean use) {
        saveBool(KEY_USE_DEVICE_LOGIN, use);
    }

    public boolean isOffLine() {
        return this.isOffLine;
    }

    public void setOffLine(boolean b) {
        this.isOffLine = b;
    }

    public boolean isMaxDuration() {
        return this.isMaxDuration;
    }

    public void setMaxDuration(boolean b) {
        this.isMaxDuration = b;
    }

    public String getLastVideoDescription() {
        return this.lastVideoDescription;
    }

    public void setLastVideoDescription(String description) {
        this.lastVideoDescription = description;
    }

    public int getMyDBID() {
        return this.myDBID;
    }

    public void setMyDBID(int myDBID) {
        this.myDBID = myDBID;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getNotiID() {
        return this.notiID;
    }

    public void setNotiID(int notiID) {
        this.notiID = notiID;
    }

    public String getNotiTitle() {
        return this.notiTitle;
    }

    public void setNotiTitle(String notiTitle) {
        this.notiTitle = notiTitle;
    }

    public String getNotiContent() {
        return this.notiContent;
    }

    public void setNotiContent(String notiContent) {
        this.notiContent = notiContent;
    }

    public int getNotiBadge() {
        return this.notiBadge;
    }

    public void setNotiBadge(int notiBadge) {
        this.notiBadge = notiBadge;
    }

    public int getNotiFlag() {
        return this.notiFlag;
    }

    public void setNotiFlag(int notiFlag) {
        this.notiFlag = notiFlag;
    }

    public boolean isNotiTicker() {
        return this.isTicker;
    }

    public void setNotiTicker(boolean b) {
        this.isTicker = b;
    }

    public boolean isLongPress() {
        return this.isLongPress;
    }

    public void setLongPress(boolean isLongPress) {
        this.isLongPress = isLongPress;
    }

    public PendingIntent getNotiPendingIntent() {
        return this.notiPendingIntent;
    }

    public void setNotiPendingIntent(PendingIntent notiPendingIntent) {
        this.notiPendingIntent = notiPendingIntent;
    }

    public PTTNotificationManager.NotificationIDCommand getNotiComand() {
        return this.notiCommand;
    }

    public void setNotiComand(PTTNotificationManager.NotificationIDCommand notiComand) {
        this.notiCommand = notiComand;
    }

    public String getNotiChannelID() {
        return this.notiChannelID;
    }

    public void setNotiChannelID(String notiChannelID) {
        this.notiChannelID = notiChannelID;
    }

    public void setNotiLastPTTState(int notiLastPTTState) {
        this.notiLastPTTState = notiLastPTTState;
    }

    public int getNotiLastPTTState() {
        return this.notiLastPTTState;
    }


    public void setMediaRecorder(MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    public MediaRecorder getMediaRecorder() {
        return this.mediaRecorder;
    }

    public void setMediaState(int state) {
        this.mediaState = state;
    }

    public int getMediaState() {
        return this.mediaState;
    }

    public void setAudioFilePath(String path) {
        this.audioFilePath = path;
    }

    public String getAudioFilePath() {
        return this.audioFilePath;
    }

    public void setVideoFilePath(String path) {
        this.videoFilePath = path;
    }

    public String getVideoFilePath() {
        return this.videoFilePath;
    }

    public void setPictureFilePath(String path) {
        this.pictureFilePath = path;
    }

    public String getPictureFilePath() {
        return this.pictureFilePath;
    }

    public void setCreateAudioDate(String date) {
        this.createAudioDate = date;
    }

    public String getCreateAudioDate() {
        return this.createAudioDate;
    }

    public void setStartAudioDate(String date) {
        this.startAudioDate = date;
    }

    public String getStartAudioDate() {
        return this.startAudioDate;
    }

    public void setCreateVideoDate(String date) {
        this.createVideoDate = date;
    }

    public String getCreateVideoDate() {
        return this.createVideoDate;
    }

    public void setStartVideoDate(String date) {
        this.startVideoDate = date;
    }

    public String getStartVideoDate() {
        return this.startVideoDate;
    }

    public void setCreatePictureDate(String date) {
        this.createPictureDate = date;
    }

    public String getCreatePictureDate() {
        return this.createPictureDate;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getRecordType() {
        return this.recordType;
    }

    public void setUploadStatus(int status) {
        this.uploadStatus = status;
    }

    public int getUploadStatus() {
        return this.uploadStatus;
    }

    public void setLastUploadPath(String path) {
        this.lastUploadPath = path;
    }

    public String getLastUploadPath() {
        return this.lastUploadPath;
    }

    public void setAudioUploadIndex(int index) {
        this.audioUploadIndex = index;
    }

    public int getAudioUploadIndex() {
        return this.audioUploadIndex;
    }

    public void setVideoUploadIndex(int index) {
        this.videoUploadIndex = index;
    }

    public int getVideoUploadIndex() {
        return this.videoUploadIndex;
    }


    public SparseArray<Integer> getPercent() {
        return this.percentArray;
    }

    /**
     * Returns the live list, which clear() empties.
     */
    public ArrayList<NotUploadInfo> getNotUploadInfos() {
        return this.notUploadInfos;
    }

    public SparseArray<Long> getSpeed() {
        return this.speedArray;
    }

    public SparseArray<Integer> getStatus() {
        return this.statusArray;
    }

    public SparseArray<String> getErrorMessage() {
        return this.errorMessageArray;
    }

    /**
     * Returns the live list; callers add and remove waiting file paths directly.
     */
    public ArrayList<String> getWatingUploadFiles() {
        return this.watingUploadFileArray;
    }

    public boolean isStopService() {
        return isStopService;
    }

    public void setStopService(boolean stopService) {
        isStopService = stopService;
    }

    public boolean isStartForegroundService() {
        return isStartForegroundService;
    }

    public void setStartForegroundService(boolean startForegroundService) {
        isStartForegroundService = startForegroundService;
    }

    /** Puts a saved talk's file at the front, so that index 0 is the latest talk. */
    public void addLatestPTTHistory(String path) {
        latestPTTHistory.add(0, path);
    }

    /**
     * Toggles playback: if the player is in the started state it stops, whatever index is passed;
     * otherwise it prepares and starts the file at index. An index equal to or above the list size
     * does nothing, so index 0 on an empty history is ignored, while a negative index passes the
     * size check and get throws IndexOutOfBoundsException.
     */
    public void playLatestPTTHistory(int index) {
        // Recreates the player when the field is null.
        if (latestPTTPlayer == null)
            latestPTTPlayer = new PTTPlayer(context);

        if (latestPTTHistory.size() > index) {
            String path = latestPTTHistory.get(index);
            if (latestPTTPlayer.getPlayState() == PTTPlayer.PTTPlayState.PTTPlayStateStarted) {
                latestPTTPlayer.stop();
            } else {
                latestPTTPlayer.prepare(path);
                latestPTTPlayer.start(null);
            }
        }
    }

    public int getVideoShareQuality() {
        return this.videoShareQuality;
    }

    /**
     * Maps the saved video share quality to an int level, where higher quality gives a lower
     * number from LOW at 3 down to HIGHEST at 0, with FULL_HD at 5; a quality without a case
     * leaves the previous level.
     */
    public void setVideoShareQuality() {
        PTTPreferences.VideoShareQuality quality = preference.getVideoShareQuality();
        switch (quality) {
            case QUALITY_LOW:
                videoShareQuality = 3;
                break;
            case QUALITY_MEDIUM:
                videoShareQuality = 2;
                break;
            case QUALITY_HIGH:
                videoShareQuality = 1;
                break;
            case QUALITY_HIGHEST:
                videoShareQuality = 0;
                break;
            case QUALITY_FULL_HD:
                videoShareQuality = 5;
                break;
        }
    }

    public boolean isVideoViewShown() {
        return isVideoViewShown;
    }

    public void setIsVideoViewShown(boolean videoViewShown) {
        isVideoViewShown = videoViewShown;
    }
}
