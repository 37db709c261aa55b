/*
 * Builds the rows of the general settings list by fixed position: two switch rows at 0 and 1 that
 * share one layout, and a PTT lock row at 2. Switch states and the lock icon are read from
 * PTTPreferences each time a row is drawn, and the lock row is greyed out by a setting read from
 * the hosting GeneralSettingActivity's ini repository, so the adapter must be created with that
 * activity as its context. Rows are inflated anew on every call.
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
import com.lorletra.proptt.upload.ui.GeneralSettingActivity;
import com.lorletra.propttsdk.api.PTTClient;
import com.serenegiant.usb.USBMonitor;

import java.util.ArrayList;

import org.json.JSONObject;

public class GeneralSettingAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<SettingData> arrayList;
    private Context context;
    private JSONObject jsonObject;

    private PTTPreferences preferences;
    private PTTRepository repository;
    private PTTClient client;

    private View convertView3;
    private View convertView4;
    private View convertView5;
    private View convertView6;
    private View convertView7;
    private View convertView8;
    private View convertView9;
    private View convertView1;
    private View convertView2;


    private ImageView pttRadioButton;
    private ImageView switchButton;
    private ImageView autoRecordingSwitchButton;
    private ImageView hardwareAccelerationButton;
    private ImageView UseUSBCameraSwitchButton;

    private ImageView locationSwitchButton2;
    private ImageView imgSettingLock;
    private Spinner mSpinner;

    protected USBMonitor mUSBMonitor;


    private UVCCamera uvcCamera;

    public GeneralSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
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
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // default is listed first, but case order does not matter; any position other than 0, 1 or
        // 2 returns the recycled view unchanged.
        switch (position) {
            default:
                return convertView;

            case 0:
            case 1:

                convertView2 = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView titleTxt2 = (TextView) convertView2.findViewById(R.id.share_my_location_txt);
                TextView explainTxt2 = (TextView) convertView2.findViewById(R.id.share_my_location_explain);


                titleTxt2.setText(arrayList.get(position).getTitle());
                explainTxt2.setText(arrayList.get(position).getContent());
                switchButton = (ImageView) convertView2.findViewById(R.id.location_switch_button);


                // Row 0 reflects the use-video-view preference and row 1 the show-menu-buttons
                // preference; titles and texts come from the list entries, but the switch states
                // do not.
                if (position == 0)
                    switchButton.setActivated(preferences.isUseVideoView());
                else
                    switchButton.setActivated(preferences.isShowMenuButtons());

                return convertView2;

            case 2:   // PTT LOCK!!
                convertView5 = inflater.inflate(R.layout.em_custom_setting_ptt_lock, parent, false);
                TextView titleTxt5 = (TextView) convertView5.findViewById(R.id.ptt_lock_txt);
                TextView explainTxt5 = (TextView) convertView5.findViewById(R.id.ptt_lock_explain);

                titleTxt5.setText(arrayList.get(position).getTitle());
                explainTxt5.setText(arrayList.get(position).getContent());

                imgSettingLock = (ImageView) convertView5.findViewById(R.id.img_lock);

                // The lock image is made INVISIBLE rather than GONE when the option lock is off,
                // so the row keeps the image's space either way.
                if (PTTPreferences.getInstance(context).isPTTOptionLock())
                    imgSettingLock.setVisibility(View.VISIBLE);
                else
                    imgSettingLock.setVisibility(View.INVISIBLE);

                // The value is trimmed before the check, so " false " disables the row as well;
                // null or any other text, such as "true" or "False", leads to the enabled branch
                // below.
                if(((GeneralSettingActivity) context).iniRepository.isUseSetupEdit() != null)  {
                    if (((GeneralSettingActivity) context).iniRepository.isUseSetupEdit().trim().equals("false")) {
                        convertView5.setEnabled(false);
                        convertView5.setAlpha(0.5f);
                        return convertView5;
                    }
                }

                convertView5.setEnabled(true);
                convertView5.setAlpha(1f);
                return convertView5;

        }
    }
}
