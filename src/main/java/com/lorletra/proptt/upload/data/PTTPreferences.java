/*
 * Keeps the app's per-user settings in one Android SharedPreferences file, adding the current user
 * ID in front of every key so each account keeps its own values. One shared instance mirrors most
 * settings in fields. loadAllPreferences first takes the user ID from PTTRepository and then reads
 * every field from storage. After that, most getters return the cached field, and most setters
 * update the field and commit the value at once. Enum settings are stored as their ordinals and
 * mapped back by each enum's fromInt, while a few values (VAS, notice ID, slot status, channel
 * amp, custom OTA and device data, logo) are read straight from storage on each call.
 */
package com.lorletra.proptt.upload.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Setters write through with commit, so the value is on disk when they return. The cached fields
 * are only as fresh as the last loadAllPreferences or setter call on this instance. A value
 * written to the same file by other code is not seen by the getters until loadAllPreferences runs
 * again.
 */
public class PTTPreferences {

	private final String TAG = "PTTPreferences";
    /**
     * Created on first use and shared by every caller. getInstance keeps the Context from the
     * first call and ignores the Context passed on later calls.
     */
    private static PTTPreferences instance;
    /**
     * Every getSharedPreferences call goes through this Context. It is set once in the constructor
     * and never replaced, so it has to stay usable for as long as the singleton does.
     */
    private Context context;

    /**
     * Name of the only preferences file this class opens. Changing the text would start every user
     * from the defaults passed to the load helpers, because values written under the old file name
     * would no longer be read.
     */
    private final String PREF = "ProPTTPreferences";

    /**
     * Builds the instance only when none exists yet. The object it returns holds the field
     * initializers, not stored values, until loadAllPreferences has run for the current user.
     */
    public static PTTPreferences getInstance(Context context) {
        if (instance == null)
            instance = new PTTPreferences(context);
        return instance;
    }

    private PTTPreferences(Context context) {
        this.context = context;
    }

    /**
     * Key texts are never stored bare: the two-argument load and save helpers put myID in front,
     * so KEY_AUTO_LOGIN for user ID u is stored as "u" followed by "KEY_AUTO_LOGIN". Renaming a
     * constant's text strands values already saved under the old text.
     */
    private static final String KEY_PROVISION_SERVER_URI = "KEY_PROVISION_SERVER_URI";
    private static final String KEY_AUTO_LOGIN = "KEY_AUTO_LOGIN";
    private static final String KEY_SAVE_ID = "KEY_SAVE_ID";
    private static final String KEY_USE_DISCONNECTION_SOUND = "KEY_USE_DISCONNECTION_SOUND";
    private static final String KEY_SENDS_IVOICE_VIDEO_PTT = "KEY_SENDS_IVOICE_VIDEO_PTT";
    private static final String KEY_USE_PTT_RECEIVE_LOCK_SOUND = "KEY_USE_PTT_RECEIVE_LOCK_SOUND";
    private static final String KEY_USE_SOS_SOUND_SETTING = "KEY_USE_SOS_SOUND_SETTING";
    private static final String KEY_USE_SOS_SEND_SOUND_SETTING = "KEY_USE_SOS_SEND_SOUND_SETTING";
    private static final String KEY_USE_ALERT_SOUND_SETTING = "KEY_USE_ALERT_SOUND_SETTING";
    private static final String KEY_SEARCHABLE_MYINFO = "KEY_SEARCHABLE_MYINFO";
    /**
     * The KEY_NOT_RECEIVE_* keys and the KEY_NOT_BLUETOOTH_* keys further down hold the receive or
     * enable flag exactly as passed to their setters. true in storage means the feature is on, and
     * loadAllPreferences reads it back into the positive-named field without inverting it.
     */
    private static final String KEY_NOT_RECEIVE_VOICE_VIDEO = "KEY_NOT_RECEIVE_VOICE_VIDEO";
    private static final String KEY_NOT_RECEIVE_CHAT = "KEY_NOT_RECEIVE_CHAT";
    private static final String KEY_NOT_RECEIVE_SHARE_VIDEO = "KEY_NOT_RECEIVE_SHARE_VIDEO";
    private static final String KEY_NOT_RECEIVE_JOIN_CHANNEL = "KEY_NOT_RECEIVE_JOIN_CHANNEL";
	private static final String KEY_NOT_RECEIVE_REQUEST_CONNECT = "KEY_NOT_RECEIVE_REQUEST_CONNECT";
	private static final String KEY_SEND_LOCATION = "KEY_SEND_LOCATION";
    private static final String KEY_AUTO_ROTATE_SCREEN = "KEY_AUTO_ROTATE_SCREEN";
    private static final String KEY_PTT_OPTION_LOCK = "KEY_PTT_OPTION_LOCK";
    private static final String KEY_LOCATION_NFC = "KEY_LOCATION_NFC";
    private static final String KEY_ACTIVE_NFC = "KEY_ACTIVE_NFC";
    private static final String KEY_LM_VALUE = "KEY_LM_VALUE";
    /**
     * Used as a prefix rather than a full key: getChAmp and setChAmp append the channel index, so
     * index 3 is stored under the user ID plus "KEY_CH_AMP3".
     */
    private static final String KEY_CH_AMP = "KEY_CH_AMP";
    private static final String KEY_PLAY_AMP = "KEY_PLAY_AMP";
    private static final String KEY_MIC_AMP = "KEY_MIC_AMP";
    private static final String KEY_MP3_VOLUME = "KEY_MP3_VOLUME";
    private static final String KEY_VOIP_VOLUME = "KEY_VOIP_VOLUME";
    private static final String KEY_UPGRADE_VERSION = "KEY_UPGRADE_VERSION";
    private static final String KEY_PUSH_BUTTON_TYPE = "KEY_PUSH_BUTTON_TYPE";
    private static final String KEY_PLAY_MODE = "KEY_PLAY_MODE";
    private static final String KEY_MIC_MODE = "KEY_MIC_MODE";
    private static final String KEY_BLUETOOTH_BUTTON_TYPE = "KEY_BLUETOOTH_BUTTON_TYPE";
    private static final String KEY_EXTERNAL_BUTTON_TYPE = "KEY_EXTERNAL_BUTTON_TYPE";
    private static final String KEY_FILEROTATION_TYPE = "KEY_FILEROTATION_TYPE";
    private static final String KEY_PREVIEWROTATION_TYPE = "KEY_PREVIEWROTATION_TYPE";
    private static final String KEY_SOS_EXTERNAL_BUTTON_TYPE = "KEY_SOS_EXTERNAL_BUTTON_TYPE";
    private static final String KEY_PREVIOUS_CHANNEL_BUTTON_TYPE = "KEY_PREVIOUS_CHANNEL_BUTTON_TYPE";
    private static final String KEY_NEXT_CHANNEL_BUTTON_TYPE = "KEY_NEXT_CHANNEL_BUTTON_TYPE";
    private static final String KEY_LOCK_PASSWORD_TYPE = "KEY_LOCK_PASSWORD_TYPE";
    private static final String KEY_CHANGE_CHANNEL_BUTTON_TYPE = "KEY_CHANGE_CHANNEL_BUTTON_TYPE";
    /**
     * These custom button keys are stored with exactly this text, without the KEY_ prefix the
     * others use, so they must keep their spelling for existing saved buttons to load.
     */
    private static final String CUSTOM_BUTTON_VALUE = "CUSTOM_BUTTON_VALUE";
    private static final String CUSTOM_SOS_BUTTON_VALUE = "CUSTOM_SOS_BUTTON_VALUE";
    private static final String CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE = "CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE";
    private static final String CUSTOM_CHANNEL_NEXT_BUTTON_VALUE = "CUSTOM_CHANNEL_NEXT_BUTTON_VALUE";
    private static final String CUSTOM_VIDEO1_BUTTON_VALUE = "CUSTOM_VIDEO1_BUTTON_VALUE";
    private static final String CUSTOM_VIDEO2_BUTTON_VALUE = "CUSTOM_VIDEO2_BUTTON_VALUE";
    private static final String CUSTOM_AUDIO_BUTTON_VALUE = "CUSTOM_AUDIO_BUTTON_VALUE";
    private static final String CUSTOM_PICTURE_BUTTON_VALUE = "CUSTOM_PICTURE_BUTTON_VALUE";
    private static final String KEY_AUDIO_QUALITY = "KEY_AUDIO_QUALITY";
    private static final String KEY_VIDEO_QUALITY = "KEY_VIDEO_QUALITY";
    private static final String KEY_VIDEO_SHARE_QUALITY = "KEY_VIDEO_SHARE_QUALITY";
    private static final String KEY_LOCATION_SENSITIVITY = "KEY_LOCATION_SENSITIVITY";
    private static final String KEY_LOCATION_TRANSFER_CYCLE = "KEY_LOCATION_TRANSFER_CYCLE";
    private static final String KEY_CUSTOM_PTT_BUTTON_DETECTION_TYPE = "KEY_CUSTOM_PTT_BUTTON_DETECTION_TYPE";
    /**
     * The four KEY_LAST_OTA_* and KEY_LAST_DEVICE_* keys are used as suffixes after the domain
     * part of the user ID. For the two ID keys, the provision server URI also goes in front; see
     * setLastOTACustomID.
     */
    private static final String KEY_LAST_OTA_CUSTOM_ID = "KEY_LAST_OTA_CUSTOM_ID";
    private static final String KEY_LAST_OTA_CUSTOM_CONTENT = "KEY_LAST_OTA_CUSTOM_CONTENT";
    private static final String KEY_LAST_DEVICE_CUSTOM_ID = "KEY_LAST_DEVICE_CUSTOM_ID";
    private static final String KEY_LAST_DEVICE_CUSTOM_CONTENT = "KEY_LAST_DEVICE_CUSTOM_CONTENT";
    private static final String KEY_USB_CAMERA_DEVICE = "KEY_USB_CAMERA_DEVICE";
    private static final String KEY_HARDWARE_ACCELERATION = "KEY_HARDWARE_ACCELERATION";
    private static final String KEY_USE_USB_CAMERA = "KEY_USE_USB_CAMERA";
    private static final String KEY_EMBEDDED_ROTATION_TYPE = "KEY_EMBEDDED_ROTATION_TYPE";
    private static final String KEY_ANDROID_ROTATION_TYPE = "KEY_ANDROID_ROTATION_TYPE";
    private static final String KEY_BLUETOOTH_BUTTON_NAME = "KEY_BLUETOOTH_BUTTON_NAME";
    private static final String KEY_BLUETOOTH_BUTTON_ID = "KEY_BLUETOOTH_BUTTON_ID";
    private static final String KEY_FORCE_APP_EXIT = "KEY_FORCE_APP_EXIT";
    private static final String KEY_NOT_RECEIVE_ONLY_VOICE = "KEY_NOT_RECEIVE_ONLY_VOICE";
    private static final String KEY_APP_RESTART_AFTER_REBOOT = "KEY_APP_RESTART_AFTER_REBOOT";
    private static final String KEY_SCREEN_LOCK_WHEN_PUSH_TO_TALK = "KEY_SCREEN_LOCK_WHEN_PUSH_TO_TALK";
    private static final String KEY_FOREGROUND_APP_WHEN_PUSH_TO_TALK = "KEY_FOREGROUND_APP_WHEN_PUSH_TO_TALK";
    private static final String KEY_USB_DEVICE_BUTTON_TYPE = "KEY_USB_DEVICE_BUTTON_TYPE";
    private static final String KEY_LAST_PTT_PLAY_BUTTON_TYPE = "KEY_LAST_PTT_PLAY_BUTTON_TYPE";
    private static final String KEY_LAST_PTT_PLAY_BUTTON_VALUE = "KEY_LAST_PTT_PLAY_BUTTON_VALUE";
	private static final String KEY_KIOSK_MODE = "KEY_KIOSK_MODE";
	private static final String KEY_LATEST_NOTICE_ID = "KEY_LATEST_NOTICE_ID";
	/**
	 * The selected slot is saved as decimal text rather than as an int, so it has to be read with
	 * a string loader.
	 */
	private static final String KEY_SELECTED_SLOT_TYPE = "KEY_SELECTED_SLOT_TYPE";
	/**
	 * One key per slot. saveSlotStatus and setEmptySlotStatus map slot types 0 to 3 onto the A, B,
	 * C and ONE_1 keys, while getSlotStatus reads all six keys.
	 */
	private static final String KEY_SLOT_TYPE_A_STATUS_SAVE = "KEY_SLOT_TYPE_A_STATUS_SAVE";
	private static final String KEY_SLOT_TYPE_B_STATUS_SAVE = "KEY_SLOT_TYPE_B_STATUS_SAVE";
	private static final String KEY_SLOT_TYPE_C_STATUS_SAVE = "KEY_SLOT_TYPE_C_STATUS_SAVE";
	private static final String KEY_SLOT_TYPE_ONE_1_STATUS_SAVE = "KEY_SLOT_TYPE_ONE_1_STATUS_SAVE";
	private static final String KEY_SLOT_TYPE_ONE_2_STATUS_SAVE = "KEY_SLOT_TYPE_ONE_2_STATUS_SAVE";
	private static final String KEY_SLOT_TYPE_ONE_3_STATUS_SAVE = "KEY_SLOT_TYPE_ONE_3_STATUS_SAVE";
    private static final String KEY_IS_USE_INTERCEPTION = "KEY_IS_USE_INTERCEPTION";
    private static final String KEY_IS_SKIP_CONNECTED_CHANNEL = "KEY_IS_SKIP_CONNECTED_CHANNEL";
    private static final String KEY_USE_H265 = "KEY_USE_H265";
    private static final String KEY_USE_AUTO_VIDEOSHARE = "KEY_USE_AUTO_VIDEOSHARE";
	private static final String KEY_USE_VIDEOVIEW = "KEY_USE_VIDEOVIEW";
	private static final String KEY_SHOW_MANUBUTTONS = "KEY_SHOW_MANUBUTTONS";
	private static final String KEY_VAS = "KEY_VAS";
	private static final String KEY_CAPACITY_LIMIT_SIZE = "KEY_CAPACITY_LIMIT_SIZE";
    private static final String KEY_FILE_LIMIT_SIZE = "KEY_FILE_LIMIT_SIZE";
	private static final String KEY_FAST_RETRY = "KEY_FAST_RETRY";
	private static final String KEY_USE_ONLY_TCP_ON_WIFI = "KEY_USE_ONLY_TCP_ON_WIFI";
    private static final String KEY_USE_ONLY_TCP_ON_MOBILE = "KEY_USE_ONLY_TCP_ON_MOBILE";
    private static final String KEY_OUTPUT_SPEAKER_AUTO_OFF_ENABLED = "KEY_OUTPUT_SPEAKER_AUTO_OFF_ENABLED";
    private static final String KEY_MIC_TO_SPEAKER_ENABLED = "KEY_MIC_TO_SPEAKER_ENABLED";
    private static final String KEY_NETWORK_LOGGING = "KEY_NETWORK_LOGGING";
	private static final String KEY_DEVELOPMENT_LOGGING = "KEY_DEVELOPMENT_LOGGING";
	private static final String KEY_USE_MULTICAST = "KEY_USE_MULTICAST";
	private static final String KEY_PUSH_TOKEN = "KEY_PUSH_TOKEN";
	private static final String KEY_PTT_MODE = "KEY_PTT_MODE";
	private static final String KEY_ORIENTATION_TYPE = "KEY_ORIENTATION_TYPE";
	private static final String KEY_CONNECTIVITY_TYPE = "KEY_CONNECTIVITY_TYPE";
	private static final String KEY_PHOTO_CHANGE_NUMBER = "KEY_PHOTO_CHANGE_NUMBER";
	private static final String KEY_USE_EARPHONE_WHEN_SCREEN_OFF = "KEY_USE_EARPHONE_WHEN_SCREEN_OFF";
	private static final String KEY_USE_EARPHONE_VALUE = "KEY_USE_EARPHONE_VALUE";
	private static final String KEY_BLUETOOTH_BATTERY_SAVE_MODE = "KEY_BLUETOOTH_BATTERY_SAVE_MODE";
	private static final String KEY_VIDEO_SHARE_BUTTON_VALUE = "KEY_VIDEO_SHARE_BUTTON_VALUE";
	private static final String KEY_IS_NOTIFICATION_PTT = "KEY_IS_NOTIFICATION_PTT";
	private static final String KEY_IS_DISABLE_SCREEN_PTT = "KEY_IS_DISABLE_SCREEN_PTT";
	private static final String KEY_READ_ALERT_MESSAGE = "KEY_READ_ALERT_MESSAGE";
	private static final String KEY_USE_SCREEN_OFF_VIDEOSHARE = "KEY_USE_SCREEN_OFF_VIDEOSHARE";
	private static final String KEY_USE_TOUCH_SCREEN = "KEY_USE_TOUCH_SCREEN";
	private static final String KEY_IS_BEACON_SUPPORT = "KEY_IS_BEACON_SUPPORT";
	private static final String KEY_IS_WIFI_AP_SUPPORT = "KEY_IS_WIFI_AP_SUPPORT";
	private static final String KEY_IS_EXTERNAL_DEVICE_SUPPORT = "KEY_IS_EXTERNAL_DEVICE_SUPPORT";
	private static final String KEY_SHOW_CHANNEL_JOIN = "KEY_SHOW_CHANNEL_JOIN";
	private static final String KEY_SHOW_SPEAKER_PHONE_ICON = "KEY_SHOW_SPEAKER_PHONE_ICON";
	private static final String KEY_IS_USE_SOS_LONG_KEY = "KEY_IS_USE_SOS_LONG_KEY";
	private static final String KEY_NOT_BLUETOOTH_HEADSET = "KEY_NOT_BLUETOOTH_HEADSET";
	private static final String KEY_NOT_BLUETOOTH_PTTBUTTON = "KEY_NOT_BLUETOOTH_PTTBUTTON";
	private static final String KEY_MAIN_FONT_TYPE = "KEY_MAIN_FONT_TYPE";
	private static final String KEY_VIDEO_PTT_CAMERA_TYPE = "KEY_VIDEO_PTT_CAMERA_TYPE";
	private static final String KEY_VIDEO_CAMERA_TYPE = "KEY_VIDEO_CAMERA_TYPE";
	private static final String KEY_FORCE_OBTAIN_EARPHONE_MEDIA_BUTTON = "KEY_FORCE_OBTAIN_EARPHONE_MEDIA_BUTTON";
	private static final String KEY_PTT_ALARM_TIME = "KEY_PTT_ALARM_TIME";
	private static final String KEY_SHOW_LOCATION_POPUP = "KEY_SHOW_LOCATION_POPUP";
	private static final String KEY_SHOW_UPGRAGE_POPUP = "KEY_SHOW_UPGRAGE_POPUP";
	private static final String KEY_FIX_VERTICAL_MODE = "KEY_FIX_VERTICAL_MODE";
	private static final String KEY_LOGOID = "KEY_LOGOID";
	/**
	 * Holds the logo as Base64 text, because SharedPreferences has no byte array type.
	 */
	private static final String KEY_LOGODATA = "KEY_LOGODATA";
	private static final String KEY_PTT_DELETION_CYCLE = "KEY_PTT_DELETION_CYCLE";
	private static final String KEY_PTT_SELECT_DELETION = "KEY_PTT_SELECT_DELETION";
	private static final String KEY_PTT_HISTORY_STORAGE_SIZE = "KEY_PTT_HISTORY_STORAGE_SIZE";
	private static final String KEY_SAVE_PTT_HISTORY = "KEY_SAVE_PTT_HISTORY";
	private static final String KEY_CHAT_DELETION_CYCLE = "KEY_CHAT_DELETION_CYCLE";
	private static final String KEY_CHAT_SELECT_DELETION = "KEY_CHAT_SELECT_DELETION";
	private static final String KEY_CHAT_ALARM_TIME = "KEY_CHAT_ALARM_TIME";
	private static final String KEY_LAST_FILE_MARKER = "KEY_LAST_FILE_MARKER";
	private static final String KEY_LAST_UPLOAD_PERCENT = "KEY_LAST_UPLOAD_PERCENT";
	private static final String KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING = "KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING";
	private static final String KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF = "KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF";
	private static final String KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING_CUSTOM_BUTTON = "KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING_CUSTOM_BUTTON";
	private static final String KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF_CUSTOM_BUTTON = "KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF_CUSTOM_BUTTON";
	private static final String KEY_USE_ONE_TO_ONE_PTT_RECEIVE_LOCK_SOUND = "KEY_USE_ONE_TO_ONE_PTT_RECEIVE_LOCK_SOUND";
	private static final String KEY_SENDS_IVOICE_VIDEO_ONE_TO_ONE_PTT = "KEY_SENDS_IVOICE_VIDEO_ONE_TO_ONE_PTT";
	private static final String KEY_END_IVOICE_VIDEO_PTT = "KEY_END_IVOICE_VIDEO_PTT";
	private static final String KEY_UPLOAD_BANDWIDTH_LIMITATION = "KEY_UPLOAD_BANDWIDTH_LIMITATION";
	private static final String KEY_LIST_FONT_TYPE = "KEY_LIST_FONT_TYPE";
	private static final String KEY_EMERGENCY_EXCEPTION = "KEY_EMERGENCY_EXCEPTION";
	private static final String KEY_BATTERY_DETECTION = "KEY_BATTERY_DETECTION";
	private static final String KEY_EMERGENCY_DETECTION_START_NOW = "KEY_EMERGENCY_DETECTION_START_NOW";
	private static final String KEY_EMERGENCY_DETECTION_RESERVED_START = "KEY_EMERGENCY_DETECTION_RESERVED_START";
	private static final String KEY_MAN_DOWN_TYPE = "KEY_MAN_DOWN_TYPE";
	private static final String KEY_MAN_DOWN = "KEY_MAN_DOWN";
	private static final String KEY_EMERGENCY_DETECTION_NFC= "KEY_EMERGENCY_DETECTION_NFC";

