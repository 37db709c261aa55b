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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import com.lorletra.propttsdk.accessory.bluetooth.BluetoothAccessory;
import com.lorletra.propttsdk.accessory.bluetooth.BluetoothController;
import java.util.Iterator;
import com.lorletra.propttsdk.network.HttpResponseBlock;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;
import java.net.URL;
import java.util.Locale;
import org.json.JSONException;
import android.util.Base64;
import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.UploadChannel;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.events.GroupEvent;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import android.Manifest;
import android.view.SurfaceView;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import org.json.JSONArray;
import java.util.Collection;
import android.content.pm.PackageInfo;
import com.lorletra.propttsdk.network.udp.UDPClient;
import android.util.Pair;
import com.lorletra.propttsdk.accessory.usbdevice.USBDeviceAccessory;
import com.lorletra.propttsdk.utils.EncDec;
import android.hardware.Camera;
import java.util.Collections;
import java.util.Comparator;

/**
 * Android에서 Controller에 대한 모든 사항을 Controll하기 위한 클래스이며, Controller간의 비동기 통신으로 중간 전달자 역할을 한다.
 * The PTTController class is used to control all the things for the Controller of Android and is passed between Controller asynchronously.
 *
 */
public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControllerDelegate,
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
    private boolean _defaultLockMediaProfile = true;
    private float _uploadBandWidthLimitation = 0;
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

