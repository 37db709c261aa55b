/*
 * Serves as the base for the app's screens. onCreate fills static singletons (repository, client,
 * preferences, databases, logging) that subclasses and the static key helpers read, so an instance
 * must be created before those helpers run. Key events go through two stages. onKeyDown mostly
 * consumes keys and only starts press-and-hold transmission. onKeyUp does the action: channel
 * unlock, SOS, channel-change intents to PTTService, recording, pictures, video share or the
 * volume popup. The class also provides alert dialogs, INI import, process network binding, record
 * cleanup and an APK upgrade download, and the listener methods at the end are empty defaults for
 * subclasses to override.
 */
package com.lorletra.proptt.upload.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.PTTSound;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.core.ProPTTExtClient;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.INIRepository;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.ProvisionTokenRepository;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.db.UserDB;
import com.lorletra.proptt.upload.listener.OnPTTServiceEvent;
import com.lorletra.proptt.upload.listener.OnUploadServiceEvent;
import com.lorletra.proptt.upload.media.AudioRecordManager;
import com.lorletra.proptt.upload.media.UVCCapturer;
import com.lorletra.proptt.upload.media.VideoPictureManager;
import com.lorletra.proptt.upload.media.VideoRecordManager;
import com.lorletra.proptt.upload.media.VideoShareManager;
import com.lorletra.proptt.upload.uamp.MusicService;
import com.lorletra.proptt.upload.utils.ActivityManager;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.utils.DLog;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import javax.net.ssl.SSLContext;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.lorletra.proptt.upload.data.DateFormat;
import com.lorletra.proptt.upload.service.KioskService;
import com.lorletra.proptt.upload.service.PTTService;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import androidx.core.app.ActivityCompat;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import com.lorletra.proptt.upload.core.ProPTTConst;
import android.provider.Settings;
import java.util.Map;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.Window;
import android.widget.LinearLayout;
import androidx.core.content.FileProvider;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONObject;
import android.os.AsyncTask;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

/**
 * The class is abstract, so only subclasses are ever started. It implements both service listener
 * interfaces with empty bodies, so a subclass overrides only the events it actually handles.
 */
