/*
 * Shows the settings menu as a list of fourteen SettingData rows fed to SettingListAdapter, with
 * action-bar back and close buttons and an app-exit button. onCreate gets the PTTRepository
 * singleton, reads the user's own profile and its language, then builds the UI. Exiting always
 * goes through a confirm dialog that stops the PTT service; if the client is connected it calls
 * client.exit(), otherwise exit() finishes every tracked activity and ends the process. A
 * disconnect callback with error code 6 also runs exit(). The single mDialog field holds whichever
 * dialog is showing so it can be dismissed when a new one opens and in onDestroy.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.MyInfo;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.SettingListAdapter;
import com.lorletra.proptt.upload.utils.ActivityManager;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 세팅 메인 화면을 담당하는 액티비티
 */
public class SettingActivity extends RootActivity {


    private Intent mIntent;
    private View actionBarLayout;
    private Button exitButton;
    private ListView settingListView;
    private SettingListAdapter adapter;
    private ArrayList<SettingData> dataArrayList;
    private String serviceType;
    private MyInfo myInfo;
    private Dialog mDialog;
    private PTTRepository pttRepository;
    private Map<String, Object> mLanguageList;
    private AlertDialog.Builder dialogBuilder;
    private View locationSwitchButton;

    private final int MY_PASS_ACTIVITY = 4002;
    private final int OTHER_SETTING_ACTIVITY = 4001;
    private final int ACTION_LOCATION_SOURCE_SETTINGS = 4000;
    private final int NOTICE_ACTIVITY = 3008;
    private final int PUSH_TO_TALK_SETTING_ACTIVITY = 4008;
    private final int GENERAL_SETTING_ACTIVITY = 4006;
    private final int PUSH_TO_TALK_RECORD_SETTING_ACTIVITY = 4005;
    private final int ADVANCED_SETTING_ACTIVITY = 4004;
    private final int VIDEO_SHARE_ACTIVITY = 4003;
    private final int MY_PROFILE_ACTIVITY = 4007;

    public static final int REQUEST_LOCATION_PERMISSION = 7001;
    private final int UPDATE_LANGUAGE = 3007;
    private final int VOICE_PTT_ACTIVITY = 3009;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        setInsets(false);
        pttRepository = PTTRepository.getInstance(this);
        myInfo = pttRepository.getMine();
        lastLanguage = myInfo.getLanguage();
        setupUI();

    }

    /**
     * Language of the user's own profile, captured once in onCreate; it stays empty until then.
     */
    String lastLanguage = "";

    private void setupUI() {

        // Becomes 1 only when isRecommendUpdate reports UPGRADE_SELECT for the provisioning
        // result; otherwise 0. It is passed to the last row only.
        int updateIconType = 0;
        UpgradeType upgradeType = isRecommendUpdate(PTTRepository.getInstance(this).getProvisionResult());
        if (upgradeType == UpgradeType.UPGRADE_SELECT) {
            updateIconType = 1;
        }

        // Rows are added in display order, and SettingListAdapter gets this same list instance.
        dataArrayList = new ArrayList<>();
        dataArrayList.add(new SettingData(getString(R.string.Account), ""));
        dataArrayList.add(new SettingData(getString(R.string.GeneralSettings), ""));
        dataArrayList.add(new SettingData(getString(R.string.BluetoothConnectSetting), ""));
        dataArrayList.add(new SettingData(getString(R.string.PushToTalkSetting), ""));
        dataArrayList.add(new SettingData(getString(R.string.PushToTalkButton), ""));
        dataArrayList.add(new SettingData(getString(R.string.VideoShareConfiguration), ""));
        dataArrayList.add(new SettingData(getString(R.string.UploadConfiguration), ""));
        dataArrayList.add(new SettingData(getString(R.string.NetworkSettings), ""));

        dataArrayList.add(new SettingData(getString(R.string.Camera), ""));
        dataArrayList.add(new SettingData(getString(R.string.Video), ""));
        // These two rows use the single-argument SettingData constructor, unlike the rows around
        // them, which also pass an empty second string.
        dataArrayList.add(new SettingData(getString(R.string.AdvancedConfiguration)));
        dataArrayList.add(new SettingData(getString(R.string.OtherSettings)));
        dataArrayList.add(new SettingData(getString(R.string.Information), ""));
        // The third argument carries updateIconType (0 or 1) from the upgrade check above.
        dataArrayList.add(new SettingData(getString(R.string.ProductProPTT), "", updateIconType, 0));

        actionBarLayout = findViewById(R.id.setting_action_bar);
        exitButton = findViewById(R.id.app_termination_button);

        settingListView = findViewById(R.id.setting_list_view);
        adapter = new SettingListAdapter(SettingActivity.this, dataArrayList);
        settingListView.setAdapter(adapter);

        TextView titleTextView = actionBarLayout.findViewById(R.id.action_bar_title);
        titleTextView.setText(getString(R.string.Setup));

        actionBarLayout.findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home button closes the screen after a 400 ms delay, while close_button2
                // below finishes at once.
                actionBarLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 400L);
            }
        });

        actionBarLayout.findViewById(R.id.close_button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertExitAppDialog();
            }
        });


    }


    private void showAlertExitAppDialog() {

        // A fresh builder and inflated view are made on each call, so no listener state carries
        // over between dialogs.
        dialogBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null, false);
        TextView textTitle = view.findViewById(R.id.dialog_title);
        textTitle.setText(R.string.ConfirmExitApp);
        TextView btnDeleteProfile = view.findViewById(R.id.txt_delete_button);
        btnDeleteProfile.setText(R.string.Confirm);
        view.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is stopped before either exit branch runs, whether or not the client
                // is connected.
                stopPTTService();

                // When connected, only client.exit() is called here; exit() is not called on this
                // branch.
                if (client.isConnected()) {
                    client.exit();
                } else {
                    exit();
                }

            }
        });
        view.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDialog is set by the show() call below, so it is non-null whenever this button
                // is visible.
                if (mDialog != null) {
                    mDialog.dismiss();
                }

            }
        });

        dialogBuilder.setView(view);

        // Dismisses any earlier confirm dialog first, so mDialog refers to at most one open
        // dialog.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = dialogBuilder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity, and nulling it
        // drops the reference.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void exit() {

        List<Activity> items = ActivityManager.getInstance().getActivityList();
        // Iterates over a copy, so finishing activities cannot change the list being looped over.
        List<Activity> activities = new ArrayList<>(items);

        for (Activity activity : activities) {
            // This activity is skipped in the loop and finishes itself after it, just before
            // System.exit(0) ends the process.
            if (!(activity instanceof SettingActivity)) {
                activity.finish();
            }
        }
        finish();
        System.exit(0);
    }

    @Override
    public void onDisconnected(int errorCode, boolean isSelfDisconnect) {
        DLog.log(TAG, "onDisconnected reason : " + errorCode + " client.isExitingApp() : " + client.isExitingApp());
        // Error code 6 takes the same full-exit path as the offline branch of the confirm dialog;
        // every other code goes to the parent's handling.
        if(errorCode == 6){
            exit();
        }else {
            super.onDisconnected(errorCode, isSelfDisconnect);
        }
    }

}
