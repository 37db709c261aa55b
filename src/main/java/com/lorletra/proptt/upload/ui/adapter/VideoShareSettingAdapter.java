/*
 * Backs a settings list with a single real row: position 0 inflates the switch layout, fills its
 * title and explanation from the first SettingData and shows the stored auto video share
 * preference. Every other position returns the convertView it was given, so although the count
 * follows the list size, only the first item gets its own view. A new row is inflated on each call
 * for position 0 and kept in the view fields.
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
import com.lorletra.proptt.upload.data.ProvisionTokenRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.propttsdk.api.PTTClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoShareSettingAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SettingData> arrayList;
    private LayoutInflater inflater;
    private PTTPreferences preferences;
    private PTTClient client;
    private PTTRepository repository;

    private ProvisionTokenRepository provisionTokenRepository;

    private View subHeadView;
    private View spareView3;
    private View spareView4;
    private View locationView;
    private ImageView pttRadioButton;
    private View spareView5;
    private View spareView6;
    private View spareView7;
    private View spareView8;
    private View spareView9;

    private JSONObject jsonObject;
    private ImageView switchButton;


    public VideoShareSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       preferences =PTTPreferences.getInstance(context);
       client = PTTClient.getInstance(context);
       repository = PTTRepository.getInstance(context);
       provisionTokenRepository = ProvisionTokenRepository.getInstance(context);
    }

    @Override
    public int getCount() {
        // Counts every list entry, including ones that getView builds no row for.
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null; row content is read from arrayList by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        switch (position){
            case 0:
                locationView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView textTitle = (TextView) locationView.findViewById(R.id.share_my_location_txt);
                TextView textContent =(TextView) locationView.findViewById(R.id.share_my_location_explain);
                textTitle.setText(arrayList.get(position).getTitle());
                textContent.setText(arrayList.get(position).getContent());
                switchButton = (ImageView) locationView.findViewById(R.id.location_switch_button);

                // Unlike the H.265 row in VideoSettingAdapter, this switch row is always enabled,
                // with no encoder or connectivity check.
                locationView.setEnabled(true);
                switchButton.setActivated(preferences.isUseAutoVideoShare());
                return locationView;
        }

        // Reached for any position other than 0; the caller's convertView, possibly null, is
        // returned untouched.
        return convertView;
    }
}
