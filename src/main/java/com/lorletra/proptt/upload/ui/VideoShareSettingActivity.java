/*
 * Shows the video share settings screen, reusing the video settings layout with its own title and
 * a single switch row for automatic video sharing. onCreate sets the layout, then setupUI builds
 * the one-item list and binds it through VideoShareSettingAdapter. A click on row 0 flips the
 * switch view and the stored preference together and then redraws the list. The back button and
 * the back key both finish the activity.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.VideoShareSettingAdapter;

import java.util.ArrayList;

public class VideoShareSettingActivity extends RootActivity {
    private View actionBarLayout;
    private ListView videoShareListView;
    private AlertDialog.Builder dialogBuilder;
    private Dialog mDialog;
    private VideoShareSettingAdapter mAdapter;
    private char[] vasArray = new char[6];
    private ArrayList<SettingData> dataArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the video settings layout, so the action bar and list view ids below match
        // VideoSettingActivity.
        setContentView(R.layout.activity_video_setting);
        setInsets(false);

        setupUI();
    }

    private void setupUI() {
        actionBarLayout = findViewById(R.id.video_share_action_bar);
        TextView actionBarTitle = actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(R.string.VideoShare));

        View backButton = actionBarLayout.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        dataArrayList = new ArrayList<>();
        // The only row, so it is always at position 0, which is the one position the click handler
        // acts on.
        dataArrayList.add(new SettingData(getString(R.string.UsingAutoVideoShare), getString(R.string.AutoVideoShareDescription)));

        videoShareListView = findViewById(R.id.video_share_list_view);
        mAdapter = new VideoShareSettingAdapter(this, dataArrayList);
        videoShareListView.setAdapter(mAdapter);
        videoShareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch(position) {
                    case 0:
                        // The current state is read from this row's switch view and its activated
                        // flag, and each click writes the opposite value to both the view and the
                        // auto video share preference.
                        View locationSwitchButton = view.findViewById(R.id.location_switch_button);
                        if (locationSwitchButton.isActivated()) {
                            preferences.setUseAutoVideoShare(false);
                            locationSwitchButton.setActivated(false);
                        } else {
                            preferences.setUseAutoVideoShare(true);
                            locationSwitchButton.setActivated(true);
                        }
                        break;
                    default:
                        break;
                }
                // Called on every click, so the adapter redraws the row after the switch changes.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key finishes the activity on key-up too; every key-up is then handed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the list view, which is null until setupUI has run.
     */
    public ListView getListView() {
        return videoShareListView;
    }
}
