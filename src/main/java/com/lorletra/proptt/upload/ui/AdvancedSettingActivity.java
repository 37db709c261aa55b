/*
 * Shows an advanced settings screen: kiosk mode, a choice between VOIP and MP3 audio output,
 * viewing the debug log, and switches for network logging and development logging. onCreate picks
 * a storage directory by Android version and then calls setupUI, which builds the rows in a fixed
 * order and installs one click listener that acts on the row position. That listener writes to
 * preferences, updates the inherited client, may start PTTService with an action string, and then
 * redraws the list. The two logging switches share one client logging flag. Turning one off
 * disables client logging only if the other is also off, and turning one on asks the service to
 * create a file only if the other is off.
 */
package com.lorletra.proptt.upload.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTConst;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.proptt.upload.ui.adapter.AdvancedSettingAdapter;

import java.io.File;
import java.util.ArrayList;

public class AdvancedSettingActivity extends RootActivity {

    private View actionBarLayout;
	private ListView loggingListView;
	private AdvancedSettingAdapter mAdapter;
	private ArrayList<SettingData> dataArrayList;
    private AlertDialog.Builder dialogBuilder;
	private final int SAFE_STORAGE = 500;
	private long availableBytes; // byte 크기의 가용용량
    private long availableMB; // MB 로 환산한 가용용량
	private String dirPath;
	private char vasArray[] = new char[6];
	private Dialog mDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);
        setInsets(false);

		// On Android 11 (R) and later this is the app's external cache directory. Earlier versions
		// use a ProPTT2Upload folder at the external storage root, which is created here if it
		// does not exist.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			dirPath = getApplicationContext().getExternalCacheDir().getAbsolutePath();
		} else {
			dirPath = Environment.getExternalStorageDirectory() + "/ProPTT2Upload";
			File file = new File(dirPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
        setupUI();
    }

    /**
     * Must run after setContentView, because every view it looks up comes from
     * activity_advanced_setting.
     */
    private void setupUI() {
        actionBarLayout = findViewById(R.id.other_setting_action_bar);
        TextView title = actionBarLayout.findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.AdvancedConfiguration));
        actionBarLayout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The order of the add calls fixes the position of each row, and the click listener below
        // relies on it.
        dataArrayList = new ArrayList<>();
        dataArrayList.add(new SettingData(getString(R.string.KioskMode), getString(R.string.KioskModeDescription)));
        dataArrayList.add(new SettingData(getString(R.string.AudioOutput)));
        // The third argument is the row's on/off flag, and exactly one audio row gets 1. For
        // example, when the stored play mode is MP3, row 2 (VOIP) gets 0 and row 3 (MP3) gets 1.
        if(preferences.getPlayMode() == PTTPreferences.PlayMode.MP3) {
            dataArrayList.add(new SettingData(getString(R.string.UsingVOIPMode), getString(R.string.AudioVOIPDescription), 0));
            dataArrayList.add(new SettingData(getString(R.string.UsingMP3Mode), getString(R.string.AudioMP3Description), 1));
        } else {
            dataArrayList.add(new SettingData(getString(R.string.UsingVOIPMode), getString(R.string.AudioVOIPDescription), 1));
            dataArrayList.add(new SettingData(getString(R.string.UsingMP3Mode), getString(R.string.AudioMP3Description), 0));
        }
        dataArrayList.add(new SettingData(getString(R.string.Debugging)));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			dataArrayList.add(new SettingData("Internal storage, " + getString(R.string.DebuggingDescription)));
		} else {
			dataArrayList.add(new SettingData("In documents, " + getString(R.string.DebuggingDescription)));
		}
        dataArrayList.add(new SettingData(getString(R.string.NetworkLogging)));
		dataArrayList.add(new SettingData(getString(R.string.DevelopmentLogging)));


        loggingListView = findViewById(R.id.other_setting_list_view);
        // The adapter gets this same list, so setOnOff calls on its elements appear after
        // notifyDataSetChanged.
        mAdapter = new AdvancedSettingAdapter(this, dataArrayList);
        loggingListView.setAdapter(mAdapter);

        loggingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Click positions follow the list order: 0 kiosk, 1 audio header, 2 VOIP, 3 MP3,
                // 4 debugging header, 5 storage note (opens the log file), 6 network logging, 7
                // development logging. Reordering rows in setupUI changes which action a tap runs.
                switch(position) {
                    case 0: // KioskMode
						// The tap toggles kiosk mode only when the ini value is null or blank
						// after trimming. For example, " " trims to "" and allows the toggle,
						// while any non-blank value makes the tap do nothing.
						if(iniRepository.isKioskMode() == null || iniRepository.isKioskMode() != null && iniRepository.isKioskMode().trim().equals("")) {
							View switchButton = view.findViewById(R.id.location_switch_button);
							// The switch's activated state stands for the current setting, so the
							// preference is set to its opposite and the switch is flipped to
							// match.
							if (switchButton.isActivated()) {
								preferences.setKioskMode(false);
								switchButton.setActivated(false);
							} else {
								preferences.setKioskMode(true);
								switchButton.setActivated(true);
							}
						}
                        break;
                    // Header row with no action. Position 4 has no case either, so it only reaches
                    // the redraw at the end.
                    case 1:
                        break;
                    case 2: // VOIPMode
                        // Stores the mode, tells the client, and flips both audio rows so exactly
                        // one shows as on.
                        preferences.setPlayMode(PTTPreferences.PlayMode.VOIP);
                        client.setPlayMode(ProPTTConst.VOIP);
                        dataArrayList.get(2).setOnOff(1);
                        dataArrayList.get(3).setOnOff(0);
                        break;
                    case 3: // MP3Mode
                        preferences.setPlayMode(PTTPreferences.PlayMode.MP3);
                        client.setPlayMode(ProPTTConst.MP3);
                        dataArrayList.get(2).setOnOff(0);
                        dataArrayList.get(3).setOnOff(1);
                        break;
                    case 7: // Development logging
						View switchButton3 = view.findViewById(R.id.auto_login_switch_button);
						// Turning off stops client logging only if network logging is also off,
						// because both switches feed the same client flag.
						if (switchButton3.isActivated()) {
							preferences.setDevelopmentLogging(false);
							if(!preferences.isNetworkLogging()) {
								client.enableLogging(false);
							}
							switchButton3.setActivated(false);
						} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							preferences.setDevelopmentLogging(true);
							client.enableLogging(true);
							switchButton3.setActivated(true);
							// The create-file request is sent only when network logging is off.
							if(!preferences.isNetworkLogging()) {
								Intent logboardIntent = new Intent(getApplicationContext(), PTTService.class);
								logboardIntent.setAction("action.create.file");
								// Android O and later need startForegroundService. The repository
								// records that a foreground start was made.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									startForegroundService(logboardIntent);
									repository.setStartForegroundService(true);
								} else {
									startService(logboardIntent);
								}
							}
						} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							// On Android 6 through 12L, a missing permission triggers a request
							// with code 5006, and this tap changes no setting. The switch stays
							// off.
							if (ActivityCompat.checkSelfPermission(AdvancedSettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5006);
							} else {
								preferences.setDevelopmentLogging(true);
								client.enableLogging(true);
								switchButton3.setActivated(true);
								if (!preferences.isNetworkLogging()) {
									Intent logboardIntent = new Intent(getApplicationContext(), PTTService.class);
									logboardIntent.setAction("action.create.file");
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										startForegroundService(logboardIntent);
										repository.setStartForegroundService(true);
									} else {
										startService(logboardIntent);
									}
								}
							}
						} else {
							// Below Android 6 no runtime permission applies. Logging is enabled,
							// but no create-file intent is sent on this path.
							preferences.setDevelopmentLogging(true);
							client.enableLogging(true);
							switchButton3.setActivated(true);
						}
                        break;
                    case 5: // View Debug Log
						// On R and later the path is <external cache>/ProPTT2Upload/debug_log.txt.
						// Earlier versions use the public Documents folder, which is not the same
						// place as dirPath from onCreate.
						String logFilePath;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							logFilePath = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/ProPTT2Upload/debug_log.txt";
						} else {
							File tmpfile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
							logFilePath = tmpfile.getAbsolutePath() + "/ProPTT2Upload/debug_log.txt";
						}
						// The permission check applies only from Android 6 up to before 13. On any
						// other version, or once the permission is granted, the service gets
						// "action.file.view" with the path in the "FilePath" extra.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(AdvancedSettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							Intent logboardIntent = new Intent(AdvancedSettingActivity.this.getApplicationContext(), PTTService.class);
							logboardIntent.setAction("action.file.view");
							logboardIntent.putExtra("FilePath", logFilePath);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								startForegroundService(logboardIntent);
								repository.setStartForegroundService(true);
							} else {
								startService(logboardIntent);
							}
						} else {
							ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5006);
						}
                        break;
                    // Mirrors the development logging case with the two preferences swapped. Both
                    // cases look up auto_login_switch_button inside the tapped row.
                    case 6: // Network logging
						View switchButton2 = view.findViewById(R.id.auto_login_switch_button);
						if (switchButton2.isActivated()) {
							preferences.setNetworkLogging(false);
							if(!preferences.isDevelopmentLogging()) {
								client.enableLogging(false);
							}
							switchButton2.setActivated(false);
						} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							preferences.setNetworkLogging(true);
							client.enableLogging(true);
							switchButton2.setActivated(true);
							if(!preferences.isDevelopmentLogging()) {
								Intent logboardIntent = new Intent(getApplicationContext(), PTTService.class);
								logboardIntent.setAction("action.create.file");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									startForegroundService(logboardIntent);
									repository.setStartForegroundService(true);
								} else {
									startService(logboardIntent);
								}
							}
						} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							// Uses the same request code 5006 as the other storage requests in
							// this listener, so the result does not show which row asked.
							if (ActivityCompat.checkSelfPermission(AdvancedSettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(AdvancedSettingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5006);
							} else {
								preferences.setNetworkLogging(true);
								client.enableLogging(true);
								switchButton2.setActivated(true);
								if (!preferences.isDevelopmentLogging()) {
									Intent logboardIntent = new Intent(getApplicationContext(), PTTService.class);
									logboardIntent.setAction("action.create.file");
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										startForegroundService(logboardIntent);
										repository.setStartForegroundService(true);
									} else {
										startService(logboardIntent);
									}
								}
							}
						} else {
							// As in the development case, enabling below Android 6 starts no
							// service.
							preferences.setNetworkLogging(true);
							client.enableLogging(true);
							switchButton2.setActivated(true);
						}
                        break;
                }
                // Runs after every tap, including positions that change nothing, so the switch
                // states and audio flags are redrawn from the list.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

	/**
	 * Returns true for every key, so no key-down event reaches the default handling. Back finishes
	 * the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return true;
	}

    /**
     * Back also finishes here, on key release. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back 키가 눌려졌을 경우 동작을 처리하는 이벤트 메소드
        if(KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
        }
        return super.onKeyUp(keyCode, event);
    }

	/**
	 * Returns null until setupUI has run from onCreate.
	 */
	public ListView getListView() {
		return loggingListView;
	}
}
