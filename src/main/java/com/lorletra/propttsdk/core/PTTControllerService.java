/*
 * Runs as a foreground service that receives system broadcasts about Bluetooth links, headset
 * events, SCO audio, wired headsets, ringer mode, Wi-Fi and connectivity, and passes them to the
 * PTTController singleton. onCreate posts the foreground notification on Android O and later,
 * registers the receiver and only then fetches the controller; onDestroy unregisters the receiver.
 * Connectivity broadcasts go to onNetworkStateChanged only when the network is down; every other
 * action goes to onBluetoothStatusChanged.
 */
package com.lorletra.propttsdk.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorletra.propttsdk.utils.DLog;

import com.lorletra.propttsdk.core.PTTController;

import com.lorletra.propttsdk.data.ProPTTSDKPreference;

/**
 * Foreground service that forwards Bluetooth, headset, audio and network broadcasts to the PTTController
 * singleton.
 */
public class PTTControllerService extends Service {

	// =========================================================================
	// Private Global Member(s)
	// =========================================================================

	private final String tag = "PTTControllerService";
	private PTTController pttController;
	private ProPTTSDKPreference headsetStateManager;
	private String lastAction = "";

	// =========================================================================
	// Listener And Event
	// =========================================================================

	BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered before pttController is assigned in onCreate, so a
			// broadcast arriving in that gap is dropped here instead of hitting a null field.
			if (pttController != null) {
				String action = intent.getAction();
				DLog.log(tag, tag + " action : " + action);
				// Only a lost connection is forwarded; a broadcast reporting a working network is
				// ignored, so reconnects never reach the controller through this path.
				if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
					boolean disconnected = isNetworkDisconnected(context);
					if(disconnected){
						lastAction = action;
						try {
							pttController.onNetworkStateChanged(intent);
						} catch (Exception e) {
							// ignored
						}
					}
				}else {
					// Every other registered action, including headset plug, ringer mode and Wi-Fi
					// state, goes to the Bluetooth handler. Exceptions are swallowed so that one
					// failing intent does not break later deliveries.
					try {
						pttController.onBluetoothStatusChanged(intent);
					} catch (Exception e) {
						// ignored
					}
				}
			}
		}
	};

	private boolean isNetworkDisconnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		DLog.log(tag, tag + " connectivity : " + connectivityManager);
		// A missing ConnectivityManager counts as connected (false) and a missing active network
		// as disconnected (true). With a network, only the DISCONNECTED state returns true, so
		// CONNECTING or SUSPENDED return false.
		if(connectivityManager == null) return false;
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();

		DLog.log(tag, tag + " network : " + network);
		if(network != null){
			DLog.log(tag, tag + " network.getState() : " + network.getState());
			return network.getState() == NetworkInfo.State.DISCONNECTED ;
		}else return true;
	}

	// =========================================================================
	// Overrides
	// =========================================================================

    @Override
    public void onCreate() {

        super.onCreate();
        DLog.log(tag, tag + " onCreate");

		// From Android O a started service must call startForeground with a notification on a
		// registered channel, so the channel is created first; creating an existing channel ID
		// again does not fail.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "ProPTT2 Background service";

			String channelName = "Please connect to a channel";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
			// startForeground rejects a notification without a small icon; the app's icon serves.
			Notification notification = notificationBuilder
					.setSmallIcon(getApplicationInfo().icon)
					.setContentTitle("")
					.setContentText("")
					.build();

			// Android 14 and later require a foreground service type, so connected-device is given
			// here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
			} else {
				startForeground(1, notification);
			}

			// Starts this same service again with request_stop, which onStartCommand answers with
			// stopSelf.
			Intent intent = new Intent(this, PTTControllerService.class);
			intent.putExtra("request_stop", true);
			startForegroundService(intent);
		}

        DLog.log(tag, "[" + tag + "] onCreate");
        headsetStateManager = ProPTTSDKPreference.getInstance(this);

        IntentFilter filter = new IntentFilter();
        // Listing this category lets vendor headset broadcasts that carry it match. Intents with
        // no category still match, since only the categories on the intent must appear in the
        // filter.
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(eventReceiver, filter);
        pttController = PTTController.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate; without it the receiver would outlive the
        // service.
        unregisterReceiver(eventReceiver);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, does not stop the service.
		if (intent != null && intent.getBooleanExtra("request_stop", false)) {
			stopSelf();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients can only start the service.
        return null;
    }

}
