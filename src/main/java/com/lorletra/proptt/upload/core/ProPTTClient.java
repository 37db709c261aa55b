/*
 * Wraps the SDK's PTTClient as a process-wide singleton that builds and sends the login request
 * for a push-to-talk server. Callers get the instance through getInstance and then call one of the
 * connect overloads. The URI-based overload resolves the host and port from the provisioning
 * constants and hands off to the explicit overload, which stores every argument so retryConnect
 * can replay them. Before delegating to the superclass, connect gathers optional device
 * identifiers according to repository flags and joins them with any pending session key into one
 * comma-separated second authentication key. The instance also keeps speaker, exit and timeout
 * flags that other components read and set.
 */
package com.lorletra.proptt.upload.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.events.PTTClientEvent;

import java.util.Locale;

public class ProPTTClient extends PTTClient {
    /**
     * Created lazily by getInstance, so the context passed on that first call is the one kept for
     * the life of the process.
     */
    private static ProPTTClient instance = null;
    private Context context;
    private TelephonyManager telephonyManager;

    public static final String licenseKey = "YOUR_LICENSE_KEY";

    private boolean isConnected = false;
    private boolean isExitingApp = false;

    private String serverIP;
    private int serverPort;
    private String userID;
    private String sha512Password;
    private String plainPassword;
    private int lastNotificationID;
    private int lastOTACustomID;
    private int lastDeviceCustomID;
    private String pushToken;
    private PTTClientEvent event;
    private String sessionKeyByUser;
    private String sessionKeyBySystem;
    private boolean isTimeouted = false;
    /**
     * Only exposed through getSequenceMap; nothing in this class reads or writes its entries.
     */
    private SparseArray<java.util.Map> sequenceMap = new SparseArray<java.util.Map>();
    private boolean isSpeakerOn = true;
    /**
     * Snapshot of isSpeakerOn taken by saveSpeakerStatusAtLockStarted, so the earlier speaker
     * state can be read back later through isSpeakerOnAtLockStarted.
     */
    private boolean isSpeakerOnAtLockStarted = true;

    private OnTOTProcessEvent totEvent;

