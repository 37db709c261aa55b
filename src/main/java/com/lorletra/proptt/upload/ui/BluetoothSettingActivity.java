/*
 * Builds and drives a settings screen for Bluetooth headset and push-to-talk button links, using
 * one ListView whose rows are addressed by fixed index. setupUI reads the link status from the
 * inherited client and the saved button type from PTTPreferences, fills dataArrayList, and
 * installs a click handler that toggles the links, switches the button type or toggles
 * battery-save mode. Status callbacks and activity results rewrite the status rows in place and
 * call notifyDataSetChanged to redraw them. A D-pad right press on one device-type row starts a
 * system enable-Bluetooth request or a BLE scan screen, and onActivityResult continues that flow.
 */
package com.lorletra.proptt.upload.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.BluetoothSettingAdapter;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;

/**
 * client, preferences, repository and TAG are used here without being declared, so they come from
 * RootActivity; the RootActivity.preferences calls show that preferences is a static field there.
 */
public class BluetoothSettingActivity extends RootActivity {

    private Resources mRes;
    private final int SAFE_STORAGE = 500 ;
    private View actionBarLayout;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on
     * ACTION_BLUETOOTH_ENABLE_STANDARD and ACTION_BLE_SCAN_ACTIVITY.
     */
    static final public int ACTION_BLE_SCAN_ACTIVITY = 9000;
    static final public int ACTION_BLUETOOTH_ENABLE_STANDARD = 9001;
    static final public int ACTION_BLUETOOTH_ENABLE_PB10 = 9002;

    private ArrayList<SettingData> dataArrayList;
    private ListView pushToTalkListView;
    private BluetoothSettingAdapter mAdapter;

