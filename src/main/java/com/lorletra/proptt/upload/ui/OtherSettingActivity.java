package com.lorletra.proptt.upload.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.OtherSettingAdapter;

import java.util.ArrayList;

/**
 * Other settings: start after reboot (INI AutoStart) and keep the screen on (INI
 * UseDisableAutoLockWhenAppRunning). A row whose INI value is set is fixed, as OtherSettingAdapter
 * shows it.
 */
public class OtherSettingActivity extends RootActivity {

    private View actionBarLayout;
    private ListView listView;
    private OtherSettingAdapter adapter;
    private ArrayList<SettingData> dataArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting);
        setInsets(false);
        setupUI();
    }

    private void setupUI() {
        actionBarLayout = findViewById(R.id.other_setting_action_bar);
        TextView title = actionBarLayout.findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.OtherSettings));
        actionBarLayout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        dataArrayList = new ArrayList<>();
        dataArrayList.add(new SettingData(getString(R.string.AppRestartAfterReboot), getString(R.string.AppRestartAfterRebootDescription)));
        dataArrayList.add(new SettingData(getString(R.string.KeepScreenOn), getString(R.string.KeepScreenOnDescription)));

        listView = findViewById(R.id.other_setting_list_view);
        adapter = new OtherSettingAdapter(this, dataArrayList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String ini = position == 0 ? iniRepository.isAutoStart() : iniRepository.isUseDisableAutoLockWhenAppRunning();
                if (ini != null && !ini.trim().equals("")) {
                    return;
                }
                View switchButton = view.findViewById(R.id.location_switch_button);
                boolean enabled = !switchButton.isActivated();
                if (position == 0) {
                    preferences.setIsAppRestartAfterReboot(enabled);
                } else {
                    preferences.setIsScreenLockWhenPushToTalk(enabled);
                }
                switchButton.setActivated(enabled);
            }
        });
    }
}