// Vendor specific event
    public static enum VendorSpecificEvent {
        VENDOR_SPECIFIC_NONE,
        VENDOR_SPECIFIC_SHORT_CLICK,
        VENDOR_SPECIFIC_LONG_CLICK,
        VENDOR_SPECIFIC_DOUBLE_CLICK
    }

    /**
     * Dispatches Bluetooth and SCO broadcasts by action. The intent's action must be non-null, and
     * the extras must be present for every branch except ACTION_STATE_CHANGED, or a
     * NullPointerException is thrown.
     */
    public void onBluetoothStatusChanged(Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        DLog.log(TAG, "onBluetoothStatusChanged action : " + action + " bundle : " + extras);
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                // The saved set lists bonded devices whose ACL link is up. A missing preference is
                // treated as an empty set. Unbonded devices are never recorded.
                Set<String> connectedBluetoothDevices = preference.loadStringSet("KEY_BLUETOOTH_DEVICES", null);
                if (connectedBluetoothDevices == null) {
                    connectedBluetoothDevices = new HashSet<String>();
                }
                // Device key: address,name,major device class
                String key = device.getAddress() + "," + device.getName() + "," + device.getBluetoothClass().getMajorDeviceClass();
                connectedBluetoothDevices.add(key);
                DLog.log(TAG, "onBluetoothStatusChanged ACTION_ACL_CONNECTED connectedBluetoothDevices : " + connectedBluetoothDevices);
                preference.saveStringArray("KEY_BLUETOOTH_DEVICES", connectedBluetoothDevices);
                if (enableBluetooth) {
                    // When Bluetooth handling is enabled, 23 is only enabled for a nonzero
                    // Bluetooth button type.
                    if(_accessoryController.getBluetoothButtonType() != 0)
                    enableBluetooth(23);
                } else {

                    int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();
                    // With Bluetooth handling off, only audio/video-class devices trigger
                    // getBluetoothHeadsetInstance.
                    if(majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                        _accessoryController.getBluetoothHeadsetInstance();
                    }

                }
            }

        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            Set<String> connectedBluetoothDevices = preference.loadStringSet("KEY_BLUETOOTH_DEVICES", null);
            DLog.log(TAG, "onBluetoothStatusChanged connectedBluetoothDevices : " + connectedBluetoothDevices);
            // When nothing was ever saved, the whole disconnect handling is skipped, including the
            // status refresh and the delegate callback.
            if (connectedBluetoothDevices != null) {
                String key = device.getAddress() + "," + device.getName() + "," + device.getBluetoothClass().getMajorDeviceClass();
                DLog.log(TAG, "onBluetoothStatusChanged device key : " + key);
                if (connectedBluetoothDevices.contains(key)) {
                    connectedBluetoothDevices.remove(key);
                    DLog.log(TAG, "onBluetoothStatusChanged ACTION_ACL_DISCONNECTED connectedBluetoothDevices : " + connectedBluetoothDevices + " key : " + key);
                    preference.saveStringArray("KEY_BLUETOOTH_DEVICES", connectedBluetoothDevices);
                    DLog.log(TAG, "onBluetoothStatusChanged :" + preference.loadStringSet("KEY_BLUETOOTH_DEVICES", null));
                }

                int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();

                // An audio/video device tears down 20. For any other device class, 23 is torn down
                // only when no remaining accessory uses the HEADSET or A2DP profile.
                if (majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    disconnectBluetooth(20);
                } else {

                    boolean exist_headset = false;

                    Map<String, BluetoothAccessory> connectedDevices = _accessoryController.getConnectedBluetoothDevices();

                    Iterator<BluetoothAccessory> iterator = connectedDevices.values().iterator();
                    while (iterator.hasNext()) {
                        BluetoothAccessory brd = iterator.next();
                        if (brd.getProfile() == BluetoothProfile.HEADSET || brd.getProfile() == BluetoothProfile.A2DP) {
                            exist_headset = true;
                            break;
                        }
                    }

                    if (exist_headset == false) {
                        disconnectBluetooth(23);
                    }
                }

                int bluetoothStatus = _accessoryController.getBluetoothStatus();
                DLog.log(TAG, "onBluetoothStatusChanged bluetoothStatus : " + bluetoothStatus);
                // The delegate is told only on a real change. The cached _bluetoothStatus stays in
                // step with what the delegate last received, and every branch below follows the
                // same rule.
                if (bluetoothStatus != _bluetoothStatus) {
                    _bluetoothStatus = bluetoothStatus;
                    try {
                        // Exceptions from the client callback are caught so that a failing
                        // delegate cannot break broadcast handling. The cached status is already
                        // updated at this point.
                        if (_pttClientDelegate != null)
                            _pttClientDelegate.onBluetoothStatusChanged(bluetoothStatus);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // EXTRA_STATE defaults to ERROR. Unknown states leave the status unchanged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            int newBluetoothStatus = _bluetoothStatus;

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // STATE_ON and STATE_TURNING_ON both map to 10, and off or turning-off maps to
                    // 0. TURNING_OFF already disconnects 29, so a later STATE_OFF repeats that
                    // disconnect without notifying the delegate again.
                    newBluetoothStatus = 10;
                    break;
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    newBluetoothStatus = 0;
                    disconnectBluetooth(29);

                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    newBluetoothStatus = 10;
                    break;
            }

            if (newBluetoothStatus != _bluetoothStatus) {
                _bluetoothStatus = newBluetoothStatus;
                try {
                    if (_pttClientDelegate != null)
                        _pttClientDelegate.onBluetoothStatusChanged(newBluetoothStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
            int state = extras.getInt(BluetoothHeadset.EXTRA_STATE);
            int newBluetoothStatus = _bluetoothStatus;

            // Other audio states, such as connecting, keep the cached status, so no callback is
            // sent for them.
            if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED ) {
                newBluetoothStatus = _accessoryController.getBluetoothStatus();
            } else if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED){
                newBluetoothStatus = _accessoryController.getBluetoothStatus();
            }
            DLog.log(TAG, "PTTControllerService " + "ACTION_AUDIO_STATE_CHANGED state : " + state);

            if (newBluetoothStatus != _bluetoothStatus) {
                _bluetoothStatus = newBluetoothStatus;

                try {
                    if (_pttClientDelegate != null)
                        _pttClientDelegate.onBluetoothStatusChanged(newBluetoothStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            if (enableBluetooth == true) {
                // enableBluetooth 가 true 일때 블루투스 연결 처리.
                int status = extras.getInt(BluetoothHeadset.EXTRA_STATE);
                BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);

                if (status == BluetoothHeadset.STATE_CONNECTED) {
                    // Devices that support SPP are routed to 29, and all others to 20. Connect and
                    // disconnect use the same choice.
                    if(BluetoothController.isSupportSPPProfile(device)) {
                        enableBluetooth(29);
                    }else{
                        enableBluetooth(20);
                    }
                } else if (status == 10) {
                    if(BluetoothController.isSupportSPPProfile(device)) {
                        disableBluetooth(29);
                    }else{
                        disableBluetooth(20);
                    }
                }
            }
        } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            int scoState = extras.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
            boolean isScoOn = am.isBluetoothScoOn();
            DLog.log(TAG, "PTTControllerService " + "ACTION_SCO_AUDIO_STATE_UPDATED state : " + scoState + " isBluetoothScoOn : " + isScoOn);
            int newBluetoothStatus = _bluetoothStatus;

            switch (scoState) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    // This reads the status through getInstance(context) rather than through
                    // _accessoryController directly.
                    newBluetoothStatus = getInstance(context).getBluetoothStatus();
                    break;
                // CONNECTING is ignored. Any value not listed is handled like DISCONNECTED.
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                default:
                    newBluetoothStatus = getInstance(context).getBluetoothStatus();
                    // After SCO drops, 20 is enabled again while Bluetooth handling is on.
                    if (enableBluetooth == true) {
                        enableBluetooth(20);
                    }
                    break;
            }

            if (newBluetoothStatus != _bluetoothStatus) {
                _bluetoothStatus = newBluetoothStatus;
                try {
                    if (_pttClientDelegate != null)
                        _pttClientDelegate.onBluetoothStatusChanged(newBluetoothStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (action.equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
            // Any vendor headset event first enables 20 when Bluetooth handling is on, before the
            // arguments are parsed.
            if (enableBluetooth == true) {
                // enableBluetooth 가 true 일때 블루투스 연결 처리.
                enableBluetooth(20);
            }
            Object[] args = (Object[]) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
            VendorSpecificEvent headsetEvent = VendorSpecificEvent.VENDOR_SPECIFIC_NONE;

            // Expected arguments: "BUTTON", 3, click type
            boolean AT_PLANTRONICS_specific = true;
            // Only args[0..2] are checked: args[0] must equal "BUTTON", args[1] must be the
            // Integer 3, and args[2] must be an Integer. Any extra args are logged but cannot
            // clear the flag. A null args array throws here.
            for (int i = 0 ; i < args.length; i++){
                DLog.log(TAG, "EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS : " + args[i]);
                // Any "AUDIO" argument refreshes the Bluetooth status, and this runs independently
                // of the BUTTON/3/click-type match below.
                if(args[i].equals("AUDIO")){
                    int newBluetoothStatus = _accessoryController.getBluetoothStatus();
                    if (newBluetoothStatus != _bluetoothStatus) {
                        _bluetoothStatus = newBluetoothStatus;
                        try {
                            if (_pttClientDelegate != null)
                                _pttClientDelegate.onBluetoothStatusChanged(newBluetoothStatus);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                switch (i){
                    case 0:
                        if(!args[i].equals("BUTTON")){
                            AT_PLANTRONICS_specific = false;
                        }
                        break;
                    case 1:
                        // Casting to int unboxes the Integer. The instanceof check comes first so
                        // that non-Integer arguments fall to the else branch instead of throwing.
                        if(args[i] instanceof Integer && ((int) args[i]) == 3){

                        }else{
                            AT_PLANTRONICS_specific = false;
                        }
                        break;
                    case 2:
                        if(args[i] instanceof Integer){
                            switch ((int) args[i]){
                                case 1:
                                    headsetEvent = VendorSpecificEvent.VENDOR_SPECIFIC_SHORT_CLICK;
                                    break;
                                case 2:
                                    headsetEvent = VendorSpecificEvent.VENDOR_SPECIFIC_LONG_CLICK;
                                    break;
                                case 5:
                                    headsetEvent = VendorSpecificEvent.VENDOR_SPECIFIC_DOUBLE_CLICK;
                                    break;
                            }
                            // The flag is set back to true once args[2] is an Integer, even after
                            // args[0] or args[1] failed. So a valid click-type argument alone
                            // decides whether onVendorSpecificHeadsetEvent is called. Other
                            // integer values still dispatch VENDOR_SPECIFIC_NONE.
                            AT_PLANTRONICS_specific = true;
                        }else{
                            AT_PLANTRONICS_specific = false;
                        }
                        break;
                }
            }

            DLog.log(TAG, "isPlatronics : " + AT_PLANTRONICS_specific);
            // The flag starts true and the loop may never run. In that case an empty args array
            // still dispatches VENDOR_SPECIFIC_NONE.
            if(AT_PLANTRONICS_specific) {
                onVendorSpecificHeadsetEvent(headsetEvent);
            }
        }
    }

    public int getBluetoothStatus(){
        return _accessoryController.getBluetoothStatus();
    }

    public boolean isScoOn(){
        return _accessoryController.isScoOn();
    }

    /**
     * A null version is stored as "", so getApp never contains "null".
     */
    public void setAppVersion(String appVersion){
        if (appVersion == null)
            _appVersion = "";
        else
            _appVersion = appVersion;
    }

    public String getOS() {
        // Returns "Android/" followed by the release string, for example "Android/13".
        return "Android/" + Build.VERSION.RELEASE;
    }

    public String getApp() {
        // The result has the form "<package>/<appVersion>(5.1.2)", for example
        // "com.example/1.0(5.1.2)". With no version set, it gives "com.example/(5.1.2)".
        return context.getPackageName() + "/" + getAppVersion() + "(5.1.2)";
    }

    public String getAppVersion() {
        return _appVersion;
    }

    public String getMyID() {
        return _myID;
    }

    public void setMicType(int micType) {
        _mediaController.setMicType(micType);
    }

    public int getMicType() {
        return _mediaController.getMicType();
    }

    public void setPlayMode(int playMode) {
        _mediaController.setPlayMode(playMode);
    }

    public int getPlayMode() {
        return _mediaController.getPlayMode();
    }

    public void setPlayVolume(int volume) {
        _mediaController.setPlayVolume(volume);
    }

    public int getPlayVolume() {
        return _mediaController.getPlayVolume();
    }

    public void setVoxEnabled(boolean enabled) {
        // Vox takes the current SCO state into account whenever it is toggled. A later change in
        // SCO state does not reapply it here.
        _mediaController.setVoxEnabled(enabled,_accessoryController.isScoOn());
    }

    public boolean getVoxEnabled() {
        return _mediaController.getVoxEnabled();
    }

    public void setVoxSensitivity(int sensitivity) {
        _mediaController.setVoxSensitivity(sensitivity);
    }

    public int getVoxSensitivity() {
        return _mediaController.getVoxSensitivity();
    }

    public int getPushTotalkButtonType() {
        return _accessoryController.getPushTotalkButtonType();
    }

    public void setPushTotalkButtonType(int pushTotalkButtonType) {
        _accessoryController.setPushTotalkButtonType(pushTotalkButtonType);
    }

    public int getBluetoothButtonType() {
        return _accessoryController.getBluetoothButtonType();
    }

    public void setBluetoothButtonType(int bluetoothButtonType) {
        _accessoryController.setBluetoothButtonType(bluetoothButtonType);
    }

    /**
     * These two flags are only stored in this class and are not passed to the network controller
     * here.
     */
    public void setTCPOnlyEnabled(boolean enabled) {
        _tcpOnlyEnabled = enabled;
    }

    public boolean getTCPOnlyEnabled() {
        return _tcpOnlyEnabled;
    }

    public void setMulticastEnabled(boolean enabled) {
        _multicastEnabled = enabled;
    }

    public boolean getMulticastEnabled() {
        return _multicastEnabled;
    }

    public boolean getHDAudioEnabled() {
        return _mediaController.getHDAudioEnabled();
    }

    public void setHDAudioEnabled(boolean enabled) {
        _mediaController.setHDAudioEnabled(enabled);
    }

    public boolean getInputDenoiserEnabled() {
        return _mediaController.getInputDenoiserEnabled();
    }

    public void setInputDenoiserEnabled(boolean enabled) {
        _mediaController.setInputDenoiserEnabled(enabled);
    }

    public boolean getOutputDenoiserEnabled() {
        return _mediaController.getOutputDenoiserEnabled();
    }

    public void setOutputDenoiserEnabled(boolean enabled) {
        _mediaController.setOutputDenoiserEnabled(enabled);
    }

    public boolean getInputLPFEnabled() {
        return _mediaController.getInputLPFEnabled();
    }

    public void setInputLPFEnabled(boolean enabled) {
        _mediaController.setInputLPFEnabled(enabled);
    }

    public boolean getOutputLPFEnabled() {
        return _mediaController.getOutputLPFEnabled();
    }

    public void setOutputLPFEnabled(boolean enabled) {
        _mediaController.setOutputLPFEnabled(enabled);
    }

    public int getInputLPFCutoff() {
        return _mediaController.getInputLPFCutoff();
    }

    public void setInputLPFCutoff(int cutoffFreq) {
        _mediaController.setInputLPFCutoff(cutoffFreq);
    }

    public int getOutputLPFCutoff() {
        return _mediaController.getOutputLPFCutoff();
    }

    public void setOutputLPFCutoff(int cutoffFreq) {
        _mediaController.setOutputLPFCutoff(cutoffFreq);
    }

    public boolean getMicToSpeakerEnabled(){
        return _mediaController.getMicToSpeakerEnabled();
    }

    public void setMicToSpeakerEnabled(boolean enabled){
        _mediaController.setMicToSpeakerEnabled(enabled);
    }

    public void setBluetoothButtonName(String name){
        _accessoryController.setBluetoothButtonName(name);
    }

    public String getBluetoothButtonName(){
        return _accessoryController.getBluetoothButtonName();
    }

    public void setBluetoothButtonID(String id){
        _accessoryController.setBluetoothButtonID(id);
    }

    public String getBluetoothButtonID(){
        return _accessoryController.getBluetoothButtonID();
    }

    public void setRootCACertificate(String rootCACertificate) {
        _networkController.setRootCACertificate(rootCACertificate);
    }

    public String getRootCACertificate() {
        return _networkController.getRootCACertificate();
    }

    public int getUSBDeviceStatus(){
        return _accessoryController.getUSBDeviceStatus();
    }

    public void setUSBDeviceType(int usbDeviceType){
        _accessoryController.setUSBDeviceType(usbDeviceType);
    }

    public int getUSBDeviceType(){
        return _accessoryController.getUSBDeviceType();
    }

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
            public void onResponse(boolean isError, int statusCode, String data, String httpServerHostName) {
                writeLog("NET", "HTTP,connect,PROVISION_RES" + isError);

                if (isError) {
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
            _networkController.requestCommandByTCP(NetworkController.DISCONNECT_REQ, null);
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
                // Only Bluetooth locks are released when Bluetooth goes away; other lock types
                // stay held.
                if (pttChannel.getLockType() == CorePTTChannel.LOCK_TYPE_BLUETOOTH) {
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

    // Stored only (PTTChannel.setLockMediaProfile reports whether 65552, the default, was chosen).
    public void setDefaultLockMediaProfile(boolean isDefault) { this._defaultLockMediaProfile = isDefault; }

    // Upload limit in Mbit/s as the app's settings give it (0 = none); stored only, the upload
    // channel does not pace.
    public float getUploadBandWidthLimitation() { return _uploadBandWidthLimitation; }

    public void setUploadBandWidthLimitation(float limit) { this._uploadBandWidthLimitation = limit; }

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

    public int shareFile(int channelId, int fileChannelId, String filename, long sent) {
        CoreFileChannel channel = _fileChannelInstances.get(fileChannelId);
        if (channel != null) {
            String ip = channel.getIp();
            int port = channel.getPort();
            String fotp = channel.getFotp();
            String protocol = channel.getProtocol();
            String originalFilename = channel.getFileName();

            try {
                JSONObject jo = new JSONObject();
                jo.put("ChannelID", channelId);
                jo.put("FileChannelID", fileChannelId);
                // URLEncoder.encode throws NullPointerException on a null file name, which lands
                // in the catch and yields -1.
                jo.put("FileName", URLEncoder.encode(originalFilename, "UTF-8"));
                // FileSize carries the caller's sent count, not the size stored on the channel.
                jo.put("FileSize", sent);
                jo.put("IP", ip);
                jo.put("Port", port);
                jo.put("CMToken", fotp);
                jo.put("UseSSL", channel.useSSL);
                // Protocol is sent only when non-empty, so the peer sees the key as absent rather
                // than blank.
                if (protocol != null && protocol.length() > 0) {
                    jo.put("Protocol", protocol);
                }

                // Returns the TCP request sequence, or -1 when the file channel is unknown or the
                // request cannot be built.
                int seq = _networkController.requestCommandByTCP((byte) -123, jo);
                writeLog("PRT", "PTTController,shareFile,SHARE_FILE_REQ:" +
                        "channelID:" + channelId + "," +seq);
                return seq;
            } catch (Exception e) {
                e.printStackTrace();
                writeLog("PRT", "PTTController,shareFile," + e.getMessage());
                return -1;
            }
        }

        return -1;
    }

    public int getLocations(int channelId, String pivotDate) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("ChannelID", channelId);
            jo.put("SearchedDate", pivotDate);
            int seq = _networkController.requestCommandByTCP((byte) 225, jo);
            return seq;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike shareFile, a failure returns 0 here, not -1.
        return 0;
    }

    public int createVideoChannel(final String jsonData) {
        int seq = -1;
        // Only one video channel allocation may be in flight; a second call while one is pending
        // returns -2 without sending anything.
        if (!_isCreatingChannel) {
            _isCreatingChannel = true;
            String country = Util.getUserCountry(this.context);
            JSONObject jo = new JSONObject();

            try {
                jo.put("UserID", this._myID);
                jo.put("Password", this._sha512Password);
                if (_plainPassword != null && !_plainPassword.isEmpty()) {
                    jo.put("PlainPassword", this._plainPassword);
                }
                // The session key wins over the second auth key; at most one AuthKey is sent.
                if (_sessionKey != null && !_sessionKey.isEmpty()) {
                    jo.put("AuthKey", this._sessionKey);
                } else if(_secondAuthKey != null && !_secondAuthKey.isEmpty()) {
                    jo.put("AuthKey", this._secondAuthKey);
                }
                jo.put("Language", this._language);
                if (country != null && country.length() > 0) {
                    jo.put("Nation", country);
                }
            } catch (Exception e) {}

            // Use the auth key only when the password hash is empty and a second auth key is set
            boolean useAuthKey = false;
            // Only an empty, non-null password hash together with a non-empty second auth key
            // selects auth-key mode; a null hash never does.
            if((_sha512Password != null && _sha512Password.isEmpty()) && (_secondAuthKey != null && _secondAuthKey.length() != 0)) {
                useAuthKey = true;
            }

            // The sequence number is taken from the shared NetworkController counter before the
            // HTTP request goes out, so the caller can match it against later events; the counter
            // is advanced here, not inside requestCommandByHTTP.
            seq = NetworkController.seq;
            ++NetworkController.seq;
            _sequenceMap.put("createVideoChannel", seq);
            _networkController.requestCommandByHTTP(
                    useAuthKey,
                    "ALLOC_VIDEO_REQ",
                    jo,
                    new HttpResponseBlock() {
                        @Override
                        public void onResponse(boolean isError, int resultCode, String message, String reserved) {
                            writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" +
                                    "isError : " + isError + " statusCode : " + resultCode);

                            if (!isError) {
                                if (resultCode == 200) {
                                    String otp;
                                    String ip;
                                    int port;
                                    boolean useSSL;

                                    try {
                                        JSONObject jsonObject = new JSONObject(message);
                                        otp = jsonObject.getString("OTP");
                                        ip = jsonObject.getString("IP");
                                        port = jsonObject.getInt("Port");
                                        if (jsonObject.has("UseSSL")) {
                                            useSSL = jsonObject.getBoolean("UseSSL");
                                        } else {
                                            useSSL = false;
                                        }
                                        _receiveOTP = otp;

                                        // The server reply is merged with the caller's jsonData
                                        // and tagged with the command name, then stored under the
                                        // OTP so the later session handshake can find this request
                                        // by its token.
                                        JSONObject j1 = PTTController.mergeJSONObjects(jsonObject, new JSONObject(jsonData));
                                        j1.put("commandString", "createVideoChannel");
                                        // Keyed by OTP: a second allocation that returns the same
                                        // OTP replaces the earlier entry.
                                        _requestVideoSharePackets.put(otp, j1);
                                        //Create Connect
                                        TCPClient client = _networkController.tcpMediaSessionConnect(
                                                "VS",
                                                ip,
                                                port,
                                                useSSL,
                                                otp,
                                                0,
                                                null);
                                        if (client != null) {
                                            // Channel ID 0 marks a session whose real channel ID
                                            // is not known yet.
                                            client.setChannelID(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + e.getMessage());
                                    }
                                } else {
                                    // A non-200 status or a transport error clears the in-flight
                                    // flag so a new allocation can be tried; on success the flag
                                    // stays set and is cleared elsewhere.
                                    _isCreatingChannel = false;
                                }
                            } else {
                                _isCreatingChannel = false;
                            }
                        }
                    });
        } else {
            return -2;
        }
        return seq;
    }

    public int createFileChannel(final CoreFileChannel channel, String requestTag) {
        String country = Util.getUserCountry(this.context);
        JSONObject jo = new JSONObject();
        try {
            jo.put("UserID", this._myID);
            jo.put("Password", this._sha512Password);
            if (_plainPassword != null && !_plainPassword.isEmpty()) {
                jo.put("PlainPassword", this._plainPassword);
            }
            if (_sessionKey != null && !_sessionKey.isEmpty()) {
                jo.put("AuthKey", this._sessionKey);
            } else if(_secondAuthKey != null && !_secondAuthKey.isEmpty()) {
                jo.put("AuthKey", this._secondAuthKey);
            }
            jo.put("Language", this._language);
            // RequestFOPT asks the allocation to return an SMToken, which becomes the channel's
            // FOTP used later by shareFile.
            jo.put("RequestFOPT", true);
            if (country != null && country.length() > 0) {
                jo.put("Nation", country);
            }
        } catch (Exception e) {
        }

        int seq = NetworkController.seq;
        ++NetworkController.seq;
        // Unlike createVideoChannel, there is no in-flight guard, so concurrent calls each
        // allocate and overwrite this map entry.
        _sequenceMap.put("createFileChannel", seq);

        // Use the auth key only when the password hash is empty and a second auth key is set
        boolean useAuthKey = false;
        if((_sha512Password != null && _sha512Password.isEmpty()) && (_secondAuthKey != null && _secondAuthKey.length() != 0)) {
            useAuthKey = true;
        }

        this._networkController.requestCommandByHTTP(
            useAuthKey,
            "ALLOC_VIDEO_REQ",
            jo,
            new HttpResponseBlock() {
                @Override
                public void onResponse(boolean isError, int resultCode, String message, String reserved) {
                    writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + "isError : " + isError + " statusCode : " + resultCode);

                    if (!isError) {
                        if (resultCode == 200) {
                            String otp;
                            String ip;
                            int port;
                            String smToken;
                            boolean useSSL;

                            try {
                                JSONObject jsonObject = new JSONObject(message);
                                otp = jsonObject.getString("OTP");
                                ip = jsonObject.getString("IP");
                                port = jsonObject.getInt("Port");
                                // getString throws if SMToken is absent, so a reply without it
                                // connects nothing.
                                smToken = jsonObject.getString("SMToken");
                                if (jsonObject.has("UseSSL")) {
                                    useSSL = jsonObject.getBoolean("UseSSL");
                                } else {
                                    useSSL = false;
                                }

                                //Create Connect
                                channel.setIp(ip);
                                channel.setPort(port);
                                channel.setUseSSL(useSSL);
                                channel.setFotp(smToken);
                                channel.setOtp(otp);

                                TCPClient client = _networkController.tcpMediaSessionConnect(
                                        "FS",
                                        ip,
                                        port,
                                        useSSL,
                                        otp,
                                        0,
                                        channel);
                                if (client != null) {
                                    client.setChannelID(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + e.getMessage());
                            }
                        }
                    }
                }
            });

        return seq;
    }

    public int createUploadChannel(final CoreUploadChannel channel, String requestTag) {
        DLog.log(TAG, "createUploadChannel ");

        String country = Util.getUserCountry(this.context);
        JSONObject jo = new JSONObject();
        try {
            jo.put("UserID", _myID);
            jo.put("Password", _sha512Password);
            if (_plainPassword != null && !_plainPassword.isEmpty()) {
                jo.put("PlainPassword", this._plainPassword);
            }

            if (_sessionKey != null && !_sessionKey.isEmpty()) {
                jo.put("AuthKey", this._sessionKey);
            } else if(_secondAuthKey != null && !_secondAuthKey.isEmpty()) {
                jo.put("AuthKey", this._secondAuthKey);
            }

            jo.put("Language", this._language);
            // RequestUOPT asks for an SMToken that is stored as the channel's UOTP.
            jo.put("RequestUOPT", true);
            if (country != null && country.length() > 0) {
                jo.put("Nation", country);
            }

        } catch (Exception e) {
        }

        int seq = NetworkController.seq;
        ++NetworkController.seq;
        _sequenceMap.put("createUploadChannel", seq);
        // Use the auth key only when the password hash is empty and a second auth key is set
        boolean useAuthKey = false;
        if((_sha512Password != null && _sha512Password.isEmpty()) && (_secondAuthKey != null && _secondAuthKey.length() != 0)) {
            useAuthKey = true;
        }

        this._networkController.requestCommandByHTTP(
                useAuthKey,
                "ALLOC_VIDEO_REQ",
                jo,
                new HttpResponseBlock() {
                    @Override
                    public void onResponse(boolean isError, int resultCode, String message, String reserved) {
                        writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + "isError : " + isError + " statusCode : " + resultCode);

                        if (!isError) {
                            if (resultCode == 200) {
                                String otp;
                                String ip;
                                int port;
                                String smToken;
                                boolean useSSL;

                                try {
                                    JSONObject jsonObject = new JSONObject(message);
                                    otp = jsonObject.getString("OTP");
                                    ip = jsonObject.getString("IP");
                                    port = jsonObject.getInt("Port");
                                    smToken = jsonObject.getString("SMToken");
                                    if (jsonObject.has("UseSSL")) {
                                        useSSL = jsonObject.getBoolean("UseSSL");
                                    } else {
                                        useSSL = false;
                                    }

                                    channel.setIp(ip);
                                    channel.setPort(port);
                                    channel.setUseSSL(useSSL);
                                    channel.setUotp(smToken);
                                    channel.setOtp(otp);

                                    //Create Connect
                                    TCPClient client = _networkController.tcpMediaSessionConnect(
                                            "US",
                                            ip,
                                            port,
                                            useSSL,
                                            otp,
                                            0,
                                            channel);
                                    if (client != null) {
                                        client.setChannelID(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    writeLog("PRT", "PTTController,ALLOC_VIDEO_REQ,onResponse:" + e.getMessage());
                                }
                            }
                        }
                    }
                });

        return seq;
    }

    public int startVideoSharePreview(int channelID, int videoQuality) {
        int returnValue = -1;
        if (this._videoShareAnnouncerChannel != null) {
            if (Permission.checkPermission(this.context, Manifest.permission.CAMERA)) {
                VideoConfig vc = null;
                // Quality 4 means a custom config stored on the channel; other values are looked
                // up, and the replaced size is reset first so the lookup starts from zero.
                if (videoQuality == 4) {
                    vc = _videoShareAnnouncerChannel.getVideoConfig();
                } else {
                    this.replacedWidth = 0;
                    this.replacedHeight = 0;
                    vc = this.availableVideoConfig(videoQuality);
                }

                if (vc != null) {
                    returnValue = this._mediaController.startVideoSharePreview(vc);
                    if (returnValue == 0) {
                        this.isVideoSharePreview = true;
                        VideoChannelEvent videoChannelEvent = this._videoShareAnnouncerChannel.getEvent();
                        if (videoChannelEvent != null) {
                            try {
                                videoChannelEvent.onVideoChannelPreviewStarted(this._videoShareAnnouncerChannel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Once a config exists, the media controller's result is returned as is; the
                    // error event below is not raised even if it fails.
                    return returnValue;
                }
            }

            // Reached when the camera permission is missing or no video config is available
            if (this._videoShareAnnouncerChannel != null) try {
                VideoChannelEvent videoChannelEvent = this._videoShareAnnouncerChannel.getEvent();
                if (videoChannelEvent != null) {
                    videoChannelEvent.onVideoChannelError(this._videoShareAnnouncerChannel, 30000, Permission.getErrorMessage(Manifest.permission.CAMERA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return returnValue;
    }

    /**
     * Video Share Setting
     *
     * @param videoQaulity
     */
    public void setVideoQuality(int channelID, int videoQaulity) {
        CoreVideoChannel videoShareAnnouncerChannel = this._videoShareAnnouncerChannel;
        if (videoShareAnnouncerChannel != null) {
            int videoChannelVideoQaulity = videoShareAnnouncerChannel.getVideoQuality();
            // A channel using custom quality 4 keeps its config; otherwise the requested quality
            // is saved as the previous quality and the cached config is dropped.
            if (videoChannelVideoQaulity != 4) {
                videoShareAnnouncerChannel.setPrevVideoQuality(videoQaulity);
                videoShareAnnouncerChannel.setVideoConfig(null);
            }
        }
    }

    public int setCustomVideoQuality(int channelID, int width, int height, int bps, int fps, int kfi) {
        CoreVideoChannel videoChannel = this._videoShareAnnouncerChannel;
        if (videoChannel != null) {
            VideoConfig vc = new VideoConfig();
            vc.setWidth(width);
            vc.setHeight(height);
            vc.setFps(fps);
            vc.setBps(bps);
            vc.setKeyFrameRate(kfi);
            // Only this overload copies the byte-bitrate setting; the color-format overload leaves
            // it at the VideoConfig default.
            vc.setEnabled(this._mediaController.isUseByteBitrateForVideoShare());

            DLog.log(TAG, "setCustomVideoQuality vc : " +  vc);
            videoChannel.setVideoConfig(vc);
            return 0;
        } else
            return -1;
    }

    public int setCustomVideoQuality(int channelID, int width, int height, int bps, int fps, int kfi, int colorFormat) {
        CoreVideoChannel videoChannel = this._videoShareAnnouncerChannel;
        if (videoChannel != null) {
            VideoConfig vc = new VideoConfig();
            vc.setWidth(width);
            vc.setHeight(height);
            vc.setFps(fps);
            vc.setBps(bps);
            vc.setKeyFrameRate(kfi);
            vc.setColorFormat(colorFormat);

            DLog.log(TAG, "setCustomVideoQuality vc : " +  vc);
            videoChannel.setVideoConfig(vc);
            return 0;
        } else {
            return -1;
        }
    }

    public int stopVideoSharePreview() {
        int returnValue = this._mediaController.stopVideoSharePreview();
        // The preview flag is cleared whatever the media controller returns.
        this.isVideoSharePreview = false;

        CoreVideoChannel videoChannel = this._videoShareAnnouncerChannel;
        if (videoChannel != null) {
            VideoChannelEvent channelEvent = videoChannel.getEvent();
            if (channelEvent != null) {
                try {
                    channelEvent.onVideoChannelPreviewStopped(this._videoShareAnnouncerChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    public int setVideoSharePreview(SurfaceView surfaceView) {
        return _mediaController.setVideoSharePreview(surfaceView);
    }

    public int setVideoSharePlayView(int channelID, VideoView surfaceView) {
        return this._mediaController.setVideoSharePlayView(channelID, surfaceView);
    }

    public int startVideoStream(int channelID) {
        CoreVideoChannel videoChannel = this._videoShareChannelInstances.get(channelID);
        if (videoChannel != null) {
            // The owner publishes: capture and encoding start here, and a viewer instead resolves
            // the stream endpoint and connects.
            if (videoChannel.getOwnerID().equals(_myID)) {
                // Publishing needs either an external video share manager or a running preview;
                // without both it returns -1.
                if (this._mediaController.getVideoShareManager() != null || isVideoSharePreview) {
                    this.isEncodedFirstIframe = false;
                    this._videoShareAnnouncerChannelID = channelID;

                    int videoQuality = videoChannel.getVideoQuality();
                    VideoConfig vc = null;

                    if (videoQuality != 4) {
                        vc = this.availableVideoConfig(videoQuality);
                    } else {
                        vc = videoChannel.getVideoConfig();
                    }

                    if (this._mediaController.getVideoShareManager() != null) {
                        // The capturer is started only with an external manager; with a preview it
                        // is already running and the encoder is just attached.
                        this._mediaController.startVideoCapturer(vc, true);
                    }
                    this._mediaController.addVideoEncoderToCapturer(videoChannel.getMediaProfileID(), vc);
                    ICryptManager cm = this.externalCryptManager;
                    // The crypt manager is used only when it reports initialized (1) and supports
                    // video share; its failures do not stop the stream.
                    if (cm != null && cm.isCMInitialized() == 1 && cm.canSupportVideoShare()) {
                        try {
                            cm.beginVideoShare(channelID, videoChannel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    VideoChannelEvent videoChannelEvent;
                    try {
                        videoChannelEvent = videoChannel.getEvent();
                        if (videoChannelEvent != null) {
                            videoChannelEvent.onVideoChannelStreamStarted(videoChannel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    return -1;
                }
            } else {
                try {

                    String lowerServerVersion = "4.1.0";
                    // This comparison result is unused; the same check is repeated below.
                    int versionCompare = Util.compareVersions(this._serverVersion, lowerServerVersion);
                    String ip = videoChannel.getIp();
                    int port = videoChannel.getPort();

                    String userID = this._myID;

                    // For an ID of the form "a@b", userID becomes "b"; other forms are kept whole.
                    String[] split = userID.split("@");
                    if (split.length == 2) {
                        userID = split[1];
                    }

                    // Servers at 4.1.0 or later resolve the viewer's endpoint by HTTP; older
                    // servers use the address, SSL flag and token stored on the channel.
                    if (Util.compareVersions(this._serverVersion, lowerServerVersion) >= 0) {
                        JSONObject jo = new JSONObject();
                        jo.put("IP", ip);
                        jo.put("Port", port);

                        this._networkController.requestCommandByHTTP(
                                false,
                                "RESOLVE_VIDEO_REQ",
                                jo,
                                new HttpResponseBlock() {
                                    @Override
                                    public void onResponse(boolean isError, int resultCode, String message, String reserved) {
                                        if (!isError) {
                                            if (resultCode == 200) {
                                                try {
                                                    JSONObject jo = new JSONObject(message);
                                                    String ip = jo.getString("IP");
                                                    int port = jo.getInt("Port");
                                                    boolean useSSL;
                                                    if (jo.has("UseSSL")) {
                                                        useSSL = jo.getBoolean("UseSSL");
                                                    } else {
                                                        useSSL = false;
                                                    }
                                                    String otp = videoChannel.getOTPToken();
                                                    int mediaProfileID = videoChannel.getMediaProfileID();

                                                    JSONObject j1 = new JSONObject();
                                                    // The OTP is copied only when the resolve reply has
                                                    // one; the stored packet is still keyed by the
                                                    // channel's own token.
                                                    if (jo.has("OTP")) {
                                                        j1.put("OTP", jo.getString("OTP"));
                                                    }
                                                    j1.put("IP", ip);
                                                    j1.put("Port", port);
                                                    j1.put("UseSSL", useSSL);
                                                    j1.put("SMToken", otp);
                                                    j1.put("MediaProfileID", mediaProfileID);

                                                    _requestVideoSharePackets.put(otp, j1);

                                                    //Create Connect
                                                    TCPClient client = _networkController.tcpMediaSessionConnect(
                                                            "VS",
                                                            ip,
                                                            port,
                                                            useSSL,
                                                            otp,
                                                            10,
                                                            null);
                                                    if (client != null) {
                                                        client.setChannelID(videoChannel.getChannelID());
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                });
                    } else {
                        boolean useSSL = videoChannel.isUseSSL();
                        String otp = videoChannel.getOTPToken();
                        int mediaProfileID = videoChannel.getMediaProfileID();

                        JSONObject j1 = new JSONObject();
                        j1.put("IP", ip);
                        j1.put("Port", port);
                        j1.put("UseSSL", useSSL);
                        j1.put("SMToken", otp);
                        j1.put("MediaProfileID", mediaProfileID);

                        _requestVideoSharePackets.put(otp, j1);
                        //Create Connect
                        TCPClient client = _networkController.tcpMediaSessionConnect(
                                "VS",
                                ip,
                                port,
                                useSSL,
                                otp,
                                10,
                                null);
                        if (client != null) {
                            client.setChannelID(videoChannel.getChannelID());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns 0 for a viewer even when the connect fails, and for an unknown channel ID.
        return 0;
    }

    public int stopVideoStream(int channelID) {
        CoreVideoChannel videoChannel = this._videoShareChannelInstances.get(channelID);

        DLog.log(TAG, "stopVideoStream videoChannel=" + videoChannel);
        if (videoChannel != null) {
            int oldShareState = videoChannel.getShareState();
            // The share state is read before being reset, so the leave and stopped events fire
            // only for a channel that was actually sharing.
            videoChannel.setShareState(0);
            videoChannel.setIsDecodedCodecInfo(false);

            CoreVideoChannel videoShareAnnouncerChannel = this._videoShareAnnouncerChannel;
            // Only the announcer channel stops the capturer; any other channel stops its player
            // instead.
            if (videoShareAnnouncerChannel != null && videoChannel.getChannelID() == videoShareAnnouncerChannel.getChannelID()) {
                this._videoShareAnnouncerChannelID = null;
                if (isVideoSharePreview || videoShareManager != null) {
                    this._mediaController.stopVideoCapturer(true);
                }
            } else {
                this._mediaController.stopVideoSharePlayer(channelID);
            }

            TCPClient client = this._videoShareChannelsMapClientInstance.get(channelID);
            // The client may be null when no session was mapped for this channel.
            this._networkController.disconnectVideoShare(client);

            if (oldShareState != 0) {
                ICryptManager cm = this.externalCryptManager;
                if (cm != null && cm.isCMInitialized() == 1 && cm.canSupportVideoShare()) {
                    try {
                        cm.endVideoShare(channelID, videoChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                videoChannel.setUserCount(0);
                VideoChannelEvent channelEvent;
                try {
                    channelEvent = videoChannel.getEvent();
                    if (channelEvent != null) {
                        try {
                            // Each callback is wrapped separately so a failing leave handler does
                            // not prevent the stopped event.
                            channelEvent.onVideoChannelLeaved(videoChannel, this._myID, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            channelEvent.onVideoChannelStreamStopped(videoChannel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public int setCameraFlash(boolean on) {
        return this._mediaController.setCameraFlash(on);
    }

    public int setZoom(int factor) {
        return this._mediaController.setZoom(factor);
    }

	public void onVendorSpecificHeadsetEvent(final VendorSpecificEvent event) {
		switch (event) {
			case VENDOR_SPECIFIC_SHORT_CLICK:
				for (Integer channelIndex : _useBluetoothChannels) {
					CorePTTChannel channel = _channelInstances.get(channelIndex.intValue());
					if (channel != null && channel.isConnected()){
						int status = channel.getNormalLockStatus();
						if (status == 3 || status == 2) {
							channel.unlockNormalChannel();
						} else {
							if (channel.isEnableInternalLock()) {
								channel.setLockType(CorePTTChannel.LOCK_TYPE_BLUETOOTH);
								channel.lockNormalChannel();
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	private void parseBuddyImageMessage(final byte[] data, final int sequenceNumber) {
		if (data != null )
		{
			try {
				photoData.write(data, 0, data.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			String BuddyID = "";
			JSONObject jsonObject = _networkController.getSequneceMap().get(sequenceNumber);
			try {
				BuddyID = jsonObject.getString("BuddyID");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (_pttClientDelegate != null)
				{
					byte[] photoDataByteArray = photoData.toByteArray();
					byte[] realPhotoDataByteArray = new byte[photoDataByteArray.length - 4];
					System.arraycopy(photoDataByteArray, 4, realPhotoDataByteArray, 0, realPhotoDataByteArray.length);
					_pttClientDelegate.onBuddyPhotoReceived(BuddyID, photoDataByteArray[0], realPhotoDataByteArray.length, realPhotoDataByteArray);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				photoData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			photoData = new ByteArrayOutputStream();
		}
	}

	private void parseVideoBinary(final int cmd, boolean force, final byte[] payload) {

		if (payload == null || payload.length < 16) {
			return;
		}

		int mediaTrackID 		= (((payload[0] & 0xFF) << 8) |
				(payload[1] & 0xFF));
		int chID 				= (((payload[4] & 0xFF) << 24) | ((payload[5] & 0xFF) << 16) |
				((payload[6] & 0xFF) << 8) | (payload[7] & 0xFF));
		int ts 					= (((payload[8] & 0xFF) << 24) | ((payload[9] & 0xFF) << 16) |
				((payload[10] & 0xFF) << 8) | (payload[11] & 0xFF));
		int vi 					= ((payload[13] & 0xFF));
		int pad 				= ((payload[14] & 0xFF));

		long captureTime = unsigned32(ts);


		int vi_rotation 				= (vi & 0xF0);
		int vi_gop 				= (vi & 0x0F);

		int videoFormat;

		byte[] currentFrameData = null;

		int videoSize = payload.length - 16;

		// Decode header

		if (mediaTrackID == 0)
		{
			DLog.log(TAG,"parseVideoBinary mediaTrackID 0");
			return;
		}

		CoreVideoChannel channel = (CoreVideoChannel) _videoShareChannelInstances.get(chID);

		byte[] data_v = new byte[videoSize];
		System.arraycopy(payload, 16, data_v, 0, data_v.length);

		if(externalCryptManager !=null && externalCryptManager.isCMInitialized() ==1 && externalCryptManager.canSupportVideoShare())
		{
			try {
				byte[] decrypted = externalCryptManager.decryptVideoShare(chID, channel, data_v, 0, data_v.length);
				// drop the padding after decryption
				data_v = new byte[decrypted.length - pad];
				System.arraycopy(decrypted, 0, data_v, 0, data_v.length);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}


		int fragment_index = ((mediaTrackID & 0xF000) > 0 ? 1 :0);

		switch (vi_rotation) {
			case 0x20:
				_orientation = 90;
				break;
			case 0x30:
				_orientation = 180;
				break;
			case 0x40:
				_orientation = 270;
				break;
			default:
				_orientation = 0;
				break;
		}

		if (channel == null) {
			return;
		}

		if ((((vi_gop > 0) ? 0 :1) & fragment_index) != 0) {

			channel.getVideoPacketData().add(data_v);
			channel.setVideoPacketDataLength(channel.getVideoPacketDataLength() + data_v.length);

			return;

		} else if (fragment_index != 0) {

			Deque<byte[]> videoPacket_v = channel.getVideoPacketData();
			videoPacket_v.add(data_v);

			int videoTotalSize =  channel.getVideoPacketDataLength() + data_v.length;

			int iAddStartByte = 0;
			int offset = 0;


			if(mediaTrackID == 8224 || mediaTrackID == 12320)
			{
				byte[] firstObject = videoPacket_v.getFirst();
				if((firstObject.length > 4) && ( firstObject[0]!=0 || firstObject[1]!=0 || firstObject[2]!=0 || firstObject[3]!=1) ) {
					iAddStartByte = 1;
				}

				if(iAddStartByte == 1) {
					videoTotalSize += 4;
				}
			}


			byte []	packet = new byte[videoTotalSize];

			for (byte[] aVideoPacket_v : videoPacket_v) {

				int packetLength = aVideoPacket_v.length;

				if (offset == 0 && iAddStartByte ==1) {
					byte codecStartByte[] = new byte[]{0x00, 0x00, 0x00, 0x01};
					System.arraycopy(codecStartByte, 0, packet, offset, codecStartByte.length);
					offset += codecStartByte.length;
				}
				System.arraycopy(aVideoPacket_v, 0, packet, offset, packetLength);
				offset += packetLength;
			}
			videoPacket_v.clear();
			channel.setVideoPacketDataLength(0);

			currentFrameData = packet;

		} else {

			currentFrameData = null;
		}

		if(cmd == NetworkController.VIDEO_BIN) {


		if(channel!=null && channel.getShareState()==2 && currentFrameData != null && currentFrameData.length > 4) {


			videoFormat = currentFrameData[4];
			if(mediaTrackID == 8224) {
				videoFormat = videoFormat & 0x1F;
			} else {
				videoFormat = (videoFormat>>1) & 0x3F;
			}

		if (mediaTrackID == 8224) { // h264

			// NAL 5: IDR
			if((videoFormat == 5)) {
				channel.setIsDecodedIrstIFrame(true);
			}

			// NAL 7: SPS
			if ((videoFormat == 7) || channel.isDecodedIrstIFrame()) {

				if(videoFormat == 7) {

					channel.setCodecInfo(currentFrameData);

				}

				try {

					VideoChannelEvent event = channel.getEvent();

					int nalType;

					if (event != null) {

						if(videoFormat == 7) {
							nalType = 0;
						} else if(videoFormat == 5) {
							nalType = 1;
						} else {
							nalType = 2;
						}

						event.onVideoChannelTrackDataReceived(
								channel,
								1, // video only
								currentFrameData, currentFrameData.length,
								captureTime,
								nalType);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (channel.getEnablePlayVideo()) {

				    // h264直播資料
					if(videoFormat == 7)
					channel.setIsDecodedCodecInfo(true);

					if (!channel.isDecodedCodecInfo() && channel.getCodecInfo() != null) {

						byte[] codecInfo = channel.getCodecInfo();

						channel.setIsDecodedCodecInfo(true);
						QueueElement elem1 = new QueueElement(codecInfo, codecInfo.length, 1, 0L, null, 0);
						_mediaController.playVideoSharePacket(chID, elem1);

					}


					QueueElement elem = new QueueElement(currentFrameData, currentFrameData.length, 1, captureTime, null, 0);
					_mediaController.playVideoSharePacket(chID, elem);
			}

		} else { // h265

			// NAL 19/20: IDR_W_RADL / IDR_N_LP
			if((videoFormat == 19) || (videoFormat == 20)) {
				channel.setIsDecodedIrstIFrame(true);
			}

			// NAL 32: VPS
			if ((videoFormat == 32) || channel.isDecodedIrstIFrame()) {

				if(videoFormat == 32) {

					channel.setCodecInfo(currentFrameData);

				}

				try {

					VideoChannelEvent event = channel.getEvent();

					int nalType;

					if (event != null) {

						if(videoFormat == 32) {
							nalType = 0;
						} else if((videoFormat == 19) || (videoFormat == 20)) {
							nalType = 1;
						} else {
							nalType = 2;
						}

						event.onVideoChannelTrackDataReceived(
								channel,
								1, // video only
								currentFrameData, currentFrameData.length,
								captureTime,
								nalType);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (channel.getEnablePlayVideo()) {

				if(videoFormat == 32)
				channel.setIsDecodedCodecInfo(true);

				if (!channel.isDecodedCodecInfo() && channel.getCodecInfo() != null) {

					byte[] codecInfo = channel.getCodecInfo();

					channel.setIsDecodedCodecInfo(true);
					QueueElement elem1 = new QueueElement(codecInfo, codecInfo.length, 1, 0L, null, 0);
					_mediaController.playVideoSharePacket(chID, elem1);

				}


				QueueElement elem = new QueueElement(currentFrameData, currentFrameData.length, 1, captureTime, null, 0);
				_mediaController.playVideoSharePacket(chID, elem);
			  }
		   }
		}
	}

	}

	private void parsePTTBinary(final int cmd, boolean force, final byte[] payload) {
		int w1 = 0, w2 = 0, w3 = 0, w4 = 0, w5 = 0, w6 = 0, w7 = 0, w8 = 0;
		int ch_id = 0;
		int ts = 0;
		int pad = 0;
		int vi = 0;
		int src = 0;
		int headerSize = 0;

		int mediaTrackID = 0;

		if (payload == null || payload.length < ((cmd == NetworkController.CODEC2_BIN) ? 5 : 16)) {
			return;
		}

		if (cmd == NetworkController.CODEC2_BIN) {
			w1 = payload[0] & 0xFF;
			w2 = payload[1] & 0xFF;
			w3 = payload[2] & 0xFF;
			w4 = payload[3] & 0xFF;
			w5 = payload[4] & 0xFF;
			ch_id = (w1 << 24) | (w2 << 16) | (w3 << 8) | w4;
			ts = 0;
			pad = w5 & 0x0F;
			src = (w5 & 0xF0) >>> 4;
			vi = 3;
			headerSize = 5;
			mediaTrackID = 20;
		} else {
			w1 = payload[0] & 0xFF;
			w2 = payload[1] & 0xFF;
			w4 = payload[3] & 0xFF;
			w5 = payload[4] & 0xFF;
			w6 = payload[5] & 0xFF;
			w7 = payload[6] & 0xFF;
			w8 = payload[7] & 0xFF;
			mediaTrackID = w1 << 8 | w2;
			src = w4;
			ch_id = (w5 << 24) | (w6 << 16) | (w7 << 8) | w8;
			w5 = payload[8] & 0xFF;
			w6 = payload[9] & 0xFF;
			w7 = payload[10] & 0xFF;
			w8 = payload[11] & 0xFF;

			ts = (w5 << 24) | (w6 << 16) | (w7 << 8) | w8;
			vi = payload[13] & 0xFF;
			pad = payload[14] & 0xFF;
			headerSize = 16;
		}

		CorePTTChannel channel = (CorePTTChannel) _channelInstances.get(ch_id);
		if (null == channel) {
			return;
		}

		int ptt_audio_frame_size = payload.length - headerSize;
		int ptt_media_profile = 0;

		byte[] ptt_audio_voice_data;

		if(externalCryptManager !=null && externalCryptManager.isCMInitialized() ==1 && externalCryptManager.canSupportPTT())
		{
			try {
				ptt_audio_voice_data = externalCryptManager.decryptPTT(ch_id, src, payload, headerSize, ptt_audio_frame_size);
		      	if (!channel.getEncrypted()) {
					// drop the padding after decryption
					byte[] trimmed = new byte[ptt_audio_voice_data.length - pad];
					System.arraycopy(ptt_audio_voice_data, 0, trimmed, 0, trimmed.length);
					ptt_audio_frame_size = trimmed.length;
					pad = 0;
					ptt_audio_voice_data = trimmed;
				}

			} catch (Exception e) {
				e.printStackTrace();
				ptt_audio_voice_data = null;
			}
	    } else {
			ptt_audio_voice_data = new byte[ptt_audio_frame_size];
			System.arraycopy(payload, headerSize, ptt_audio_voice_data, 0, ptt_audio_voice_data.length);
		}

		if (ptt_audio_voice_data == null) {
			return;
		}

		if (cmd == NetworkController.CODEC2_BIN) {
			if (src == 0)
			{
				ts = channel.getReceivedAudioCount() * 160;

				channel.increaseReceivedAudioCount(3);

			}
			else
			{
				ts = channel.getReceivedAudioCount1() * 160;

				channel.increaseReceivedAudioCount1(3);

			}
		}

		int iIsLastFragment = mediaTrackID & 0xF000;

		/*
		 * 1: is fragment packet 0: is whole packet
		 */

		int iIsFirstFragment = vi & 0x0F;
		int fragment_index = (iIsLastFragment > 0 ? 1 :0);

		if ((((iIsFirstFragment > 0) ? 0 :1) & fragment_index) != 0) {

			try {

				if (src == 0)
				{
					channel.getVideoPacketData().add(ptt_audio_voice_data);
					channel.setVideoPacketDataLength(channel.getVideoPacketDataLength() + ptt_audio_voice_data.length);
				}
				else
				{
					channel.getVideoPacketData1().add(ptt_audio_voice_data);
					channel.setVideoPacketDataLength1(channel.getVideoPacketDataLength1() + ptt_audio_voice_data.length);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return;

		} else if (fragment_index != 0) {

			if (src == 0)
			{

				Deque<byte[]> videoPacket_v = channel.getVideoPacketData();
				videoPacket_v.add(ptt_audio_voice_data);

				int videoTotalSize =  channel.getVideoPacketDataLength() + ptt_audio_voice_data.length;
				byte []	packet = new byte[videoTotalSize];

				int offset = 0;
				for (byte[] aVideoPacket_v : videoPacket_v) {

					int packetLength = aVideoPacket_v.length;

					System.arraycopy(aVideoPacket_v, 0, packet, offset, packetLength);
					offset += packetLength;
				}
				videoPacket_v.clear();
				channel.setVideoPacketDataLength(0);

				ptt_audio_voice_data = packet;

			}
			else
			{

				Deque<byte[]> videoPacket_v = channel.getVideoPacketData1();
				videoPacket_v.add(ptt_audio_voice_data);

				int videoTotalSize =  channel.getVideoPacketDataLength1() + ptt_audio_voice_data.length;
				byte []	packet = new byte[videoTotalSize];

				int offset = 0;
				for (byte[] aVideoPacket_v : videoPacket_v) {

					int packetLength = aVideoPacket_v.length;

					System.arraycopy(aVideoPacket_v, 0, packet, offset, packetLength);
					offset += packetLength;
				}
				videoPacket_v.clear();
				channel.setVideoPacketDataLength1(0);

				ptt_audio_voice_data = packet;

			}

		}

		byte[] decData;

		if (src == 0)
		{
			decData = decrypt(channel.getEncrypted(), channel.getEncIV(), channel.getEncKey(), ptt_audio_voice_data);
		}
		else
		{
			decData = decrypt(channel.getEncrypted(), channel.getEncIV1(), channel.getEncKey1(), ptt_audio_voice_data);
		}

		byte [] playData;

		if (decData == null) {
			return;
		}

		if (pad!=0)
		{
			if (pad > ptt_audio_frame_size || ptt_audio_frame_size - pad > decData.length) {
				return;
			}
			playData = new byte[ptt_audio_frame_size - pad];
			System.arraycopy(decData, 0, playData, 0, ptt_audio_frame_size - pad);
		}
		else
		{
			playData = new byte[decData.length];
			System.arraycopy(decData, 0, playData, 0, decData.length);
		}

		if ((cmd == NetworkController.PTT_BIN) || (cmd == NetworkController.CODEC2_BIN)) {

			if ((channel.getNormalLockStatus() == 4)
					|| (channel.getMasterLockStatus() == 4)) {

				if (src == 0)
				{
					if ((mediaTrackID != 17) && (mediaTrackID != 18) && (mediaTrackID != 20)) {

						if ((mediaTrackID == 4128) || (mediaTrackID == 8224) || (mediaTrackID == 12320)) {

							try {

								PTTChannelEvent event = channel.getEvent();
								if (event != null) {
									event.onTrackDataReceived(channel, src,
											1, playData, playData.length, ts);

								}

							} catch (Exception e) {
								e.printStackTrace();
							}

							if (channel.isForeground()) {

								if (channel.getNormalLockStatus() == 4) {

									QueueElement elem = new QueueElement(playData, playData.length,
											1, ts, null, src);
									if (channel.isEnablePlayVideo()) {
										int rotation = 0;
										switch (vi & 0xF0) {
											case 0x20:
												rotation = 90;
												break;
											case 0x30:
												rotation = 180;
												break;
											case 0x40:
												rotation = 270;
												break;
										}
										elem.rotate = rotation;
										_mediaController.playPTT(ch_id, src, elem);
									}
								}
							}
						}
					} else {

						if (channel.getLastRecvTimeStamp() <= ts) {

							channel.setLastRecvTimeStamp(ts);

							ptt_media_profile = channel.getPeerLockMediaProfileForNormal();
							ptt_media_profile = ptt_media_profile & 0XF0000;

							int ptt_voice_frame_size;
							byte[] ptt_audio_voice_data_raw;

							// three audio frames per packet
							ptt_voice_frame_size = (ptt_audio_frame_size - pad) / 3;
							if (ptt_voice_frame_size < 20) {
								if (mediaTrackID == 20) {
									ptt_voice_frame_size = 6;
								} else {
									ptt_voice_frame_size = 20; //default value
								}
							}

							ptt_audio_voice_data_raw = new byte[ptt_voice_frame_size];

							int offset = 0;

							for (int index = 0; index < 3; index++) {
								int audio_frame_length;
								if (offset + 1 >= playData.length) {
									break;
								}
								// two zero bytes mark an empty frame, filled from dummy
								if (playData[offset] == 0 && playData[offset + 1] == 0) {
									if (dummy == null || dummy.length < ptt_voice_frame_size) {
										break;
									}
									System.arraycopy(dummy, 0, ptt_audio_voice_data_raw, 0, ptt_voice_frame_size);
									offset += 2;
									audio_frame_length = 2;
								} else {
									if (offset + ptt_voice_frame_size > playData.length) {
										break;
									}
									System.arraycopy(playData, offset, ptt_audio_voice_data_raw, 0, ptt_voice_frame_size);
									offset += ptt_voice_frame_size;
									audio_frame_length = ptt_voice_frame_size;
								}

								int audio_timestamp = ts + ((ptt_media_profile == 458752) ? (index * 960) : (index * 160));

								try {

									PTTChannelEvent event = channel.getEvent();
									if (event != null) {
										event.onTrackDataReceived(channel, src, 0, ptt_audio_voice_data_raw, audio_frame_length,
												audio_timestamp);

									}

								} catch (Exception e) {
									e.printStackTrace();
								}

								final QueueElement elem = new QueueElement(ptt_audio_voice_data_raw,
										ptt_voice_frame_size, 0, audio_timestamp, null,
										src);

								if (channel.getNormalLockStatus() == 4) {
									_mediaController.playPTT(ch_id, src, elem);
								}
							}
						}
					}
				}
				else
				{
					if ((mediaTrackID != 17) && (mediaTrackID != 18) && (mediaTrackID != 20)) {

						if (((mediaTrackID == 4128) || (mediaTrackID == 8224)) && channel.isForeground() && (channel.getMasterLockStatus() == 4 )) {

							QueueElement elem = new QueueElement(playData, playData.length, 1, ts, null, src);
							if (channel.isEnablePlayVideo()) {
								int rotation = 0;
								switch (vi & 0xF0) {
									case 0x20:
										rotation = 90;
										break;
									case 0x30:
										rotation = 180;
										break;
									case 0x40:
										rotation = 270;
										break;
								}
								elem.rotate = rotation;
								_mediaController.playPTT(ch_id, src, elem);
							}
						}
					} else {

						if (channel.getLastRecvTimeStamp1() <= ts) {

							channel.setLastRecvTimeStamp1(ts);

							ptt_media_profile = channel.getPeerLockMediaProfileForMaster();
							ptt_media_profile = ptt_media_profile & 0XF0000;

							int ptt_voice_frame_size;
							byte[] ptt_audio_voice_data_raw;

							// three audio frames per packet
							ptt_voice_frame_size = (ptt_audio_frame_size - pad) / 3;
							if (ptt_voice_frame_size < 20) {
								if (mediaTrackID == 20) {
									ptt_voice_frame_size = 6;
								} else {
									ptt_voice_frame_size = 20; //default value
								}
							}

							ptt_audio_voice_data_raw = new byte[ptt_voice_frame_size];

							int offset = 0;

							for (int index = 0; index < 3; index++) {
								int audio_frame_length;
								if (offset + 1 >= playData.length) {
									break;
								}
								// two zero bytes mark an empty frame, filled from dummy
								if (playData[offset] == 0 && playData[offset + 1] == 0) {
									if (dummy == null || dummy.length < ptt_voice_frame_size) {
										break;
									}
									System.arraycopy(dummy, 0, ptt_audio_voice_data_raw, 0, ptt_voice_frame_size);
									offset += 2;
									audio_frame_length = 2;
								} else {
									if (offset + ptt_voice_frame_size > playData.length) {
										break;
									}
									System.arraycopy(playData, offset, ptt_audio_voice_data_raw, 0, ptt_voice_frame_size);
									offset += ptt_voice_frame_size;
									audio_frame_length = ptt_voice_frame_size;
								}

								int audio_timestamp = ts + ((ptt_media_profile == 458752) ? (index * 960) : (index * 160));

								try {

									PTTChannelEvent event = channel.getEvent();
									if (event != null) {
										event.onTrackDataReceived(channel, src, 0,
												ptt_audio_voice_data_raw, audio_frame_length,
												audio_timestamp);

									}

								} catch (Exception e) {
									e.printStackTrace();
								}

								final QueueElement elem = new QueueElement(ptt_audio_voice_data_raw,
										ptt_voice_frame_size, 0, audio_timestamp, null,
										src);

								if (channel.getMasterLockStatus() == 4) {
									_mediaController.playPTT(ch_id, src, elem);
								}
							}
						}
					}
				}
			}
		}
	}

    private void parsePTTNotificationMessage(int commandId, byte[] commandData, TCPClient client) {
        JSONObject json;
        // keepalive: answer with heartbit time and, when required, the current location
        if (commandId == NetworkController.KEEP_ALIVE_NOT) {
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
                            _pttClientDelegate.onInviteRequested(channelID, channelName, inviteUserID, inviteUserName, invitedUserID, invitedUserName);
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
                        if (pttChannel.getLockType() != CorePTTChannel.LOCK_TYPE_VOX && isVoxEnabledWhenLock) {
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

	/**
	 * Dispatches one server response by command code. A response can come in several parts that
	 * share a sequence number: every part arrives here and only the last has multiFinal set.
	 * Per-sequence state stays in place until that last part, and the cleanup at the end runs only
	 * then.
	 */
	private void parsePTTResponseMessage(final int command, boolean isSuccess, final byte []data, final boolean multiFinal, int sequenceNumber, TCPClient client, boolean viaUdp) {
		try {
			JSONObject parsedJson = null;

			if (data != null && data.length > 0) {
				String json = new String(data);
				parsedJson = new JSONObject(json);
			}
			
			boolean noContent = false;
			
			// A failed response whose code is 204 is turned into a success with no content. The
			// body is dropped, so the list handlers below see parsedJson as null and only send
			// their end-of-list null. Channel and profile search instead forward the raw body.
			if( parsedJson != null && !isSuccess ){
				// decide response code from server
				int responseCode = parsedJson.getInt("ResponseCode");
				switch( responseCode ){
					case 204: // no content, so not error
						isSuccess = true;
						noContent = true;
						parsedJson = null;
						break;
				}
			}else if(parsedJson != null && viaUdp){
				if(parsedJson.has("ResponseCode")){
					if( parsedJson.getInt("ResponseCode") == 403 ){
						try {
							JSONObject newJson = new JSONObject();
							newJson.put("UseUDP", false);
							_networkController.requestCommandByTCP((byte) -111, newJson);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						_networkController.disableUDP();
						return;
					}
				}
			}
			
			// This is the request that was sent under this sequence number, so request-side fields
			// such as ChannelID, GroupID or BuddyID come from here rather than from the response.
			JSONObject requestedJson = _networkController.getSequneceMap().get(sequenceNumber);
			
			if( isSuccess ){
				switch (command) {
				case -79: // notices
				{
					// A missing _previousSequenceDic entry means this is a request the caller made
					// directly, not a follow-up in a chain. onResult fires only while
					// _multipartSeqData is still empty, which means once per multipart reply.
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					try {
						if (parsedJson != null) {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onNotices(parsedJson.toString());
							}
						}else{
							if (_pttClientDelegate != null && data != null ){
								_pttClientDelegate.onNotices(new String(data));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				
				case -78: // video description preset
					if( requestedJson != null ){
						int channelID = requestedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);
						if( channelObj != null ){
							PTTChannelEvent listener = channelObj.getEvent();
							if( listener != null ){
								try {
									String preset = parsedJson.getString("Preset");
									preset = URLDecoder.decode(preset);
									int presetNo = parsedJson.getInt("MaxPreset");
									listener.onPTTChannelResult( channelObj, sequenceNumber, 200, "");
									listener.onVideoShareDescriptionPreset(channelObj, presetNo, preset);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
					
				case -31: // member locations
					if( parsedJson != null ){
						int channelID = parsedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);
						if( channelObj != null ){
							if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
								if (parsedJson != null)
									_multipartSeqData.add(parsedJson);
							}
							
							if (parsedJson != null) {
								JSONArray members = parsedJson.getJSONArray("Member");
								for (int i = 0; i < members.length(); ++i) {
									JSONObject memberJson = (JSONObject) members.get(i);
									try {
										memberJson.put("UserName", URLDecoder.decode(memberJson.getString("UserName")));
										if( !memberJson.has("EncryptedLocation") ){
											continue;
										}
										String encLocation = memberJson.getString("EncryptedLocation");
										int padCount = memberJson.getInt("PadCount");
										
										// Decryption needs an initialized crypto manager that
										// supports location. Otherwise the member keeps its
										// EncryptedLocation field as received.
										if( externalCryptManager == null || externalCryptManager.isCMInitialized() != 1 || !externalCryptManager.canSupportLocation() ){
											continue;
										}
										byte[] enc = Base64.decode(encLocation, Base64.DEFAULT);
										byte[] locbyte = externalCryptManager.decryptOther(ICryptManager.CryptoType.LOCATION, enc, 0, enc.length);
										if( locbyte == null ){
											continue;
										}
										memberJson.remove("EncryptedLocation");
										// PadCount bytes are trimmed off the end of the decrypted
										// block. For example, 16 decrypted bytes with PadCount 4
										// give a 12-byte location string.
										memberJson.put("Location", new String(locbyte, 0, locbyte.length - padCount));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								PTTChannelEvent listener = channelObj.getEvent();
								if( listener != null ){
									try {
										listener.onLocations(channelObj, parsedJson.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							
							// After the final part, the listener gets null as its end-of-list
							// marker.
							if (multiFinal == true) {
								PTTChannelEvent listener = channelObj.getEvent();
								if( listener != null ){
									try {
										listener.onLocations(channelObj, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					break;
					
				case 21: // CONNECT2_RES
				{
					DLog.log(TAG, "CONNECT2_RES parsedJson : " + parsedJson.toString());
					DLog.log(TAG, "CONNECT2_RES _isSetup : " + _isSetup);
					getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES," + sequenceNumber);
					
					// The first CONNECT2_RES completes setup and fires onSetup exactly once. Later
					// ones come from media or video-server connects.
					if( !_isSetup ){
						_isSetup = true;
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onSetup();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						JSONObject changeJson = new JSONObject();
						changeJson.put("ChangeNumber", _channelChangeNumber);
						JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
						String media = (prevJson != null && prevJson.has("media")) ? prevJson.getString("media") : "";
						
						// Any media except video share ("VS") restarts the channel sync. The list
						// is requested with command 23 and the stored change number. Command 21 is
						// recorded under NetworkController.seq, the sequence the next request will
						// take, so it has to be stored before the request is sent. The channel
						// handler uses it to chain a members request.
						if( !media.equals("VS") ){
							JSONObject commandJson = new JSONObject();
							commandJson.put("Command", command);
							_previousSequenceDic.put(NetworkController.seq, commandJson);
							_networkController.requestCommandByTCP((byte) 23, changeJson);
						}else if( parsedJson.has("ChannelID") ){
							int channelID = parsedJson.getInt("ChannelID");
							String decoderType = null;
							if( parsedJson.has("DecoderType") ){
								decoderType = parsedJson.getString("DecoderType");
							}
							// Remembers which TCP client serves this video channel. This client is
							// what later errors (481) resolve the channel ID from.
							_videoShareChannelsMapClientInstance.put(channelID, client);
							
							JSONObject requestDic = (JSONObject) prevJson.get("dic");
							String commandString = null;
							if( requestDic.has("commandString") ){
								commandString = requestDic.getString("commandString");
							}
							
							// The channel was created by this device, so the pending announcer
							// object becomes the instance for the new ID. Its listener gets the
							// result under the caller's original sequence.
							if( commandString != null && commandString.equals("createVideoChannel") ){
								parsedJson.put("SharerID", _myID);
								parsedJson.put("SharerName", _myName);
								parsedJson.put("ChannelType", 1);
								parsedJson.remove("ChannelID");
								parsedJson.put("VideoChannelID", channelID);
								JSONObject channelJson = mergeJSONObjects(parsedJson, requestDic);
								_videoShareChannelsInJson.put(channelID, channelJson);
								
								getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES:videoChannel:"
										+ (_videoShareAnnouncerChannel == null ? "null" : (Object) Integer.valueOf(_videoShareAnnouncerChannel.getChannelID())) + ",");
								
								if( _videoShareAnnouncerChannel != null ){
									_videoShareAnnouncerChannel.setShareState(1);
									_videoShareAnnouncerChannel.updateChannelInfo(channelJson);
									_videoShareChannelInstances.put(channelID, _videoShareAnnouncerChannel);
									_isCreatingChannel = false;
									try {
										VideoChannelEvent listener = _videoShareAnnouncerChannel.getEvent();
										Integer originalSequence = _sequenceMap.get(sequenceNumber);
										_sequenceMap.remove(Integer.valueOf(sequenceNumber));
										if( listener != null ){
											listener.onVideoChannelResult(_videoShareAnnouncerChannel, originalSequence, 200, null);
											listener.onVideoChannelCreated(_videoShareAnnouncerChannel, channelID);
										}
									} catch (Exception e) {
										e.printStackTrace();
										getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES:" + e.getMessage() + ",");
									}
								}
							}else{
								CoreVideoChannel channelObj = _videoShareChannelInstances.get(channelID);
								getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES:videoChannel:"
										+ (channelObj == null ? "null" : (Object) Integer.valueOf(channelObj.getChannelID())) + ",");
								if( channelObj != null ){
									getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES:hasMediaProfileID:"
											+ requestDic.has("MediaProfileID") + ",");
									if( requestDic.has("MediaProfileID") ){
										int mediaProfileID = requestDic.getInt("MediaProfileID");
										if( parsedJson.has("Codec") ){
											int codec = parsedJson.getInt("Codec");
											// Codec 8192 selects the first media profile and any
											// other codec selects the second. Only codec 12288
											// marks the channel as H.265.
											mediaProfileID = 8192 == codec ? 286269472 : 286273568;
											channelObj.setUseH265(12288 == codec);
										}
										// A server DecoderType of "sw" forces the software
										// decoder. Otherwise the channel's own setting decides.
										if( decoderType != null && decoderType.equals("sw") ){
											_mediaController.startVideoSharePlayer(channelID, mediaProfileID, true);
										}else{
											_mediaController.startVideoSharePlayer(channelID, mediaProfileID, channelObj.isUseSoftwareDecoder());
										}
										channelObj.setShareState(2);
										
										// Crypto for video share starts only when a crypto manager
										// is set, initialized, and supports video share.
										if(externalCryptManager != null 
												&& externalCryptManager.isCMInitialized() == 1 
												&& externalCryptManager.canSupportVideoShare()) {
											try {
												externalCryptManager.beginVideoShare(channelID, channelObj);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										
										try {
											VideoChannelEvent listener = channelObj.getEvent();
											if( listener != null ){
												listener.onVideoChannelStreamStarted(channelObj);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
					break;
				}
				
				case 42: // presence updated
					try {
						if (_pttClientDelegate != null) {
							_pttClientDelegate.onResult(sequenceNumber, 200, null);
							_pttClientDelegate.onPresenceUpdated(_myID, requestedJson.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case 49: // groups
				{
					JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
					if (prevJson == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					if (parsedJson != null) {
						
						// A different change number is only staged in buddyChangeNumber. It is
						// committed once the chained buddies reply finishes. An equal number means
						// nothing changed on the server: groups and buddies are replayed from
						// preferences, each followed by a null end marker, and the break skips the
						// rest of this case, including the final-part block.
						if (parsedJson.has("ChangeNumber")) {
							int changeNumber = parsedJson.getInt("ChangeNumber");
							if (changeNumber != _buddyChangeNumber) {
								buddyChangeNumber = changeNumber;
							} else {
								String groupListStr = preference.loadString("sdk_groups",  null);
								if (groupListStr != null) {
									JSONObject json = new JSONObject(groupListStr);
									JSONArray array = json.getJSONArray("Group");
									final int size = array.length();
									for (int i = 0; i < size; ++i) {
										JSONObject json2 = (JSONObject) array.get(i);
										_pttGroupsInJson.append(json2.getInt("ID"), json2);
									}
								}
								
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onGroups(groupListStr);
										_pttClientDelegate.onGroups(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								String buddyListStr = preference.loadString("sdk_buddies", null);
								if (buddyListStr != null) {
									JSONObject json = new JSONObject(buddyListStr);
									JSONArray array = json.getJSONArray("Buddy");
									final int size = array.length();
									
									for (int i = 0; i < size; ++i) {
										JSONObject prevBuddyJson = (JSONObject) array.get(i);
										_pttBuddiesInJson.put(prevBuddyJson.getString("UserID"), prevBuddyJson);
									}
								}
								
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onBuddies(buddyListStr);
										_pttClientDelegate.onBuddies(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								break;
							}
						}
						
						try {
							if (parsedJson.has("Group")) {
								JSONArray array = parsedJson.getJSONArray("Group");
								for (int i = 0; i < array.length(); ++i) {
									JSONObject json2 = (JSONObject) array.get(i);
									int idVal = json2.getInt("ID");
									
									_pttGroupsInJson.append(idVal, json2);
									try {
										json2.put("Name", URLDecoder.decode(json2.getString("Name")));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// The first group in the reply becomes _myGroupID. The buddies
								// request below uses this ID.
								if (array != null && array.length() > 0 ){
									_myGroupID = ((JSONObject) array.get(0)).getInt("ID");
								}
							}
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onGroups(parsedJson.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						
						// send cmd_get_buddies
						if (_myID.startsWith("*") == false) {
							parsedJson = new JSONObject();
							parsedJson.put("GroupID", _myGroupID);
							
							if (prevJson != null) {
								int respondId = prevJson.getInt("Command");
								// Buddies are chained only when this groups request was itself a
								// step in the sync chain (after channels 23 or members 24).
								// Tagging the next sequence with command 49 lets the buddies
								// handler persist the lists.
								if (respondId == 23 || respondId == 24) {
									prevJson.put("Command", command);

									_previousSequenceDic.put(NetworkController.seq, prevJson);
									getBuddies();
								}
							}							
						}
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onGroups(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				
				case 51: // buddies
				{
					JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
					if (prevJson == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					if (parsedJson != null) { // exist data
						try {
							JSONArray array = parsedJson.getJSONArray("Buddy");
							for (int i = 0; i < array.length(); ++i) {
								JSONObject json = (JSONObject) array.get(i);
								try {
									json.put("UserName", URLDecoder.decode(json.getString("UserName")));
								} catch (Exception e) {
									e.printStackTrace();
								}
								_pttBuddiesInJson.put(json.getString("UserID"), json);
								
							}
							
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onBuddies(parsedJson.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						
						// Groups and buddies are saved, and the buddy change number committed,
						// only at the end of the chain that came from groups. A direct buddies
						// request does not persist anything.
						if (prevJson != null && prevJson.getInt("Command") == 49) {
							if (_pttGroupsInJson != null) {
								int size = _pttGroupsInJson.size();
								JSONArray array = new JSONArray();
								for (int i = 0; i < size; ++i) {
									array.put(_pttGroupsInJson.valueAt(i));
								}
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("Group", array);
								
								preference.saveString("sdk_groups", jsonObject.toString());
							}
							
							if (_pttBuddiesInJson != null) {
								JSONArray array = new JSONArray();
								Collection<JSONObject> values = _pttBuddiesInJson.values();
								Iterator<JSONObject> it = values.iterator();
								while (it.hasNext()) {
									array.put(it.next());
								}
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("Buddy", array);

								preference.saveString("sdk_buddies", jsonObject.toString());
							}							
							
							// update buddylist change number
							_buddyChangeNumber = buddyChangeNumber;
							preference.saveInt("sdk_buddy_change_number", _buddyChangeNumber);
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onBuddies(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					break;
				}
				
				case 65: // channel created, request its info
					{
						// The created channel's info is fetched with command 75. Status 0 marks it
						// as a creation in that handler, and _sequenceMap links the new sequence
						// to this one so the caller gets its result under the original number.
						int channelID = parsedJson.getInt("ChannelID");
						parsedJson.getString("ChannelNo");
						
						JSONObject channelJson = new JSONObject();
						try {
							channelJson.put("ChannelID", channelID);
						} catch (Exception e) {
							e.printStackTrace();
						}
						parsedJson.put("Status", 0);
						_previousSequenceDic.put(NetworkController.seq, parsedJson);
						_sequenceMap.put(NetworkController.seq, sequenceNumber);
						_networkController.requestCommandByTCP((byte) 75, channelJson);
					}
					break;
					
				// Join result: Status 20 tags the info request below. A channel that already has
				// an instance is answered right away without fetching info.
				case 69:
					{
						int channelID = parsedJson.getInt("ChannelID");
						requestedJson.put("ChannelID", channelID);
						if( parsedJson.has("ChannelType") ){
							requestedJson.put("ChannelType", parsedJson.getString("ChannelType"));
						}
						requestedJson.put("Status", 20);
						if( _channelInstances.get(channelID) == null ){
							CorePTTChannel channelObj = new CorePTTChannel(context);
							channelObj.updateChannelInfo(requestedJson);
							_channelInstances.put(channelID, channelObj);
							
							JSONObject channelJson = new JSONObject();
							channelJson.put("ChannelID", channelID);
							_previousSequenceDic.put(NetworkController.seq, requestedJson);
							_sequenceMap.put(NetworkController.seq, sequenceNumber);
							_networkController.requestCommandByTCP((byte) 75, channelJson);
						}else{
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
					
				case 71: // leave channel
					if( parsedJson != null ){
						int channelID = parsedJson.getInt("ChannelID");
						String ownerID = parsedJson.optString("SubscriberID");
						CorePTTChannel channelObj = (CorePTTChannel) _channelInstances.get(channelID);
						
						// the owner's channel is deleted, so its object is removed too
						if( channelObj != null){
							// Channels of type "S" keep their instance. For other types the
							// instance and its flags are dropped only when the owner ID in the
							// reply is this user.
							if(channelObj.getType().equals("S") == false) {
								if(ownerID != null ) {
									if(_myID.equals(ownerID)) {
										_channelInstances.remove(channelID);
										_useBluetoothChannels.remove(channelID);
										_useVoxChannels.remove(channelID);
										// Lock sets hold two keys per channel, channelID*10 and
										// channelID*10+1. For example, channel 7 uses 70 and 71.
										_lockedByOthersChannels.remove(channelID * 10);
										_lockedByOthersChannels.remove((channelID * 10) + 1);
										_lockedByMeChannels.remove(channelID * 10);
										_lockedByMeChannels.remove((channelID * 10) + 1);
									}
								}
							}
						}
						
						if( channelObj != null ){
							PTTChannelEvent listener = channelObj.getEvent();
							if( listener != null ){
								try {
									listener.onPTTChannelResult( channelObj, sequenceNumber, 200, null);
								}catch(Exception e) {
									e.printStackTrace();
								}
								
								if(channelObj.isConnected() && ownerID != null){
									try {
										if(_myID.equals(ownerID))
											listener.onLeaved( channelObj, _myID);
									}catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					break;
					
				case 83: // invite channel
					{
						int channelID = parsedJson.getInt("ChannelID");
						parsedJson.getString("InviteUserID");
						// ResponseCode is compared as the string "200" here.
						if( parsedJson.getString("ResponseCode").equals("200") ){
							CorePTTChannel channelObj = (CorePTTChannel) _channelInstances.get(channelID);
							if( channelObj != null ){
								channelObj.setStatus( 30 );
							}
							
							// Command 83 is stored under the next sequence, so the members
							// handler, once the list is final, moves on to channel info with
							// Status 100.
							if( requestedJson != null ){
								requestedJson.put("Command", 83);
							}
							JSONObject channelJson = new JSONObject();
							try {
								channelJson.put("ChannelID", channelID);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							_previousSequenceDic.put(NetworkController.seq, requestedJson);
							_sequenceMap.put(NetworkController.seq, sequenceNumber);
							_networkController.requestCommandByTCP((byte) 24, channelJson );
						}else{
							try {		
								PTTChannel channelObj = (PTTChannel) _channelInstances.get(channelID);
								if( channelObj != null ){
									PTTChannelEvent listener = channelObj.getEvent();
									if( listener != null ){
										listener.onPTTChannelResult( channelObj, sequenceNumber, 200, null);
									}
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
					
				case 23: // channels
				{
					JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
					if (prevJson == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						if (parsedJson.has("ChangeNumber")) {
							int changeNumber = parsedJson.getInt("ChangeNumber");
							// An equal change number means the cached channels and members from
							// preferences are replayed, each followed by a null end marker. Unless
							// the ID starts with "*", the groups request is then chained. Either
							// way, the break skips the final-part block. A different number is
							// only staged until the members step commits it.
							if (changeNumber == _channelChangeNumber) {
								String channelListStr = preference.loadString("sdk_channels", null);
								if (channelListStr != null) {
									JSONArray array = new JSONObject(channelListStr).getJSONArray("Channel");
									final int size = array.length();
									for (int i = 0; i < size; ++i) {
										JSONObject channelJson = (JSONObject) array.get(i);
										_pttChannelsInJson.put(channelJson.getInt("ChannelID"), channelJson);
									}
								}
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onChannels(channelListStr);
										_pttClientDelegate.onChannels(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								String memberListStr = preference.loadString("sdk_members", null);
								if (memberListStr != null) {
									_pttMembersInJson.clear();
									JSONArray array = new JSONObject(memberListStr).getJSONArray("Member");
									final int size = array.length();
									for (int i = 0; i < size; ++i) {
										JSONObject memberJson = (JSONObject) array.get(i);
										_pttMembersInJson.put(memberJson.getString("UserID"), memberJson);
									}
								}
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onMembers(memberListStr);
										_pttClientDelegate.onMembers(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if (!_myID.startsWith("*")) {
									JSONObject commandJson = new JSONObject();
									commandJson.put("Command", command);
									_previousSequenceDic.put(NetworkController.seq, commandJson);
									getGroups();
									break;
								}
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onGroups(null);
										_pttClientDelegate.onBuddies(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							channelChangeNumber = changeNumber;
						}
						
						if (parsedJson.has("Channel")) {
							JSONArray array = parsedJson.getJSONArray("Channel");
							for (int i = 0; i < array.length(); ++i) {
								JSONObject channelJson = (JSONObject) array.get(i);
								int channelID = channelJson.getInt("ChannelID");
								_pttChannelsInJson.put(channelID, channelJson);
							}
						}
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChannels(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						// In the sync started by CONNECT2 (command 21), the channel list is
						// followed by a members request (24) tagged with command 23.
						if (prevJson != null && prevJson.getInt("Command") == 21) {
							JSONObject commandJson = new JSONObject();
							commandJson.put("Command", command);
							_previousSequenceDic.put(NetworkController.seq, commandJson);
							_networkController.requestCommandByTCP((byte) 24, null);
						}
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChannels(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				
				case 24: // members
				{
					JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
					if (prevJson == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
								// The member cache is cleared at the first part of a direct
								// members reply, so it ends up holding exactly this reply.
								_pttMembersInJson.clear();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						JSONArray members = parsedJson.getJSONArray("Member");
						for (int i = 0; i < members.length(); ++i) {
							JSONObject json = (JSONObject) members.get(i);
							try {
								json.put("UserName", URLDecoder.decode(json.getString("UserName")));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if (json.has("InvitedChannel")) {
								JSONArray channels = json.getJSONArray("InvitedChannel");
								for (int j = 0; j < channels.length(); ++j) {
									JSONObject channelJson = (JSONObject) channels.get(j);
									try {
										channelJson.put("InvitorName", URLDecoder.decode(channelJson.getString("InvitorName")));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							_pttMembersInJson.put(json.getString("UserID"), json);
							
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onMembers(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
					
					if (multiFinal == true) {
						
						if (prevJson != null) {
							int respondId = prevJson.getInt("Command");
							// In the sync chain, channels and members are saved, the channel
							// change number is committed, and then groups are requested.
							if (respondId == 23) {
								if (_pttChannelsInJson != null) {
									int size = _pttChannelsInJson.size();
									JSONArray array = new JSONArray();
									for (int i = 0; i < size; ++i) {
										array.put(_pttChannelsInJson.valueAt(i));
									}
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("Channel", array);

									preference.saveString("sdk_channels", jsonObject.toString());
								}
								
								if (_pttMembersInJson != null) {
									Collection<JSONObject> values = _pttMembersInJson.values();
									JSONArray array = new JSONArray();
									Iterator<JSONObject> it = values.iterator();
									while (it.hasNext()) {
										array.put(it.next());
									}
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("Member", array);

									preference.saveString("sdk_members", jsonObject.toString());
								}
								
								_channelChangeNumber = channelChangeNumber;
								
								preference.saveInt("sdk_channel_change_number", _channelChangeNumber);
							
								JSONObject commandJson = new JSONObject();
								commandJson.put("Command", command);
								
								_previousSequenceDic.put(NetworkController.seq, commandJson);
								getGroups();
								
							} else if (respondId == 83) {
								
								int channelID = prevJson.getInt("ChannelID");
								
								// The original sequence number has to be in _sequenceMap (set by
								// the 83 handler). It is moved to the next sequence so the final
								// channel-info result reaches the caller.
								int originalSequence = _sequenceMap.get(sequenceNumber).intValue();
								_sequenceMap.remove(Integer.valueOf(sequenceNumber));
								
								_sequenceMap.put(NetworkController.seq, originalSequence);
								prevJson.put("Status", 100);
								
								_previousSequenceDic.put(NetworkController.seq, prevJson);
								
								getChannelInfo(channelID);
							}
								
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onMembers(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					break;	
				}
				
				case 55: // buddy deleted
				{
					int groupID = requestedJson.getInt("GroupID");
					String buddyID = requestedJson.getString("BuddyID");
					CoreGroup groupObj = _groupInstances.get(groupID);
					if( groupObj != null ){
						try {
							if( groupObj.getEvent() != null ){
								groupObj.getEvent().onBuddyResult(groupObj, sequenceNumber, 200, null);
								groupObj.getEvent().onBuddyDeleted( buddyID );
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				
				case 56: // organizations
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						
						boolean V2required = false;
						if (parsedJson.has("V2required")){
							V2required = parsedJson.getBoolean("V2required");
						}
						
						if (parsedJson.has("ChangeNumber")) {
							int changeNumber = parsedJson.getInt("ChangeNumber");
							// Same rule as for groups. A different number is staged until the
							// users reply finishes. An equal number replays the cached
							// organizations, and the users too unless V2required is set, then
							// breaks.
							if (changeNumber != _organizationChangeNumber) {
								organizationChangeNumber = changeNumber;
							} else {
								String organizationListStr = preference.loadString("sdk_organizations",  null);
								if (organizationListStr != null) {
									JSONObject json = new JSONObject(organizationListStr);
									JSONArray array = json.getJSONArray("Organization");
									final int size = array.length();

									for (int i = 0; i < size; ++i) {
										JSONObject prevJson = (JSONObject) array.get(i);
										_pttOrganizaionInJson.append(prevJson.getInt("ID"), prevJson);
									}
								}

								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onOrganizations(organizationListStr);
										_pttClientDelegate.onOrganizations(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (!V2required) {
									String userListStr = preference.loadString("sdk_users", null);
									if (userListStr != null) {
										JSONObject json = new JSONObject(userListStr);
										JSONArray array = json.getJSONArray("User");

										final int size = array.length();
										for (int i = 0; i < size; ++i) {
											JSONObject prevJson = (JSONObject) array.get(i);
											_pttUsersInJson.put(prevJson.getString("UserID"), prevJson);
										}
									}
									try {
										if (_pttClientDelegate != null) {
											_pttClientDelegate.onUsers(userListStr);
											_pttClientDelegate.onUsers(null);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								break;
							}
						}
						
						if (parsedJson.has("Organization")) {
							JSONArray array = parsedJson.getJSONArray("Organization");
							for (int i = 0; i < array.length(); ++i) {
								final JSONObject json = (JSONObject) array.get(i);
								final String nameKey = "Name";
								try {
									json.put(nameKey, URLDecoder.decode(json.getString(nameKey)));
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								_pttOrganizaionInJson.put(json.getInt("ID"), json);
							}
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onOrganizations(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onOrganizations(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;	
					
				case 58: // users
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						JSONArray users = parsedJson.getJSONArray("User");
						for (int i = 0; i < users.length(); ++i) {
							JSONObject json = (JSONObject) users.get(i);
							try {
								json.put("UserName", URLDecoder.decode(json.getString("UserName")));
							} catch (Exception e) {
								e.printStackTrace();
							}
							_pttUsersInJson.put(json.getString("UserID"), json);
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onUsers(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						if ( (_pttOrganizaionInJson != null) ) {
							int size = _pttOrganizaionInJson.size();
							
							JSONArray array = new JSONArray();
							for (int i = 0; i < size; ++i) {
								array.put(_pttOrganizaionInJson.valueAt(i));
							}
							
							JSONObject json = new JSONObject();
							json.put("Organization", array);
							
							preference.saveString("sdk_organizations", json.toString());
						}
						
						if( (_pttUsersInJson != null) ){
							JSONArray array = new JSONArray();
							Collection<JSONObject> values = _pttUsersInJson.values();
							Iterator<JSONObject> it = values.iterator();
							while (it.hasNext()) {
								array.put(it.next());
							}
							
							JSONObject json = new JSONObject();
							json.put("User", array);
							
							preference.saveString("sdk_users", json.toString());
						}
						
						_organizationChangeNumber = organizationChangeNumber;
						preference.saveInt("sdk_organizaion_change_number", _organizationChangeNumber );
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onUsers(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					break;
					
				case 59: // child organizations and users
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {	
						if (parsedJson.has("Organization")) {
							JSONArray array = parsedJson.getJSONArray("Organization");
							for (int i = 0; i < array.length(); ++i) {
								final JSONObject json = (JSONObject) array.get(i);
								final String nameKey = "Name";
								try {
									json.put(nameKey, URLDecoder.decode(json.getString(nameKey)));
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								_pttOrganizaionInJson.put(json.getInt("ID"), json);
							}
						}
						
						if (parsedJson.has("User")) {
							JSONArray array = parsedJson.getJSONArray("User");
							for (int i = 0; i < array.length(); ++i) {
								final JSONObject json = (JSONObject) array.get(i);
								final String userNameKey = "UserName";
								try {
									json.put(userNameKey, URLDecoder.decode(json.getString(userNameKey)));
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								_pttUsersInJson.put(json.getString("UserID"), json);
							}
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChildOrganizationsUsers(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						if ( _pttOrganizaionInJson != null) {
							int size = _pttOrganizaionInJson.size();
							
							JSONArray array = new JSONArray();
							for (int i = 0; i < size; ++i) {
								array.put(_pttOrganizaionInJson.valueAt(i));
							}
							
							JSONObject json = new JSONObject();
							json.put("Organization", array);
							
							preference.saveString("sdk_organizations", json.toString());
						}
						
						if( (_pttUsersInJson != null) ){
							JSONArray array = new JSONArray();
							Collection<JSONObject> values = _pttUsersInJson.values();
							Iterator<JSONObject> it = values.iterator();
							while (it.hasNext()) {
								array.put(it.next());
							}
							
							JSONObject json = new JSONObject();
							json.put("User", array);
							
							preference.saveString("sdk_users", json.toString());
						}
						
						_organizationChangeNumber = organizationChangeNumber;
						preference.saveInt("sdk_organizaion_change_number", _organizationChangeNumber );
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChildOrganizationsUsers(null);
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					break;		
					
				case 74: // channel search
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						JSONArray channels = parsedJson.getJSONArray("Channel");
						for (int i = 0; i < channels.length(); ++i) {
							JSONObject channelJson = (JSONObject) channels.get(i);
							try{
								channelJson.put("ChannelName", URLDecoder.decode(channelJson.getString("ChannelName")));
								channelJson.put("Description", URLDecoder.decode(channelJson.getString("Description")));
								channelJson.put("Notification", URLDecoder.decode(channelJson.getString("Notification")));
								channelJson.put("OwnerName", URLDecoder.decode(channelJson.getString("OwnerName")));
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChannelSearched(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						try {
							if (_pttClientDelegate != null) {
								// On a 204 reply the raw body is passed instead of the null end
								// marker.
								if( noContent == true )
									_pttClientDelegate.onChannelSearched(new String(data));
								else
									_pttClientDelegate.onChannelSearched(null);
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 75: // channel info
					{
						int channelID = parsedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);

						if( channelObj != null ){
							channelObj.updateChannelInfo(parsedJson);
						}
						
						JSONObject reqJson = _previousSequenceDic.get(sequenceNumber);
						
						// Status in the stored request tells why the info was fetched: 10 is an
						// invite, 20 a join (69), 0 a creation (65), and 100 the end of an invite
						// (83). With no stored request, the info simply goes to onChannel.
						if( reqJson != null ){
							int status = reqJson.getInt("Status");
							
							if( status == 10 ){
								
								String inviteUserID = reqJson.getString("InviteUserID");
								String invitedUserID = reqJson.getString("InvitedUserID");
								String channelName = reqJson.getString("ChannelName");
																	
								String inviteUserName = reqJson.getString("InviteUserName");
								String invitedUserName = reqJson.getString("InvitedUserName");									
								
								parsedJson.put("InviteUserID", inviteUserID);
								parsedJson.put("InvitedUserID", invitedUserID);
								parsedJson.put("ChannelName", channelName);
								
								parsedJson.put("InviteUserName", inviteUserName);
								parsedJson.put("InvitedUserName", invitedUserName);
								parsedJson.put("Status", status);
								
								_pttChannelsInJson.append(channelID, parsedJson);
								
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onInviteRequested(channelID, channelName, inviteUserID, inviteUserName, invitedUserID, invitedUserName);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}						
								
							}else if( status == 20 ){
								// Channels of type "S" are not added to the channel cache.
								if (parsedJson.get("ChannelType").equals("S")==false) {
									_pttChannelsInJson.append(channelID, parsedJson);
									// The original sequence number must be in _sequenceMap here.
									// Unboxing a missing entry throws.
									int originalSequence = _sequenceMap.get(sequenceNumber).intValue();
									_sequenceMap.remove(Integer.valueOf(sequenceNumber));
									try {
										if (_pttClientDelegate != null) {
											_pttClientDelegate.onResult(originalSequence, 200, null);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}else if( status == 0 ){
								int originalSequence = _sequenceMap.get(sequenceNumber).intValue();
								_sequenceMap.remove(Integer.valueOf(sequenceNumber));
								// A newly created channel is cached with Status 30.
								parsedJson.put("Status", 30);
								_pttChannelsInJson.append(channelID, parsedJson);
								
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onResult(originalSequence, 200, null);
										
										_pttClientDelegate.onChannelCreated(channelID);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else if( status == 100 ){
								int originalSequence = _sequenceMap.get(sequenceNumber).intValue();
								_sequenceMap.remove(Integer.valueOf(sequenceNumber));
								if( channelObj != null ){
									try {
										PTTChannelEvent listener = channelObj.getEvent();
										if( listener != null ){
											listener.onPTTChannelResult(channelObj, originalSequence, 200, null);
										}
									} catch (Exception e) {
									}
								}
							}
						}else{
							try {
								if( _pttClientDelegate != null ){
									_pttClientDelegate.onChannel(parsedJson.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();			
							}
						}						
						break;
					}
					
				case 17: // CONNECT_RES
					{
						// set timeout
						if( parsedJson != null && parsedJson.has("KeepaliveInterval") ){
							int to = parsedJson.getInt("KeepaliveInterval");
							// The read timeout is the server keepalive plus 5. For example, a
							// keepalive of 30 gives a timeout of 35.
							_networkController.setReadTimeOut( to + 5);							
						}
						getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT_RES," );
						
						JSONObject json = new JSONObject();
						json.put("Media", "A");

						// Audio setup asks for TCP-only ("T") when that option is set and for both
						// transports ("B") otherwise. Video setup always asks for "B".
						if (_tcpOnlyEnabled) {
							json.put("Transport", "T");
						}else{
							json.put("Transport", "B");
						}

						if (_multicastEnabled) {
							json.put("UseMulticast", true);
						}
						
						_networkController.requestCommandByTCP((byte) 19, json);
						
						json = new JSONObject();
						json.put("Media", "V");
						json.put("Transport", "B");

						if (_multicastEnabled) {
							json.put("UseMulticast", true);
						}
						
						_networkController.requestCommandByTCP((byte) 19, json);
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onConnected();
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 18:
					_networkController.disconnect(1);
					break;
					
				case 19: // SETUP_RES
					{
						String serverIP = parsedJson.getString("IP");
						String media = parsedJson.getString("Media");
						String transport = parsedJson.getString("Transport");
						
						if( parsedJson.has("MulticastIP") ){
							multicastIp_ = parsedJson.getString("MulticastIP");
						}
						
						if( media.equals("A") ){
							_audioSetupMOTP = parsedJson.getString("M-OTP");
						}else if( media.equals("V") ){
							_videoSetupMOTP = parsedJson.getString("M-OTP");
						}
						
						// With "B", both UDP and TCP media sessions are opened. A UDP port of 0 or
						// less opens no UDP session.
						if (transport.equals("B")) {
							if( parsedJson.has("UDPPort") ){
								int serverPort = parsedJson.getInt("UDPPort");
								if( serverPort > 0 ){
									String host = serverIP + ":" + serverPort;
									_networkController.udpMediaSessionConnect(media, serverIP, serverPort, host);
								}
							}else{
								DLog.log(TAG, "NetworkController.SETUP_RES ========> parsedJson.getInt(UDPPort)=nothing");
							}
							if( parsedJson.has("TCPPort") ){
								int serverPort = parsedJson.getInt("TCPPort");
								String host = serverIP + ":" + serverPort;
								_networkController.tcpMediaSessionConnect(media, serverIP, serverPort, false, host, 60, null);
							}
						} else if (transport.equals("T")) {
							if( parsedJson.has("TCPPort") ){
								int serverPort = parsedJson.getInt("TCPPort");
								String host = serverIP + ":" + serverPort;
								_networkController.tcpMediaSessionConnect(media, serverIP, serverPort, false, host, 60, null);
							}
						} else if (transport.equals("U")) { // UDP
							int serverPort = parsedJson.getInt("UDPPort");
							if( serverPort > 0 ){
								String host = serverIP + ":" + serverPort;
								_networkController.udpMediaSessionConnect(media, serverIP, serverPort, host);
							}
						}
					}
					break;
					
				case 33: // profile
					if( parsedJson != null ){
						try {
							String name = parsedJson.getString("Name");
							Util.dump(name.getBytes(), 0, name.getBytes().length);
							parsedJson.put("Name", URLDecoder.decode(name));
							parsedJson.put("NickName", URLDecoder.decode(parsedJson.getString("NickName")));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onResult(sequenceNumber, 200, null);
								_pttClientDelegate.onProfile(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 34: // profile updated
					if (_pttClientDelegate != null) {
						if( requestedJson.has("Name") ){
							String name = "";
							try {
								name = URLDecoder.decode((String) requestedJson.get("Name"));
								requestedJson.put("Name", name);
							} catch (Exception e) {
								e.printStackTrace();
							}
							int size = _channelInstances.size();
							for (int i = 0; i < size; i++) {
								CorePTTChannel channelObj = _channelInstances.valueAt(i);
								// Only the first channel owned by this user gets the new owner
								// name.
								if( channelObj.getOwnerID().equals(_myID) ){
									channelObj.setOwnerName(name);
									break;
								}
							}
						}
						if( requestedJson.has("NickName") ){
							try {
								requestedJson.put("NickName", URLDecoder.decode((String) requestedJson.get("NickName")));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if( requestedJson.has("StatusText") ){
							try {
								requestedJson.put("StatusText", URLDecoder.decode((String) requestedJson.get("StatusText")));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
													
						requestedJson.put("UserID", _myID);
						try {
							_pttClientDelegate.onResult(sequenceNumber, 200, null);
							_pttClientDelegate.onProfileUpdated( requestedJson.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 35: // photo updated
					try {
						if (_pttClientDelegate != null) {
							int photoChangeNumber = parsedJson.getInt("PhotoChangeNumber");
							_pttClientDelegate.onResult(sequenceNumber, 200, null);
							_pttClientDelegate.onPhotoUpdated(photoChangeNumber);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case 36: // profile search
					{
						if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
							if (_multipartSeqData.size() == 0) {
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onResult(sequenceNumber, 200, null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							if (parsedJson != null)
								_multipartSeqData.add(parsedJson);
						}
						
						if (parsedJson != null) {
							try {
								if( parsedJson.has("Name") ){
									parsedJson.put("UserName", URLDecoder.decode(parsedJson.getString("Name")));
								}
								if( parsedJson.has("NickName") ){
									parsedJson.put("NickName", URLDecoder.decode(parsedJson.getString("NickName")));									
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onProfileSearched(parsedJson.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (multiFinal == true) {
							try {
								if (_pttClientDelegate != null) {
									if( noContent == true )
										_pttClientDelegate.onProfileSearched(new String(data));
									else
										_pttClientDelegate.onProfileSearched(null);									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					}
					
				case -111: // HEARTBIT_RES
					{
						if( requestedJson.has("HeartbitTime") ){
							long heartbitTime = requestedJson.getLong("HeartbitTime");
							long latency;
							synchronized (latencySync) {
								// Latency is the time elapsed since _startHeartbitTime minus the
								// HeartbitTime stored in the request. For example, a request sent
								// at 1000 and answered at 1080 gives 80. lastSentHeartbitTime set
								// to -1 marks that no heartbeat is outstanding.
								long elapsed = System.currentTimeMillis() - _startHeartbitTime;
								lastSentHeartbitTime = -1L;
								latency = lastLatency = elapsed - heartbitTime;
							}
							if (_pttClientDelegate != null) {
								try {
									_pttClientDelegate.onLatency(latency);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,HEARTBIT_RES:" + lastLatency + ",");
					}
					break;
					
				case 52: // buddy photo
					// A buddy photo result is reported only when there is no content, and then as
					// an empty photo.
					if( noContent && _pttClientDelegate != null ){
						try {
							String buddyID = requestedJson.getString("BuddyID");
							
							_pttClientDelegate.onBuddyPhotoReceived(buddyID, 0, 0, null);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 53:
				case 54:
					{
						int groupID = requestedJson.getInt("GroupID");
						CoreGroup groupObj = _groupInstances.get(groupID);
						if( groupObj != null ){
							GroupEvent listener = groupObj.getEvent();
							if( listener != null ){
								JSONObject buddyJSON = new JSONObject();
								if( parsedJson != null ){
									if( parsedJson.has("SubscriberID") ){
										buddyJSON.put("SubscriberID", parsedJson.getString("SubscriberID"));
									}

									if( parsedJson.has("Nickname") ){
										buddyJSON.put("NickName", URLDecoder.decode(parsedJson.getString("Nickname")));
									}

									if( parsedJson.has("StatusText") ){
										buddyJSON.put("StatusText", URLDecoder.decode(parsedJson.getString("StatusText")));
									}
									
									if( parsedJson.has("PhotoChangeNumber") ){
										buddyJSON.put("PhotoChangeNumber", parsedJson.getInt("PhotoChangeNumber"));
									}
								}
								try {
									listener.onBuddyResult(groupObj, sequenceNumber, 200, buddyJSON.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
					
				// Channel commands whose result only goes to the channel listener. The ChannelID
				// comes from the stored request.
				case -127:
				case -126:
				case -123:
				case -122:
				case -95:
				case 26:
				case 27:
				case 66:
				case 67:
				case 70:
				case 72:
				case 81:
				case 84:
				case 97:
				case 98:
				case 113:
				case 127:
					if( requestedJson != null ){
						int channelID = requestedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);
						if( channelObj != null ){
							PTTChannelEvent listener = channelObj.getEvent();
							if( listener != null ){
								try {
									listener.onPTTChannelResult( channelObj, sequenceNumber, 200, "");
									// lock / unlock channel results
									if( command == 97 ){
										getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,LOCK_CHANNEL_RES:" + channelID + ",");
									}
									if( command == 98 ){
										getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,UNLOCK_CHANNEL_RES:" + channelID + ",");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
					
				default:
					if (_pttClientDelegate != null) {
						try {
							_pttClientDelegate.onResult(sequenceNumber, 200, "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}else{
				// A failure is expected to carry a body with ResponseCode.
				int responseCode = parsedJson.getInt("ResponseCode");
				String responseMsg = "";
				if( parsedJson.has("ResponseMsg") ){
					responseMsg = parsedJson.getString("ResponseMsg");
				}
				
				switch (command) {
				case 53:
				case 54:
				case 55:
					{
						int groupID = requestedJson.getInt("GroupID");
						CoreGroup groupObj = _groupInstances.get(groupID);
						if( groupObj != null ){
							GroupEvent listener = groupObj.getEvent();
							if( listener != null ){
								try {
									listener.onBuddyResult(groupObj, sequenceNumber, responseCode, responseMsg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						break;
					}
					
				case -127:
				case -126:
				case -123:
				case -122:
				case -95:
				case 26:
				case 27:
				case 66:
				case 67:
				case 69:
				case 70:
				case 71:
				case 72:
				case 81:
				case 83:
				case 84:
				case 97:
				case 98:
				case 113:
				case 127:
					if( requestedJson != null ){
						int channelID = requestedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);
						if( channelObj != null ){
							PTTChannelEvent listener = channelObj.getEvent();
							if( listener != null ){
								try {
									listener.onPTTChannelResult( channelObj, sequenceNumber, responseCode, responseMsg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
					
				default:
					// video server connection failed
					if( command == 21 && responseCode == 481 ){
						int channelID = client.getChannelID();
						CoreVideoChannel channelObj = _videoShareChannelInstances.get(channelID);
						if( channelObj != null ){
							if(externalCryptManager != null 
									&& externalCryptManager.isCMInitialized() == 1 
									&& externalCryptManager.canSupportVideoShare()) {
								try {
									externalCryptManager.endVideoShare(channelID, channelObj);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							VideoChannelEvent vc = channelObj.getEvent();
							if( vc != null ){
								try {
									vc.onVideoChannelError(channelObj, 21001, "Cannot connect VideoServer..");
									vc.onVideoChannelStreamStopped(channelObj);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							for(int i=0; i< _sharedVideoChannelIDs.size(); i++){
								if(_sharedVideoChannelIDs.valueAt(i).intValue() == channelObj.getChannelID()){
									int ptt_channelID = _sharedVideoChannelIDs.keyAt(i);
									PTTChannel ptt = _channelInstances.get(ptt_channelID);
									if( ptt != null ){
										PTTChannelEvent pe = ptt.getEvent();
										if( pe != null ){
											try {
												pe.onVideoUnshared(ptt, channelObj.getChannelID(), channelObj.getOwnerID(), 100);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
									_sharedVideoChannelIDs.remove(ptt_channelID);
									break;
								}
							}
						}
					}
					
					if (_pttClientDelegate != null) {
						try {
							_pttClientDelegate.onResult(sequenceNumber, responseCode, responseMsg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
			
			
			// Per-sequence state is dropped only on the final part, because earlier parts still
			// need _previousSequenceDic, the network sequence map and _multipartSeqData. Follow-up
			// requests chained above are stored under NetworkController.seq, so this removal does
			// not affect them.
			if( multiFinal )
			{
				
				_networkController.getSequneceMap().remove(sequenceNumber);
				_previousSequenceDic.remove(sequenceNumber);
				_multipartSeqData.clear();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public static enum UpgradeType {
        UPGRADE_NONE, UPGRADE_SELECT, UPGRADE_MUST
    }

    /**
     * The version check reads MinAppVersion (required) and RecommendAppVersion (optional) from the
     * provisioning result. Any failure, such as a missing MinAppVersion, an unknown package or bad
     * JSON, yields UPGRADE_NONE, so the login is not blocked.
     */
    private UpgradeType isNeedUpdate(JSONObject jsonData) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            String minVersion = jsonData.getString("MinAppVersion");
            String recommandVersion = null;
            if (jsonData.has("RecommendAppVersion")) {
                recommandVersion = jsonData.getString("RecommendAppVersion");
            }
            // A minimum version newer than the installed one forces an upgrade, and that takes
            // priority over the recommended-version check below.
            if (Util.compareVersions(minVersion, currentVersion) > 0) {
                return UpgradeType.UPGRADE_MUST;
            } else if (recommandVersion != null && Util.compareVersions(currentVersion, recommandVersion) < 0) {
                return UpgradeType.UPGRADE_SELECT;
            }
        } catch (Exception ex) {
        }
        return UpgradeType.UPGRADE_NONE;
    }

    @Override
    public void onAudioSendData(QueueElement element) {
        // Entries in _lockedByMeChannels pack a channel ID and a lock index as channelID*10 +
        // index, so dividing by 10 recovers the PTT channel; for example, 4213 maps to channel
        // 421. Every captured audio frame is copied to each channel this client currently holds a
        // lock on.
        for (int channelID : _lockedByMeChannels) {
            // This reassigns only the loop variable, so the set itself is unchanged while it is
            // being iterated.
            channelID /= 10;
            CorePTTChannel channel = this._channelInstances.get(channelID);
            if (channel != null) {
                channel.getLockMediaProfile();
                if (channel.getEvent() != null)
                    channel.getEvent().onTrackDataCaptured(channel, element.lockIndex, 0, element.buffer, element.bufferLen, element.timeStamp);
            }
        }

        // Encoding runs after the per-channel callbacks even when no channel is locked, so the
        // media controller always receives the frame.
        this._mediaController.encodeAudioPTT(element);
    }

    @Override
    public void onVideoCapturedData2(QueueElement element) {
        // This uses the same channelID*10 + index unpacking as the audio path; track type 1 marks
        // video, where the audio path passes 0.
        for (int channelID : _lockedByMeChannels) {
            channelID /= 10;
            CorePTTChannel channel = this._channelInstances.get(channelID);
            if (channel != null) {
                if (channel.getEvent() != null)
                    channel.getEvent().onTrackDataCaptured(channel, element.lockIndex, 1, element.buffer, element.bufferLen, element.timeStamp);
            }
        }

        this._mediaController.encodeVideoPTT(element);
    }

    @Override
    public void onServerSessionConnected(TCPClient instance) {
        DLog.log(TAG, "onServerSessionConnected");
        // From Android O (API 26) on, a service started from the background has to be started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(controllerService);
        else
            context.startService(controllerService);
        // The error flag is reset on each new server session so that onPTTServerError can run its
        // cleanup once more for this session.
        isErrorHandleing = false;
        this.handler.sendEmptyMessage(0);
        try {
            JSONObject ret = new JSONObject(_provisionResult);
            UpgradeType isUpgrade = isNeedUpdate(ret);

            if (isUpgrade == UpgradeType.UPGRADE_MUST) {
                // When an upgrade is mandatory, the session is dropped with reason 3 and no login
                // command is sent.
                _networkController.disconnect(3);
            } else {
                String otp = ret.getString("OTP");
                String nationCode = ret.getString("NationCode");

                String device = Build.MODEL;

                Locale currentLocale = Locale.getDefault();

                String language = currentLocale.getLanguage();

                // Simplified and traditional Chinese locales are sent as script-qualified tags,
                // and every other locale sends only its bare language code.
                if (currentLocale.equals(Locale.CHINA) || currentLocale.equals(Locale.CHINESE)) {
                    language = "zh-Hans-CN";
                } else if (currentLocale.equals(Locale.TAIWAN)) {
                    language = "zh-Hant-TW";
                }

                if (ret.has("CryptoType"))
                    _cryptoType = ret.getString("CryptoType");

                JSONObject dic = new JSONObject();
                dic.put("UserID", _myID);
                // Only IDs that start with "*" send the display name along with the user ID.
                if (_myID.startsWith("*")) dic.put("UserName", _myName);

                String lastLoginnedUserID = this.preference.loadString("sdk_last_loginned_userID", null);
                int lastLoginnedUserDBID = this.preference.loadInt("sdk_last_loginned_userDBID", 0);
                String lastLoginnedServerAddress = this.preference.loadString("sdk_last_loginned_serverAddress", null);

                // On a first login, the identity is only stored and nothing is cleared.
                if (lastLoginnedUserID == null) {
                    this.preference.saveString("sdk_last_loginned_userID", _myID);
                    this.preference.saveInt("sdk_last_loginned_userDBID", _myDBID);
                    this.preference.saveString("sdk_last_loginned_serverAddress", _networkController.getProvisionServerUri());
                } else {
                    // Any change of user ID, DB ID or provisioning server clears cached channel
                    // state and resets the change numbers to 0, so the server's data is fetched
                    // again in full. This assumes the stored server address is non-null whenever a
                    // user ID was stored, which holds because all three values are always saved
                    // together.
                    if (!_myID.equals(lastLoginnedUserID) || _myDBID != lastLoginnedUserDBID || !lastLoginnedServerAddress.equals(_networkController.getProvisionServerUri())) {
                        // id가 이전에 접속했던거랑 다르다면 채널정보를 클리어한다.
                        this.clear();
                        this._organizationChangeNumber = 0;
                        this._buddyChangeNumber = 0;
                        this._channelChangeNumber = 0;
                        this.preference.saveString("sdk_last_loginned_userID", _myID);
                        this.preference.saveInt("sdk_last_loginned_userDBID", _myDBID);
                        this.preference.saveString("sdk_last_loginned_serverAddress", _networkController.getProvisionServerUri());
                    }
                }

                dic.put("OTP", otp);
                dic.put("OS", getOS());
                dic.put("App", getApp());
                dic.put("Device", device);
                if (_pushToken != null && _pushToken.length() != 0) {
                    dic.put("PushToken", _pushToken);
                }
                // 언어, 국가코드 정보 전달
                dic.put("Language", language);
                dic.put("NationCode", nationCode);

                // randKey holds the hex form of the bytes of a 32-character random string, so with
                // single-byte characters it is 64 hex digits long. It is kept on the instance for
                // later use and is also sent in the login request.
                String ranKey = randomString(32);
                this.randKey = bytesToHex(ranKey.getBytes());
                dic.put("RandKey", this.randKey);

                // Command 17 is the login request sent on the main TCP session once it is up.
                _networkController.requestCommandByTCP((byte) 17, dic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServerSessionDisConnected(TCPClient instance, boolean abnormal) {
        DLog.log(TAG, "onServerSessionDisConnected isError : " + abnormal + " reason : " + instance.getReason());
        // A reason of -1 together with abnormal == false is treated as an intentional disconnect,
        // and in that case no cleanup runs and the client is not notified.
        if (abnormal || instance.getReason() != -1) {
            handleDisconnect();
            _locationManager.stop();
            clear();
            try {
                if (_pttClientDelegate != null) {
                    // The delegate's exceptions are caught here so that a failing client callback
                    // cannot escape the network callback.
                    _pttClientDelegate.onDisconnected(instance.getReason());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onTCPMediaSessionConnected(String media, TCPClient instance) {
        if (media.equals("A")) {
            try {
                JSONObject dic = new JSONObject();
                dic.put("UserID", _myID);
                dic.put("M-OTP", _audioSetupMOTP);
                dic.put("OS", getOS());
                dic.put("App", getApp());

                // Command 21 is the media-session setup request; the audio session authenticates
                // with the audio M-OTP obtained earlier.
                int seq = _networkController.requestCommandByTCPAudio((byte) 21, dic);
                getInstance().writeLog("PRT", "Controller,onTCPMediaSessionConnected,CONNECT2_REQ:A," + seq);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (media.equals("V")) {
            try {
                JSONObject dic = new JSONObject();
                dic.put("UserID", _myID);
                dic.put("M-OTP", _videoSetupMOTP);
                dic.put("OS", getOS());
                dic.put("App", getApp());

                int seq = _networkController.requestCommandByTCPVideo((byte) 21, dic);
                getInstance().writeLog("PRT", "Controller,onTCPMediaSessionConnected,CONNECT2_REQ:V," + seq);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (media.equals("VS")) {
            // Only the pending share packet for this connection is used, and the whole pending map
            // is cleared. This assumes a packet was registered under this connection's identifier;
            // without one, dic is null and the outer catch logs the exception.
            JSONObject dic = _requestVideoSharePackets.get(instance.getIdentifier());
            _requestVideoSharePackets.clear();
            try {
                String otp = null;
                if (dic.has("OTP")) {
                    otp = dic.getString("OTP");
                }

                String mtoken = dic.getString("SMToken");
                if (dic.has("ChannelName")) {
                    dic.getString("ChannelName");
                }
                String channelDescription = "";
                if (dic.has("ChannelDescription")) {
                    channelDescription = dic.getString("ChannelDescription");
                }

                JSONObject extraData = new JSONObject();
                extraData.put("command", 21);
                extraData.put("media", media);
                extraData.put("dic", dic);

                JSONObject dic2 = new JSONObject();
                dic2.put("UserID", _myID);
                dic2.put("M-OTP", mtoken);
                if (otp != null && otp.length() > 0)
                    dic2.put("OTP", otp);
                if (channelDescription != null) {
                    dic2.put("ChannelDescription", channelDescription);
                    if (this._videoShareAnnouncerChannel != null) {
                        this._videoShareAnnouncerChannel.setChannelDescription(channelDescription);
                    }
                }
                dic2.put("OS", getOS());
                dic2.put("App", getApp());
                if (this._videoShareAnnouncerChannel != null) {
                    boolean isH265 = this._videoShareAnnouncerChannel.isUseH265();
                    DLog.log(TAG, "CONNECT2_REQ useH265 : " + isH265 + "<==================================");
                    // The codec code is 12288 when the announcer channel uses H.265 and 8192
                    // otherwise, including when there is no announcer channel.
                    dic2.put("Codec", isH265 ? 12288 : 8192);
                } else {
                    DLog.log(TAG, "CONNECT2_REQ dic : " + dic + "<==================================");
                    dic2.put("Codec", 8192);
                }
                if (_useLocation) {
                    // Both fine and coarse location permissions must be granted before any
                    // location is attached.
                    boolean permissionCheck = Permission.checkPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") && Permission.checkPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION");

                    if (permissionCheck) {
                        Location location = this._locationManager.getLocation();
                        if (location != null) {
                            boolean didIt = false;
                            String location2Send = null;
                            // An external location manager with type 30 supplies "lat:lng", which
                            // is rewritten as "lat|lng"; a type of 100 or more supplies the
                            // latitude and longitude separately. Otherwise the device fix is used,
                            // but only when the device has a location at all, since this whole
                            // block depends on it.
                            if (this.externalLocationManager != null && this.externalLocationManager.getLMType() == 30 && !this.externalLocationManager.getLMValue().isEmpty() && this.externalLocationManager.getLMValue().split(":").length > 1) {
                                didIt = true;
                                String[] latLngs = this.externalLocationManager.getLMValue().split(":");
                                location2Send = latLngs[0] + "|" + latLngs[1];
                            } else if (this.externalLocationManager != null && this.externalLocationManager.getLMType() >= 100 && !this.externalLocationManager.getLMLatitude().isEmpty() && !this.externalLocationManager.getLMLongitude().isEmpty()) {
                                didIt = true;
                                location2Send = this.externalLocationManager.getLMLatitude() + "|" + this.externalLocationManager.getLMLongitude();
                            }
                            if (!didIt && location != null) {
                                location2Send = location.getLatitude() + "|" + location.getLongitude();
                            }
                            if (location2Send != null) {
                                // When external crypto is initialized and supports location, only
                                // the encrypted form is sent, and PadCount is the growth in bytes
                                // (for example, a 20-byte plaintext encrypted to 32 bytes gives a
                                // PadCount of 12). If encryption returns null, no location is sent
                                // at all, not even the plaintext one.
                                if (this.externalCryptManager != null && this.externalCryptManager.isCMInitialized() == 1 && this.externalCryptManager.canSupportLocation()) {
                                    byte[] raw = location2Send.getBytes();
                                    byte[] crypted = this.externalCryptManager.encryptOther(ICryptManager.CryptoType.LOCATION, raw, 0, raw.length);
                                    if (crypted != null) {
                                        dic2.put("EncryptedLocation", Base64.encodeToString(crypted, Base64.NO_WRAP));
                                        dic2.put("PadCount", crypted.length - raw.length);
                                    }
                                } else {
                                    dic2.put("Location", location2Send);
                                }
                            }
                        }
                    }

                }

                // The sequence recorded when the video channel was created is moved onto the
                // sequence this request is about to use. NetworkController.seq is read before the
                // request is sent, on the assumption that the request takes that value.
                Integer initialSeq = _sequenceMap.get("createVideoChannel");
                _sequenceMap.remove("createVideoChannel");
                if (initialSeq != null)
                    _sequenceMap.put(NetworkController.seq, initialSeq);

                // extraData is stored under the same sequence so that the response handler can
                // recover the original share packet.
                _previousSequenceDic.put(NetworkController.seq, extraData);

                int seq = _networkController.requestCommandByTCPVideoShare(instance, (byte) 21, dic2);
                getInstance().writeLog("PRT", "Controller,onTCPMediaSessionConnected,CONNECT2_REQ:VS," + seq);
            } catch (Exception ex) {
                ex.printStackTrace();
                getInstance().writeLog("PRT", "Controller,onTCPMediaSessionConnected," + ex.getMessage() + ",");
            }

        }
    }

    @Override
    public void onTCPMediaSessionDisConnected(String media, TCPClient instance) {
        if (media.equals("VS")) {
            // A connection that is found in the client map was an established share session, and
            // one that is not found failed before it was registered.
            Integer channelID = (Integer) getKeyFromValue(this._videoShareChannelsMapClientInstance, instance);

            if (channelID != null) {
                CoreVideoChannel videoChannel = this._videoShareChannelInstances.get(channelID);
                if (videoChannel != null) {
                    // A non-zero share state means streaming was active, so the drop is reported
                    // as error 21000.
                    if (videoChannel.getShareState() != 0) {
                        VideoChannelEvent videoChannelEvent = videoChannel.getEvent();
                        if (videoChannelEvent != null) {
                            try {
                                videoChannelEvent.onVideoChannelError(videoChannel, 21000, "VideoChannel Network disconnected");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Channel type 1 is a channel this client created. Any PTT channel that shares
                    // it is told the video was unshared, with reason 100, and only the first match
                    // is handled.
                    if (videoChannel.getChannelType() == 1) {
                        for (int i = 0; i < this._sharedVideoChannelIDs.size(); i++) {
                            int tmp_chid = this._sharedVideoChannelIDs.valueAt(i).intValue();
                            if (tmp_chid == channelID) {
                                int ptt_chid = this._sharedVideoChannelIDs.keyAt(i);
                                CorePTTChannel channel = this._channelInstances.get(ptt_chid);
                                if (channel != null) {
                                    PTTChannelEvent _channelEvent = channel.getEvent();
                                    if (_channelEvent != null) {
                                        try {
                                            _channelEvent.onVideoUnshared(channel, channelID, videoChannel.getOwnerID(), 100);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                    videoChannel.stopStream();
                    VideoChannelEvent videoChannelEvent = videoChannel.getEvent();
                    if (videoChannelEvent != null) {
                        try {
                            videoChannelEvent.onVideoChannelStreamStopped(videoChannel);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (videoChannel.getChannelType() == 1) {
                        // Clearing this flag allows a new video channel to be created after the
                        // creating session has ended.
                        this._isCreatingChannel = false;
                    }

                    this._videoShareChannelsMapClientInstance.remove(channelID);
                }
            } else {
                Integer channelNumber = instance.getChannelID();

                // Channel number 0 refers to the announcer channel, and any other number is looked
                // up among the share channel instances.
                CoreVideoChannel videoChannel = (channelNumber == 0) ? this._videoShareAnnouncerChannel : this._videoShareChannelInstances.get(channelNumber);
                if (videoChannel != null) {
                    VideoChannelEvent videoChannelEvent = videoChannel.getEvent();
                    try {
                        if (videoChannel.getChannelType() == 1) {
                            this._isCreatingChannel = false;
                            if (videoChannelEvent != null)
                                videoChannelEvent.onVideoChannelError(videoChannel, 21001, "Cannot connect VideoServer..");
                        } else {
                            // For a channel this client joined but could not connect to, any
                            // external crypto video-share state is ended before the error is
                            // reported.
                            if (this.externalCryptManager != null && this.externalCryptManager.isCMInitialized() == 1 && this.externalCryptManager.canSupportVideoShare()) {
                                try {
                                    this.externalCryptManager.endVideoShare(channelNumber, videoChannel);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (videoChannelEvent != null) {
                                videoChannelEvent.onVideoChannelError(videoChannel, 21001, "Cannot connect VideoServer..");
                                videoChannelEvent.onVideoChannelStreamStopped(videoChannel);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } else {
            DLog.log(TAG, "onTCPMediaSessionDisConnected instance reason : " + instance.getReason() + " _networkController.isServerSessionConnected() : " + _networkController.isServerSessionConnected());
            // Losing the audio or video media session tears down the whole server session as well,
            // with reason 0.
            if (this._networkController.isServerSessionConnected()) {
                this._networkController.disconnect(0);
            }
        }
    }

    @Override
    public void onUDPMediaSessionConnected(String media, UDPClient instance) {
        if (media.equals("A")) {
            try {
                JSONObject dic = new JSONObject();
                dic.put("UserID", _myID);
                dic.put("M-OTP", _audioSetupMOTP);
                dic.put("OS", getOS());
                dic.put("App", getApp());

                _networkController.requestCommandByUDPAudio((byte) 21, dic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPTTMessages(int contentType, int command, boolean success, byte[] resData, boolean last, int seq, TCPClient instance, boolean viaUdp) {
        switch (contentType) {
            case NetworkController.PTT_BIN:
            case NetworkController.CODEC2_BIN:
                parsePTTBinary(contentType, success, resData);
                break;
            case NetworkController.VIDEO_BIN:

                parseVideoBinary(contentType, success, resData);
                break;

            case 1:
            case NetworkController.RESPONSE_JSON:
                parsePTTResponseMessage(command, success, resData, last, seq, instance, viaUdp);
                break;
            case NetworkController.NOTIFICATION_JSON:
                parsePTTNotificationMessage(command, resData, instance);
                break;

            case 17:
                parseBuddyImageMessage(resData, seq);
                break;

            default:
                DLog.log(TAG, "message can not parsable contentType : " + contentType);
        }
    }

    @Override
    public void onPTTServerError(int errorCode, String errorMessage, TCPClient instance) {
        DLog.log(TAG, "onPTTServerError errorCode : " + errorCode + " description : " + errorMessage + " _pttClientDelegate : " + _pttClientDelegate);
        // The guard keeps repeated server errors from running cleanup more than once until the
        // next successful connection resets the flag.
        if (!this.isErrorHandleing) {
            isErrorHandleing = true;
            this.handleDisconnect();
            this.clear();
        }
    }

    @Override
    public void onCapturerError(int errorCode, String errorMessage) {
        DLog.log(TAG, "onMediaControllerError" + " errorCode : " + errorCode + " errorMessage : " + errorMessage + " _lockedByMeChannels : " + _lockedByMeChannels);

        // Error 10000 is a capture failure: every locked channel is notified, and both lock
        // indexes 0 and 1 are released. The unlock calls are made even when the channel instance
        // is missing. Calling unlock while iterating _lockedByMeChannels assumes that unlock does
        // not modify the set during the loop.
        if (errorCode == 10000) {
            for (int channelID : _lockedByMeChannels) {
                channelID /= 10;
                CorePTTChannel channel = this._channelInstances.get(channelID);
                if (channel != null) {
                    try {
                        PTTChannelEvent event = channel.getEvent();
                        if (event != null) {
                            event.onPTTChannelError(channel, 10000, errorMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.unlock(channelID, 0);
                this.unlock(channelID, 1);
            }
        } else if (errorCode == 20000) {
            // Error 20000 is reported only to the announcer channel.
            if (this._videoShareAnnouncerChannel != null && this._videoShareAnnouncerChannel.getEvent() != null) {
                try {
                    this._videoShareAnnouncerChannel.getEvent().onVideoChannelError(this._videoShareAnnouncerChannel, 20000, errorMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onEncodedData(int mediaType, QueueElement qe) {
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
    public void onPlayedData(int channelID, int mediaType, QueueElement qe) {
        CorePTTChannel channel = _channelInstances.get(channelID);
        if (channel != null && channel.getEvent() != null) {
            channel.getEvent().onTrackDataRendered(channel, qe.lockIndex, qe.dataType, qe.buffer, qe.bufferLen, qe.timeStamp);
        }
    }

    @Override
    public void onVoxLock() {
        // VOX locks only connected foreground channels that are idle (status 0) and allow an
        // internal lock.
        for (Integer channelID : _useVoxChannels) {
            CorePTTChannel channel = _channelInstances.get(channelID);
            if (channel != null && channel.isConnected() && channel.isForeground()) {
                if (channel.getNormalLockStatus() == 0 && channel.isEnableInternalLock()) {
                    channel.setLockType(CorePTTChannel.LOCK_TYPE_VOX);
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
        // Bluetooth locks every connected idle channel that allows an internal lock. Foreground
        // state is not checked, unlike VOX.
        for (Integer channelID : _useBluetoothChannels) {

            CorePTTChannel channel = _channelInstances.get(channelID);

            DLog.log(TAG, "onBluetoothLocked channelID : " + channelID + " channel.lockState : " + (channel != null ? channel.getNormalLockStatus() : null));

            if (channel != null && channel.isConnected()) {
                if (channel.getNormalLockStatus() == 0 && channel.isEnableInternalLock()) {
                    channel.setLockType(CorePTTChannel.LOCK_TYPE_BLUETOOTH);
                    channel.lockNormalChannel();
                }
            }
        }
    }

    @Override
    public void onBluetoothScoStateChanged() {
        int newStatus = _accessoryController.getBluetoothStatus();
        if (newStatus != _bluetoothStatus) {
            _bluetoothStatus = newStatus;
            try {
                if (_pttClientDelegate != null) _pttClientDelegate.onBluetoothStatusChanged(newStatus);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void onBluetoothUnLocked(BluetoothAccessory manager) {
        DLog.log(TAG, "onBluetoothUnLocked _useBluetoothChannels : " + _useBluetoothChannels);

        for (Integer channelID : _useBluetoothChannels) {
            CorePTTChannel channel = _channelInstances.get(channelID);

            DLog.log(TAG, "onBluetoothUnLocked channelID : " + channelID + " channel.lockState : " + channel.getNormalLockStatus());
            if (channel != null && channel.isConnected() && (channel.getNormalLockStatus() == 3 || channel.getNormalLockStatus() == 2) && channel.getLockType() == CorePTTChannel.LOCK_TYPE_BLUETOOTH) {
                channel.unlockNormalChannel();
            }
        }
    }

    @Override
    public synchronized void onBluetoothSOS(BluetoothAccessory manager) {
        DLog.log(TAG, "onBluetoothSOS _useBluetoothChannels : " + _useBluetoothChannels);
        try {
            if (_pttClientDelegate != null) _pttClientDelegate.onSOS();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onBluetoothPreviousChannel(BluetoothAccessory manager) {
        DLog.log(TAG, "onBluetoothPreviousChannel _useBluetoothChannels : " + _useBluetoothChannels);
        try {
            if (_pttClientDelegate != null) _pttClientDelegate.onPreviousChannel();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onBluetoothNextChannel(BluetoothAccessory manager) {
        DLog.log(TAG, "onBluetoothNextChannel _useBluetoothChannels : " + _useBluetoothChannels);
        try {
            if (_pttClientDelegate != null) _pttClientDelegate.onNextChannel();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUSBDeviceConnected(USBDeviceAccessory manager){
        PTTController.getInstance().writeLog("PRT", "PTTController,onUSBDeviceConnected,accessory" + manager);
        try {
            if (_pttClientDelegate != null){
                _pttClientDelegate.OnUSBDeviceStatusChanged(manager.getUSBDeviceStatus());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUSBDeviceDisconnected(USBDeviceAccessory manager){
        PTTController.getInstance().writeLog("PRT", "PTTController,onUSBDeviceDisconnected,accessory" + manager);
        try {
            if (_pttClientDelegate != null){
                _pttClientDelegate.OnUSBDeviceStatusChanged(manager.getUSBDeviceStatus());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUSBDeviceSOS(USBDeviceAccessory manager){
        PTTController.getInstance().writeLog("PRT", "PTTController,onUSBDeviceSOS,accessory" + manager);
        try {
            if (_pttClientDelegate != null){
                _pttClientDelegate.onSOS();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private int getLicenseVaild() {
        boolean res = false;
        String packageName = context.getPackageName().toLowerCase();
        String[] temp = _licenseKey.split("-");
        if (temp.length >= 2) {
            String hash = Util.md5(temp[0] + "-" + packageName + "-LICENSE_SALT_PLACEHOLDER");
            if (hash.toUpperCase().equals(temp[1])) {
                res = true;
            }
        }
        return res ? (packageName.equals("com.lorletra.proptt") ? 2 : 1)
                : 0;
    }

    private Pair<byte[], Integer> encrypt(boolean bCDR, String token, byte[] dummy, byte[] data, int pos, int lenight) {
        int downby = 0;
        if (bCDR == true && dummy.length > 0) {
            if (_cryptoType != null && _cryptoType.equals("A")) {
                int oriLen = data.length;
                try {
                    data = EncDec.encrypt(token, dummy, data, 0, data.length);
                    if (data.length != oriLen) downby = data.length - oriLen;
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                    downby = 0;
                }
            } else {
                try {
                    int oriLen = data.length;
                    data = aria.encypt(dummy, data, 0, data.length);
                    if (data.length != oriLen) downby = data.length - oriLen;
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                    downby = 0;
                }
            }
        }
        return new Pair<>(data, downby);
    }

    private byte[] decrypt(boolean bCDR, String token, byte[] dummy, byte[] data) {
        if (bCDR == true && dummy.length > 0) {
            if (_cryptoType != null && _cryptoType.equals("A")) {
                try {
                    data = EncDec.decrypt(token, dummy, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                }
            } else {
                try {
                    data = aria.decrypt(dummy, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                }
            }
        }
        return data;
    }

    private byte[] decrypt(boolean bCDR, String token, byte[] dummy, byte[] data, int pos, int lenight) {
        if (bCDR == true && dummy.length > 0) {
            if (_cryptoType != null && _cryptoType.equals("A")) {
                try {
                    data = EncDec.decrypt(token, dummy, data, pos, data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                }
            } else {
                try {
                    data = aria.decrypt(dummy, data, pos, data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                }
            }
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private byte[] convertStringToHex(String str){
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i/2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    private void handleUnlock(int channelID, int talkGroupID, String userID) {
        CorePTTChannel channel = _channelInstances.get(channelID);
        if (talkGroupID == 0) {
            if (channel != null && channel.getNormalLockStatus() != 0) {
                if (userID.equals(_myID)) {
                    _lockedByMeChannels.remove(channelID * 10);
                    _mediaController.stopAudioCapturer();
                    if(!isVideoSharePreview) {
                        if (videoShareManager == null) {
                            _mediaController.stopVideoCapturer(false);
                        }
                    }
                    _mediaController.stopAudioPlayer(channelID, talkGroupID);
                } else {
                    _lockedByOthersChannels.remove(channelID * 10);
                    _mediaController.stopAudioPlayer(channelID, talkGroupID);
                    _mediaController.stopVideoPlayer(channelID, talkGroupID);
                }

                _accessoryController.unlockChannel();
                channel.setNormalLockStatus(0);
                channel.setLockType(0);
            }
        } else {
            if (channel != null && channel.getMasterLockStatus() != 0) {
                if (userID.equals(_myID)) {
                    _lockedByMeChannels.remove(channelID * 10 + talkGroupID);
                    _mediaController.stopAudioCapturer();
                    if(!isVideoSharePreview) {
                        if (videoShareManager == null) {
                            _mediaController.stopVideoCapturer(false);
                        }
                    }
                    _mediaController.stopAudioPlayer(channelID, talkGroupID);
                } else {
                    _lockedByOthersChannels.remove(channelID * 10 + talkGroupID);
                    _mediaController.stopAudioPlayer(channelID, talkGroupID);
                    _mediaController.stopVideoPlayer(channelID, talkGroupID);
                }

                _accessoryController.unlockChannel();
                channel.setMasterLockStatus(0);
                channel.setLockType1(0);
            }
        }
    }

    private static JSONObject mergeJSONObjects(JSONObject json1, JSONObject json2) {
        JSONObject mergedJSON = new JSONObject();
        try {
            Iterator<String> json1Keys = json1.keys();
            Iterator<String> json2Keys = json2.keys();
            while (json1Keys.hasNext()) {
                String key = json1Keys.next();
                mergedJSON.put(key, json1.get(key));
            }
            while (json2Keys.hasNext()) {
                String key = json2Keys.next();
                mergedJSON.put(key, json2.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mergedJSON;
    }

    private static Object getKeyFromValue(Map hm, Object value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private VideoConfig availableVideoConfig(int option){
        VideoConfig videoConfig = new VideoConfig();

        videoConfig.setEnabled(_mediaController.isUseByteBitrateForVideoShare());

        // If the camera does not support the preferred resolution, the replaced resolution is used.
        switch (option) {
            case 0:{
                if(replacedWidthForHighest > 0 && replacedHeightForHighest > 0){
                    videoConfig.setWidth(replacedWidthForHighest);
                    videoConfig.setHeight(replacedHeightForHighest);
                } else {
                    if(isAvailableCamera(1280, 720)) {
                        replacedWidthForHighest = 1280;
                        replacedHeightForHighest = 720;
                        videoConfig.setWidth(1280);
                        videoConfig.setHeight(720);
                    } else {
                        replacedWidthForHighest = replacedWidth;
                        replacedHeightForHighest = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(17);
                videoConfig.setBps(2048);
                videoConfig.setKeyFrameRate(2);
                break;
            }
            case 1:{
                if(replacedWidthForHigh > 0 && replacedHeightForHigh > 0){
                    videoConfig.setWidth(replacedWidthForHigh);
                    videoConfig.setHeight(replacedHeightForHigh);
                } else {
                    if(isAvailableCamera(1280, 720)) {
                        replacedWidthForHigh = 1280;
                        replacedHeightForHigh = 720;
                        videoConfig.setWidth(1280);
                        videoConfig.setHeight(720);
                    } else {
                        replacedWidthForHigh = replacedWidth;
                        replacedHeightForHigh = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(15);
                videoConfig.setBps(1024);
                videoConfig.setKeyFrameRate(3);
                break;
            }
            case 2:{
                if(replacedWidthForMedium > 0 && replacedHeightForMedium > 0){
                    videoConfig.setWidth(replacedWidthForMedium);
                    videoConfig.setHeight(replacedHeightForMedium);
                } else {
                    if(isAvailableCamera(1280, 720)) {
                        replacedWidthForMedium = 1280;
                        replacedHeightForMedium = 720;
                        videoConfig.setWidth(1280);
                        videoConfig.setHeight(720);
                    } else {
                        replacedWidthForMedium = replacedWidth;
                        replacedHeightForMedium = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(10);
                videoConfig.setBps(512);
                videoConfig.setKeyFrameRate(4);
                break;
            }
            case 3:{
                if(replacedWidthForLow > 0 && replacedHeightForLow > 0){
                    videoConfig.setWidth(replacedWidthForLow);
                    videoConfig.setHeight(replacedHeightForLow);
                } else {
                    if(isAvailableCamera(640, 480)) {
                        replacedWidthForLow = 640;
                        replacedHeightForLow = 480;
                        videoConfig.setWidth(640);
                        videoConfig.setHeight(480);
                    } else {
                        replacedWidthForLow = replacedWidth;
                        replacedHeightForLow = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(7);
                videoConfig.setBps(256);
                videoConfig.setKeyFrameRate(5);
                break;
            }
            case 5:{
                if(replacedWidthForFullHD > 0 && replacedHeightForFullHD > 0){
                    videoConfig.setWidth(replacedWidthForFullHD);
                    videoConfig.setHeight(replacedHeightForFullHD);
                } else {
                    if(isAvailableCamera(1920, 1080)) {
                        replacedWidthForFullHD = 1920;
                        replacedHeightForFullHD = 1080;
                        videoConfig.setWidth(1920);
                        videoConfig.setHeight(1080);
                    } else {
                        replacedWidthForFullHD = replacedWidth;
                        replacedHeightForFullHD = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(17);
                videoConfig.setBps(2048);
                videoConfig.setKeyFrameRate(2);
                break;
            }
            case 4:{
                videoConfig = null;
                break;
            }
            default:{
                break;
            }
        }

        return videoConfig;
    }

    String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt( rnd.nextInt(62) ) );
        return sb.toString();
    }

    public void enableLogging(boolean enableLogging) {
        this._bNetLogging = enableLogging;
    }

    public void writeLog(String prefix, String msg){
        if (_bNetLogging || prefix.equals("SYS")) {
            if (_pttClientDelegate != null) {
                try {
                    _pttClientDelegate.onLogingMessage(prefix, msg);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    public void sendLocationToServer(){
        JSONObject json = new JSONObject();
        try {
            synchronized (latencySync) {
                lastSentHeartbitTime = System.currentTimeMillis() - _startHeartbitTime;
                json.put("HeartbitTime", lastSentHeartbitTime);
            }
        } catch (Exception e){e.printStackTrace();}

        if(_requiredLocation && _useLocation) {
            if (externalLocationManager != null) {
                try {
                    json.put("LocationType", externalLocationManager.getLMType());
                    json.put("LocationValue", externalLocationManager.getLMValue());
                } catch (Exception e) {e.printStackTrace();}
            }
            boolean locFine = Permission.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION");
            boolean locCoarse = Permission.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
            boolean isLocationGranted = locFine && locCoarse;
            if (isLocationGranted) {
                if (!_locationManager.isConnected()) {
                    _locationManager.start(_locationSensitivity);
                }

                final Location pos = _locationManager.getLocation();
                String latString = null, longString = null;

                // type 30 carries "latitude:longitude" in its value
                if (externalLocationManager != null && externalLocationManager.getLMType() == 30
                        && !externalLocationManager.getLMValue().isEmpty()
                        && externalLocationManager.getLMValue().split(":").length > 1) {
                    String[] locs = externalLocationManager.getLMValue().split(":");
                    latString = locs[0];
                    longString = locs[1];
                } else if (externalLocationManager != null && externalLocationManager.getLMType() >= 100
                        && !externalLocationManager.getLMLatitude().isEmpty() && !externalLocationManager.getLMLongitude().isEmpty()) {
                    latString = externalLocationManager.getLMLatitude();
                    longString = externalLocationManager.getLMLongitude();
                } else if (pos != null) {
                    latString = String.valueOf(pos.getLatitude());
                    longString = String.valueOf(pos.getLongitude());
                }
                try {
                    if (latString != null && longString != null) {
                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportLocation()) {
                            String loc = latString + "|" + longString;
                            byte[] srcBytes = loc.getBytes();

                            byte[] encryptByts = externalCryptManager.encryptOther(ICryptManager.CryptoType.LOCATION, srcBytes, 0, srcBytes.length);
                            if (encryptByts != null) {
                                json.put("EncryptedLocation", Base64.encodeToString(encryptByts, Base64.NO_WRAP));
                                json.put("PadCount", encryptByts.length - srcBytes.length);
                            }
                        } else {
                            json.put("Latitude", latString);
                            json.put("Longitude", longString);
                        }
                    }
                    _networkController.requestCommandByTCP((byte) -111, json);
                    _networkController.requestCommandByUDPAudio((byte) -111, null);
                } catch (Exception e) {e.printStackTrace();}
            } else {
                try {
                    _networkController.requestCommandByTCP((byte) -111, json);
                    _networkController.requestCommandByUDPAudio((byte) -111, null);
                } catch ( Exception e) {e.printStackTrace();}

                if (_pttClientDelegate != null) {
                    if (! Permission.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                        try {
                            _pttClientDelegate.onError(30000, Permission.getErrorMessage("android.permission.ACCESS_FINE_LOCATION"));
                        } catch (Exception e) {
                        }
                    }
                    if (! Permission.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
                        try {
                            _pttClientDelegate.onError(30000, Permission.getErrorMessage("android.permission.ACCESS_COARSE_LOCATION"));
                        } catch (Exception e) {
                        }

                    }
                }
            }
        } else {
            _networkController.requestCommandByTCP((byte) -111, json);
            _networkController.requestCommandByUDPAudio((byte) -111, null);
        }
    }

    public Location getMyLocation(){
        if(_useLocation) {
            boolean locFine = Permission.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION");
            boolean locCoarse = Permission.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
            boolean isLocationGranted = locFine && locCoarse;
            if (isLocationGranted) {
                return _locationManager.getMyLocation();
            }
        }

        return null;
    }

    public void onMyLocationChanged(Location myLocation){
        if(_pttClientDelegate != null){
            try {
                _pttClientDelegate.onMyLocationChanged(myLocation);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

	public String getPasswordToken() {
		return _passwordToken;
	}

	public String getSessionKey() {
		return _sessionKey;
	}

	private class mPhoneStateListener extends PhoneStateListener {
		
		public void onCallStateChanged(int state, String incomingNumber) {
			DLog.log(getClass().getSimpleName(), "onCallStateChanged state=" + state + " incomingNumber=" + incomingNumber);
			
			switch(state){
	        // When a call ends, playback restarts for every channel still locked by another
	        // talker. Entries whose channel key no longer has an instance are skipped.
	        case TelephonyManager.CALL_STATE_IDLE:
	        	DLog.log(getClass().getSimpleName(), "onCallStateChanged state=" + state + " _lockedByOthersChannels : " + _lockedByOthersChannels);
	        	Iterator<Integer> iterl = _lockedByOthersChannels.iterator();
	        	while(iterl.hasNext())
	        	{
	        		// Each entry packs a channel key and a lock kind as key*10+kind, so 57 means
	        		// channel 5, kind 7; kind must stay a single digit for this split to hold.
	        		int idx = iterl.next();
					
					SparseArray<CorePTTChannel> channelInstances  = PTTController.this._channelInstances;
					CorePTTChannel cpc = channelInstances.get(idx/10) ;
					
					DLog.log(getClass().getSimpleName(), "onCallStateChanged channel=" + cpc);
					if(cpc != null){
						int locked_kind = idx%10;
						DLog.log(getClass().getSimpleName(), "onCallStateChanged lockIndex=" + locked_kind);
						// Kind 0 resumes playback with the normal peer-lock profile; every other
						// kind uses the master profile.
						if(locked_kind==0){
							int mixedMediaProfile = cpc.getPeerLockMediaProfileForNormal() ;
							
							// The top nibble of the 16-bit field carries the video codec; zero
							// means the peer sends audio only. For example 0x2003 has video bits
							// 0x2000 and starts both players.
							int video_media_profile  = mixedMediaProfile & 0xf000;
							
							//대화자의 video 코덱이 지정됨
							if(video_media_profile>0){
								PTTController.this._mediaController.startAudioPlayer(idx/10, locked_kind, mixedMediaProfile);
								PTTController.this._mediaController.startVideoPlayer(idx/10, locked_kind, mixedMediaProfile, null, cpc.isForeground());
							}
							else{//vedio코덱 없이 audio만 
								PTTController.this._mediaController.startAudioPlayer(idx/10, locked_kind, mixedMediaProfile);
								
							}
						}
						else{
							int mixedMediaProfile = cpc.getPeerLockMediaProfileForMaster();
							int video_media_profile  = mixedMediaProfile & 0xf000;
							
							//대화자의 video 코덱이 지정됨
							if(video_media_profile>0){
								PTTController.this._mediaController.startAudioPlayer(idx/10, locked_kind, mixedMediaProfile);
								PTTController.this._mediaController.startVideoPlayer(idx/10, locked_kind, mixedMediaProfile, null, cpc.isForeground());
							}
							else{//vedio코덱 없이 audio만 
								PTTController.this._mediaController.startAudioPlayer(idx/10, locked_kind, mixedMediaProfile);
								
							}
						}
					}
				}
				break;
				
	        // When a call rings, sending is stopped first so the mic and camera are released, then
	        // every incoming player is stopped, and then video sharing is torn down.
	        case TelephonyManager.CALL_STATE_RINGING:
		        
		        //step1 : send-media 중지
	        	PTTController.this._mediaController.stopAudioCapturer();
	        	PTTController.this._mediaController.stopVideoCapturer(false);

		        //step2 : receive-media 중지
		        
	        	Iterator<Integer> iter = _lockedByOthersChannels.iterator();
	        	while(iter.hasNext())
	        	{
	        		int idx = iter.next();
        			PTTController.this._mediaController.stopAudioPlayer(idx/10,idx%10);
					PTTController.this._mediaController.stopVideoPlayer(idx/10,idx%10);
	        	}
	        	//비디오 공유도 중지해준다.
				for(int i=0; i<_videoShareChannelInstances.size(); i++)
				{
					CoreVideoChannel vcc = _videoShareChannelInstances.valueAt(i);
					if(vcc != null)
					{
						// 공유 상태 1 : 공유중
						if(vcc.getShareState() == 1)
						{
							// Rooms are keys and shared video channel IDs are values, so the
							// search runs over values. Every room sharing this video channel is
							// unshared, not just the first one found.
							for(int j=0; j<_sharedVideoChannelIDs.size(); j++)
							{
								// This compares boxed Integers with ==, which checks identity, not
								// value.
								if(_sharedVideoChannelIDs.valueAt(j) == vcc.getChannelID())
								{
									int roomIDx = _sharedVideoChannelIDs.keyAt(j);
									
									CorePTTChannel cpc = _channelInstances.get(roomIDx);
									if(cpc != null)
									{
										cpc.unshareVideo(vcc.getChannelID());
									}
								}
							}
						}
						
						// The stream is stopped for every video channel, whether or not it was
						// sharing.
						vcc.stopStream();
					}
				}
				
	        	break;
             	
		        
	        }
		}
	}

	public long getLatency() {

		// latencySync must be set before this is called, because synchronizing on null throws.
		synchronized (latencySync) {
			if (lastSentHeartbitTime > 0 && lastLatency > 0) {

				// This is the time since the last heartbeat was sent, measured against the same
				// start time. It is reported only when it already exceeds the last measured round
				// trip, so a reply that is long overdue raises the figure. For example, sent at
				// 1000, now 1600 and last latency 200 gives 600.
				long l =  (System.currentTimeMillis() - _startHeartbitTime) - lastSentHeartbitTime;
				
				if (l > lastLatency) return l;

				return lastLatency;
			}
			// -1 means no heartbeat has been sent and answered yet.
			return -1;
		}

	}

	// 비디오 방향정보
	public void setVideoOrientation(int orientation) {
		this._orientation = orientation;
	}

	public int getVideoOrientation() {
		return this._orientation;
	}

	// 카메라 프리뷰 해상도 지원 여부 확인
	public boolean isAvailableCamera(int width, int height) {
		String videoCaptureCamera = _mediaController.getCurrentVideoCameraName();

		// Any camera name other than the two known ones falls back to id 0.
		int cameraid = 0;
		if (videoCaptureCamera.equals("CAMERA_FACING_BACK")) {
			cameraid = 0;
		} else if (videoCaptureCamera.equals("CAMERA_FACING_FRONT")) {
			cameraid = 1;
		}

		HashSet<Camera.Size> msize = new HashSet<Camera.Size>();

		Camera.CameraInfo info = new Camera.CameraInfo();
		
		try{
			Camera.getCameraInfo(cameraid, info);
		}catch(Exception e){
			// If the first id fails, the other one is tried. If both fail, info keeps its defaults
			// and still goes through the facing checks below.
			cameraid = cameraid==1?0:1;
			try{
				Camera.getCameraInfo(cameraid, info);
			}catch(Exception e2){		
			}
		}
		
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Camera camera = Camera.open(cameraid);
			List<Camera.Size> tempSize = camera.getParameters()
					.getSupportedPreviewSizes();

			Collections.sort(tempSize, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size lhs, Camera.Size rhs) {
					// Sizes are ordered by pixel area, with width breaking ties. The sorted order
					// is lost once the sizes are copied into the HashSet.
					if ((lhs.width * lhs.height - rhs.width * rhs.height) == 0)
						return lhs.width - rhs.width;
					else
						return lhs.width * lhs.height - rhs.width * rhs.height;
				}

			});

			for (Camera.Size size : tempSize) {
				msize.add(size);
			}

			camera.release();
		} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			Camera camera = Camera.open(cameraid);
			List<Camera.Size> tempSize = camera.getParameters()
					.getSupportedPreviewSizes();

			Collections.sort(tempSize, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size lhs, Camera.Size rhs) {
					if ((lhs.width * lhs.height - rhs.width * rhs.height) == 0)
						return lhs.width - rhs.width;
					else
						return lhs.width * lhs.height - rhs.width * rhs.height;
				}

			});

			for (Camera.Size size : tempSize) {
				msize.add(size);
			}

			camera.release();
		}

		ArrayList<Camera.Size> mcheckConfig = new ArrayList<Camera.Size>();

		Iterator<Camera.Size> iter = msize.iterator();

		boolean availableWidth = false;
		while (iter.hasNext()) {
			Camera.Size tmp = iter.next();

			mcheckConfig.add(tmp);
			if (tmp.width == width && tmp.height == height) {
				availableWidth = true;
				break;
			}
			else if(tmp.width > this.replacedWidth && tmp.height > this.replacedHeight) {
				this.replacedWidth = tmp.width;
				this.replacedHeight = tmp.height;
				
				if(this.replacedWidth > width && this.replacedHeight > height) {
					break;
				}
			}
		}

		// This is true only for an exact width and height match.
		return availableWidth;
		
	}

	public void connectUSBDevice(final String usbDeviceName){
		
		this._accessoryController.connectUSBDevice(usbDeviceName);
		
	}

	public void disconnectUSBDevice(){
		
		this._accessoryController.disconnectUSBDevice();
		
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//NetworkController.NetworkControllerDelegate
	
	public int setActive(boolean isActive){ return 0; } 

	@Override
	public void onUDPMediaSessionDisConnected(String groupID, TCPClient client) {
	}

	////////////////////////////////////////////////////////////////
	
	public int startTestVox(){ return 0; } 

	public int stopTestVox(){ return 0; } 

	@Override
	public void onUSBDeviceLocked(USBDeviceAccessory device) {

	}

	@Override
	public void onUSBDeviceUnLocked(USBDeviceAccessory device) {

	}

	public static long unsigned32(int n){
		// The int is widened and masked to keep only the low 32 bits, so -1 becomes 4294967295.
		return n & 0xFFFFFFFFL;
	}

	public int unshareFile(int channelID, int fileID){return 0;}

	public int getVideoShareDescriptionPreset(int channelID){ 
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ChannelID", channelID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This returns the session ID chosen by the network controller for this request. The
		// request is still sent if building the JSON fails, just without a ChannelID.
		int sessionID = _networkController.requestCommandByTCP((byte) -78, jsonObj);
		
		return sessionID; 
	}
}
