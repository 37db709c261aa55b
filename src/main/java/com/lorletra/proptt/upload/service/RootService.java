/*
 * Loads the SQLCipher native library and, in onCreate, obtains the app's shared repositories,
 * preferences, clients, databases and notification helpers. oreoNotification runs on Android 8 and
 * later. It makes sure a notification channel keyed by the notification ID exists, and fills a
 * collapsed and an expanded custom layout with the foreground channel's lock state, the last-PTT
 * play state and the latest sender. It then attaches service actions for last-PTT replay and
 * locking and calls startForeground. checkStartForeground replays the notification details stored
 * in the repository while a foreground start is pending, and that flag is cleared once
 * startForeground succeeds.
 */
package com.lorletra.proptt.upload.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.broadcast.PTTBroadcastReceiver;
import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.PTTSound;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.core.ProPTTExtClient;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.INIRepository;
import com.lorletra.proptt.upload.data.LastLockerInfo;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.ProvisionTokenRepository;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.db.UserDB;
import com.lorletra.propttsdk.utils.DLog;

public class RootService extends Service {
    protected static final String TAG = "RootService";

    protected static final String NOTI_ID = "notiID";
    /**
     * Notification ID of the default server-connected notification. Notifications with this ID get
     * no delete intent.
     */
    protected static final int NOT_ONGOING = 9999;

    /**
     * Both layouts are rebuilt on every oreoNotification call.
     */
    protected RemoteViews contentView = null;
    protected RemoteViews notificationLayoutExpanded;
    protected PTTRepository repository;
    protected ProvisionTokenRepository provisionTokenRepository;
    protected INIRepository iniRepository;
    protected PTTPreferences preferences;
    /**
     * Static, so all instances share one client. It is also handed to the repository in onCreate.
     */
    protected static ProPTTClient client;
    protected ProPTTExtClient extClient;
    protected RecordDB recordDB;

    protected WriteLogging writeLogging;
    protected PTTNotificationManager notificationManager;
    protected PTTSound sound;
    protected UserDB userDB;

    @Override
    public void onCreate() {
        super.onCreate();


        // Loaded first, so the native library is in place before the database singletons below are
        // created.
        InitializeSQLCipher();

        this.repository = PTTRepository.getInstance(this);
        this.provisionTokenRepository = ProvisionTokenRepository.getInstance(this);
        this.iniRepository = INIRepository.getInstance(this);
        this.preferences = PTTPreferences.getInstance(this);
        RootService.client = ProPTTClient.getInstance(this);
        this.repository.setClient(RootService.client);
        this.extClient = ProPTTExtClient.getInstance(this);
        this.notificationManager = PTTNotificationManager.getInstance(this);
        this.userDB = UserDB.getInstance(this);

        this.writeLogging = WriteLogging.getInstance(this);
        this.sound = PTTSound.getInstance(this);
        this.recordDB = RecordDB.getInstance(this);
        this.recordDB.initCancel();
    }

