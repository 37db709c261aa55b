/*
 * Every broadcast is handled inside one try block, and the action string picks the branch.
 * Forwarded actions are copied into a PTTService intent under the same action. On Android O and
 * later, that intent is started with startForegroundService and the repository's foreground-start
 * flag is set. Push tokens are saved in PTTPreferences and re-sent inside the app through
 * LocalBroadcastManager. Key actions read the repository and preferences and then call
 * RootActivity's static key handlers or the foreground channel. Any exception from any branch is
 * caught, so onReceive returns without rethrowing.
 */
package com.lorletra.proptt.upload.broadcast;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.proptt.upload.ui.IntroActivity;
import com.lorletra.proptt.upload.ui.RootActivity;
import com.lorletra.propttsdk.utils.DLog;

/**
 * Routes each broadcast by its action. Most actions are forwarded to PTTService along with their
 * extras. Push registration stores the token. The PTT and SOS key actions are handled here
 * directly, but only on one device model and only while the app is not in the foreground. A device
 * restart opens the start screen (IntroActivity) when "Start after reboot" is on.
 */
public class PTTBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used as the log tag for every DLog call in this receiver.
     */
    protected static final String TAG = "PTTBroadcastReceiver";

    /**
     * Reassigned from the singleton getters on each onReceive, so the value always belongs to the
     * current broadcast.
     */
    protected PTTRepository repository;
    protected PTTPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        // With a null action, the first action.equals call inside the try throws, and the catch
        // absorbs it, so nothing is dispatched.
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        DLog.log(TAG, "onReceive action : " + action + " bundle : " + bundle);
        WriteLogging.getInstance(context).writeLog("APP", "PTTBroadcastReceiver,onReceive,action," + action);

        repository = PTTRepository.getInstance(context);
        preferences = PTTPreferences.getInstance(context);


        // Copying the incoming action lets PTTService see the same action string that the
        // broadcast carried.
        Intent serviceIntent = new Intent(context, PTTService.class);
        serviceIntent.setAction(action);
        PendingIntent.getActivity(context, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
        try {
            if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                // Only the key event is copied across; other extras of the media button broadcast
                // are not forwarded.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                serviceIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26, the service is started as a foreground service, and the
                    // repository records that it was started this way.
                    context.startForegroundService(serviceIntent);
                    repository.setStartForegroundService(true);
                } else {
                    context.startService(serviceIntent);
                }
            } else if(action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                // Every extra is logged with its value and runtime class; a null bundle throws
                // here and ends up in the catch.
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    DLog.log("GcmBroadcastReceiver.java | onReceive", "|" + String.format("%s : %s (%s)", key, value.toString(), value.getClass().getName()) + "|");


                    // The key match ignores case. Each match stores the token and sends one local
                    // "registrationComplete" broadcast that carries it under "token".
                    if(key.equalsIgnoreCase("registration_id")) {
                        String token = bundle.getString(key);
                        PTTPreferences.getInstance(context).setPushToken(token);

                        Intent intent_send = new Intent("registrationComplete");
                        intent_send.putExtra("token", token);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent_send);
                    }
                }

            } else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)  || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // putExtras(intent) copies every extra of the link broadcast, including the
                // Bluetooth device, into the service intent.
                serviceIntent.putExtras(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                    repository.setStartForegroundService(true);
                } else {
                    context.startService(serviceIntent);
                }
            } else if (action.equals("com.lorletra.proptt.ACTION_WEARABLE")) {
                // The reply typed on the notification is copied back into the original extras as a
                // plain String under the same key. If the intent has no RemoteInput results, this
                // throws and no service is started.
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                Bundle replyBundle = intent.getExtras();
                replyBundle.putString("com.lorletra.proptt.EXTRA_REPLY", results.getCharSequence("com.lorletra.proptt.EXTRA_REPLY").toString());
                serviceIntent.putExtras(replyBundle);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                    repository.setStartForegroundService(true);
                } else {
                    context.startService(serviceIntent);
                }
            } else if (action.equals("com.lorletra.proptt.notification_cancelled")) {
                // The notification id is read from the "id" extra, and 0 is used when it is
                // absent.
                PTTNotificationManager.getInstance(context).removeNotificationData(intent.getIntExtra("id", 0));
            } else if(action.equals("android.intent.action.PTT.down") && android.os.Build.MODEL.equals("??")) {
                DLog.log(TAG, "bluebird repository.isAppForeground() : " + repository.isAppForeground());
                // Key-down acts only when all three hold: the app is in the background, the press
                // type is PRESS_AND_HOLD and no headset is plugged. Otherwise the broadcast is
                // ignored.
                if(!repository.isAppForeground() && preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD && !repository.isHeadsetPlugged()) {
                    RootActivity.handlePressAndHoldKeyDown(repository.getLockMediaProfile(), repository.getForegroundChannel(), ProPTTChannel.LOCK_TYPE_KEY);
                }
            } else if(action.equals("android.intent.action.PTT.up") && android.os.Build.MODEL.equals("??")) {
                if(!repository.isAppForeground()) {

                    // On key-up, PRESS_AND_HOLD without a headset ends the hold, while
                    // PRESS_AND_HOLD with a headset plugged is treated as a toggle. TOGGLE always
                    // toggles, and any other press type does nothing.
                    PTTPreferences.PushButtonPressType keyMapPressType = preferences.getPushButtonPressType();

                    if (keyMapPressType == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                        if (!repository.isHeadsetPlugged())
                            RootActivity.handlePressAndHoldKeyUp(repository.getForegroundChannel(), ProPTTChannel.LOCK_TYPE_KEY);
                        else
                            RootActivity.handleToggleKeyUp(repository.getLockMediaProfile(),repository.getForegroundChannel(), ProPTTChannel.LOCK_TYPE_KEY);

                    } else if (keyMapPressType == PTTPreferences.PushButtonPressType.TOGGLE)
                        RootActivity.handleToggleKeyUp(repository.getLockMediaProfile(),repository.getForegroundChannel(), ProPTTChannel.LOCK_TYPE_KEY);
                }
            } else if(action.equals("android.intent.action.SOS.up") && android.os.Build.MODEL.equals("??")) {
                // SOS fires on release only when the long-key SOS option is off. It also needs a
                // foreground channel, a user type of 3 or 4 and the SOS key enabled.
                if(!repository.isAppForeground() && !preferences.isUseSOSLongKey()) {
                    ProPTTChannel channel = repository.getForegroundChannel();
                    /*상황전파 사용 및 화면락/멀티그룹 사용자 체크*/
                    if (channel != null && (repository.getUserType() == 3 || repository.getUserType() == 4) && repository.isUseSOSKey()) {
                        channel.callSOSFunction();
                    }
                }
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // IntroActivity is started from a non-activity context, which is why
                // FLAG_ACTIVITY_NEW_TASK is added.
                if (preferences.isAppRestartAfterReboot()) {
                    Intent intro = new Intent(context, IntroActivity.class);
                    intro.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intro);
                }
            } else {
                // Any action not matched above is forwarded with all of its extras.
                serviceIntent.putExtras(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                    repository.setStartForegroundService(true);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