public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent {

    /**
     * Permission request codes. onKeyUp passes the literals 1000, 1002 and 1003, and gotoUpgrade
     * passes 1015; these equal the constants here, so a result handler can compare against these
     * names.
     */
    public final static int REQUEST_VIDEO_PERMISSION = 1000;
    public final static int REQUEST_AUDIO_PERMISSION = 1002;
    public final static int REQUEST_PICTURE_PERMISSION = 1003;
    public final static int REQUEST_LOCATION_PERMISSION = 1004;
    public final static int REQUEST_FILE_PERMISSION = 1005;
    public final static int REQUEST_EXTERNAL_STORAGE = 1015;

    /**
     * Results of alreadyUsedKey, which returns the same numbers as literals. 0 means no other
     * function is bound to the key.
     */
    public static final int KEY_AVAILABLE = 0;
    public static final int KEY_ALREADY_USED_PTT = 1;
    public static final int KEY_ALREADY_USED_LAST_PTT_PLAY = 2;
    public static final int KEY_ALREADY_USED_VIDEO_SHARE = 3;
    public static final int KEY_ALREADY_USED_PREVIOUS_CHANNEL = 4;
    public static final int KEY_ALREADY_USED_NEXT_CHANNEL = 5;
    public static final int KEY_ALREADY_USED_SOS = 6;

    /**
     * Permission groups that hasPermissions checks before the video, audio and picture keys act.
     * When any one permission is missing, the whole group is requested again, not just the missing
     * entry.
     */
    public String[] VIDEO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public String[] PICTURE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Taken from the runtime class, so each subclass logs under its own simple name rather than
     * under this base name.
     */
    public final String TAG = this.getClass().getSimpleName();

    /**
     * The single alert-dialog slot shared by every showAlertDialog variant and by
     * showUpgradeDialog. Each of them dismisses what is here before storing its new dialog, so at
     * most one such dialog is tracked at a time.
     */
    public AlertDialog dialog;
    protected androidx.appcompat.app.AlertDialog.Builder dialogBuilder;
    /**
     * Set only by showProgressDialog. The handler below posts its timeout runnables, and
     * dismissProgressDialog removes them before dismissing.
     */
    protected Dialog progressDialog;
    private Handler progressDialogTimeoutHandler = new Handler();

    public final static int REQUEST_PERMISSION = 6000;

    /**
     * These statics are shared by every activity of this class. Each onCreate reassigns them from
     * the getInstance calls, and the static key and network helpers read them without null checks.
     */
    protected static ProPTTClient client;
    protected static ProPTTExtClient extClient;
    protected static PTTPreferences preferences;
    protected static PTTRepository repository = null;
    public static ProvisionTokenRepository provisionTokenRepository = null;
    public static INIRepository iniRepository = null;
    protected static WriteLogging writeLogging;
    protected static SSLContext sslContext = null;

    /**
     * Shared with the description preset dialog. maxPresetSelection caps how many presets one
     * description may hold, the first list feeds the spinner, and the second list holds the
     * presets chosen so far.
     */
    protected static int maxPresetSelection = 1;
    protected static ArrayList<String> arVideoDescriptionPreset = new ArrayList<>();
    protected static ArrayList<String> arSelectedVideoDescriptionPreset = new ArrayList<>();

    protected RecordDB recordDB;
    protected UserDB userDB;

    public static UVCCapturer uvcCapturer;

    protected String serverAddress = null;
    protected String companyLogo = null;
    protected String domain = null;

    /**
     * Set in onRestoreInstanceState and cleared by the first connectToSession after that, so a
     * restored screen skips one automatic play or pause toggle.
     */
    private boolean isRestoredActivity = false;

    protected boolean isError;
    protected boolean isFile = false;

    /**
     * Scratch state for the volume methods. Each call re-reads the foreground channel into
     * channel, and channelName is passed on to setVol for the popup.
     */
    private ProPTTChannel channel;
    private String channelName = null;
    private int y = 0;

    /**
     * Kept for the network callbacks, which bind the process through this manager from a worker
     * thread.
     */
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager.NetworkCallback restoreNetworkCallback;

    protected Handler mHandler = new Handler();
    /**
     * A snapshot of the ringer mode taken in onCreate. The seek bar listener refreshes it after it
     * changes the mode.
     */
    protected int ringerMode;

    protected PTTNotificationManager notificationManager;
    protected static AudioManager audioManager;

    float latitude = (float) 0;
    float longitude = (float) 0;

    public OrientationEventListener mOrientationListener = null;
    public MediaRecorder mediaRecorder;
    public AudioRecordManager mAudioRecorder;
    public VideoRecordManager mVideoRecorder;
    public VideoPictureManager mVideoPictureRecorder;
    public VideoShareManager mVideoSharer;
    /** Folder the recordings are written to (their rows in RecordDB keep the full path). */
    protected String strAppHome;
    /** File and start of the running video or audio recording; the keys let only one run at a time. */
    private static String recordFilePath;
    private static Date recordStartDate;
    public PTTSound sound;

    public FileOutputStream fileOutput;
    /**
     * The gap in milliseconds between the last two isClickable calls.
     */
    public long elapsedTime;

    private boolean isPortrait = false;
    private boolean isLandScape = true;

    /**
     * Set by the upgrade dialog's cancel button. The download loop checks it for each chunk, and
     * onPostExecute uses it to decide between closing the dialog and showing retry.
     */
    protected boolean isCancel = false;

    /**
     * A separate slot for the settings, overlay and preset dialogs. dismissAlertDialog does not
     * touch it, so one of these can be shown alongside an alert dialog.
     */
    protected Dialog mDialog;
    protected PopupWindow mPopupWindow;

    public static final String APP_LOCALE_CHANGED = "APP_LOCALE_CHANGED";
    public static final long MIN_CLICK_INTERVAL = 600;
    /**
     * Time of the last isClickable call in uptime milliseconds. Starting at zero makes the first
     * call after launch pass.
     */
    public long mLastClickTime = 0;

    public ProgressBar upgradeProgressBar;
    public TextView upgradeProgressText;
    public TextView title;
    public TextView retry;
    public TextView cancel;
    public TextView text_volumn;
    public SeekBar volumeSeekBar;

    /**
     * Maximum and current level of the stream last read by a volume method. setVol and
     * createDialogVol size and position the seek bar from them.
     */
    private int nCurrentVolumn;
    private int nMax;

    public View view;

    public Dialog upgradeDialog;
    /**
     * Guards unregisterReceiver in onPause, since onResume registers the receiver only on API 26
     * and later.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Raw INI values copied by setIni. Each one stays null when its key is absent from the file.
     */
    public String nonScreenDevice;
    public String touchableDevice;
    public String useSetupEdit;
    public String useSecureLogin;
    public String useIMEI;
    public String useSSAID;
    public String useMobileOnly;
    public String useGoToVibration;
    public String useMP3mode;
    public String audioBroadcast;
    public String audioKeycode;

    public String video1Broadcast;
    public String video1Keycode;
    public String video2Broadcast;
    public String video2Keycode;

    public String pictureBroadcast;
    public String pictureKeycode;

    public String pttKeycode;
    public String sosKeycode;

    public String autoStart;
    public String autoLogIn;
    public String autoReconnect;
    public String startChannel;

    public String deviceCode;
    public String earphoneMode;
    public String kioskMode;
    public String companyName;

    public String userID;
    public String userPassword;
    public String encryptedUserPassword;
    public String usePhoneNumber;

    /**
     * Permission lists chosen by Android release in getRequiredPermissionList. The API 33 list
     * drops the storage write permission and adds notification posting, and setIni always requests
     * the first list.
     */
    public String[] INTROPERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public String[] INTROPERMISSIONS_R = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public String[] INTROPERMISSIONS_S = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public String[] INTROPERMISSIONS_T = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Created in onCreate or onStart, but only when earphone use with the screen off is enabled
     * and a wired or Bluetooth headset is present.
     */
    private MediaBrowserCompat mMediaBrowser;

    // Dismisses the popup window when a message arrives
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Any message closes the popup. The volume code always posts what 0 four seconds
                // ahead and removes pending 0 messages on each change, so the popup closes four
                // seconds after the last adjustment.
                if (mPopupWindow != null && mPopupWindow.isShowing() && handler != null) {
                    mPopupWindow.dismiss();
                }
            } catch (Exception e) {}
        }
    };

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume and unregistered in onPause, so only a resumed activity
            // reacts to the broadcast. onLocaleChanged then recreates every tracked activity.
            if (intent.getAction().equals(APP_LOCALE_CHANGED)) {
                onLocaleChanged();
            }
        }
    };

    public Handler micHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Bound to the main looper, so a message sent from any thread shows the
            // microphone-in-use toast. The message content is ignored.
            Toast.makeText(getApplicationContext(), R.string.UsingMicMessage, Toast.LENGTH_SHORT).show();
        }
    };

    public String[] getRequiredPermissionList() {
        // Returns the list for the newest matching release, checking from API 33 down. Below API
        // 23 it returns null, because runtime permissions do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // 13
            return INTROPERMISSIONS_T;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // 12
            return INTROPERMISSIONS_S;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // 11
            return INTROPERMISSIONS_R;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // 6
            return INTROPERMISSIONS;
        else
            return null;
    }

    /**
     * Runs when the media browser reaches MusicService. The session token the browser then holds
     * is passed to connectToSession.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                connectToSession(mMediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher intent that arrives while the task already has a root activity would start a
        // second copy. Finishing here keeps the existing task and skips all the setup below.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }
        // Loads the native library before UserDB and RecordDB are opened further down.
        InitializeSQLCipher();

        DLog.log(TAG, "onCreate : " + this);
        ActivityManager.getInstance().addActivity(this);
        // The repository is static, so it is non-null only after an earlier activity has run
        // onCreate. The very first activity therefore skips the locale step.
        if (repository != null) {
            String language = repository.getMine().getLanguage();
            Locale locale = new Locale(language);
            // Two full language tags map to the fixed Chinese locales. Any other value is used as
            // a plain language code; for example, "ko" gives new Locale("ko").
            if (language.equals("zh-Hans-CN")) locale = Locale.CHINA;
            else if (language.equals("zh-Hant-TW")) locale = Locale.TAIWAN;
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            // From API 24 the current configuration is changed in place with setLocale. Older
            // releases get a fresh Configuration whose only field set is the locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration = getResources().getConfiguration();
                configuration.setLocale(locale);
                getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            } else {
                configuration.locale = locale;
                getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            }
        }

        // Each getInstance call receives this activity. The results land in the static fields, so
        // later static helpers see these objects.
        iniRepository = INIRepository.getInstance(this);
        provisionTokenRepository = ProvisionTokenRepository.getInstance(this);
        repository = PTTRepository.getInstance(this);
        client = ProPTTClient.getInstance(this);
        extClient = ProPTTExtClient.getInstance(this);
        preferences = PTTPreferences.getInstance(this);
        userDB = UserDB.getInstance(this);
        recordDB = RecordDB.getInstance(this);
        sound = PTTSound.getInstance(this);
        uvcCapturer = UVCCapturer.getInstance(this);
        writeLogging = WriteLogging.getInstance(this);
        cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        notificationManager = PTTNotificationManager.getInstance(this);
        // The media recorder belongs to the repository, so every activity shares the same
        // instance.
        mediaRecorder = repository.getMediaRecorder();

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();

        serverAddress = iniRepository.getServerAddress();
        companyLogo = iniRepository.getCompanyLogo();
        domain = iniRepository.getDomain();
        // From API 30, recordings go to the app-specific external directory, which needs no
        // storage permission. Earlier releases use the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // 30
            strAppHome = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        else
            strAppHome = Environment.getExternalStorageDirectory().getPath();

        // The browser is only created here. onStart connects it, and the connection callback then
        // leads to connectToSession.
        if (preferences.isUseEarphoneWhenScreenOff() && (repository.isHeadsetPlugged() || repository.isBluetoothHeadsetOn())) {
            try {
                if (mMediaBrowser == null) {
                    mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), mConnectionCallback, null);
                }
            } catch (Exception e) {e.getStackTrace();}
        }
    }

    protected void setInsets(boolean isFinishingCallScreen) {
        // Applies only on API 35 and later, where the content view must pad itself for system
        // bars, cutouts and the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View contentView = findViewById(android.R.id.content);
            contentView.setBackgroundColor(Color.BLACK); // 시스템 영역의 색상을 설정
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
                // Bars and cutout are combined into one set of insets, so the larger of the two is
                // used on each side.
                Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime()); // 소프트웨어 키보드 Insets 가져오기
                // For example, a 48 px navigation bar with a 300 px keyboard open gives a bottom
                // padding of 300.
                int bottomPadding = Math.max(systemBarsInsets.bottom, imeInsets.bottom); // 하단 내비게이션 바와 키보드 중 더 큰 패딩 선택

                // 뷰의 패딩을 조정
                v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, isFinishingCallScreen ? 0 : bottomPadding);

                // Consuming the insets stops them reaching child views, which would otherwise add
                // the padding a second time.
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        try {
            // Registers a controller for the browser's session, so pauseMedia and playMedia can
            // find it through getMediaController.
            MediaControllerCompat mediaControllerCompat = new MediaControllerCompat(this, token);
            MediaControllerCompat.setMediaController(this, mediaControllerCompat);

            DLog.log(TAG, "connectToSession isRestoredActivity : " + isRestoredActivity);
            // After a restore, the flag is cleared and the toggle is skipped once. The next
            // connection toggles again.
            if (isRestoredActivity) {
                isRestoredActivity = false;
                return;
            }
            PlaybackStateCompat playbackStateCompat = MediaControllerCompat.getMediaController(this).getPlaybackState();
            // A missing playback state counts as STATE_NONE, so a session that has never played is
            // started.
            int pbState = playbackStateCompat == null ? PlaybackStateCompat.STATE_NONE : playbackStateCompat.getState();
            // 일시정지, 중지, 초기화 상태일 때 다시 미디어 데이터 재생
            if (PlaybackStateCompat.STATE_PAUSED == pbState || PlaybackStateCompat.STATE_STOPPED == pbState
                    || PlaybackStateCompat.STATE_NONE == pbState) {
                // The repository keeps the state last requested. The command is sent only when
                // that state differs, so repeated connections do not resend play.
                if (repository.getMediaState() != PlaybackStateCompat.STATE_PLAYING) {
                    playMedia();
                    repository.setMediaState(PlaybackStateCompat.STATE_PLAYING);
                }
            } else {
                // 재생, 버퍼링, 연결 중 상태일 때 미디어 일시정지
                if ((PlaybackStateCompat.STATE_PLAYING == pbState
                        || PlaybackStateCompat.STATE_BUFFERING == pbState
                        || PlaybackStateCompat.STATE_CONNECTING == pbState)
                ) {
                    // Buffering and connecting count as playing, so they also lead to a pause.
                    if (repository.getMediaState() != PlaybackStateCompat.STATE_PAUSED) {
                        pauseMedia();
                        repository.setMediaState(PlaybackStateCompat.STATE_PAUSED);
                    }
                }
            }
        } catch (Exception e) {e.getStackTrace();}
    }

    //MediaButton Pause / Resume
    private void pauseMedia() {
        try {
            // The foreground request flag is set before the transport command is sent, so it is
            // already in place when the session receives the pause.
            repository.setMediaButtonRequestWhenAppForeground(true);
            MediaControllerCompat.getMediaController(this).getTransportControls().pause();
        } catch (Exception e) {e.getStackTrace();}
    }

    private void playMedia() {
        try {
            repository.setMediaButtonRequestWhenAppForeground(true);
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
            // Unlike pauseMedia, this path checks for a missing controller and then sends nothing.
            if (mediaController != null)
                mediaController.getTransportControls().play();
        } catch (Exception e) {e.getStackTrace();}
    }

    @Override
    protected void onDestroy() {
        // The activity is removed from the list first, so onLocaleChanged no longer recreates it.
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
        dismissProgressDialog();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called here as well as in onCreate, so the library is loaded before the databases are
        // used after a restart.
        InitializeSQLCipher();
        // Both the activity manager and the repository record this as the visible activity.
        // isApplicationInBackground reads the repository's copy.
        ActivityManager.getInstance().setVisibleActivity(this);
        repository.setVisibleActivity(this);
        if (preferences.isUseEarphoneWhenScreenOff() && (repository.isHeadsetPlugged() || repository.isBluetoothHeadsetOn())) {
            if (mMediaBrowser == null)
                mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), mConnectionCallback, null);
            // A browser created in an earlier onStart may still be connected, so connect is called
            // only when it is not.
            if (!mMediaBrowser.isConnected()) {
                try {
                    mMediaBrowser.connect();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    public void InitializeSQLCipher() {
        try {
            System.loadLibrary("sqlcipher");
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void dismissProgressDialog() {
        // Both timeout runnables are removed before the dismissal. Otherwise a pending timeout
        // could still disconnect the client or show the network error after the dialog has closed.
        if (progressDialog != null) {
            progressDialogTimeoutHandler.removeCallbacks(progressDialogTimeoutRunnable2);
            progressDialogTimeoutHandler.removeCallbacks(progressDialogTimeoutRunnable);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private Runnable progressDialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 10 seconds after showProgressDialog. It flags the client as timed out and
            // disconnects it.
            client.setIsTimeouted(true);
            client.disconnect(false);

            // The condition reduces to the auto-login INI value being exactly "true". In that case
            // the progress dialog is left showing; otherwise it is dismissed.
            if (iniRepository.isAutoLogIn() != null && (iniRepository.isAutoLogIn() == null || iniRepository.isAutoLogIn().equals("true")))
                return;
            dismissProgressDialog();
        }
    };

    private Runnable progressDialogTimeoutRunnable2 = new Runnable() {
        @Override
        public void run() {
            // When this runs, the progress dialog is closed and replaced by a one-button network
            // error alert.
            dismissProgressDialog();

            showAlertDialog(getString(R.string.VideoChannelShareNetworkError2), null, getString(R.string.OK), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAlertDialog();
                }
            });
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Set before the superclass restores state, so the flag is already in place when the
        // browser connection reaches connectToSession.
        isRestoredActivity = true;
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void showAlertDialog(String title, String content, String okBtnText, String cancelBtnText, View.OnClickListener okBtnListener, View.OnClickListener cancelBtnListener) {
        // Replaces any alert dialog in the dialog slot. A null listener makes its button just
        // close and clear the dialog. The back key is swallowed and touches outside do nothing, so
        // only the buttons close it.
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
        TextView txt_title = (TextView) view.findViewById(R.id.dialog_title);
        txt_title.setText(title);
        TextView txt_content = (TextView) view.findViewById(R.id.dialog_content);
        txt_content.setText(content);
        TextView txt_delete = (TextView) view.findViewById(R.id.txt_delete_button);
        TextView txt_cancel = (TextView) view.findViewById(R.id.txt_cancel_button);

        txt_delete.setText(okBtnText);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true for the back key consumes it. Other keys reach the dialog
                // normally.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        if (okBtnListener != null) {
            txt_delete.setOnClickListener(okBtnListener);
        } else {
            txt_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        if (cancelBtnListener != null) {
            txt_cancel.setOnClickListener(cancelBtnListener);
        } else {
            txt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        txt_cancel.setText(cancelBtnText);

        builder.setView(view);
        // show both creates and displays the dialog. The result is stored so that
        // dismissAlertDialog can close it later.
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    public void showAlertDialog2(String title, String msg, String ok, String cancel,View.OnClickListener l,View.OnClickListener l2) {
        // Behaves like the six-argument showAlertDialog, but uses the second OK and cancel layout.
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_ok_cancel_dialog2, null, false);

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        TextView dialogContent =  (TextView) dialogLayout.findViewById(R.id.dialog_content);
        dialogContent.setText(msg);

        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.txt_delete_button);
        TextView negativeButton = (TextView) dialogLayout.findViewById(R.id.txt_cancel_button);

        positiveButton.setText(ok);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (l != null) {
            positiveButton.setOnClickListener(l);
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        if (l2 != null) {
            negativeButton.setOnClickListener(l2);
        } else {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }
        negativeButton.setText(cancel);

        builder.setView(dialogLayout);
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    public void showAlertDialog(String title, String content, String ok, View.OnClickListener l) {
        // A single-button dialog whose second content line is cleared. The layout is prepared at
        // once, while the show itself is posted to the main looper.
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_ok_dialog, null, false);

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        TextView contentTitle = (TextView) dialogLayout.findViewById(R.id.fail_to_check_id);
        contentTitle.setText(content);

        TextView contentTitle2 = (TextView) dialogLayout.findViewById(R.id.fail_to_check_id2);
        contentTitle2.setText("");

        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        positiveButton.setText(ok);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (l != null) {
            positiveButton.setOnClickListener(l);
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        builder.setView(dialogLayout);

        // Posting with zero delay runs the show on the main thread on its next pass, so a caller
        // on another thread can use this method. Until then the dialog slot is null.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismissing again inside the runnable replaces any alert dialog shown between the
                // post and this run.
                dismissAlertDialog();
                dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
            }
        }, 0);


    }

    public void showAlertDialog(String title, String ok, View.OnClickListener l) {
        // A title-only single-button variant. Like the four-argument one, it posts the show to the
        // main looper.
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_ok_dialog2, null, false);

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        positiveButton.setText(ok);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (l != null) {
            positiveButton.setOnClickListener(l);
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        builder.setView(dialogLayout);

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAlertDialog();
                dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
            }
        }, 0);


    }

    public void dismissAlertDialog() {
        // Only the dialog slot is affected. mDialog, the progress dialog and the upgrade dialog
        // are handled separately.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void checkNetwork() {
        // The work runs on a new thread. Any earlier default-network callback stored by
        // restoreNetwork is unregistered before a cellular request replaces it.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (repository.getNetworkDefaultCallback() != null) {

                        try {
                            cm.unregisterNetworkCallback(repository.getNetworkDefaultCallback());
                        }catch (Exception e){
                            e.getStackTrace();
                        }

                        repository.setNetworkDefaultCallback(null);
                    }
                    NetworkRequest.Builder mRequestBuilder = new NetworkRequest.Builder();

                    // With mobile data on, an internet-capable cellular network is requested. With
                    // it off, the request keeps the cellular transport but drops the internet
                    // capability, so a cellular network without internet can still match.
                    if (isMobileDataEnabled()) {
                        mRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        mRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    } else {
                        mRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                        mRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }

                    try {
                        networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Binding the process sends all its new sockets through this
                                    // network until restoreNetwork moves them back to a Wi-Fi or
                                    // cellular internet network.
                                    cm.bindProcessToNetwork(network);
                                } else {
                                    //This method was deprecated in API level 23
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }

                                // Stored as the network callback, which is the one restoreNetwork
                                // looks for and unregisters.
                                repository.setNetworkCallback(networkCallback);

                            }
                        };

                        // requestNetwork can throw when the app lacks the needed permission; that
                        // path opens the write-settings prompt on the UI thread.
                        cm.requestNetwork(mRequestBuilder.build(), networkCallback);

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> showWriteSettingDialog());
                    }
                }
            }).start();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void restoreNetwork() {
        // Runs only when checkNetwork's binding callback is stored. That callback is unregistered
        // before the new request, so the two never both bind the process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (repository.getNetworkCallback() != null) {
                    cm.unregisterNetworkCallback(repository.getNetworkCallback());

                    repository.setNetworkCallback(null);
                    DLog.log(TAG, "restoreNetwork null");

                    NetworkRequest.Builder mRequestBuilder = new NetworkRequest.Builder();

                    // Multiple transport types are alternatives, so either a Wi-Fi or a cellular
                    // network with internet satisfies the request.
                    mRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    mRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                    mRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

                    try {
                        restoreNetworkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    cm.bindProcessToNetwork(network);
                                    DLog.log(TAG, "restoreNetwork onAvailable");
                                } else {
                                    //This method was deprecated in API level 23
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }

                                // Stored as the default callback, which checkNetwork unregisters
                                // on its next run. The two methods therefore hand the binding back
                                // and forth.
                                repository.setNetworkDefaultCallback(restoreNetworkCallback);
                            }
                        };

                        cm.requestNetwork(mRequestBuilder.build(), restoreNetworkCallback);

                    } catch (Exception e) {
                        e.printStackTrace();
                        WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,restoreNetwork,Exception,"+e.getMessage());
                        runOnUiThread(() -> showWriteSettingDialog());
                    }
                }
            }
        }).start();
    }

    public Boolean isMobileDataEnabled() {
        // Calls the connectivity manager's getMobileDataEnabled through reflection. Any failure,
        // for example the method being absent on the device, is logged and gives false.
        try {
            ConnectivityManager cmDataManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class cmClass = Class.forName(cmDataManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            Boolean isEnabled = (Boolean) method.invoke(cmDataManager);
            return isEnabled.booleanValue();
        } catch (Exception e) {

            e.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,isMobileDataEnabled,Exception,"+e.getMessage());

            return false;
        }
    }

    public Boolean isTelephonyDataEnabled() {
        // True when the SIM state is anything other than absent. Any failure leaves the result
        // false.
        boolean enabled = false;

        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            enabled = tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
        } catch (Exception e) {
            e.getStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,isTelephonyDataEnabled,Exception,"+e.getMessage());
        }

        return enabled;
    }

    protected void showWriteSettingDialog() {

        View customView;
        // Builds its dialog into mDialog rather than the alert slot. OK opens the system screen
        // for this package's permission to modify system settings.
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(RootActivity.this);

        customView = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);

        TextView alert_title = (TextView) customView.findViewById(R.id.dialog_title);
        alert_title.setGravity(Gravity.CENTER);
        alert_title.setText(getString(R.string.NetworkSettingRequriedMessage));

        TextView cancel = (TextView) customView.findViewById(R.id.txt_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        TextView ok = (TextView) customView.findViewById(R.id.txt_delete_button);
        ok.setText(getString(R.string.OK));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));

                startActivity(intent);

                if (mDialog != null) {
                    mDialog.dismiss();
                }

            }
        });

        dialogBuilder.setView(customView);

        // Any dialog already in mDialog is dismissed first, so opening this twice leaves only one.
        if(mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = dialogBuilder.show();
    }

    public static void setGlobalFont(Context context, View view, String fontName) {
        // Walks the view tree depth first. Only children are examined, so a root that is itself a
        // TextView keeps its font. A blank name restores the default typeface, and any failure,
        // such as an absent asset, ends the walk silently.
        try {
            if (view != null) {
                if (view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) view;
                    int vgCnt = vg.getChildCount();
                    for (int i = 0; i < vgCnt; i++) {
                        View v = vg.getChildAt(i);
                        if (v instanceof TextView) {
                            if (fontName.trim().equals("")) {
                                ((TextView) v).setTypeface(Typeface.DEFAULT);
                            } else {
                                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
                            }
                        }
                        // Recursion runs for every child, so nested groups are reached. Called on
                        // a non-group view, it simply returns.
                        setGlobalFont(context, v, fontName);
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void changeFont(Context context, View view) {
        try {
            // Reads the stored language code. Three codes map to bundled font assets; any other
            // code, including the empty default, resets the text views to the default typeface.
            String lang = PTTRepository.getInstance(context).loadString("KEY_USER_LANUAGE", "");
            String fontName = "";

            if (lang.equals("si")) {
                fontName = "Sinhala.ttf";
                setGlobalFont(context, view, fontName);
            } else if (lang.equals("gu")) {
                fontName = "Gujarati.ttf";
                setGlobalFont(context, view, fontName);
            } else if (lang.equals("pa")) {
                fontName = "Punjabi.ttf";
                setGlobalFont(context, view, fontName);
            } else {
                fontName = "";
                setGlobalFont(context, view, fontName);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * 지정 일자보다 오래된 자료는 삭제요청 한다.
     */
    protected void deleteCycleRecordFromDB(int day) {
        // A value of 0 disables the cycle. Negative values also do nothing, since only positive
        // values reach the update.
        if (day == 0) {
            return;
        }
        if (day > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            // The cutoff is "day" hours before now, formatted in GMT, so day = 48 marks rows
            // uploaded more than 48 hours ago. Those rows are only set to status DELETE and are not
            // deleted here. Rows with an UPLOAD_DATE of 0 have never been uploaded and are kept.
            String strEndDate = DateFormat.getDefaultGMT0().format(getEndDate(day));
            // The arguments bind in order to the USERID and UPLOAD_DATE placeholders. The cutoff
            // string uses the same digit layout as the stored dates, so the text comparison works.
            String [] strQueryParam = {Integer.toString(repository.getMyDBID()), strEndDate};
            ContentValues values = new ContentValues();
            values.put("STATUS", Integer.valueOf(RecordDB.DELETE));
            recordDB.update(values, "USERID=? AND UPLOAD_DATE<? AND UPLOAD_DATE!=0", strQueryParam);
        }
    }

    /**
     * 업로드 완료 파일 레코드를 DB에서 삭제한다.
     */
    protected void deleteUploadRecordFromDB() {
        // Only rows of the current user with status SENT are removed.
        String [] strQueryParam = {Integer.toString(repository.getMyDBID()), Integer.toString(RecordDB.SENT)};
        recordDB.delete("USERID=? AND STATUS=?",strQueryParam);
    }

    /**
     * 현재 시간 기준으로, 지정한 시간 전 시간을 리턴한다.
     * @param hours : 시간
     * @return end time
     */
    private Date getEndDate(int hours) {
        try
        {
            // Subtracts the hours from the current local time. For example, 48 at noon gives noon
            // two days earlier.
            Calendar calen = Calendar.getInstance( );
            calen.add(Calendar.HOUR_OF_DAY, -hours);

            return calen.getTime();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,getEndDate,Exception,"+e.getMessage());
        }
        return null;
    }

    protected void deleteUnuploadData() {
        // Walks every record not yet uploaded. The columns are read by position, so they depend on
        // the column order of the cursor that RecordDB returns.
        Cursor cursor = recordDB.loadNotUploadCursor(getApplicationContext());

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int srcType = 0;
                        int upDown = 0;
                        String fileName = "";
                        String counterNumber = "";
                        String dateTime ="";
                        String smpGubun ="";
                        float latitude =0.f;
                        float longitude =0.f;
                        int state = 0;
                        int userID = 0;


                        srcType   = cursor.getInt(3);
                        fileName  = cursor.getString(4);
                        userID    = cursor.getInt(5);
                        upDown    = cursor.getInt(6);
                        counterNumber = cursor.getString(7);
                        dateTime      = cursor.getString(8);
                        smpGubun      = cursor.getString(9);
                        latitude      = cursor.getFloat(11);
                        longitude     = cursor.getFloat(12);

                        // Only video files are removed from the app folder here. Rows of other
                        // types are dropped from the database only.
                        int fileType = recordDB.getFileType(fileName);

                        if ( fileType == RecordDB.VIDEO) {
                            repository.deleteRecordToAppFolder(fileName);
                        }

                        // A failure on one row is logged, and the loop moves on to the next row.
                        recordDB.deleteUnuploadData(fileName);

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,deleteUnuploadData,Exception,"+e.getMessage());
                    }
                }while (cursor.moveToNext());
            }
        }
        // Closed after the loop, including when the cursor is empty.
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the app as foreground before anything else; onPause clears the flag.
        repository.setIsAppForeground(true);

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // Exported registration lets the locale broadcast reach this receiver from any sender.
            registerReceiver(receiver, new IntentFilter("APP_LOCALE_CHANGED"),Context.RECEIVER_EXPORTED);
            isReceiverRegistered = true;
        }

        KeyguardManager km = null;

        try {
            km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            boolean deviceLocked = false;
            boolean keyLocked = false;

            // isDeviceLocked exists from API 22, so older releases check only the keyguard.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                deviceLocked = (Build.VERSION.SDK_INT >= 22)?km.isDeviceLocked():false;
                keyLocked = km.isKeyguardLocked();
            }else {
                keyLocked = km.isKeyguardLocked();
            }
            // The screen is kept on only when the preference is set and neither lock is active.
            // Otherwise the flag is cleared, undoing the effect of an earlier resume.
            if (preferences.isScreenLockWhenPushToTalk() && !(deviceLocked || keyLocked)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static boolean isApplicationInBackground(final Context context) {
        // Decides from the top task. It returns true when another package is in front, unless that
        // package is one of the listed installer, camera, gallery or chooser packages that the app
        // itself opens. Any failure, such as getRunningTasks being denied, gives false.
        Activity currentActivity = null;
        try {

            String tag = context.getClass().getSimpleName();

            android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            currentActivity = repository.getVisibleActivity();

            // Only the top task is requested, which is all the decision needs.
            List<android.app.ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (!taskInfo.isEmpty()) {
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                DLog.log(tag, "isApplicationInBackground : " + componentInfo.getPackageName() + " " + context.getPackageName() + " " + componentInfo.getClassName() + " " + context.getClass().getName() + " " + currentActivity);
                if ( !componentInfo.getPackageName().equals(context.getPackageName()) &&
                        !componentInfo.getPackageName().contains("packageinstaller") &&
                        !componentInfo.getPackageName().contains("camera") &&
                        !componentInfo.getPackageName().contains("com.sec.android.gallery3d") &&
                        !componentInfo.getPackageName().contains("com.google.android.apps.plus") &&
                        !componentInfo.getClassName().contains("com.android.internal.app.ResolverActivity") &&
                        !componentInfo.getClassName().contains("com.darsh.multipleimageselect.activities.AlbumSelectActivity")) {

                    return true;
                } else {
                    // With our own package or an excluded one on top, the app still counts as in
                    // the background when no visible activity is recorded and the top is not
                    // excluded. Only our own package satisfies that.
                    if (currentActivity == null || (currentActivity != null && currentActivity.equals(null))) {

                        if ( !componentInfo.getPackageName().contains("packageinstaller") &&
                                !componentInfo.getPackageName().contains("camera") &&
                                !componentInfo.getPackageName().contains("com.sec.android.gallery3d") &&
                                !componentInfo.getPackageName().contains("com.google.android.apps.plus") &&
                                !componentInfo.getClassName().contains("com.android.internal.app.ResolverActivity") &&
                                !componentInfo.getClassName().contains("com.darsh.multipleimageselect.activities.AlbumSelectActivity")) {

                            return true;
                        }
                    }
                    DLog.log(tag, "isApplicationInBackground : false");
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return false;
    }

    @Override
    protected void onPause() {
        // The foreground flag is cleared right after the superclass call, mirroring onResume.
        super.onPause();
        repository.setIsAppForeground(false);


        if (receiver != null && isReceiverRegistered) {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                unregisterReceiver(receiver);
            }
        }

        isReceiverRegistered = false;

        // In kiosk mode, the task is pushed back to the front whenever an activity pauses.
        if (preferences.isKioskMode()) {
            android.app.ActivityManager am = (android.app.ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(), 0);
        }

        // If another app is still in front after that, the kiosk service is started as well.
        if (isApplicationInBackground(getApplication()) && preferences.isKioskMode()) {
            startService(new Intent(getApplicationContext(), KioskService.class));
        }
    }

    protected void stopPTTService() {
        // forceClose runs first, so the exit flag is set and the notifications are gone before the
        // service receives the stop action.
        WriteLogging.getInstance(this).writeLog("APP","RootActivity,stopPTTService,,");

        forceClose();
        Intent intent = new Intent(this, PTTService.class);
        intent.setAction("action.stop.service");

        // From API 26 the intent must go through startForegroundService, and the repository
        // records that this happened.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
            repository.setStartForegroundService(true);
        }
        else {
            startService(intent);
        }
    }

    protected void startRetry() {
       // Sends the retry-connect action to PTTService the same way stopPTTService does. Any
       // failure to start the service is swallowed.
       try{
           Intent intent = new Intent(this, PTTService.class);
           intent.setAction("action.retry.connect");

           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               startForegroundService(intent);
               repository.setStartForegroundService(true);
           }
           else {
               startService(intent);
           }
       }catch (Exception e){
           e.getStackTrace();
       }
    }

    protected void stopRetry() {
        // The counterpart of startRetry; it sends the stop-retry action in the same way.
        try{
            Intent intent = new Intent(this, PTTService.class);
            intent.setAction("action.stop.retry.connect");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                repository.setStartForegroundService(true);
            }
            else {
                startService(intent);
            }
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    protected void forceClose() {
        // Only sets the exit preference and cancels notifications; the service is not touched
        // here.
        preferences.setForceAppExit(true);
        PTTNotificationManager.getInstance(this).cancelAllNotification();
    }

    public boolean isNetworkAvailable(final Context context)
    {
        // True only when there is an active network whose state is CONNECTED. A missing service or
        // no active network gives false.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
            return true;
        return false;
    }

    public boolean isClickable() {
        // Every call resets the reference time, even when it returns false. With calls at 1000 and
        // 1400 ms, the second sees 400 ms and returns false. A third call at 2100 ms sees 700 ms
        // and returns true, so steady rapid presses keep being rejected.
        long SPLASH_TIME_OUT = 600;
        long now = SystemClock.uptimeMillis();
        this.elapsedTime = now - mLastClickTime;
        mLastClickTime = now;
        return elapsedTime > SPLASH_TIME_OUT;
    }

    protected void setIni() {
        // Reads a properties file from a folder on external storage and copies its settings into
        // INIRepository, the repository and preferences.
        String iniFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ProPTT2 Upload/ProPTT2.ini";

        File iniFile = new File(iniFilePath);
        // Without the file, the three fields are cleared, but the values already stored in
        // INIRepository are left as they were.
        if (!iniFile.exists()) {
            this.companyLogo = null;
            this.serverAddress = null;
            this.domain = null;
            return;
        }

        try {
            // The permission request is asynchronous, so loading continues right away whether or
            // not the permissions are granted.
            if(Build.VERSION.SDK_INT >= 23 ) {
                if (!hasPermissions(this, INTROPERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, INTROPERMISSIONS, 5006);
                }
            }
            // The file uses the Properties format of one key=value per line, and an absent key
            // gives null.
            Properties properties = new Properties();
            properties.load(new FileInputStream(iniFile));

            // Each value is passed to INIRepository even when it is null.
            this.companyLogo = "";
            this.companyLogo = properties.getProperty("CompanyLogo");

            this.domain = properties.getProperty("Domain");

            iniRepository.setCompanyLogo(companyLogo);
            iniRepository.setDomain(domain);

            this.serverAddress = properties.getProperty("ServerAddress");
            iniRepository.setServerAddress(serverAddress);

            this.deviceCode = properties.getProperty("DeviceCode");
            iniRepository.setDeviceCode(deviceCode);

            this.userID = properties.getProperty("UserID");
            iniRepository.setUserID(userID);

            this.userPassword = properties.getProperty("UserPassword");
            iniRepository.setUserPassword(userPassword);

            this.encryptedUserPassword = properties.getProperty("EncryptedUserPassword");
            iniRepository.setEncryptedUserPassword(encryptedUserPassword);

            this.autoLogIn = properties.getProperty("AutoLogIn");
            this.useMP3mode = properties.getProperty("UseMP3mode");

            this.useGoToVibration = properties.getProperty("UseGoToVibration");

            // When both values are set, the full ID joins them with "@", so UserID A and Domain B
            // give "A@B". The result is saved and set on the user's own profile.
            if (this.userID != null && !this.userID.trim().equals("")) {
                if (this.domain != null && !this.domain.trim().equals("")) {
                    String fullUserID = this.userID + "@" + this.domain;
                    repository.saveString("KEY_USERID", fullUserID);
                    repository.getMine().setUserID(fullUserID);
                }
            }

            // Auto-login needs AutoLogIn to be exactly "true", a user ID, and at least one of the
            // two passwords. Otherwise the flag that skips the login screen is cleared.
            if (this.autoLogIn != null && this.autoLogIn.equals("true")) {
                if (this.userID != null && !this.userID.trim().equals("")) {
                    if ((this.userPassword != null && !this.userPassword.trim().equals("")) ||
                            (this.encryptedUserPassword != null && !this.encryptedUserPassword.trim().equals(""))) {
                        iniRepository.setNotGoingLoginScreen("true");
                        // An encrypted password is stored as given and takes precedence over the
                        // plain one. The plain password is kept alongside it, or stored as empty
                        // when absent.
                        if(this.encryptedUserPassword != null && !this.encryptedUserPassword.trim().equals("")) {
                            repository.saveString("KEY_USER_PASSWORD", this.encryptedUserPassword);
                            repository.getMine().setSha512Password(this.encryptedUserPassword);

                            if(this.userPassword != null) {
                                repository.saveString("KEY_USER_PLAIN_PASSWORD", this.userPassword);
                                repository.getMine().setPlainPassword(this.userPassword);
                            } else {
                                repository.saveString("KEY_USER_PLAIN_PASSWORD", "");
                                repository.getMine().setPlainPassword("");
                            }
                        } else {
                            // Without an encrypted password, the SHA-512 hash of the plain
                            // password is stored as the password, and the plain password is kept
                            // too.
                            if(this.userPassword != null && !this.userPassword.trim().equals("")) {
                                repository.saveString("KEY_USER_PASSWORD", Util.sha512(this.userPassword));
                                repository.getMine().setSha512Password(Util.sha512(this.userPassword));
                                repository.saveString("KEY_USER_PLAIN_PASSWORD", this.userPassword);
                                repository.getMine().setPlainPassword(this.userPassword);
                            }
                        }
                    } else {
                        iniRepository.setNotGoingLoginScreen(null);
                    }
                } else {
                    iniRepository.setNotGoingLoginScreen(null);
                }
            } else {
                iniRepository.setNotGoingLoginScreen(null);
            }

            this.autoReconnect = properties.getProperty("AutoReconnect");
            this.autoStart = properties.getProperty("AutoStart");
            this.video1Keycode = properties.getProperty("Video1Keycode");
            this.video1Broadcast = properties.getProperty("Video1Broadcast");
            this.video2Keycode = properties.getProperty("Video2Keycode");
            this.video2Broadcast = properties.getProperty("Video2Broadcast");
            this.audioKeycode = properties.getProperty("AudioKeycode");
            this.audioBroadcast = properties.getProperty("AudioBroadcast");
            this.pictureKeycode = properties.getProperty("PictureKeycode");
            this.pictureBroadcast = properties.getProperty("PictureBroadcast");
            this.startChannel = properties.getProperty("StartChannel");
            this.useSecureLogin = properties.getProperty("UseSecureLogin");
            this.useSSAID = properties.getProperty("UseSSAID");
            this.useIMEI = properties.getProperty("UseIMEI");
            this.usePhoneNumber = properties.getProperty("UsePhoneNumber");
            this.useMobileOnly = properties.getProperty("UseMobileOnly");
            this.nonScreenDevice = properties.getProperty("NonScreenDevice");
            this.touchableDevice = properties.getProperty("TouchableDevice");
            this.useSetupEdit = properties.getProperty("UseSetupEdit");
            this.pttKeycode = properties.getProperty("PTTKeycode");
            this.sosKeycode = properties.getProperty("SOSKeycode");
            this.earphoneMode = properties.getProperty("EarphoneMode");

            // A non-blank server address turns off automatic server selection and becomes the
            // provisioning address.
            if(this.serverAddress != null && !this.serverAddress.trim().equals("")) {
                repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", this.serverAddress);
                repository.saveBool("KEY_SERVER_SETTING_AUTO",false);
                extClient.setProvisionServerURI(this.serverAddress);
            }

            // Unlike the auto-login check above, these flags match any value that contains "true"
            // after lowercasing, so "TRUE" also counts. A false value leaves the earlier setting
            // as it was.
            if(this.autoLogIn != null && this.autoLogIn.toLowerCase().contains("true"))
            {
                iniRepository.setAutoLogIn(this.autoLogIn);
                preferences.setIsAutoLogin(true);
            }


            if(this.autoReconnect != null && this.autoReconnect.toLowerCase().contains("true"))
            {
                iniRepository.setAutoReconnect(this.autoReconnect);
                preferences.setFastRetry(true);
            }

            if(this.autoStart != null && this.autoStart.toLowerCase().contains("true"))
            {
                iniRepository.setAutoStart(this.autoStart);
                preferences.setIsAppRestartAfterReboot(true);
            }

            // Each of these two-way flags is applied only when the value contains "true" or
            // "false". Anything else, or an absent key, leaves both stores unchanged, and a value
            // that contains both words counts as true.
            if(this.useSecureLogin != null)
            {
                if(this.useSecureLogin.toLowerCase().contains("true"))
                {
                    repository.setUseSSL(true);
                    iniRepository.setUseSecureLogin(this.useSecureLogin);
                }
                else if(this.useSecureLogin.toLowerCase().contains("false"))
                {
                    repository.setUseSSL(false);
                    iniRepository.setUseSecureLogin(this.useSecureLogin);
                }
            }

            if(this.useSSAID != null)
            {
                if(this.useSSAID.toLowerCase().contains("true"))
                {
                    repository.setUseSSAID(true);
                    iniRepository.setUseSSAID(this.useSSAID);
                }
                else if(this.useSSAID.toLowerCase().contains("false"))
                {
                    repository.setUseSSAID(false);
                    iniRepository.setUseSSAID(this.useSSAID);
                }
            }

            if(this.useIMEI != null)
            {
                if(this.useIMEI.toLowerCase().contains("true"))
                {
                    repository.setUseIMEI(true);
                    iniRepository.setUseIMEI(this.useIMEI);
                }
                else if(this.useIMEI.toLowerCase().contains("false"))
                {
                    repository.setUseIMEI(false);
                    iniRepository.setUseIMEI(this.useIMEI);
                }
            }

            if(this.usePhoneNumber != null)
            {
                if(this.usePhoneNumber.toLowerCase().contains("true"))
                {
                    repository.setUsePhoneNumber(true);
                    iniRepository.setUsePhoneNumber(this.usePhoneNumber);
                }
                else if(this.usePhoneNumber.toLowerCase().contains("false"))
                {
                    repository.setUsePhoneNumber(false);
                    iniRepository.setUsePhoneNumber(this.usePhoneNumber);
                }
            }

            if(this.useMobileOnly != null)
            {
                if(this.useMobileOnly.toLowerCase().contains("true"))
                {
                    repository.setUseOnlyMobileNetwork(true);
                    iniRepository.setUseMobileOnly(this.useMobileOnly);
                }
                else if(this.useMobileOnly.toLowerCase().contains("false"))
                {
                    repository.setUseOnlyMobileNetwork(false);
                    iniRepository.setUseMobileOnly(this.useMobileOnly);
                }
            }

            // These two settings only pass the raw value to INIRepository; nothing else changes.
            if(this.touchableDevice != null)
            {
                if(this.touchableDevice.toLowerCase().contains("true"))
                {
                    iniRepository.setTouchableDevice(this.touchableDevice);
                }
                else if(this.touchableDevice.toLowerCase().contains("false"))
                {
                    iniRepository.setTouchableDevice(this.touchableDevice);
                }
            }

            if(this.nonScreenDevice != null)
            {
                if(this.nonScreenDevice.toLowerCase().contains("true"))
                {
                    iniRepository.setNonScreenDevice(this.nonScreenDevice);
                }
                else if(this.nonScreenDevice.toLowerCase().contains("false"))
                {
                    iniRepository.setNonScreenDevice(this.nonScreenDevice);
                }
            }

            // Key codes must parse as integers. A value such as "12a" is logged and skipped, and
            // the other keys still load.
            if(this.video1Keycode != null && !this.video1Keycode.trim().equals("")) {
                try {
                    int resultCode = Integer.parseInt(this.video1Keycode);
                    iniRepository.setVideo1Keycode(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
                }
            }

            if(this.video2Keycode != null && !this.video2Keycode.trim().equals("")) {
                try {
                    int resultCode = Integer.parseInt(this.video2Keycode);
                    iniRepository.setVideo2Keycode(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
                }
            }

            if(this.audioKeycode != null && !this.audioKeycode.trim().equals(""))
            {
                try {
                    int resultCode = Integer.parseInt(this.audioKeycode);
                    iniRepository.setAudioKeycode(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
                }
            }

            if(this.pictureKeycode != null && !this.pictureKeycode.trim().equals(""))
            {
                try {
                    int resultCode = Integer.parseInt(this.pictureKeycode);
                    iniRepository.setPictureKeycode(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
                }
            }

            if(this.video1Broadcast != null && !this.video1Broadcast.trim().equals("")) {
                iniRepository.setVideo1Broadcast(this.video1Broadcast.trim());
            }

            if(this.video2Broadcast != null && !this.video2Broadcast.trim().equals("")) {
                iniRepository.setVideo2Broadcast(this.video2Broadcast.trim());
            }

            if(this.audioBroadcast != null && !this.audioBroadcast.trim().equals("")) {
                iniRepository.setAudioBroadcast(this.audioBroadcast.trim());
            }

            if(this.pictureBroadcast != null && !this.pictureBroadcast.trim().equals("")) {
                iniRepository.setPictureBroadcast(this.pictureBroadcast.trim());
            }

            // The start channel is stored as text, but only after it parses as an integer of 0 or
            // more. A parse failure is swallowed without a log entry.
            if(this.startChannel != null && !this.startChannel.trim().equals(""))
            {
                try {
                    int channel = Integer.parseInt(this.startChannel);
                    if (channel >= 0) {
                        iniRepository.setStartChannel(this.startChannel);
                    }
                } catch(Exception ex) {
                    ex.getStackTrace();
                }
            }

            if(this.useSetupEdit != null && !this.useSetupEdit.trim().equals("")) {
                iniRepository.setUseSetupEdit(this.useSetupEdit);
            }

            // A numeric PTT key code also switches the external button to CUSTOM with that code,
            // so it takes effect without a change in settings.
            if(this.pttKeycode != null && !this.pttKeycode.trim().equals(""))
            {
                try {
                    int resultCode = Integer.parseInt(this.pttKeycode);
                    iniRepository.setPTTKeycode(this.pttKeycode);
                    preferences.setExternalButtonType(PTTPreferences.ExternalButtonType.CUSTOM);
                    preferences.setCustomButtonValue(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                }
            }

            if(this.sosKeycode != null && !this.sosKeycode.trim().equals(""))
            {
                try {
                    int resultCode = Integer.parseInt(this.sosKeycode);
                    iniRepository.setSOSKeycode(this.sosKeycode);
                    preferences.setSOSExternalButtonType(PTTPreferences.SOSExternalButtonType.CUSTOM);
                    preferences.setCustomSOSButtonValue(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                }
            }

            // "hold" and "toggle" are matched as substrings. Other values keep the current
            // earphone mode.
            if(this.earphoneMode != null) {
                if(this.earphoneMode.toLowerCase().contains("hold")) {
                    preferences.setEarphoneButtonValue(PTTPreferences.EarphoneButtonType.SPECIFIC_EARPHONE);
                } else if(this.earphoneMode.toLowerCase().contains("toggle")) {
                    preferences.setEarphoneButtonValue(PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_TOGGLE);
                }
            }

            if(this.useMP3mode != null)
            {
                if(this.useMP3mode.toLowerCase().contains("true"))
                {
                    preferences.setPlayMode(PTTPreferences.PlayMode.MP3);
                    iniRepository.setUseMP3mode(this.useMP3mode);
                }
                else if(this.useMP3mode.toLowerCase().contains("false"))
                {
                    preferences.setPlayMode(PTTPreferences.PlayMode.VOIP);
                    iniRepository.setUseMP3mode(this.useMP3mode);
                }
            }

        } catch(Exception ex) {
            // Any failure outside the per-key handlers stops the load here, so the keys after the
            // failing step are not applied.
            ex.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
            return;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns true only when every named permission is granted. A null context or a null list
        // counts as granted, and an empty list also returns true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // Static helpers that decide, per key code and device model, brand or manufacturer, whether a
    // hardware key acts as a PTT, SOS, channel, function, map or recording key, and that log each decision.

    public static boolean isDefaultKey(int keyCode) {

        // The decision depends on the key code together with the device model, brand or
        // manufacturer, so the same code can mean PTT on one device and nothing on another.
        // writeLogging must have been set by an onCreate before any of these helpers run.
        boolean isPTTKey = false;

        writeLogging.writeLog("APP", "RootActivity,isDefaultKey,keyCode : " + keyCode);

        // Each case sets the flag only for its listed devices. An unlisted code or model leaves
        // the flag false.
        switch (keyCode) {
            case 131:
                if(android.os.Build.MODEL.equals("WP22") ||
                        android.os.Build.MODEL.equals("e720")) {
                    isPTTKey = true;
                }
                break;

            case 132:
                if(android.os.Build.MODEL.equals("TID715")) {
                    isPTTKey = true;
                }
                break;

            case 133:
                if(android.os.Build.MODEL.equals("LIVE ST20")) {
                    isPTTKey = true;
                }
                break;

            // 모델명 별
            case 228:
                if(android.os.Build.MODEL.equals("XP6") || android.os.Build.MODEL.equals("XP7") ||
                        android.os.Build.MODEL.equals("XP7700") || android.os.Build.MODEL.equals("XP8") ||
                        android.os.Build.MODEL.equals("XP9") || android.os.Build.MODEL.equals("XP10"))
                    isPTTKey = true;
                break;

            // TELO
            case 283:
                if(android.os.Build.MODEL.equals("TELO_M5") || android.os.Build.MODEL.equals("TELOX_M6")) {
                    isPTTKey = true;
                }
                break;

            case 286:
                if(android.os.Build.MODEL.equals("RP350") || android.os.Build.MODEL.equals("C350")) {
                    isPTTKey = true;
                }
                break;

            case 285:
                if(android.os.Build.MODEL.startsWith("TELO_TE580P")) {
                    isPTTKey = true;
                }
                break;

            case 266:
                if(android.os.Build.MODEL.equals("T780") || android.os.Build.MODEL.equals("E980") ||
                        android.os.Build.MODEL.equals("E880") || android.os.Build.MODEL.equals("TELO_TE390") ||
                        android.os.Build.MODEL.equals("TELO_TE580") || android.os.Build.MODEL.startsWith("TE590")) {
                    isPTTKey = true;
                }
                break;

            case 305:
                if(android.os.Build.MODEL.startsWith("N59")) {
                    isPTTKey = true;
                }
                break;

            // A short shared model prefix is checked first, then the longer listed prefixes.
            // Matching any one of them is enough.
            case 1078:
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isPTTKey = true;
                    }
                }
                break;


            // inrico
            case 229:
                // Key 229 is also an SOS key on every device, but onKeyDown and onKeyUp test
                // isDefaultKey first, so on the listed devices it acts as PTT.
                if(android.os.Build.BRAND.equals("Inrico") ||
                        android.os.Build.BRAND.equals("alps") ||
                        android.os.Build.MODEL.equals("T522A")) {
                    isPTTKey = true;
                }
                break;

            // only Inrico devices other than TM-7Plus are excluded
            case 230:
                if(!android.os.Build.BRAND.equals("Inrico") ||
                        android.os.Build.MANUFACTURER.equals("TM-7Plus")) {
                    isPTTKey = true;
                }
                break;

            case 288:
                if(android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isPTTKey = true;
                }
                break;

            case 289:
                if(android.os.Build.MODEL.equals("CM17XA") || android.os.Build.MODEL.equals("CS22XA") ||
                        android.os.Build.MODEL.equals("CS45XA")) {
                    isPTTKey = true;
                }
                break;

            case 290:
                if(android.os.Build.MODEL.startsWith("E966")) {
                    isPTTKey = true;
                }
                break;

            case 142:
                if(android.os.Build.MODEL.startsWith("PNC 370") || android.os.Build.MODEL.startsWith("PNC360S") ||
                        android.os.Build.MODEL.startsWith("PNC380") || android.os.Build.MODEL.equals("PNC550") ||
                        android.os.Build.MODEL.equals("PNC460") || android.os.Build.MODEL.equals("PNC560") ||
                        android.os.Build.MODEL.equals("msm8953 for arm64") || android.os.Build.MODEL.equals("EF500")) {
                    isPTTKey = true;
                }
                break;

            case 141:
                if(android.os.Build.MODEL.startsWith("PNC380") || android.os.Build.MODEL.equals("PNC550") ||
                        android.os.Build.MODEL.equals("TELOX_TE320")) {
                    isPTTKey = true;
                }
                break;

            case 261:
                if(android.os.Build.BRAND.equals("EF500")) {
                    isPTTKey = true;
                }
                break;

            case 253:
                if(android.os.Build.MODEL.equals("E618")) {
                    isPTTKey = true;
                }
                break;

            // SPRD
            case 137:
                if(android.os.Build.MANUFACTURER.equals("SPRD")) {
                    isPTTKey = true;
                }
                break;

            // Unistrong
            case 264:
                if(android.os.Build.MANUFACTURER.equals("UniStrong")) {
                    isPTTKey = true;
                }
                break;

            // TC75X
            case 104:
                if(android.os.Build.MODEL.equals("TC75X")) {
                    isPTTKey = true;
                }
                break;

            case 1015:
                if(android.os.Build.MODEL.equals("SM-G525F")) {
                    isPTTKey = true;
                }
                break;
        }

        // Both logs record the device identity with the result, so a log shows why a key was or
        // was not taken as PTT.
        DLog.log("RootActivity", "isPTTtKey : keyCode=" + keyCode + ",MANUFACTURER=" + android.os.Build.MANUFACTURER + ",BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isPTTtKey=" + isPTTKey);
        writeLogging.writeLog("APP", "RootActivity,isPTTtKey,result : " + isPTTKey);
        return isPTTKey;
    }

    public static boolean isSOSKey(int keyCode) {
        // Follows the same pattern as isDefaultKey: the key code is combined with the device
        // identity, and each check is logged.
        boolean isSOSKey = false;

        writeLogging.writeLog("APP", "RootActivity,isSOSKey,keyCode : " + keyCode);

        switch (keyCode) {

            // There is no device test here, so code 229 is an SOS key on every device unless an
            // earlier check claims it.
            case 229:
                isSOSKey = true;
                break;

            // SPRD
            case 136:
                if(android.os.Build.MANUFACTURER.equals("SPRD")) {
                    isSOSKey = true;
                }
                break;


            // Code 137 is an SOS key when the brand matches, while isDefaultKey treats it as PTT
            // when the manufacturer matches. onKeyDown checks PTT first.
            case 137:
                if(android.os.Build.BRAND.equals("qcom")) {
                    isSOSKey = true;
                }
                break;

            case 135:
                if(android.os.Build.MODEL.equals("TM7")) {
                    isSOSKey = true;
                }
                break;

            case 76:
                if(android.os.Build.MODEL.equals("T522A")) {
                    isSOSKey = true;
                }
                break;

            case 132:
                if(android.os.Build.MODEL.startsWith("PNC360S")
                        || android.os.Build.MODEL.startsWith("PNC380")
                        || android.os.Build.MODEL.equals("PNC550")
                        || android.os.Build.MODEL.equals("PNC460")
                        || android.os.Build.MODEL.equals("PNC560")
                        || android.os.Build.MODEL.equals("e720")
                        || android.os.Build.MODEL.equals("LIVE ST20")) {
                    isSOSKey = true;
                }
                break;

            case 140:
                if(android.os.Build.MODEL.equals("LYNKSYS_LH500") ||
                        android.os.Build.MODEL.equals("TELOX_TE320")) {
                    isSOSKey = true;
                }
                break;

            // on LYNKSYS_LH550 this key is always an SOS key
            case 269:
                if(android.os.Build.MODEL.equals("LYNKSYS_LH550")) {
                    isSOSKey = true;
                }
                break;

            case 260:
                if(android.os.Build.MODEL.equals("XP8") || android.os.Build.MODEL.equals("XP6") ||
                        android.os.Build.MODEL.equals("XP7") || android.os.Build.MODEL.equals("XP9") ||
                        android.os.Build.MODEL.equals("XP10") || android.os.Build.MODEL.equals("XP7700")) {
                    isSOSKey = true;
                }
                break;

            case 281:
                if(android.os.Build.MODEL.equals("TELO_M5") || android.os.Build.MODEL.equals("TELOX_M6")) {
                    isSOSKey = true;
                }
                break;

            case 284:
                if(android.os.Build.MODEL.equals("C350")) {
                    isSOSKey = true;
                }
                break;
            case 286:
                if(android.os.Build.MODEL.equals("TELO_TE580P") || android.os.Build.MODEL.equals("LM500") ||
                        android.os.Build.MODEL.equals("LM500C")) {
                    isSOSKey = true;
                }
                break;
            case 289:
                if(android.os.Build.MODEL.startsWith("E966")) {
                    isSOSKey = true;
                }
                break;

            case 309:
                if(android.os.Build.MODEL.startsWith("N59")) {
                    isSOSKey = true;
                }
                break;

            case 1079:
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isSOSKey = true;
                    }
                }
                break;

            case 254:
                if(android.os.Build.MODEL.equals("E618")) {
                    isSOSKey = true;
                }
                break;

            case 138:
                if(android.os.Build.MODEL.equals("TID715")) {
                    isSOSKey = true;
                }
                break;

            case 267:
                if(android.os.Build.MODEL.equals("T780") ||
                        android.os.Build.MODEL.equals("E980") ||
                        android.os.Build.MODEL.equals("E880") ||
                        android.os.Build.MODEL.equals("TELO_TE390") ||
                        android.os.Build.MODEL.equals("TELO_TE580") ||
                        android.os.Build.MODEL.startsWith("TE590") ||
                        android.os.Build.MODEL.equals("LYNKSYS_LH550")) {
                    isSOSKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isSOSKey : keyCode=" + keyCode + "," +
                   "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isSOSKey=" + isSOSKey);
        writeLogging.writeLog("APP", "RootActivity,isSOSKey,result : " + isSOSKey);
        return isSOSKey;
    }

    public static boolean isCurrentChannelKey(int keyCode) {
        // No case sets the flag, so this method logs the code and returns false for every key.
        boolean isCurrentChannelKey = false;

        writeLogging.writeLog("APP", "RootActivity,isCurrentChannelKey,keyCode : " + keyCode);

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isCurrentChannelKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isCurrentChannelKey=" + isCurrentChannelKey);
        writeLogging.writeLog("APP", "RootActivity,isCurrentChannelKey,result : " + isCurrentChannelKey);
        return isCurrentChannelKey;
    }

    public static boolean isFuncKey(int keyCode) {
        // Two codes count as function keys, each for its own device.
        boolean isFuncKey = false;

        writeLogging.writeLog("APP", "RootActivity,isFuncKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 290:
                if(android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isFuncKey = true;
                }
                break;

            // unistrong
            case 119:
                if(android.os.Build.MANUFACTURER.equals("UniStrong")) {
                    isFuncKey = true;
                }
                break;

        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isFuncKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isFuncKey=" + isFuncKey);
        writeLogging.writeLog("APP", "RootActivity,isFuncKey,result : " + isFuncKey);
        return isFuncKey;
    }

    public static boolean isChannelUpKey(int keyCode) {
        // Returns true for keys that move to the channel the preferences name as previous. onKeyUp
        // then sends change type 0 to PTTService.
        boolean isChannelUpKey = false;

        writeLogging.writeLog("APP", "RootActivity,isChannelUpKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 172:
                if(android.os.Build.MODEL.equals("T780") ||
                        android.os.Build.MODEL.equals("E980") ||
                        android.os.Build.MODEL.equals("E880")) {
                    isChannelUpKey = true;
                }
                break;

            case 285:
                if(android.os.Build.MODEL.equals("TELO_M5")) {
                    isChannelUpKey = true;
                }
                break;

            case 268:
                if(android.os.Build.MODEL.equals("TELO_TE390")) {
                    isChannelUpKey = true;
                }
                break;

            case 271:
                if(android.os.Build.MODEL.equals("TELO_TE580") ||
                        android.os.Build.MODEL.startsWith("TE590") ||
                        android.os.Build.MODEL.equals("TELOX_M6")) {
                    isChannelUpKey = true;
                }
                break;

            case 290:
                if(android.os.Build.MODEL.equals("TELO_TE580P")) {
                    isChannelUpKey = true;
                }
                break;

            case 292:
                if(android.os.Build.MODEL.equals("E966P") ||
                        android.os.Build.MODEL.equals("E966")) {
                    isChannelUpKey = true;
                }
                break;

            case 307:
                if(android.os.Build.MODEL.startsWith("N59")) {
                    isChannelUpKey = true;
                }
                break;

            case 1082:
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isChannelUpKey = true;
                    }
                }
                break;

            case 21: // left arrow
                if(android.os.Build.MANUFACTURER.equals("TM-7Plus")) {
                    isChannelUpKey = true;
                }
                break;

            case 131:
                if(android.os.Build.MANUFACTURER.equals("UniStrong")) {
                    isChannelUpKey = true;
                }
                break;

            // On this model, code 178 is both channel up and channel down. onKeyUp tests down
            // first, so the key moves to the next channel.
            case 178: // RG725
                if(android.os.Build.MODEL.equals("RG725")) {
                    isChannelUpKey = true;
                }
                break;

            // There is no device test: code 220 is a channel-up key on every device, and 221 below
            // is channel down on every device.
            case 220:
                isChannelUpKey = true;
                break;

            case 167:
                if(android.os.Build.MODEL.equals("TELOX_TE320")) {
                    isChannelUpKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isChannelUpKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isChannelUpKey=" + isChannelUpKey);
        writeLogging.writeLog("APP", "RootActivity,isChannelUpKey,result : " + isChannelUpKey);
        return isChannelUpKey;
    }

    public static boolean isChannelDownKey(int keyCode) {
        // Mirrors isChannelUpKey with the down codes of the same devices. onKeyUp sends change
        // type 1 for these.
        boolean isChannelDownKey = false;

        writeLogging.writeLog("APP", "RootActivity,isChannelDownKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 170:
                if(android.os.Build.MODEL.equals("T780") ||
                        android.os.Build.MODEL.equals("E980") ||
                        android.os.Build.MODEL.equals("E880")) {
                    isChannelDownKey = true;
                }
                break;

            case 286:
                if(android.os.Build.MODEL.equals("TELO_M5")) {
                    isChannelDownKey = true;
                }
                // falls through: TELO_TE580P also uses this key

            case 289:
                if(android.os.Build.MODEL.equals("TELO_TE580P")) {
                    isChannelDownKey = true;
                }
                break;

            case 269:
                if(android.os.Build.MODEL.equals("TELO_TE390")) {
                    isChannelDownKey = true;
                }
                break;

            // RG
            case 1083:
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isChannelDownKey = true;
                    }
                }
                break;

            case 270:
                if(android.os.Build.MODEL.equals("TELO_TE580") ||
                        android.os.Build.MODEL.startsWith("TE590") ||
                        android.os.Build.MODEL.equals("TELOX_M6")) {
                    isChannelDownKey = true;
                }
                break;

            case 291:
                if(android.os.Build.MODEL.equals("E966P") ||
                        android.os.Build.MODEL.equals("E966")) {
                    isChannelDownKey = true;
                }
                break;

            case 308:
                if(android.os.Build.MODEL.startsWith("N59")) {
                    isChannelDownKey = true;
                }
                break;

            case 22: // right arrow
                if(android.os.Build.MANUFACTURER.equals("TM-7Plus")) {
                    isChannelDownKey = true;
                }
                break;

            case 132:
                if(android.os.Build.MANUFACTURER.equals("UniStrong")) {
                    isChannelDownKey = true;
                }
                break;

            case 178: // RG725
                if(android.os.Build.MODEL.equals("RG725")) {
                    isChannelDownKey = true;
                }
                break;

            case 221:
                isChannelDownKey = true;
                break;

            case 167:
                if(android.os.Build.MODEL.equals("TELOX_TE320")) {
                    isChannelDownKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isChannelDownKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isChannelDownKey=" + isChannelDownKey);
        writeLogging.writeLog("APP", "RootActivity,isChannelDownKey,result : " + isChannelDownKey);
        return isChannelDownKey;
    }

    public static boolean isLastPTTKey(int keyCode) {

        // Code 289 also serves as an SOS, PTT or channel-down code on other models; the model
        // tests keep those meanings apart.
        boolean isLastPTTKey = false;

        writeLogging.writeLog("APP", "RootActivity,isLastPTTKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 284:
                if(android.os.Build.MODEL.equals("TELO_M5") || android.os.Build.MODEL.equals("TELOX_M6") ||
                        android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isLastPTTKey = true;
                }
                break;

            case 269:
                if(android.os.Build.MODEL.equals("TELO_TE580")) {
                    isLastPTTKey = true;
                }
                break;

            case 289:
                if(android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isLastPTTKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isLastPTTKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isLastPTTKey=" + isLastPTTKey);
        writeLogging.writeLog("APP", "RootActivity,isLastPTTKey,result : " + isLastPTTKey);
        return isLastPTTKey;
    }

    public static boolean isMapKey(int keyCode) {
        // Three codes, each bound to its own models; any other code returns false.
        boolean isMapKey = false;

        writeLogging.writeLog("APP", "RootActivity,isMapKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 282:
                if(android.os.Build.MODEL.equals("TELO_M5")) {
                    isMapKey = true;
                }
                break;

            case 286:
                if(android.os.Build.MODEL.equals("TELOX_M6")) {
                    isMapKey = true;
                }
                break;

            case 287:
                if(android.os.Build.MODEL.equals("LM500") || android.os.Build.MODEL.equals("LM500C")) {
                    isMapKey = true;
                }
                break;

            default:
                break;
        }

        com.lorletra.propttsdk.utils.DLog.log("RootActivity", "isMapKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ", BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isMapKey=" + isMapKey);
        writeLogging.writeLog("APP", "RootActivity,isMapKey,result : " + isMapKey);
        return isMapKey;
    }

    public static boolean isVideoRecordKey(int keyCode) {
        // The flag set under 135 is never cleared by the following case, whose test can only set
        // it to true.
        boolean isVideoRecordKey = false;

        writeLogging.writeLog("APP", "RootActivity,isVideoRecordKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 130:
                if(android.os.Build.MODEL.equals("C350")) {
                    isVideoRecordKey = true;
                }
                break;

            case 135:
                if(android.os.Build.MODEL.equals("LIVE ST20")) {
                    isVideoRecordKey = true;
                }
                // falls through: RG models also use this key

            // RG
            case 1080:
                if(android.os.Build.MODEL.startsWith("RG")) {
                    if(android.os.Build.MODEL.startsWith("RG440") ||
                            android.os.Build.MODEL.startsWith("RG190") ||
                            android.os.Build.MODEL.startsWith("RG530") ||
                            android.os.Build.MODEL.startsWith("RG540") ||
                            android.os.Build.MODEL.startsWith("RG655") ||
                            android.os.Build.MODEL.startsWith("RG725") ||
                            android.os.Build.MODEL.startsWith("RG750") ||
                            android.os.Build.MODEL.startsWith("RG760") ||
                            android.os.Build.MODEL.startsWith("RG880") ||
                            android.os.Build.MODEL.startsWith("RG910") ||
                            android.os.Build.MODEL.startsWith("RG935")) {
                        isVideoRecordKey = true;
                    }
                }
                break;
            default:
                break;
        }

        DLog.log("RootActivity", "isVideoRecordKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ",BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isVideoRecordKey=" + isVideoRecordKey);
        writeLogging.writeLog("APP", "RootActivity,isVideoRecordKey,result : " + isVideoRecordKey);
        return isVideoRecordKey;
    }

    public static boolean isAudioRecordKey(int keyCode) {
        // Two codes, each for a single model.
        boolean isAudioRecordKey = false;

        writeLogging.writeLog("APP", "RootActivity,isAudioRecordKey,keyCode : " + keyCode);

        switch (keyCode) {
            case 134:
                if(android.os.Build.MODEL.equals("LIVE ST20")) {
                    isAudioRecordKey = true;
                }
                break;

            case 173:
                if(android.os.Build.MODEL.equals("C350")) {
                    isAudioRecordKey = true;
                }
                break;

            default:
                break;
        }

        DLog.log("RootActivity", "isAudioRecordKey : keyCode=" + keyCode + "," +
                "MANUFACTURER=" + android.os.Build.MANUFACTURER + ",BRAND=" + android.os.Build.BRAND + ", MODEL=" + android.os.Build.MODEL + ", isAudioRecordKey=" + isAudioRecordKey);
        writeLogging.writeLog("APP", "RootActivity,isAudioRecordKey,result : " + isAudioRecordKey);
        return isAudioRecordKey;
    }

    /**
     * Checks whether the key code is the take-picture key of the current device model.
     */
    public static boolean isTakePictureKey(int keyCode) {

        // Three codes, each for its own device. Any other code returns false.
        boolean result = false;


        writeLogging.writeLog("APP", "RootActivity,isTakePictureKey,keyCode : " + keyCode);


        // Requires both code 1081 and a model that starts with one of the listed prefixes.
        if (keyCode == 1081 && Build.MODEL.startsWith("RG")) {
            if (Build.MODEL.startsWith("RG440") || Build.MODEL.startsWith("RG190") ||
                    Build.MODEL.startsWith("RG530") || Build.MODEL.startsWith("RG540") ||
                    Build.MODEL.startsWith("RG655") || Build.MODEL.startsWith("RG725") ||

                    Build.MODEL.startsWith("RG750") || Build.MODEL.startsWith("RG760") ||
                    Build.MODEL.startsWith("RG880") || Build.MODEL.startsWith("RG910") ||
                    Build.MODEL.startsWith("RG935")) {
                result = true;

            } else {
                result = false;
            }

        } else if (keyCode == 136) {
            // LIVE ST20 device key value
            if (Build.MODEL.equals("LIVE ST20")) {
                result = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // C350 device key value
            if (Build.MODEL.equals("C350")) {
                result = true;
            }
        } else {
            result = false;
        }


        DLog.log("RootActivity", "isTakePictureKey : "
                + "keyCode=" + keyCode + ","
                + "MANUFACTURER=" + Build.MANUFACTURER + ","
                + "BRAND=" + Build.BRAND + ", "
                + "MODEL=" + Build.MODEL + ", "
                + "isTakePictureKey=" + result);


        writeLogging.writeLog("APP", "RootActivity,isTakePictureKey,result : " + result);


        return result;
    }

    public static boolean isVideoShareKey(int keyCode) {


        // Only one code on one model counts here. onKeyDown and onKeyUp also accept the video
        // share code from preferences.
        boolean result = false;


        writeLogging.writeLog("APP", "RootActivity,isVideoShareKey,keyCode : " + keyCode);


        if (keyCode == 174) {

            if (Build.MODEL.equals("LIVE ST20")) {
                result = true;
            }
        }


        DLog.log("RootActivity", "isVideoShareKey : "
                + "keyCode=" + keyCode + ","
                + "MANUFACTURER=" + Build.MANUFACTURER + ","
                + "BRAND=" + Build.BRAND + ", "
                + "MODEL=" + Build.MODEL + ", "
                + "isVideoShareKey=" + result);


        writeLogging.writeLog("APP", "RootActivity,isVideoShareKey,result : " + result);


        return result;
    }

    /**
     * PTT key down event handling
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returns true to consume a key. Most function keys are only consumed here and act in
        // onKeyUp. The down event only starts press-and-hold transmission, and the first match in
        // this order decides.
        DLog.log(TAG, "onKeyDown keyCode :" + keyCode);


        WriteLogging.getInstance(this).writeLog("APP", "RootActivity,onKeyDown,keyCode : " + keyCode);


        // Foreground channel
        ProPTTChannel focusedChannel = repository.getForegroundChannel();
        // 포커스된 방송 채널이 있는 경우

        if (focusedChannel != null) {

            // The external PTT button settings apply only while a channel has focus. Without a
            // focused channel, these keys fall through to the checks below.
            if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_UP) {
                // volume up key pressed

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // MP3 mode, no music playing, or the last PTT play button is allowed while media plays
                    if (client.getPlayMode() == ProPTTConst.MP3 || !audioManager.isMusicActive() || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()) {
                        // if key is pressed down
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                            // if operation mode is press & hold
                            if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                                // Only the first down event of a hold starts transmission.
                                // Auto-repeats have a repeat count above 0 and are ignored, and
                                // toggle mode acts in onKeyUp.
                                handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, ProPTTChannel.LOCK_TYPE_KEY);
                            }
                        }
                    }

                    // consume the volume up key
                    return true;
                }

            } else if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_DOWN) {
                // volume down key pressed

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                    // MP3 mode, no music playing, or the last PTT play button is allowed while media plays
                    if (client.getPlayMode() == ProPTTConst.MP3 || !audioManager.isMusicActive() || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()) {
                        // if key is pressed down
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                            // if operation mode is press & hold
                            if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                                handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, ProPTTChannel.LOCK_TYPE_KEY);
                            }
                        }
                    }

                    // consume the volume down key
                    return true;
                }

            } else if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.CUSTOM) {
                // if user have set custom key mode

                if (preferences.getCustomButtonValue() == keyCode) {

                    // if operation mode is press & hold
                    if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {

                        if (event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getRepeatCount() == 0) {

                            // handle key down
                            handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, ProPTTChannel.LOCK_TYPE_KEY);
                        }
                    }


                    // The custom key is consumed even in toggle mode, so its down event reaches
                    // nothing else.
                    return true;
                }
            }
        }

        // The headset hook is always consumed. Only push-and-hold earphone mode acts on the down
        // event, and focusedChannel may be null, which handlePressAndHoldKeyDown ignores.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            // headset hook key pressed

            // if the earphone button is set to push & hold
            if (preferences.getEarphoneButtonValue() == PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_PUSH_AND_HOLD) {
                // if key is down
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    // handle key down
                    handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, ProPTTChannel.LOCK_TYPE_EARPHONE);
                }
            }

            return true;
        }

        // These recording and picture keys are consumed on the down event, so only onKeyUp acts on
        // them.
        if (preferences.getCustomVideo1ButtonValue() == keyCode) {
            // video button 1 is consumed
            return true;
        }

        if (preferences.getCustomVideo2ButtonValue() == keyCode) {
            // video button 2 is consumed
            return true;
        }

        if (preferences.getCustomAudioButtonValue() == keyCode) {
            return true;
        }

        if (preferences.getCustomPictureButtonValue() == keyCode) {
            return true;
        }


        // With the SOS long key in use, the event continues through the checks, so a long press
        // can still be detected elsewhere.
        if (preferences.getCustomSOSButtonValue() == keyCode) {
            // with the SOS long key in use, the key is propagated
            if (!preferences.isUseSOSLongKey()) {
                return true;
            }

        }

        // Whether to use the channel switching key
        // If the key is a channel switching key, it is not propagated.
        if ((preferences.getCustomChannelPreviousButtonValue() == keyCode) ||
                (preferences.getCustomChannelNextButtonValue() == keyCode)) {
            return true;
        }

        // Keys bound to last-PTT play, including volume keys chosen for it, are consumed here.
        PTTPreferences.LastPTTPlayButtonType type = preferences.getLastPTTPlayButtonType();
        if ((preferences.getLastPTTPlayButtonValue() == keyCode) ||
                (type == PTTPreferences.LastPTTPlayButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                (type == PTTPreferences.LastPTTPlayButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }

        // Video share keys are consumed here; onKeyUp starts or stops the share.
        if (preferences.getVideoShareButtonValue() == keyCode || isVideoShareKey(keyCode)) {

            return true;

        }


        // Device PTT keys are always consumed. Transmission starts only when a channel has focus
        // and the press type is press-and-hold.
        if (isDefaultKey(keyCode)) {

            // if there is a focused channel, & push button type is press & hold
            if (focusedChannel != null &&
                    preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                // if key is down
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, ProPTTChannel.LOCK_TYPE_KEY);
                }
            }

            return true;
        }


        // Device SOS keys are consumed on the down event and act on release.
        if (isSOSKey(keyCode)) {
            return true;
        }


        // A long press on the channel up / down keys is not consumed here
        if ((isChannelUpKey(keyCode) ||
                isChannelDownKey(keyCode)) && !event.isLongPress()) {
            return true;
        }


        // Function, current-channel and last-PTT device keys are consumed without any action on
        // the down event.
        if (isFuncKey(keyCode)) {
            return true;
        }


        if (isCurrentChannelKey(keyCode)) {
            return true;
        }


        if (isLastPTTKey(keyCode)) {
            return true;
        }

        // Bluetooth states 20 and 29 use the Bluetooth volume
        switch (keyCode) {
            // The remaining volume keys open the app's volume popup and step the level by one. On
            // the selected Bluetooth states, the SCO stream is changed instead.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {
                    changeDownBt(true);
                } else {
                    changeDownDialog(true);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {
                    changeUpBt(true);
                } else {
                    changeUpDialog(true);
                }
                return true;

            default:
                // Any other key goes to the default handling.
                return super.onKeyDown(keyCode, event);
        }
    }

    private void createDialogVol() {
        // Builds the popup from the activity at the top of the activity manager's list, which is
        // not necessarily this one.
        Activity lastActivity = ActivityManager.getInstance().lastActivity();
        view = lastActivity.getLayoutInflater().inflate(R.layout.custom_seekbar, null);

        mPopupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        int density  = dm.densityDpi;
        if(density <= 120){

            y=0;

        }
        y = -Math.round(density / 6 * (getApplicationContext().getResources().getDisplayMetrics().xdpi / 160.0F));

        // Outside touches are intercepted below. On MainActivity the close is delayed 200 ms
        // through the handler; elsewhere the popup closes at once.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);

        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Activity activity = ActivityManager.getInstance().lastActivity();

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                    if (activity instanceof MainActivity) {
                        handler.sendEmptyMessageDelayed(0, 200);
                    } else {
                        mPopupWindow.dismiss();
                    }


                    return true;
                }


                return false;
            }
        });

        // The seek bar maximum comes from nMax, which the volume method that called setVol has
        // already read.
        volumeSeekBar = (SeekBar) view.findViewById(R.id.seekBar_vol);
        text_volumn = (TextView) view.findViewById(R.id.text_volumn);

        volumeSeekBar.setMax(nMax);


        channel = repository.getForegroundChannel();

        // Starts the four-second auto-close as soon as the popup is built.
        handler.sendEmptyMessageDelayed(0, 4000);

    }

    // Volume up on stream 6 (Bluetooth SCO)
    public void changeUpBt(boolean Confirm) {

        // Reads the level and maximum of stream 6, moves the level up one step, updates the popup,
        // then writes the new level.
        channel = repository.getForegroundChannel();

        nMax = audioManager.getStreamMaxVolume(6);
        nCurrentVolumn = audioManager.getStreamVolume(6);
        if (Confirm) {

            nCurrentVolumn++;

            // After the increment, the level is at least 1 whenever it started at 0 or more. In
            // vibrate mode the ringer returns to normal. In silent mode it moves to vibrate and
            // the level is forced to 0, so one press steps from silent to vibrate and the next
            // press raises the volume.
            if (nCurrentVolumn >= 1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                //진동모드 일때
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {

                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                } else if (ringerMode == AudioManager.RINGER_MODE_SILENT)

                    try {
                        nCurrentVolumn = 0;
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);/// 사일런트모드 일때
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
            }



            // Clamps at the top: with a maximum of 15 and a level of 15, the increment gives 16,
            // which is reset to 15.
            if (nCurrentVolumn > nMax) {
                nCurrentVolumn = nMax;
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            channel = repository.getForegroundChannel();
            if (channel == null) {
                channelName = "";
            } else {
                channelName = channel.getChannelName();
            }

            setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, Confirm);

            // Flag 0 sets the level without the system volume panel or sound; the app's popup
            // shows it instead.
            audioManager.setStreamVolume(6, nCurrentVolumn, 0);

        } else {
            // With Confirm false, which is the key-up path, the level is not changed. The current
            // level is written back with FLAG_PLAY_SOUND, so only the feedback sound plays.
            audioManager.setStreamVolume(6, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);
        }

    }

    public void changeUpDialog(boolean Confirm) {

        channel = repository.getForegroundChannel();

        // MP3 play mode with the speaker on uses the music stream; every other case uses the voice
        // call stream. The same test picks the stream for the write below.
        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        } else {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }

        if (Confirm) {
            nCurrentVolumn++;

            // The ringer steps match changeUpBt: vibrate returns to normal, and silent moves to
            // vibrate with the level forced to 0.
            if (nCurrentVolumn >= 1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                //진동모드 일때
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {

                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                } else if (ringerMode == AudioManager.RINGER_MODE_SILENT)

                    try {
                        nCurrentVolumn = 0;
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);/// 사일런트모드 일때
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
            }

            if (nCurrentVolumn > nMax) {
                nCurrentVolumn = nMax;
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            // A null foreground channel gives an empty name and channel ID 0 for the amplification
            // lookup.
            channelName = channel == null ? "" : channel.getChannelName();

            setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, Confirm);



            if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, 0);
            }
        } else {
            // With Confirm false, the unchanged level is written back to the chosen stream with
            // FLAG_PLAY_SOUND.
            if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);

            }
        }

    }

    // Volume down on stream 6 (Bluetooth SCO)
    public void changeDownBt(boolean Confirm) {

        // Reads stream 6, steps it down by one, and at 0 switches a normal ringer to vibrate.
        channel = repository.getForegroundChannel();

        nMax = audioManager.getStreamMaxVolume(6);
        nCurrentVolumn = audioManager.getStreamVolume(6);


        if (Confirm) {

            nCurrentVolumn--;
            // The level is clamped at 0, and reaching 0 switches a normal ringer to vibrate.
            if (nCurrentVolumn <= 0) {
                nCurrentVolumn = 0;

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();

                // switch to vibrate mode when the volume reaches zero
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {

                    try {

                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();

                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                }

                // Reaching 0 restarts the popup timer, even when the ringer was not normal.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            if (channel == null) {
                channelName = "";
            } else {
                channelName = channel.getChannelName();
            }

            setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, Confirm);

            audioManager.setStreamVolume(6, nCurrentVolumn, 0);

        } else {
            audioManager.setStreamVolume(6, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);
        }

    }

    public void changeDownDialog(boolean Confirm) {


        channel = repository.getForegroundChannel();

        // Uses the same stream choice as changeUpDialog.
        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        } else {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);


        }

        if (Confirm) {
            nCurrentVolumn--;
            // At 0, a normal ringer moves to vibrate unless the INI value UseGoToVibration is
            // "false" after trimming. An absent value keeps the switch.
            if (nCurrentVolumn <= 0) {
                nCurrentVolumn = 0;

                // unless the INI setting is "false", go to vibrate mode
                if (iniRepository.isUseGoToVibration() == null
                        || !iniRepository.isUseGoToVibration().trim().equals("false")) {

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = audioManager.getRingerMode();
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                        } catch (SecurityException e) {
                            e.getStackTrace();
                        }
                    }

                }


                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            if (channel == null) {
                channelName = "";
            } else {
                channelName = channel.getChannelName();
            }

            setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, Confirm);



            if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, 0);
            }
        } else {
            if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);

            }
        }


    }

    public void setVolNormal() {
        // Restores the level that setVolVibrate saved in preferences, sets the ringer to normal,
        // and shows the result in the popup.
        channel = repository.getForegroundChannel();
        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolumn = preferences.getMp3Volume();

        } else {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nCurrentVolumn = preferences.getVOIPVolume();
        }

        // A saved level of 0 is raised to 1, so leaving vibrate never restores silence.
        if (nCurrentVolumn == 0) {
            nCurrentVolumn = 1;
        }


        AudioManager systemAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            systemAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            e.getStackTrace();
        }


        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 4000);

        if (channel == null) {
            channelName = "";
        } else {
            channelName = channel.getChannelName();
        }

        setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, false);



        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, 0);
        }
    }

    public void setVolVibrate() {

        // Saves the current level of the chosen stream to preferences before zeroing it, so
        // setVolNormal can restore it later.
        channel = repository.getForegroundChannel();
        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            preferences.setMp3Volume(nCurrentVolumn);

        } else {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            preferences.setVOIPVolume(nCurrentVolumn);
        }

        // Level 0 is written to the stream after the ringer has been set to vibrate.
        nCurrentVolumn = 0;
        AudioManager systemAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            systemAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            e.getStackTrace();
        }


        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 4000);

        if (channel == null) {
            channelName = "";
        } else {
            channelName = channel.getChannelName();
        }

        setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, false);


        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, 0);
        }
    }

    protected void showVolumePopupWindow() {

        // The popup is placed 200 px below the top of the window, centered horizontally.
        final int size = 200;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int sizedpi = metrics.densityDpi;
        if (sizedpi <= 120) {//ldpi
            y = 0;
        } else if (sizedpi > 120 && sizedpi <= 200) {//mdpi hdpi
            y = 20;
        } else {//xhdpi+
            y = 50;
        }

        // Nothing is shown if the popup has not been created; setVol creates it first.
        if (mPopupWindow != null) {
            Activity lastActivity = ActivityManager.getInstance().lastActivity();
            if (lastActivity != null) {
                // The top activity's window supplies the anchor's window token for
                // showAtLocation. The popup's own content view is not changed.
                view = lastActivity.getWindow().getDecorView();
                // The show is delayed 500 ms and skipped if the top activity is finishing by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!lastActivity.isFinishing()) {
                            mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, size);
                        }
                    }
                }, 500);
            }
        }
    }

    public void setVol(int max, int vol, int imgId, int bt_resId, String text, boolean vib) {
        // Creates the popup on first use, sets the seek bar's range, label and position, shows the
        // popup if it is hidden, and restarts the four-second auto-close.
        channel = repository.getForegroundChannel();
        if (mPopupWindow == null) {
            createDialogVol();
        }

        if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {//이미 블루투스가 연결되어있을 시
            volumeSeekBar.setMax(max);
            text_volumn.setText(getString(R.string.BluetoothVolume));
        } else {
            volumeSeekBar.setMax(max);
            text_volumn.setText(getString(R.string.Volume));
        }

        if (!mPopupWindow.isShowing()) {
            showVolumePopupWindow();
        }

        volumeSeekBar.setProgress(vol);
        // Each call installs a new listener that replaces the previous one.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging writes the chosen stream at once, without system UI. The stream choice
                // matches the volume methods.
                if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {//이미 블루투스가 연결되어있을 시
                    audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, progress, 0);
                } else {
                    if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {//스피커가 켜진상태에서만 MUSIC
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
                    }
                }
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeMessages(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
                // Releasing the bar at 0 with a normal ringer switches to vibrate through
                // setVolVibrate. Releasing it above 0 returns any non-normal ringer to normal.
                if (seekBar.getProgress() == 0) {//volume 0이면 진동모드
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        setVolVibrate();
                        ringerMode = audioManager.getRingerMode();
                        return;
                    }
                } else {
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {

                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                        } catch (SecurityException se) {
                            se.getStackTrace();
                        }

                        ringerMode = audioManager.getRingerMode();
                    }
                }
            }
        });

        // Every call restarts the auto-close, so repeated key presses keep the popup open.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 4000);
    }

    public static void handlePressAndHoldKeyDown(int lockMediaProfile, ProPTTChannel channel, int lockType) {
        // Only lock states 0 and 4 act here; all other states are left alone.
        if (channel != null) {
            int lockState = channel.getLockState();
            DLog.log("RootActivity", "handlePressAndHoldKeyDown lockState : " + lockState + " channel.getLockType() : " + channel.getLockType() + " lockType : " + lockType);
            switch (lockState) {
                // In state 0, the profile and lock type are set before lock is called, so the lock
                // carries them.
                case 0:
                    channel.setLockMediaProfile(lockMediaProfile);
                    channel.setLockType(lockType);
                    DLog.log("RootActivity", "handlePressAndHoldKeyDown call lock <====");
                    channel.lock(false, 0);
                    break;
                // In state 4, a lock request is queued for the given type.
                case 4:
                    channel.setRequestLockWhenLocking(true, lockType);
                    break;
            }
        }
    }

    public static void handleToggleKeyUp(int lockMediaProfile, ProPTTChannel channel, int lockType) {
        // A toggle press starts a lock, stops one, or flips a queued request, depending on the
        // lock state.
        if (channel != null) {
            int lockState = channel.getLockState();
            switch (lockState) {
                case 0:
                    channel.setLockMediaProfile(lockMediaProfile);
                    channel.setLockType(lockType);
                    channel.lock(false, 0);
                    break;
                // States 2 and 3 unlock only when the lock came from the same source type, so an
                // earphone toggle cannot end a lock that a key started.
                case 2:
                case 3:
                    if (channel.getLockType() == lockType) {
                        channel.unlock();
                    }
                    break;
                // In state 4 the queued request is flipped, so a second toggle press cancels the
                // first.
                case 4:
                    channel.setRequestLockWhenLocking(!channel.isRequestLockWhenLocking(), lockType);
                    break;
            }
        }
    }

    public static void handlePressAndHoldKeyUp(ProPTTChannel channel, int lockType) {
        if (channel != null) {
            // Any queued request is cancelled first, so releasing the key during state 4 does not
            // lock afterwards.
            channel.setRequestLockWhenLocking(false, lockType);
            int lockState = channel.getLockState();
            DLog.log("RootActivity", "handlePressAndHoldKeyUp lockState : " + lockState + " channel.getLockType() : " + channel.getLockType() + " lockType : " + lockType);
            switch (lockState) {
                case 2:
                case 3:
                    if (channel.getLockType() == lockType) {
                        channel.unlock();
                    }
                    break;
            }
        }
    }

    /** The video key starts a recording into the app folder, or stops it and writes its row; a file that cannot be opened starts none. */
    private void recordVideo() {
        // The first press starts recording to a file named from the start time. The second press
        // stops it and writes the database row with the start and end times.
        mVideoRecorder = VideoRecordManager.getInstance(this);
        if (!repository.isVideoRecording()) {
            // The start time is kept in recordStartDate here, so the row written on stop gets the
            // same time as the file name.
            recordFilePath = new File(strAppHome, DateFormat.getDefault().format(recordStartDate = new Date()) + ".mp4").getAbsolutePath();
            if (!mVideoRecorder.start(false, false, rotation(preferences.getFileRotationType()), rotation(preferences.getPreviewRotationType()), recordFilePath))
                return;
        } else {
            mVideoRecorder.stop(false);
            recordDB.insertRecord(repository.getMyDBID(), RecordDB.VIDEO, recordFilePath, recordStartDate, new Date());
        }
        // Reached only after a successful start or after any stop, so the flag always flips
        // together with the recorder state.
        repository.setVideoRecording(!repository.isVideoRecording());
    }

    /** The audio key starts a recording into the app folder, or stops it and writes its row; a file that cannot be opened starts none. */
    private void recordAudio() {
        // Uses the same start and stop flow as recordVideo, with an .m4a file and the AUDIO record
        // type.
        mAudioRecorder = AudioRecordManager.getInstance(this);
        if (!repository.isAudioRecording()) {
            recordFilePath = new File(strAppHome, DateFormat.getDefault().format(recordStartDate = new Date()) + ".m4a").getAbsolutePath();
            if (!mAudioRecorder.start(false, false, recordFilePath))
                return;
        } else {
            mAudioRecorder.stop(false);
            recordDB.insertRecord(repository.getMyDBID(), RecordDB.AUDIO, recordFilePath, recordStartDate, new Date());
        }
        repository.setAudioRecording(!repository.isAudioRecording());
    }

    /** PTTService writes the picture's row when VideoPictureManager reports the file (action.record.picture.done). */
    private void takePicture() {
        mVideoPictureRecorder = VideoPictureManager.getInstance(this);
        // The flag is set before the capture starts. The picture's file name is built from the
        // current time.
        repository.setTakePicturing(true);
        mVideoPictureRecorder.start(rotation(preferences.getFileRotationType()), rotation(preferences.getPreviewRotationType()),
                new File(strAppHome, DateFormat.getDefault().format(new Date()) + ".jpg").getAbsolutePath());
    }

    /** Degrees of a rotation setting; AUTO keeps the managers' default of 90. */
    protected static int rotation(PTTPreferences.RotationType type) {
        // For example, a type at ordinal 3 gives (3 - 1) * 90 = 180 degrees.
        return type == PTTPreferences.RotationType.AUTO ? 90 : (type.ordinal() - 1) * 90;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up side of key handling: the first matching check acts and returns true, and
        // only unmatched keys reach the superclass.
        DLog.log(TAG, "onKeyUp11 keyCode :" + keyCode);
        WriteLogging.getInstance(this).writeLog("APP", "RootActivity,onKeyUp,keyCode : " + keyCode);
        ProPTTChannel channel = repository.getForegroundChannel();
        // A cancelled key-up is consumed without any action.
        if (event.isCanceled()) {
            return true;
        }
        // Per-device key overrides from the repository take precedence over the INI key codes
        // below.
        Map<String, String> deviceRelMap = repository.getDeviceCustomContent();

        if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_UP) {//볼륨 UP버튼으로 설정
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Uses the same media and play-mode condition as onKeyDown. Toggle mode switches
                // the lock here, while press-and-hold releases it.
                if ((client.getPlayMode() == ProPTTConst.MP3 || !audioManager.isMusicActive() || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()) && channel != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.TOGGLE) {
                        handleToggleKeyUp(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_KEY);
                    } else {
                        handlePressAndHoldKeyUp(channel, ProPTTChannel.LOCK_TYPE_KEY);
                    }
                }
                return true;
            }
        } else if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_DOWN) {//볼륨 DOWN버튼으로 설정
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if ((client.getPlayMode() == ProPTTConst.MP3 || !audioManager.isMusicActive() || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()) && channel != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {

                    if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.TOGGLE) {
                        handleToggleKeyUp(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_KEY);
                    } else {
                        handlePressAndHoldKeyUp(channel, ProPTTChannel.LOCK_TYPE_KEY);
                    }
                }
                return true;
            }
        } else if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.CUSTOM) {//CUSTOM으로 설정
            if (preferences.getCustomButtonValue() == keyCode) {
                if (channel != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.TOGGLE) {
                        handleToggleKeyUp(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_KEY);
                    } else {
                        handlePressAndHoldKeyUp(channel, ProPTTChannel.LOCK_TYPE_KEY);
                    }
                }
                return true;
            }
        }

        // Push-and-hold releases the earphone lock. Any other earphone mode toggles it, even with
        // a null channel, which the handler ignores.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (preferences.getEarphoneButtonValue() == PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_PUSH_AND_HOLD) {//푸시앤홀드
                if (channel != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    handlePressAndHoldKeyUp(channel, ProPTTChannel.LOCK_TYPE_EARPHONE);
                }
            } else {//토글
                handleToggleKeyUp(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_EARPHONE);
            }
            return true;
        }
        //오디오, 동영상, 기타녹화는 가능한 상황에서만 처리
        int video1Keycode;
        // When the map has a value, it is parsed as an integer; otherwise the INI code is used.
        if (deviceRelMap != null && deviceRelMap.containsKey("Video1Keycode")) {
            video1Keycode = Integer.parseInt(deviceRelMap.get("Video1Keycode"));
        } else {
            video1Keycode = iniRepository.getVideo1Keycode();
        }
        if (keyCode == video1Keycode) {
            // Video needs a gap of more than 600 ms since the last click, no audio recording in
            // progress, and API 23 or later.
            if (isClickable() && !repository.isAudioRecording() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(this, VIDEO_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, VIDEO_PERMISSIONS, 1000);
                } else {
                    // Recording also needs the permission to draw over other apps. Without it, the
                    // settings prompt opens instead.
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        showFloatingnSettingDialog();
                    } else {
                        recordVideo();
                    }
                }
            }
            return true;
        }
        int audioKeycode;
        if (deviceRelMap != null && deviceRelMap.containsKey("AudioKeycode")) {
            audioKeycode = Integer.parseInt(deviceRelMap.get("AudioKeycode"));
        } else {
            audioKeycode = iniRepository.getAudioKeycode();
        }
        if (keyCode == audioKeycode) {
            // Audio is blocked while video is recording. Below API 23, permissions are not
            // checked.
            if (isClickable() && !repository.isVideoRecording()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(this, AUDIO_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, AUDIO_PERMISSIONS, 1002);
                } else {
                    recordAudio();
                }
            }
            return true;
        }
        int pictureKeycode;
        if (deviceRelMap != null && deviceRelMap.containsKey("PictureKeycode")) {
            pictureKeycode = Integer.parseInt(deviceRelMap.get("PictureKeycode"));
        } else {
            pictureKeycode = iniRepository.getPictureKeycode();
        }
        if (keyCode == pictureKeycode) {
            if (isClickable() && !repository.isVideoRecording() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(this, PICTURE_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, PICTURE_PERMISSIONS, 1003);
                } else {
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        showFloatingnSettingDialog();
                    } else {
                        takePicture();
                    }
                }
            }
            return true;
        }
        // The SOS key acts on release only when the long key is off, a channel has focus, the user
        // type is 3 or 4, and the repository allows the SOS key.
        if (keyCode == preferences.getCustomSOSButtonValue() && !preferences.isUseSOSLongKey()) {//sos키
            if (channel != null && (repository.getUserType() == 3 || repository.getUserType() == 4)) {
                if (repository.isUseSOSKey()) {
                    channel.callSOSFunction();
                }
            }
            return true;
        }
        // The button stored as the previous channel sends ChangeChannelType 0, and the one stored
        // as the next channel sends 1.
        int channelUpButtonValue = preferences.getCustomChannelPreviousButtonValue(); //이전채널
        int channelDownButtonValue = preferences.getCustomChannelNextButtonValue();//다음채널
        if (keyCode == channelDownButtonValue) {//다음채널 이동
            // Channel changes are skipped while this user holds the lock or no channel has focus,
            // but the key is still consumed.
            if (!repository.isLockedByMe() && repository.getForegroundChannel() != null) {
                // The skip preference chooses between the two service actions; only the action
                // name differs.
                if (preferences.isSkipConnectedChannel()) {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                } else {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.not.skip.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                }
            }
            return true;
        } else if (keyCode == channelUpButtonValue) {//이전채널 이동
            if (!repository.isLockedByMe() && repository.getForegroundChannel() != null) {
                if (preferences.isSkipConnectedChannel()) {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                } else {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.not.skip.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                }
            }
            return true;
        }
        // Device PTT keys release or toggle only when a channel has focus. Without one, they fall
        // through to the SOS and channel checks.
        if (isDefaultKey(keyCode)) {
            DLog.log(TAG, "onKeyUp isDefaultKey 11 channel=" + channel);
            if (channel != null) {
                DLog.log(TAG, "onKeyUp isDefaultKey 22 event.getAction()=" + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    DLog.log(TAG, "onKeyUp isDefaultKey 33");
                    PTTPreferences.PushButtonPressType type = preferences.getPushButtonPressType();
                    if (type == PTTPreferences.PushButtonPressType.TOGGLE) {
                        handleToggleKeyUp(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_KEY);
                    } else if (type == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                        handlePressAndHoldKeyUp(channel, ProPTTChannel.LOCK_TYPE_KEY);
                    }
                }
                return true;
            }
        }
        //SOS일때 & 롱SOS키셋팅아니면
        if (isSOSKey(keyCode) && channel != null && !preferences.isUseSOSLongKey()
                && (repository.getUserType() == 3 || repository.getUserType() == 4)) {
            // Device SOS keys follow the same rule as the custom SOS key above.
            if (repository.isUseSOSKey()) {
                channel.callSOSFunction();
            }
            return true;
        }
        // Device channel keys act only when this user does not hold the lock. While locked, they
        // fall through instead of being consumed.
        if (isChannelDownKey(keyCode) && !repository.isLockedByMe()) {//다음채널 이동
            if (repository.getForegroundChannel() != null) {
                if (preferences.isSkipConnectedChannel()) {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                } else {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.not.skip.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                }
            }
            return true;
        }
        // Device channel-up keys follow the same rule, with change type 0.
        if (isChannelUpKey(keyCode) && !repository.isLockedByMe()) {//이전채널 이동
            if (repository.getForegroundChannel() != null) {
                if (preferences.isSkipConnectedChannel()) {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                } else {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.not.skip.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                }
            }
            return true;
        }


        // -1, no key, when the map has no video share entry.
        int anotherRecordButton = -1;
        // A map value that is not a number is swallowed and leaves -1.
        try {
            if (deviceRelMap != null && deviceRelMap.containsKey("VideoShareKeycode")) {
                anotherRecordButton = Integer.parseInt(deviceRelMap.get("VideoShareKeycode"));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        //화상공유버튼 + 별도추가된 화상녹화버튼이 아닐 때
        if (preferences.getVideoShareButtonValue() != keyCode && anotherRecordButton != keyCode && !isVideoShareKey(keyCode)) {
            // Only non-share keys reach this branch. In AUTO button mode, volume keys re-apply the
            // level with a feedback sound, and code 281 flips the ringer between vibrate and
            // normal.
            if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.AUTO) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {//이미 블루투스가 연결되어있을 시
                        changeUpBt(false);
                    } else {
                        changeUpDialog(false);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {//이미 블루투스가 연결되어있을 시
                        changeDownBt(false);
                    } else {
                        changeDownDialog(false);
                    }
                    return true;
                }
            }
            // Code 281 is handled here on any device.
            if (keyCode == 281) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // toggle the ringer between vibrate and normal
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException se) {
                        se.getStackTrace();
                    }
                } else {
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException se) {
                        se.getStackTrace();
                    }
                }
                return true;
            }
            // Everything else goes to the default handling.
            return super.onKeyUp(keyCode, event);
        }

        // The video share key stops the running share, or starts one on the foreground channel,
        // after the description preset dialog when the server enforces a preset.
        if (channel != null && isClickable()) {
            // A running share is stopped. Otherwise a share starts, going through the preset
            // dialog first when the repository says presets are enforced.
            if (repository.getAnnounceVideoChannel() != null) {
                stopVideoShare(channel);
            } else if (repository.isEnforcedPreset()) {
                showVideoDescriptionEnforcedPresetDialog(true);
            } else {
                startVideoShareAfterVideoDescriptionPresetDialog();
            }
        }
        return true;
    }

    /** Undoes what MainActivity's start of the share did: the share on the channel, the stream, the camera, the announcer channel. */
    private void stopVideoShare(ProPTTChannel channel) {
        // The steps run in this order: the share is withdrawn from the channel, the stream and
        // preview stop, the manager is detached, the video channel closes, and the repository
        // forgets it.
        VideoChannel share = repository.getAnnounceVideoChannel();
        channel.unshareVideo(share.getChannelID());
        share.stopStream();
        share.stopPreview();
        share.setVideoShareManager(null);
        client.closeVideoChannel(share);
        repository.setAnnounceVideoChannel(null);
    }

    /**
     * The result of isRecommendUpdate.
     */
    public enum UpgradeType {
                UPGRADE_NONE,
                UPGRADE_SELECT,
                UPGRADE_MUST
    }

    public void showFloatingnSettingDialog() {
        // Follows the same dialog pattern as showWriteSettingDialog; OK opens the overlay
        // permission screen for this package.
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setGravity(Gravity.CENTER);
        dialogTitle.setText(getString(R.string.FloatingRequriedMessage));

        dialogView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        TextView delete = (TextView) dialogView.findViewById(R.id.txt_delete_button);
        delete.setText(getString(R.string.OK));
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                RootActivity.this.startActivity(intent);
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        dialogBuilder.setView(dialogView);

        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = dialogBuilder.show();
    }

    public UpgradeType isRecommendUpdate(JSONObject jobj) {
        // Compares the installed version name with LastAppVersion from the server result. Only
        // NONE or SELECT are returned here.
        try {
            String currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String lastAppVersion = null;

            if (jobj.has("LastAppVersion")) {
                lastAppVersion = jobj.getString("LastAppVersion");
            }

            if (lastAppVersion != null) {
                // A negative compareVersions result recommends an optional upgrade. An absent key
                // or any failure gives NONE.
                if (Util.compareVersions(currentAppVersion, lastAppVersion) < 0) {
                    return UpgradeType.UPGRADE_SELECT;
                }
            }
        } catch (Exception e) {
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,isRecommendUpdate,Exception," + e.getMessage());
        }
        return UpgradeType.UPGRADE_NONE;
    }

    public void gotoUpgrade() {
        // Needs the provisioning result. Without it, only the alert dialog is closed.
        JSONObject provisionResult = repository.getProvisionResult();

        if (provisionResult != null) {
            try {
                String upgradeUrl = "";
                String strUpgradeURL = provisionResult.getString("UpgradeURL");
                // The URL is stored encoded, so it is decoded first.
                upgradeUrl = URLDecoder.decode(strUpgradeURL);

                // A direct APK link is downloaded inside the app; any other link opens in a viewer
                // activity.
                if (upgradeUrl.endsWith(".apk")) {

                    // From API 33 no storage permission is requested. From API 23 to 32 the write
                    // permission must be granted first; otherwise it is requested with code 1015
                    // and the download does not start now.
                    if (Build.VERSION.SDK_INT >= 33) {
                        new DownloadFileFromApk().execute(upgradeUrl);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //앱에서 퍼미션을 요청하고, 허가해주고 할때 Landmark임.
                        if (ActivityCompat.checkSelfPermission(RootActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(RootActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1015);
                        } else {
                            new DownloadFileFromApk().execute(upgradeUrl);
                        }
                    } else {
                        new DownloadFileFromApk().execute(upgradeUrl);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure, such as an absent UpgradeURL, opens a fallback download page
                // instead.
                e.printStackTrace();
                //back up 용 공식홈
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.vendor.example/en/support_download.html"));
                startActivity(i);
            }
        }

        dismissAlertDialog();
    }

    public void showUpgrageProgressDialog() {
        // The dialog cannot be cancelled with back or an outside touch; only the cancel and retry
        // buttons close it.
        upgradeDialog = new Dialog(RootActivity.this);
        upgradeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        upgradeDialog.setCancelable(false);
        upgradeDialog.setContentView(R.layout.dialog_progress);

        upgradeProgressBar = (ProgressBar) upgradeDialog.findViewById(R.id.progress_horizontal);
        upgradeProgressText = (TextView) upgradeDialog.findViewById(R.id.value);
        cancel = (TextView) upgradeDialog.findViewById(R.id.cancel);
        retry = (TextView) upgradeDialog.findViewById(R.id.retry);
        title = (TextView) upgradeDialog.findViewById(R.id.title);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag stops the download loop at its next chunk and keeps onPostExecute from
                // showing retry.
                isCancel = true;
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
            }
        });

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                // Retry closes this dialog and runs the whole upgrade step again, which starts a
                // new download task and a new dialog.
                gotoUpgrade();
            }
        });

        upgradeDialog.show();
        // The layout width is set after show, because the window only gets its default size once
        // shown.
        upgradeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void installAPK(String apkName) {
        // The file path must match where doProcess saved it: the external cache from API 30, the
        // external storage root before that.
        try {
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                file = new File(this.getExternalCacheDir().getAbsolutePath() + "/" + apkName);
            } else {
                file = new File(Environment.getExternalStorageDirectory() + "/" + apkName);

            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri;
            // From API 24, a content URI from the FileProvider with a read grant is used, since
            // file URIs cannot be passed to other apps there. The authority must match the
            // provider's declaration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(this, "com.lorletra.proptt.upload.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(file);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivity(intent);
            // The activity finishes right after the installer starts.
            finish();
            dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgressDialog() {
        // Only one progress dialog exists at a time. A second call while it is showing does
        // nothing and does not extend the timeout.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.MyDialog);
            progressDialog.setCancelable(false);
            ProgressBar pb = new ProgressBar(this);
            progressDialog.addContentView(pb, new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
            progressDialog.show();
            progressDialogTimeoutHandler.removeCallbacks(progressDialogTimeoutRunnable);
            // Removing the callback before posting leaves a single pending timeout. After 10
            // seconds it disconnects the client, unless dismissProgressDialog removed it first.
            progressDialogTimeoutHandler.postDelayed(progressDialogTimeoutRunnable, 10 * 1000);
        }
    }

    /**
     * 업그레이드 확인 다이얼로그
     *
     * @param titleText   title
     * @param contentText content
     * @param confirmText 확인 button
     * @param cancelText  취소 button
     * @param listener    확인 button listener (null이면 다이얼로그를 닫는다)
     * @param listener2   취소 button listener (null이면 다이얼로그를 닫는다)
     */
    public void showUpgradeDialog(String titleText, String contentText, String confirmText, String cancelText, View.OnClickListener listener, View.OnClickListener listener2) {
        // Uses the same slot and button rules as the six-argument showAlertDialog, with the first
        // OK and cancel layout.
        dismissAlertDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(RootActivity.this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setText(titleText);

        TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_content);
        dialogContent.setText(contentText);

        TextView delete = (TextView) dialogView.findViewById(R.id.txt_delete_button);
        TextView cancel = (TextView) dialogView.findViewById(R.id.txt_cancel_button);
        delete.setText(confirmText);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        if (listener != null) {
            delete.setOnClickListener(listener);
        } else {
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        if (listener2 != null) {
            cancel.setOnClickListener(listener2);
        } else {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }
        cancel.setText(cancelText);
        builder.setView(dialogView);

        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    protected static void trustAllHosts(boolean useRootCertificate){
        // Rebuilds the shared static sslContext for each download attempt. With the flag set, it
        // trusts only the root certificate held by PTTRepository; otherwise it uses the platform's
        // default trust.
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");

            if (sslContext == null) {
                sslContext = SSLContext.getInstance("TLS");
            }

            // The certificate text is parsed as X.509 and put into an empty in-memory key store
            // under the alias "ca".
            if (useRootCertificate) {
                byte[] certificateData = PTTRepository.ROOT_CERTIFICATE.getBytes();

                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(certificateData);
                X509Certificate ca = (X509Certificate) factory.generateCertificate(inputStream);

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty key store.
                keyStore.load(null, null);

                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // No key managers are given, so no client certificate is sent.
                sslContext.init(null, tmf.getTrustManagers(), null);
            } else {
                // Null trust managers make the context use the platform's default trust.
                sslContext.init(null, null, null);
            }
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
        } catch (CertificateException e) {
            e.getMessage();
        } catch (KeyStoreException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        } catch (KeyManagementException e) {
            e.getMessage();
        }
    }

    protected void onLocaleChanged() {
        // Refreshes the notification text, then recreates every activity the manager tracks, so
        // each one reloads its resources.
        DLog.log(TAG, "onLocaleChanged");

        PTTNotificationManager.getInstance(this).localeChanged();

        List<Activity> list = ActivityManager.getInstance().getActivityList();
        for (Activity activity : list) {
            activity.recreate();
        }
    }

    public boolean validateMicAvailability() {
        // Probes the microphone by opening a recorder and briefly starting it. Returns false when
        // the recorder cannot initialize, is not idle, or does not enter the recording state.
        Boolean available = true;
        int SAMPLING_RATE_HZ = 44100;

        // 44100 Hz mono, with a 44100-byte buffer.
        AudioRecord audioRecorder = new AudioRecord
                (MediaRecorder.AudioSource.MIC, SAMPLING_RATE_HZ,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_DEFAULT, SAMPLING_RATE_HZ);
        try {
            if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            if (audioRecorder.getRecordingState()
                    != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;
            }
            audioRecorder.startRecording();
            if (audioRecorder.getRecordingState()
                    != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecorder.stop();
                available = false;
            }
            audioRecorder.stop();
        } finally {
            // Released in finally, so the microphone is freed on every path, including the early
            // return.
            audioRecorder.release();
        }

        return available;
    }

    public static Boolean isWifi(Context context) {
        // From API 23 the active network's capabilities are checked; earlier releases use the
        // legacy type of a connected active network. Any failure gives false.
        try {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network networkInfo = connManager.getActiveNetwork();

                if (networkInfo != null) {
                    NetworkCapabilities nc = connManager.getNetworkCapabilities(networkInfo);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return true;
                        }
                    }
                }
            } else {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return false;
    }

    public static Boolean isEthernet(Context context) {
        // Has the same structure as isWifi, checking the Ethernet transport.
        try {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network networkInfo = connManager.getActiveNetwork();

                if (networkInfo != null) {
                    NetworkCapabilities nc = connManager.getNetworkCapabilities(networkInfo);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return true;
                        }
                    }
                }
            } else {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return false;
    }

    public static Boolean isWifiOrEthernet(Context context) {
        // Combines the checks of isWifi and isEthernet in one pass; either transport gives true.
        try {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network networkInfo = connManager.getActiveNetwork();

                if (networkInfo != null) {
                    NetworkCapabilities nc = connManager.getNetworkCapabilities(networkInfo);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return true;
                        } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return true;
                        }
                    }
                }
            } else {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return false;
    }

    public Boolean is2G(Context context) {

        // Only the listed second-generation types give true. A missing telephony service or any
        // failure, for example a denied phone state permission, gives false.
        Boolean res = false;

        try{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                int networkType = tm.getNetworkType();

                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        res = true;
                        break;
                }
            }
        }catch (Exception e){
            e.getStackTrace();
        }

        return res;
    }

    public Boolean is3G(Context context) {

        // Works like is2G for the listed third-generation types; LTE and newer give false.
        Boolean res = false;

        try{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                int networkType = tm.getNetworkType();

                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        res = true;
                        break;
                }
            }
        }catch (Exception e){
            e.getStackTrace();
        }

        return res;
    }

    public String byteCalculation(String bytes){
        // Formats a byte count using the largest unit below it. For example, "1536" gives idx 1
        // and 1536 / 1024 = 1.5, shown as "1.5 KB", while "0" gives "0 bytes".
        try {
            Double bytesCount = Double.parseDouble(bytes);
            String[] s = { "bytes", "KB", "MB", "GB", "TB", "PB" };
            if (!bytes.equals("0")) {
                // The index is the floor of log base 1024. A non-number, a fraction below 1, or a
                // count that needs a unit beyond PB throws, and the method returns "0".
                int idx = (int) Math.floor(Math.log(bytesCount) / Math.log(1024));
                DecimalFormat df = new DecimalFormat("#,###.##");
                bytesCount = bytesCount / Math.pow(1024, Math.floor(idx));
                return (df.format(bytesCount) + " " + s[idx]);
            } else {
                return "0 " + s[0];
            }
        } catch (Exception e) {
            e.getMessage();
        } return "0";

    }

    public int alreadyUsedKey(int keyCode) {
        // Checks the functions in a fixed order, so a key bound to both PTT and SOS reports PTT.
        // Returns one of the KEY_ values.
        PTTPreferences.ExternalButtonType externalButtonType = preferences.getExternalButtonType();
        if (externalButtonType == PTTPreferences.ExternalButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP) return 1;
        if (externalButtonType == PTTPreferences.ExternalButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return 1;
        if (preferences.getCustomButtonValue() == keyCode) return 1;

        // video sharing
        if (preferences.getVideoShareButtonValue() == keyCode) return 3;

        // previous channel
        if (preferences.getCustomChannelPreviousButtonValue() == keyCode) return 4;

        // next channel
        if (preferences.getCustomChannelNextButtonValue() == keyCode) return 5;

        // SOS
        if (preferences.getCustomSOSButtonValue() == keyCode) return 6;

        // play last PTT
        PTTPreferences.LastPTTPlayButtonType lastPTTPlayButtonType = preferences.getLastPTTPlayButtonType();
        // Last-PTT play is checked last, so a key that is also bound to a channel or SOS function
        // reports that function.
        if (lastPTTPlayButtonType == PTTPreferences.LastPTTPlayButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP) return 2;
        if (lastPTTPlayButtonType == PTTPreferences.LastPTTPlayButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return 2;
        if (preferences.getLastPTTPlayButtonValue() == keyCode) return 2;

        return 0;
    }

    /**
     * 디폴트 언어를 사용자 언어로 바꾼다
     */
    protected void setDefaultLocaleByUserLanguage() {
        // Uses the profile's locale, unlike onCreate, which builds one from the language text.
        try {
            PTTRepository repository = RootActivity.repository;
            if (repository != null) {
                Locale locale = repository.getMine().geLocale();
                Locale.setDefault(locale);
                com.lorletra.propttsdk.utils.DLog.log(TAG, "setDefaultLocaleByUserLanguage Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
                Configuration config = new Configuration();
                if(android.os.Build.VERSION.SDK_INT >= 24){
                    Configuration creatingConfiguration = getResources().getConfiguration();
                    creatingConfiguration.setLocale(locale);
                    getResources().updateConfiguration(creatingConfiguration, getResources().getDisplayMetrics());
                }else{
                    config.locale = locale;
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void showVideoDescriptionEnforcedPresetDialog(final boolean callStartVideoShare) {
        // The resources are relocalized first, so the dialog strings follow the user's language.
        setDefaultLocaleByUserLanguage();
        DLog.log(TAG, "showVideoDescriptionPresetDialog Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(RootActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_video_description_preset_dialog, null, false);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.setting_storage);
        // The title shows the selection limit, for example "(Max 3)".
        tvTitle.setText(getString(R.string.VideoDescriptionTitle) + " (Max " + maxPresetSelection + ")");
        final EditText txt = (EditText) dialogView.findViewById(R.id.storage_capacity_input);
        final TextView tvClear = (TextView) dialogView.findViewById(R.id.storage_capacity_clear);
        final TextView tvSave = (TextView) dialogView.findViewById(R.id.storage_capacity_save);
        txt.setHint(" " + getString(R.string.SelectVideoDescription));

        // The header entry goes into a copy at index 0, which leaves the shared preset list
        // unchanged.
        final ArrayList<String> arTempVideoDescriptionPreset = (ArrayList<String>) arVideoDescriptionPreset.clone();
        arTempVideoDescriptionPreset.add(0, "[ " + getString(R.string.PresetList) + " ]");
        final String[] lists = arTempVideoDescriptionPreset.toArray(new String[arTempVideoDescriptionPreset.size()]);
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner_ip);
        DLog.log(TAG, "showVideoDescriptionPresetDialog arVideoDescriptionPreset : [" + arVideoDescriptionPreset + "] <==========");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lists);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The text field starts with the last saved description.
        txt.setText(repository.getLastVideoDescription());

        // Open the preset list right after the dialog appears
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            spinner.performClick();
        }, 500);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 is the header and adds nothing.
                if (position != 0) {
                    if (arSelectedVideoDescriptionPreset.size() < maxPresetSelection) {
                        String item = spinner.getSelectedItem().toString();
                        // Only the part before the first colon is kept, so "Fire: building"
                        // becomes "Fire". A colon at index 0 keeps the whole item.
                        int endIndex = item.indexOf(":");
                        if (endIndex > 0)
                            item = item.substring(0, endIndex);
                        item = item.trim();
                        boolean isExists = false;
                        // A preset that has already been chosen is not added twice.
                        for (int i = 0; i < arSelectedVideoDescriptionPreset.size(); i++) {
                            if (arSelectedVideoDescriptionPreset.get(i).equals(item)) {
                                isExists = true;
                            }
                        }
                        if (!isExists) {
                            arSelectedVideoDescriptionPreset.add(item);
                            // The chosen preset is appended to the text with a comma, so "A" plus
                            // "B" gives "A,B".
                            item = txt.getText().toString();
                            if (!item.isEmpty()) item += ",";
                            item = item + arSelectedVideoDescriptionPreset.get(arSelectedVideoDescriptionPreset.size() - 1);
                            txt.setText(item);
                            tvClear.setEnabled(true);
                            tvSave.setEnabled(true);
                        }
                    }
                    // Resetting to the header lets the same item fire again. The selection event
                    // at index 0 that this causes is ignored.
                    spinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // The chosen list is rebuilt from the saved text split on commas, skipping empty parts, so
        // the limit and duplicate checks see what was saved.
        arSelectedVideoDescriptionPreset.clear();
        String[] presets = repository.getLastVideoDescription().split(",");
        DLog.log(TAG, "showVideoDescriptionPresetDialog presets.length=" + presets.length);
        for (int j = 0; j < presets.length; j++){
            if (!presets[j].isEmpty()) {
                arSelectedVideoDescriptionPreset.add(presets[j]);
                DLog.log(TAG, "showVideoDescriptionPresetDialog presets[j]=" + presets[j]);
            }
        }
        // Clear is enabled only when something was saved. Save keeps its layout state until a
        // preset is added.
        tvClear.setEnabled(arSelectedVideoDescriptionPreset.size() > 0);

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the text field holds is saved, including manual edits.
                repository.setLastVideoDescription(txt.getText().toString());
                if (mDialog != null) mDialog.dismiss();
                if (callStartVideoShare)
                    startVideoShareAfterVideoDescriptionPresetDialog();
            }
        });

        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt.setText("");
                arSelectedVideoDescriptionPreset.clear();
                tvClear.setEnabled(false);
                tvSave.setEnabled(false);
            }
        });

        (dialogView.findViewById(R.id.storage_capacity_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) mDialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);

        // A dialog already in mDialog is replaced.
        if (mDialog != null) { mDialog.dismiss(); }
        mDialog = dialogBuilder.show();
    }

    /**
     * Empty here. onKeyUp and the preset dialog both call it, so a subclass override supplies the
     * share start.
     */
    public void startVideoShareAfterVideoDescriptionPresetDialog() {

    }

    /**
     * An empty default listener body.
     */
    @Override
    public void onVideShareStopped() {

    }

    @Override
    public void onVideoShareDescriptionPreset(ProPTTChannel channel, int maxPreset, String description) {

    }

    /**
     * Hostname checks are delegated to the platform's default verifier, whatever the constructor
     * flag is.
     */
    class MyHostnameVerifier implements HostnameVerifier {
        boolean useLocalTrustManager;
        public MyHostnameVerifier(boolean useLocalTrustManager) {
            this.useLocalTrustManager = useLocalTrustManager;
        }
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Downloads the APK in the background, shows the progress in the upgrade dialog, and installs
     * the file when done.
     */
    public class DownloadFileFromApk extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created on the main thread before the background work starts.
            showUpgrageProgressDialog();
        }

        @Override
        protected String doInBackground(String... f_url) {
            // The first try trusts the platform's CAs. A handshake failure whose message names a
            // certificate path validation error is retried with the bundled root certificate, up
            // to two times.
            isError = false;
            try {
                /** Firstly try to use the system trusted CA list **/
                doProcess(false, DownloadFileFromApk.this, f_url);
            } catch (SSLHandshakeException e) {
                /** If the SSL cert doesn't match we'll handle that here by trying to use the internal cert bundle **/
                e.printStackTrace();
                try {
                    if(e.getMessage().indexOf("java.security.cert.CertPathValidatorException") >= 0) {
                        try {
                            doProcess(true, DownloadFileFromApk.this, f_url);
                            isError = false;
                        } catch (Exception e1) {
                            com.lorletra.propttsdk.utils.DLog.log(TAG, "DownloadFileFromURL doProcess Exception : " + e1.getMessage());
                            try {
                                doProcess(true, DownloadFileFromApk.this, f_url);
                                isError = false;
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                isError = true;
                            }
                        }
                    } else {
                        // Other handshake failures are retried once with the platform's trust.
                        doProcess(false, DownloadFileFromApk.this, f_url);
                        isError = false;
                    }
                } catch (Exception ie) {
                    ie.printStackTrace();
                    isError = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Any other failure is also retried once with platform trust. isError records
                    // whether the final attempt failed.
                    doProcess(false, DownloadFileFromApk.this, f_url);
                    isError = false;
                } catch (Exception ie) {
                    ie.printStackTrace();
                    isError = true;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            com.lorletra.propttsdk.utils.DLog.log(TAG, "onProgressUpdate progress : " + progress[0]);

            try {
                // Progress arrives as a percentage string. A value that does not parse is ignored.
                upgradeProgressBar.setProgress(Integer.parseInt(progress[0]));
                upgradeProgressText.setText(progress[0]+"%");
                title.setText(getString(R.string.Downloading));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
            // post-executing after downloaded is done.
            if (isCancel) {
                // After a cancel, the dialog is simply closed.
                if (upgradeDialog != null) {
                    if (upgradeDialog.isShowing()) upgradeDialog.dismiss();
                }
            } else {
                // Otherwise, retry is shown and the title is set to the failure text.
                retry.setVisibility(View.VISIBLE);
                title.setText(getString(R.string.DownloadFailed));
            }
        }

        /**
         * Opens the connection, saves the body to a file named after the URL, and installs it
         * unless the transfer was cancelled.
         */
        private void doProcess(boolean useLocalTrustManager, AsyncTask task, String... f_url) throws Exception {
            String progress;
            int count;
            URL url = new URL(f_url[0]);

            // The static SSL context is rebuilt for this attempt before the connection uses it.
            trustAllHosts(useLocalTrustManager);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            // Only https URLs get the custom socket factory and hostname verifier.
            if (f_url[0].toLowerCase().startsWith("https")) {
                if (sslContext != null)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new MyHostnameVerifier(useLocalTrustManager));
            }
            connection.connect();

            // Uses the same directory rule as installAPK, which opens the file by name.
            File updateFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getExternalCacheDir() : Environment.getExternalStorageDirectory();
            // The name after the last slash is used, so a URL ending in "/files/app.apk" is saved
            // as app.apk. Without a slash past index 0, the default name is kept.
            int idx = f_url[0].lastIndexOf("/");
            String fullFileName = "ProPTT2Upload.apk";
            if (idx > 0) {
                fullFileName = f_url[0].substring(idx + 1);
            }
            updateFile = new File(updateFile, fullFileName);
            // An older file with the same name is deleted first.
            if (updateFile.exists()) {
                updateFile.delete();
            }
            fileOutput = new FileOutputStream(updateFile);

            InputStream inputStream = connection.getInputStream();
            long total = 0;
            int file_size = connection.getContentLength();
            byte data[] = new byte[1024];
            // Cleared here, so the cancel button affects only this transfer.
            isCancel = false;
            while ((count = inputStream.read(data)) > 0) {
                if (isCancel) {
                    break;
                }
                total += count;
                // The percentage of the reported length; for example, 4096 of 16384 bytes gives
                // 25.
                progress = "" + (total * 100 / file_size);
                fileOutput.write(data, 0, count);
                publishProgress(progress);
            }
            fileOutput.close();

            // A cancelled transfer leaves the partial file in place and skips the install.
            if (!isCancel) {
                installAPK(fullFileName);
            }
            // The dialog is closed at the end of both a completed and a cancelled transfer.
            if (upgradeDialog != null) {
                if (upgradeDialog.isShowing()) upgradeDialog.dismiss();
            }
        }
    }

    /**
     * Empty defaults for the PTT service events; a subclass overrides only those it handles.
     */
    @Override
    public void onAwakeChannelUser(int i, String s) {

    }

    @Override
    public void onAwakeUser(String s) {

    }

    @Override
    public void onBuddyAccepted(int i, String s) {

    }

    @Override
    public void onBuddyDeleted(int i, String s) {

    }

    @Override
    public void onBuddyDenied(int i, String s) {

    }

    @Override
    public void onBuddyError(int i, int i1, String s) {

    }

    @Override
    public void onBuddyPhotoReceived(String s, int i, int i1, byte[] bytes) {

    }

    @Override
    public void onBuddyRequested(int i, String s, String s1) {

    }

    @Override
    public void onBuddyResult(int i, int i1, int i2, String s) {

    }

    @Override
    public void onBuddies(String s) {

    }

    @Override
    public void onChannel(String s) {

    }

    @Override
    public void onChannelCreated(int i) {

    }

    @Override
    public void onChannelDeleted(int i) {

    }

    @Override
    public void onChannelJoind(int i, String s) {

    }

    @Override
    public void onChannelLeaved(int i, String s) {

    }

    @Override
    public void onChannelLocked(int i, int i1, String s, int i2, String s1, String s2) {

    }

    @Override
    public void onChannelOpened(int i) {

    }

    @Override
    public void onChannelUnLocked(int i, int i1, String s) {

    }

    @Override
    public void onChannelUpdated(String s) {

    }

    @Override
    public void onChannels(String s) {

    }

    @Override
    public void onError(int i, String s) {

    }

    @Override
    public void onGroupOpened(int i) {

    }

    @Override
    public void onGroups(String s) {

    }

    @Override
    public void onMembers(String s) {

    }

    @Override
    public void onNotices(String s) {

    }

    @Override
    public void onOrganizations(String s) {

    }

    @Override
    public void onPresenceUpdated(String s, String s1) {

    }

    @Override
    public void onProfile(String s) {

    }

    @Override
    public void onProfileDeleted() {

    }

    @Override
    public void onProfileSearched(String s) {

    }

    @Override
    public void onProfileUpdated(String s) {

    }

    @Override
    public void onProvisionUpdated(String s) {

    }

    @Override
    public void onProvisioned(String s) {

    }

    @Override
    public void onResult(int i, int i1, String s) {

    }

    @Override
    public void onUsers(String s) {

    }

    @Override
    public void onChannelSearched(String s) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected(int i, boolean b) {

    }

    @Override
    public void onMainUIUpdated() {

    }

    @Override
    public void onThemeChanged(int i) {

    }

    @Override
    public void onLatency(long i) {

    }

    @Override
    public void onSysCommand(int i, String s, String s1) {

    }

    @Override
    public void OnUSBDeviceStatusChanged(int i) {

    }

    @Override
    public void onLogoImageDownloaded() {

    }

    @Override
    public void onHeadSetPlug(boolean b) {

    }

    @Override
    public void onRingerModeChanged() {

    }

    @Override
    public void onBluetoothStatusChanged(int i) {

    }

    @Override
    public void onSlotChanged(int i) {

    }

    @Override
    public void onChatReadFromWear() {

    }

    @Override
    public void onVoxDataCaptured(byte[] bytes, int i, long l) {

    }

    @Override
    public void onAudioRecodeTimerUpdated(long l) {

    }

    @Override
    public void onVideoRecodeTimerUpdated(long l) {

    }

    @Override
    public void onVideShareTimerUpdated(long l) {

    }

    /**
     * The upload service events, which are also empty defaults.
     */
    @Override
    public void onFinishUpload(int i, int i1, String s) {

    }

    @Override
    public void onProcess(int i, int i1) {

    }

    @Override
    public void onReadyToUpload(int i) {

    }

    @Override
    public void onUploadPercentage(String s, int i, long l) {

    }

    @Override
    public void onErrorUpload(int i, String s) {

    }
}