    private ProPTTClient(Context context) {
        super(context);
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The constructor is private and reached only from getInstance, so license initialization
        // runs once per process.
        iniailize(licenseKey);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static ProPTTClient getInstance(Context context) {
        if (instance == null)
            instance = new ProPTTClient(context);

        return instance;
    }

    public int connect(boolean useSSL, String userID, String sha512Password, String plainPassword, int lastNotificationID, int lastOTACustomID, int lastDeviceCustomID, String pushToken, PTTClientEvent event) {
        try {
            // If the package lookup fails, only the stack trace is printed and the connect goes
            // ahead without setting the version.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            setAppVersion(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String provisionServerUri = useSSL ? ProPTTConst.SSL_PROVISION_SERVER_URI : ProPTTConst.DEFAULT_PROVISION_SERVER_URI;

        Uri uri = Uri.parse(provisionServerUri);
        return connect(useSSL ? uri.getHost() : "http://" + uri.getHost(), uri.getPort(), userID, sha512Password, plainPassword, lastNotificationID, lastOTACustomID, lastDeviceCustomID, pushToken, event);
    }

    public int connect(String serverIP, int serverPort, String userID, String sha512Password, String plainPassword, int lastNotificationID, int lastOTACustomID, int lastDeviceCustomID, String pushToken, PTTClientEvent event) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            setAppVersion(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Every argument is stored so retryConnect can repeat the same call later.
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.userID = userID;
        this.sha512Password = sha512Password;
        this.plainPassword = plainPassword;
        this.lastNotificationID = lastNotificationID;
        this.lastOTACustomID = lastOTACustomID;
        this.lastDeviceCustomID = lastDeviceCustomID;
        this.pushToken = pushToken;
        this.event = event;

        // SSL is decided by the port alone: 8080 means SSL, and any other port, 8088 included,
        // means plain. This choice also decides whether the plain password is sent.
        boolean useSsl = serverPort == ProPTTConst.DEFAULT_PROVISION_SERVER_SSLPORT;

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        @SuppressLint("MissingPermission") String imei = "";
        // Each identifier is collected only when its repository flag is on. A missing
        // READ_PHONE_STATE permission or any exception leaves it empty instead of failing the
        // connect.
        if (PTTRepository.getInstance(context).isUseIMEI()) {
            try {
                imei = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ? tel.getDeviceId() : "";
            } catch (Exception e) {
                imei = "";
            }
        }

        @SuppressLint("HardwareIds") String phoneNumber = "";
        if (PTTRepository.getInstance(context).isUsePhoneNumber()) {
            try {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // From API 33, numbers come from every active subscription. Each non-null
                    // number is parsed against the default locale's country, formatted in national
                    // form and appended after a comma, so a dual-SIM device can yield two numbers.
                    // A number that fails to parse is skipped.
                    if (Build.VERSION.SDK_INT >= 33) {
                        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                        for (SubscriptionInfo subscriptionInfo : subscriptionManager.getActiveSubscriptionInfoList()) {
                            String tmpPhoneNumber = subscriptionManager.getPhoneNumber(subscriptionInfo.getSubscriptionId());
                            if (tmpPhoneNumber == null)
                                continue;

                            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                            Phonenumber.PhoneNumber numberProto = null;
                            try {
                                numberProto = phoneNumberUtil.parse(tmpPhoneNumber, Locale.getDefault().getCountry());
                                String formattedPhoneNumber = phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                                if (!formattedPhoneNumber.isEmpty()) {
                                    if (!phoneNumber.isEmpty())
                                        phoneNumber += ",";

                                    phoneNumber += formattedPhoneNumber;
                                }
                            } catch (NumberParseException e) {
                                e.getStackTrace();
                            }
                        }
                    } else {
                        // Below API 33 only the line-1 number is used. If parsing fails the raw
                        // string is kept, and a null number becomes empty.
                        phoneNumber = tel.getLine1Number();
                        if (phoneNumber != null) {
                            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                            Phonenumber.PhoneNumber numberProto = null;
                            try {
                                numberProto = phoneNumberUtil.parse(phoneNumber, Locale.getDefault().getCountry());
                                phoneNumber = phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                            } catch (NumberParseException e) {
                                e.getStackTrace();
                            }
                        } else {
                            phoneNumber = "";
                        }
                    }

                    // Dashes from national formatting are removed, so 555-0100 becomes 5550100;
                    // commas between several numbers remain.
                    if (phoneNumber.contains("-"))
                        phoneNumber = phoneNumber.replace("-", "");
                }
            } catch (Exception e) {
                phoneNumber = "";
            }
        }

        String ssaid = "";
        if (PTTRepository.getInstance(context).isUseSSAID()) {
            ssaid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // The user's session key is used only once; the system one is kept for later reconnects
        String secondAuthKey = "";
        if (sessionKeyByUser != null && !sessionKeyByUser.isEmpty()) {
            secondAuthKey = sessionKeyByUser;
            // Clearing the user key means a later connect or retryConnect falls back to whatever
            // system key is set by then.
            sessionKeyByUser = "";
        } else if (sessionKeyBySystem != null && !sessionKeyBySystem.isEmpty()) {
            secondAuthKey = sessionKeyBySystem;
        }

        // The key is built in a fixed order: session key, IMEI, phone number(s), SSAID. A comma is
        // added only when something already precedes. For example, session key abc with SSAID xyz
        // and no IMEI or number gives abc,xyz.
        if (imei != null && !imei.trim().equals("")) {
            if (!secondAuthKey.trim().equals(""))
                secondAuthKey += ",";

            secondAuthKey += imei;
        }

        if (!phoneNumber.trim().equals("")) {
            if (!secondAuthKey.trim().equals(""))
                secondAuthKey += ",";

            secondAuthKey += phoneNumber;
        }

        if (!ssaid.trim().equals("")) {
            if (!secondAuthKey.trim().equals(""))
                secondAuthKey += ",";

            secondAuthKey += ssaid;
        }

        // Only the length is logged, not the key itself.
        DLog.log("ProPTTClient", "secondAuthKey length : " + secondAuthKey.length());

        // The root CA certificate is set again before every connect call to the superclass.
        super.setRootCACertificate(PTTRepository.ROOT_CERTIFICATE);
        // The plain password is sent only when the port selected SSL; otherwise an empty string is
        // passed instead.
        return super.connect(serverIP, serverPort, useSsl, userID, sha512Password, useSsl ? plainPassword : "", secondAuthKey, lastNotificationID, lastOTACustomID, lastDeviceCustomID, pushToken, event);
    }

    /**
     * Replays the last explicit connect with the stored arguments, rebuilding the second
     * authentication key, so it consumes any user session key set since. Before any connect, the
     * stored fields are still null and zero.
     */
    public int retryConnect() {
        return connect(serverIP, serverPort, userID, sha512Password, plainPassword, lastNotificationID, lastOTACustomID, lastDeviceCustomID, pushToken, event);
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * The flag changes only through this setter; nothing in this class derives it from the result
     * of connect.
     */
    public void setConnected(boolean connected) {
        isConnected = connected;
    }


    /**
     * Returns -1 without changing anything while a Bluetooth headset is on, while READ_PHONE_STATE
     * is not granted, or while the call state is not idle. Only when every check passes is
     * isSpeakerOn updated and the request forwarded, so the flag tracks the last accepted request.
     */
    @SuppressLint("MissingPermission")
    @Override
    public int setSpeakerPhone(boolean enable) {
        if (PTTRepository.getInstance(context).isBluetoothHeadsetOn()) {
            return -1;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return -1;
            }
        }

        DLog.log("ProPTTClient", "setSpeakerPhone telephonyManager.getCallState() : " + telephonyManager.getCallState());
        if ((Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                || (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE))
        {
            return -1;
        }

        isSpeakerOn = enable;

        return super.setSpeakerPhone(enable);
    }

    public boolean isSpeakerOn() {
        return this.isSpeakerOn;
    }


    /**
     * Setting a user key clears the system key. The next connect therefore uses the user key, and
     * later ones send no session key until setSessionKeyBySystem is called again.
     */
    public void setSessionKeyByUser(String sessionKey) {
        this.sessionKeyByUser = sessionKey;
        this.sessionKeyBySystem = "";
    }

    public void setSessionKeyBySystem(String sessionKey) {
        this.sessionKeyBySystem = sessionKey;
    }

    /**
     * Marks the app as exiting and persists a forced-exit flag before disconnecting, then
     * uninitializes the SDK. exitService does the same steps but leaves the SDK initialized.
     */
    public void exit() {
        isExitingApp = true;
        PTTPreferences.getInstance(context).setForceAppExit(true);
        disconnect(false);
        uninitialize();
    }

    public void exitService() {
        isExitingApp = true;
        PTTPreferences.getInstance(context).setForceAppExit(true);
        disconnect(false);
    }

    public boolean isExitingApp() {
        return isExitingApp;
    }

    public SparseArray<java.util.Map> getSequenceMap() {
        return sequenceMap;
    }

    public boolean isTimeouted() {
        return isTimeouted;
    }

    public void setIsTimeouted(boolean isTimeouted) {
        this.isTimeouted = isTimeouted;
    }

    public void setExitingApp(boolean isExitingApp) {
        this.isExitingApp = isExitingApp;
    }

    public OnTOTProcessEvent getTotEvent() {
        return totEvent;
    }

    public void setTotEvent(OnTOTProcessEvent totEvent) {
        this.totEvent = totEvent;
    }

    public void saveSpeakerStatusAtLockStarted() {
        this.isSpeakerOnAtLockStarted = this.isSpeakerOn;
    }

    public boolean isSpeakerOnAtLockStarted() {
        return isSpeakerOnAtLockStarted;
    }

    /**
     * Progress callback taking an order and a total; this class only stores it for others to
     * fetch.
     */
    public interface OnTOTProcessEvent {
        void onProcess(int order, int total);
    }
}
