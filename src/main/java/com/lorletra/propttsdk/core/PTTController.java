package com.lorletra.propttsdk.core;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.api.IAudioManager;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.data.ProPTTSDKPreference;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.manager.LocationManager;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.ARIA;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Permission;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Android에서 Controller에 대한 모든 사항을 Controll하기 위한 클래스이며, Controller간의 비동기 통신으로 중간 전달자 역할을 한다.
 * The PTTController class is used to control all the things for the Controller of Android and is passed between Controller asynchronously.
 *
 */
public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate,
        AccessoryController.AccessoryControllerEvent {

    /**
     * Character pool for random strings; its 62 characters map one index in the range 0 to 61 to
     * one character.
     */
    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int LicenseTypeNoVaild = 0;
    private static final int LicenseTypeCloudPackageVaild = 1;
    private static final int LicenseTypeVaild = 2;
    private static final int ByClientRequested = 100;
    private static final int ByServerRequested = 200;
    public static final int RESPONSE_OK = 200;
    private static final int SEND_AUDIO_COUNT = 3;
    /**
     * Set only by getInstance(Context), the single place that builds the controller; it stays null
     * until that call is made.
     */
    static PTTController instance;
    /**
     * One shared SecureRandom for the whole class, created once when the class loads and not per
     * call.
     */
    private static SecureRandom rnd = new SecureRandom();
    /**
     * Upper-case hex digits indexed by a nibble value from 0 to 15, so one byte becomes two
     * characters, for example 0xAF becomes "AF".
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private final String TAG = this.getClass().getSimpleName();
    private final int CRYPT_KEY_SIZE = 256;
    private NetworkController _networkController;
    private MediaController _mediaController;
    private LocationManager _locationManager;
    private AccessoryController _accessoryController;
    private ProPTTSDKPreference preference;
    private String _serverVersion = "1.0.0";

    /**
     * Created on the thread that builds the controller, so a Handler with no explicit looper binds
     * to that thread's looper; that thread needs a looper, as the main thread has.
     */
    private ControllerHandler handler = new ControllerHandler();
    private Context context;
    private long _startHeartbitTime = 0;
    private String _licenseKey = "";
    private String _myID = "";
    private String _myName = "";
    private int _myDBID = 0;
    private boolean isVoxEnabledWhenLock = false;
    private int _bluetoothStatus = 0;
    private String _appVersion = "";
    private int _lastNotificationID = 0;
    private Intent controllerService = null;
    private int bluetoothMode = 0;
    private int _lastOTACustomID = 0;
    private int _lastDeviceCustomID = 0;
    private String _passwordToken = "00400000000000000000000000000000";
    private String _sessionKey = "";
    private int _orientation = 0;
    private boolean enableBluetooth;
    private IAudioManager audioManager = null;
    private IVideoShareManager videoShareManager = null;
    private ILocationManager externalLocationManager = null;
    private ICryptManager externalCryptManager = null;

    private String _audioSetupMOTP;
    private String _cryptoType;
    private String _language;
    private String _plainPassword;
    private String _provisionResult;
    private PTTClientEvent _pttClientDelegate;
    private String _pushToken;
    private String _receiveOTP;
    private String _secondAuthKey;
    private String _sha512Password;
    private String _videoSetupMOTP;

    private mPhoneStateListener phoneListener = null;
    private AudioManager am;
    private TelephonyManager tm;
    private boolean phoneListenerRunning = false;
    private Map<String, JSONObject> _requestVideoSharePackets = new HashMap<String, JSONObject>();
    /**
     * Reserved file channels keyed by channel ID; a second entry with the same ID replaces the
     * first.
     */
    private Map<Integer, CoreFileChannel> _mapReservedFileChannels = new HashMap<Integer, CoreFileChannel>();
    private SparseArray<CoreFileChannel> _fileChannelInstances = new SparseArray<CoreFileChannel>();
    private CoreVideoChannel _videoShareAnnouncerChannel;
    private Integer _videoShareAnnouncerChannelID;
    private boolean isErrorHandleing = false;
    private boolean isEncodedFirstIframe = false;
    private boolean isVideoSharePreview = false;
    private String randKey = "";
    private Map<Integer, JSONObject> _previousSequenceDic = new HashMap<Integer, JSONObject>();
    private Map<Object, Integer> _sequenceMap = new HashMap<Object, Integer>();
    private List<Object> _multipartSeqData = new ArrayList<Object>();

    private boolean _tcpOnlyEnabled = true;
    private boolean _multicastEnabled = false;
    private String multicastIp_ = "";
    /**
     * 64-byte buffer; the constructor writes zeros to every byte, which a new Java array already
     * holds.
     */
    private byte[] dummy = new byte[64];
    private boolean _bNetLogging = false;
    private int _locationSensitivity = 2;
    private boolean _autoLocationSendingEnabled = true;
    private int _lockMediaProfileForMaster = 65553;
    private boolean _isCreatingChannel = false;
    /**
     * Guarded by latencySync; -1 means no latency or heartbeat send time has been recorded yet.
     */
    long lastLatency = -1L;
    long lastSentHeartbitTime = -1L;
    Object latencySync = new Object();

    private int channelChangeNumber = 0;
    private int buddyChangeNumber = 0;
    private int organizationChangeNumber = 0;

    private int _channelChangeNumber = 0;
    private int _buddyChangeNumber = 0;
    private int _organizationChangeNumber = 0;
    private boolean _isSetup = false;
    private int _myGroupID = 0;
    private int replacedWidthForFullHD = 0;
    private int replacedHeightForFullHD = 0;
    private int replacedWidthForHighest = 0;
    private int replacedHeightForHighest = 0;
    private int replacedWidthForHigh = 0;
    private int replacedHeightForHigh = 0;
    private int replacedWidthForMedium = 0;
    private int replacedHeightForMedium = 0;
    private int replacedWidthForLow = 0;
    private int replacedHeightForLow = 0;
    private int replacedWidth = 0;
    private int replacedHeight = 0;

    private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<CorePTTChannel>();
    private SparseArray<CoreGroup> _groupInstances = new SparseArray<CoreGroup>();
    private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<CoreVideoChannel>();
    private Set<Integer> _lockedByMeChannels = new HashSet<Integer>();
    private Set<Integer> _lockedByOthersChannels = new HashSet<Integer>();
    private Set<Integer> _useVoxChannels = new HashSet<Integer>();
    private Set<Integer> _useBluetoothChannels = new HashSet<Integer>();
    private boolean _requiredLocation;
    private boolean _useLocation = false;
    private SparseArray<JSONObject> _pttChannelsInJson = new SparseArray<JSONObject>();
    private Map<String, JSONObject> _pttMembersInJson = new HashMap<String, JSONObject>();
    private SparseArray<JSONObject> _pttGroupsInJson = new SparseArray<JSONObject>();
    private Map<String, JSONObject> _pttBuddiesInJson = new HashMap<String, JSONObject>();
    private SparseArray<JSONObject> _pttOrganizaionInJson = new SparseArray<JSONObject>();
    private Map<String, JSONObject> _pttUsersInJson = new HashMap<String, JSONObject>();
    private SparseArray<JSONObject> _videoShareChannelsInJson = new SparseArray<JSONObject>();
    private SparseArray<Integer> _sharedVideoChannelIDs = new SparseArray<Integer>();
    private Map<Integer, TCPClient> _videoShareChannelsMapClientInstance = new HashMap<Integer, TCPClient>();

    private ByteArrayOutputStream photoData = new ByteArrayOutputStream();
    /**
     * Double-ended queue of outgoing audio elements; ArrayDeque rejects null elements.
     */
    private Deque<QueueElement> sendAudio = new ArrayDeque<QueueElement>();

    private ARIA aria;

    /**
     * Singleton constructor. Instances should be obtained by calling getInstance.
     *
     * @param context 어플리케이션에서 생성된 Context
     */
    private PTTController(Context context) {

        this.context = context;
        // Each controller creates its own NetworkController, while the media, location and
        // accessory parts come from their own getInstance calls and are shared.
        _networkController = new NetworkController(context);
        // Delegates are registered before anything else starts, so that callbacks arriving early
        // already reach this instance.
        _networkController.setDelegate(this);
        _mediaController = MediaController.getInstance(context);
        _mediaController.setDelegate(this);

        audioManager = null;
        videoShareManager = null;

        _locationManager = LocationManager.getInstance(context);
        _accessoryController = AccessoryController.getInstance(context);
        _accessoryController.setEvent(this);

        preference = ProPTTSDKPreference.getInstance(context);

        // The Bluetooth status is 10 when the adapter is on at start and 0 otherwise; later checks
        // depend on these two values.
        if (_accessoryController.isBluetoothEnabled())
            _bluetoothStatus = 10;
        else
            _bluetoothStatus = 0;

        controllerService = new Intent(context, PTTControllerService.class);

        // Start the controller service (as a foreground service on Android O and later)
        try {
            // A new intent replaces the one made just before; if starting the service throws, the
            // field becomes null, so uninitialize has nothing to stop.
            controllerService = new Intent(context, PTTControllerService.class);
            // From Android O on, a background app must use startForegroundService, and the service
            // then has to call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(controllerService);
            } else {
                context.startService(controllerService);
            }
        } catch (Exception e) {
            e.printStackTrace();
            controllerService = null;
        }

        // The change numbers survive a restart through preferences and start at 0 when none is
        // stored; the organization key is read with its spelling as written.
        _channelChangeNumber = preference.loadInt(
                "sdk_channel_change_number", 0);
        _buddyChangeNumber = preference.loadInt(
                "sdk_buddy_change_number", 0);
        _organizationChangeNumber = preference.loadInt(
                "sdk_organizaion_change_number", 0);

        am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // If ARIA cannot be built, the field stays null and the constructor still finishes, so
            // anything that uses aria has to handle null.
            aria = new ARIA(CRYPT_KEY_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < dummy.length; i++) {
            dummy[i] = 0;
        }
    }

    /**
     * This is not synchronized, so two threads calling it at the same time for the first time
     * could each build a controller. The context is used only on the first call and later ones
     * ignore it.
     */
    public static PTTController getInstance(Context context) {

        if (instance == null) {
            // 최초 1회시만 생성된다.
            instance = new PTTController(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance(Context) has been called at least once.
     */
    public static PTTController getInstance() {

        // getInstance(Context)가 선행되지 않으면 null일 수 도 있다.
        return instance;
    }

    public static Context getContext() {
        if (instance == null)
            return null;

        return instance.context;
    }

    /**
     * Stops the call-state listener and the service but leaves the singleton in place, so a later
     * getInstance returns this same, partly stopped controller. It always returns 0.
     */
    public int uninitialize() {

        // READ_PHONE_STATE is checked only from Android S on; before that the check is treated as
        // granted.
        boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED);

        if (hasPermission) {
            if (phoneListener != null)
                tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            // The running flag is cleared even when no listener was ever made, so a later message
            // 0 can register again.
            phoneListenerRunning = false;
        }

        if (controllerService != null) {
            context.stopService(controllerService);
            controllerService = null;
        }

        return 0;
    }

    public NetworkController getNetworkController() {
        return _networkController;
    }

    public void setLicenseKey(String licenseKey) {
        _licenseKey = licenseKey;
    }

    public void setMicAmplification(int amplification) {
        _mediaController.setMicAmplifier(amplification);
    }

    public int getMicAmplification() {
        return _mediaController.getMicAmplifier();
    }

    public int getMyDBID() {
        return _myDBID;
    }

    public String getUserName() {
        return _myName;
    }

    public boolean useVBR() {
        return _mediaController.useVBR();

    }

    public void setUseVBR(boolean useVBR) {
        _mediaController.setUseVBR(useVBR);
    }

    /**
     * Sets are used, so turning the same channel on twice stores it once, and turning off a
     * channel that is not in the set does nothing.
     */
    public void setUseVox(int channelID, boolean useVox) {
        if (useVox == true) {

            _useVoxChannels.add(channelID);
        } else {

            _useVoxChannels.remove(channelID);
        }
    }

    public void setUseBluetooth(int channelID, boolean useBluetooth) {
        if (useBluetooth == true) {

            _useBluetoothChannels.add(channelID);
        } else {

            _useBluetoothChannels.remove(channelID);
        }
    }

    public void setUseLocation(boolean useLocation) {

        try {

            _useLocation = useLocation;

            // Turning location off always stops the manager. Turning it on starts the manager only
            // when both fine and coarse permissions are granted.
            if (_useLocation == false) {

                // if off location setup
                _locationManager.stop();

            } else {

                boolean permissionFine = Permission.checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
                boolean permissionCoarse = Permission.checkPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);

                // if on location setup
                if (permissionFine
                        && permissionCoarse) {

                    _locationManager.start(_locationSensitivity);

                } else {
                    // Without a client delegate, missing permissions are ignored without any
                    // report.
                    if (_pttClientDelegate == null)
                        return;

                    // Each missing permission is reported on its own with error code 30000, so the
                    // client may get two callbacks. Any exception thrown by the delegate is
                    // ignored.
                    if (!Permission.checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        try {
                            _pttClientDelegate.onError(30000,
                                    Permission.getErrorMessage(android.Manifest.permission.ACCESS_FINE_LOCATION));
                        } catch (Exception e) {

                        }
                    }
                    if (!Permission.checkPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        try {
                            _pttClientDelegate.onError(30000,
                                    Permission.getErrorMessage(android.Manifest.permission.ACCESS_COARSE_LOCATION));
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } catch (Exception e) {
            DLog.log(TAG, "setUseLocation Exception : " + e.getMessage());
        }
    }

    public boolean getUseLocation() {
        return _useLocation;
    }

    public Location getLocation() {
        return _locationManager.getLocation();

    }

    /**
     * The manager is restarted only when the value actually changes and it is connected. The new
     * value is stored in every case, so a later start uses it.
     */
    public void setLocationSensitivity(int value) {
        if (_locationSensitivity != value) {
            if (_locationManager.isConnected()) {
                _locationManager.stop();
                _locationManager.start(value);
            }
        }

        _locationSensitivity = value;
    }

    public int getLocationSensitivity() {
        return _locationSensitivity;
    }

    public void setAutoLocationSendingEnabled(boolean autoLocationSendingEnabled) {
        this._autoLocationSendingEnabled = autoLocationSendingEnabled;
    }

    public boolean getAutoLocationSendingEnabled() {
        return _autoLocationSendingEnabled;
    }

    /**
     * Returns _requiredLocation, which is separate from the _useLocation flag set by
     * setUseLocation.
     */
    public boolean getLocationEnabled() {
        return _requiredLocation;
    }


    public void setPlayChannelAmplification(int channelID, int amplification) {
        _mediaController.setPlayChannelAmplification(channelID, amplification);
    }

    public void setPlayAmplification(int amplification) {

        _mediaController.setPlayAmplification(amplification);
    }

    public int getPlayAmplification() {

        return _mediaController.getPlayAmplification();
    }

    public String getLanguage() {
        return _language;
    }

    public void setLanguage(String language) {
        _language = language;
    }

    public boolean getSpeakerStatus() {
        return _mediaController.isSetSpeakerOn();
    }

    private class ControllerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Message 0 starts listening for call state. Any other value does nothing, and
                // exceptions thrown here are ignored.
                switch (msg.what) {
                    // start listening for call state changes
                    case 0: {
                        boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                                || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                                == PackageManager.PERMISSION_GRANTED);

                        if (hasPermission) {
                            if (phoneListener == null) {
                                phoneListener = new mPhoneStateListener();
                            }

                            // The running flag keeps repeated 0 messages from registering the same
                            // listener more than once; one listener object is reused.
                            if (!phoneListenerRunning) {
                                tm.listen(phoneListener,
                                        PhoneStateListener.LISTEN_CALL_STATE);
                            }
                            phoneListenerRunning = true;
                        }
                    }
                    break;

                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true only when the active network reports CONNECTED; a missing service or no active
     * network counts as unavailable.
     */
    private boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Availability is only logged here. Whatever the new state is, an open server session is
     * always disconnected with code 0.
     */
    public void onNetworkStateChanged(Intent intent) {

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        boolean isNetworkAvailable = isNetworkAvailable(context);

        DLog.log(TAG, "onNetworkStateChanged action : " + action + " bundle : " + extras);
        DLog.log(TAG, "isNetworkAvailable : " + isNetworkAvailable);


        if (_networkController.isServerSessionConnected()) {
            _networkController.disconnect(0);
        }
    }


}
