/*
 * Builds the first two rows of an other-settings list, both from one toggle layout with a title,
 * an explanation and a switch. Row 0 shows the restart-after-reboot preference and row 1 the
 * screen-lock-on-push-to-talk preference, each as the switch's activated state. Each row is
 * disabled and dimmed to half opacity when the hosting OtherSettingActivity's iniRepository
 * supplies a non-blank value for the matching setting, so the context must be that activity.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.UVCCamera;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.OtherSettingActivity;
import com.lorletra.propttsdk.api.PTTClient;
import com.serenegiant.usb.USBMonitor;

import java.util.ArrayList;

import org.json.JSONObject;

public class OtherSettingAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SettingData> arrayList;
    private LayoutInflater inflater;
    private View locationItemView, itemView1, itemView2, itemView3, itemView4, itemView6, itemView7, itemView8, itemView9;
    private ImageView switchButton, pttRadioButton, autoRecordingSwitchButton, UseUSBCameraSwitchButton, hardwareAccelerationButton;
    private Spinner mSpinner;
    private PTTPreferences preferences;
    private PTTRepository repository;

    private UVCCamera uvcCamera;
    protected USBMonitor mUSBMonitor;
    private PTTClient client;
    private JSONObject jsonObject;

    /**
     * Looks up the shared preference, client, repository and camera instances once from the
     * context. Rows are still inflated anew on every getView call.
     */
    public OtherSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = PTTPreferences.getInstance(context);
        client = PTTClient.getInstance(context);
        repository = PTTRepository.getInstance(context);
        uvcCamera = UVCCamera.getInstance(context);
    }

    @Override
    public int getCount() {
        // Row count follows the list size.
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
        switch (i) {
            case 0:
            case 1:
                // Both positions share one layout, so the title, explanation and switch are filled
                // the same way; only the preference and ini key below differ.
                locationItemView = inflater.inflate(R.layout.em_custom_setting_my_location_send, parent, false);

                TextView title = locationItemView.findViewById(R.id.share_my_location_txt);
                TextView content = locationItemView.findViewById(R.id.share_my_location_explain);

                title.setText(arrayList.get(i).getTitle());
                content.setText(arrayList.get(i).getContent());

                // switchButton points at the switch of the row built most recently and is
                // overwritten on each call.
                switchButton = locationItemView.findViewById(R.id.location_switch_button);

                if (i == 0) {
                    // The activated state copies isAppRestartAfterReboot at build time, so a
                    // changed preference shows after the list is redrawn.
                    if(PTTPreferences.getInstance(context).isAppRestartAfterReboot()) {
                        switchButton.setActivated(true);
                    } else {
                        switchButton.setActivated(false);
                    }

                    // ini 설정값이 있으면 비활성화
                    if (((OtherSettingActivity)context).iniRepository.isAutoStart() != null) {
                        if (((OtherSettingActivity)context).iniRepository.isAutoStart() != null) {
                            // Trimming makes a whitespace-only value count as unset. For example,
                            // " " keeps the row enabled at alpha 1.0, while "1" disables it at
                            // alpha 0.5.
                            if (((OtherSettingActivity)context).iniRepository.isAutoStart().trim().equals("")) {
                                locationItemView.setEnabled(true);
                                locationItemView.setAlpha(1.0F);
                            } else {
                                locationItemView.setEnabled(false);
                                locationItemView.setAlpha(0.5F);
                            }
                        } else {
                            locationItemView.setEnabled(false);
                            locationItemView.setAlpha(0.5F);
                        }
                    } else {
                        // With no ini value at all, the row stays usable.
                        locationItemView.setEnabled(true);
                        locationItemView.setAlpha(1.0F);
                    }

                } else if (i == 1) {
                    // Row 1 follows the same pattern: isScreenLockWhenPushToTalk drives the switch
                    // and isUseDisableAutoLockWhenAppRunning drives the ini override.
                    if (PTTPreferences.getInstance(context).isScreenLockWhenPushToTalk()) {
                        switchButton.setActivated(true);
                    } else {
                        switchButton.setActivated(false);
                    }

                    // ini 설정값이 있으면 비활성화
                    if (((OtherSettingActivity)context).iniRepository.isUseDisableAutoLockWhenAppRunning() != null) {
                        if (((OtherSettingActivity)context).iniRepository.isUseDisableAutoLockWhenAppRunning() != null) {
                            if (((OtherSettingActivity)context).iniRepository.isUseDisableAutoLockWhenAppRunning().trim().equals("")) {
                                locationItemView.setEnabled(true);
                                locationItemView.setAlpha(1.0F);
                            } else {
                                locationItemView.setEnabled(false);
                                locationItemView.setAlpha(0.5F);
                            }
                        } else {
                            locationItemView.setEnabled(false);
                            locationItemView.setAlpha(0.5F);
                        }
                    } else {
                        locationItemView.setEnabled(true);
                        locationItemView.setAlpha(1.0F);
                    }
                }

                return locationItemView;
        }

        // Positions other than 0 and 1 return the passed-in view unchanged.
        return convertView;
    }
}
