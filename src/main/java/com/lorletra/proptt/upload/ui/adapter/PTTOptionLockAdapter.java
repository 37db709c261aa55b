/*
 * Builds the rows of a lock settings screen by position: a master toggle, a sub-heading, two radio
 * rows that choose the lock password type, and an explanation row. Each row reads PTTPreferences
 * when it is built, and the radio rows are usable only while the option lock is on. After a row is
 * built, it is passed to the host's changeFont when the context is a RootActivity.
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
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.RootActivity;

import java.util.ArrayList;

public class PTTOptionLockAdapter extends BaseAdapter {

    private Context context;
    private PTTPreferences preferences;
    private ArrayList<SettingData> arrayList;
    private LayoutInflater inflater;
    private View convertView;
    private ImageView pttRadioButton;

    public PTTOptionLockAdapter (Context context, ArrayList<SettingData> arrayList){
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = PTTPreferences.getInstance(context);
    }

    @Override
    public int getCount() {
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
        // Each case assigns the inflated row to this local and to the convertView parameter, so
        // the font pass and the return below use the new row.
        View detailSettingLockItemView = null;

        switch (i) {
            case 0:
                String title = arrayList.get(i).getTitle();
                String content = arrayList.get(i).getContent();
                convertView = detailSettingLockItemView = inflater.inflate(R.layout.em_custom_setting_my_location_send, parent, false);
                TextView titleTxt = detailSettingLockItemView.findViewById(R.id.share_my_location_txt);
                TextView contentTxt = detailSettingLockItemView.findViewById(R.id.share_my_location_explain);
                ImageView select = detailSettingLockItemView.findViewById(R.id.location_switch_button);
                titleTxt.setText(title);
                contentTxt.setText(content);
                // The master toggle's activated state is the option-lock flag itself.
                select.setActivated(preferences.isPTTOptionLock());

                break;
            case 1:
                convertView = detailSettingLockItemView = inflater.inflate(R.layout.em_custom_setting_sub_head, parent, false);

                TextView subText = detailSettingLockItemView.findViewById(R.id.sub_head_txt);

                subText.setText(arrayList.get(i).getTitle());

                break;
            case 2:
            case 3:
                convertView = detailSettingLockItemView = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button, parent, false);

                TextView userLockTitle = detailSettingLockItemView.findViewById(R.id.ptt_setting_title);
                userLockTitle.setText(arrayList.get(i).getTitle());

                pttRadioButton = detailSettingLockItemView.findViewById(R.id.ptt_setting_radio);

                // With the lock on, the radio row whose position matches the stored type is
                // activated and the other is cleared. For example, with USER_SETTING_PASSWORD, row
                // 2 fails its check and is cleared, while row 3 matches and is activated.
                if (preferences.isPTTOptionLock()) {
                    detailSettingLockItemView.setEnabled(true);
                    detailSettingLockItemView.setAlpha(1.0F);
                    if (i == 2 && preferences.getLockPasswordType().equals(PTTPreferences.LockPasswordType.ACCOUNT_PASSWORD)) {
                        userLockTitle.setActivated(true);
                        pttRadioButton.setActivated(true);
                    } else if (i == 3 && preferences.getLockPasswordType().equals(PTTPreferences.LockPasswordType.USER_SETTING_PASSWORD)) {
                        userLockTitle.setActivated(true);
                        pttRadioButton.setActivated(true);
                    } else {
                        userLockTitle.setActivated(false);
                        pttRadioButton.setActivated(false);
                    }
                } else {
                    // With the lock off, both radio rows are disabled and dimmed to half opacity,
                    // and their activated state is left as inflated.
                    detailSettingLockItemView.setEnabled(false);
                    detailSettingLockItemView.setAlpha(0.5F);
                }

                break;
            case 4:
                String detailContent = arrayList.get(i).getContent();

                convertView = detailSettingLockItemView = inflater.inflate(R.layout.em_custom_setting_my_location_send, parent, false);
                TextView locationTitle = detailSettingLockItemView.findViewById(R.id.share_my_location_txt);
                TextView locationExplain = detailSettingLockItemView.findViewById(R.id.share_my_location_explain);
                ImageView locationIcon = detailSettingLockItemView.findViewById(R.id.location_switch_button);
                // Row 4 reuses the toggle layout but hides the title and the switch, leaving only
                // the explanation text; GONE also frees the space they took.
                locationTitle.setVisibility(View.GONE);
                locationExplain.setText(detailContent);
                locationIcon.setVisibility(View.GONE);

                break;
        }

        // Runs after the switch, so every built row gets the same font treatment; other contexts
        // keep the layout's fonts.
        if(context instanceof RootActivity) {
            ((RootActivity)context).changeFont(context, convertView);
        }

        return convertView;
    }
}
