/*
 * Builds the settings screen that chooses which hardware keys act as the push-to-talk and SOS
 * buttons, how earphone media buttons behave, and whether a USB accessory is used. setupUI fills
 * one flat list of SettingData rows from the stored preferences and hands it to
 * PTTButtonSettingAdapter. A single item-click listener switches on the row position, writes the
 * preferences, updates the matching rows in the same list and then refreshes the adapter.
 * Volume-key choices pass through isAvailableButton, which checks for key conflicts and changes
 * its behaviour according to the clickVolButton flag. Choosing the USB accessory finds attached
 * devices matching usb_device_filter and then either requests permission or connects on a worker
 * thread.
 */
package com.lorletra.proptt.upload.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.proptt.upload.uamp.MusicService;
import com.lorletra.proptt.upload.ui.adapter.PTTButtonSettingAdapter;
import com.serenegiant.usb.DeviceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PTTButtonSettingActivity extends RootActivity {

    private ListView pushToTalkListView;
    private PTTButtonSettingAdapter mAdapter;
    private View actionBarLayout;
    /**
     * Rows in display order; the click handler's switch cases and every get(n) are indices into
     * this list, so inserting or reordering rows in setupUI means renumbering those cases and
     * indices too.
     */
    private ArrayList<SettingData> dataArrayList;

    private Resources mRes;
    private final int SAFE_STORAGE = 500;

    private PTTPreferences pttPreferences;

    /**
     * Set to true only for the duration of the isAvailableButton call made from the volume-up and
     * volume-down rows, which switches that method onto its volume-key path; it is reset to false
     * right after.
     */
    private boolean clickVolButton = false;

    /**
     * Action carried by the USB permission PendingIntent; whatever receives the permission result
     * must match this exact string.
     */
    public static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);

        setInsets(false);

        // Must be assigned before setupUI, which reads it to pick the initially selected rows.
        pttPreferences = PTTPreferences.getInstance(this);

        setupUI();
    }

    private void setupUI() {
        mRes = getResources();

        actionBarLayout = findViewById(R.id.video_share_action_bar);
        TextView tv = actionBarLayout.findViewById(R.id.action_bar_title);
        tv.setText(getString(R.string.PushToTalkButton));

        actionBarLayout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Resulting indices: 0 header, 1 notification switch, 2 header, 3 to 6 PTT button choices,
        // 7 PTT key detection, 8 and 9 options, 10 header, 11 to 13 earphone modes, 14 and 15
        // earphone options, 16 header, 17 and 18 SOS choices, 19 SOS key detection, 20 SOS long
        // key, 21 header, 22 USB status, 23 and 24 USB choices.
        dataArrayList = new ArrayList<SettingData>();
        dataArrayList.add(new SettingData(mRes.getString(R.string.NotificationBarPTT)));

        dataArrayList.add(new SettingData(mRes.getString(R.string.EnableNotificationBarPTT),
                mRes.getString(R.string.EnableNotificationBarPTTDescription), 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButton), ""));

        // Exactly one of the four rows 3 to 6 gets onOff 1; for example, a stored VOLUME_DOWN
        // turns on row 5 only.
        if (pttPreferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.AUTO) {
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonAuto), "", 1));
            dataArrayList.add(new SettingData(mRes.getString(R.string.VolumeUp), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.VolumeDown), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonUserDirect), "", 0));
        } else if (pttPreferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_UP) {
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonAuto), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.VolumeUp), "", 1));
            dataArrayList.add(new SettingData(mRes.getString(R.string.VolumeDown), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonUserDirect), "", 0));
        } else if (pttPreferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_DOWN) {
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonAuto), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.VolumeUp), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.VolumeDown), "", 1));
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonUserDirect), "", 0));
        } else {
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonAuto), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.VolumeUp), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.VolumeDown), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonUserDirect), "", 1));
        }

        // Shows the stored custom keycode as text; the click handler stores -1 whenever the
        // mapping is cleared, so -1 is what appears when no key is mapped.
        dataArrayList.add(new SettingData(mRes.getString(R.string.ButtonDetection),
                mRes.getString(R.string.ButtonUserDirectDescription), 0,
                Integer.toString(pttPreferences.getCustomButtonValue())));

        dataArrayList.add(new SettingData(mRes.getString(R.string.ButtonUseWhenMediaPlaying), "", 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.ButtonUseWhenScreenOff),
                mRes.getString(R.string.ButtonUseWhenScreenOffDescription2) + "\n" +
                        mRes.getString(R.string.MaybeNotWork) + "\n" +
                        mRes.getString(R.string.ButtonUseWhenScreenOffDescription3) + "\n", 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.EarphoneButton), "", 0));

        // Each of the three earphone rows is on only when the stored value equals its type, so a
        // stored value matching none of them leaves all three off.
        dataArrayList.add(new SettingData(mRes.getString(R.string.DefaultEarphone), ""
                , preferences.getEarphoneButtonValue() ==
                PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_TOGGLE ? 1 : 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.DefaultEarphonePushAndHold),
                mRes.getString(R.string.DefaultEarphoneDescription), preferences.getEarphoneButtonValue() ==
                PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_PUSH_AND_HOLD ? 1 : 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.SpecificEarphone), "", preferences.getEarphoneButtonValue() ==
                PTTPreferences.EarphoneButtonType.SPECIFIC_EARPHONE ? 1 : 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.ButtonUseWhenScreenOff),
                mRes.getString(R.string.ButtonUseWhenScreenOffDescription2), preferences.isUseEarphoneWhenScreenOff() ? 1 : 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.ForceObtainEarphoneMediaButton),
                mRes.getString(R.string.ForceObtainEarphoneMediaButtonDescription), preferences.isUseForceObtainMediaButton() ? 1 : 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.SOSButtonSetting), ""));

        if (pttPreferences.getSOSExternalButtonType() == PTTPreferences.SOSExternalButtonType.AUTO) {
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonAuto), mRes.getString(R.string.ExternalButtonAutoDescription), 1));
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonUserDirect), "", 0));
        } else {
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonAuto), mRes.getString(R.string.ExternalButtonAutoDescription), 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.ExternalButtonUserDirect), "", 1));
        }

        dataArrayList.add(new SettingData(mRes.getString(R.string.ButtonDetection),
                mRes.getString(R.string.ButtonUserDirectDescription), 0,
                Integer.toString(pttPreferences.getCustomSOSButtonValue())));

        dataArrayList.add(new SettingData(mRes.getString(R.string.UseSOSLongKey), "", 0));

        dataArrayList.add(new SettingData(mRes.getString(R.string.USBDeviceConfiguration), "", 0));

        // A status of 0 shows no connection; every other value is shown as connected.
        if (client.getUSBDeviceStatus() == 0) {
            dataArrayList.add(new SettingData(mRes.getString(R.string.USBDeviceDescription), mRes.getString(R.string.NoConnection), 0));
        } else {
            dataArrayList.add(new SettingData(mRes.getString(R.string.USBDeviceDescription), mRes.getString(R.string.Connected), 0));
        }

        // Any USB type other than DISABLE selects the SMARTSEE row.
        if (pttPreferences.getUSBDeviceButtonType() == PTTPreferences.USBDeviceButtonType.DISABLE) {
            dataArrayList.add(new SettingData(mRes.getString(R.string.Unused), "", 1));
            dataArrayList.add(new SettingData("BNP SMARTSEE", "", 0));
        } else {
            dataArrayList.add(new SettingData(mRes.getString(R.string.Unused), "", 0));
            dataArrayList.add(new SettingData("BNP SMARTSEE", "", 1));
        }

        pushToTalkListView = findViewById(R.id.video_share_list_view);
        mAdapter = new PTTButtonSettingAdapter(this, dataArrayList);
        pushToTalkListView.setAdapter(mAdapter);
        pushToTalkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // position equals the index in dataArrayList; header and detection rows such as 0,
                // 2, 7, 10, 16, 19, 21 and 22 have no case and only cause a refresh.
                switch (position) {
                    case 1: {
                        // The new state is read from the switch view, not from preferences, and
                        // the view and the preference are flipped together so they stay in step.
                        final View tempImageView = v.findViewById(R.id.location_switch_button);

                        if (tempImageView.isActivated()) {
                            preferences.setNotificationPTT(false);
                            tempImageView.setActivated(false);
                            // Re-posts the notification in either branch so it reflects the
                            // changed setting at once.
                            showCustomNotiChangeUi();
                        } else {
                            preferences.setNotificationPTT(true);
                            tempImageView.setActivated(true);
                            showCustomNotiChangeUi();
                        }
                    }
                    break;
                    case 3:
                        // When iniRepository supplies a non-blank PTT keycode, the choice is
                        // locked and the click changes nothing; only a null or whitespace-only
                        // value lets the user pick.
                        if (iniRepository.getPTTKeycode() == null || (iniRepository.getPTTKeycode() != null && iniRepository.getPTTKeycode().trim().equals(""))) {
                            pttPreferences.setExternalButtonType(PTTPreferences.ExternalButtonType.AUTO);
                            // -1 clears any custom key mapping, and row 7 is reset to show the
                            // same value.
                            pttPreferences.setCustomButtonValue(-1);

                            dataArrayList.get(7).setSelectedKey(Integer.toString(-1));
                            dataArrayList.get(3).setOnOff(1);
                            dataArrayList.get(4).setOnOff(0);
                            dataArrayList.get(5).setOnOff(0);
                            dataArrayList.get(6).setOnOff(0);
                        }
                        break;
                    case 4:
                        if (iniRepository.getPTTKeycode() == null || (iniRepository.getPTTKeycode() != null && iniRepository.getPTTKeycode().trim().equals(""))) {
                            // With the flag set, isAvailableButton returns true for a free key
                            // without touching custom values; if the key is already the custom PTT
                            // key, it stores the volume keycode as the custom value and still
                            // returns true.
                            clickVolButton = true;
                            //매핑되어있는 키코드가 있으면 지워준다
                            pttPreferences.setCustomButtonValue(-1);
                            //볼륨키는 변경해준다
                            //단, 다른곳에 이미 할당되어있으면 변경해주지 않는다.
                            if (isAvailableButton(KeyEvent.KEYCODE_VOLUME_UP)) {
                                // Reached only when isAvailableButton returns true; otherwise the
                                // type and the rows stay as they were, although the custom value
                                // has already been cleared to -1.
                                pttPreferences.setExternalButtonType(PTTPreferences.ExternalButtonType.VOLUME_UP);

                                dataArrayList.get(7).setSelectedKey(Integer.toString(-1));
                                dataArrayList.get(3).setOnOff(0);
                                dataArrayList.get(4).setOnOff(1);
                                dataArrayList.get(5).setOnOff(0);
                                dataArrayList.get(6).setOnOff(0);
                            }
                            clickVolButton = false;
                        }
                        break;
                    case 5:
                        if (iniRepository.getPTTKeycode() == null || (iniRepository.getPTTKeycode() != null && iniRepository.getPTTKeycode().trim().equals(""))) {
                            clickVolButton = true;
                            //매핑되어있는 키코드가 있으면 지워준다
                            pttPreferences.setCustomButtonValue(-1);
                            //볼륨키는 변경해준다
                            //단, 다른곳에 이미 할당되어있으면 변경해주지 않는다.
                            if (isAvailableButton(KeyEvent.KEYCODE_VOLUME_DOWN)) {
                                pttPreferences.setExternalButtonType(PTTPreferences.ExternalButtonType.VOLUME_DOWN);

                                dataArrayList.get(7).setSelectedKey(Integer.toString(-1));
                                dataArrayList.get(3).setOnOff(0);
                                dataArrayList.get(4).setOnOff(0);
                                dataArrayList.get(5).setOnOff(1);
                                dataArrayList.get(6).setOnOff(0);
                            }
                            clickVolButton = false;
                        }
                        break;
                    case 6:
                        if (iniRepository.getPTTKeycode() == null || (iniRepository.getPTTKeycode() != null && iniRepository.getPTTKeycode().trim().equals(""))) {
                            pttPreferences.setExternalButtonType(PTTPreferences.ExternalButtonType.CUSTOM);
                            // Detection type 0 marks that key detection targets the PTT button;
                            // the SOS user-direct row sets 1, and isAvailableButton uses this
                            // value to decide which mapping a detected key goes to.
                            preferences.setCustomPTTButtonDetectionType(0);
                            pttPreferences.setCustomButtonValue(-1);

                            dataArrayList.get(7).setSelectedKey(Integer.toString(-1));
                            dataArrayList.get(3).setOnOff(0);
                            dataArrayList.get(4).setOnOff(0);
                            dataArrayList.get(5).setOnOff(0);
                            dataArrayList.get(6).setOnOff(1);
                        }
                        break;
                    case 8:
                        // Only the preference is toggled here; no row in dataArrayList is changed
                        // before the refresh.
                        preferences.setUseLastPTTPlayButtonWhenMediaPlayingForCustomButton(!preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton());
                        break;
                    case 9:
                        preferences.setUseLastPTTPlayButtonWhenScreenOffForCustomButton(!preferences.isUseLastPTTPlayButtonWhenScreenOffForCustomButton());
                        break;
                    case 11:
                        // Earphone modes can be changed only when iniRepository gives a null or
                        // blank earphone mode.
                        if (iniRepository.getEarphoneMode() == null || (iniRepository.getEarphoneMode() != null && iniRepository.getEarphoneMode().trim().equals(""))) {
                            preferences.setEarphoneButtonValue(PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_TOGGLE);
                        }
                        break;
                    case 12:
                        if (iniRepository.getEarphoneMode() == null || (iniRepository.getEarphoneMode() != null && iniRepository.getEarphoneMode().trim().equals(""))) {
                            preferences.setEarphoneButtonValue(PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_PUSH_AND_HOLD);
                        }
                        break;

                    case 13:
                        if (iniRepository.getEarphoneMode() == null || (iniRepository.getEarphoneMode() != null && iniRepository.getEarphoneMode().trim().equals(""))) {
                            preferences.setEarphoneButtonValue(PTTPreferences.EarphoneButtonType.SPECIFIC_EARPHONE);
                        }
                        break;

                    case 14:
                        // Fetched before the toggle so both branches use the same instance; it may
                        // be null, so each use is checked.
                        MediaBrowserCompat mediaBrowser = repository.getMediaBrowser();
                        preferences.setUseEarphoneWhenScreenOff(!preferences.isUseEarphoneWhenScreenOff());

                        // Turning the screen-off earphone option off also forces the force-obtain
                        // option off, since row 15 can be changed only while the screen-off option
                        // is on.
                        if (!preferences.isUseEarphoneWhenScreenOff()) {
                            preferences.setUseForceObtainMediaButton(false);

                            Intent intent = new Intent(getApplicationContext(), PTTService.class);
                            intent.setAction("action.force.obtain.media.button");
                            // From API 26 a started service that must run in the background is
                            // launched with startForegroundService, and the repository records
                            // that this was done.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                                repository.setStartForegroundService(true);
                            } else {
                                startService(intent);
                            }

                            if (mediaBrowser != null) {
                                mediaBrowser.disconnect();
                            }
                            if (getApplicationContext() != null) {
                                stopService(new Intent(getApplicationContext(), MusicService.class));
                            }
                        } else {
                            if (mediaBrowser != null) {
                                // An existing connection is dropped first because
                                // MediaBrowserCompat rejects connect while it is not disconnected;
                                // this re-establishes a fresh session.
                                if (mediaBrowser.isConnected()) {
                                    mediaBrowser.disconnect();
                                }
                                mediaBrowser.connect();
                            }
                        }
                        break;

                    case 15:
                        // Does nothing while the screen-off earphone option is disabled.
                        if (preferences.isUseEarphoneWhenScreenOff()) {
                            preferences.setUseForceObtainMediaButton(!preferences.isUseForceObtainMediaButton());

                            // Sends the same service action as row 14 so the service picks up the
                            // new force-obtain setting.
                            Intent intent = new Intent(getApplicationContext(), PTTService.class);
                            intent.setAction("action.force.obtain.media.button");
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                                repository.setStartForegroundService(true);
                            } else {
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        // Same lock as the PTT rows, keyed on the SOS keycode from iniRepository.
                        if (iniRepository.getSOSKeycode() == null || (iniRepository.getSOSKeycode() != null && iniRepository.getSOSKeycode().trim().equals(""))) {
                            pttPreferences.setSOSExternalButtonType(PTTPreferences.SOSExternalButtonType.AUTO);
                            pttPreferences.setCustomSOSButtonValue(-1);

                            dataArrayList.get(19).setSelectedKey(Integer.toString(-1));
                            dataArrayList.get(17).setOnOff(1);
                            dataArrayList.get(18).setOnOff(0);
                        }
                        break;
                    case 18:
                        if (iniRepository.getSOSKeycode() == null || (iniRepository.getSOSKeycode() != null && iniRepository.getSOSKeycode().trim().equals(""))) {
                            pttPreferences.setSOSExternalButtonType(PTTPreferences.SOSExternalButtonType.CUSTOM);
                            // Detection type 1 routes a detected key to the SOS mapping in
                            // isAvailableButton.
                            preferences.setCustomPTTButtonDetectionType(1);
                            pttPreferences.setCustomSOSButtonValue(-1);

                            dataArrayList.get(19).setSelectedKey(Integer.toString(-1));
                            dataArrayList.get(17).setOnOff(0);
                            dataArrayList.get(18).setOnOff(1);
                            // Scrolls the list to its last row.
                            pushToTalkListView.smoothScrollToPosition(mAdapter.getCount() - 1);
                        }
                        break;
                    case 20:
                        // Same switch-view pattern as row 1, without re-posting the notification.
                        final View tempImageView = v
                                .findViewById(R.id.auto_login_switch_button);
                        if (tempImageView.isActivated()) {
                            preferences.setUseSOSLongKey(false);
                            tempImageView.setActivated(false);
                        } else {
                            preferences.setUseSOSLongKey(true);
                            tempImageView.setActivated(true);
                        }
                        break;
                    case 23:
                        // Acts only on a real change, so clicking the already-selected row does
                        // nothing.
                        if (pttPreferences.getUSBDeviceButtonType() != PTTPreferences.USBDeviceButtonType.DISABLE) {
                            dataArrayList.get(23).setOnOff(1);
                            dataArrayList.get(24).setOnOff(0);
                            dataArrayList.get(22).setContent(getResources().getString(R.string.NoConnection));
                            pttPreferences.setUSBDeviceButtonType(PTTPreferences.USBDeviceButtonType.DISABLE);

                            // Device type 0 goes with DISABLE and 1 with SMARTSEE.
                            client.setUSBDeviceType(0);

                            // The disconnect runs on a new thread so the click handler returns
                            // without waiting for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    client.disconnectUSBDevice();
                                }
                            }).start();
                        }
                        break;
                    case 24:
                        if (pttPreferences.getUSBDeviceButtonType() != PTTPreferences.USBDeviceButtonType.SMARTSEE) {
                            dataArrayList.get(23).setOnOff(0);
                            dataArrayList.get(24).setOnOff(1);
                            // The status row shows the connecting text straight away, whatever
                            // happens with the device below.
                            dataArrayList.get(22).setContent(getResources().getString(R.string.Connecting2));
                            pttPreferences.setUSBDeviceButtonType(PTTPreferences.USBDeviceButtonType.SMARTSEE);

                            client.setUSBDeviceType(1);

                            // FLAG_MUTABLE is needed because newer Android versions reject
                            // PendingIntents that do not state whether they are mutable, and the
                            // system must add the device and granted extras. The
                            // result comes back as an ACTION_USB_PERMISSION broadcast.
                            final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

                            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                            // Each getDeviceList call re-reads the attached devices through
                            // usb_device_filter; only the first matching device is used.
                            List<UsbDevice> listSupport = getDeviceList();

                            // With no matching device, the type stays SMARTSEE and the row keeps
                            // the connecting text, but no connection is attempted.
                            if (listSupport != null && listSupport.size() > 0) {
                                UsbDevice usbDevice = getDeviceList().get(0);
                                if (usbDevice != null) {
                                    // Without permission, only the system request is made here and
                                    // no connection is started; the answer arrives later as the
                                    // ACTION_USB_PERMISSION broadcast. With permission, the
                                    // connection is opened on a worker thread.
                                    if (!usbManager.hasPermission(usbDevice)) {
                                        usbManager.requestPermission(getDeviceList().get(0), mPermissionIntent);
                                    } else {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                client.connectUSBDevice("");
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }
                        break;
                }

                // Runs after every click, including positions with no case and clicks blocked by a
                // guard.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds the notification from the title, content, badge, intent, flags, command and channel
     * currently held in repository, with the same id, so the posted notification is redrawn after
     * a setting change.
     */
    protected void showCustomNotiChangeUi() {
        notificationManager.fireNotification(repository.getNotiID(), repository.getNotiTitle(),
                repository.getNotiContent(), repository.getNotiBadge(), repository.getNotiPendingIntent(),
                repository.getNotiFlag(), repository.isNotiTicker(), repository.getNotiComand(), repository.getNotiChannelID());
    }

    /**
     * Returns whether buttonNum may be used. alreadyUsedKey returning 0 means the key is free; any
     * other value names the function that already owns it, as the alert text for each case shows.
     */
    private boolean isAvailableButton(int buttonNum) {
        //리턴값에 따라 버튼을 할당해줄지 안해줄지를 결정한다.
        int usedKey = alreadyUsedKey(buttonNum);

        if (usedKey != 0) {
            switch (usedKey) {
                case 1:
                    // On the volume path a clash with the custom PTT key counts as success: the
                    // volume keycode becomes the custom value.
                    if (clickVolButton) {
                        preferences.setCustomButtonValue(buttonNum);
                        mAdapter.notifyDataSetChanged();

                        return true;
                    }

                    // While detecting a key for SOS, a key already mapped to PTT is refused with
                    // an alert.
                    if (preferences.getCustomPTTButtonDetectionType() != 0) {
                        showAlertDialog(getString(R.string.PushToTalkButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                        break;
                    }

                    // While detecting for PTT, the conflicting key is accepted only if no custom
                    // key is mapped yet (-1).
                    if (pttPreferences.getCustomButtonValue() == -1) {  //매핑되어있는 키코드가 없을경우만 가능
                        preferences.setCustomButtonValue(buttonNum);
                        dataArrayList.get(15).setSelectedKey(Integer.toString(buttonNum));
                        mAdapter.notifyDataSetChanged();

                        return true;
                    }
                    break;
                case 2:
                    showAlertDialog(getString(R.string.LastPTTPlayButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 3:
                    showAlertDialog(getString(R.string.VideoShareButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 4:
                    showAlertDialog(getString(R.string.PreviousChannelButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 5:
                    showAlertDialog(getString(R.string.NextChannelButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                case 6:
                    // A key already used for SOS is refused silently while detecting for SOS
                    // outside the volume path; every other case shows the alert, and all of them
                    // return false.
                    if (preferences.getCustomPTTButtonDetectionType() == 1 && !clickVolButton) {  //SOS
                        break;
                    }
                    showAlertDialog(getString(R.string.SOSButtonAlreadyUsed) + "\n" + getString(R.string.PressOtherButton), getString(R.string.OK), null);
                    break;
                default:
                    break;
            }
            return false;
        }

        // A free key is stored as the custom PTT or SOS key, chosen by detection type 0 or 1, and
        // only when that button type is CUSTOM; the volume path skips this and only refreshes the
        // list.
        if (!clickVolButton) {
            if (preferences.getCustomPTTButtonDetectionType() == 0) {
                if(preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.CUSTOM){
                    preferences.setCustomButtonValue(buttonNum);
                    dataArrayList.get(15).setSelectedKey(Integer.toString(buttonNum));
                }
            } else if (preferences.getCustomPTTButtonDetectionType() == 1) {
                if(preferences.getSOSExternalButtonType() == PTTPreferences.SOSExternalButtonType.CUSTOM){
                    preferences.setCustomSOSButtonValue(buttonNum);
                    dataArrayList.get(27).setSelectedKey(Integer.toString(buttonNum));
                }
            }
        }

        mAdapter.notifyDataSetChanged();

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true for every key consumes it, so keys such as volume do not get their
        // default handling while this screen is in front; Back closes the screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;

        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }

        // Key-up events other than Back fall through to the default handling.
        return super.onKeyUp(keyCode, event);
    }

    public ListView getListView() {
        return pushToTalkListView;

    }

    public List<UsbDevice> getDeviceList() {
        // The filters come from the usb_device_filter XML resource, so only devices it describes
        // are returned.
        return getDeviceList(DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.usb_device_filter));
    }

    /**
     * Return ArrayList<UsbDevice> of the currently-connected usb devices.
     *
     * @param filters List of DeviceFilters. This call will only return UsbDeviceS that match any of these filters
     * @return always return ArrayList<UsbDevice> if success (may be size 0).
     */
    public List<UsbDevice> getDeviceList(final List<DeviceFilter> filters)
            throws IllegalStateException {
        final UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        final HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        final List<UsbDevice> result = new ArrayList<UsbDevice>();
        // If UsbManager reports no map, the result is an empty list rather than null.
        if (deviceList != null) {
            if ((filters == null) || filters.isEmpty()) {
                result.addAll(deviceList.values());
            } else {
                for (final UsbDevice device : deviceList.values()) {
                    // The first filter that matches a device decides: an include filter adds it,
                    // an exclude filter drops it, and no later filter is checked. For example,
                    // with filters [exclude X, include all], device X matches the first filter and
                    // is left out.
                    for (final DeviceFilter filter : filters) {
                        if (filter != null) {
                            try {
                                if (filter.matches(device)) {
                                    if (!filter.isExclude) {
                                        result.add(device);
                                    }
                                    break;
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
