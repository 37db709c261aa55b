/*
 * Builds and posts the app's status-bar notifications for connection, channel, voice and video
 * recording, video sharing and upload events. Each show method records its command and arguments
 * in currentNotificationDatas and then calls fireNotification. On Android 8.0 and later,
 * fireNotification hands every parameter to PTTService through a foreground-service intent. On
 * older releases it builds collapsed and expanded RemoteViews here, drawing channel lock and
 * last-sender state from PTTRepository and PTTPreferences. The map is filled before each post so
 * that localeChanged can rebuild notifications in the new language and the cancel methods can tell
 * the ongoing notification from the rest.
 */
package com.lorletra.proptt.upload.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.broadcast.PTTBroadcastReceiver;
import com.lorletra.proptt.upload.data.LastLockerInfo;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.proptt.upload.ui.IntroActivity;
import com.lorletra.proptt.upload.ui.MainActivity;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PTTNotificationManager {
    /**
     * Extra key that carries the notification id into the activity intents built by
     * makePendingIntent and makePendingIntentPush.
     */
    public static final String NOTI_ID = "notiID";
    public static final String EXTRA_REPLY_COMMAND = "com.lorletra.proptt.EXTRA_REPLY_COMMAND";
    public static final String EXTRA_REPLY = "com.lorletra.proptt.EXTRA_REPLY";
    public static final String EXTRA_REPLY_CHANNELID = "com.lorletra.proptt.EXTRA_CHANNELID";
    public static final String ACTION_WEARABLE = "com.lorletra.proptt.ACTION_WEARABLE";
    /**
     * Broadcast action sent to PTTBroadcastReceiver by the delete intent from getDeleteIntent when
     * the user dismisses a notification.
     */
    public static final String ACTION_NOTI_CANCELL = "com.lorletra.proptt.notification_cancelled";
    public static final String ACTION_EM_SOS = "com.lorletra.proptt.embedded.ACTION_SOS";
    public static final String ACTION_EM_ALERT = "com.lorletra.proptt.embedded.ACTION_ALERT";
    /**
     * Shared id for the one persistent status notification, used by the connection, channel,
     * recording-started/finished, sharing-started/finished and upload methods. Posting under it
     * again replaces what is on screen. The cancel-except-ongoing path and the delete-intent check
     * both test for this id.
     */
    public static final int NOT_ONGOING = 9999;
    /**
     * Ids 1 to 3 keep failure notices separate from NOT_ONGOING, so a failure shows beside the
     * status notification instead of replacing it.
     */
    public static final int NOT_VOICE_RECORDING_FAILED = 1;
    public static final int NOT_VIDEO_RECORDING_FAILED = 2;
    public static final int NOT_VIDEO_SHARING_FAILED = 3;
    private static final byte ADD_BUDDY_REQ = 53;
    private static final byte AWAKE_CHANNEL_USER_REQ = 30;
    private static final byte AWAKE_USER_REQ = 31;
    private static final byte INVITE_USER_REQ = 81;
    private static final byte SUBSCRIBE_CHANNEL_REQ = 69;
    public final String TAG = "PTTNotificationManager";
    /**
     * The context passed to the first getInstance call; every later call reuses it.
     */
    private Context context;
    private static PTTNotificationManager instance;
    /**
     * Static but assigned in the constructor, so it holds the repository taken from the first
     * context used.
     */
    protected static PTTRepository repository;
    /**
     * Rebuilt on each pre-Android-8 post in fireNotification; the fields only keep the views from
     * the most recent call.
     */
    protected RemoteViews contentView;
    protected RemoteViews notificationLayoutExpanded;
    protected PTTPreferences preferences;
    /**
     * Compat manager used for notify and cancel. fireAlertNotification instead uses the platform
     * NotificationManager directly.
     */
    public NotificationManagerCompat mNotiManager;
    public CharSequence[] choiceSequences;
    public Bitmap largeIcon;
    public Bitmap wearableBackgroundBitmap;
    /**
     * Maps a notification id to the command and arguments last posted under it. The show methods
     * put an entry before posting, so an id keeps only its latest entry. localeChanged reposts
     * from it. cancelAllNotificationExceptOngoing uses it to find the ids to cancel.
     */
    public Map<Integer, NotificationData> currentNotificationDatas = new HashMap<>();

    /**
     * Private, so instances come only from getInstance. It builds the shared bitmaps and the reply
     * choices once for the whole lifetime of the instance.
     */
    private PTTNotificationManager(Context context) {
        this.context = context;
        mNotiManager = NotificationManagerCompat.from(context);
        largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        repository = PTTRepository.getInstance(context);
        preferences = PTTPreferences.getInstance(context);
        int backgroundColor;
        // Context.getColor exists from API 23 (M). Older releases fall back to Resources.getColor
        // without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            backgroundColor = context.getColor(R.color.wearable_notification_background);
        } else {
            backgroundColor = context.getResources().getColor(R.color.wearable_notification_background);
        }
        // A 320 by 320 ARGB_8888 bitmap takes 320 * 320 * 4 = 409,600 bytes. It is filled with one
        // color and kept for the life of the singleton as the wearable background.
        wearableBackgroundBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        wearableBackgroundBitmap.eraseColor(backgroundColor);
        choiceSequences = loadReplyChoices(context);
    }

    /**
     * Lazily creates the singleton on the first call and keeps that call's context. There is no
     * locking, so the first call should happen on one thread before others use the manager.
     */
    public static PTTNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new PTTNotificationManager(context);
        }
        return instance;
    }

    /**
     * Reposts the tracked notifications after a language change so their string resources are read
     * again. The map is copied and then cleared, and the loop walks the copy, because each repost
     * puts its entry back into currentNotificationDatas. Commands with no case here, such as
     * showCurrentChannel, are dropped from the map and not reposted. Every repost passes false for
     * the ticker. Connection notices are rebuilt with badge 0 whatever badge was stored.
     */
    public void localeChanged() {
        HashMap<Integer, NotificationData> notifis = new HashMap<>(currentNotificationDatas);
        currentNotificationDatas.clear();

        for (NotificationData darta : notifis.values()) {
            List<Object> datas = darta.datas;
            // Every show method stores at least one element, so an empty list can only come from a
            // NotificationData built elsewhere. Such an entry is skipped and stays out of the map.
            if (datas.size() <= 0) continue;

            switch (darta.command) {
                case showServerConnected:
                    showServerConnected(0);
                    break;
                case showServerDisconnected:
                    showServerDisconnected(0);
                    break;
                case showVoiceRecordingStarted:
                    showVoiceRecordingStarted(false);
                    break;
                case showVoiceRecordingFinished:
                    showVoiceRecordingFinished(false);
                    break;
                case showVoiceRecordingFailed:
                    showVoiceRecordingFailed(false);
                    break;
                case showVideoRecordingStarted:
                    showVideoRecordingStarted(false);
                    break;
                case showVideoRecordingFinished:
                    showVideoRecordingFinished(false);
                    break;
                case showVideoRecordingFailed:
                    showVideoRecordingFailed(false);
                    break;
                case showVideoSharingStarted:
                    showVideoSharingStarted(false);
                    break;
                case showVideoSharingFinished:
                    showVideoSharingFinished(false);
                    break;
                case showVideoSharingFailed:
                    showVideoSharingFailed(false);
                    break;
                case showUploadSuccess:
                    // Upload entries store the channel type at index 0 and the file name at index
                    // 1, in the order showUploadSuccess and showUploadFailed add them. The casts
                    // depend on that order.
                    showUploadSuccess(false, (int) (datas.get(0)), (String) datas.get(1));
                    break;
                case showUploadFailed:
                    showUploadFailed(false, (int) (datas.get(0)), (String) datas.get(1));
                    break;
                default:
                    break;
            }


        }

    }

    private Uri resourceToUri(Context context, int resID) {
        Resources resources = context.getResources();
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(resID)
                        + '/' + resources.getResourceTypeName(resID) + '/' + resources.getResourceEntryName(resID));
    }

    /**
     * Central posting routine that all show methods go through. flag becomes Notification.flags,
     * badge becomes the count, and intent opens on tap. command chooses vibration and goes into
     * the service intent by name, and channelID goes into the same extras. Every exception is
     * caught and printed, so a failed post never reaches the caller.
     */
    public void fireNotification(int notiid, String titleAt, String contentAt, int badge, PendingIntent intent, int flag, boolean isTicker, NotificationIDCommand command, String channelID) {
        String title = titleAt;
        String content = contentAt;
        try {
            // Notification.FLAG_ONGOING_EVENT has the value 2, so only ongoing posts save their
            // full parameter set in the repository. Auto-cancel failure notices (FLAG_AUTO_CANCEL,
            // value 16) are not saved and do not overwrite it.
            if (flag == 2) {
                repository.setNotiID(notiid);
                repository.setNotiTitle(title);
                repository.setNotiContent(content);
                repository.setNotiBadge(badge);
                repository.setNotiFlag(flag);
                repository.setNotiTicker(isTicker);
                repository.setNotiPendingIntent(intent);
                repository.setNotiComand(command);
                repository.setNotiChannelID(channelID);
            }

            Resources res = context.getResources();
            Bitmap defaultLargeIcon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

            // From Android 7.0 (N) the app-name title is swapped for the user's own name. For
            // example, showServerConnected passes app_name and so shows the user name. A null or
            // blank name falls back to the title as passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (title.equals(context.getString(R.string.app_name))) {
                    title = repository.getMine().getUserName();

                    if (title == null || title.trim().equals("")) {
                        title = titleAt;
                    }
                }
            }

            // On Android 8.0 and later nothing is built here. PTTService receives the finished
            // title and the other values as extras and posts the notification itself. The command
            // travels as name() so the service can map it back with valueOf.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, PTTService.class).setAction("action.start.oreo_noti");
                serviceIntent.putExtra("id", notiid);
                serviceIntent.putExtra("title", title);
                serviceIntent.putExtra("content", content);
                serviceIntent.putExtra("badge", badge);
                serviceIntent.putExtra("flag", flag);
                serviceIntent.putExtra("isTicker", isTicker);
                serviceIntent.putExtra("command", command.name());
                serviceIntent.putExtra("channelID", channelID);
                // The last-PTT state is read from the repository now and sent along, because the
                // service has no other argument that carries it.
                serviceIntent.putExtra("lastPTTState", repository.getNotiLastPTTState());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                    // Records that a foreground-service start was requested, so the repository
                    // knows the service was started with startForegroundService.
                    repository.setStartForegroundService(true);
                } else {
                    context.startService(serviceIntent);
                }
            } else {
                NotificationManager systemNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The builder's channel id is the notification id as text. Notification channels
                // only take effect from Android 8.0, which never reaches this branch, so the value
                // does not affect how the notification shows.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Integer.toString(notiid));
                // The ticker joins title and content on two lines, for example "Name\nJoined
                // channel".
                if (isTicker)
                    mBuilder.setTicker(title + "\n" + content);

                {
                    // Collapsed view with title, content and a side triangle. Its triangle_layout
                    // is hidden again below unless a last sender exists and the post is ongoing.
                    contentView = new RemoteViews(context.getPackageName(), R.layout.custom_low_version_noti);
                    contentView.setTextViewText(R.id.title, title);
                    contentView.setTextViewText(R.id.content, content);
                    contentView.setImageViewResource(R.id.triangle, R.drawable.side_triangle);
                    if (Build.VERSION.SDK_INT >= 34) {
                        contentView.setViewVisibility(R.id.proptt2_logo, View.GONE);
                    }
                }
                {
                    // Expanded view. It is attached only when flag is 2 (ongoing), but it is still
                    // filled in on every call.
                    notificationLayoutExpanded = new RemoteViews(context.getPackageName(), R.layout.custom_low_version_expand_noti);
                    notificationLayoutExpanded.setTextViewText(R.id.title, title);
                    notificationLayoutExpanded.setTextViewText(R.id.content, content);
                    if (Build.VERSION.SDK_INT >= 34) {
                        notificationLayoutExpanded.setViewVisibility(R.id.proptt2_logo, View.GONE);
                    }
                }
                ProPTTChannel channel = repository.getForegroundChannel();

                // The lock icon follows the foreground channel only when notification PTT is
                // enabled in preferences. Lock state 3 gives video_lock_by_me. State 4 gives
                // video_lock_requesting if a lock request was made while locked, otherwise
                // video_lock_by_other. State 2 gives video_lock_requesting. Any other state gives
                // video_lock_un when connected and video_lock_disable when not. A missing channel
                // or disabled preference also gives video_lock_disable.
                if (preferences.isNotificationPTT()) {
                    if (channel != null) {
                        if (channel.getLockState() == 3) {
                            notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_by_me);
                        } else if (channel.getLockState() == 4) {
                            if (channel.isRequestLockWhenLocking())
                                notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_requesting);
                            else notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_by_other);
                        } else if (channel.getLockState() == 2) {
                            notificationLayoutExpanded.setImageViewResource(R.id.notification_lock, R.drawable.video_lock_requesting);
                        } else {
                            if (channel.isConnected()) {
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
                // A last-PTT state of 1 shows the stop icon. Any other value shows the play icon.
                if (repository.getNotiLastPTTState() == 1) {
                    notificationLayoutExpanded.setImageViewResource(R.id.last_ptt, R.drawable.noti_stop);
                } else {
                    notificationLayoutExpanded.setImageViewResource(R.id.last_ptt, R.drawable.play_n);
                }

                LastLockerInfo lastLockerInfo = repository.getLastLockerInfo();
                // A last sender is shown only when the info exists and has a name. Its channel
                // reads as "[number]name", for example "[12]Team", with no space after the
                // bracket. Without a name, the time, channel line and replay button are hidden and
                // setting_txt shows the NoRecentSenders text.
                if (lastLockerInfo != null && lastLockerInfo.getLastLockerName() != null) {
                    notificationLayoutExpanded.setViewVisibility(R.id.time, View.VISIBLE);
                    notificationLayoutExpanded.setViewVisibility(R.id.setting_txt2, View.VISIBLE);
                    notificationLayoutExpanded.setViewVisibility(R.id.last_ptt_layout, View.VISIBLE);
                    contentView.setViewVisibility(R.id.triangle_layout, View.VISIBLE);
                    notificationLayoutExpanded.setTextViewText(R.id.time, lastLockerInfo.lastLockerChannel.getNotiLastPTTUpdateDateToString());
                    notificationLayoutExpanded.setTextViewText(R.id.setting_txt, lastLockerInfo.getLastLockerName());
                    notificationLayoutExpanded.setTextViewText(R.id.setting_txt2, "[" + lastLockerInfo.lastLockerChannel.getChannelNo() + "]" + lastLockerInfo.lastLockerChannel.getChannelName());

                    Intent serviceIntent = new Intent(context.getApplicationContext(), PTTService.class);
                    serviceIntent.setAction("action.lastPTT");
                    serviceIntent.putExtra("channelID", lastLockerInfo.lastLockerChannel.getChannelID());
                    // This and the lock intent below both use request code 0. Their actions differ
                    // ("action.lastPTT" against "action.noti.Lock"), so they are separate
                    // PendingIntents, and FLAG_UPDATE_CURRENT only refreshes the channelID extra
                    // of this one.
                    PendingIntent servicePendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.last_ptt, servicePendingIntent);
                } else {
                    notificationLayoutExpanded.setViewVisibility(R.id.time, View.GONE);
                    notificationLayoutExpanded.setViewVisibility(R.id.setting_txt2, View.GONE);
                    notificationLayoutExpanded.setViewVisibility(R.id.last_ptt_layout, View.GONE);
                    contentView.setViewVisibility(R.id.triangle_layout, View.INVISIBLE);
                    notificationLayoutExpanded.setTextViewText(R.id.setting_txt, context.getResources().getString(R.string.NoRecentSenders));
                }


                Intent serviceIntent = new Intent(context.getApplicationContext(), PTTService.class);
                serviceIntent.setAction("action.noti.Lock");
                PendingIntent servicePendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The lock button is clickable only when notification PTT is on and the foreground
                // channel exists and is connected. Otherwise its click intent is set to null,
                // which removes any earlier handler from the rebuilt view.
                if (!preferences.isNotificationPTT() || channel == null || !channel.isConnected()) {
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.notification_lock, null);
                } else {
                    notificationLayoutExpanded.setOnClickPendingIntent(R.id.notification_lock, servicePendingIntent);
                }

                mBuilder.setContentIntent(intent);
                mBuilder.setWhen(System.currentTimeMillis());
                mBuilder.setSmallIcon(R.drawable.proptt_noti);

                // The badge becomes the notification count. The recording, sharing, channel and
                // upload methods always pass 0.
                mBuilder.setNumber(badge);

                mBuilder.setCustomContentView(contentView);
                if (flag == 2)
                    mBuilder.setCustomBigContentView(notificationLayoutExpanded);
                else
                    contentView.setViewVisibility(R.id.triangle_layout, View.INVISIBLE);

                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                // The persistent status notification gets no delete intent. Every other id reports
                // its dismissal to PTTBroadcastReceiver.
                if (NOT_ONGOING != notiid) {
                    mBuilder.setDeleteIntent(getDeleteIntent(notiid));
                }

                // The pattern {0, 150, 0} means no delay, vibrate for 150 ms, then no pause. Only
                // the commands listed in isVirbrateNoti vibrate.
                if (isVirbrateNoti(command))
                    mBuilder.setVibrate(new long[]{0, 150, 0});

                if (title != null) mBuilder.setContentTitle(title);

                DLog.log(TAG, "fireNotification : ");

                Intent intent2 = new Intent(ACTION_WEARABLE).setAction(ACTION_WEARABLE);
                Bundle extras = new Bundle();
                extras.putInt(EXTRA_REPLY_COMMAND, command.ordinal());
                extras.putString(EXTRA_REPLY_CHANNELID, channelID);
                intent2.putExtras(extras);

                PendingIntent replyPendingIntent =
                        PendingIntent.getBroadcast(context, 0, intent2,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String replyLabel = context.getResources().getString(R.string.app_name);
                RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_REPLY)
                        .setLabel(replyLabel)
                        .setChoices(choiceSequences)
                        .build();

                NotificationCompat.Action replyAction =
                        new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_48dp,
                                context.getString(R.string.Reply), replyPendingIntent)
                                .addRemoteInput(remoteInput)
                                .build();

                // The wearable extender gives watch displays the solid background bitmap made in
                // the constructor.
                NotificationCompat.WearableExtender wearableExtender =
                        new NotificationCompat.WearableExtender()
                                .setBackground(wearableBackgroundBitmap);
                mBuilder.extend(wearableExtender);

                Notification noti = mBuilder.build();

                // Assigning flags replaces whatever flags the builder set with the value passed
                // in. FLAG_ONGOING_EVENT keeps the notification from being swiped away, and
                // FLAG_AUTO_CANCEL removes it when tapped.
                noti.flags = flag;
                DLog.log(TAG, "NOTI oreo not");
                mNotiManager.notify(notiid, noti);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts with an empty channel id, which only ends up in the service extras on Android 8.0 and
     * later.
     */
    public void fireNotification(int notiid, String title, String content, int badge, PendingIntent intent, int flag, boolean isTicker, NotificationIDCommand command) {
        fireNotification(notiid, title, content, badge, intent, flag, isTicker, command, "");
    }

    /**
     * The request code is the notification id, so each id has its own delete PendingIntent.
     * FLAG_CANCEL_CURRENT drops any earlier one for that id before the new one is made, and the
     * "id" extra tells the receiver which notification was dismissed.
     */
    protected PendingIntent getDeleteIntent(int notiId) {
        Intent intent = new Intent(context, PTTBroadcastReceiver.class).setAction(ACTION_NOTI_CANCELL);
        intent.putExtra("id", notiId);
        return PendingIntent.getBroadcast(context, notiId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Only forgets the tracked data; whatever is on screen stays. Pair it with cancelNotification
     * to remove both.
     */
    public void removeNotificationData(int notiID) {
        currentNotificationDatas.remove(notiID);
    }

    /**
     * Removes the notification from the screen but leaves its entry in currentNotificationDatas,
     * so localeChanged would still repost it.
     */
    public void cancelNotification(int notiID) {
        mNotiManager.cancel(notiID);
    }

    /**
     * Clears both the screen and the tracking map, including the ongoing status notification.
     */
    public void cancelAllNotification() {
        mNotiManager.cancelAll();
        currentNotificationDatas.clear();
    }

    /**
     * Iterates a copy because entries are removed from the live map inside the loop. Ids shown but
     * never recorded in the map, such as the id used by fireAlertNotification, are not cancelled
     * here.
     */
    public void cancelAllNotificationExceptOngoing() {
        HashMap<Integer, NotificationData> notifis = new HashMap<>(currentNotificationDatas);
        for (NotificationData darta : notifis.values()) {
            if (darta.notiID != NOT_ONGOING) {
                cancelNotification(darta.notiID);
                currentNotificationDatas.remove(darta.notiID);
            }
        }
    }

    /**
     * Same as makePendingIntent except that it always opens IntroActivity, whatever the user's
     * database id.
     */
    public PendingIntent makePendingIntentPush(int id, NotificationIDCommand command, int channelID) {
        DLog.log(TAG, "makePendingIntent id : " + id + " command : " + command + " channelID : " + channelID);
        Intent it = new Intent(context, IntroActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra(NOTI_ID, id);
        if (command != null)
            it.putExtra("Command", command.ordinal());
        it.putExtra("ChannelID", channelID);
        // The request code is 1 to 100. Activity PendingIntents are told apart by request code and
        // intent, not extras. A later call that draws the same code replaces the extras of the
        // earlier one through FLAG_UPDATE_CURRENT.
        int requestID = new Random().nextInt(100);
        PendingIntent intent = PendingIntent.getActivity(context, requestID + 1, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return intent;
    }

    /**
     * Builds the tap intent for a notification. The notification id, the command's ordinal under
     * "Command" (left out when command is null) and the channel id under "ChannelID" are sent as
     * extras. The show methods pass -1 when there is no channel. NEW_TASK is needed because the
     * context need not be an activity. CLEAR_TOP with SINGLE_TOP brings an existing instance
     * forward instead of stacking a new one.
     */
    public PendingIntent makePendingIntent(int id, NotificationIDCommand command, int channelID) {
        DLog.log(TAG, "makePendingIntent id : " + id + " command : " + command + " channelID : " + channelID);
        Intent it = new Intent(context, MainActivity.class);
        // A user database id of 0 sends the tap to IntroActivity instead of MainActivity.
        if (repository.getMine().getUserDBID() == 0) {
            it = new Intent(context, IntroActivity.class);
        }
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra(NOTI_ID, id);
        if (command != null)
            it.putExtra("Command", command.ordinal());
        it.putExtra("ChannelID", channelID);
        int requestID = new Random().nextInt(100);
        PendingIntent intent = PendingIntent.getActivity(context, requestID + 1, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return intent;
    }

    /**
     * Unlike the single-argument overload, this one passes isTick through so the ticker can be
     * shown. Both record only the badge, which localeChanged ignores on repost.
     */
    public void showServerConnected(int badge, boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showServerConnected;
        List<Object> datas = new ArrayList<>();
        datas.add(badge);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_name), context.getString(R.string.JoinChannel), badge, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    public void showServerConnected(int badge) {
        NotificationIDCommand command = NotificationIDCommand.showServerConnected;
        List<Object> datas = new ArrayList<>();
        datas.add(badge);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_name), context.getString(R.string.JoinChannel), badge, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, false, command);
    }

    /**
     * Posts the not-connected text under the same id as showServerConnected, so it replaces the
     * connected or channel notification.
     */
    public void showServerDisconnected(int badge) {
        NotificationIDCommand command = NotificationIDCommand.showServerDisconnected;
        List<Object> datas = new ArrayList<>();
        datas.add(badge);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_name), context.getString(R.string.NoConnection), badge, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, false, command);
    }

    /**
     * Shows the connected channel in the ongoing notification and does nothing for a null or
     * disconnected channel. Type "1" shows only the name. Any other type shows "[number] name",
     * for example "[12] Team". The stored data is the channel object, and localeChanged does not
     * repost this command.
     */
    public void showCurrentChannel(ProPTTChannel channel) {

        if (channel != null && channel.isConnected()) {
            NotificationIDCommand command = NotificationIDCommand.showCurrentChannel;
            List<Object> datas = new ArrayList<>();
            datas.add(channel);
            currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
            fireNotification(NOT_ONGOING, context.getString(R.string.app_name), channel.getType().equals("1") ? String.format("%s", channel.getChannelName()) : String.format("[%s] %s", channel.getChannelNo(), channel.getChannelName()), 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, channel.getChannelID()), Notification.FLAG_ONGOING_EVENT, false, command);
        }
    }

    /**
     * Each started and finished method below posts under NOT_ONGOING, so it replaces the status
     * notification and takes its map entry. The single 0 stored is only there so the entry passes
     * localeChanged's empty-list check.
     */
    public void showVoiceRecordingStarted(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVoiceRecordingStarted;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_simple_name), context.getString(R.string.AudioStartMessage), 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    public void showVoiceRecordingFinished(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVoiceRecordingFinished;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_simple_name), context.getString(R.string.AudioFinishMessage), 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    /**
     * Failure notices use their own id and FLAG_AUTO_CANCEL. They therefore leave the status
     * notification in place, can be dismissed, get a delete intent, and are removed by
     * cancelAllNotificationExceptOngoing.
     */
    public void showVoiceRecordingFailed(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVoiceRecordingFailed;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_VOICE_RECORDING_FAILED, new NotificationData(NOT_VOICE_RECORDING_FAILED, command, datas));
        fireNotification(NOT_VOICE_RECORDING_FAILED, context.getString(R.string.app_simple_name), context.getString(R.string.AudioFailedMessage), 0, makePendingIntent(NOT_VOICE_RECORDING_FAILED, command, -1), Notification.FLAG_AUTO_CANCEL, isTick, command);
    }

    public void showVideoRecordingStarted(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVideoRecordingStarted;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_simple_name), context.getString(R.string.VideoStartMessage), 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    public void showVideoRecordingFinished(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVideoRecordingFinished;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_simple_name), context.getString(R.string.VideoFinishMessage), 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    public void showVideoRecordingFailed(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVideoRecordingFailed;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_VIDEO_RECORDING_FAILED, new NotificationData(NOT_VIDEO_RECORDING_FAILED, command, datas));
        fireNotification(NOT_VIDEO_RECORDING_FAILED, context.getString(R.string.app_simple_name), context.getString(R.string.VideoFailedMessage), 0, makePendingIntent(NOT_VIDEO_RECORDING_FAILED, command, -1), Notification.FLAG_AUTO_CANCEL, isTick, command);
    }

    public void showVideoSharingStarted(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVideoSharingStarted;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_simple_name), context.getString(R.string.VideoShareStartMessage), 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    public void showVideoSharingFinished(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVideoSharingFinished;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        fireNotification(NOT_ONGOING, context.getString(R.string.app_simple_name), context.getString(R.string.VideoShareStopMessage), 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    public void showVideoSharingFailed(boolean isTick) {
        NotificationIDCommand command = NotificationIDCommand.showVideoSharingFailed;
        List<Object> datas = new ArrayList<>();
        datas.add(0);
        currentNotificationDatas.put(PTTNotificationManager.NOT_VIDEO_SHARING_FAILED, new NotificationData(NOT_VIDEO_SHARING_FAILED, command, datas));
        fireNotification(NOT_VIDEO_SHARING_FAILED, context.getString(R.string.app_simple_name), context.getString(R.string.VideoShareFailedMessage), 0, makePendingIntent(NOT_VIDEO_SHARING_FAILED, command, -1), Notification.FLAG_AUTO_CANCEL, isTick, command);
    }

    /**
     * Replaces the status notification with an upload result and stores the channel type and file
     * name for localeChanged. For a video named a.mp4 the text reads as the Video label, a space,
     * the UploadSuccess text, then " - a.mp4".
     */
    public void showUploadSuccess(boolean isTick, int channelType, String fileName) {
        NotificationIDCommand command = NotificationIDCommand.showUploadSuccess;
        List<Object> datas = new ArrayList<>();
        datas.add(channelType);
        datas.add(fileName);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        // A channelType of RecordDB.VIDEO is labelled Video and RecordDB.AUDIO is labelled Audio. Any
        // other value is labelled Picture.
        String type = channelType == RecordDB.VIDEO ? context.getString(R.string.Video) : channelType == RecordDB.AUDIO ? context.getString(R.string.Audio) : context.getString(R.string.Picture);
        fireNotification(NOT_ONGOING, context.getString(R.string.app_simple_name), type + " " + context.getString(R.string.UploadSuccess) + " - " + fileName, 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    /**
     * Mirror of showUploadSuccess with the UploadFailed text, also posted as the ongoing
     * notification rather than under its own failure id.
     */
    public void showUploadFailed(boolean isTick, int channelType, String fileName) {
        NotificationIDCommand command = NotificationIDCommand.showUploadFailed;
        List<Object> datas = new ArrayList<>();
        datas.add(channelType);
        datas.add(fileName);
        currentNotificationDatas.put(PTTNotificationManager.NOT_ONGOING, new NotificationData(NOT_ONGOING, command, datas));
        String type = channelType == RecordDB.VIDEO ? context.getString(R.string.Video) : channelType == RecordDB.AUDIO ? context.getString(R.string.Audio) : context.getString(R.string.Picture);
        fireNotification(NOT_ONGOING, context.getString(R.string.app_simple_name), type + " " + context.getString(R.string.UploadFailed) + " - " + fileName, 0, makePendingIntent(PTTNotificationManager.NOT_ONGOING, command, -1), Notification.FLAG_ONGOING_EVENT, isTick, command);
    }

    /**
     * Returns true for exactly eleven commands: connect requests, voice and video PTT, both chat
     * kinds, channel join messages, both invite kinds, subscription, friend requests and video
     * share. Every other command, and every command posted from this class's own show methods, is
     * silent. It is only checked on the pre-Android-8 path.
     */
    public boolean isVirbrateNoti(NotificationIDCommand noti) {
        switch (noti) {
            case showRequestConnect:
            case showVoicePTT:
            case showVideoPTT:
            case showChatMessage:
            case showChatMessage11:
            case showChannelJoinMessage:
            case showInviteChannel:
            case showInviteChannelOne:
            case showSubscribeChannel:
            case showRequestFriends:
            case showVideoShare:
                return true;

        }
        return false;
    }

    /**
     * The five localized quick replies, Yes, No, Roger, Clear and BusyRightNow, in that order.
     * They are read once in the constructor, so they keep the language that was active at that
     * time.
     */
    private static final CharSequence[] loadReplyChoices(Context context) {
        CharSequence[] choices = new CharSequence[5];
        choices[0] = context.getString(R.string.Yes);
        choices[1] = context.getString(R.string.No);
        choices[2] = context.getString(R.string.Roger);
        choices[3] = context.getString(R.string.Clear);
        choices[4] = context.getString(R.string.BusyRightNow);
        return choices;
    }

    /**
     * Posts a plain title-and-text alert outside the tracking map, so localeChanged and the
     * cancel-except-ongoing path never touch it. Exceptions are caught and printed.
     */
    public void fireAlertNotification(String title, String message) {
        try {
            NotificationManager mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and later the alert channel must exist before posting. Creating a
                // channel whose id already exists does not make a second one.
                NotificationChannel channel = new NotificationChannel("ProPTT2_Alert", "ProPTT2 Alert", NotificationManager.IMPORTANCE_DEFAULT);
                mNotiManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.proptt_noti);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

            mBuilder.setContentTitle(title);
            mBuilder.setContentText(message);
            mBuilder.setChannelId("ProPTT2_Alert");
            // Posts under id 1, the same id as NOT_VOICE_RECORDING_FAILED, so either of the two
            // replaces the other on screen.
            mNotiManager.notify(1, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A record of what was last posted under an id, enough for localeChanged to post it again.
     */
    public class NotificationData {
        public int notiID;
        public NotificationIDCommand command;
        /**
         * Positional arguments whose meaning depends on command. They hold the badge, a single 0,
         * the channel object, or the channel type followed by the file name.
         */
        public List<Object> datas = new ArrayList<>();

        public NotificationData(int notiID, NotificationIDCommand command, List<Object> datas) {
            super();
            this.notiID = notiID;
            this.command = command;
            this.datas = datas;
        }
    }

    /**
     * Commands are passed between components both as ordinal (the "Command" extra) and as name
     * (the service intent). Reordering or renaming constants changes what receivers decode.
     */
    public enum NotificationIDCommand {
        showServerConnected,
        showServerDisconnected,
        showRequestConnect,
        showVoicePTT,
        showVideoPTT,
        showChatMessage,
        showChatMessage11,
        showChannelJoinMessage,
        showInviteChannel,
        showInviteChannelOne,
        showSubscribeChannel,
        showCurrentChannel,
        showJoinChannel,
        showLeaveChannel,
        showDeleteChannel,
        showRequestFriends,
        showVideoShare,
        showEmergencyDetection,
        showVoiceRecordingStarted,
        showVoiceRecordingFinished,
        showVoiceRecordingFailed,
        showVideoRecordingStarted,
        showVideoRecordingFinished,
        showVideoRecordingFailed,
        showVideoSharingStarted,
        showVideoSharingFinished,
        showVideoSharingFailed,
        showUploadSuccess,
        showUploadFailed;
        private int value;

        private NotificationIDCommand(int value) {
            this.value = value;
        }

        private NotificationIDCommand() {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Maps 0 to 28 onto the constants in declaration order, so it undoes ordinal(). Any other
         * number returns null, so callers must check the result before using it.
         */
        public static NotificationIDCommand fromInt(int in) {
            switch (in) {
                case 0:
                    return showServerConnected;
                case 1:
                    return showServerDisconnected;
                case 2:
                    return showRequestConnect;
                case 3:
                    return showVoicePTT;
                case 4:
                    return showVideoPTT;
                case 5:
                    return showChatMessage;
                case 6:
                    return showChatMessage11;
                case 7:
                    return showChannelJoinMessage;
                case 8:
                    return showInviteChannel;
                case 9:
                    return showInviteChannelOne;
                case 10:
                    return showSubscribeChannel;
                case 11:
                    return showCurrentChannel;
                case 12:
                    return showJoinChannel;
                case 13:
                    return showLeaveChannel;
                case 14:
                    return showDeleteChannel;
                case 15:
                    return showRequestFriends;
                case 16:
                    return showVideoShare;
                case 17:
                    return showEmergencyDetection;
                case 18:
                    return showVoiceRecordingStarted;
                case 19:
                    return showVoiceRecordingFinished;
                case 20:
                    return showVoiceRecordingFailed;
                case 21:
                    return showVideoRecordingStarted;
                case 22:
                    return showVideoRecordingFinished;
                case 23:
                    return showVideoRecordingFailed;
                case 24:
                    return showVideoSharingStarted;
                case 25:
                    return showVideoSharingFinished;
                case 26:
                    return showVideoSharingFailed;
                case 27:
                    return showUploadSuccess;
                case 28:
                    return showUploadFailed;
            }
            return null;
        }
    }

}