	private static final String KEY_USER_SETTING_PASSWORD = "KEY_USER_SETTING_PASSWORD";

    /**
     * Field initializers describe the state before loadAllPreferences runs. After it, the default
     * passed to each load call decides the value of any key never written. A few differ:
     * isUseVideoView starts false but loads as true, videoQuality starts QUALITY_LOW but loads as
     * QUALITY_MEDIUM, and useEarphoneWhenScreenOff starts true but loads as false.
     */
    private boolean isAutoLogin = true;
    private boolean isSaveID = true;
    private boolean isUseDisconnectionSound = true;
    private boolean isSendsIVoiceVideoPTT = true;
    private boolean isUsePTTReceiveLockSound = true;
    private boolean isUseSOSSendSoundSetting = false;
    private boolean isUseSOSSoundSetting = true;
    private boolean isUseAlertSoundSetting = true;
    private boolean isSearchableMyInfo = false;
    private boolean isReceiveVoiceVideo = true;
    private boolean isReceiveChat = true;
    private boolean isReceiveShareVideo = true;
    private boolean isReceiveJoinChannel = false;
    private boolean isReceiveRequestConnect = true;
    private boolean isBlueToothHeadSet = false;
    private boolean isBlueToothPTTButton = false;
    private boolean isSendLocation = false;
    private boolean isLocationNFC = false;
    private boolean isActiveNFC = false;
    private boolean isForceExit = false;
    private boolean isAutoRotateScreen = true;
    private boolean isPTTOptionLock = false;
    /**
     * Cached URI for the current myID. The two-argument setter overwrites it even when the user ID
     * it is given belongs to another account.
     */
    private String provisionServerURI = "";
    private String pushToken = "";
    private PushButtonPressType pushButtonPressType = PushButtonPressType.PRESS_AND_HOLD;
    private BluetoothButtonType bluetoothButtonType = BluetoothButtonType.AUTO;
    private ExternalButtonType externalButtonType = ExternalButtonType.AUTO;
    private RotationType fileRotationType = RotationType.AUTO;
    private RotationType previewRotationType = RotationType.AUTO;
	private	OrientationType orientationType = OrientationType.AUTO;
    private ConnectivityType connectivityType = ConnectivityType.AUTO;
    private SOSExternalButtonType sosExternalButtonType = SOSExternalButtonType.AUTO;
    private PreviousChannelButtonType previousChannelButtonType = PreviousChannelButtonType.AUTO;
    private NextChannelButtonType nextChannelButtonType = NextChannelButtonType.AUTO;
    private LockPasswordType lockPasswordType = LockPasswordType.ACCOUNT_PASSWORD;
    private ChangeChannelButtonType customChannelSelectedButtonType = ChangeChannelButtonType.NONE;
    private PlayMode playMode = PlayMode.VOIP;
    private MICMode micMode = MICMode.MP3;
    private int customVideo1ButtonValue = -1;
    private int customVideo2ButtonValue = -1;
    private int customAudioButtonValue = -1;
    private int customPictureButtonValue = -1;
    private AudioQuality audioQuality = AudioQuality.QUALITY_MEDIUM;
    /**
     * Plain ints rather than enums, so any stored number comes back unchecked. There is no fromInt
     * step that could turn an unknown value into null.
     */
    private int embeddedRotationType = 4;
    private int androidRotationType = 1;
    private int customPTTButtonDetectionType = -1;
    private int lastOTACustomID = 0;
    private String lastOTACustomContent = "";
    private int lastDeviceCustomID = 0;
    private String lastDeviceCustomContent = "";
    private VideoQuality videoQuality = VideoQuality.QUALITY_LOW;
    private boolean isReceiveOnlyVoiceWhenPushToTalk = false;
    private VideoShareQuality videoShareQuality = VideoShareQuality.QUALITY_MEDIUM;
    private LocationSensitivity locationSensitivity = LocationSensitivity.LOW;
    private LocationTransferCycle locationTransferCycle = LocationTransferCycle.Basics;
    /**
     * Prefix for every key built by the two-argument helpers, so it must hold the right user
     * before any of them runs. loadAllPreferences replaces it from the repository, and setMyID can
     * change it in between.
     */
    private String myID = "";
    /**
     * Starts null, but loadAllPreferences replaces it with an empty string when no camera device
     * has been stored.
     */
    private String usbCameraDevice = null;
    private String bluetoothButtonName = "";
    private String bluetoothButtonID = "";
    private String lmValue = "";
    private String upgradeVersion = "";
    private boolean isHardwareAccelerated = true;
    private boolean isUseUSBCamera = false;
    private int videoShareButtonValue = -1;
    private boolean useScreenOffForVideoShare = false;
    private boolean useTouchScreen = true;
    private boolean isNotificationPTT = true;
    private boolean isDisableScreenPTT = false;
    private boolean isReadAlertMessage = false;
    private boolean isUseInterception = false;
    private boolean isUseSOSLongKey = false;
    private boolean isSkipConnectedChannel = false;
    private boolean isShowChannelJoin = false;
    private boolean isShowSpeakerPhoneIcon = false;
    private boolean isBeaconSupport = false;
	private boolean isWifiAPSupport = false;
	private boolean isExternalDeviceSupport = false;
	private EarphoneButtonType earphoneButtonValue = EarphoneButtonType.DEFAULT_EARPHONE_TOGGLE;
	private boolean useEarphoneWhenScreenOff = true;
	private boolean useForceObtainMediaButton = false;
    private int micAmp = 0;
    private int playAmp = 0;
    private int chAmp = 0;
    private int voipVolume = 100;
    private int mp3Volume = 100;
    private int capacityLimitSize = 100;
    /**
     * Written with putLong and read with loadLong. Reading the same key through getInt would make
     * SharedPreferences throw a ClassCastException, so the long type has to be kept on both sides.
     */
    private long fileLimitSize = 100000000;
	private boolean isAppRestartAfterReboot = true;
	private boolean isScreenLockWhenPushToTalk = true;
	private boolean isAppForegroundWhenPushToTalk = false;
	private boolean isBluetoothBatterySaveMode = false;
	private boolean isFastRetry = true;
	private boolean isKioskMode = false;
	private boolean isUseH265 = false;
	private boolean isUseAutoVideoShare = false;
    private boolean isUseVideoView = false;
    private boolean isShowMenuButtons = true;
    private boolean isUseOnlyTCPOnWiFi = true;
    private boolean isUseOnlyTCPOnMobile = true;
    private boolean outputSpeakerAutoOffEnabled = true;
    private boolean micToSpeakerEnabled = false;
    private boolean isNetworkLogging = true;
    private boolean isDevelopmentLogging = true;
	private PTTMode pttMode = PTTMode.VOICE_PTT;
	private CameraType videoPTTCameraType = CameraType.FRONT_CAMERA;
	private CameraType videoCameraType = CameraType.FRONT_CAMERA;
	/**
	 * Kept in memory only, with no key behind it. It is false in every new instance, and
	 * loadAllPreferences does not touch it.
	 */
	private boolean isNeedToShowUpgrade = false;
	private int pttAlarmTime = 0;
	private boolean isShowLocationPopup = false;
	private boolean isShowUpgradePopup = true;
	private boolean isFixVerticalMode = true;
	/**
	 * null until loadAllPreferences runs, which gives an empty string when no password has been
	 * saved for the user.
	 */
	private String userSettingPassword;
	private int logoID = 0;
	/**
	 * getLogoImage overwrites this field each time it decodes the stored data, including with null
	 * when nothing can be decoded.
	 */
	private Bitmap logoImage = null;
	private int lastUploadPercent = 0;
    private int customButtonValue = -1;
	private int customSOSButtonValue = -1;
    private boolean useLastPTTPlayButtonWhenMediaPlayingForCustomButton = false;
    private boolean useLastPTTPlayButtonWhenScreenOffForCustomButton = false;
    private USBDeviceButtonType usbDeviceButtonType = USBDeviceButtonType.DISABLE;
    private LastPTTPlayButtonType lastPTTPlayButtonType = LastPTTPlayButtonType.OFF;
    private int lastPTTPlayButtonValue = -1;
    private int customChannelPreviousButtonValue = -1;
    private int customChannelNextButtonValue = -1;
    private boolean useLastPTTPlayButtonWhenMediaPlaying = false;
    private boolean useLastPTTPlayButtonWhenScreenOff = false;
	/**
	 * Saved with putFloat and read with loadFloat. 0 is both the initial value and the fallback
	 * for an unset key.
	 */
	private float uploadBandWidthLimitation = 0;
    private int listFontType = 1;
	/**
	 * An instance constant rather than a static one like the other keys. The setting it names has
	 * no cached field and is read from storage on each call.
	 */
	private final String KEY_SEND_LOCATION_OFF_EXPERIENCE = "KEY_SEND_LOCATION_OFF_EXPERIENCE";

