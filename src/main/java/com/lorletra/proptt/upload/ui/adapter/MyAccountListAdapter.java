/*
 * Builds the rows of an account settings list from a list of SettingData, choosing the layout and
 * behaviour by row position rather than by item type, so the list's order must match the positions
 * the switch expects. Every getView call inflates a new row. The save-ID and auto-login rows show
 * the matching PTTPreferences flag as the switch's activated state. Each of those rows is disabled
 * and dimmed when the hosting AccountActivity's iniRepository supplies a non-blank value for that
 * setting, so the context passed in must be that activity.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.AccountActivity;

import java.util.ArrayList;

public class MyAccountListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SettingData> arrayList;
    private LayoutInflater inflater;
    /**
     * Each field holds the row most recently built for its position group. Every getView call
     * overwrites it, so a field refers to one row at a time, not to every visible row.
     */
    private View profileView1, profileView2, profileView3, autoLoginView, loginView, centerTextView;
    /**
     * Like the row fields, these point at the switch of the latest save-ID or auto-login row
     * built.
     */
    private ImageView autoLoginSwitchButton, saveIdSwitchButton;
    private PTTRepository repository;

    /**
     * Keeps the given list by reference, so changes to it appear once the list is redrawn.
     */
    public MyAccountListAdapter (Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        repository = PTTRepository.getInstance(context);
    }

    @Override
    public int getCount() {
        // Row count follows the list size, so a shorter list never requests the higher positions
        // handled below.
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A fresh row is inflated for every position handled here, and the passed-in view is not
        // reused for those positions.
        switch (i) {
            case 0:
            case 1:
            case 4:
                // Positions 0, 1 and 4 share the profile layout and show both the item's title and
                // its content.
                profileView1 = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);
                TextView profileTxt = profileView1.findViewById(R.id.my_profile_txt);
                TextView selectedLanguage = profileView1.findViewById(R.id.selected_language);

                profileTxt.setText(arrayList.get(i).getTitle());
                selectedLanguage.setText(arrayList.get(i).getContent());

                return profileView1;
            // 아이디 저장
            case 2:
                loginView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
                TextView loginIDTxt =  loginView.findViewById(R.id.auto_login_txt);
                loginIDTxt.setText(arrayList.get(i).getTitle());

                saveIdSwitchButton = loginView.findViewById(R.id.auto_login_switch_button);

                // The switch's activated state copies the saved preference each time the row is
                // built, so a preference changed elsewhere shows after the list is redrawn.
                if (PTTPreferences.getInstance(context).isSaveID()) {
                    saveIdSwitchButton.setActivated(true);
                } else {
                    saveIdSwitchButton.setActivated(false);
                }

                // ini 설정값이 있으면 비활성화
                if (((AccountActivity)context).iniRepository.getUserID() != null) {
                    if (((AccountActivity)context).iniRepository.getUserID() != null) {
                        // A whitespace-only value trims to an empty string and counts as not set.
                        // For example, "  " leaves the row enabled at full opacity, while "abc"
                        // disables it and drops its alpha to 0.5.
                        if (((AccountActivity)context).iniRepository.getUserID().trim().equals("")) {
                            loginView.setEnabled(true);
                            loginView.setAlpha(1.0F);
                        } else {
                            loginView.setEnabled(false);
                            loginView.setAlpha(0.5F);
                        }
                    } else {
                        loginView.setEnabled(false);
                        loginView.setAlpha(0.5F);
                    }
                } else {
                    // A null ini value means there is no override, so the row stays usable.
                    loginView.setEnabled(true);
                    loginView.setAlpha(1.0F);
                }

                return loginView;
            // 자동 로그인
            case 3:
                // The auto-login row reuses the save-ID row's layout; only the preference and the
                // ini value it reads differ.
                autoLoginView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
                TextView autoLoginTxt =  autoLoginView.findViewById(R.id.auto_login_txt);
                autoLoginTxt.setText(arrayList.get(i).getTitle());

                autoLoginSwitchButton = autoLoginView.findViewById(R.id.auto_login_switch_button);

                if (PTTPreferences.getInstance(context).isAutoLogin()) {
                    autoLoginSwitchButton.setActivated(true);
                } else {
                    autoLoginSwitchButton.setActivated(false);
                }

                // ini 설정값이 있으면 비활성화
                if (((AccountActivity)context).iniRepository.isAutoLogIn() != null) {
                    if (((AccountActivity)context).iniRepository.isAutoLogIn() != null) {
                        // Follows the save-ID rule: a non-blank isAutoLogIn value locks the row,
                        // and a blank one leaves it enabled.
                        if (((AccountActivity)context).iniRepository.isAutoLogIn().trim().equals("")) {
                            autoLoginView.setEnabled(true);
                            autoLoginView.setAlpha(1.0F);
                        } else {
                            autoLoginView.setEnabled(false);
                            autoLoginView.setAlpha(0.5F);
                        }
                    } else {
                        autoLoginView.setEnabled(false);
                        autoLoginView.setAlpha(0.5F);
                    }
                } else {
                    autoLoginView.setEnabled(true);
                    autoLoginView.setAlpha(1.0F);
                }

                return autoLoginView;
            case 6:
                // Position 6 uses a separate single-text layout and shows only the title.
                centerTextView = inflater.inflate(R.layout.custom_text_in_center, parent, false);
                TextView centerText = centerTextView.findViewById(R.id.txt_in_center);

                centerText.setText(arrayList.get(i).getTitle());

                return centerTextView;
            case 5:
            case 7:
                // Positions 5 and 7 reuse the profile layout but set only the title, leaving the
                // content text as the layout defines it.
                profileView2 = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);
                TextView pwText = profileView2.findViewById(R.id.my_profile_txt);

                pwText.setText(arrayList.get(i).getTitle());

                return profileView2;
        }
        // Positions not handled above get back the view the list passed in.
        return convertView;
    }
}
