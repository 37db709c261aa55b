/*
 * Collects the SDK's public constants in one place: disconnect reasons, server status codes, video
 * quality and frame types, audio and device settings, Bluetooth and USB values, channel and lock
 * states, track and profile identifiers, file kinds and error codes. Each group is its own
 * numbering space. The same value recurs across groups; for example, 10 is MICTYPE_DEFAULT,
 * PLAYMODE_VOIP, BT_MODE_BATTERY_SAVE and CHANNEL_STATUS_INVITED. A value therefore means
 * something only together with the method that takes or returns it. PTTClient.getSDKVersion
 * returns the version string declared first.
 */
package com.lorletra.propttsdk.api;

public class PTTConst {

    public final static String      Pro_PTT_SDK_VERSION = "7.0.1";
    /**
     * Disconnect reasons run from 0 to 9 without gaps and overlap values of other groups, such as
     * SENSITIVITY_HIGH, which is also 0.
     */
    public final static int         REASON_NETWORK_ERROR = 0;
    public final static int         REASON_LOGOUT = 1;
    public final static int         REASON_DUPLICATE_LOGIN = 2;
    public final static int         REASON_UPGRADE = 3;
    public final static int         REASON_INVAILD_LICENSE = 4;
    public final static int         REASON_INVAILD_ACCOUNT = 5;
    public final static int         REASON_DISCONNECTED_BY_USER = 6;
    public final static int         REASON_PRECONDITION_FAILED = 7;
    public final static int         REASON_BAD_REQUEST = 8;
    public final static int         REASON_SERVICE_UNAVAILABLE = 9;

    /**
     * These values are numbered like HTTP status codes, with 481 and 487 given channel-specific
     * names. The list is not in numeric order (412 follows 423), so look a value up by name, not
     * by its position.
     */
    public final static int         BadRequest = 400;
    public final static int         Unauthorized = 401;
    public final static int         PaymentRequired = 402;
    public final static int         Forbidden = 403;
    public final static int         NotFound = 404;
    public final static int         MethodNotAllowed = 405;
    public final static int         RequestTimeout = 408;
    public final static int         Locked = 423;
    public final static int         PreconditionFailed = 412;
    public final static int         UpgradeRequired = 426;
    public final static int         ChannelNotFound = 481;
    public final static int         AlreadyInvitedUser = 487;
    public final static int         BandwidthLimitExceeded = 509;
    public final static int         InternalServerError = 500;
    public final static int         ServiceUnavailable = 503;
    public final static int         GatewayTimeout = 504;

    /**
     * The numbers do not rise or fall with quality: HIGHEST is 0 and LOW is 3, but CUSTOM is 4 and
     * FULL_HD is 5. Compare these values for equality only, never with < or >.
     */
    public  final    static int VS_QUALITY_HIGHEST = 0;
    public  final    static int VS_QUALITY_HIGH = 1;
    public  final    static int VS_QUALITY_MEDIUM = 2;
    public  final    static int VS_QUALITY_LOW = 3;
    public  final    static int VS_QUALITY_CUSTOM = 4;
    public  final    static int VS_QUALITY_FULL_HD = 5;

    public  final    static int VS_TRACK_FRAME_TYPE_INFO = 0;
    public  final    static int VS_TRACK_FRAME_TYPE_MEDIA_KEY = 1;
    public  final    static int VS_TRACK_FRAME_TYPE_MEDIA = 2;

    /**
     * The numbers are not ordered by level: HIGHEST is 3 while HIGH is 0 and LOW is 2. Code that
     * treats a larger number as more or less sensitive gets HIGHEST wrong.
     */
    public  final    static int SENSITIVITY_HIGH = 0;
    public  final    static int SENSITIVITY_MEDIUM = 1;
    public  final    static int SENSITIVITY_LOW = 2;
    public  final    static int SENSITIVITY_HIGHEST = 3;

    /**
     * Mic types and play modes both use 10 and 20, and nothing in the int type tells them apart,
     * so a mix-up between setMicType and setPlayMode goes unnoticed at compile time.
     */
    public  final    static int MICTYPE_DEFAULT = 10;
    public  final    static int MICTYPE_VOIP = 20;

    public  final    static int PLAYMODE_VOIP = 10;
    public  final    static int PLAYMODE_MP3 = 20;


    public  final    static int PUSH_TO_TALK_BUTTON_TYPE_PRESS_AND_HOLD = 0;
    public  final    static int PUSH_TO_TALK_BUTTON_TYPE_TOGGLE = 1;

