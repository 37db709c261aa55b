package com.lorletra.proptt.upload.service;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.SparseArray;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import com.lorletra.proptt.upload.broadcast.PTTBroadcastReceiver;
import com.lorletra.proptt.upload.core.PTTContainer;
import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.PTTPlayer;
import com.lorletra.proptt.upload.core.PTTSound;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.data.DateFormat;
import com.lorletra.proptt.upload.data.LastLockerInfo;
import com.lorletra.proptt.upload.data.MyInfo;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.db.UserDB;
import com.lorletra.proptt.upload.listener.OnPTTServiceEvent;
import com.lorletra.proptt.upload.listener.OnUploadServiceEvent;
import com.lorletra.proptt.upload.uamp.MusicService;
import com.lorletra.proptt.upload.ui.RootActivity;
import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.UploadChannel;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.io.File;
import java.util.Date;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main foreground service: it logs in through ProPTTClient, opens and joins the channels,
 * handles the intent actions the app sends it, and passes the SDK's events on to the visible
 * screen through OnPTTServiceEvent / OnUploadServiceEvent.
 */
public class PTTService extends RootService implements PTTClientEvent, PTTChannelEvent {
    protected static final String TAG = "PTTService";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PTTBroadcastReceiver receiver;
    private KeyHandlerService keyHandler;
    private PTTPlayer player;
    /** Received PTT being written to a PTTContainer file, by channel ID. */
    private final SparseArray<PTTRecord> records = new SparseArray<>();

    /**
     * first is the timestamp of the first frame written, and -1 until one arrives. last is the
     * latest timestamp and scale is the track's ticks per second.
     */
    private static class PTTRecord {
        PTTContainer container = new PTTContainer();
        long first = -1, last;
        int scale;
    }

    /**
     * Reschedules itself every 5 s (fast retry) or 30 s, but only while the client is not
     * connected. onConnected and the stop actions remove it.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!client.isConnected()) {
                try {
                    // Repeats the last connect; before any login its arguments are still null.
                    client.retryConnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, preferences.isFastRetry() ? 5000 : 30000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        client.setUploadBandWidthLimitation(preferences.getUploadBandWidthLimitation());
        keyHandler = KeyHandlerService.getInstance(this);
        // Volume keys and the headset plug reach the service only through a registered receiver;
        // PTTBroadcastReceiver passes them on here with their extras.
        receiver = new PTTBroadcastReceiver();
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The three-argument registerReceiver, which takes the export flag, exists from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Removed first, so no retry runs against a destroyed service.
        handler.removeCallbacks(retryRunnable);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        DLog.log(TAG, "onStartCommand action : " + action);
        writeLogging.writeLog("APP", "PTTService,onStartCommand,action," + action);
        try {
            if (intent == null) {
                // restarted by the system with no intent: nothing to do
            } else if (action == null || action.equals("action.provision")) {
                // An intent with no action is treated like action.provision.
                login();
            } else if (action.equals("action.stop.service")) {
                // The stop path also goes through checkStartForeground, as every other action does
                // at the end, before leaving the foreground.
                checkStartForeground();
                handler.removeCallbacks(retryRunnable);
                // The stop flag is set before stopSelf; login sets it back to false.
                repository.setStopService(true);
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            } else if (action.equals("action.retry.connect")) {
                handler.removeCallbacks(retryRunnable);
                handler.post(retryRunnable);
            } else if (action.equals("action.stop.retry.connect")) {
                handler.removeCallbacks(retryRunnable);
            } else if (action.equals("action.change.channel") || action.equals("action.not.skip.change.channel")) {
                // Only action.change.channel skips joined channels; a missing ChangeChannelType
                // means next.
                changeChannel(intent.getIntExtra("ChangeChannelType", 1), action.equals("action.change.channel"));
            } else if (action.equals("action.lastPTT")) {
                // A missing or unknown channelID gives null, so playLastPTT can then only stop a
                // playing PTT.
                playLastPTT(repository.getChannels().get(intent.getIntExtra("channelID", 0)));
            } else if (action.equals("action.noti.Lock")) {
                RootActivity.handleToggleKeyUp(repository.getLockMediaProfile(), repository.getForegroundChannel(), ProPTTChannel.LOCK_TYPE_WIDGET);
            } else if (action.equals("action.upload")) {
                upload(intent.getIntExtra("id", 0), intent.getStringExtra("filePath"));
            } else if (action.equals("action.record.picture.done")) {
                savePicture(intent.getStringExtra("file"));
            } else if (action.equals("action.create.file")) {
                writeLogging.createLogFile();
            } else if (action.equals("action.file.view")) {
                Uri uri = FileProvider.getUriForFile(this, "com.lorletra.proptt.upload.fileprovider", new File(intent.getStringExtra("FilePath")));
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } else if (action.equals("action.force.obtain.media.button")) {
                obtainMediaButton();
            } else if (action.equals("action.start.oreo_noti") || action.equals("action.start.noti")) {
                String command = intent.getStringExtra("command");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    oreoNotification(intent.getIntExtra("id", NOT_ONGOING), intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getIntExtra("badge", 0),
                            intent.getIntExtra("flag", Notification.FLAG_ONGOING_EVENT), intent.getBooleanExtra("isTicker", false), command, intent.getStringExtra("channelID"), intent.getIntExtra("lastPTTState", 0));
                } else {
                    // A null or unknown command makes NotificationIDCommand.valueOf throw on this
                    // path; the catch below logs it.
                    notificationManager.fireNotification(intent.getIntExtra("id", NOT_ONGOING), intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getIntExtra("badge", 0),
                            repository.getNotiPendingIntent(), intent.getIntExtra("flag", Notification.FLAG_ONGOING_EVENT), intent.getBooleanExtra("isTicker", false),
                            PTTNotificationManager.NotificationIDCommand.valueOf(command), intent.getStringExtra("channelID"));
                }
            } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                earphoneKey((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    // The repository's device list follows the ACL events; the screen gets the
                    // client's status, not the list.
                    repository.getConnectedBluetoothDevices().add(device);
                } else {
                    repository.getConnectedBluetoothDevices().remove(device);
                }
                ui(e -> e.onBluetoothStatusChanged(client.getBluetoothStatus()));
            } else if (action.equals(PTTNotificationManager.ACTION_WEARABLE)) {
                String channelID = intent.getStringExtra(PTTNotificationManager.EXTRA_REPLY_CHANNELID);
                // A missing or empty channelID replies on the foreground channel; a non-numeric
                // one throws and is logged below.
                ProPTTChannel channel = channelID == null || channelID.isEmpty() ? repository.getForegroundChannel() : repository.getChannels().get(Integer.parseInt(channelID));
                if (channel != null) {
                    channel.sendPublicMessage(intent.getStringExtra(PTTNotificationManager.EXTRA_REPLY));
                }
            } else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                // KeyHandlerService counts the volume key presses and undoes the volume change from
                // the same extras.
                int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                // previous defaults to value, so a broadcast without it sends no message.
                int previous = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", value);
                if (value != previous) {
                    Message message = Message.obtain(keyHandler, value > previous ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
                    message.setData(intent.getExtras());
                    keyHandler.sendMessage(message);
                }
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // state 1 means plugged; any other or missing value means unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                repository.setIsHeadsetPlugged(plugged);
                ui(e -> e.onHeadSetPlug(plugged));
            }
        } catch (Exception e) {
            // A failing action is only logged; checkStartForeground below still runs.
            e.printStackTrace();
            writeLogging.writeLog("APP", "PTTService,onStartCommand,Exception," + e.getMessage());
        }
        checkStartForeground();
        return START_NOT_STICKY;
    }

    /** Hands an event to the visible screen, if it listens. */
    private void ui(Consumer<OnPTTServiceEvent> call) {
        // Events that arrive while no listening screen is visible are dropped, not queued.
        Activity activity = repository.getVisibleActivity();
        if (activity instanceof OnPTTServiceEvent) {
            call.accept((OnPTTServiceEvent) activity);
        }
    }