    /**
     * Integer button-type codes passed to client.setBluetoothButtonType, one per device-type row;
     * each click case pairs one of them with the matching PTTPreferences.BluetoothButtonType
     * value.
     */
    private int AUTO = 0;
    private int CODAWHEEL_OR_CLICK = 1;
    private int SeecodeBLE = 2;
    private int BluPTT = 3;
    private int BlueParrott = 4;
    /**
     * Public and static, so the same code 5 is given to client.setBluetoothButtonType and sent as
     * the "BluetoothType" extra in both places that open BleScanActivity.
     */
    public static int ProPTT2_Standard_BLE = 5;
    private int AINA_SMART_BUTTON = 6;
    private int DELLKING_R16 = 7 ;
    /**
     * Instance from PTTPreferences.getInstance; it holds the saved button type that decides which
     * device row starts selected.
     */
    private PTTPreferences pttPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupUI, because setupUI finds the action bar and list
        // views inside it by id.
        setContentView(R.layout.activity_camera_setting);
        setInsets(false);
        // Must be assigned before setupUI, which reads the saved button type from it while
        // building the rows.
        pttPreferences = PTTPreferences.getInstance(this);
        setupUI();
    }

    private void setupUI() {
        mRes = getResources();

        actionBarLayout = findViewById(R.id.video_share_action_bar);

        TextView actionBarTitle = actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(R.string.BluetoothConnectSetting));

        View backButton = actionBarLayout.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        // Row order is a contract: the click handler and the update methods use fixed indexes,
        // with 0 a header, 1 headset status, 2 button status, 3 and 4 labels, 5 to 11 the seven
        // device types, and 12 battery-save mode.
        dataArrayList = new ArrayList<>();
        dataArrayList.add(new SettingData(mRes.getString(R.string.BluetoothConnect)));

        // The status code from the client fills the two status rows; any value other than the
        // three listed below leaves both rows at NoConnection.
        int blStatus = client.getBluetoothStatus();

        String headsetStatus = getString(R.string.NoConnection);
        String buttonStatus = getString(R.string.NoConnection);

        // The flag is cleared first so that only statuses 23 and 29 turn it back on; for example,
        // status 20 leaves it false.
        preferences.setIsBlueToothPTTButton(false);

        // 20: headset only, 23: button only, 29: headset and button
        switch (blStatus) {
            case 20:
                headsetStatus = getString(R.string.Connected);
                break;
            case 23:
                buttonStatus = getString(R.string.Connected);
                preferences.setIsBlueToothPTTButton(true);
                break;
            case 29:
                headsetStatus = buttonStatus = getString(R.string.Connected);
                preferences.setIsBlueToothPTTButton(true);
                break;
        }

        dataArrayList.add(new SettingData(mRes.getString(R.string.BluetoothHeadsetConnect), headsetStatus));
        dataArrayList.add(new SettingData(mRes.getString(R.string.BluetoothButtonConnect), buttonStatus));
        dataArrayList.add(new SettingData(mRes.getString(R.string.BluetoothButton)));

        dataArrayList.add(new SettingData(mRes.getString(R.string.BluetoothButtonDescription)));
        // Each branch adds the same seven device rows and gives onOff 1 only to the row that
        // matches the saved type, so exactly one row starts selected; rows 5 to 11 follow this
        // order in every branch.
        if(pttPreferences.getBluetoothButtonType() == PTTPreferences.BluetoothButtonType.AUTO){
            dataArrayList.add(new SettingData(mRes.getString(R.string.AutoConnect),"",1));
            dataArrayList.add(new SettingData("ProPTT2 Standard BLE","",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.SHP612),""));
            dataArrayList.add(new SettingData(mRes.getString(R.string.CODAWheelClick),"",0));
            dataArrayList.add(new SettingData("Blu-PTT","",0));
            dataArrayList.add(new SettingData("aina smart button","",0));
           dataArrayList.add(new SettingData("Dellking-R16","",0));
        }else if(pttPreferences.getBluetoothButtonType() == PTTPreferences.BluetoothButtonType.ProPTT2_Standard_BLE){
            dataArrayList.add(new SettingData(mRes.getString(R.string.AutoConnect),"",0));
            dataArrayList.add(new SettingData("ProPTT2 Standard BLE","",1));
            dataArrayList.add(new SettingData(mRes.getString(R.string.SHP612),"",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.CODAWheelClick),"",0));
            dataArrayList.add(new SettingData("Blu-PTT","",0));
            dataArrayList.add(new SettingData("aina smart button","",0));
            dataArrayList.add(new SettingData("Dellking-R16","",0));
        }else if(pttPreferences.getBluetoothButtonType() == PTTPreferences.BluetoothButtonType.SeecodeBLE){
            dataArrayList.add(new SettingData(mRes.getString(R.string.AutoConnect),"",0));
            dataArrayList.add(new SettingData("ProPTT2 Standard BLE","",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.SHP612),"",1));
            dataArrayList.add(new SettingData(mRes.getString(R.string.CODAWheelClick),"",0));
            dataArrayList.add(new SettingData("Blu-PTT","",0));
            dataArrayList.add(new SettingData("aina smart button","",0));
            dataArrayList.add(new SettingData("Dellking-R16","",0));
        }else if(pttPreferences.getBluetoothButtonType() == PTTPreferences.BluetoothButtonType.CODAWheelOrClick){
            dataArrayList.add(new SettingData(mRes.getString(R.string.AutoConnect),"",0));
            dataArrayList.add(new SettingData("ProPTT2 Standard BLE","",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.SHP612),"",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.CODAWheelClick),"",1));
            dataArrayList.add(new SettingData("Blu-PTT","",0));
            dataArrayList.add(new SettingData("aina smart button","",0));
            dataArrayList.add(new SettingData("Dellking-R16","",0));
        }else if(pttPreferences.getBluetoothButtonType() == PTTPreferences.BluetoothButtonType.BluPTT){
            dataArrayList.add(new SettingData(mRes.getString(R.string.AutoConnect),"",0));
            dataArrayList.add(new SettingData("ProPTT2 Standard BLE","",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.SHP612),"",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.CODAWheelClick),"",0));
            dataArrayList.add(new SettingData("Blu-PTT","",1));
            dataArrayList.add(new SettingData("aina smart button","",0));
            dataArrayList.add(new SettingData("Dellking-R16","",0));
        }else if(pttPreferences.getBluetoothButtonType() == PTTPreferences.BluetoothButtonType.AINA_SMART_BUTTON){
            dataArrayList.add(new SettingData(mRes.getString(R.string.AutoConnect),"",0));
            dataArrayList.add(new SettingData("ProPTT2 Standard BLE","",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.SHP612),"",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.CODAWheelClick),"",0));
            dataArrayList.add(new SettingData("Blu-PTT","",0));
            dataArrayList.add(new SettingData("aina smart button","",1));
            dataArrayList.add(new SettingData("Dellking-R16","",0));
        }else if(pttPreferences.getBluetoothButtonType() == PTTPreferences.BluetoothButtonType.DELLKING_R16){
            dataArrayList.add(new SettingData(mRes.getString(R.string.AutoConnect),"",0));
            dataArrayList.add(new SettingData("ProPTT2 Standard BLE","",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.SHP612),"",0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.CODAWheelClick),"",0));
            dataArrayList.add(new SettingData("Blu-PTT","",0));
            dataArrayList.add(new SettingData("aina smart button","",0));
            dataArrayList.add(new SettingData("Dellking-R16","",1));
        }
        // With all seven device rows present this row lands at index 12, which is the index the
        // battery-save click case uses.
        dataArrayList.add(new SettingData(getString(R.string.BluetoothBatterySaveMode)));
        pushToTalkListView = findViewById(R.id.video_share_list_view);
        mAdapter = new BluetoothSettingAdapter(this, dataArrayList);
        pushToTalkListView.setAdapter(mAdapter);

        // Each case finds the control by id inside the clicked row view, so the toggle state is
        // read from the visible switch rather than from dataArrayList.
        pushToTalkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View switchButton;
                switch (position) {
                    // Headset row: code 20 is passed to the client to enable or disable the
                    // headset link, and the saved headset flag follows the switch.
                    case 1:
                        switchButton  = view.findViewById(R.id.notification_switch_button);
                        if (switchButton.isActivated()) {
                            switchButton.setActivated(false); //HEADSET OFF
                            preferences.setIsBlueToothHeadSet(false);
                            client.disableBluetooth(20);
                        }
                        else {
                            switchButton.setActivated(true);
                            preferences.setIsBlueToothHeadSet(true);   //HEADSET ON
                            client.enableBluetooth(20);
                            // Row 1 shows Connecting until onBluetoothStatusChanged calls
                            // updateBluetoothStatus and replaces the text with the real status.
                            updateBluetoothStatusHeadsetConnecting();
                        }
                        break;
                    case 2:
                        // For client button types 1 and 3, the button switch only proceeds when
                        // the repository lists a connected device whose name contains the expected
                        // text; otherwise an alert is shown.
                        if(client.getBluetoothButtonType() == 1) {
                            boolean bluCoda = false;
                            for (BluetoothDevice connectedDevice : repository.getConnectedBluetoothDevices()) {
                                if (connectedDevice.getName().contains("CODA")) {
                                    bluCoda = true;
                                }
                            }
                            if(bluCoda == false){
                                showAlertDialog(getString(R.string.AlertBluetoothBLE), getString(R.string.OK), null);
                                // Returning here leaves the switch and preferences untouched and
                                // skips notifyDataSetChanged.
                                return;
                            }
                        }else if(client.getBluetoothButtonType() == 3) {
                            boolean bluPTT = false;
                            for (BluetoothDevice connectedDevice : repository.getConnectedBluetoothDevices()) {
                                if (connectedDevice.getName().contains("Blu-PTT")) {
                                    bluPTT = true;
                                }
                            }
                            if(bluPTT == false){
                                showAlertDialog(getString(R.string.AlertBluetoothBLEForBLUPTT), getString(R.string.OK), null);
                                return;
                            }
                        }
                        // Turning the button off passes 23 to disableBluetooth; turning it on
                        // passes 29 when the saved headset flag is set, so the headset link is
                        // kept, and 23 when it is not.
                        switchButton  = view.findViewById(R.id.notification_switch_button);
                        if (switchButton.isActivated()) {
                            switchButton.setActivated(false);
                            preferences.setIsBlueToothPTTButton(false);
                            client.disableBluetooth(23);
                        }
                        else {
                            switchButton.setActivated(true);
                            preferences.setIsBlueToothPTTButton(true);
                            // Only this type first hands the stored button ID to the client before
                            // enabling; the enable calls in both branches are the same.
                            if(preferences.getBluetoothButtonType() == PTTPreferences.BluetoothButtonType.ProPTT2_Standard_BLE){
                                client.setBluetoothButtonID(preferences.getBluetoothButtonID());
                                if (RootActivity.preferences.isBlueToothHeadSet())
                                    client.enableBluetooth(29);
                                else
                                    client.enableBluetooth(23);
                            }else {
                                if (RootActivity.preferences.isBlueToothHeadSet())
                                    client.enableBluetooth(29);
                                else
                                    client.enableBluetooth(23);
                            }
                            // Row 2 shows Connecting until the next status callback refreshes it.
                            updateBluetoothStatusButtonConnecting();
                        }
                        break;
                    // Rows 5 to 11 act as a radio group: each case saves the type in
                    // pttPreferences, sends its int code to the client, clears the stored button
                    // ID and name in the client and preferences, disables the link, then sets
                    // onOff so that only the clicked row holds 1.
                    case 5:
                        pttPreferences.setBluetoothButtonType(PTTPreferences.BluetoothButtonType.AUTO);
                        client.setBluetoothButtonType(AUTO);
                        client.setBluetoothButtonID(null);
                        client.disableBluetooth(23);
                        preferences.setBluetoothButtonName(null);
                        preferences.setBluetoothButtonID(null);
                        // For example, clicking row 5 leaves row 5 at 1 and rows 6 through 11 at
                        // 0; notifyDataSetChanged after the switch redraws the marks.
                        dataArrayList.get(5).setOnOff(1);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(0);
                        dataArrayList.get(11).setOnOff(0);
                        break;

                    case 6:
                        pttPreferences.setBluetoothButtonType(PTTPreferences.BluetoothButtonType.ProPTT2_Standard_BLE);
                        client.setBluetoothButtonType(ProPTT2_Standard_BLE);
                        client.disableBluetooth(23);
                        client.setBluetoothButtonID(null);
                        preferences.setBluetoothButtonName(null);
                        preferences.setBluetoothButtonID(null);
                        dataArrayList.get(5).setOnOff(0);
                        dataArrayList.get(6).setOnOff(1);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(0);
                        dataArrayList.get(11).setOnOff(0);
                        break;
                    case 7:
                        pttPreferences.setBluetoothButtonType(PTTPreferences.BluetoothButtonType.SeecodeBLE);
                        client.setBluetoothButtonType(SeecodeBLE);
                        client.setBluetoothButtonID(null);
                        // Unlike the neighbouring cases, this one passes 29 instead of 23 to
                        // disableBluetooth.
                        client.disableBluetooth(29);
                        preferences.setBluetoothButtonName(null);
                        preferences.setBluetoothButtonID(null);
                        dataArrayList.get(5).setOnOff(0);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(1);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(0);
                        dataArrayList.get(11).setOnOff(0);
                        break;
                    case 8:
                        pttPreferences.setBluetoothButtonType(PTTPreferences.BluetoothButtonType.CODAWheelOrClick);
                        client.setBluetoothButtonType(CODAWHEEL_OR_CLICK);
                        client.setBluetoothButtonID(null);
                        client.disableBluetooth(23);
                        preferences.setBluetoothButtonName(null);
                        preferences.setBluetoothButtonID(null);
                        dataArrayList.get(5).setOnOff(0);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(1);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(0);
                        dataArrayList.get(11).setOnOff(0);
                        break;
                    case 9:
                        pttPreferences.setBluetoothButtonType(PTTPreferences.BluetoothButtonType.BluPTT);
                        client.setBluetoothButtonType(BluPTT);
                        client.setBluetoothButtonID(null);
                        client.disableBluetooth(23);
                        preferences.setBluetoothButtonName(null);
                        preferences.setBluetoothButtonID(null);
                        dataArrayList.get(5).setOnOff(0);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(1);
                        dataArrayList.get(10).setOnOff(0);
                        dataArrayList.get(11).setOnOff(0);
                        break;
                        case 10:
                            pttPreferences.setBluetoothButtonType(PTTPreferences.BluetoothButtonType.AINA_SMART_BUTTON);
                            client.setBluetoothButtonType(AINA_SMART_BUTTON);
                            client.setBluetoothButtonID(null);
                            client.disableBluetooth(23);
                            preferences.setBluetoothButtonName(null);
                            preferences.setBluetoothButtonID(null);
                            dataArrayList.get(5).setOnOff(0);
                            dataArrayList.get(6).setOnOff(0);
                            dataArrayList.get(7).setOnOff(0);
                            dataArrayList.get(8).setOnOff(0);
                            dataArrayList.get(9).setOnOff(0);
                            dataArrayList.get(10).setOnOff(1);
                            dataArrayList.get(11).setOnOff(0);
                            break;
                    case 11:
                        pttPreferences.setBluetoothButtonType(PTTPreferences.BluetoothButtonType.DELLKING_R16);
                        client.setBluetoothButtonType(DELLKING_R16);
                        client.setBluetoothButtonID(null);
                        client.disableBluetooth(23);
                        preferences.setBluetoothButtonName(null);
                        preferences.setBluetoothButtonID(null);
                        dataArrayList.get(5).setOnOff(0);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(0);
                        dataArrayList.get(11).setOnOff(1);
                        break;
                    // Battery-save row: this row uses its own control id, vox_switch_button; the
                    // client gets mode 10 when the setting turns on and mode 0 when it turns off.
                    case 12:
                        View voxSwitchButton = (View)view.findViewById(R.id.vox_switch_button);
                        if(voxSwitchButton.isActivated()){
                            voxSwitchButton.setActivated(false);
                            preferences.setIsBluetoothBatterySaveMode(false);
                            client.setBluetoothMode(0);
                        }else{
                            voxSwitchButton.setActivated(true);
                            preferences.setIsBluetoothBatterySaveMode(true);
                            client.setBluetoothMode(10);
                        }
                        break;
                }
                // Runs after every case except the early returns in case 2, so changes to onOff or
                // content reach the list.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBluetoothStatusChanged(int status) {
        // The status callback can arrive off the main thread, and Android list adapters must be
        // changed on the UI thread, so the refresh is posted with runOnUiThread.
        super.onBluetoothStatusChanged(status);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBluetoothStatus();
            }
        });
    }

    /**
     * Writes Connecting into row 1; updateBluetoothStatus later overwrites it with the real state.
     */
    private void updateBluetoothStatusHeadsetConnecting() {
        dataArrayList.get(1).setContent(getString(R.string.Connecting));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same as the headset helper, for the button status row at index 2.
     */
    private void updateBluetoothStatusButtonConnecting() {
        dataArrayList.get(2).setContent(getString(R.string.Connecting));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the client status to rows 1 and 2 as setupUI does, but does not touch the saved
     * PTT-button flag; for example, status 23 gives NoConnection on row 1 and Connected on row 2.
     */
    public void updateBluetoothStatus() {
        int blStatus = client.getBluetoothStatus();

        String headsetStatus = getString(R.string.NoConnection);
        String buttonStatus = getString(R.string.NoConnection);

        switch (blStatus) {
            case 20:
                headsetStatus = getString(R.string.Connected);
                break;
            case 23:
                buttonStatus = getString(R.string.Connected);
                break;
            case 29:
                headsetStatus = buttonStatus = getString(R.string.Connected);
                break;
        }

        dataArrayList.get(1).setContent(headsetStatus);
        dataArrayList.get(2).setContent(buttonStatus);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets row 2 to Connected without reading the client status, so the next updateBluetoothStatus
     * call can replace it.
     */
    public void updateBlueParrott() {

            String buttonStatus = getString(R.string.Connected);
            dataArrayList.get(2).setContent(buttonStatus);
            mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ACTION_BLUETOOTH_ENABLE_STANDARD returns from the system enable-Bluetooth request
        // started in onKeyUp; the flow goes on to the BLE scan screen with type 5.
        // ACTION_BLE_SCAN_ACTIVITY only redraws the list.
        switch (requestCode) {
            case ACTION_BLUETOOTH_ENABLE_STANDARD:
                Intent intent = new Intent(getApplicationContext(), BleScanActivity.class);
                client.setBluetoothButtonType(ProPTT2_Standard_BLE);
                intent.putExtra("BluetoothType", ProPTT2_Standard_BLE);
                startActivityForResult(intent, BluetoothSettingActivity.ACTION_BLE_SCAN_ACTIVITY);
                break;
            case ACTION_BLE_SCAN_ACTIVITY:
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true for every key code, so no key-down event reaches the superclass; only BACK has
     * an action, which closes the screen.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                finish();
        }
        return true;
    }

    /**
     * Only D-pad right is handled; every key-up, this one included, is still passed to the
     * superclass afterwards.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                DLog.log(TAG,"onKeyUp pushToTalkListView.getSelectedView() : "+ pushToTalkListView.getSelectedView());
                // The scan flow starts only when the focused row is index 6, that row has a view,
                // and its onOff is 1, that is, the device type at row 6 is selected.
                if(pushToTalkListView.getSelectedItemPosition() == 6 && pushToTalkListView.getSelectedView() != null && dataArrayList.get(6).getOnOff() == 1) {
                    // getDefaultAdapter returns null when the device has no Bluetooth hardware; in
                    // that case the condition fails and the scan screen opens directly.
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // When Bluetooth is off, the system enable dialog opens first, and
                        // onActivityResult then opens the scan screen under
                        // ACTION_BLUETOOTH_ENABLE_STANDARD.
                        startActivityForResult(enableBTIntent, BluetoothSettingActivity.ACTION_BLUETOOTH_ENABLE_STANDARD);
                    } else {
                        Intent intent = new Intent(BluetoothSettingActivity.this, BleScanActivity.class);
                        // The type is set on the client before the scan screen starts, and the
                        // same code goes in the intent extra.
                        client.setBluetoothButtonType(ProPTT2_Standard_BLE);
                        intent.putExtra("BluetoothType", ProPTT2_Standard_BLE);
                        startActivityForResult(intent, BluetoothSettingActivity.ACTION_BLE_SCAN_ACTIVITY);
                    }
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the list used by this screen; it is null until setupUI has run in onCreate.
     */
    public ListView getListView() {
        return pushToTalkListView;
    }
}