    /**
     * The type values 20, 23 and 29 reappear as the three enabled values of BT_STATUS below, so an
     * enabled status has the same number as the Bluetooth type it names.
     */
    public  final    static int BLUETOOTH_TYPE_NONE = 0;
    public  final    static int BLUETOOTH_TYPE_HEADSET = 20;
    public  final    static int BLUETOOTH_TYPE_BUTTON= 23;
    public  final    static int BLUETOOTH_TYPE_HEADSET_BUTTON = 29;

    public  final    static int BT_MODE_NONE = 0;
    public  final    static int BT_MODE_BATTERY_SAVE = 10;

    /**
     * Status adds 0 for unavailable and 10 for available ahead of the three enabled values it
     * shares with the type constants.
     */
    public  final    static int BT_STATUS_UNAVAILABLE = 0;
    public  final    static int BT_STATUS_AVAILABLE = 10;
    public  final    static int BT_STATUS_HEADSET_ENABLED = 20;
    public  final    static int BT_STATUS_BUTTON_ENABLED = 23;
    public  final    static int BT_STATUS_HEADSET_BUTTON_ENABLED = 29;

    /**
     * Button types skip 4; only 0 to 3 and 5 to 7 are defined here.
     */
    public  final    static int BLUETOOTH_BUTTON_TYPE_AUTO_CONNECT = 0;
    public  final    static int BLUETOOTH_BUTTON_TYPE_CODA = 1;
    public  final    static int BLUETOOTH_BUTTON_TYPE_SEECODEBLE = 2;
    public  final    static int BLUETOOTH_BUTTON_TYPE_BLU_PTT = 3;
    public  final    static int BLUETOOTH_BUTTON_TYPE_PROPTT2_STANDARD_BLE = 5;
    public  final    static int BLUETOOTH_BUTTON_TYPE_AINA_SMART_BUTTON = 6;
    public  final    static int BLUETOOTH_BUTTON_TYPE_DELLKING = 7;

    public  final    static int USB_STATUS_DISCONNECTED = 0;
    public  final    static int USB_STATUS_CONNECTED = 1;

    public  final    static int USB_DEVICE_TYPE_DISABLE = 0;
    public  final    static int USB_DEVICE_TYPE_BNP_SMARTSEE = 1;


    /**
     * Channel statuses step by 10, from none through invited and subscribed to joined.
     */
    public  final    static int CHANNEL_STATUS_NONE = 0;
    public  final    static int CHANNEL_STATUS_INVITED = 10;
    public  final    static int CHANNEL_STATUS_SUBSCRIBED = 20;
    public  final    static int CHANNEL_STATUS_JOINED = 30;

    public  final    static int JOIN_STATUS_LEAVED = 0;
    public  final    static int JOIN_STATUS_JOINED = 1;

    /**
     * Lock states run from 0 to 4: unlocked, the two pending requests, and the two cases of who
     * holds the lock.
     */
    public  final    static int LOCK_STATE_UNLOCKED = 0;
    public  final    static int LOCK_STATE_REQUEST_UNLOCK = 1;
    public  final    static int LOCK_STATE_REQUEST_LOCK = 2;
    public  final    static int LOCK_STATE_LOCKED_BY_ME = 3;
    public  final    static int LOCK_STATE_LOCKED_BY_SOMEONE = 4;




    public  final    static int TRACK_ID_H264_ONLY           = 0x00002020 ;
    public  final    static int TRACK_ID_MJPEG_ONLY          = 0x00001020 ; //< MJPEG Only
    public  final    static int TRACK_ID_H265_ONLY          = 0x00003020 ;    //< H265 (H265Only)
    public  final    static int TRACK_ID_OPUSx1_ONLY         = 0x00000011;   //< Opus Only 1Mono
    public  final    static int TRACK_ID_OPUSx2_ONLY         = 0x00000012;   //< Opus Only 2Stereo
    public  final    static int TRACK_ID_CODEC2_ONLY         = 0x00000014 ;  //< Codec2 Only
    public  final    static int TRACK_ID_OPUS_H264           = 0x00002031 ;   //< H264 and Opus
    public  final    static int TRACK_ID_OPUS_MJPEG          = 0x00001031 ;   //< MJPEG and Opus
    public  final    static int TRACK_ID_META_ONLY           = 0x00000140;   //< Meta Only

    //Codec ID for Profile
    public  final    static int CODEC_H264                    =   0x2000 ;
    public  final    static int CODEC_H265                    =   0x3000 ;