    private void mainUIUpdated() {
        Activity activity = repository.getVisibleActivity();
        if (activity instanceof OnUploadServiceEvent) {
            ((OnUploadServiceEvent) activity).onMainUIUpdated();
        }
    }

    /**
     * Connects with the stored user and the provision URI that the server setting gives (see
     * ProPTTExtClient.getProvisionServerURI); the result comes back through onProvisioned or
     * onDisconnected.
     */
    private void login() {
        MyInfo mine = repository.getMine();
        String provisionURI = extClient.getProvisionServerURI();
        Uri uri = Uri.parse(provisionURI);
        // Cleared before connecting, so a new login undoes an earlier stop.
        repository.setStopService(false);
        client.setExitingApp(false);
        client.connect(repository.isUseSSL() ? uri.getHost() : "http://" + uri.getHost(), uri.getPort(), mine.getUserID(), mine.getSha512Password(), mine.getPlainPassword(),
                0, preferences.getLastOTACustomID(provisionURI), preferences.getLastDeviceCustomID(provisionURI), preferences.getPushToken(), this);
    }

    /** Puts the channel into slot 0 (which leaves the channel that held it), joins it and makes it the foreground channel, the one the Bluetooth PTT button locks. */
    private void joinChannel(ProPTTChannel channel) {
        ProPTTChannel previous = repository.getForegroundChannel();
        // The old foreground flag is cleared first, so only one channel has it.
        if (previous != null && previous != channel) {
            previous.setForeground(false);
        }
        repository.addSlotChannel(0, channel);
        repository.setForegroundChannel(channel);
        channel.setForeground(true);
        channel.setUseBluetooth(true);
        // Remembered so that onChannels picks this channel as the start channel after the next
        // login.
        repository.getMine().setLastChannelID(channel.getChannelID());
        channel.join();
        mainUIUpdated();
    }

    /** type 1 moves to the next channel, 0 to the previous one; skipConnected passes over channels already joined. */
    private void changeChannel(int type, boolean skipConnected) {
        SparseArray<ProPTTChannel> channels = repository.getChannels();
        ProPTTChannel current = repository.getForegroundChannel();
        int count = channels.size();
        // Without a foreground channel, or with no channels, there is nothing to step from.
        if (current == null || count == 0) {
            return;
        }
        int index = channels.indexOfKey(current.getChannelID());
        // Steps 1 to count - 1 never come back to the current channel. When skipping and every
        // other channel is joined, nothing changes.
        for (int step = 1; step < count; step++) {
            // The double modulo wraps both ways, since Java's % keeps the sign: with 5 channels,
            // index 0 and step -1 give ((-1 % 5) + 5) % 5 = 4.
            ProPTTChannel channel = channels.valueAt(((index + (type == 1 ? step : -step)) % count + count) % count);
            if (!skipConnected || !channel.isConnected()) {
                joinChannel(channel);
                return;
            }
        }
    }

