/*
 * Shows a settings list for upload connectivity and upload bandwidth, each a group of rows where
 * exactly one choice is flagged. setupUI reads the stored connectivity type and bandwidth limit
 * from preferences, builds the rows with the current choice flagged, and hands them to
 * ConnectionSettingAdapter. Tapping an option row saves the new choice to preferences, and a
 * bandwidth choice also goes to the ProPTTClient instance. The handler then moves the flag within
 * that group and asks the adapter to redraw. The row list is shared between the builder and the
 * click handler, which finds rows by fixed position.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.ConnectionSettingAdapter;

import java.util.ArrayList;

public class ConnectionSettingActivity extends RootActivity {
    private View actionBarLayout;
    private long availableMB;
    private long availableBytes;
    private char vasArray[] = new char[6];
    private String dirPath;
    private String cameraText;
    private ListView videoShareListView;
    private AlertDialog.Builder dialogBuilder;
    private Dialog mDialog;
    /**
     * Row models in display order; the click handler changes their flags in place and the adapter
     * draws from this same list, so both must see one instance.
     */
    private ArrayList<SettingData> dataArrayList;
    private ConnectionSettingAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_setting);
        setInsets(false);
        setupUI();
    }

    /**
     * Builds the title bar, the row list and the tap handling in one pass; it is only called from
     * onCreate, so rows reflect the preferences read at creation time.
     */
    private void setupUI() {
        actionBarLayout = findViewById(R.id.video_share_action_bar);

        TextView title = actionBarLayout.findViewById(R.id.action_bar_title);
        title.setText(getResources().getString(R.string.NetworkSettings));
        View backBtn = actionBarLayout.findViewById(R.id.back_button);

        backBtn.setOnClickListener(view -> finish());

        // The click handler addresses rows by position, so this order must be kept: 0 and 1
        // connectivity header and description, 2 and 3 connectivity options, 4 and 5 bandwidth
        // header and description, 6 to 11 bandwidth options.
        dataArrayList = new ArrayList<SettingData>();
        dataArrayList.add(new SettingData(getResources().getString(R.string.ConnectivityForUploading), ""));
        dataArrayList.add(new SettingData(getResources().getString(R.string.ConnectivityDescription)));
        // A stored type that is neither AUTO nor WiFiOrEthernet adds no connectivity option rows
        // at all.
        if (preferences.getConnectivityType() == PTTPreferences.ConnectivityType.AUTO) {
            // The third argument is 1 on the row matching the stored setting and 0 on the others,
            // the same values the click handler later writes with setOnOff.
            dataArrayList.add(new SettingData(getResources().getString(R.string.All), "", 1));
            dataArrayList.add(new SettingData("WiFi/Ethernet", "", 0));
        } else if (preferences.getConnectivityType() == PTTPreferences.ConnectivityType.WiFiOrEthernet) {
            dataArrayList.add(new SettingData(getResources().getString(R.string.All), "", 0));
            dataArrayList.add(new SettingData("WiFi/Ethernet", "", 1));
        }
        dataArrayList.add(new SettingData(getResources().getString(R.string.BandwidthLimitationForUploading), ""));
        dataArrayList.add(new SettingData(getResources().getString(R.string.BandwidthLimitationDescription)));
        // The bandwidth options are only listed when the stored limit is one of the known values
        if (preferences.getUploadBandWidthLimitation() == 0) {
            // A stored limit of 0 flags the no-limitation row; the other accepted values 10, 5, 3,
            // 2 and 1 match the Mbps labels of the rows they flag.
            dataArrayList.add(new SettingData(getResources().getString(R.string.BandwidthNoLimitation), "", 1));
            dataArrayList.add(new SettingData("10 Mbps", "", 0));
            dataArrayList.add(new SettingData("5 Mbps", "", 0));
            dataArrayList.add(new SettingData("3 Mbps", "", 0));
            dataArrayList.add(new SettingData("2 Mbps", "", 0));
            dataArrayList.add(new SettingData("1 Mbps", "", 0));
        } else if (preferences.getUploadBandWidthLimitation() == 10) {
            dataArrayList.add(new SettingData(getResources().getString(R.string.BandwidthNoLimitation), "", 0));
            dataArrayList.add(new SettingData("10 Mbps", "", 1));
            dataArrayList.add(new SettingData("5 Mbps", "", 0));
            dataArrayList.add(new SettingData("3 Mbps", "", 0));
            dataArrayList.add(new SettingData("2 Mbps", "", 0));
            dataArrayList.add(new SettingData("1 Mbps", "", 0));
        } else if (preferences.getUploadBandWidthLimitation() == 5) {
            dataArrayList.add(new SettingData(getResources().getString(R.string.BandwidthNoLimitation), "", 0));
            dataArrayList.add(new SettingData("10 Mbps", "", 0));
            dataArrayList.add(new SettingData("5 Mbps", "", 1));
            dataArrayList.add(new SettingData("3 Mbps", "", 0));
            dataArrayList.add(new SettingData("2 Mbps", "", 0));
            dataArrayList.add(new SettingData("1 Mbps", "", 0));
        } else if (preferences.getUploadBandWidthLimitation() == 3) {
            dataArrayList.add(new SettingData(getResources().getString(R.string.BandwidthNoLimitation), "", 0));
            dataArrayList.add(new SettingData("10 Mbps", "", 0));
            dataArrayList.add(new SettingData("5 Mbps", "", 0));
            dataArrayList.add(new SettingData("3 Mbps", "", 1));
            dataArrayList.add(new SettingData("2 Mbps", "", 0));
            dataArrayList.add(new SettingData("1 Mbps", "", 0));
        } else if (preferences.getUploadBandWidthLimitation() == 2) {
            dataArrayList.add(new SettingData(getResources().getString(R.string.BandwidthNoLimitation), "", 0));
            dataArrayList.add(new SettingData("10 Mbps", "", 0));
            dataArrayList.add(new SettingData("5 Mbps", "", 0));
            dataArrayList.add(new SettingData("3 Mbps", "", 0));
            dataArrayList.add(new SettingData("2 Mbps", "", 1));
            dataArrayList.add(new SettingData("1 Mbps", "", 0));
        } else if (preferences.getUploadBandWidthLimitation() == 1) {
            dataArrayList.add(new SettingData(getResources().getString(R.string.BandwidthNoLimitation), "", 0));
            dataArrayList.add(new SettingData("10 Mbps", "", 0));
            dataArrayList.add(new SettingData("5 Mbps", "", 0));
            dataArrayList.add(new SettingData("3 Mbps", "", 0));
            dataArrayList.add(new SettingData("2 Mbps", "", 0));
            dataArrayList.add(new SettingData("1 Mbps", "", 1));
        }
        videoShareListView = findViewById(R.id.video_share_list_view);
        mAdapter = new ConnectionSettingAdapter(this, dataArrayList);
        videoShareListView.setAdapter(mAdapter);
        // Only positions 2, 3 and 6 to 11 change anything; headers and descriptions fall through
        // the switch and just trigger a redraw.
        videoShareListView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 2:
                    // Saves the choice first, then clears the other connectivity row so only one
                    // of positions 2 and 3 is flagged.
                    preferences.setConnectivityType(PTTPreferences.ConnectivityType.AUTO);
                    dataArrayList.get(2).setOnOff(1);
                    dataArrayList.get(3).setOnOff(0);
                    break;
                case 3:
                    preferences.setConnectivityType(PTTPreferences.ConnectivityType.WiFiOrEthernet);
                    dataArrayList.get(2).setOnOff(0);
                    dataArrayList.get(3).setOnOff(1);
                    break;
                case 6:
                    // Zero is the no-limitation value, the same one setupUI checks to flag this
                    // row.
                    preferences.setUploadBandWidthLimitation(0);
                    // The limit is written both to preferences and to the client instance that
                    // getInstance returns.
                    ProPTTClient.getInstance(null).setUploadBandWidthLimitation(0);
                    dataArrayList.get(6).setOnOff(1);
                    dataArrayList.get(7).setOnOff(0);
                    dataArrayList.get(8).setOnOff(0);
                    dataArrayList.get(9).setOnOff(0);
                    dataArrayList.get(10).setOnOff(0);
                    dataArrayList.get(11).setOnOff(0);
                    break;
                case 7:
                    preferences.setUploadBandWidthLimitation(10);
                    ProPTTClient.getInstance(null).setUploadBandWidthLimitation(10);
                    dataArrayList.get(6).setOnOff(0);
                    dataArrayList.get(7).setOnOff(1);
                    dataArrayList.get(8).setOnOff(0);
                    dataArrayList.get(9).setOnOff(0);
                    dataArrayList.get(10).setOnOff(0);
                    dataArrayList.get(11).setOnOff(0);
                    break;
                case 8:
                    preferences.setUploadBandWidthLimitation(5);
                    ProPTTClient.getInstance(null).setUploadBandWidthLimitation(5);
                    dataArrayList.get(6).setOnOff(0);
                    dataArrayList.get(7).setOnOff(0);
                    dataArrayList.get(8).setOnOff(1);
                    dataArrayList.get(9).setOnOff(0);
                    dataArrayList.get(10).setOnOff(0);
                    dataArrayList.get(11).setOnOff(0);
                    break;
                // Example: tapping position 9 stores 3, sends 3 to the client, sets row 9 to 1 and
                // rows 6, 7, 8, 10 and 11 to 0.
                case 9:
                    preferences.setUploadBandWidthLimitation(3);
                    ProPTTClient.getInstance(null).setUploadBandWidthLimitation(3);
                    dataArrayList.get(6).setOnOff(0);
                    dataArrayList.get(7).setOnOff(0);
                    dataArrayList.get(8).setOnOff(0);
                    dataArrayList.get(9).setOnOff(1);
                    dataArrayList.get(10).setOnOff(0);
                    dataArrayList.get(11).setOnOff(0);
                    break;
                case 10:
                    preferences.setUploadBandWidthLimitation(2);
                    ProPTTClient.getInstance(null).setUploadBandWidthLimitation(2);
                    dataArrayList.get(6).setOnOff(0);
                    dataArrayList.get(7).setOnOff(0);
                    dataArrayList.get(8).setOnOff(0);
                    dataArrayList.get(9).setOnOff(0);
                    dataArrayList.get(10).setOnOff(1);
                    dataArrayList.get(11).setOnOff(0);
                    break;
                case 11:
                    preferences.setUploadBandWidthLimitation(1);
                    ProPTTClient.getInstance(null).setUploadBandWidthLimitation(1);
                    dataArrayList.get(6).setOnOff(0);
                    dataArrayList.get(7).setOnOff(0);
                    dataArrayList.get(8).setOnOff(0);
                    dataArrayList.get(9).setOnOff(0);
                    dataArrayList.get(10).setOnOff(0);
                    dataArrayList.get(11).setOnOff(1);
                    break;
            }
            // The flags were changed on the model objects only, so the adapter must be told before
            // the list redraws.
            mAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Back finishes the activity on key-down; returning true for every key marks each key-down as
     * handled here, so the superclass never receives it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    /**
     * Back also finishes on key-up, and every key-up is then passed on to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Exposes the list view that setupUI populated; it is null before onCreate has run.
     */
    public ListView getListView() {
        return videoShareListView;
    }
}
