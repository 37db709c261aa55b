/*
 * Shows the push-to-talk option lock settings as a five-row list: a lock switch row, a header, two
 * password-type rows of which one is marked on, and a footer description. Every row tap goes
 * through one item listener. It either toggles the lock after a confirmation dialog or, for a
 * password row while the lock is on, starts a password screen for a result. onActivityResult then
 * flips the on/off flags of rows 2 and 3 in the same ArrayList the adapter draws, so the listener,
 * the result handler and the adapter all depend on that list's fixed row order.
 */
package com.lorletra.proptt.upload.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.adapter.PTTOptionLockAdapter;

import java.util.ArrayList;

public class PTTOptionLockActivity extends RootActivity {

    private Resources mRes;
    private View actionBarLayout;
    private int fromSetting;
    private ScrollView scrollView;
    private PTTPreferences pttPreferences;
    private ListView pushToTalkListView;
    private ArrayList<SettingData> dataArrayList;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the two must
     * stay distinct so the result handler can tell which password screen returned.
     */
    private final int CHANGE_LOCK_ACCOUNT_PASSWORD_ACTIVITY = 1000;
    private final int CHANGE_LOCK_USER_PASSWORD_ACTIVITY    = 1001;
    private TextView txtSelectedKey;
    private ImageView closeButton;
    private ImageView backButton;
    private AlertDialog.Builder dialogBuilder;
    private PTTOptionLockAdapter mAdapter;
    private int PRESS_AND_HOLD = 0;
    private int TOGGLE         = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_push_to_talk_option_lock);

        setInsets(false);

        setupUI();

    }

    private void setupUI() {
        mRes = getResources();
        this.pushToTalkListView = findViewById(R.id.push_to_talk_option_lock_list_View);
        this.scrollView = findViewById(R.id.scrollView);

        // pttPreferences is read only once, here, to pick the initial row state; the tap and
        // result handlers read the inherited preferences object instead.
        this.pttPreferences = PTTPreferences.getInstance(this);

        // 액션바
        actionBarLayout = findViewById(R.id.push_to_talk_back_action_bar);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView actionBarMainText = (TextView)actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarMainText.setText(mRes.getString(R.string.PTTOptionLock));

        // Row order is load-bearing: the item listener switches on positions 0 to 3 and
        // onActivityResult indexes rows 2 and 3 directly, so inserting or reordering rows shifts
        // those cases.
        this.dataArrayList = new ArrayList<SettingData>();

        dataArrayList.add(new SettingData(mRes.getString(R.string.PTTOptionLock), mRes.getString(R.string.PTTOptionLockDescription)));
        dataArrayList.add(new SettingData(mRes.getString(R.string.LockPassword)));

        // The last constructor argument marks the selected type with 1 and the other with 0, so
        // exactly one password row starts on; for example, ACCOUNT_PASSWORD gives row 2 = 1 and
        // row 3 = 0.
        if (pttPreferences.getLockPasswordType() == PTTPreferences.LockPasswordType.ACCOUNT_PASSWORD) {
            dataArrayList.add(new SettingData(mRes.getString(R.string.AccountPassword), "", 1));
            dataArrayList.add(new SettingData(mRes.getString(R.string.UserSettingPassword), "", 0));
        } else {
            dataArrayList.add(new SettingData(mRes.getString(R.string.AccountPassword), "", 0));
            dataArrayList.add(new SettingData(mRes.getString(R.string.UserSettingPassword), "", 1));
        }
        // A null title with only a description forms the footer row at position 4, which the item
        // listener ignores because no case matches it.
        dataArrayList.add(new SettingData(null, mRes.getString(R.string.LockPasswordDescription)));

        mAdapter = new PTTOptionLockAdapter(this, dataArrayList);
        pushToTalkListView.setAdapter(mAdapter);

        // The list sits inside a ScrollView; asking the parent not to intercept lets the list
        // receive the whole gesture, and returning false leaves the list's own click and scroll
        // handling in place.
        pushToTalkListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        pushToTalkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the tapped position in the order the rows were added above; positions 1 and
                // 4 change nothing.
                switch (i) {
                    case 0:
                        // Both branches only show a confirmation dialog; the lock state is written
                        // only when its button is pressed, after the inherited dialog is dismissed
                        // and cleared so it is not reused.
                        if (!preferences.isPTTOptionLock()) {
                            showAlertDialog(getString(R.string.PTTOptionLockOn), getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }

                                    preferences.setPTTOptionLock(true);
                                    // This refresh is needed because the one at the end of the
                                    // listener runs as soon as the dialog opens, before the user
                                    // confirms anything.
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            showAlertDialog(getString(R.string.PTTOptionLockOFF), getString(R.string.OK), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                    preferences.setPTTOptionLock(false);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        break;
                    case 1:
                        break;
                    // Opens the user password check only when switching back to the account
                    // password with the lock on; that screen sets the type and returns RESULT_OK.
                    case 2:
                        if (preferences.isPTTOptionLock()) {
                            if (preferences.getLockPasswordType().equals(PTTPreferences.LockPasswordType.USER_SETTING_PASSWORD)) {
                                Intent intent = new Intent(getApplicationContext(), ChangeLockUserPasswordActivity.class);
                                startActivityForResult(intent, PTTOptionLockActivity.this.CHANGE_LOCK_USER_PASSWORD_ACTIVITY);
                            }
                        }
                        break;
                    // This mirrors row 2: only while the lock is on and the account password is
                    // active does tapping the user-setting row open the account-password check;
                    // tapping the row that is already selected does nothing.
                    case 3:
                        if (preferences.isPTTOptionLock()) {
                            if (preferences.getLockPasswordType().equals(PTTPreferences.LockPasswordType.ACCOUNT_PASSWORD)) {
                                Intent intent = new Intent(getApplicationContext(), ChangeLockAccountPasswordActivity.class);
                                startActivityForResult(intent, PTTOptionLockActivity.this.CHANGE_LOCK_ACCOUNT_PASSWORD_ACTIVITY);
                            }
                        }
                        break;
                }
                // Runs on every tap, including taps that only opened a dialog or another screen,
                // so the list redraws before any change is confirmed.
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Returns true for every key, so no key press reaches the superclass; Back also finishes the
     * screen here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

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
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on; a cancelled password screen leaves both rows as they were.
        switch (resultCode) {
            case RESULT_OK: {
                switch (requestCode) {
                    // A passed account-password check moves the selection to the user-setting row
                    // (row 2 off, row 3 on); these flags change only the in-memory rows the
                    // adapter reads.
                    case CHANGE_LOCK_ACCOUNT_PASSWORD_ACTIVITY:
                        dataArrayList.get(2).setOnOff(0);
                        dataArrayList.get(3).setOnOff(1);
                        mAdapter.notifyDataSetChanged();
                        break;
                    // A passed user-password check returns the selection to the account row: row 2
                    // on, row 3 off.
                    case CHANGE_LOCK_USER_PASSWORD_ACTIVITY:
                        dataArrayList.get(2).setOnOff(1);
                        dataArrayList.get(3).setOnOff(0);
                        mAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

}
