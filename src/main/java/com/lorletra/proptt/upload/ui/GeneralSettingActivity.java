/*
 * Shows a general settings list with two switch rows for the video view and the menu buttons, plus
 * a row for the PTT option lock whose subtitle shows the current lock state. onCreate prepares a
 * storage location and calls setupUI, which builds the rows, hands them to GeneralSettingAdapter
 * and installs the tap handler. onResume calls setupUI again, so the lock text is rebuilt after
 * returning from the lock screens. Switch rows save their new state to preferences; the lock row
 * opens a confirmation or a setup activity, depending on the stored lock state.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.GeneralSettingAdapter;

import java.io.File;
import java.util.ArrayList;

public class GeneralSettingActivity extends RootActivity {
    private View actionBarLayout;
    private final int SAFE_STORAGE = 500;
    private long availableMB;
    private long availableBytes;
    private char vasArray[] = new char[6];
    private String dirPath;
    private String pttObtionLockText;

    private ListView settingListView;
    private AlertDialog.Builder dialogBuilder;
    private Dialog mDialog;
    private ArrayList<SettingData> dataArrayList;
    private GeneralSettingAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);
        setInsets(false);
        File directory;
        // Below Android 11 an upload folder is created under the external storage root if absent;
        // from Android 11 the app-specific external files directory is looked up instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11以上的版本
            Context context = getApplicationContext(); // 取得應用程序的 Context
            File appSpecificExternalDir = context.getExternalFilesDir(null);
            String appSpecificExternalDirPath = appSpecificExternalDir.getAbsolutePath();
        } else {
            // Android 10 以下的版本
            String storagePath = Environment.getExternalStorageDirectory() + "/ProPTT2Upload";
            directory = new File(storagePath);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        setupUI();
    }

    private void setupUI() {
        actionBarLayout = findViewById(R.id.video_share_action_bar);

        TextView title = actionBarLayout.findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.GeneralSettings));
        View backBtn = actionBarLayout.findViewById(R.id.back_button);

        backBtn.setOnClickListener(view -> finish());



        // The lock subtitle is chosen on each call, so a lock change made in another activity
        // shows once onResume rebuilds the list.
        if (preferences.isPTTOptionLock()) {
            pttObtionLockText = getString(R.string.LOCKON);
        } else {
            pttObtionLockText = getString(R.string.LOCKOFF);
        }

        dataArrayList = new ArrayList<SettingData>();

        // Row positions 0, 1 and 2 in this order are what the click handler's cases depend on.
        dataArrayList.add(new SettingData(getString(R.string.UseVideoView), getString(R.string.UseVideoViewDescription)));
        dataArrayList.add(new SettingData(getString(R.string.ShowMenuButtons), getString(R.string.ShowMenuButtonsDescription)));

        dataArrayList.add(new SettingData(getString(R.string.PTTOptionLock), pttObtionLockText));




        settingListView = findViewById(R.id.video_share_list_view);
        mAdapter = new GeneralSettingAdapter(this, dataArrayList);
        settingListView.setAdapter(mAdapter);
        settingListView.setOnItemClickListener((parent, view, position, id) -> {
            View switchButton = null;
            Intent intent;
            switch (position) {
                case 0:
                    // The current state is read from the switch view in the tapped row, not from
                    // preferences, and the view is flipped together with the saved value.
                    switchButton = view.findViewById(R.id.location_switch_button);
                    if(switchButton.isActivated()) {
                        preferences.setUseVideoView(false);
                        switchButton.setActivated(false);
                    } else {
                        preferences.setUseVideoView(true);
                        switchButton.setActivated(true);
                    }
                    break;
                case 1:
                    switchButton = view.findViewById(R.id.location_switch_button);
                    if(switchButton.isActivated()) {
                        preferences.setShowMenuButtons(false);
                        switchButton.setActivated(false);
                    } else {
                        preferences.setShowMenuButtons(true);
                        switchButton.setActivated(true);
                    }
                    break;
                case 2:
                    // The lock screens open unless the setting, once trimmed, equals "false"
                    // exactly; for example " false " blocks them, while "FALSE" or a null value
                    // lets them open.
                    if (iniRepository.isUseSetupEdit() == null || 
                        (iniRepository.isUseSetupEdit() != null && !iniRepository.isUseSetupEdit().trim().equals("false"))) {
                        // With the lock on, the user goes to the confirmation screen; with it off,
                        // to the screen that sets it.
                        if (preferences.isPTTOptionLock()) {
                            intent = new Intent(this, PTTOptionLockConfirmationActivity.class);
                            this.startActivity(intent);
                        } else {
                            intent = new Intent(this, PTTOptionLockActivity.class);
                            this.startActivity(intent);
                        }
                    }
                    break;

            }
            // Runs after every tap, including ones on rows that change nothing, so the adapter
            // rebinds all rows.
            mAdapter.notifyDataSetChanged();

        });
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so on first start setupUI runs twice and the
        // second run replaces the adapter and the listener.
        super.onResume();
        setupUI();
    }

    /**
     * Returning true marks every key-down as handled here; only Back acts, by finishing the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyUp(keyCode, event);
    }

    public ListView getListView() {
        return settingListView;
    }
}
