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
import com.lorletra.proptt.upload.utils.DLog;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import javax.net.ssl.SSLContext;

public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent {

    public final static int REQUEST_VIDEO_PERMISSION = 1000;
    public final static int REQUEST_AUDIO_PERMISSION = 1002;
    public final static int REQUEST_PICTURE_PERMISSION = 1003;
    public final static int REQUEST_LOCATION_PERMISSION = 1004;
    public final static int REQUEST_FILE_PERMISSION = 1005;
    public final static int REQUEST_EXTERNAL_STORAGE = 1015;

    /**
     * Result codes for a hardware key check; zero means the key is free, and each other value
     * names the feature that is already using it.
     */
    public static final int KEY_AVAILABLE = 0;
    public static final int KEY_ALREADY_USED_PTT = 1;
    public static final int KEY_ALREADY_USED_LAST_PTT_PLAY = 2;
    public static final int KEY_ALREADY_USED_VIDEO_SHARE = 3;
    public static final int KEY_ALREADY_USED_PREVIOUS_CHANNEL = 4;
    public static final int KEY_ALREADY_USED_NEXT_CHANNEL = 5;
    public static final int KEY_ALREADY_USED_SOS = 6;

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

    public final String TAG = this.getClass().getSimpleName();

    public AlertDialog dialog;
    protected androidx.appcompat.app.AlertDialog.Builder dialogBuilder;
    protected Dialog progressDialog;
    private Handler progressDialogTimeoutHandler = new Handler();

    public final static int REQUEST_PERMISSION = 6000;

    protected static ProPTTClient client;
    protected static ProPTTExtClient extClient;
    protected static PTTPreferences preferences;
    protected static PTTRepository repository = null;
    public static ProvisionTokenRepository provisionTokenRepository = null;
    public static INIRepository iniRepository = null;
    protected static WriteLogging writeLogging;
    protected static SSLContext sslContext = null;

    protected static int maxPresetSelection = 1;
    protected static ArrayList<String> arVideoDescriptionPreset = new ArrayList<>();
    protected static ArrayList<String> arSelectedVideoDescriptionPreset = new ArrayList<>();

    protected RecordDB recordDB;
    protected UserDB userDB;

    public static UVCCapturer uvcCapturer;

    protected String serverAddress = null;
    protected String companyLogo = null;
    protected String domain = null;

    private boolean isRestoredActivity = false;

    protected boolean isError;
    protected boolean isFile = false;

    private ProPTTChannel channel;
    private String channelName = null;
    private int y = 0;

    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager.NetworkCallback restoreNetworkCallback;

    protected Handler mHandler = new Handler();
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
    public PTTSound sound;

    public FileOutputStream fileOutput;
    public long elapsedTime;

    private boolean isPortrait = false;
    private boolean isLandScape = true;

    protected boolean isCancel = false;

    protected Dialog mDialog;
    protected PopupWindow mPopupWindow;

    public static final String APP_LOCALE_CHANGED = "APP_LOCALE_CHANGED";
    /**
     * The minimum gap in milliseconds between two accepted clicks, measured against
     * mLastClickTime.
     */
    public static final long MIN_CLICK_INTERVAL = 600;
    public long mLastClickTime = 0;

    public ProgressBar text;
    public TextView text2;
    public TextView title;
    public TextView retry;
    public TextView cancel;
    public TextView text_volumn;
    public SeekBar seek1;

    private int nCurrentVolumn;
    private int nMax;

    public View view;

    public Dialog upgradeDialog;
    private boolean isReceiverRegistered = false;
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
     * The permission arrays grow with the API level: the R list adds phone number access, the S
     * list adds the Bluetooth runtime permissions, and the T list adds notifications.
     */
    public String[] INTROPERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public String[] INTROPERMISSIONS_R = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public String[] INTROPERMISSIONS_S = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public String[] INTROPERMISSIONS_T = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private MediaBrowserCompat mMediaBrowser;

    // Dismisses the popup window when a message arrives
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (mPopupWindow != null && mPopupWindow.isShowing() && handler != null) {
                    mPopupWindow.dismiss();
                }
            } catch (Exception e) {}
        }
    };

    /**
     * Any activity that registers this receiver reloads its strings when the app broadcasts
     * APP_LOCALE_CHANGED.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(APP_LOCALE_CHANGED)) {
                onLocaleChanged();
            }
        }
    };

    /**
     * Bound to the main looper so the toast can be posted from background threads.
     */
    public Handler micHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), R.string.UsingMicMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Picks the permission set for the running API level, checking the newest release first so
     * each device gets the list for its own level. From API 33 on, notifications are requested
     * instead of external storage writes. Returns null below API 23, where runtime permissions do
     * not exist, so callers must handle null.
     */
    public String[] getRequiredPermissionList() {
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
        // A launcher intent delivered to an activity that is not the task root means the app is
        // already running underneath; finishing here brings the existing task forward instead of
        // stacking a second copy of the launch screen.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            // Returning right after finish() keeps the singletons, locale and media browser below
            // from being set up for an activity that is already closing.
            return;
        }
        InitializeSQLCipher();

        DLog.log(TAG, "onCreate : " + this);
        ActivityManager.getInstance().addActivity(this);
        // The repository is a static field, so it is non-null only after some earlier activity has
        // run onCreate; the very first activity of the process skips the locale override.
        if (repository != null) {
            String language = repository.getMine().getLanguage();
            Locale locale = new Locale(language);
            // These two tags carry a script subtag that a plain Locale built from the whole string
            // would not resolve, so they are mapped to the platform's CHINA and TAIWAN constants.
            if (language.equals("zh-Hans-CN")) locale = Locale.CHINA;
            else if (language.equals("zh-Hant-TW")) locale = Locale.TAIWAN;
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            // From API 24 the existing configuration is edited in place with setLocale; older
            // releases get a fresh Configuration with the locale field set directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration = getResources().getConfiguration();
                configuration.setLocale(locale);
                getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            } else {
                configuration.locale = locale;
                getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
            }
        }

        // Every manager here is fetched with getInstance(this) and stored in a static field, so
        // all activities share one instance; any activity created later reassigns the same
        // objects.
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
        // This depends on the repository being assigned just above; the order of these assignments
        // matters.
        mediaRecorder = repository.getMediaRecorder();

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();

        serverAddress = iniRepository.getServerAddress();
        companyLogo = iniRepository.getCompanyLogo();
        domain = iniRepository.getDomain();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // 30
            getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        else
            Environment.getExternalStorageDirectory().getPath();

        // The media browser is created only when earphone use with the screen off is enabled and a
        // wired or Bluetooth headset is present; it is not connected until onStart.
        if (preferences.isUseEarphoneWhenScreenOff() && (repository.isHeadsetPlugged() || repository.isBluetoothHeadsetOn())) {
            try {
                if (mMediaBrowser == null) {
                    mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), mConnectionCallback, null);
                }
            } catch (Exception e) {e.getStackTrace();}
        }
    }

    /**
     * Applies only on API 35 and above, where apps draw edge to edge; older releases keep the
     * default window layout.
     */
    protected void setInsets(boolean isFinishingCallScreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View contentView = findViewById(android.R.id.content);
            contentView.setBackgroundColor(Color.BLACK); // 시스템 영역의 색상을 설정
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
                Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime()); // 소프트웨어 키보드 Insets 가져오기
                // Whichever is taller, the navigation bar or the keyboard, sets the bottom padding
                // so input fields stay above the keyboard. A closing call screen gets no bottom
                // padding.
                int bottomPadding = Math.max(systemBarsInsets.bottom, imeInsets.bottom); // 하단 내비게이션 바와 키보드 중 더 큰 패딩 선택

                // 뷰의 패딩을 조정
                v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, isFinishingCallScreen ? 0 : bottomPadding);

                // Returning CONSUMED stops child views from applying the same insets a second
                // time.
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    /**
     * Binds a controller to the music service session and toggles playback, so each connection
     * acts like one press of a media button.
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        try {
            MediaControllerCompat mediaControllerCompat = new MediaControllerCompat(this, token);
            MediaControllerCompat.setMediaController(this, mediaControllerCompat);

            DLog.log(TAG, "connectToSession isRestoredActivity : " + isRestoredActivity);
            // After a state restore, such as a configuration change, the first connection only
            // reattaches the controller and does not toggle playback; the flag is cleared so the
            // next connection toggles again.
            if (isRestoredActivity) {
                isRestoredActivity = false;
                return;
            }
            PlaybackStateCompat playbackStateCompat = MediaControllerCompat.getMediaController(this).getPlaybackState();
            // A missing playback state is treated as STATE_NONE, which falls into the play branch
            // below.
            int pbState = playbackStateCompat == null ? PlaybackStateCompat.STATE_NONE : playbackStateCompat.getState();
            // 일시정지, 중지, 초기화 상태일 때 다시 미디어 데이터 재생
            if (PlaybackStateCompat.STATE_PAUSED == pbState || PlaybackStateCompat.STATE_STOPPED == pbState
                    || PlaybackStateCompat.STATE_NONE == pbState) {
                // The repository keeps the last state this code requested, so a second connection
                // that sees the same service state does not send the same command again.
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
            // The flag is set before sending the transport command so the receiving side can tell
            // the request came from the app in the foreground rather than from a hardware button.
            repository.setMediaButtonRequestWhenAppForeground(true);
            MediaControllerCompat.getMediaController(this).getTransportControls().pause();
        } catch (Exception e) {e.getStackTrace();}
    }

    private void playMedia() {
        try {
            repository.setMediaButtonRequestWhenAppForeground(true);
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
            // getMediaController returns null when no controller has been attached to this
            // activity yet, for example if the session connection has not completed.
            if (mediaController != null)
                mediaController.getTransportControls().play();
        } catch (Exception e) {e.getStackTrace();}
    }

    @Override
    protected void onDestroy() {
        // The activity leaves the shared tracker before super.onDestroy so the tracker no longer
        // hands out a destroyed activity.
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
        // Any pending timeout runnables are cancelled here; otherwise they would run after the
        // activity is gone.
        dismissProgressDialog();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        InitializeSQLCipher();
        // Both trackers are told this activity is now visible so code outside it can reach the
        // current screen.
        ActivityManager.getInstance().setVisibleActivity(this);
        repository.setVisibleActivity(this);
        if (preferences.isUseEarphoneWhenScreenOff() && (repository.isHeadsetPlugged() || repository.isBluetoothHeadsetOn())) {
            if (mMediaBrowser == null)
                mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), mConnectionCallback, null);
            // connect() is called only when not already connected, since connecting a browser that
            // is already connected or connecting throws.
            if (!mMediaBrowser.isConnected()) {
                try {
                    mMediaBrowser.connect();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Loads the native SQLCipher library that the encrypted databases need; loading a library that
     * is already loaded has no effect, so repeated calls are harmless.
     */
    public void InitializeSQLCipher() {
        try {
            // A missing library raises UnsatisfiedLinkError, which is an Error rather than an
            // Exception, so this catch does not stop it.
            System.loadLibrary("sqlcipher");
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Both timeout runnables are removed before the dialog is dismissed so that a pending timeout
     * cannot fire against a dialog that is already gone. The method does nothing when no progress
     * dialog is showing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialogTimeoutHandler.removeCallbacks(progressDialogTimeoutRunnable2);
            progressDialogTimeoutHandler.removeCallbacks(progressDialogTimeoutRunnable);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs when the progress dialog times out: marks the client as timed out and disconnects. With
     * auto login set to "true" it returns and leaves the dialog showing.
     */
    private Runnable progressDialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            client.setIsTimeouted(true);
            client.disconnect(false);

            if (iniRepository.isAutoLogIn() != null && (iniRepository.isAutoLogIn() == null || iniRepository.isAutoLogIn().equals("true")))
                return;
            dismissProgressDialog();
        }
    };

    /**
     * Runs when the second timeout expires: closes the progress dialog and shows a network error
     * alert with a single OK button.
     */
    private Runnable progressDialogTimeoutRunnable2 = new Runnable() {
        @Override
        public void run() {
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
        // Set before calling super so the flag is already true if the media session connects
        // during the restore.
        isRestoredActivity = true;
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only one alert is kept in the dialog field at a time; any alert already showing is closed
     * before the new one is built.
     */
    public void showAlertDialog(String title, String content, String okBtnText, String cancelBtnText, View.OnClickListener okBtnListener, View.OnClickListener cancelBtnListener) {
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
        // The key listener returns true for Back, which consumes the key so the dialog can be
        // closed only by its buttons.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // When no listener is passed, a button just dismisses the dialog and clears the field.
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
        dialog = builder.show();
        // Touches outside the dialog are also ignored, matching the Back key handling above.
        dialog.setCanceledOnTouchOutside(false);
    }

}