    //Audio
    public  final    static int PROFILE_ID_OPUS8VBR_ONLY      =   0x00010010;  //< OPUS 8K VBR Only
    public  final    static int PROFILE_ID_OPUS8_ONLY         =   0x00010011;  //< OPUS 8K Only
    public  final    static int PROFILE_ID_OPUS16_ONLY        =   0x00020011;  //< OPUS 16K Only
    public  final    static int PROFILE_ID_OPUS16_32_ONLY     =   0x00020012;  //< OPUS 16K & 32K Only
    public  final    static int PROFILE_ID_OPUS24_48_ONLY     =   0x00040012;  //< OPUS 24K & 48K Only
    public  final    static int PROFILE_ID_OPUS48_96_ONLY     =   0x00070012;  //< OPUS 48K & 96K Only
    public  final    static int PROFILE_ID_CODEC2_ONLY        =   0x00010014;  //< Codec2 Only

    /**
     * Profile IDs are a separate space from track IDs, even where the low digits match;
     * PROFILE_ID_H264_ONLY ends in the same 0x2020 as TRACK_ID_H264_ONLY.
     */
    public  final    static int PROFILE_ID_H264_ONLY           = 0x11102020;       //< Only H264
    public  final    static int PROFILE_ID_H265_ONLY           = 0x11103020;       //< Only H265
    public  final    static int PROFILE_ID_MJPEG_ONLY          = 0x11101020;      //< Only MJPEG
    public  final    static int PROFILE_ID_OPUS8_MJPEG_LOW     = 0x11111031;   //< OPUS 8/8K and MJPEG Low
    public  final    static int PROFILE_ID_OPUS8_MJPEG_MID     = 0x11211031;   //< OPUS 8/8K and MJPEG Mid
    public  final    static int PROFILE_ID_OPUS8_MJPEG_HIGH    = 0x11311031;   //< OPUS 8/8K and MJPEG High
    public  final    static int PROFILE_ID_OPUS16_MJPEG_LOW    = 0x11121031;   //< OPUS 16/32K and MJPEG Low
    public  final    static int PROFILE_ID_OPUS16_MJPEG_MID    = 0x11221031;   //< OPUS 16/32K and MJPEG Mid
    public  final    static int PROFILE_ID_OPUS16_MJPEG_HIGH   = 0x11321031;   //< OPUS 16/32K and MJPEG High

    /**
     * These literals set the top bit of a 32-bit int, so in Java they are negative; 0x80002020 is
     * -2147475424. Compare them with == only, because < and > against other profile IDs give the
     * signed order.
     */
    public  final static int PROFILE_ID_FULL_HD                   = 0x80002020; //< Full HD
    public  final static int PROFILE_ID_FULL_HD_H265              = 0x80003020; //< Full HD H265

    public  final static int VIDEO_CHANNEL_ANNOUNCER          = 1       ;           ///< If this value is set, the channel takes the role of an announcer.
    public  final static int VIDEO_CHANNEL_PLAYER             = 2       ;           ///< If this value is set, the channel takes the role of a player.

    public  final static int FILE_CHANNEL_SENDER      = 1;       ///< File Sending Channel Open Mode
    public  final static int FILE_CHANNEL_RECEIVER    = 2;       ///< File Receving Channel Open Mode

    /**
     * File kinds step by 10, with FILE_OTHER at 90; UploadChannel starts every instance with
     * FILE_OTHER as its fileType.
     */
    public  final static int FILE_VIDEO   = 10;
    public  final static int FILE_AUDIO   = 20;
    public  final static int FILE_PICTURE = 30;
    public  final static int FILE_OTHER   = 90;

    /**
     * Most error codes are grouped by their ten-thousands digit: 1 for the microphone, 2 for the
     * camera and video channel, 3 for permission and 4 for files. ERROR_CREATE_VIDEOCHANNEL at
     * 1000 falls outside that scheme, and the declarations are not in numeric order.
     */
    public  final static int ERROR_NOT_FOUND_FILE               = 40000;   ///< The file is not found.
    public  final static int ERROR_MIC_CAPUTRE                  = 10000;    ///< The Microphone Capture is Failed.
    public  final static int ERROR_PERMISSION_NOT_GRANT         = 30000;    ///< The Permission have to granted.
    public  final static int ERROR_CAMERA_PREVIEW               = 20000;    ///< The Camera Preview is Failed.
    public  final static int ERROR_VIDEO_CHANNEL_NETWORK_DISCONNECTED         = 21000;    ///< Video Channel Disconnected.
    public  final static int ERROR_VIDEO_CHANNEL_FAIL_TO_CONNECT               = 21001;      ///< Failed to connect to the video channel.
    public  final static int ERROR_FILE_CHANNEL_NETWORK_DISCONNECTED         = 41000;      ///< File Channel Disconnected.
    public  final static int ERROR_FILE_CHANNEL_FAIL_TO_CONNECT            = 41001;   ///< Failed to connect to the channel.
    public  final static int ERROR_CREATE_VIDEOCHANNEL          = 1000;        ///< Failed to create video channel.
}
