/*
 * Shows the video settings screen as one list: an H.265 switch row, three quality choices and five
 * rotation choices, with each choice block marked from the inherited preferences object. onCreate
 * sets the layout and then calls setupUI, which builds the row list once, binds it through
 * VideoSettingAdapter and installs a click listener that maps fixed row positions to preference
 * writes. A click on a choice rewrites the on/off flags of its whole block, so one row per block
 * is on, and then calls notifyDataSetChanged to redraw the list. The back button and the back key
 * both finish the activity.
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
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.VideoSettingAdapter;

import java.util.ArrayList;

public class VideoSettingActivity extends RootActivity {
    private View actionBarLayout;
    private ListView videoShareListView;
    private AlertDialog.Builder dialogBuilder;
    private Dialog mDialog;
    private VideoSettingAdapter mAdapter;
    private char[] vasArray = new char[6];
    /**
     * Rows shared with the adapter, in the order the click handler's positions assume: 0 H.265
     * switch, 1 quality heading, 2 to 4 high, medium and low, 5 rotation heading, 6 to 10 auto, 0,
     * 90, 180 and 270.
     */
    private ArrayList<SettingData> dataArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_setting);
        setInsets(false);

        // Must run after setContentView, because every view it uses is looked up by id in that
        // layout.
        setupUI();
    }

    private void setupUI() {
        actionBarLayout = findViewById(R.id.video_share_action_bar);
        TextView actionBarTitle = actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(R.string.Video));

        View backButton = actionBarLayout.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        dataArrayList = new ArrayList<>();
        dataArrayList.add(new SettingData(getString(R.string.UseH265), getString(R.string.UseH265Description)));

        // Quality heading, built with the one-argument constructor; the three rows after it get a
        // third argument of 1 for the stored quality and 0 for the others, so QUALITY_MEDIUM gives
        // flags 0, 1, 0 at positions 2, 3 and 4.
        dataArrayList.add(new SettingData(getString(R.string.VideoQuality)));
        if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_HIGH) {
            dataArrayList.add(new SettingData(getString(R.string.HighQuality), "", 1));
            dataArrayList.add(new SettingData(getString(R.string.MediumQuality), "", 0));
            dataArrayList.add(new SettingData(getString(R.string.LowQuality), "", 0));
        } else if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_MEDIUM) {
            dataArrayList.add(new SettingData(getString(R.string.HighQuality), "", 0));
            dataArrayList.add(new SettingData(getString(R.string.MediumQuality), "", 1));
            dataArrayList.add(new SettingData(getString(R.string.LowQuality), "", 0));
        } else if (preferences.getVideoQuality() == PTTPreferences.VideoQuality.QUALITY_LOW) {
            dataArrayList.add(new SettingData(getString(R.string.HighQuality), "", 0));
            dataArrayList.add(new SettingData(getString(R.string.MediumQuality), "", 0));
            dataArrayList.add(new SettingData(getString(R.string.LowQuality), "", 1));
        }

        // Rotation heading; each of its five rows adds the degree number to the Rotation label,
        // and the stored type sets the flags, so Orientation90 gives 0, 0, 1, 0, 0 at positions 6
        // to 10.
        dataArrayList.add(new SettingData(getString(R.string.VideoShareRotation), ""));
        if (preferences.getOrientationType() == PTTPreferences.OrientationType.AUTO) {
            dataArrayList.add(new SettingData(getString(R.string.Auto), "", 1));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 0", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 90", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 180", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 270", "", 0));
        } else if (preferences.getOrientationType() == PTTPreferences.OrientationType.Orientation0) {
            dataArrayList.add(new SettingData(getString(R.string.Auto), "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 0", "", 1));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 90", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 180", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 270", "", 0));
        } else if (preferences.getOrientationType() == PTTPreferences.OrientationType.Orientation90) {
            dataArrayList.add(new SettingData(getString(R.string.Auto), "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 0", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 90", "", 1));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 180", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 270", "", 0));
        } else if (preferences.getOrientationType() == PTTPreferences.OrientationType.Orientation180) {
            dataArrayList.add(new SettingData(getString(R.string.Auto), "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 0", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 90", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 180", "", 1));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 270", "", 0));
        } else if (preferences.getOrientationType() == PTTPreferences.OrientationType.Orientation270) {
            dataArrayList.add(new SettingData(getString(R.string.Auto), "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 0", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 90", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 180", "", 0));
            dataArrayList.add(new SettingData(getString(R.string.Rotation) + " 270", "", 1));
        }

        videoShareListView = findViewById(R.id.video_share_list_view);
        // The adapter gets this same list instance, so setOnOff calls made in the listener show up
        // once notifyDataSetChanged is called.
        mAdapter = new VideoSettingAdapter(this, dataArrayList);
        videoShareListView.setAdapter(mAdapter);
        videoShareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions are read as fixed indices into dataArrayList; the two heading rows (1
                // and 5) fall through to default and change nothing.
                switch(position) {
                    case 0:
                        // The H.265 on/off state is read from the clicked row's switch view and
                        // its activated flag, not from dataArrayList, and each click flips that
                        // flag and the stored preference together.
                        View locationSwitchButton = view.findViewById(R.id.location_switch_button);
                        if (locationSwitchButton.isActivated()) {
                            preferences.setUseH265(false);
                            locationSwitchButton.setActivated(false);
                        } else {
                            preferences.setUseH265(true);
                            locationSwitchButton.setActivated(true);
                        }
                        break;
                    case 2:
                        // Sets high on and medium and low off, so the quality block keeps one
                        // selected row before the preference is saved.
                        dataArrayList.get(2).setOnOff(1);
                        dataArrayList.get(3).setOnOff(0);
                        dataArrayList.get(4).setOnOff(0);

                        preferences.setVideoQuality(PTTPreferences.VideoQuality.QUALITY_HIGH);
                        break;
                    case 3:
                        dataArrayList.get(2).setOnOff(0);
                        dataArrayList.get(3).setOnOff(1);
                        dataArrayList.get(4).setOnOff(0);

                        preferences.setVideoQuality(PTTPreferences.VideoQuality.QUALITY_MEDIUM);
                        break;
                    case 4:
                        dataArrayList.get(2).setOnOff(0);
                        dataArrayList.get(3).setOnOff(0);
                        dataArrayList.get(4).setOnOff(1);

                        preferences.setVideoQuality(PTTPreferences.VideoQuality.QUALITY_LOW);
                        break;
                    case 6:
                        // Each rotation case saves its type and sets flags on rows 6 to 10;
                        // tapping position 8, for example, saves Orientation90 and leaves only row
                        // 8 at 1.
                        preferences.setOrientationType(PTTPreferences.OrientationType.AUTO);
                        dataArrayList.get(6).setOnOff(1);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(0);
                        break;
                    case 7:
                        preferences.setOrientationType(PTTPreferences.OrientationType.Orientation0);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(1);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(0);
                        break;
                    case 8:
                        preferences.setOrientationType(PTTPreferences.OrientationType.Orientation90);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(1);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(0);
                        break;
                    case 9:
                        preferences.setOrientationType(PTTPreferences.OrientationType.Orientation180);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(1);
                        dataArrayList.get(10).setOnOff(0);
                        break;
                    case 10:
                        preferences.setOrientationType(PTTPreferences.OrientationType.Orientation270);
                        dataArrayList.get(6).setOnOff(0);
                        dataArrayList.get(7).setOnOff(0);
                        dataArrayList.get(8).setOnOff(0);
                        dataArrayList.get(9).setOnOff(0);
                        dataArrayList.get(10).setOnOff(1);
                        break;
                    default:
                        break;
                }
                // Runs after every click, headings included, so the rows are redrawn from the
                // updated flags.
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the settings list, which stays null until setupUI has run in onCreate.
     */
    public ListView getListView() {
        return videoShareListView;
    }
}
