/*
 * Renders the Bluetooth settings list as fixed rows chosen by position: 0 and 3 are sub-headers, 1
 * and 2 are switches for the headset and PTT-button preferences, 4 is an explanation, 5 and 7 to
 * 11 are radio rows driven by SettingData.getOnOff(), 6 is the BLE device selector, and 12 is a
 * battery-save switch. Each call inflates a new view. Only row 6 reacts to taps: it either asks
 * the system to turn Bluetooth on, or it sets the standard BLE button type on PTTClient and opens
 * BleScanActivity. Both are started for a result on the hosting BluetoothSettingActivity, so the
 * context must be that activity.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.BleScanActivity;
import com.lorletra.proptt.upload.ui.BluetoothSettingActivity;
import com.lorletra.propttsdk.api.PTTClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class BluetoothSettingAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SettingData> arrayList;
    private LayoutInflater inflater;
    private PTTPreferences preferences;
    private View subHeadView;
    private View settingItemView;
    private View extraItemView3;
    private PTTClient client;
    private Spinner mSpinner;
    private View radioItemView;
    private ImageView pttRadioButton;
    private View extraItemView4;
    private View explainItemView;
    private View notificationItemView;
    private ImageView hardwareAccelerationButton;
    private View selectBleItemView;
    private View voxItemView;
    private ImageView UseUSBCameraSwitchButton;
    private ImageView autoRecordingSwitchButton;
    private JSONObject jsonObject;
    private PTTRepository repository;


    /**
     * Taken from BluetoothAdapter.getDefaultAdapter(), which returns null on a device without
     * Bluetooth; the row-6 click handler checks for that.
     */
    private BluetoothAdapter mBluetoothAdapter;

    public BluetoothSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.preferences = PTTPreferences.getInstance(context);
        this.client = PTTClient.getInstance(context);
        this.repository = PTTRepository.getInstance(context);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public int getCount() {
        // Only positions 0 to 12 have layouts; any other position returns convertView as passed.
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
    public View getView(int position, View convertView, ViewGroup parent) {

        // The list order must match these indices, because the layout and the preference each row
        // shows are fixed per position.
        switch (position) {

            case 1:
            case 2:

                notificationItemView = inflater.inflate(R.layout.em_custom_notificaton_setting_list, parent, false);

                ((TextView) notificationItemView.findViewById(R.id.notification_setting_txt)).setText(arrayList.get(position).getTitle());
                TextView textContent = (TextView) notificationItemView.findViewById(R.id.text_content);
                // The content line is switched to visible for these two rows before its text is
                // set.
                textContent.setVisibility(View.VISIBLE);
                textContent.setText(arrayList.get(position).getContent());

                ImageView switchButton = (ImageView) notificationItemView.findViewById(R.id.notification_switch_button);

                // Position 1 mirrors isBlueToothHeadSet() and position 2 mirrors
                // isBlueToothPTTButton(); SettingData's onOff is not consulted for these switches.
                switch (position) {
                    case 1:
                        if (preferences.isBlueToothHeadSet())
                            switchButton.setActivated(true);
                        else
                            switchButton.setActivated(false);
                        break;

                    case 2:
                        if (preferences.isBlueToothPTTButton())
                            switchButton.setActivated(true);
                        else
                            switchButton.setActivated(false);
                        break;

                }

                return notificationItemView;

            case 0:
            case 3:
                subHeadView = inflater.inflate(R.layout.em_custom_setting_sub_head, parent, false);
                ((TextView) subHeadView.findViewById(R.id.sub_head_txt)).setText(arrayList.get(position).getTitle());
                return subHeadView;
            case 5:
                radioItemView = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button, parent, false);
                TextView pttSettingTitle = (TextView) radioItemView.findViewById(R.id.ptt_setting_title);

                pttSettingTitle.setText(arrayList.get(position).getTitle());

                pttRadioButton = (ImageView) radioItemView.findViewById(R.id.ptt_setting_radio);

                // Only onOff 1 marks the title and the radio image as activated; every other value
                // clears them.
                if (arrayList.get(position).getOnOff() == 1) {
                    pttSettingTitle.setActivated(true);
                    pttRadioButton.setActivated(true);
                } else {
                    pttSettingTitle.setActivated(false);
                    pttRadioButton.setActivated(false);
                }

                return radioItemView;

            case 6:
                selectBleItemView = inflater.inflate(R.layout.em_custom_select_ble, parent, false);
                TextView pttSettingTitle2 = (TextView) selectBleItemView.findViewById(R.id.ptt_setting_title2);
                TextView pttSettingSubExplain = (TextView) selectBleItemView.findViewById(R.id.ptt_sub_explain2);
                RelativeLayout deviceLayout = (RelativeLayout) selectBleItemView.findViewById(R.id.device_layout);

                TextView title = (TextView) selectBleItemView.findViewById(R.id.title);
                TextView description = (TextView) selectBleItemView.findViewById(R.id.description);
                TextView connectDevice = (TextView) selectBleItemView.findViewById(R.id.connect_device);


                pttSettingTitle2.setText(arrayList.get(position).getTitle());
                pttSettingSubExplain.setText(arrayList.get(position).getContent());

                // A saved button name that is non-null and not blank is appended after the
                // SelectDevice string with " - ". For example, a name "Btn1" yields "<SelectDevice
                // text> - Btn1"; otherwise only the string resource is shown.
                if (preferences.getBluetoothButtonName() != null && !preferences.getBluetoothButtonName().trim().equals(""))
                    title.setText(context.getString(R.string.SelectDevice) + " - " + preferences.getBluetoothButtonName());
                else
                    title.setText(context.getString(R.string.SelectDevice));

                pttRadioButton = (ImageView) selectBleItemView.findViewById(R.id.ptt_setting_radio2);

                // The device picker area is shown only when the row is on and is removed from the
                // layout (GONE) otherwise, so its click handler can only be reached while onOff is
                // 1.
                if (arrayList.get(position).getOnOff() == 1) {
                    pttSettingTitle2.setActivated(true);
                    pttRadioButton.setActivated(true);
                    deviceLayout.setVisibility(View.VISIBLE);
                } else {
                    pttSettingTitle2.setActivated(false);
                    pttRadioButton.setActivated(false);
                    deviceLayout.setVisibility(View.GONE);
                }

                deviceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When an adapter exists but is off, the system enable request is started
                        // with request code 9001 and the scan is not opened. With no adapter at
                        // all, the code falls through to the scan.
                        if (mBluetoothAdapter != null) {

                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                ((BluetoothSettingActivity) context).startActivityForResult(intent, 9001);
                                return;
                            }

                        }
                        Intent intent = new Intent(context, BleScanActivity.class);
                        // The button type is stored on PTTClient before launching and is also
                        // passed as the BluetoothType extra; the scan result returns to the
                        // activity under request code 9000.
                        client.setBluetoothButtonType(BluetoothSettingActivity.ProPTT2_Standard_BLE);
                        intent.putExtra("BluetoothType", BluetoothSettingActivity.ProPTT2_Standard_BLE);
                        ((BluetoothSettingActivity) context).startActivityForResult(intent, 9000);
                    }
                });

                return selectBleItemView;

            case 4:
                explainItemView = inflater.inflate(R.layout.em_custom_push_to_talk_explain, parent, false);
                ((TextView) explainItemView.findViewById(R.id.ptt_setting_explain)).setText(arrayList.get(position).getTitle());
                return explainItemView;

            // The order of case labels does not affect the switch; 12 is the highest row index
            // handled.
            case 12:

                voxItemView = inflater.inflate(R.layout.em_custom_voice_ptt_switch_btn, parent, false);

                ImageView voxSwitchButton = (ImageView) ViewHolder.get(voxItemView, R.id.vox_switch_button);

                TextView explain = (TextView) ViewHolder.get(voxItemView, R.id.vox_explain);
                explain.setText(arrayList.get(position).getTitle());

                // The switch state follows isBluetoothBatterySaveMode() from the preferences, not
                // the row's onOff.
                if (preferences.isBluetoothBatterySaveMode())
                    voxSwitchButton.setActivated(true);
                else
                    voxSwitchButton.setActivated(false);

                return voxItemView;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Positions 7 to 11 share one radio layout with a sub-explanation line and reuse
                // the selectBleItemView field, which only keeps the latest row inflated into it.
                selectBleItemView = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button2, parent, false);
                TextView pttSettingTitle3 = (TextView) selectBleItemView.findViewById(R.id.ptt_setting_title2);
                TextView pttSettingSubExplain2 = (TextView) selectBleItemView.findViewById(R.id.ptt_sub_explain2);

                pttSettingTitle3.setText(arrayList.get(position).getTitle());
                pttSettingSubExplain2.setText(arrayList.get(position).getContent());

                pttRadioButton = (ImageView) selectBleItemView.findViewById(R.id.ptt_setting_radio2);

                if (arrayList.get(position).getOnOff() == 1) {
                    pttSettingTitle3.setActivated(true);
                    pttRadioButton.setActivated(true);
                } else {
                    pttSettingTitle3.setActivated(false);
                    pttRadioButton.setActivated(false);
                }

                return selectBleItemView;
        }
        // Reached only for positions outside 0 to 12.
        return convertView;
    }
}