    /** Plays the last received PTT of the channel, or stops it when it is playing. */
    private void playLastPTT(ProPTTChannel channel) {
        if (player == null) {
            player = new PTTPlayer(this);
        }
        // A playing PTT is stopped, whatever channel is asked for.
        if (player.getPlayState() == PTTPlayer.PTTPlayState.PTTPlayStateStarted) {
            player.stop();
        } else if (channel != null && channel.getLastPTTFilePath() != null && player.prepare(channel.getLastPTTFilePath())) {
            player.start(channel);
        }
    }

    private void earphoneKey(KeyEvent event) {
        // An intent without EXTRA_KEY_EVENT gives a null event.
        if (event == null) {
            return;
        }
        ProPTTChannel channel = repository.getForegroundChannel();
        boolean toggle = preferences.getEarphoneButtonValue() == PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_TOGGLE;
        // Toggle mode ignores key down and acts on key up. Press-and-hold locks on down and
        // releases on up.
        if (event.getAction() == KeyEvent.ACTION_DOWN && !toggle) {
            RootActivity.handlePressAndHoldKeyDown(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_EARPHONE);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (toggle) {
                RootActivity.handleToggleKeyUp(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_EARPHONE);
            } else {
                RootActivity.handlePressAndHoldKeyUp(channel, ProPTTChannel.LOCK_TYPE_EARPHONE);
            }
        }
    }

