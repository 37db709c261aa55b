/*
 * Shows a camera settings screen as a scrolling list with rows for the camera facing, preview
 * rotation, output file rotation and a USB camera row. onCreate prepares a storage location and
 * then calls setupUI. setupUI reads the current values from preferences, builds the rows in a
 * fixed order and hands them to CameraSettingAdapter. A tap on a rotation row saves the new value
 * to preferences at once, moves the single on flag inside its group and asks the adapter to
 * redraw. A tap on the camera row may open a dialog from showCameraDialog, which saves the facing
 * and swaps in a new row 0. The row list, adapter, dialog and cameraText are fields shared by
 * these steps and their listeners.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.CameraSettingAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Extends RootActivity. The preferences and client objects used below, and the setInsets and
 * changeFont helpers, are not declared in this class, so they come from RootActivity.
 */
public class CameraSettingActivity extends RootActivity {
    private View actionBarLayout;
    /**
     * Adapter over dataArrayList. Every change to that list, or to a row's flag, is followed by
     * notifyDataSetChanged so the ListView shows it.
     */
    private CameraSettingAdapter mAdapter;
    private ListView videoShareListView;
    /**
     * Rows in display order. The tap handler addresses rows by fixed index: 0 is the camera, 2 to
     * 6 are preview rotation and 8 to 12 are file rotation. Inserting or removing a row shifts
     * every later case.
     */
    private ArrayList<SettingData> dataArrayList;
    /**
     * The camera dialog currently on screen, if any. showCameraDialog closes an older one before
     * storing the new one, and the dialog's own listeners close it after a choice or cancel.
     */
    private Dialog mDialog;
    private long availableMB, availableBytes;
    /**
     * Label for the current camera facing. It is set in setupUI and again in showCameraDialog and
     * its row listeners, and it is used as the second text of row 0.
     */
    private String cameraText;
    private String dirPath;
    private AlertDialog.Builder dialogBuilder;
    private final int SAFE_STORAGE = 500;
    private char[] vasArray = new char[6];

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_camera_setting);
            setInsets(false);

            // On Android 11 (API 30) and later, only the app-specific external files directory is
            // queried. On older versions, a ProPTT2Upload folder is created under the external
            // storage root if it is not already there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
            } else {
                String folderPath = Environment.getExternalStorageDirectory() + "/ProPTT2Upload";
                File dir = new File(folderPath);
                if (!dir.exists()) {
                    // mkdirs also creates any missing parent folders on the way to the target
                    // folder.
                    dir.mkdirs();
                }
            }
            // Must run after setContentView, because setupUI finds the action bar and the list by
            // id in that layout.
            setupUI();
        }

        /**
         * Wires the action bar, builds the setting rows from the stored preferences and installs
         * the adapter and tap handler. When each rotation preference matches one of its five
         * branches, the list holds fourteen rows. The order is: 0 camera, 1 preview header, 2 to 6
         * preview choices, 7 file header, 8 to 12 file choices, 13 USB camera.
         */
        private void setupUI() {
            // Action bar components
            actionBarLayout = findViewById(R.id.video_share_action_bar);
            ((TextView) actionBarLayout.findViewById(R.id.action_bar_title))
                    .setText(getString(R.string.CameraSettings));
            // The back arrow in the action bar closes the screen the same way the back key does.
            actionBarLayout.findViewById(R.id.back_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });

            // Only FRONT_CAMERA gets the front camera label. BACK_CAMERA and any other value fall
            // to the default and show the back camera text.
            switch (preferences.getVideoCameraType()) {
                case FRONT_CAMERA:
                    cameraText = getString(R.string.FrontCamera);
                    break;
                case BACK_CAMERA:
                default:
                    cameraText = getString(R.string.BacksideCamera);
                    break;
            }

            // A new list is built on each call, so the rows always reflect the preferences as read
            // at this moment.
            dataArrayList = new ArrayList<SettingData>();

            // 0. front/back camera
            dataArrayList.add(
                    new SettingData(
                            getString(R.string.Camera),
                            cameraText)
            );
            // 1. preview rotation
            dataArrayList.add(
                    new SettingData(
                            getString(R.string.PreviewRotation),
                            "")
            );
            // The stored preview rotation picks which of the five rows gets flag 1; the other four
            // get 0. The third SettingData argument is that 0/1 flag, which the tap handler later
            // changes with setOnOff. The fixed indices in the handler rely on one branch adding
            // exactly five rows here, which puts the file rotation header at index 7.
            if (preferences.
                    getPreviewRotationType() == PTTPreferences.RotationType.AUTO) {
                dataArrayList.add(new SettingData(getString(R.string.Auto),
                        "", 1));
                // Each label is the localized Rotation string followed by a space and the angle. A
                // Rotation string of "Rotation" gives "Rotation 0" here.
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)+ " 0",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 90",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 180",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation) + " 270",
                                "", 0));
            } else if (preferences
                    .getPreviewRotationType() == PTTPreferences.RotationType.Rotation0) {
                // Same five rows as the AUTO branch; only the flag 1 moves, here to the 0 degree
                // row at index 3.
                dataArrayList.add(new SettingData(getString(R.string.Auto),
                        "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)+" 0",
                                "", 1));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 90",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 180",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation) + " 270",
                                "", 0));
            } else if (preferences
                    .getPreviewRotationType() == PTTPreferences.RotationType.Rotation90) {
                // Rotation90 places the flag 1 on index 4, the third of the five preview choices.
                dataArrayList.add(new SettingData(getString(R.string.Auto),
                        "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)+" 0",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 90",
                                "", 1));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 180",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation) + " 270",
                                "", 0));
            } else if (preferences
                    .getPreviewRotationType() == PTTPreferences.RotationType.Rotation180) {
                // Rotation180 places the flag 1 on index 5.
                dataArrayList.add(new SettingData(getString(R.string.Auto),
                        "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)+" 0",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 90",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 180",
                                "", 1));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation) + " 270",
                                "", 0));
            } else if (preferences
                    .getPreviewRotationType() == PTTPreferences.RotationType.Rotation270) {
                // Rotation270 places the flag 1 on index 6, the last preview choice.
                dataArrayList.add(new SettingData(getString(R.string.Auto),
                        "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)+" 0",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 90",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation)	+ " 180",
                                "", 0));
                dataArrayList.add(
                        new SettingData(getString(R.string.Rotation) + " 270",
                                "", 1));
            }
            // 7. out file rotation.
            dataArrayList.add(
                    new SettingData(
                            getString(R.string.OutFileRotation),
                            "")
            );
            // Same scheme as the preview block, read from the file rotation preference. These five
            // rows land at indices 8 to 12 after the header at index 7.
            if (preferences
                    .getFileRotationType() == PTTPreferences.RotationType.AUTO) {
                dataArrayList.add(new SettingData(getString(R.string.Auto),
                        "", 1));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation)+" 0",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation)	+ " 90",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation)	+ " 180",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 270",
                                "", 0));
            } else if (preferences.getFileRotationType() == PTTPreferences.RotationType.Rotation0) {
                // Rotation0 places the flag 1 on index 9.
                dataArrayList.add(new SettingData(getString(R.string.Auto), "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 0",
                                "", 1));
                dataArrayList.add(
                        new SettingData(

                                getString(R.string.Rotation) + " 90",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 180",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 270",
                                "", 0));
            } else if (preferences.
                    getFileRotationType() == PTTPreferences.RotationType.Rotation90) {
                // Rotation90 places the flag 1 on index 10.
                dataArrayList.add(new SettingData(getString(R.string.Auto),
                        "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 0",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 90",
                                "", 1));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 180",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 270",
                                "", 0));
            } else if (preferences
                    .getFileRotationType() == PTTPreferences.RotationType.Rotation180) {
                // Rotation180 places the flag 1 on index 11.
                dataArrayList.add(new SettingData(getString(R.string.Auto), "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 0",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 90",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 180",
                                "", 1));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 270",
                                "", 0));
            } else if (preferences.
                    getFileRotationType() == PTTPreferences.RotationType.Rotation270) {
                // Rotation270 places the flag 1 on index 12, just before the USB camera row.
                dataArrayList.add(new SettingData(getString(R.string.Auto), "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 0",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 90",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation)	+ " 180",
                                "", 0));
                dataArrayList.add(
                        new SettingData(
                                getString(R.string.Rotation) + " 270",
                                "", 1));
            }

            // 13. Use USB camera
            dataArrayList.add(
                    new SettingData(
                            getString(R.string.UseUSBCamera),
                            getString(R.string.USBCameraDescription)
                    )
            );


            // The list view is kept in a field so getListView can hand it out.
            videoShareListView = (ListView) findViewById(R.id.video_share_list_view);
            mAdapter = new CameraSettingAdapter(this, dataArrayList);
            videoShareListView.setAdapter(mAdapter);
            // The position passed to onItemClick is the row's index in dataArrayList, which is why
            // the cases below use the same numbers as the build order above.
            videoShareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View arg1,
                                        int position, long arg3) {

                    // Positions 1, 7 and 13 match no case: the two headers and the USB camera row.
                    // A tap there only triggers the redraw at the end.
                    switch (position) {
                        case 0: // front/back
                            // The camera list is a comma-separated string. The dialog opens only
                            // when there is more than one entry and the text contains
                            // CAMERA_FACING_FRONT. For example,
                            // "CAMERA_FACING_BACK,CAMERA_FACING_FRONT" splits into two entries and
                            // opens it, while a single entry leaves the row inert.
                            String cameraList = client.getCameraList();
                            String cameras[] = cameraList.split(",");
                            if(cameras.length>1 && cameraList.contains("CAMERA_FACING_FRONT"))
                            showCameraDialog();
                            break;
                        case 2: // preview auto rotation
                            // Each rotation case saves the choice first. It then sets the tapped
                            // row's flag to 1 and the other four rows of its group to 0. For
                            // example, tapping position 4 saves Rotation90 and leaves flags
                            // 0,0,1,0,0 on rows 2 to 6.
                            preferences.setPreviewRotationType(PTTPreferences.RotationType.AUTO);
                            dataArrayList.get(2).setOnOff(1);
                            dataArrayList.get(3).setOnOff(0);
                            dataArrayList.get(4).setOnOff(0);
                            dataArrayList.get(5).setOnOff(0);
                            dataArrayList.get(6).setOnOff(0);
                            break;
                        case 3: // preview rotation 0
                            // Tapping index 3 stores Rotation0 and leaves only row 3 on within
                            // rows 2 to 6.
                            preferences.setPreviewRotationType(PTTPreferences.RotationType.Rotation0);
                            dataArrayList.get(2).setOnOff(0);
                            dataArrayList.get(3).setOnOff(1);
                            dataArrayList.get(4).setOnOff(0);
                            dataArrayList.get(5).setOnOff(0);
                            dataArrayList.get(6).setOnOff(0);
                            break;
                        case 4: // preview rotation 90
                            // Tapping index 4 stores Rotation90; rows 2, 3, 5 and 6 are switched
                            // off.
                            preferences.setPreviewRotationType(PTTPreferences.RotationType.Rotation90);
                            dataArrayList.get(2).setOnOff(0);
                            dataArrayList.get(3).setOnOff(0);
                            dataArrayList.get(4).setOnOff(1);
                            dataArrayList.get(5).setOnOff(0);
                            dataArrayList.get(6).setOnOff(0);
                            break;
                        case 5: // preview rotation 180
                            // Tapping index 5 stores Rotation180; only row 5 stays on.
                            preferences.setPreviewRotationType(PTTPreferences.RotationType.Rotation180);
                            dataArrayList.get(2).setOnOff(0);
                            dataArrayList.get(3).setOnOff(0);
                            dataArrayList.get(4).setOnOff(0);
                            dataArrayList.get(5).setOnOff(1);
                            dataArrayList.get(6).setOnOff(0);
                            break;
                        case 6: // preview rotation 270
                            // Tapping index 6 stores Rotation270; rows 2 to 5 are switched off.
                            preferences.setPreviewRotationType(PTTPreferences.RotationType.Rotation270);
                            dataArrayList.get(2).setOnOff(0);
                            dataArrayList.get(3).setOnOff(0);
                            dataArrayList.get(4).setOnOff(0);
                            dataArrayList.get(5).setOnOff(0);
                            dataArrayList.get(6).setOnOff(1);
                            break;
                        case 8: // out file rotation auto
                            // File rotation cases work the same way on rows 8 to 12. For example,
                            // tapping position 8 saves AUTO and leaves flags 1,0,0,0,0.
                            preferences.setFileRotationType(PTTPreferences.RotationType.AUTO);
                            dataArrayList.get(8).setOnOff(1);
                            dataArrayList.get(9).setOnOff(0);
                            dataArrayList.get(10).setOnOff(0);
                            dataArrayList.get(11).setOnOff(0);
                            dataArrayList.get(12).setOnOff(0);
                            break;
                        case 9: // out file rotation 0
                            // Tapping index 9 stores Rotation0 for the output file and leaves only
                            // row 9 on.
                            preferences.setFileRotationType(PTTPreferences.RotationType.Rotation0);
                            dataArrayList.get(8).setOnOff(0);
                            dataArrayList.get(9).setOnOff(1);
                            dataArrayList.get(10).setOnOff(0);
                            dataArrayList.get(11).setOnOff(0);
                            dataArrayList.get(12).setOnOff(0);
                            break;
                        case 10: // out file rotation 90
                            // Tapping index 10 stores Rotation90 for the output file; only row 10
                            // stays on.
                            preferences.setFileRotationType(PTTPreferences.RotationType.Rotation90);
                            dataArrayList.get(8).setOnOff(0);
                            dataArrayList.get(9).setOnOff(0);
                            dataArrayList.get(10).setOnOff(1);
                            dataArrayList.get(11).setOnOff(0);
                            dataArrayList.get(12).setOnOff(0);
                            break;
                        case 11: // out file rotation 180
                            // Tapping index 11 stores Rotation180 for the output file; only row 11
                            // stays on.
                            preferences.setFileRotationType(PTTPreferences.RotationType.Rotation180);
                            dataArrayList.get(8).setOnOff(0);
                            dataArrayList.get(9).setOnOff(0);
                            dataArrayList.get(10).setOnOff(0);
                            dataArrayList.get(11).setOnOff(1);
                            dataArrayList.get(12).setOnOff(0);
                            break;
                        case 12: // out file rotation 270
                            // Tapping index 12 stores Rotation270 for the output file; rows 8 to
                            // 11 are switched off.
                            preferences.setFileRotationType(PTTPreferences.RotationType.Rotation270);
                            dataArrayList.get(8).setOnOff(0);
                            dataArrayList.get(9).setOnOff(0);
                            dataArrayList.get(10).setOnOff(0);
                            dataArrayList.get(11).setOnOff(0);
                            dataArrayList.get(12).setOnOff(1);
                            break;
                    }

                    // Runs after every tap, including taps on rows that changed nothing, so flag
                    // changes made above become visible.
                    mAdapter.notifyDataSetChanged();
                }

            });


        }




        /**
         * Every key press is reported as handled by returning true, so no key down event reaches
         * the superclass. The back key also closes the screen here.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                default:
                    break;
            }
            return true;
        }

        /**
         * The back key also calls finish on release. Every key up event, back included, is then
         * passed on to the superclass.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    break;
                default:
                    break;
            }
            return super.onKeyUp(keyCode, event);
        }

        /**
         * Gives other code the list view created in setupUI. It stays null until setupUI has run.
         */
        public ListView getListView() {
            return videoShareListView;
        }


    /**
     * Shows a two-choice dialog for the camera facing: the first row is the front camera and the
     * second is the back camera. A choice is saved to preferences at once, closes the dialog,
     * replaces row 0 with a new SettingData carrying the new label and redraws the list. Cancel
     * only closes the dialog.
     */
    private void showCameraDialog() {
        // A new builder is made on each call, so the dialog never reuses views from an earlier
        // one.
        dialogBuilder = new AlertDialog.Builder(this);

        final View dialogView = getLayoutInflater().inflate(R.layout.em_camera_custom_dialog, null,
                false);
        final ImageView pttSettingRadio = (ImageView) dialogView.findViewById(R.id.ptt_setting_radio);
        final ImageView pttSettingRadio2 = (ImageView) dialogView.findViewById(R.id.ptt_setting_radio2);
        final RelativeLayout radioLayout = (RelativeLayout) dialogView.findViewById(R.id.radioLayout);
        final RelativeLayout radioLayout2 = (RelativeLayout) dialogView.findViewById(R.id.radioLayout2);
        final TextView txtCancelButton = (TextView) dialogView.findViewById(R.id.txt_cancel_button);

        // The stored camera type preselects one radio image. This switch has no default, so a
        // value that is neither FRONT_CAMERA nor BACK_CAMERA leaves both images unselected.
        switch (preferences.getVideoCameraType()) {
            case FRONT_CAMERA:
                cameraText = getString(R.string.FrontCamera);
                pttSettingRadio.setSelected(true);
                pttSettingRadio2.setSelected(false);
                break;
            case BACK_CAMERA:
                cameraText = getString(R.string.BacksideCamera);
                pttSettingRadio.setSelected(false);
                pttSettingRadio2.setSelected(true);
                break;
        }

        radioLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The radio images are flipped by hand, because the two rows are plain layouts
                // rather than a grouped radio control.
                pttSettingRadio.setSelected(true);
                pttSettingRadio2.setSelected(false);
                preferences.setVideoCameraType(PTTPreferences.CameraType.FRONT_CAMERA);
                cameraText = getString(R.string.FrontCamera);
                if (mDialog != null)
                    mDialog.dismiss();
                // Row 0 is replaced with a new object rather than edited in place. The adapter
                // then shows the new camera text at the same index after the notify call.
                dataArrayList.set(0, new SettingData(
                        getString(R.string.Camera), cameraText));
                mAdapter.notifyDataSetChanged();
            }
        });
        radioLayout2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pttSettingRadio.setSelected(false);
                pttSettingRadio2.setSelected(true);
                // Mirrors the front camera row: it saves BACK_CAMERA, updates the label and
                // replaces row 0 the same way.
                preferences.setVideoCameraType(PTTPreferences.CameraType.BACK_CAMERA);
                cameraText = getString(R.string.BacksideCamera);
                if (mDialog != null)
                    mDialog.dismiss();
                dataArrayList.set(0, new SettingData(
                        getString(R.string.Camera), cameraText));
                mAdapter.notifyDataSetChanged();
            }
        });
        // Cancel closes the dialog without touching preferences or the list.
        dialogView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDialog != null)
                    mDialog.dismiss();
            }
        });

        // The font change is applied to the inflated view before it is handed to the builder.
        changeFont(getApplicationContext(), dialogView);

        dialogBuilder.setView(dialogView);


        // Any older dialog is closed first, so only the one stored in mDialog stays open. show
        // creates and displays the dialog, and the returned dialog is what the listeners above
        // dismiss.
        if (mDialog != null)
            mDialog.dismiss();
        mDialog = dialogBuilder.show();

    }



}