    /**
     * Stored by ordinal: setters save type.ordinal() and fromInt matches ordinals, so
     * PRESS_AND_HOLD is 0 and TOGGLE is 1. Reordering or inserting constants here changes what
     * every stored number means for existing users.
     */
    public enum PushButtonPressType {
        PRESS_AND_HOLD, TOGGLE;

        private int value;
        private PushButtonPressType(int value) {
            this.value = value;
        }
        private PushButtonPressType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Linear scan over values(). Any number outside 0..1 returns null, and loadAllPreferences
         * assigns that null to the field as is.
         */
        public static PushButtonPressType fromInt(int value) {
            for(PushButtonPressType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * Eight constants, with ordinals 0 (AUTO) to 7 (DELLKING_R16). Since the ordinal is what gets
     * saved, new constants have to go at the end to keep stored choices pointing at the same
     * button.
     */
    public enum BluetoothButtonType {
        AUTO, CODAWheelOrClick, SeecodeBLE, BluPTT, BlueParrott, ProPTT2_Standard_BLE, AINA_SMART_BUTTON, DELLKING_R16;

        private int value;
        private BluetoothButtonType(int value) {
            this.value = value;
        }
        private BluetoothButtonType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * fromInt(8) or any other number outside 0..7 returns null rather than AUTO.
         */
        public static BluetoothButtonType fromInt(int value) {
            for(BluetoothButtonType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * AUTO, VOLUME_UP, VOLUME_DOWN and CUSTOM are saved as 0 to 3. For example, a custom external
     * button is stored as 3.
     */
    public enum ExternalButtonType {
        AUTO, VOLUME_UP, VOLUME_DOWN, CUSTOM;

        private int value;
        private ExternalButtonType(int value) {
            this.value = value;
        }
        private ExternalButtonType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static ExternalButtonType fromInt(int value) {
            for(ExternalButtonType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * Shared by the file rotation and preview rotation settings. The saved number is the ordinal,
     * not the angle: Rotation90 is stored as 2 and Rotation270 as 4, with AUTO as 0.
     */
    public enum RotationType {
        AUTO, Rotation0, Rotation90, Rotation180, Rotation270;

        private int value;
        private RotationType(int value) {
            this.value = value;
        }
        private RotationType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Returns null for numbers outside 0..4. A stored 90 therefore does not map to Rotation90;
         * it maps to null.
         */
        public static RotationType fromInt(int value) {
            for(RotationType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

	/**
	 * Same layout as RotationType but a separate type with its own key. Orientation180 is saved as
	 * 3.
	 */
	public enum OrientationType {
		AUTO, Orientation0, Orientation90, Orientation180, Orientation270;

		private int value;
		private OrientationType(int value) {
			this.value = value;
		}
		private OrientationType() {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public static OrientationType fromInt(int value) {
			for(OrientationType type : values()){
				if(type.ordinal() == value)
					return type;
			}
			return null;
		}
	}

    /**
     * Only two values, AUTO as 0 and WiFiOrEthernet as 1, so any other stored number loads as
     * null.
     */
    public enum ConnectivityType {
        AUTO, WiFiOrEthernet;

        private int value;
        private ConnectivityType(int value) {
            this.value = value;
        }
        private ConnectivityType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static ConnectivityType fromInt(int value) {
            for(ConnectivityType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * AUTO is 0 and CUSTOM is 1. The custom SOS button's code is kept separately under
     * CUSTOM_SOS_BUTTON_VALUE.
     */
    public enum SOSExternalButtonType {
        AUTO, CUSTOM;

        private int value;
        private SOSExternalButtonType(int value) {
            this.value = value;
        }
        private SOSExternalButtonType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static SOSExternalButtonType fromInt(int value) {
            for(SOSExternalButtonType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * AUTO is 0 and CUSTOM is 1. The custom button code lives under
     * CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE.
     */
    public enum PreviousChannelButtonType {
        AUTO, CUSTOM;

        private int value;
        private PreviousChannelButtonType(int value) {
            this.value = value;
        }
        private PreviousChannelButtonType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static PreviousChannelButtonType fromInt(int value) {
            for(PreviousChannelButtonType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * AUTO is 0 and CUSTOM is 1, paired with the code under CUSTOM_CHANNEL_NEXT_BUTTON_VALUE.
     */
    public enum NextChannelButtonType {
        AUTO, CUSTOM;

        private int value;
        private NextChannelButtonType(int value) {
            this.value = value;
        }
        private NextChannelButtonType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static NextChannelButtonType fromInt(int value) {
            for(NextChannelButtonType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * ACCOUNT_PASSWORD is 0 and is the fallback when nothing is stored. USER_SETTING_PASSWORD is
     * 1.
     */
    public enum LockPasswordType {
        ACCOUNT_PASSWORD, USER_SETTING_PASSWORD;

        private int value;
        private LockPasswordType(int value) {
            this.value = value;
        }
        private LockPasswordType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static LockPasswordType fromInt(int value) {
            for(LockPasswordType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * NONE, PREVIOUS and NEXT are saved as 0, 1 and 2, and NONE is the load fallback.
     */
    public enum ChangeChannelButtonType {
        NONE, PREVIOUS, NEXT;

        private int value;
        private ChangeChannelButtonType(int value) {
            this.value = value;
        }
        private ChangeChannelButtonType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static ChangeChannelButtonType fromInt(int value) {
            for(ChangeChannelButtonType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * MP3 is 0 and VOIP is 1. The load fallback is VOIP, so an unset key reads back as ordinal 1.
     */
    public enum PlayMode {
        MP3, VOIP;

        private int value;
        private PlayMode(int value) {
            this.value = value;
        }
        private PlayMode() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static PlayMode fromInt(int value) {
            for(PlayMode type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * Has the same constant names as PlayMode but is a separate type under KEY_MIC_MODE. Here the
     * load fallback is MP3, which is ordinal 0.
     */
    public enum MICMode {
        MP3, VOIP;

        private int value;
        private MICMode(int value) {
            this.value = value;
        }
        private MICMode() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static MICMode fromInt(int value) {
            for(MICMode type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * Seven constants, listed from QUALITY_FULL_HD at 0 to QUALITY_MICRO_NB at 6. The fallback
     * QUALITY_MEDIUM is stored as 4.
     */
    public enum AudioQuality {
        QUALITY_FULL_HD, QUALITY_HD, QUALITY_HIGHEST, QUALITY_HIGH, QUALITY_MEDIUM, QUALITY_LOW, QUALITY_MICRO_NB;

        private int value;
        private AudioQuality(int value) {
            this.value = value;
        }
        private AudioQuality() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Numbers outside 0..6 give null, which then becomes the audioQuality field after a load.
         */
        public static AudioQuality fromInt(int value) {
            for(AudioQuality type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * QUALITY_HIGH, QUALITY_MEDIUM and QUALITY_LOW are 0, 1 and 2. loadAllPreferences falls back
     * to 1, which is medium.
     */
    public enum VideoQuality {
        QUALITY_HIGH, QUALITY_MEDIUM, QUALITY_LOW;

        private int value;
        private VideoQuality(int value) {
            this.value = value;
        }
        private VideoQuality() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static VideoQuality fromInt(int value) {
            for(VideoQuality type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * Six constants. The load fallback QUALITY_MEDIUM is ordinal 3, and DIRECT_SETTING is ordinal
     * 5.
     */
    public enum VideoShareQuality {
        QUALITY_FULL_HD, QUALITY_HIGHEST, QUALITY_HIGH, QUALITY_MEDIUM, QUALITY_LOW, DIRECT_SETTING;

        private int value;
        private VideoShareQuality(int value) {
            this.value = value;
        }
        private VideoShareQuality() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static VideoShareQuality fromInt(int value) {
            for(VideoShareQuality type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * HIGH is 0 and LOW is 2. The load fallback is LOW, so an unset key reads as 2.
     */
    public enum LocationSensitivity {
        HIGH, MEDIUM, LOW;

        private int value;
        private LocationSensitivity(int value) {
            this.value = value;
        }
        private LocationSensitivity() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static LocationSensitivity fromInt(int value) {
            for(LocationSensitivity type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * Basics, Thirty and Fifteen are stored as 0, 1 and 2. The stored number is the ordinal, not
     * any count the names suggest.
     */
    public enum LocationTransferCycle {
        Basics, Thirty, Fifteen;

        private int value;
        private LocationTransferCycle(int value) {
            this.value = value;
        }
        private LocationTransferCycle() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static LocationTransferCycle fromInt(int value) {
            for(LocationTransferCycle type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

	/**
	 * DEFAULT_EARPHONE_TOGGLE is 0 and is the load fallback. SPECIFIC_EARPHONE is 2.
	 */
	public enum EarphoneButtonType {
		DEFAULT_EARPHONE_TOGGLE, DEFAULT_EARPHONE_PUSH_AND_HOLD, SPECIFIC_EARPHONE;

		private int value;
		private EarphoneButtonType(int value) {
			this.value = value;
		}
		private EarphoneButtonType() {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public static EarphoneButtonType fromInt(int value) {
			for(EarphoneButtonType type : values()){
				if(type.ordinal() == value)
					return type;
			}
			return null;
		}
	}

	/**
	 * VOICE_PTT is 0 and VIDEO_PTT is 1. setPttMode saves the ordinal.
	 */
	public enum PTTMode {
		VOICE_PTT, VIDEO_PTT;

		private int value;
		private PTTMode(int value) {
			this.value = value;
		}
		private PTTMode() {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public static PTTMode fromInt(int value) {
			for(PTTMode type : values()){
				if(type.ordinal() == value)
					return type;
			}
			return null;
		}
	}

	/**
	 * BACK_CAMERA is listed first, so it is stored as 0 and FRONT_CAMERA as 1. Swapping these two
	 * lines would flip every stored camera choice.
	 */
	public enum CameraType {
		BACK_CAMERA, FRONT_CAMERA;

		private int value;
		private CameraType(int value) {
			this.value = value;
		}
		private CameraType() {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public static CameraType fromInt(int value) {
			for(CameraType type : values()){
				if(type.ordinal() == value)
					return type;
			}
			return null;
		}
	}

    /**
     * DISABLE is 0 and is the load fallback. SMARTSEE is 1.
     */
    public enum USBDeviceButtonType {
        DISABLE, SMARTSEE;

        private int value;
        private USBDeviceButtonType(int value) {
            this.value = value;
        }
        private USBDeviceButtonType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static USBDeviceButtonType fromInt(int value) {
            for(USBDeviceButtonType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * OFF (0) and NONE (1) are distinct stored values. OFF is the load fallback, and CUSTOM is
     * stored as 4.
     */
    public enum LastPTTPlayButtonType {
        OFF, NONE, VOLUME_UP, VOLUME_DOWN, CUSTOM;

        private int value;
        private LastPTTPlayButtonType(int value) {
            this.value = value;
        }
        private LastPTTPlayButtonType() {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static LastPTTPlayButtonType fromInt(int value) {
            for(LastPTTPlayButtonType type : values()){
                if(type.ordinal() == value)
                    return type;
            }
            return null;
        }
    }

	/**
	 * Two constants, GENERAL_SETTING at 0 and DIRECT_SETTING at 1, with the same ordinal lookup as
	 * the other enums.
	 */
	public enum ManDownType {
		GENERAL_SETTING, DIRECT_SETTING;
		private int value;
		private ManDownType(int value) {
			this.value = value;
		}
		private ManDownType() {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public static ManDownType fromInt(int value) {
			for(ManDownType type : values()){
				if(type.ordinal() == value)
					return type;
			}
			return null;
		}
	}

    /**
     * Refreshes every cached field from storage for the user the repository reports. Call it again
     * after the user changes, or the getters keep serving the previous user's values. Each enum is
     * read as an ordinal with the default constant's ordinal as fallback and then mapped through
     * fromInt, so a stored number outside the enum's range leaves that field null.
     */
    public void loadAllPreferences() {

        // Has to come before every load below, because each of them puts myID in front of its key.
        // It also replaces whatever setMyID set earlier, so only the repository's user ID is used
        // from here on.
        myID = PTTRepository.getInstance(context).getMine().userID;
        DLog.log(TAG, "PTTPreferences loadAllPreferences myID : " + myID);

        provisionServerURI = loadString(KEY_PROVISION_SERVER_URI, "");
        isAutoLogin = loadBool(KEY_AUTO_LOGIN, true);
        isSaveID = loadBool(KEY_SAVE_ID, true);
        isUseDisconnectionSound = loadBool(KEY_USE_DISCONNECTION_SOUND, true);
        isSendsIVoiceVideoPTT = loadBool(KEY_SENDS_IVOICE_VIDEO_PTT, true);
        isUsePTTReceiveLockSound = loadBool(KEY_USE_PTT_RECEIVE_LOCK_SOUND, true);
        isUseSOSSoundSetting = loadBool(KEY_USE_SOS_SOUND_SETTING, true);
        isUseSOSSendSoundSetting = loadBool(KEY_USE_SOS_SEND_SOUND_SETTING, false);
        isUseAlertSoundSetting = loadBool(KEY_USE_ALERT_SOUND_SETTING, true);
        isSearchableMyInfo = loadBool(KEY_SEARCHABLE_MYINFO, false);
        // The KEY_NOT_RECEIVE_* values go straight into the receive flags. Their fallback is true,
        // except for join channel, which falls back to false.
        isReceiveVoiceVideo = loadBool(KEY_NOT_RECEIVE_VOICE_VIDEO, true);
        isReceiveChat = loadBool(KEY_NOT_RECEIVE_CHAT, true);
        isReceiveShareVideo = loadBool(KEY_NOT_RECEIVE_SHARE_VIDEO, true);
        isReceiveJoinChannel = loadBool(KEY_NOT_RECEIVE_JOIN_CHANNEL, false);
		isReceiveRequestConnect = loadBool(KEY_NOT_RECEIVE_REQUEST_CONNECT, true);
        isSendLocation = loadBool(KEY_SEND_LOCATION, false);
		isAutoRotateScreen = loadBool(KEY_AUTO_ROTATE_SCREEN, true);
        isPTTOptionLock = loadBool(KEY_PTT_OPTION_LOCK, false);
        isLocationNFC = loadBool(KEY_LOCATION_NFC, false);
        // USBDeviceButtonType falls back to DISABLE (0) and LastPTTPlayButtonType to OFF (0). A
        // stored number outside their ranges produces a null field.
        usbDeviceButtonType = USBDeviceButtonType.fromInt(loadInt(KEY_USB_DEVICE_BUTTON_TYPE, USBDeviceButtonType.DISABLE.ordinal()));
        lastPTTPlayButtonType = LastPTTPlayButtonType.fromInt(loadInt(KEY_LAST_PTT_PLAY_BUTTON_TYPE, LastPTTPlayButtonType.OFF.ordinal()));
        lastPTTPlayButtonValue = loadInt(KEY_LAST_PTT_PLAY_BUTTON_VALUE, -1);
        customChannelPreviousButtonValue = loadInt(CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE, -1);
        customChannelNextButtonValue = loadInt(CUSTOM_CHANNEL_NEXT_BUTTON_VALUE, -1);
        isActiveNFC = loadBool(KEY_ACTIVE_NFC, false);
        pushButtonPressType = PushButtonPressType.fromInt(loadInt(KEY_PUSH_BUTTON_TYPE, PushButtonPressType.PRESS_AND_HOLD.ordinal()));
        bluetoothButtonType = BluetoothButtonType.fromInt(loadInt(KEY_BLUETOOTH_BUTTON_TYPE, BluetoothButtonType.AUTO.ordinal()));
        externalButtonType = ExternalButtonType.fromInt(loadInt(KEY_EXTERNAL_BUTTON_TYPE, ExternalButtonType.AUTO.ordinal()));
        fileRotationType = RotationType.fromInt(loadInt(KEY_FILEROTATION_TYPE, RotationType.AUTO.ordinal()));
        previewRotationType = RotationType.fromInt(loadInt(KEY_PREVIEWROTATION_TYPE, RotationType.AUTO.ordinal()));
		orientationType = OrientationType.fromInt(loadInt(KEY_ORIENTATION_TYPE, OrientationType.AUTO.ordinal()));
        connectivityType = ConnectivityType.fromInt(loadInt(KEY_CONNECTIVITY_TYPE, ConnectivityType.AUTO.ordinal()));
        previousChannelButtonType = PreviousChannelButtonType.fromInt(loadInt(KEY_PREVIOUS_CHANNEL_BUTTON_TYPE, PreviousChannelButtonType.AUTO.ordinal()));
        nextChannelButtonType = NextChannelButtonType.fromInt(loadInt(KEY_NEXT_CHANNEL_BUTTON_TYPE, NextChannelButtonType.AUTO.ordinal()));
        sosExternalButtonType = SOSExternalButtonType.fromInt(loadInt(KEY_SOS_EXTERNAL_BUTTON_TYPE, SOSExternalButtonType.AUTO.ordinal()));
        lockPasswordType = LockPasswordType.fromInt(loadInt(KEY_LOCK_PASSWORD_TYPE, LockPasswordType.ACCOUNT_PASSWORD.ordinal()));
        customChannelSelectedButtonType = ChangeChannelButtonType.fromInt(loadInt(KEY_CHANGE_CHANNEL_BUTTON_TYPE, ChangeChannelButtonType.NONE.ordinal()));
        playMode = PlayMode.fromInt(loadInt(KEY_PLAY_MODE, PlayMode.VOIP.ordinal()));
        micMode = MICMode.fromInt(loadInt(KEY_MIC_MODE, MICMode.MP3.ordinal()));
		mp3Volume = loadInt(KEY_MP3_VOLUME, 100);
		voipVolume = loadInt(KEY_VOIP_VOLUME, 100);
		playAmp = loadInt(KEY_PLAY_AMP, 0);
		micAmp = loadInt(KEY_MIC_AMP, 0);
        customVideo1ButtonValue = loadInt(CUSTOM_VIDEO1_BUTTON_VALUE, -1);
        customVideo2ButtonValue = loadInt(CUSTOM_VIDEO2_BUTTON_VALUE, -1);
        customAudioButtonValue = loadInt(CUSTOM_AUDIO_BUTTON_VALUE, -1);
        customPictureButtonValue = loadInt(CUSTOM_PICTURE_BUTTON_VALUE, -1);
        audioQuality = AudioQuality.fromInt(loadInt(KEY_AUDIO_QUALITY, AudioQuality.QUALITY_MEDIUM.ordinal()));
        // The fallback here is QUALITY_MEDIUM (ordinal 1), not the field's initial QUALITY_LOW, so
        // an unset key ends up as medium once loading runs.
        videoQuality = VideoQuality.fromInt(loadInt(KEY_VIDEO_QUALITY, VideoQuality.QUALITY_MEDIUM.ordinal()));
        videoShareQuality = VideoShareQuality.fromInt(loadInt(KEY_VIDEO_SHARE_QUALITY, VideoShareQuality.QUALITY_MEDIUM.ordinal()));
        locationSensitivity = LocationSensitivity.fromInt(loadInt(KEY_LOCATION_SENSITIVITY, LocationSensitivity.LOW.ordinal()));
        locationTransferCycle = LocationTransferCycle.fromInt(loadInt(KEY_LOCATION_TRANSFER_CYCLE, LocationTransferCycle.Basics.ordinal()));
        embeddedRotationType = loadInt(KEY_EMBEDDED_ROTATION_TYPE, 4);
        androidRotationType = loadInt(KEY_ANDROID_ROTATION_TYPE, 1);
        customPTTButtonDetectionType = loadInt(KEY_CUSTOM_PTT_BUTTON_DETECTION_TYPE, -1);
        lastOTACustomID = loadInt(KEY_LAST_OTA_CUSTOM_ID, 0);
        lastOTACustomContent = loadString(KEY_LAST_OTA_CUSTOM_CONTENT, "");
        lastDeviceCustomID = loadInt(KEY_LAST_DEVICE_CUSTOM_ID, 0);
        lastDeviceCustomContent = loadString(KEY_LAST_DEVICE_CUSTOM_CONTENT, "");
		// Replaces the initial null with an empty string when no camera device has been stored.
		usbCameraDevice = loadString(KEY_USB_CAMERA_DEVICE, "");
        bluetoothButtonName = loadString(KEY_BLUETOOTH_BUTTON_NAME, "");
        bluetoothButtonID = loadString(KEY_BLUETOOTH_BUTTON_ID, "");
        lmValue = loadString(KEY_LM_VALUE, "");
        upgradeVersion = loadString(KEY_UPGRADE_VERSION, "");
        isHardwareAccelerated = loadBool(KEY_HARDWARE_ACCELERATION, true);
        isUseUSBCamera = loadBool(KEY_USE_USB_CAMERA, false);
        isForceExit = loadBool(KEY_FORCE_APP_EXIT, false);
        isReceiveOnlyVoiceWhenPushToTalk = loadBool(KEY_NOT_RECEIVE_ONLY_VOICE, false);
		capacityLimitSize = loadInt(KEY_CAPACITY_LIMIT_SIZE, 100);
        // Uses the long reader to match setFileLimitSize, which writes the value with putLong.
        fileLimitSize = loadLong(KEY_FILE_LIMIT_SIZE, 100000000);
		isAppRestartAfterReboot = loadBool(KEY_APP_RESTART_AFTER_REBOOT, true);
		isScreenLockWhenPushToTalk = loadBool(KEY_SCREEN_LOCK_WHEN_PUSH_TO_TALK, true);
		isAppForegroundWhenPushToTalk = loadBool(KEY_FOREGROUND_APP_WHEN_PUSH_TO_TALK, false);
		isFastRetry = loadBool(KEY_FAST_RETRY, true);
		isKioskMode = loadBool(KEY_KIOSK_MODE, false);
		isUseH265 = loadBool(KEY_USE_H265, false);
		isUseAutoVideoShare = loadBool(KEY_USE_AUTO_VIDEOSHARE, false);
        // Falls back to true, while the field starts as false. A fresh user therefore gets true
        // after loading.
        isUseVideoView = loadBool(KEY_USE_VIDEOVIEW, true);
        isShowMenuButtons = loadBool(KEY_SHOW_MANUBUTTONS, true);
        isUseOnlyTCPOnWiFi = loadBool(KEY_USE_ONLY_TCP_ON_WIFI, true);
        isUseOnlyTCPOnMobile = loadBool(KEY_USE_ONLY_TCP_ON_MOBILE, true);
        outputSpeakerAutoOffEnabled = loadBool(KEY_OUTPUT_SPEAKER_AUTO_OFF_ENABLED, true);
        micToSpeakerEnabled = loadBool(KEY_MIC_TO_SPEAKER_ENABLED, false);
        isNetworkLogging = loadBool(KEY_NETWORK_LOGGING, true);
		isDevelopmentLogging = loadBool(KEY_DEVELOPMENT_LOGGING, true);
        // isUseMulticast is declared further down the class. Where a field is declared has no
        // effect on this assignment.
        isUseMulticast = loadBool(KEY_USE_MULTICAST, false);
        pushToken = loadString(KEY_PUSH_TOKEN, "");
		pttAlarmTime = loadInt(KEY_PTT_ALARM_TIME, 0);
		isShowLocationPopup = loadBool(KEY_SHOW_LOCATION_POPUP, false);
		isShowUpgradePopup = loadBool(KEY_SHOW_UPGRAGE_POPUP, true);
		isFixVerticalMode = loadBool(KEY_FIX_VERTICAL_MODE, true);
		userSettingPassword = loadString(KEY_USER_SETTING_PASSWORD, "");
		isBluetoothBatterySaveMode = loadBool(KEY_BLUETOOTH_BATTERY_SAVE_MODE, false);
		videoShareButtonValue = loadInt(KEY_VIDEO_SHARE_BUTTON_VALUE, -1);
		useScreenOffForVideoShare = loadBool(KEY_USE_SCREEN_OFF_VIDEOSHARE, false);
		useTouchScreen = loadBool(KEY_USE_TOUCH_SCREEN, true);
		isNotificationPTT = loadBool(KEY_IS_NOTIFICATION_PTT, true);
		isDisableScreenPTT = loadBool(KEY_IS_DISABLE_SCREEN_PTT, false);
		isReadAlertMessage = loadBool(KEY_READ_ALERT_MESSAGE, false);
        isUseInterception = loadBool(KEY_IS_USE_INTERCEPTION, false);
        isSkipConnectedChannel = loadBool(KEY_IS_SKIP_CONNECTED_CHANNEL, false);
        isUseSOSLongKey = loadBool(KEY_IS_USE_SOS_LONG_KEY, false);
        isShowChannelJoin = loadBool(KEY_SHOW_CHANNEL_JOIN, false);
        isShowSpeakerPhoneIcon = loadBool(KEY_SHOW_SPEAKER_PHONE_ICON, false);
        isBeaconSupport = loadBool(KEY_IS_BEACON_SUPPORT, false);
        isWifiAPSupport = loadBool(KEY_IS_WIFI_AP_SUPPORT, false);
        isExternalDeviceSupport = loadBool(KEY_IS_EXTERNAL_DEVICE_SUPPORT, false);
		// Falls back to false here, although the field's initializer is true.
		useEarphoneWhenScreenOff = loadBool(KEY_USE_EARPHONE_WHEN_SCREEN_OFF, false);
		earphoneButtonValue = EarphoneButtonType.fromInt(loadInt(KEY_USE_EARPHONE_VALUE, EarphoneButtonType.DEFAULT_EARPHONE_TOGGLE.ordinal()));
		isBlueToothHeadSet = loadBool(KEY_NOT_BLUETOOTH_HEADSET, false);
		isBlueToothPTTButton = loadBool(KEY_NOT_BLUETOOTH_PTTBUTTON, false);
		pttMode = PTTMode.fromInt(loadInt(KEY_PTT_MODE, PTTMode.VOICE_PTT.ordinal()));
		videoPTTCameraType = CameraType.fromInt(loadInt(KEY_VIDEO_PTT_CAMERA_TYPE, CameraType.FRONT_CAMERA.ordinal()));
		// Only the fallback differs by model. Once KEY_VIDEO_CAMERA_TYPE has been saved, the
		// stored ordinal wins on every device.
		if (Build.MODEL.equals("DSJ-HYTS7A1")) {
			// this model defaults to the back camera
			videoCameraType = CameraType.fromInt(loadInt(KEY_VIDEO_CAMERA_TYPE, CameraType.BACK_CAMERA.ordinal()));
		} else {
			videoCameraType = CameraType.fromInt(loadInt(KEY_VIDEO_CAMERA_TYPE, CameraType.FRONT_CAMERA.ordinal()));
		}
		useForceObtainMediaButton = loadBool(KEY_FORCE_OBTAIN_EARPHONE_MEDIA_BUTTON, false);
		logoID = loadInt(KEY_LOGOID, 0);
		// getLogoImage decodes the stored Base64 text and also assigns logoImage itself. When no
		// logo is stored, the result is null.
		logoImage = getLogoImage();
		lastUploadPercent = loadInt(KEY_LAST_UPLOAD_PERCENT, 0);
		listFontType = loadInt(KEY_LIST_FONT_TYPE, 1);
		useLastPTTPlayButtonWhenMediaPlaying = loadBool(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING, false);
		useLastPTTPlayButtonWhenScreenOff = loadBool(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF, false);
		customButtonValue = loadInt(CUSTOM_BUTTON_VALUE, -1);
		customSOSButtonValue = loadInt(CUSTOM_SOS_BUTTON_VALUE, -1);
		useLastPTTPlayButtonWhenMediaPlayingForCustomButton = loadBool(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING_CUSTOM_BUTTON, false);
		useLastPTTPlayButtonWhenScreenOffForCustomButton = loadBool(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF_CUSTOM_BUTTON, false);
		// With nothing stored, the limit stays 0, the same as the field's initial value.
		uploadBandWidthLimitation = loadFloat(KEY_UPLOAD_BANDWIDTH_LIMITATION, 0);
	}

    // My ID
    public String getMyID() {
        // After loadAllPreferences this is the repository's user ID, which is also the prefix in
        // use for keys.
        return myID;
    }
    /**
     * Switches the key prefix for every later load and save but reloads nothing, so the getters
     * keep the previous user's cached values until loadAllPreferences runs. That method then
     * overwrites myID again from the repository.
     */
    public void setMyID(String id) {
        myID = id;
    }

	// VAS
	public void setVAS(String VAS) {
		// No cached field backs this value. It is written and read straight through storage under
		// the user-prefixed key.
		saveString(KEY_VAS, VAS);
	}

	public String getVAS() {
		// Returns "111111" when nothing has been saved for the current user.
		return loadString(KEY_VAS, "111111");
	}

    // latest Notice ID
    public void setLatestNoticeID(int latestNoticeID) {
        // Not cached. getLatestNoticeID reads storage each time and returns 0 when nothing has
        // been stored.
        saveInt(KEY_LATEST_NOTICE_ID, latestNoticeID);
    }

    public int getLatestNoticeID() {
        return loadInt(KEY_LATEST_NOTICE_ID, 0);
    }

	// SlotType
	public void setSelectedSlotType(int slotType) {
		// Stored as text, so slot 2 becomes "2" and getSeledtedSlotType returns a String the
		// caller has to parse.
		saveString(KEY_SELECTED_SLOT_TYPE, Integer.toString(slotType));
	}

	public String getSeledtedSlotType() {
		// Falls back to "0" when no slot has been selected for this user.
		return loadString(KEY_SELECTED_SLOT_TYPE, Integer.toString(0));
	}

	/**
	 * Packs the six arguments, in argument order, into one comma-separated string and stores it
	 * under the key for its slot. For example, slotType 1, connId 7, true, false, false, true
	 * becomes "1,7,true,false,false,true" under KEY_SLOT_TYPE_B_STATUS_SAVE. Any slot type other
	 * than 0 to 3 is built and logged but not written.
	 */
	public void saveSlotStatus(int slotType, int connId, boolean isLocation, boolean isSOSSound,
	boolean isOneChSound, boolean isVolumeControl) {
		String slotStatus = Integer.toString(slotType)  +
				","  + Integer.toString(connId)  +
				","  + String.valueOf(isLocation) +
				","  + String.valueOf(isSOSSound) +
				","  + String.valueOf(isOneChSound) +
				","  + String.valueOf(isVolumeControl);
		DLog.log(TAG, "saveSlotStatus <===================== offLineProvision slotStatus : " + slotStatus);
		switch (slotType) {
			case 0:
				saveString(KEY_SLOT_TYPE_A_STATUS_SAVE, slotStatus);
				break;
			case 1:
				saveString(KEY_SLOT_TYPE_B_STATUS_SAVE, slotStatus);
				break;
			case 2:
				saveString(KEY_SLOT_TYPE_C_STATUS_SAVE, slotStatus);
				break;
			case 3:
				saveString(KEY_SLOT_TYPE_ONE_1_STATUS_SAVE, slotStatus);
				break;
		}
	}

	/**
	 * Writing null through putString removes the key in SharedPreferences, so the slot then counts
	 * as absent and getSlotStatus leaves it out. Slot types outside 0 to 3 change nothing.
	 */
	public void setEmptySlotStatus(int slotType) {
		DLog.log(TAG, "setEmptySlotStatus <===================== offLineProvision slotType : " + slotType);
		switch (slotType) {
			case 0:
				saveString(KEY_SLOT_TYPE_A_STATUS_SAVE, null);
				break;
			case 1:
				saveString(KEY_SLOT_TYPE_B_STATUS_SAVE, null);
				break;
			case 2:
				saveString(KEY_SLOT_TYPE_C_STATUS_SAVE, null);
				break;
			case 3:
				saveString(KEY_SLOT_TYPE_ONE_1_STATUS_SAVE, null);
				break;
		}
	}

	/**
	 * Gathers the stored slot strings in the fixed order A, B, C, ONE_1, ONE_2, ONE_3 and skips
	 * absent keys. List positions are therefore not slot numbers: with only B and ONE_1 stored,
	 * index 0 holds B and index 1 holds ONE_1. Each present key is read twice, once with a null
	 * fallback to test presence and once for the value.
	 */
	public ArrayList<String> getSlotStatus() {
		ArrayList<String> slotStatusList = new ArrayList<>();
		if (loadString(KEY_SLOT_TYPE_A_STATUS_SAVE, null) != null) {
			slotStatusList.add(loadString(KEY_SLOT_TYPE_A_STATUS_SAVE, ""));
		}
		if (loadString(KEY_SLOT_TYPE_B_STATUS_SAVE, null) != null) {
			slotStatusList.add(loadString(KEY_SLOT_TYPE_B_STATUS_SAVE, ""));
		}
		if (loadString(KEY_SLOT_TYPE_C_STATUS_SAVE, null) != null) {
			slotStatusList.add(loadString(KEY_SLOT_TYPE_C_STATUS_SAVE, ""));
		}
		if (loadString(KEY_SLOT_TYPE_ONE_1_STATUS_SAVE, null) != null) {
			slotStatusList.add(loadString(KEY_SLOT_TYPE_ONE_1_STATUS_SAVE, ""));
		}
		if (loadString(KEY_SLOT_TYPE_ONE_2_STATUS_SAVE, null) != null) {
			slotStatusList.add(loadString(KEY_SLOT_TYPE_ONE_2_STATUS_SAVE, ""));
		}
		if (loadString(KEY_SLOT_TYPE_ONE_3_STATUS_SAVE, null) != null) {
			slotStatusList.add(loadString(KEY_SLOT_TYPE_ONE_3_STATUS_SAVE, ""));
		}
		return slotStatusList;
	}

    /**
     * Uses the given user ID as prefix instead of myID, so it can read any account's URI and
     * leaves the cached field alone. It returns an empty string when that user has none stored.
     */
    public String getProvisionServerURI(String userID) {
        return loadString(userID, KEY_PROVISION_SERVER_URI, "");
    }

    /**
     * Returns the cached value from the last load or setter. That may be another account's URI if
     * the two-argument setter was last called for a different user.
     */
    public String getProvisionServerURI() {
        return provisionServerURI;
    }

    /**
     * Stores the URI under the current myID prefix and updates the cache.
     */
    public void setProvisionServerURI(String provisionServerURI) {
        DLog.log(TAG, "setProvisionServerURI => provisionServerURI : " + provisionServerURI + " myID : " + myID);
        this.provisionServerURI = provisionServerURI;
        saveString(KEY_PROVISION_SERVER_URI, provisionServerURI);
    }

    /**
     * Writes under the given user ID's prefix but also replaces the cached field. After a call for
     * another account, the no-argument getter returns that account's URI until the next reload.
     */
    public void setProvisionServerURI(String userID, String provisionServerURI) {
        DLog.log(TAG, "setProvisionServerURI => provisionServerURI : " + provisionServerURI + " userID : " + userID);
        this.provisionServerURI = provisionServerURI;
        saveString(userID, KEY_PROVISION_SERVER_URI, provisionServerURI);
    }

    // Auto-Login
    public boolean isAutoLogin() {
		// Reads storage on each call rather than the cached isAutoLogin field. The result
		// therefore follows whatever myID holds at that moment, even before loadAllPreferences,
		// and falls back to true.
		DLog.log(TAG, "isAutoLogin=> myID : "+myID);
        return loadBool(KEY_AUTO_LOGIN, true);
    }

    // Save / Recall ID
    public boolean isSaveID() {
		// Like isAutoLogin, reads storage directly under the current prefix and falls back to true
		// when the key is unset.
		DLog.log(TAG, "isSaveID=> myID : "+myID);
        return loadBool(KEY_SAVE_ID, true);
    }

    // Auto-Login
    public void setIsAutoLogin(boolean enabled) {
        // Also keeps the cached field current, although isAutoLogin() itself reads the stored
        // value.
        isAutoLogin = enabled;
        saveBool(KEY_AUTO_LOGIN, enabled);
    }

    // Save ID
    public void setIsSaveID(boolean enabled) {
        isSaveID = enabled;
        saveBool(KEY_SAVE_ID, enabled);
    }

    public boolean isUseDisconnectionSound() {
        return isUseDisconnectionSound;
    }

    /**
     * Most setters below follow this pattern: update the cached field, then commit under the
     * myID-prefixed key. A setter called before loadAllPreferences therefore writes under whatever
     * myID holds at that time.
     */
    public void setUseDisconnectionSound(boolean enabled) {
        isUseDisconnectionSound = enabled;
        saveBool(KEY_USE_DISCONNECTION_SOUND, enabled);
    }

	// AutoRotateScreen
    public boolean isAutoRotateScreen() {
        return isAutoRotateScreen;
    }
    public void setAutoRotateScreen(boolean enabled) {
        isAutoRotateScreen = enabled;
        saveBool(KEY_AUTO_ROTATE_SCREEN, enabled);
    }

    // for Embedded Device
    public int getEmbeddedRotationType() {
        return embeddedRotationType;
    }

    /**
     * Saved as a plain int, not as an ordinal, so there is no fromInt range check when it is
     * loaded back.
     */
    public void setEmbeddedRotationType(int type) {
        embeddedRotationType = type;
        saveInt(KEY_EMBEDDED_ROTATION_TYPE, type);
    }

    // for Android Device
    public int getAndroidRotationType() {
        return androidRotationType;
    }

    /**
     * Any int is stored as given. loadAllPreferences falls back to 1 for a user who never set it.
     */
    public void setAndroidRotationType(int type) {
        androidRotationType = type;
        saveInt(KEY_ANDROID_ROTATION_TYPE, type);
    }

    // iVoice video PTT Sends
    public boolean isSendsIVoiceVideoPTT() {
        return isSendsIVoiceVideoPTT;
    }

    public void setSendsIVoiceVideoPTT(boolean enabled) {
        isSendsIVoiceVideoPTT = enabled;
        saveBool(KEY_SENDS_IVOICE_VIDEO_PTT, enabled);
    }

    // PTT Receive Lock Sound
    public boolean isUsePTTReceiveLockSound() {
        return isUsePTTReceiveLockSound;
    }

    public void setUsePTTReceiveLockSound(boolean enabled) {
        isUsePTTReceiveLockSound = enabled;
        saveBool(KEY_USE_PTT_RECEIVE_LOCK_SOUND, enabled);
    }

    // SOS Sound Setting
    public boolean isUseSOSSoundSetting() {
        return isUseSOSSoundSetting;
    }

    public void setUseSOSSoundSetting(boolean enabled) {
        isUseSOSSoundSetting = enabled;
        saveBool(KEY_USE_SOS_SOUND_SETTING, enabled);
    }

    // SOS Send Sound Setting
    public boolean isUseSOSSendSoundSetting() {
        return isUseSOSSendSoundSetting;
    }

    public void setUseSOSSendSoundSetting(boolean enabled) {
        isUseSOSSendSoundSetting = enabled;
        // Unlike the other sound settings, which fall back to true on load, this one falls back to
        // false.
        saveBool(KEY_USE_SOS_SEND_SOUND_SETTING, enabled);
    }

    // Alert Sound Setting
    public boolean isUseAlertSoundSetting() {
        return isUseAlertSoundSetting;
    }

    public void setUseAlertSoundSetting(boolean enabled) {
        isUseAlertSoundSetting = enabled;
        saveBool(KEY_USE_ALERT_SOUND_SETTING, enabled);
    }

    // PTT OPTION Menu Lock
    public boolean isPTTOptionLock() {
        return isPTTOptionLock;
    }

    public void setPTTOptionLock(boolean enabled) {
        isPTTOptionLock = enabled;
        saveBool(KEY_PTT_OPTION_LOCK, enabled);
    }

    // Search my info
    public boolean isSearchableMyInfo() {
        return isSearchableMyInfo;
    }

    public void setIsSearchableMyInfo(boolean enabled) {
        // Off by default: loadAllPreferences falls back to false when this key was never written.
        isSearchableMyInfo = enabled;
        saveBool(KEY_SEARCHABLE_MYINFO, enabled);
    }

    // Receive Voice Video
    public boolean isReceiveVoiceVideo() {
        return isReceiveVoiceVideo;
    }

    /**
     * Stores isReceive under KEY_NOT_RECEIVE_VOICE_VIDEO unchanged. loadAllPreferences reads it
     * back into isReceiveVoiceVideo with true as fallback, so the NOT in the key text inverts
     * nothing.
     */
    public void setIsReceiveVoiceVideo(boolean isReceive) {
        isReceiveVoiceVideo = isReceive;
        saveBool(KEY_NOT_RECEIVE_VOICE_VIDEO, isReceive);
    }
    
    // Bluetooth Headset
    public boolean isBlueToothHeadSet() {
        return isBlueToothHeadSet;
    }

    /**
     * Stored under KEY_NOT_BLUETOOTH_HEADSET exactly as passed and loaded back with false as
     * fallback.
     */
    public void setIsBlueToothHeadSet(boolean isReceive) {
        isBlueToothHeadSet = isReceive;
        saveBool(KEY_NOT_BLUETOOTH_HEADSET, isReceive);
    }

	// Bluetooth PTTButton
	public boolean isBlueToothPTTButton() {
		return isBlueToothPTTButton;
	}

	public void setIsBlueToothPTTButton(boolean isReceive) {
		isBlueToothPTTButton = isReceive;
		saveBool(KEY_NOT_BLUETOOTH_PTTBUTTON, isReceive);
	}

    
    // Receive Chat
    public boolean isReceiveChat() {
        return isReceiveChat;
    }

    public void setIsReceiveChat(boolean isReceive) {
        isReceiveChat = isReceive;
        saveBool(KEY_NOT_RECEIVE_CHAT, isReceive);
    }

    // Receive Share Video
    public boolean isReceiveShareVideo() {
        return isReceiveShareVideo;
    }

    public void setIsReceiveShareVideo(boolean isReceive) {
        isReceiveShareVideo = isReceive;
        saveBool(KEY_NOT_RECEIVE_SHARE_VIDEO, isReceive);
    }

    // Receive Join Channel
    public boolean isReceiveJoinChannel() {
        return isReceiveJoinChannel;
    }

    public void setIsReceiveJoinChannel(boolean isReceive) {
        // The only receive flag whose load fallback is false, so joining channels is off for a
        // user who never changed it.
        isReceiveJoinChannel = isReceive;
        saveBool(KEY_NOT_RECEIVE_JOIN_CHANNEL, isReceive);
    }

	/**
	 * commit writes before returning, so the saved flag is already on disk when this call ends.
	 */
	public void setForceAppExit(boolean isForce) {
		DLog.log(TAG, "setForceAppExit on: "+isForce);
		isForceExit = isForce;
		saveBool(KEY_FORCE_APP_EXIT, isForce);
	}

	public boolean isForceAppExit() {
		return isForceExit;
	}

    // Receive Request Connect
	public boolean isReceiveRequestConnect() {
		return isReceiveRequestConnect;
	}

	public void setIsReceiveRequestConnect(boolean isReceive) {
		isReceiveRequestConnect = isReceive;
		saveBool(KEY_NOT_RECEIVE_REQUEST_CONNECT, isReceive);
	}

    // Send Location
    public boolean isSendLocation() {
        return isSendLocation;
    }

    public void setIsSendLocation(boolean isSend) {
        isSendLocation = isSend;
        saveBool(KEY_SEND_LOCATION, isSend);
    }

    // Send Location Off Experience
    public void setSendLocationOffExperience(boolean isAllowed) {
        // Not cached: isSendLocationOffExperience reads storage each time and returns false when
        // unset.
        saveBool(KEY_SEND_LOCATION_OFF_EXPERIENCE, isAllowed);
    }
    public boolean isSendLocationOffExperience() {
        return loadBool(KEY_SEND_LOCATION_OFF_EXPERIENCE, false);
    }

    // NFC
    public boolean isLocationNFC() {
        return isLocationNFC;
    }

    public void setLocationNFC(boolean isSend) {
        isLocationNFC = isSend;
        saveBool(KEY_LOCATION_NFC, isSend);
    }

    // NFC Active
    public boolean isActiveNFC() {
        return isActiveNFC;
    }

    public void setActiveNFC(boolean isActive) {
        isActiveNFC = isActive;
        saveBool(KEY_ACTIVE_NFC, isActive);
    }

    // LM Value
    public String getLmValue() {
        return lmValue;
    }

    public void setLMValue(String value) {
        lmValue = value;
        saveString(KEY_LM_VALUE, value);
    }

    // CH Amp
    public int getChAmp(int idx) {
        // Not cached. Each call reads the key built from KEY_CH_AMP and idx; for example, idx 0
        // reads the user ID plus "KEY_CH_AMP0" and gives 0 for a channel never set.
        return loadInt(KEY_CH_AMP+idx, 0);
    }

    public void setChAmp(int value, int idx) {
        // The value comes first and the index second, the reverse of how a reader might expect it
        // next to getChAmp(idx).
        saveInt(KEY_CH_AMP+idx, value);
    }

    // Play Amp
    public int getPlayAmp() {
        return playAmp;
    }

    public void setPlayAmp(int value) {
        playAmp = value;
        // Stored as given with no range limit. A fresh load falls back to 0.
        saveInt(KEY_PLAY_AMP, value);
    }

    // MIC Amp
    public int getMicAmp() {
        return micAmp;
    }

    public void setMicAmp(int value) {
        micAmp = value;
        saveInt(KEY_MIC_AMP, value);
    }

    // MP3 Volume
    public int getMp3Volume() {
        return mp3Volume;
    }

    public void setMp3Volume(int value) {
        mp3Volume = value;
        // Nothing here limits the volume to a range. loadAllPreferences falls back to 100 when it
        // is unset.
        saveInt(KEY_MP3_VOLUME, value);
    }
	// VoIP Volume
	public int getVOIPVolume() {
		return voipVolume;
	}

	public void setVOIPVolume(int value) {
		voipVolume = value;
		// Same as the MP3 volume: stored as given, with 100 as the load fallback.
		saveInt(KEY_VOIP_VOLUME, value);
	}

    // Upgrade Version
    public String getUpgradeVersion() {
        return upgradeVersion;
    }

    public void setUpgradeVersion(String version) {
        upgradeVersion = version;
        // Stored under the user-prefixed key. It does not change isNeedToShowUpgrade, which is set
        // separately.
        saveString(KEY_UPGRADE_VERSION, version);
    }


    // Push Button Press Type
    public PushButtonPressType getPushButtonPressType() {
        return pushButtonPressType;
    }

    public void setPushButtonPressType(PushButtonPressType type) {
        pushButtonPressType = type;
        // Saves the ordinal, so type must not be null. The field is assigned first, so a null type
        // leaves the field null and then type.ordinal() throws a NullPointerException before
        // anything is written.
        saveInt(KEY_PUSH_BUTTON_TYPE, type.ordinal());
    }

    // Play Mode
    public PlayMode getPlayMode() {
        return playMode;
    }

    public void setPlayMode(PlayMode mode) {
        playMode = mode;
        // Saves VOIP as 1 and MP3 as 0, matching PlayMode.fromInt on reload.
        saveInt(KEY_PLAY_MODE, mode.ordinal());
    }

    // Use MIC
    public MICMode getUseMIC() {
        return micMode;
    }

    public void setUseMIC(MICMode mode) {
        micMode = mode;
        // Stores the MICMode ordinal under KEY_MIC_MODE, so MP3 is written as 0.
        saveInt(KEY_MIC_MODE, mode.ordinal());
    }

    // Lock Password Type
    public LockPasswordType getLockPasswordType() {
        return lockPasswordType;
    }

    public void setLockPasswordType(LockPasswordType type) {
        lockPasswordType = type;
        saveInt(KEY_LOCK_PASSWORD_TYPE, type.ordinal());
    }

    // Bluetooth Button Type
    public BluetoothButtonType getBluetoothButtonType() {
        return bluetoothButtonType;
    }

    public void setBluetoothButtonType(BluetoothButtonType type) {
        bluetoothButtonType = type;
        // Stores an ordinal from 0 to 7. The type must not be null, for the same reason as the
        // other ordinal setters.
        saveInt(KEY_BLUETOOTH_BUTTON_TYPE, type.ordinal());
    }

    // External Button Type
    public ExternalButtonType getExternalButtonType() {
        return externalButtonType;
    }

    public void setExternalButtonType(ExternalButtonType type) {
        externalButtonType = type;
        // Choosing CUSTOM stores 3. The custom key code itself is kept separately under
        // CUSTOM_BUTTON_VALUE by setCustomButtonValue.
        saveInt(KEY_EXTERNAL_BUTTON_TYPE, type.ordinal());
    }

    // File Rotation Type
    public RotationType getFileRotationType() {
        return fileRotationType;
    }

    public void setFileRotationType(RotationType rotationType) {
        fileRotationType = rotationType;
        // Saves the ordinal, not the angle, so Rotation90 is written as 2.
        saveInt(KEY_FILEROTATION_TYPE, rotationType.ordinal());
    }

    // Preview Rotation Type
    public RotationType getPreviewRotationType() {
        return previewRotationType;
    }

    public void setPreviewRotationType(RotationType rotationType) {
        previewRotationType = rotationType;
        saveInt(KEY_PREVIEWROTATION_TYPE, rotationType.ordinal());
    }

	// Orientation Type
	public OrientationType getOrientationType() {
		return orientationType;
	}

	public void setOrientationType(OrientationType rotationType) {
		orientationType = rotationType;
		// Orientation270 is written as 4 under KEY_ORIENTATION_TYPE.
		saveInt(KEY_ORIENTATION_TYPE, rotationType.ordinal());
	}

    // Connectivity Type
    public ConnectivityType getConnectivityType() {
        return connectivityType;
    }

    public void setConnectivityType(ConnectivityType type) {
        connectivityType = type;
        // WiFiOrEthernet is written as 1 and AUTO as 0.
        saveInt(KEY_CONNECTIVITY_TYPE, type.ordinal());
    }

    // Video1 Button Value
    public int getCustomVideo1ButtonValue() {
        return customVideo1ButtonValue;
    }

    public void setCustomVideo1ButtonValue(int value) {
        customVideo1ButtonValue = value;
        // Stored as given. loadAllPreferences falls back to -1 for a video button that was never
        // assigned.
        saveInt(CUSTOM_VIDEO1_BUTTON_VALUE, value);
    }

    // Video2 Button Value
    public int getCustomVideo2ButtonValue() {
        return customVideo2ButtonValue;
    }

    public void setCustomVideo2ButtonValue(int value) {
        customVideo2ButtonValue = value;
        saveInt(CUSTOM_VIDEO2_BUTTON_VALUE, value);
    }

    // Audio Button Value
    public int getCustomAudioButtonValue() {
        return customAudioButtonValue;
    }

    public void setCustomAudioButtonValue(int value) {
        customAudioButtonValue = value;
        saveInt(CUSTOM_AUDIO_BUTTON_VALUE, value);
    }

    // Picture Button Value
    public int getCustomPictureButtonValue() {
        return customPictureButtonValue;
    }

    public void setCustomPictureButtonValue(int value) {
        customPictureButtonValue = value;
        saveInt(CUSTOM_PICTURE_BUTTON_VALUE, value);
    }

    // Previous Channel Button Type
    public PreviousChannelButtonType getPreviousChannelButtonType() {
        return previousChannelButtonType;
    }

    public void setPreviousChannelButtonType(PreviousChannelButtonType type) {
        previousChannelButtonType = type;
        // Saves 1 for CUSTOM. The matching button code is set through
        // setCustomChannelPreviousButtonValue.
        saveInt(KEY_PREVIOUS_CHANNEL_BUTTON_TYPE, type.ordinal());
    }

    // Next Channel Button Type
    public NextChannelButtonType getNextChannelButtonType() {
        return nextChannelButtonType;
    }

    public void setNextChannelButtonType(NextChannelButtonType type) {
        nextChannelButtonType = type;
        // Saves 1 for CUSTOM, with the code kept by setCustomChannelNextButtonValue.
        saveInt(KEY_NEXT_CHANNEL_BUTTON_TYPE, type.ordinal());
    }

    // Custom Channel Selected Button Type
    public ChangeChannelButtonType getCustomChannelSelectedButtonType() {
        return customChannelSelectedButtonType;
    }

    public void setCustomChannelSelectedButtonType(ChangeChannelButtonType type) {
        customChannelSelectedButtonType = type;
        // PREVIOUS is written as 1 and NEXT as 2 under KEY_CHANGE_CHANNEL_BUTTON_TYPE.
        saveInt(KEY_CHANGE_CHANNEL_BUTTON_TYPE, type.ordinal());
    }

    // Custom PTT Button Detection Type
    public int getCustomPTTButtonDetectionType() {
        return customPTTButtonDetectionType;
    }

    public void setCustomPTTButtonDetectionType(int detectionType) {
        customPTTButtonDetectionType = detectionType;
        // A plain int with -1 as the load fallback, so no enum check applies.
        saveInt(KEY_CUSTOM_PTT_BUTTON_DETECTION_TYPE, detectionType);
    }

    // Last Custom ID by OTA
    public void setLastOTACustomID(int id, String provisionServerURI) {
        // Builds a key from the part of myID after the first '@', the given provision server URI
        // and KEY_LAST_OTA_CUSTOM_ID, and saveInt then puts myID in front again. For myID
        // "user@host" and URI "srv", the stored key is "user@host" + "host" + "srv" +
        // "KEY_LAST_OTA_CUSTOM_ID".
        DLog.log(TAG, "setLastOTACustomID provisionServerURI : " + provisionServerURI);
        lastOTACustomID = id;
		String myData = null;
    	// With a null or blank myID, myData stays null, and string concatenation then puts the
    	// text "null" into the key.
    	if(myID != null && !myID.trim().equals("")){
    		// domain part of the user ID
    		int idxOfAt = myID.indexOf("@");
    		idxOfAt += 1;
			myData = myID.substring(idxOfAt);
    	}
        saveInt(myData + provisionServerURI + KEY_LAST_OTA_CUSTOM_ID, id);
    }

    public int getLastOTACustomID(String provisionServerURI) {
        DLog.log(TAG, "getLastOTACustomID provisionServerURI : " + provisionServerURI);
		String myData = null;
        if(myID != null && !myID.trim().equals("")){
			int idxOfAt = myID.indexOf("@");
			idxOfAt += 1;
			myData = myID.substring(idxOfAt);
        }
        // Has to rebuild the key exactly as setLastOTACustomID does, including the same URI text,
        // or it falls back to 0. An ID saved for one server URI is not found under another.
        return loadInt(myData + provisionServerURI + KEY_LAST_OTA_CUSTOM_ID, 0);
    }

    // Last Custom Content by OTA
    public void setLastOTACustomContent(String content, String provisionServerURI) {
        lastOTACustomContent = content;
		String myData = null;
		if(myID != null && !myID.trim().equals("")){
			int idxOfAt = myID.indexOf("@");
			idxOfAt += 1;
			myData = myID.substring(idxOfAt);
		}
		// The key is myID, the domain part and KEY_LAST_OTA_CUSTOM_CONTENT, and saveString adds
		// myID once more. For "user@host" that gives "user@host" + "user@host" + "host" +
		// "KEY_LAST_OTA_CUSTOM_CONTENT". Unlike the ID key, it contains no URI, so the content is
		// kept per user rather than per server.
		saveString(myID + myData + KEY_LAST_OTA_CUSTOM_CONTENT, content);
    }

    public String getLastOTACustomContent(String provisionServerURI) {
		String myData = null;
		if(myID != null && !myID.trim().equals("")){
			int idxOfAt = myID.indexOf("@");
			idxOfAt += 1;
			myData = myID.substring(idxOfAt);
		}
		// Must match the key built in setLastOTACustomContent. It returns an empty string when
		// nothing has been saved under it.
		return loadString(myID + myData + KEY_LAST_OTA_CUSTOM_CONTENT, "");
    }

    // Last Custom ID by Device
    public void setLastDeviceCustomID(int id, String provisionServerURI) {
        lastDeviceCustomID = id;
		String myData = null;
		if(myID != null && !myID.trim().equals("")){
			int idxOfAt = myID.indexOf("@");
			idxOfAt += 1;
			myData = myID.substring(idxOfAt);
		}
        // Same key scheme as the OTA ID, only with the KEY_LAST_DEVICE_CUSTOM_ID suffix, so the
        // domain part and the URI both have to match for getLastDeviceCustomID to find it.
        saveInt(myData + provisionServerURI + KEY_LAST_DEVICE_CUSTOM_ID, id);
    }

    public int getLastDeviceCustomID(String provisionServerURI) {
		String myData = null;
		if(myID != null && !myID.trim().equals("")){
			int idxOfAt = myID.indexOf("@");
			idxOfAt += 1;
			myData = myID.substring(idxOfAt);
		}
        return loadInt(myData + provisionServerURI + KEY_LAST_DEVICE_CUSTOM_ID, 0);
    }

    // Last Custom Content by Device
    public void setLastDeviceCustomContent(String content, String provisionServerURI) {
        lastDeviceCustomContent = content;
		String myData = null;
		if(myID != null && !myID.trim().equals("")){
			int idxOfAt = myID.indexOf("@");
			idxOfAt += 1;
			myData = myID.substring(idxOfAt);
		}
		// Same key shape as the OTA content: myID, myData and the suffix, with myID added once
		// more by saveString.
		saveString(myID + myData + KEY_LAST_DEVICE_CUSTOM_CONTENT, content);
    }

    public String getLastDeviceCustomContent(String provisionServerURI) {
		String myData = null;
		if(myID != null && !myID.trim().equals("")){
			int idxOfAt = myID.indexOf("@");
			idxOfAt += 1;
			myData = myID.substring(idxOfAt);
		}
		return loadString(myID + myData + KEY_LAST_DEVICE_CUSTOM_CONTENT, "");
    }

    // Audio Quality
    public AudioQuality getAudioQuality() {
        return audioQuality;
    }

    public void setAudioQuality(AudioQuality type) {
        audioQuality = type;
        // QUALITY_MEDIUM is written as 4 and QUALITY_FULL_HD as 0.
        saveInt(KEY_AUDIO_QUALITY, type.ordinal());
    }

    // Video Quality
    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(VideoQuality type) {
        videoQuality = type;
        saveInt(KEY_VIDEO_QUALITY, type.ordinal());
    }

    // Video Share Quality
    public VideoShareQuality getVideoShareQuality() {
        return videoShareQuality;
    }

    public void setVideoShareQuality(VideoShareQuality type) {
        videoShareQuality = type;
        // DIRECT_SETTING is written as 5 and QUALITY_MEDIUM as 3.
        saveInt(KEY_VIDEO_SHARE_QUALITY, type.ordinal());
    }

    // Location Sensitivity
    public LocationSensitivity getLocationSensitivity() {
        return locationSensitivity;
    }

    public void setLocationSensitivity(LocationSensitivity type) {
        locationSensitivity = type;
        // HIGH is written as 0 and LOW as 2.
        saveInt(KEY_LOCATION_SENSITIVITY, type.ordinal());
    }

    // Location Transfer Cycle
    public LocationTransferCycle getLocationTransferCycle() {
        return locationTransferCycle;
    }

    public void setLocationTransferCycle(LocationTransferCycle type) {
        locationTransferCycle = type;
        // Basics, Thirty and Fifteen are written as 0, 1 and 2.
        saveInt(KEY_LOCATION_TRANSFER_CYCLE, type.ordinal());
    }

    // USB Camera Device
    public void setUSBCameraDevice(String usbCameraDevice) {
        this.usbCameraDevice = usbCameraDevice;
		// A null argument sets the field to null but removes the key through putString. The next
		// load then gives an empty string rather than null.
		saveString(KEY_USB_CAMERA_DEVICE, usbCameraDevice);
    }

    public String getUSBCameraDevice() {
        return usbCameraDevice;
    }

    // Bluetooth Button Name
    public String getBluetoothButtonName() {
        return bluetoothButtonName;
    }

    public void setBluetoothButtonName(String name) {
        bluetoothButtonName = name;
        // Stored as text under the user-prefixed key and reloaded with an empty string as
        // fallback.
        saveString(KEY_BLUETOOTH_BUTTON_NAME, name);
    }

    // Bluetooth Button ID
    public String getBluetoothButtonID() {
        return bluetoothButtonID;
    }

    public void setBluetoothButtonID(String id) {
        bluetoothButtonID = id;
        saveString(KEY_BLUETOOTH_BUTTON_ID, id);
    }

    // use USB Camera
    public boolean isUseUSBCamera() {
        return isUseUSBCamera;
    }

    public void setUseUSBCamera(boolean enabled) {
        isUseUSBCamera = enabled;
        saveBool(KEY_USE_USB_CAMERA, enabled);
    }
	
	// H/W acceleration
    public boolean isHardwareAccelerated() {
        return isHardwareAccelerated;
    }

    public void setIsHardwareAccelerated(boolean enabled) {
        isHardwareAccelerated = enabled;
        // Falls back to true on load, so hardware acceleration stays on unless it is turned off
        // here.
        saveBool(KEY_HARDWARE_ACCELERATION, enabled);
    }

    public boolean isReceiveOnlyVoiceWhenPushToTalk() {
		return isReceiveOnlyVoiceWhenPushToTalk;
	}

	public void setIsReceiveOnlyVoiceWhenPushToTalk(boolean enabled) {
		isReceiveOnlyVoiceWhenPushToTalk = enabled;
		// Stored under KEY_NOT_RECEIVE_ONLY_VOICE as passed and loaded back with false as
		// fallback.
		saveBool(KEY_NOT_RECEIVE_ONLY_VOICE, enabled);
	}

	// PTT Receive Alarm
	public void setPTTAlarmTime(int time) {
		pttAlarmTime = time;
		// Stored as given with 0 as the load fallback.
		saveInt(KEY_PTT_ALARM_TIME, time);
	}

	public int getPTTAlarmTime() {
		return pttAlarmTime;
	}

    // Capacity Limit Size
    public void setCapacityLimitSize(int size) {
		capacityLimitSize = size;
		// An int saved with putInt, unlike the file limit next to it, which uses a long.
		saveInt(KEY_CAPACITY_LIMIT_SIZE, size);
    }

    public int getCapacityLimitSize() {
        return capacityLimitSize;
    }

	public long getFileLimitSize() {
		return fileLimitSize;
	}

	public void setFileLimitSize(long limitSize) {
		this.fileLimitSize = limitSize;
		// Written with putLong so that values above the int range still fit. loadAllPreferences
		// reads the key with loadLong.
		saveLong(KEY_FILE_LIMIT_SIZE, limitSize);
	}

	// App restart after reboot
	public boolean isAppRestartAfterReboot() {
		return isAppRestartAfterReboot;
	}

	public void setIsAppRestartAfterReboot(boolean enabled) {
		isAppRestartAfterReboot = enabled;
		// Falls back to true on load, so a user who never changed it gets restart after reboot.
		saveBool(KEY_APP_RESTART_AFTER_REBOOT, enabled);
	}

	// Screen lock when push to talk
	public boolean isScreenLockWhenPushToTalk() {
		return isScreenLockWhenPushToTalk;
	}

	public void setIsScreenLockWhenPushToTalk(boolean enabled) {
        isScreenLockWhenPushToTalk = enabled;
		saveBool(KEY_SCREEN_LOCK_WHEN_PUSH_TO_TALK, enabled);
	}

	// Bring app to foreground screen when push to talk
	public boolean isAppForegroundWhenPushToTalk() {
		return isAppForegroundWhenPushToTalk;
	}

	public void setIsAppForegroundWhenPushToTalk(boolean enabled) {
        isAppForegroundWhenPushToTalk = enabled;
		saveBool(KEY_FOREGROUND_APP_WHEN_PUSH_TO_TALK, enabled);
	}

	public boolean isKioskMode() {
		return isKioskMode;
	}

	public void setKioskMode(boolean enabled) {
		isKioskMode = enabled;
		saveBool(KEY_KIOSK_MODE, enabled);
	}

    public boolean isUseVideoView() {
        return isUseVideoView;
    }

    public void setUseVideoView(boolean enabled) {
        isUseVideoView = enabled;
        // Falls back to true when loaded, although the field's initializer is false.
        saveBool(KEY_USE_VIDEOVIEW, enabled);
    }

	public boolean isShowMenuButtons() {
		return isShowMenuButtons;
	}

	public void setShowMenuButtons(boolean enabled) {
		isShowMenuButtons = enabled;
		saveBool(KEY_SHOW_MANUBUTTONS, enabled);
	}

	public boolean isUseH265() {
		return isUseH265;
	}

	public void setUseH265(boolean enabled) {
		isUseH265 = enabled;
		saveBool(KEY_USE_H265, enabled);
	}

	public boolean isUseAutoVideoShare() {
		return isUseAutoVideoShare;
	}

	public void setUseAutoVideoShare(boolean enabled) {
		isUseAutoVideoShare = enabled;
		saveBool(KEY_USE_AUTO_VIDEOSHARE, enabled);
	}

	public boolean isFastRetry() {
		return isFastRetry;
	}

	public void setFastRetry(boolean enabled) {
		isFastRetry = enabled;
		// Falls back to true on load.
		saveBool(KEY_FAST_RETRY, enabled);
	}

    public boolean isUseOnlyTCPOnWiFi() {
        return isUseOnlyTCPOnWiFi;
    }

    public void setUseOnlyTCPOnWiFi(boolean enabled) {
        isUseOnlyTCPOnWiFi = enabled;
        // Both TCP-only settings fall back to true when loaded.
        saveBool(KEY_USE_ONLY_TCP_ON_WIFI, enabled);
    }

    public boolean isUseOnlyTCPOnMobile() {
        return isUseOnlyTCPOnMobile;
    }

    public void setUseOnlyTCPOnMobile(boolean enabled) {
        isUseOnlyTCPOnMobile = enabled;
        saveBool(KEY_USE_ONLY_TCP_ON_MOBILE, enabled);
    }

    public boolean getOutputSpeakerAutoOffEnabled() {
        return outputSpeakerAutoOffEnabled;
    }

    public void setOutputSpeakerAutoOffEnabled(boolean enabled) {
        outputSpeakerAutoOffEnabled = enabled;
        saveBool(KEY_OUTPUT_SPEAKER_AUTO_OFF_ENABLED, enabled);
    }

    public void setMicToSpeakerEnabled(boolean enabled) {
        micToSpeakerEnabled = enabled;
        saveBool(KEY_MIC_TO_SPEAKER_ENABLED, enabled);
    }

    public boolean getMicToSpeakerEnabled() {
        return micToSpeakerEnabled;
    }

	public void setNetworkLogging(boolean enabled) {
		isNetworkLogging = enabled;
		// Both logging flags fall back to true on load.
		saveBool(KEY_NETWORK_LOGGING, enabled);
	}

	public boolean isNetworkLogging() {
		return isNetworkLogging;
	}

	public void setDevelopmentLogging(boolean enabled) {
		isDevelopmentLogging = enabled;
		saveBool(KEY_DEVELOPMENT_LOGGING, enabled);
	}

    /**
     * Declared apart from the other flags but loaded with them in loadAllPreferences, with false
     * as fallback.
     */
    private boolean isUseMulticast = false;

    public boolean isUseMulticast() {
        return isUseMulticast;
    }

    public void setUseMulticast(boolean enabled) {
        isUseMulticast = enabled;
        saveBool(KEY_USE_MULTICAST, enabled);
    }

	public boolean isDevelopmentLogging() {
		return isDevelopmentLogging;
	}

    public String getPushToken() {
        return pushToken;
    }
    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
        // A null token removes the key through putString, and the next load gives an empty string.
        saveString(KEY_PUSH_TOKEN, pushToken);
    }

	public String getUserSettingPassword() {
		return userSettingPassword;
	}

	public void setUserSettingPassword(String password) {
		userSettingPassword = password;
		// A null password removes the stored key. After the next load, the getter returns an empty
		// string rather than null.
		saveString(KEY_USER_SETTING_PASSWORD, userSettingPassword);
	}

	public void setPhotoChangeNumber(int number) {
		// Not cached. getPhotoChangeNumber reads storage each time and returns 0 when unset.
		saveInt(KEY_PHOTO_CHANGE_NUMBER, number);
	}

	public int getPhotoChangeNumber() {
		return loadInt(KEY_PHOTO_CHANGE_NUMBER, 0);
	}

	// Bluetooth Battery Save
	public boolean isBluetoothBatterySaveMode() {
		return isBluetoothBatterySaveMode;
	}

	public void setIsBluetoothBatterySaveMode(boolean enabled) {
		isBluetoothBatterySaveMode = enabled;
		saveBool(KEY_BLUETOOTH_BATTERY_SAVE_MODE, enabled);
	}

	public int getVideoShareButtonValue() {
		return videoShareButtonValue;
	}

	public void setVideoShareButtonValue(int value) {
		videoShareButtonValue = value;
		// Stored as given. loadAllPreferences falls back to -1 when it was never set.
		saveInt(KEY_VIDEO_SHARE_BUTTON_VALUE, value);
	}

	public EarphoneButtonType getEarphoneButtonValue() {
		return earphoneButtonValue;
	}

	public void setEarphoneButtonValue(EarphoneButtonType value) {
		earphoneButtonValue = value;
		// Saves the ordinal, so SPECIFIC_EARPHONE is written as 2.
		saveInt(KEY_USE_EARPHONE_VALUE, value.ordinal());
	}

	public boolean isUseEarphoneWhenScreenOff() {
		return useEarphoneWhenScreenOff;
	}

	public void setUseEarphoneWhenScreenOff(boolean enabled) {
		useEarphoneWhenScreenOff = enabled;
		// Load falls back to false, although the field's initializer is true.
		saveBool(KEY_USE_EARPHONE_WHEN_SCREEN_OFF, enabled);
	}


	public boolean isNotificationPTT() {
		return isNotificationPTT;
	}

	public void setNotificationPTT(boolean enabled) {
		isNotificationPTT = enabled;
		saveBool(KEY_IS_NOTIFICATION_PTT, enabled);
	}

	public boolean isDisableScreenPTT() {
		return isDisableScreenPTT;
	}

	public void setDisableScreenPTT(boolean enabled) {
		isDisableScreenPTT = enabled;
		saveBool(KEY_IS_DISABLE_SCREEN_PTT, enabled);
	}

    public boolean isUseInterception() {
        return isUseInterception;
    }

    public void setUseInterception(boolean enabled) {
        isUseInterception = enabled;
        saveBool(KEY_IS_USE_INTERCEPTION, enabled);
    }

	public boolean isExternalDeviceSupport() {
		return isExternalDeviceSupport;
	}

	public void setExternalDeviceSupport(boolean enabled) {
		isExternalDeviceSupport = enabled;
		saveBool(KEY_IS_EXTERNAL_DEVICE_SUPPORT, enabled);
	}

	public boolean isBeaconSupport() {
		return isBeaconSupport;
	}

	public void setBeaconSupport(boolean enabled) {
		isBeaconSupport = enabled;
		saveBool(KEY_IS_BEACON_SUPPORT, enabled);
	}

    public boolean isWifiAPSupport() {
        return isWifiAPSupport;
    }

    public void setWifiAPSupport(boolean enabled) {
        isWifiAPSupport = enabled;
        saveBool(KEY_IS_WIFI_AP_SUPPORT, enabled);
    }

	public boolean isShowChannelJoin() {
		return isShowChannelJoin;
	}

	public void setShowChannelJoin(boolean enabled) {
		isShowChannelJoin = enabled;
		saveBool(KEY_SHOW_CHANNEL_JOIN, enabled);
	}

    public boolean isShowSpeakerPhoneIcon() {
        return isShowSpeakerPhoneIcon;
    }

    public void setShowSpeakerPhoneIcon(boolean enabled) {
        isShowSpeakerPhoneIcon = enabled;
        saveBool(KEY_SHOW_SPEAKER_PHONE_ICON, enabled);
    }

	public boolean isUseSOSLongKey() {
		return isUseSOSLongKey;
	}

	public void setUseSOSLongKey(boolean enabled) {
		isUseSOSLongKey = enabled;
		saveBool(KEY_IS_USE_SOS_LONG_KEY, enabled);
	}

	public boolean isReadAlertMessage() {
		return isReadAlertMessage;
	}

	public void setReadAlertMessage(boolean enabled) {
		isReadAlertMessage = enabled;
		saveBool(KEY_READ_ALERT_MESSAGE, enabled);
	}

	public boolean isUseScreenOffForVideoShare() {
		return useScreenOffForVideoShare;
	}

	public void setUseScreenOffForVideoShare(boolean value) {
		useScreenOffForVideoShare = value;
		saveBool(KEY_USE_SCREEN_OFF_VIDEOSHARE, value);
	}

	public boolean isUseTouchScreen() {
		return useTouchScreen;
	}

	public void setUseTouchScreen(boolean value) {
		useTouchScreen = value;
		saveBool(KEY_USE_TOUCH_SCREEN, value);
	}

	public boolean isSkipConnectedChannel() {
		return isSkipConnectedChannel;
	}

	public void setSkipConnectedChannel(boolean enabled) {
		isSkipConnectedChannel = enabled;
		saveBool(KEY_IS_SKIP_CONNECTED_CHANNEL, enabled);
	}

	public PTTMode getPttMode() {
		return pttMode;
	}

	public void setPttMode(PTTMode mode) {
		// Unlike most setters here, it saves before assigning the field. A null mode therefore
		// throws in ordinal() and leaves pttMode unchanged.
		saveInt(KEY_PTT_MODE, mode.ordinal());
		pttMode = mode;
	}

	public CameraType getVideoPTTCameraType() {
		return videoPTTCameraType;
	}

	public void setVideoPTTCameraType(CameraType type) {
		videoPTTCameraType = type;
		// Takes the ordinal from the field just assigned, so BACK_CAMERA is written as 0 and
		// FRONT_CAMERA as 1.
		saveInt(KEY_VIDEO_PTT_CAMERA_TYPE, videoPTTCameraType.ordinal());
	}

	public CameraType getVideoCameraType() {
		return videoCameraType;
	}

	public void setVideoCameraType(CameraType type) {
		videoCameraType = type;
		// Same ordinal storage as the video PTT camera, under its own key. The model check in
		// loadAllPreferences only changes the fallback.
		saveInt(KEY_VIDEO_CAMERA_TYPE, videoCameraType.ordinal());
	}

	public int getListFontType() {
		return listFontType;
	}

	public void setListFontType(int fontType) {
		// A plain int with 1 as the load fallback.
		listFontType = fontType;
		saveInt(KEY_LIST_FONT_TYPE, fontType);
	}

	public float getUploadBandWidthLimitation() {
		return uploadBandWidthLimitation;
	}

	public void setUploadBandWidthLimitation(float limit) {
		uploadBandWidthLimitation = limit;
		// Stored with putFloat to match loadFloat in loadAllPreferences.
		saveFloat(KEY_UPLOAD_BANDWIDTH_LIMITATION, limit);
	}

    public boolean isNeedToShowUpgrade() {
        return isNeedToShowUpgrade;
    }

    public void setNeedToShowUpgrade(boolean enabled) {
        // Changes memory only. Nothing is written, so the flag does not survive a new instance.
        isNeedToShowUpgrade = enabled;
    }

	public boolean isUseForceObtainMediaButton() {
		return useForceObtainMediaButton;
	}

	public void setUseForceObtainMediaButton(boolean enabled) {
		useForceObtainMediaButton = enabled;
		saveBool(KEY_FORCE_OBTAIN_EARPHONE_MEDIA_BUTTON, enabled);
	}

	// Show location popup
	public boolean isShowLocationPopup() {
		return isShowLocationPopup;
	}

	public void setShowLocationPopup(boolean enabled) {
		isShowLocationPopup = enabled;
		saveBool(KEY_SHOW_LOCATION_POPUP, enabled);
	}

	// Show upgrade popup
	public boolean isShowUpgradePopup() {
		return isShowUpgradePopup;
	}

	public void setShowUpgradePopup(boolean enabled) {
		isShowUpgradePopup = enabled;
		saveBool(KEY_SHOW_UPGRAGE_POPUP, enabled);
	}

	// Always Vertical Mode
	public boolean isFixVerticalMode() {
		return isFixVerticalMode;
	}

	public void setFixVerticalMode(boolean enabled) {
		isFixVerticalMode = enabled;
		saveBool(KEY_FIX_VERTICAL_MODE, enabled);
	}

	public int getLogoID() {
		return logoID;
	}

	public void setLogoID(int logoID) {
		// Stores only the numeric ID. The image bytes are kept separately by setLogoImage under
		// KEY_LOGODATA.
		this.logoID = logoID;
		saveInt(KEY_LOGOID, logoID);
	}

	public Bitmap getLogoImage() {
		// With no logo stored, the load returns an empty string rather than null, so the null
		// check passes. Decoding then yields an empty array, and BitmapFactory returns null for
		// zero bytes. The method therefore returns null and also sets logoImage to null.
		String encodedImage = loadString(KEY_LOGODATA, "");
		if (encodedImage != null) {
			// Uses the same Base64.DEFAULT flag that setLogoImage encodes with. Text that is not
			// valid Base64 makes decode throw IllegalArgumentException.
			byte[] logoByte = Base64.decode(encodedImage, Base64.DEFAULT);
			// Decodes the whole stored image on every call and replaces the cached logoImage as a
			// side effect.
			logoImage = BitmapFactory.decodeByteArray(logoByte, 0, logoByte.length);
			return logoImage;
		}
		return null;
	}

	public void setLogoImage(byte[] logo) {
		String encodedImage = null;
		if (logo != null) {
			// A null array leaves encodedImage null, and putString with null removes the key,
			// which getLogoImage then treats as no logo. The cached logoImage is not refreshed
			// here; the next getLogoImage call picks up the new data.
			encodedImage = Base64.encodeToString(logo, Base64.DEFAULT);
		}
		saveString(KEY_LOGODATA, encodedImage);
	}

	public int getLastUploadPercent() {
		return lastUploadPercent;
	}

	public void setLastUploadPercent(int uploadPercent) {
		lastUploadPercent = uploadPercent;
		// Stored as given; nothing keeps it between 0 and 100. Load falls back to 0.
		saveInt(KEY_LAST_UPLOAD_PERCENT, uploadPercent);
	}

    public int getCustomButtonValue() {
        return customButtonValue;
    }

    public void setCustomButtonValue(int value) {
        customButtonValue = value;
        // The key code behind ExternalButtonType.CUSTOM, with -1 as the load fallback.
        saveInt(CUSTOM_BUTTON_VALUE, value);
    }

	public int getCustomSOSButtonValue() {
		return customSOSButtonValue;
	}

	public void setCustomSOSButtonValue(int value) {
		customSOSButtonValue = value;
		// The key code behind SOSExternalButtonType.CUSTOM, with -1 as the load fallback.
		saveInt(CUSTOM_SOS_BUTTON_VALUE, value);
	}

	// SOS Button Type
	public SOSExternalButtonType getSOSExternalButtonType() {
		return sosExternalButtonType;
	}

	public void setSOSExternalButtonType(SOSExternalButtonType type) {
		sosExternalButtonType = type;
		// CUSTOM is written as 1 and AUTO as 0.
		saveInt(KEY_SOS_EXTERNAL_BUTTON_TYPE, type.ordinal());
	}

    // Use last ptt Play Button when media playing for Custom Button
    public boolean isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton() {
        return useLastPTTPlayButtonWhenMediaPlayingForCustomButton;
    }
    public void setUseLastPTTPlayButtonWhenMediaPlayingForCustomButton(boolean enabled) {
        useLastPTTPlayButtonWhenMediaPlayingForCustomButton = enabled;
        saveBool(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING_CUSTOM_BUTTON, enabled);
    }

    // Use last ptt Play Button when screen off for Custom Button
    public boolean isUseLastPTTPlayButtonWhenScreenOffForCustomButton() {
        return useLastPTTPlayButtonWhenScreenOffForCustomButton;
    }
    public void setUseLastPTTPlayButtonWhenScreenOffForCustomButton(boolean enabled) {
        useLastPTTPlayButtonWhenScreenOffForCustomButton = enabled;
        saveBool(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF_CUSTOM_BUTTON, enabled);
    }

    public USBDeviceButtonType getUSBDeviceButtonType() {
		return usbDeviceButtonType;
	}

	public void setUSBDeviceButtonType(USBDeviceButtonType type) {
		usbDeviceButtonType = type;
		// SMARTSEE is written as 1 and DISABLE as 0.
		saveInt(KEY_USB_DEVICE_BUTTON_TYPE, type.ordinal());
	}

    // Last PTT Play Button Type
    public LastPTTPlayButtonType getLastPTTPlayButtonType() {
        return lastPTTPlayButtonType;
    }

    public void setLastPTTPlayButtonType(LastPTTPlayButtonType type) {
        lastPTTPlayButtonType = type;
        // OFF is written as 0 and NONE as 1. They are separate stored values even though both
        // select no button.
        saveInt(KEY_LAST_PTT_PLAY_BUTTON_TYPE, type.ordinal());
    }

    // Use last ptt Play Button Value
    public int getLastPTTPlayButtonValue() {
        return lastPTTPlayButtonValue;
    }

    public void setLastPTTPlayButtonValue(int value) {
        lastPTTPlayButtonValue = value;
        // Stored as given, with -1 as the load fallback.
        saveInt(KEY_LAST_PTT_PLAY_BUTTON_VALUE, value);
    }

    // Custom Channel Previous Button Value
    public int getCustomChannelPreviousButtonValue() {
        return customChannelPreviousButtonValue;
    }

    public void setCustomChannelPreviousButtonValue(int value) {
        customChannelPreviousButtonValue = value;
        saveInt(CUSTOM_CHANNEL_PREVIOUS_BUTTON_VALUE, value);
    }

    // Custom Channel Next Button Value
    public int getCustomChannelNextButtonValue() {
        return customChannelNextButtonValue;
    }

    public void setCustomChannelNextButtonValue(int value) {
        customChannelNextButtonValue = value;
        saveInt(CUSTOM_CHANNEL_NEXT_BUTTON_VALUE, value);
    }

    // Use last PTT Play Button When Media Playing
    public boolean isUseLastPTTPlayButtonWhenMediaPlaying() {
        return useLastPTTPlayButtonWhenMediaPlaying;
    }
    public void setUseLastPTTPlayButtonWhenMediaPlaying(boolean enabled) {
        useLastPTTPlayButtonWhenMediaPlaying = enabled;
        saveBool(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_MEDIA_PLAYING, enabled);
    }

    // Use last ptt Play Button When Screen Off
    public boolean isUseLastPTTPlayButtonWhenScreenOff() {
        return useLastPTTPlayButtonWhenScreenOff;
    }
    public void setUseLastPTTPlayButtonWhenScreenOff(boolean enabled) {
        useLastPTTPlayButtonWhenScreenOff = enabled;
        saveBool(KEY_USE_LAST_PTT_PLAY_BUTTON_WHEN_SCREEN_OFF, enabled);
    }

    /**
     * Removes the user-prefixed key whatever type of value it holds. Cached fields are not reset,
     * so a getter can still return the old value until loadAllPreferences runs.
     */
    public void removeInt(String key){
		// Mode 0 is Context.MODE_PRIVATE, the mode every helper here opens the file with.
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(myID+key);
		// commit writes synchronously, so the removal is on disk before this method returns.
		editor.commit();
	}

	/**
	 * Returns _default when the key is absent. A key holding another type makes getInt throw
	 * ClassCastException, so each key has to be written and read with the same type.
	 */
	private int loadInt(String key, int _default) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		return pref.getInt(myID+key, _default);
	}

	/**
	 * Pairs with saveLong. A key saved with putInt would not be readable here.
	 */
	private long loadLong(String key, long _default) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		return pref.getLong(myID+key, _default);
	}

	private float loadFloat(String key, float _default) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		return pref.getFloat(myID+key, _default);
	}

	/**
	 * Each save helper opens the file, edits one key and commits, so every setter call is its own
	 * synchronous disk write.
	 */
	private void saveInt(String key, int value) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(myID+key, value);
		editor.commit();
	}

	private void saveLong(String key, long value) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(myID+key, value);
		editor.commit();
	}

	private void saveFloat(String key, float value) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(myID+key, value);
		editor.commit();
	}

    /**
     * Returns _default when this user has no value under the key.
     */
    private boolean loadBool(String key, boolean _default) {
        SharedPreferences pref = context.getSharedPreferences(PREF, 0);
        return pref.getBoolean(myID+key, _default);
    }

	/**
	 * Copies the set, because callers of getStringSet must not modify the instance it returns.
	 * When neither a stored set nor a default exists, an empty HashSet comes back instead of null.
	 */
	private Set<String> loadStringSet(String key, Set<String> _default) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		Set<String> ret = pref.getStringSet(myID+key, _default);
		if (ret != null) {
			Set<String>newRet = new HashSet<>();
			newRet.addAll(ret);
			return newRet;
		}
		return new HashSet<>();
	}

    /**
     * Takes a Boolean that is unboxed for putBoolean, so a null value throws a
     * NullPointerException before anything is written.
     */
    private void saveBool(String key, Boolean value) {
        SharedPreferences pref = context.getSharedPreferences(PREF, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(myID+key, value);
        editor.commit();
    }

    /**
     * Three-argument form: the caller supplies the prefix instead of myID. Here it is used only
     * for the per-user provision server URI.
     */
    private String loadString(String userID, String key, String _default) {
        SharedPreferences pref = context.getSharedPreferences(PREF, 0);
        return pref.getString(userID+key, _default);
    }

    /**
     * With two arguments, the prefix is myID as it stands at the moment of the call.
     */
    private String loadString(String key, String _default) {
        SharedPreferences pref = context.getSharedPreferences(PREF, 0);
        return pref.getString(myID+key, _default);
    }

    /**
     * Writes under an explicit user prefix. setProvisionServerURI(userID, uri) is its only caller
     * here.
     */
    private void saveString(String userID, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(PREF, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(userID+key, value);
        editor.commit();
    }

	/**
	 * A null value removes the key, since putString treats null like remove. Several setters rely
	 * on this to clear a setting.
	 */
	private void saveString(String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(myID+key, value);
		editor.commit();
	}

	/**
	 * Stores under the same myID-prefixed key shape that loadStringSet reads.
	 */
	private void saveStringSet(String key, Set<String> value) {
		SharedPreferences pref = context.getSharedPreferences(PREF, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putStringSet(myID+key, value);
		editor.commit();
	}


}