    private void InitializeSQLCipher() {
        try{
            System.loadLibrary("sqlcipher");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the broadcast sent to PTTBroadcastReceiver when the user dismisses a notification,
     * carrying its ID. The ID doubles as the request code, so each notification gets its own
     * PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with fresh extras.
     */
    protected PendingIntent getDeleteIntent(int notiID) {
        Intent intent = new Intent(this, PTTBroadcastReceiver.class);

        intent.setAction("com.lorletra.proptt.notification_cancelled");
        intent.putExtra("id", notiID);

        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, notiID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return deleteIntent;
    }

    /**
     * Lists the eleven notification commands that vibrate. Every other command gets no vibration
     * pattern.
     */
    private boolean isVirbrateNoti(PTTNotificationManager.NotificationIDCommand notiID) {
        switch (notiID) {
            case showVoicePTT:
            case showVideoPTT:
            case showChatMessage:
            case showChatMessage11:
            case showVideoShare:
            case showRequestFriends:
            case showInviteChannel:
            case showInviteChannelOne:
            case showSubscribeChannel:
            case showRequestConnect:
            case showChannelJoinMessage:
                return true;
            default:
                return false;
        }
    }

    /**
     * notiFlag serves as the notification ID, the notification channel ID and the delete-intent
     * request code. notiFlag2 becomes the notification's flags. NotiIDCommand must name a
     * NotificationIDCommand constant, otherwise valueOf throws and the catch ends the call.
     */
    public void oreoNotification(int notiFlag, String title, String content, int badgeNum, int notiFlag2, boolean bTicker, String NotiIDCommand, String channelId, int notiLastPTTState) {
        try {
            PTTNotificationManager.NotificationIDCommand notiID = PTTNotificationManager.NotificationIDCommand.valueOf(NotiIDCommand);
            BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            PendingIntent pendingIntent;

            // A null or blank channelId is passed on as -1. Any other value must parse as an
            // integer, or the call ends in the catch.
            if (channelId == null || channelId.trim().equals("")) {
                pendingIntent = PTTNotificationManager.getInstance(this).makePendingIntent(notiFlag, notiID, -1);
            } else {
                pendingIntent = PTTNotificationManager.getInstance(this).makePendingIntent(notiFlag, notiID, Integer.parseInt(channelId));
            }

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = null;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The existing channel under the same ID, if any, decides below whether the
                // channel is created again.
                NotificationChannel channel = notificationManager.getNotificationChannel(Integer.toString(notiFlag));

                String channelName = null;
                if (channel != null) {
                    channelName = channel.getName().toString();
                }

                String CHANNEL_ID = Integer.toString(notiFlag);
                String CHANNEL_NAME = getString(R.string.TopBarWidget);
                // The channel gets default importance and its sound is set to null.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(null, null);

                // Ongoing notifications show no launcher badge, others do.
                if (notiFlag2 != Notification.FLAG_ONGOING_EVENT) {
                    mChannel.setShowBadge(true);
                } else {
                    mChannel.setShowBadge(false);
                }

                // Created when missing, or when the existing channel's name differs from the
                // current string. Creating a channel under an existing ID updates its name, but
                // settings such as the badge keep their first values.
                if (channel == null || ((channelName != null && !(channelName.equals(CHANNEL_NAME))))) {
                    notificationManager.createNotificationChannel(mChannel);
                }

                builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

                if (bTicker) {
                    builder.setTicker(title + "\n" + content);
                }

                contentView = new RemoteViews(getPackageName(), R.layout.custom_noti);
                contentView.setTextViewText(R.id.title, title);
                contentView.setTextViewText(R.id.content, content);
                contentView.setImageViewResource(R.id.triangle, R.drawable.side_triangle);
                // API 34 is Android 14. The logo view is hidden from that version on.
                if (Build.VERSION.SDK_INT >= 34) {
                    contentView.setViewVisibility(R.id.proptt2_logo, View.GONE);
                }

                notificationLayoutExpanded = new RemoteViews(getPackageName(), R.layout.custom_expand_noti);
                notificationLayoutExpanded.setTextViewText(R.id.title, title);
                notificationLayoutExpanded.setTextViewText(R.id.content, content);
                if (Build.VERSION.SDK_INT >= 34) {
                    notificationLayoutExpanded.setViewVisibility(R.id.proptt2_logo, View.GONE);
                }

                // May be null, which the lock-icon logic below checks.
                ProPTTChannel channelExpand = repository.getForegroundChannel();

                // Lock states 3, 4 (split by whether a lock request is pending) and 2 each get
                // their own image. Any other state shows connected or disabled by the connection.
                // The disabled image also covers notification PTT being off and there being no
                // channel.
                if (preferences.isNotificationPTT()) {
                    if (channelExpand != null) {
                        if (channelExpand.getLockState() == 3) {
                            notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_by_me);
                        } else if (channelExpand.getLockState() == 4) {
                            if (channelExpand.isRequestLockWhenLocking()) {
                                notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_requesting);
                            } else {
                                notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_by_other);
                            }
                        } else if (channelExpand.getLockState() == 2) {
                            notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_requesting);
                        } else {
                            if (channelExpand.isConnected()) {
                                notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_un);
                            } else {
                                notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_disable);
                            }
                        }
                    } else {
                        notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_disable);
                    }
                } else {
                    notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_disable);
                }

                // State 1 shows the stop image, any other state the play image.
                if (repository.getNotiLastPTTState() == 1) {
                    notificationLayoutExpanded.setImageViewResource(R.id.last_ptt, R.drawable.noti_stop);
                } else {
                    notificationLayoutExpanded.setImageViewResource(R.id.last_ptt, R.drawable.play_n);
                }

                LastLockerInfo info = repository.getLastLockerInfo();

                // With a known last locker, the expanded view shows its time, name and channel,
                // and the last-PTT button replays that channel through PTTService. Otherwise those
                // views are hidden and the no-recent-senders text is shown.
                if (info != null && info.getLastLockerName() != null) {

                    notificationLayoutExpanded.setViewVisibility(R.id.time, View.VISIBLE);
                    notificationLayoutExpanded.setViewVisibility(R.id.setting_txt2, View.VISIBLE);
                    notificationLayoutExpanded.setViewVisibility(R.id.last_ptt_layout, View.VISIBLE);
                    contentView.setViewVisibility(R.id.triangle_layout, View.VISIBLE);
                    // lastLockerChannel is read directly, so it must be non-null whenever a locker
                    // name is present.
                    notificationLayoutExpanded.setTextViewText(R.id.time, info.lastLockerChannel.getNotiLastPTTUpdateDateToString());
                    notificationLayoutExpanded.setTextViewText(R.id.setting_txt, info.getLastLockerName());
                    notificationLayoutExpanded.setTextViewText(R.id.setting_txt2, "[" + info.lastLockerChannel.getChannelNo() + "]" + info.lastLockerChannel.getChannelName());

                    Intent lastPttIntent = new Intent(getApplicationContext(), PTTService.class);
                    lastPttIntent.setAction("action.lastPTT");
                    lastPttIntent.putExtra("channelID", info.lastLockerChannel.getChannelID());

                    // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild replaces the
                    // extras of the same PendingIntent, so the button targets the latest locker's
                    // channel.
                    PendingIntent lastPTT = PendingIntent.getService(getApplicationContext(), 0, lastPttIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.last_ptt, lastPTT);
                } else {
                    notificationLayoutExpanded.setViewVisibility(R.id.time, View.GONE);
                    notificationLayoutExpanded.setViewVisibility(R.id.setting_txt2, View.GONE);
                    notificationLayoutExpanded.setViewVisibility(R.id.last_ptt_layout, View.GONE);

                    contentView.setViewVisibility(R.id.triangle_layout, View.INVISIBLE);

                    notificationLayoutExpanded.setTextViewText(R.id.setting_txt, getResources().getString(R.string.NoRecentSenders));
                }

                Intent lockIntent = new Intent(getApplicationContext(), PTTService.class);
                lockIntent.setAction("action.noti.Lock");

                // This also uses request code 0, but its different action keeps it distinct from
                // the last-PTT PendingIntent.
                PendingIntent lock = PendingIntent.getService(getApplicationContext(), 0, lockIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // Tapping the lock icon works only when notification PTT is on and the channel is
                // connected. Otherwise the click action is removed.
                if (preferences.isNotificationPTT() && channelExpand != null && channelExpand.isConnected()) {
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.notification_lock, lock);
                } else {
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.notification_lock, null);
                }


                builder.setContentIntent(pendingIntent);
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.proptt_noti);
                builder.setNumber(badgeNum);
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setCustomContentView(contentView);

                // Only ongoing notifications get the expanded layout. Other notifications hide the
                // triangle in the collapsed view.
                if (notiFlag2 == Notification.FLAG_ONGOING_EVENT) {
                    builder.setCustomBigContentView(notificationLayoutExpanded);
                } else {
                    contentView.setViewVisibility(R.id.triangle_layout, View.INVISIBLE);
                }

                builder.setPriority(Notification.PRIORITY_MAX);

                if (NOT_ONGOING != notiFlag) {
                    builder.setDeleteIntent(getDeleteIntent(notiFlag));
                }

                if (isVirbrateNoti(notiID)) {
                    // Pattern: no initial delay, vibrate for 150 ms, then a 0 ms pause.
                    long[] vibratePattern = new long[]{0, 150, 0};
                    builder.setVibrate(vibratePattern);
                }

                if (title != null) {
                    builder.setContentTitle(title);
                }

                Notification n = builder.build();
                // Replaces whatever flags the builder set with notiFlag2 as given.
                n.flags = notiFlag2;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= 34) {
                        // From API 34, startForeground takes a foreground service type, and 200 is
                        // passed as that type.
                        startForeground(notiFlag, n, 200);
                    }else{
                        startForeground(notiFlag, n);
                    }
                    // Reached only after startForeground returns without throwing.
                    // checkStartForeground then does nothing until the flag is set again.
                    repository.setStartForegroundService(false);
                }
            }
        }catch (Exception e){
            e.getStackTrace();
            DLog.log(TAG, "oreoNotification startForegroundService Exception : " + e.getMessage());
        }
    }

    /**
     * Does nothing below Android 8 or when no foreground start is pending. Without a stored
     * command it shows the server-connected notification as ongoing under NOT_ONGOING, with the
     * app name and the join-channel text; the empty channel ID becomes -1. Otherwise it re-posts
     * the stored ID, text, badge, flags, ticker, command and channel.
     */
    public void checkStartForeground(){
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        if (!repository.isStartForegroundService()) {
            return;
        }

        try {
            if (repository.getNotiComand() == null) {
                PTTNotificationManager.NotificationIDCommand cmd = PTTNotificationManager.NotificationIDCommand.showServerConnected;
                oreoNotification(NOT_ONGOING, getString(R.string.app_name), getString(R.string.JoinChannel), 0, Notification.FLAG_ONGOING_EVENT, false, cmd.name(), "", repository.getNotiLastPTTState());
            } else {
                oreoNotification(repository.getNotiID(), repository.getNotiTitle(), repository.getNotiContent(), repository.getNotiBadge(), repository.getNotiFlag(), repository.isNotiTicker(), repository.getNotiComand().name(), repository.getNotiChannelID(), repository.getNotiLastPTTState());
            }
        }catch (Exception e){
            e.getStackTrace();
            DLog.log(TAG, "startForegroundService Exception : " + e.getMessage());
        }
    }
}