    /** Binds MusicService (whose media session takes the media button) while the setting asks for it. */
    private void obtainMediaButton() {
        // The browser is made once and kept in the repository; later calls only connect or
        // disconnect it.
        if (repository.getMediaBrowser() == null) {
            repository.setMediaBrowser(new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    new MediaControllerCompat(PTTService.this, repository.getMediaBrowser().getSessionToken()).getTransportControls().play();
                }
            }, null));
        }
        MediaBrowserCompat browser = repository.getMediaBrowser();
        // Follows the setting each time; connect is called only when not already connected.
        if (preferences.isUseForceObtainMediaButton()) {
            if (!browser.isConnected()) {
                browser.connect();
            }
        } else if (browser.isConnected()) {
            browser.disconnect();
        }
    }

    private void savePicture(String filePath) {
        Date now = new Date();
        // The picture gets the same time as its create date and file date.
        recordDB.insertRecord(repository.getMyDBID(), RecordDB.PICTURE, filePath, now, now);
        repository.setTakePicturing(false);
        mainUIUpdated();
        sound.play(PTTSound.SoundType.SOUND_TYPE_PICTURE);
    }

    /** Uploads a recorded file (row id of the record table) through an SDK upload channel. */
    private void upload(final int id, final String filePath) throws Exception {
        // A null filePath makes new File throw; the catch in onStartCommand logs it.
        final File file = new File(filePath);
        final int type = recordDB.getType(filePath);
        // Marked SENDING, in memory and in the table, before the channel exists.
        repository.getStatus().put(id, RecordDB.SENDING);
        recordDB.updateUploadState(filePath, RecordDB.SENDING);
        JSONObject params = new JSONObject();
        params.put("FileID", id);
        params.put("FileType", type);
        params.put("FilePath", file.getParent());
        params.put("FileName", file.getName());
        UploadChannel channel = client.openUploadChannel(new UploadChannelEvent() {
            // Bytes sent so far, starting from the resume offset given in onUploadChannelCreated.
            long uploaded = 0;

            // Ends the upload either way: it sets the state in memory and in the table, shows the
            // notification, tells the screen, then closes the channel.
            private void finish(UploadChannel channel, int state, String message) {
                repository.getStatus().put(id, state);
                recordDB.updateUploadState(filePath, state);
                if (state == RecordDB.SENT) {
                    // The upload date is stored in GMT.
                    recordDB.updateUploadDate(filePath, DateFormat.getDefaultGMT0().format(new Date()));
                    notificationManager.showUploadSuccess(false, type, file.getName());
                    ui(e -> e.onFinishUpload(id, 0, message));
                } else {
                    recordDB.updateErrorMessage(filePath, message);
                    notificationManager.showUploadFailed(false, type, file.getName());
                    ui(e -> e.onErrorUpload(id, message));
                }
                client.closeUploadChannel(channel);
            }

            @Override
            public void onUploadChannelResult(UploadChannel channel, int resultID, int errorCode, String phraseMessage) { }

            @Override
            public void onUploadChannelError(UploadChannel channel, int errorCode, String errorMessage) {
                finish(channel, RecordDB.ERROR, errorMessage);
            }

            @Override
            public void onUploadChannelCreated(UploadChannel channel, int channelID, long uploadedBytes) {
                uploaded = uploadedBytes;
                ui(e -> e.onReadyToUpload(id));
                channel.startStream();
            }

            @Override
            public void onUploadChannelStreamStarted(UploadChannel channel) { }

            @Override
            public void onUploadChannelStreamCompleted(UploadChannel channel) {
                finish(channel, RecordDB.SENT, "");
            }

            @Override
            public void onUploadChannelBulkDataCaptured(UploadChannel channel, byte[] bulkBuffer, long bulkTimestamp, long byteCount) {
                // A null buffer reports the resume offset, otherwise byteCount is the chunk size.
                uploaded = bulkBuffer == null ? byteCount : uploaded + byteCount;
                // Math.max keeps a zero file size from dividing by zero, and uploaded is a long,
                // so *100 does not overflow. 524288 of 2097152 bytes gives 25.
                int percent = (int) (uploaded * 100 / Math.max(1, channel.getFileSize()));
                long total = uploaded;
                repository.getPercent().put(id, percent);
                ui(e -> e.onUploadPercentage(String.valueOf(id), percent, total));
            }

            @Override
            public void onUploadChannelStreamStopped(UploadChannel channel) { }
        });
        // Results come back through the callbacks above; onUploadChannelCreated starts the stream.
        channel.createChannel(params.toString());
    }

    //region PTTClientEvent
    @Override
    public void onLogingMessage(String message, String level) { }

    @Override
    public void onResult(int reqId, int msgCode, String message) {
        ui(e -> e.onResult(reqId, msgCode, message));
    }

    @Override
    public void onBluetoothStatusChanged(int status) {
        ui(e -> e.onBluetoothStatusChanged(status));
    }

    @Override
    public void OnUSBDeviceStatusChanged(int status) {
        ui(e -> e.OnUSBDeviceStatusChanged(status));
    }

    @Override
    public void onMyLocationChanged(Location location) { }

    @Override
    public void onLatency(long value) {
        repository.setLastLatency(value);
        ui(e -> e.onLatency(value));
    }

    @Override
    public void onSetup() { }

    @Override
    public void onConnected() {
        client.setConnected(true);
        // The retry loop is no longer needed once connected.
        handler.removeCallbacks(retryRunnable);
        notificationManager.showServerConnected(0);
        ui(e -> e.onConnected());
    }

    @Override
    public void onDisconnected(int errorNumber) {
        DLog.log(TAG, "onDisconnected reason : " + errorNumber);
        writeLogging.writeLog("APP", "PTTService,onDisconnected,reason," + errorNumber);
        client.setConnected(false);
        SparseArray<ProPTTChannel> channels = repository.getChannels();
        // Every channel is marked not joined, so onChannels joins the foreground channel again
        // after a reconnect.
        for (int i = 0; i < channels.size(); i++) {
            channels.valueAt(i).setIsConnected(false);
        }
        notificationManager.showServerDisconnected(0);
        ui(e -> e.onDisconnected(errorNumber, false));
    }

    @Override
    public void onInviteRequested(int reqID, String invitedPartyID, String inviteChannelID, String inviteChannelName, String inviteChannelPassword, String inviteMessage) { }

    @Override
    public void onInviteAccepted(int reqID, String invitedPartyID, String invitedPartyName, String joinedChannelName) { }

    @Override
    public void onInviteDenied(int reqID, String invitedPartyID, String invitedPartyName, String declineMessage) { }

    @Override
    public void onInviteCanceled(int reqID, String inviteChannelID) { }

    @Override
    public void onSOS() {
        // An accessory's SOS button: the same rule as the SOS key in RootActivity.
        ProPTTChannel channel = repository.getForegroundChannel();
        if (channel != null && (repository.getUserType() == 3 || repository.getUserType() == 4) && repository.isUseSOSKey()) {
            channel.callSOSFunction();
        }
    }

    @Override
    public void onError(int errorNum, String errorMessage) {
        ui(e -> e.onError(errorNum, errorMessage));
    }

    /**
     * Keeps the provisioning result and the user's name and DB id, and remembers the user key
     * that IntroActivity checks before it provisions again.
     */
    @Override
    public void onProvisioned(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            repository.setProvisionResult(json);
            if (json.has("ProvisionToken")) {
                // Runs before the user fields are read. If it throws, the catch below skips the
                // rest, but the screen still gets onProvisioned.
                fillProvisionToken(json.getString("ProvisionToken"));
            }
            MyInfo mine = repository.getMine();
            mine.setUserName(json.optString("UserName"));
            mine.setUserDBID(json.optInt("UserDBID"));
            String serverAddress = repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
            // The key changes with the password, the user ID or the server address, so any of
            // these changes adds a new user row instead of matching the old one.
            String userKey = Util.md5(mine.getPlainPassword() + mine.getUserID() + serverAddress);
            if (!userDB.isExistUserKey(mine.getUserID(), userKey)) {
                ContentValues values = new ContentValues();
                values.put(UserDB.USER_STR_ID, mine.getUserID());
                values.put(UserDB.USER_NAME, mine.getUserName());
                values.put(UserDB.USER_DBID, mine.getUserDBID());
                values.put(UserDB.USER_KEY, userKey);
                values.put(UserDB.TYPE, UserDB.TYPE_NORMAL);
                values.put(UserDB.STATUS, UserDB.STATUS_NORMAL);
                values.put(UserDB.SERVER_ADDRESS, serverAddress);
                userDB.insert(values);
            }
            userDB.updateLastProvision(mine.getUserID(), msg);
            // The records point at the local user row (RecordDB joins R.USERID = U._id).
            repository.setMyDBID(userDB.getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reaches the screen even when parsing failed.
        ui(e -> e.onProvisioned(msg));
    }

    /**
     * The provisioning token (64 characters) gives one character a field, in the order in which
     * ProvisionTokenRepository declares its fields: a String field takes the character, an int
     * field its digit, a boolean field is true for '1'.
     */
    private void fillProvisionToken(String token) {
        // Only characters 0 to 27 are read; a shorter token throws
        // StringIndexOutOfBoundsException.
        provisionTokenRepository.setUseUpload(token.substring(0, 1));
        provisionTokenRepository.setVideoRecord(token.substring(1, 2));
        // A digit field is the char minus '0', so '7' gives 7; a non-digit gives a value outside
        // 0..9 without error.
        provisionTokenRepository.setVideoTOT(token.charAt(2) - '0');
        provisionTokenRepository.setVideoQuality(token.substring(3, 4));
        provisionTokenRepository.setAudioRecord(token.substring(4, 5));
        provisionTokenRepository.setAudioTOT(token.charAt(5) - '0');
        provisionTokenRepository.setAudioQuality(token.substring(6, 7));
        provisionTokenRepository.setPicture(token.substring(7, 8));
        provisionTokenRepository.setSelectFile(token.substring(8, 9));
        provisionTokenRepository.setListLookup(token.substring(9, 10));
        provisionTokenRepository.setSettingLock(token.substring(10, 11));
        provisionTokenRepository.setRecordInterval(token.charAt(11) - '0');
        provisionTokenRepository.setStorageLimit(token.substring(12, 13));
        provisionTokenRepository.setAttemptUpload(token.charAt(13) - '0');
        provisionTokenRepository.setFileDeletionCycle(token.charAt(14) - '0');
        provisionTokenRepository.setListDeletionCycle(token.charAt(15) - '0');
        provisionTokenRepository.setCancelFile(token.substring(16, 17));
        provisionTokenRepository.setShowVideoShare(token.charAt(17) == '1');
        provisionTokenRepository.setUseVideoView(token.charAt(18) == '1');
        provisionTokenRepository.setShowMenuButtons(token.charAt(19) == '1');
        provisionTokenRepository.setUseH265(token.substring(20, 21));
        provisionTokenRepository.setUploadConnectivity(token.substring(21, 22));
        provisionTokenRepository.setCamera(token.substring(22, 23));
        provisionTokenRepository.setSendLocation(token.substring(23, 24));
        provisionTokenRepository.setLocationSensitivity(token.substring(24, 25));
        provisionTokenRepository.setLocationTransferCycle(token.substring(25, 26));
        provisionTokenRepository.setPTTAudioQuality(token.substring(26, 27));
        provisionTokenRepository.setVideoShareQuality(token.substring(27, 28));
    }

    @Override
    public void onProvisionUpdated(String msg) {
        ui(e -> e.onProvisionUpdated(msg));
    }

    @Override
    public void onProfileSearched(String msg) {
        ui(e -> e.onProfileSearched(msg));
    }

    @Override
    public void onProfile(String msg) {
        ui(e -> e.onProfile(msg));
    }

    @Override
    public void onProfileUpdated(String msg) {
        ui(e -> e.onProfileUpdated(msg));
    }

    @Override
    public void onPhotoUpdated(int statusCode) { }

    @Override
    public void onBuddyRequested(int reqID, String requestedUserID, String requestedUserName) {
        ui(e -> e.onBuddyRequested(reqID, requestedUserID, requestedUserName));
    }

    @Override
    public void onBuddyAccepted(int reqID, String acceptedUserID, String acceptedUserName) {
        ui(e -> e.onBuddyAccepted(reqID, acceptedUserID));
    }

    @Override
    public void onBuddyDenied(int reqID, String invitedPartyID) {
        ui(e -> e.onBuddyDenied(reqID, invitedPartyID));
    }

    @Override
    public void onSubscribeRequested(int reqID, String requestedPartyID, String requestedPartyName) { }

    @Override
    public void onSubscribeAccepted(int reqID, String requestedPartyID, String requestedPartyName) { }

    @Override
    public void onSubscribeDenied(int reqID, String requestedPartyID) { }

    @Override
    public void onSubscribeCanceled(int reqID, String inviteUserID) { }

    @Override
    public void onUnSubscribed(int reqID, String unSubscribedUserID, String unSubscribedUserName) { }

    @Override
    public void onOrganizations(String msg) {
        ui(e -> e.onOrganizations(msg));
    }

    @Override
    public void onChildOrganizationsUsers(String msg) { }

    @Override
    public void onBuddies(String msg) {
        ui(e -> e.onBuddies(msg));
    }

    @Override
    public void onUsers(String msg) {
        ui(e -> e.onUsers(msg));
    }

    @Override
    public void onChannelSearched(String msg) {
        ui(e -> e.onChannelSearched(msg));
    }

    /**
     * Each part of the list opens its channels (openPTTChannel answers with onChannelOpened); the
     * closing null joins the start channel: the INI StartChannel, else the last channel, else the
     * first one, or joins the foreground channel again after a reconnect.
     */
    @Override
    public void onChannels(String msg) {
        try {
            // A non-null msg is one part of the list; null marks its end.
            if (msg != null) {
                JSONArray array = new JSONObject(msg).optJSONArray("Channel");
                // A part without a Channel array opens nothing.
                for (int i = 0; array != null && i < array.length(); i++) {
                    client.openPTTChannel(array.getJSONObject(i).getInt("ChannelID"), this);
                }
            } else {
                SparseArray<ProPTTChannel> channels = repository.getChannels();
                ProPTTChannel channel = repository.getForegroundChannel();
                // The start channel is chosen only when there is no foreground channel yet; after
                // a reconnect the foreground channel is kept.
                if (channel == null && channels.size() > 0) {
                    String startChannel = iniRepository.getStartChannel();
                    if (startChannel != null && !startChannel.trim().isEmpty()) {
                        // A StartChannel that is not a number throws, and the catch skips the
                        // join.
                        channel = channels.get(Integer.parseInt(startChannel.trim()));
                    }
                    if (channel == null) {
                        // Falls back to the channel with the lowest ID, since SparseArray keeps
                        // its keys in ascending order, when the last channel ID is unknown.
                        channel = channels.get(repository.getMine().getLastChannelID(), channels.valueAt(0));
                    }
                }
                // A channel that is already joined is not joined again.
                if (channel != null && !channel.isConnected()) {
                    joinChannel(channel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ui(e -> e.onChannels(msg));
    }

    @Override
    public void onChannel(String msg) {
        ui(e -> e.onChannel(msg));
    }

    @Override
    public void onChannelUpdated(String msg) {
        ui(e -> e.onChannelUpdated(msg));
    }

    @Override
    public void onChannelCreated(int msg) {
        ui(e -> e.onChannelCreated(msg));
    }

    @Override
    public void onChannelDeleted(int msg) {
        ui(e -> e.onChannelDeleted(msg));
    }

    @Override
    public void onBuddyPhotoReceived(String buddyID, int width, int height, byte[] photoData) {
        ui(e -> e.onBuddyPhotoReceived(buddyID, width, height, photoData));
    }

    @Override
    public void onPresenceUpdated(String msg, String moodMessage) {
        ui(e -> e.onPresenceUpdated(msg, moodMessage));
    }

    @Override
    public void onPrivateMessageReceived(String senderID, String senderName, String message) { }

    @Override
    public void onPublicMessageReceivedFromServerPlugin(String message) { }

    @Override
    public void onPrivateMessageReceivedFromServerPlugin(String message) { }

    @Override
    public void onAwakeUser(String userID) {
        ui(e -> e.onAwakeUser(userID));
    }

    @Override
    public void onAwakeChannelUser(int msgID, String userID) {
        ui(e -> e.onAwakeChannelUser(msgID, userID));
    }

    @Override
    public void onPrivateAlertReceived(int priority, String message) { }

    @Override
    public void onPrivateCustomMessageReceived(String senderID, String senderName, byte[] privateCustomBuffer, int privateCustomBufferLen) { }

    /** Wraps the SDK channel; a new SDK instance for a known ID (after a reconnect) replaces the old wrapper. */
    @Override
    public void onChannelOpened(PTTChannel channel) {
        int channelID = channel.getChannelID();
        ProPTTChannel old = repository.getChannels().get(channelID);
        // The same SDK instance keeps its wrapper and that wrapper's state.
        if (old == null || old.getChannel() != channel) {
            ProPTTChannel proChannel = new ProPTTChannel(this, channel);
            repository.getChannels().put(channelID, proChannel);
            // The foreground pointer moves to the new wrapper, so it does not keep the dropped
            // one.
            if (old != null && old == repository.getForegroundChannel()) {
                repository.setForegroundChannel(proChannel);
            }
        }
        ui(e -> e.onChannelOpened(channelID));
    }

    @Override
    public void onGroupOpened(Group group) {
        ui(e -> e.onGroupOpened(group.getGroupID()));
    }

    @Override
    public void onGroups(String message) {
        ui(e -> e.onGroups(message));
    }

    @Override
    public void onNotices(String message) {
        ui(e -> e.onNotices(message));
    }

    @Override
    public void onMembers(String message) {
        ui(e -> e.onMembers(message));
    }

    @Override
    public void onNextChannel() {
        changeChannel(1, preferences.isSkipConnectedChannel());
    }

    @Override
    public void onPreviousChannel() {
        changeChannel(0, preferences.isSkipConnectedChannel());
    }

    @Override
    public void onSysCommand(int cmdType, String command, String data) {
        ui(e -> e.onSysCommand(cmdType, command, data));
    }

    @Override
    public void onVoxDataCaptured(byte[] bulkBuffer, int bulkBufferLen, long timestamp) {
        ui(e -> e.onVoxDataCaptured(bulkBuffer, bulkBufferLen, timestamp));
    }
    //endregion

    //region PTTChannelEvent
    private ProPTTChannel proChannel(PTTChannel channel) {
        ProPTTChannel proChannel = repository.getChannels().get(channel.getChannelID());
        // Events can arrive before onChannelOpened; in that case the wrapper is made here.
        if (proChannel == null) {
            proChannel = new ProPTTChannel(this, channel);
            repository.getChannels().put(channel.getChannelID(), proChannel);
        }
        return proChannel;
    }

    @Override
    public void onPTTChannelResult(PTTChannel channel, int eventID, int statusCode, String phraseMessage) { }

    @Override
    public void onPTTChannelError(PTTChannel channel, int errorCode, String errorMessage) {
        ui(e -> e.onError(errorCode, errorMessage));
    }

    /** My own join: userIDs is the JSON list of the members present. */
    @Override
    public void onJoined(PTTChannel channel, String userIDs, int userCount) {
        ProPTTChannel proChannel = proChannel(channel);
        proChannel.setIsConnected(true);
        try {
            JSONArray users = new JSONArray(userIDs);
            for (int i = 0; i < users.length(); i++) {
                proChannel.getConnectedUsers().add(users.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (proChannel == repository.getForegroundChannel()) {
            notificationManager.showCurrentChannel(proChannel);
            // Automatic video share: the main screen starts the share on the joined foreground channel.
            if (preferences.isUseAutoVideoShare() && repository.getAnnounceVideoChannel() == null && repository.getMainAcivity() != null) {
                repository.getMainAcivity().startVideoShareAfterVideoDescriptionPresetDialog();
            }
        }
        ui(e -> e.onChannelJoind(channel.getChannelID(), userIDs));
    }

    @Override
    public void onJoined(PTTChannel channel, String partyID, String partyName, int userCount) {
        proChannel(channel).getConnectedUsers().add(partyID);
        ui(e -> e.onChannelJoind(channel.getChannelID(), partyID));
    }

    @Override
    public void onLeaved(PTTChannel channel, String partyID) {
        ProPTTChannel proChannel = proChannel(channel);
        // Only my own leave marks the channel disconnected; its member list is left as it was.
        if (partyID.equals(repository.getMine().getUserID())) {
            proChannel.setIsConnected(false);
        } else {
            proChannel.getConnectedUsers().remove(partyID);
        }
        ui(e -> e.onChannelLeaved(channel.getChannelID(), partyID));
    }

    @Override
    public void onPrivateMessageReceived(PTTChannel channel, String senderID, String senderName, String message) { }

    @Override
    public void onPublicMessageReceived(PTTChannel channel, String senderID, String senderName, String message) { }

    @Override
    public void onPrivateCustomMessageReceived(PTTChannel channel, String senderID, String senderName, byte[] customBuffer, int customBufferLen) { }

    @Override
    public void onPublicCustomMessageReceived(PTTChannel channel, String senderID, String senderName, byte[] customBuffer, int customBufferLen) { }

    @Override
    public void onTrackDataCaptured(PTTChannel channel, int trackID, int mediaType, byte[] bulkBuffer, int bulkBufferLen, long timestamp) { }

    /** Audio of another member's PTT goes into the channel's PTTContainer file. */
    @Override
    public void onTrackDataReceived(PTTChannel channel, int trackID, int mediaType, byte[] bulkBuffer, int bulkBufferLen, long timestamp) {
        PTTRecord record = records.get(channel.getChannelID());
        // Only while another member's lock is being recorded, and only for media type 0, which
        // matches the track type startRecord sets.
        if (record != null && mediaType == 0) {
            if (record.first < 0) {
                record.first = timestamp;
            }
            record.last = timestamp;
            // Frame times are relative to the first frame and counted in the SDK's timestamp
            // ticks, so the first frame is at 0.
            record.container.writeFrame(0, bulkBuffer, bulkBufferLen, (int) (timestamp - record.first));
        }
    }

    @Override
    public void onTrackDataRendered(PTTChannel channel, int trackID, int mediaType, byte[] bulkBuffer, int bulkBufferLen, long timestamp) { }

    @Override
    public void onTrackDataEncoded(PTTChannel channel, int trackID, int mediaType, byte[] bulkBuffer, int bulkBufferLen, long timestamp) { }

    @Override
    public void onCallFunction(PTTChannel channel, int functionID, String partyID, String values1, String values2, String values3) { }

    @Override
    public void onFileShared(PTTChannel channel, int bulkID, String partyID, long fileSize, String fileName) { }

    @Override
    public void onFileUnshared(PTTChannel channel, int bulkID, String partyID) { }

    @Override
    public void onLocations(PTTChannel channel, String locationData) { }

    /**
     * The SDK passes (lockIndex, location, media profile, locker ID, locker name). My own lock
     * starts the channel's TOT timer; another member's lock is recorded into a PTTContainer file.
     */
    @Override
    public void onLocked(PTTChannel channel, int lockIndex, String location, int mediaProfile, String lockerID, String lockerName) {
        ProPTTChannel proChannel = proChannel(channel);
        boolean mine = lockerID.equals(repository.getMine().getUserID());
        // Each lock sets both flags, so only the latest locker counts.
        repository.setLockedByMe(mine);
        repository.setLockedBySomeOne(!mine);
        proChannel.setLastLockerID(lockerID);
        proChannel.setLastLockerName(lockerName);
        proChannel.setLastLocation(location);
        // lockIndex 1 is the master lock and never starts the TOT timer.
        if (lockIndex == 1) {
            proChannel.onChannelMasterLocked();
        } else if (mine && proChannel.getTOT() > 0) {
            proChannel.setCurTOTVal(proChannel.getTOT());
            proChannel.onChannelLocked();
        }
        // Another member's lock starts a new file; startRecord first closes any file still open on
        // the channel.
        if (!mine) {
            LastLockerInfo info = new LastLockerInfo(lockerID, lockerName, location, proChannel, lockIndex);
            repository.setLastLockerInfo(info);
            repository.setLastChannelLockerInfo(proChannel, info);
            startRecord(proChannel, mediaProfile, lockerName);
        }
        if (proChannel == repository.getForegroundChannel()) {
            notificationManager.showCurrentChannel(proChannel);
        }
        ui(e -> e.onChannelLocked(lockIndex, channel.getChannelID(), lockerID, mediaProfile, lockerName, location));
        sound.play(mine ? PTTSound.SoundType.SOUND_TYPE_LOCKED_BY_ME : PTTSound.SoundType.SOUND_TYPE_LOCKED_BY_SOMEONE);
    }

    @Override
    public void onUnLocked(PTTChannel channel, int lockIndex, String lockerID) {
        ProPTTChannel proChannel = proChannel(channel);
        if (lockIndex == 1) {
            proChannel.onChannelMasterUnLocked();
        } else {
            proChannel.onChannelUnLocked();
        }
        // Every unlock clears all lock flags, whatever the lockIndex.
        repository.setLockedByMe(false);
        repository.setLockedBySomeOne(false);
        repository.setLockedByWidget(false);
        repository.setLockedByRemote(false);
        // Closes the file of another member's PTT; does nothing when no file is open.
        stopRecord(proChannel);
        if (proChannel == repository.getForegroundChannel()) {
            notificationManager.showCurrentChannel(proChannel);
        }
        ui(e -> e.onChannelUnLocked(lockIndex, channel.getChannelID(), lockerID));
        sound.play(PTTSound.SoundType.SOUND_TYPE_UNLOCKED);
    }

    /** Media profile: 0xF0000 picks the sample rate group (0x70000 = 48 kHz, else 8 kHz time stamps), 0xF the codec (4 = Codec2). */
    private void startRecord(ProPTTChannel channel, int mediaProfile, String lockerName) {
        // A file still open on this channel is closed first.
        stopRecord(channel);
        PTTRecord record = new PTTRecord();
        File dir = new File(getExternalFilesDir(null), "PTT/" + channel.getChannelID());
        record.container.createIfNotExist(dir.getAbsolutePath());
        Date now = new Date();
        // If the file cannot be opened, no record is kept and the frames of this lock are dropped.
        if (!record.container.open(this, new File(dir, DateFormat.getDefaultHistoryFile().format(now) + ".ptt").getAbsolutePath(), "rw")) {
            return;
        }
        // The first 8 bytes are kept for the prefix that writeHeader writes last.
        record.container.seekOffset(8);
        PTTContainer.PTTContainerHeader header = record.container.getHeader();
        header.setTrackCount(header.createTrack());
        header.setCreateTime(DateFormat.getDefaultHistoryCreateTime().format(now));
        header.setLockerName(lockerName);
        header.setChannelName(channel.getChannelName());
        PTTContainer.PTTTrackInfo track = header.getTrackInfo().get(0);
        // For example 0x70004 gives 48000 and codec 20, while 0x10001 gives 8000 and codec 17.
        record.scale = (mediaProfile & 0xF0000) == 0x70000 ? 48000 : 8000;
        track.setTrackType(0);
        track.setCodec((mediaProfile & 0xF) == 4 ? 20 : 17);
        track.setTimeScale(record.scale);
        track.setChannelCount(1);
        track.setBitPerSample(16);
        // Put last, so frames are written only once the header is set up.
        records.put(channel.getChannelID(), record);
    }

    private void stopRecord(ProPTTChannel channel) {
        PTTRecord record = records.get(channel.getChannelID());
        if (record == null) {
            return;
        }
        // Removed before the header is written, so no later frame lands in the closing file.
        records.remove(channel.getChannelID());
        // Ticks to ms: 96000 ticks at 48000 give 2000 ms; a file with no frames gets 0.
        record.container.getHeader().setDuration(record.first < 0 ? 0 : (int) ((record.last - record.first) * 1000 / record.scale));
        // The header is written after all frames, and then the file is closed.
        record.container.writeHeader();
        String path = record.container.getPath();
        record.container.close();
        // The closed file becomes the channel's last PTT, the one action.lastPTT plays.
        channel.setLastPTTFilePath(path);
        repository.addLatestPTTHistory(path);
    }

    @Override
    public void onVideoShared(PTTChannel channel, int videoID, String partyID, int videoType, String roleData) { }

    @Override
    public void onVideoShareDescriptionPreset(PTTChannel channel, int maxPreset, String preset) {
        ui(e -> e.onVideoShareDescriptionPreset(proChannel(channel), maxPreset, preset));
    }

    @Override
    public void onVideoUnshared(PTTChannel channel, int videoID, String partyID, int videoType) { }

    @Override
    public void onAlert(PTTChannel channel, String subject, String content, int priority, String location) { }

    @Override
    public void onNotifyReceived(PTTChannel channel, int slotID, String partyID) { }

    @Override
    public void onMessageReceivedFromServerPlugin(PTTChannel channel, String message) { }
    //endregion
}
