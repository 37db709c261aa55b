/*
 * Feeds a settings list whose rows are picked by position rather than by item type. Row 0 is a
 * switch row bound to the H.265 preference, rows 1 and 5 are section headings, and rows 2 to 4 and
 * 6 to 10 are radio rows lit from each item's on/off flag. Titles and texts come straight from the
 * SettingData list handed to the constructor, while the singletons fetched there supply preference
 * and provisioning state. Each getView call inflates a new row, so the list must keep this order
 * and hold at least eleven items for every layout to appear.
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
import com.lorletra.proptt.upload.media.VideoRecordManager;
import com.lorletra.propttsdk.api.PTTClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoSettingAdapter extends BaseAdapter {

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


    public VideoSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        // The inflater and the singleton lookups are taken once here; getView reuses them for
        // every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       preferences =PTTPreferences.getInstance(context);
       client = PTTClient.getInstance(context);
       repository = PTTRepository.getInstance(context);
       provisionTokenRepository = ProvisionTokenRepository.getInstance(context);
    }

    @Override
    public int getCount() {
        // Row count is the list size, but only positions 0 to 10 map to a layout in getView.
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, so callers cannot fetch a SettingData through the adapter; getView reads
        // arrayList directly by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is not recycled for positions 0 to 10; each call inflates afresh and
        // overwrites the view fields with the latest row built.
        switch (position){
            case 0:
                locationView = inflater.inflate(R.layout.custom_setting_my_location_send, parent, false);
                TextView textTitle = (TextView) locationView.findViewById(R.id.share_my_location_txt);
                TextView textContent =(TextView) locationView.findViewById(R.id.share_my_location_explain);
                textTitle.setText(arrayList.get(position).getTitle());
                textContent.setText(arrayList.get(position).getContent());
                switchButton = (ImageView) locationView.findViewById(R.id.location_switch_button);

                // The H.265 row is usable only when the encoder test passes and the upload
                // connectivity value is neither "4" nor "5"; otherwise it is disabled and drawn at
                // half opacity.
                if(VideoRecordManager.getInstance(context).testH265Encoder()){
                    if(!provisionTokenRepository.getUploadConnectivity().equals("4") && !provisionTokenRepository.getUploadConnectivity().equals("5")) {
                        locationView.setEnabled(true);
                        locationView.setAlpha(1.0f);
                    } else {
                        locationView.setEnabled(false);
                        locationView.setAlpha(0.5f);
                    }
                    switchButton.setActivated(preferences.isUseH265());
                }else{
                    locationView.setEnabled(false);
                    locationView.setAlpha(0.5f);
                    // Without encoder support the stored preference is forced off each time this
                    // row is rendered, so the switch can never show H.265 as on.
                    preferences.setUseH265(false);
                    switchButton.setActivated(preferences.isUseH265());
                }
                return locationView;

            case 1:
            case 5:
                subHeadView = inflater.inflate(R.layout.em_custom_setting_sub_head, parent, false);
                TextView subHeadTextView = (TextView) subHeadView.findViewById(R.id.sub_head_txt);
                subHeadTextView.setText(arrayList.get(position).getTitle());

                return subHeadView;

            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                View pttSettingView = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button, parent, false);
                TextView titleTextView = (TextView) pttSettingView.findViewById(R.id.ptt_setting_title);
                titleTextView.setText(arrayList.get(position).getTitle());
                pttRadioButton = (ImageView) pttSettingView.findViewById(R.id.ptt_setting_radio);

                // Only an on/off value of exactly 1 activates the title and radio; any other value
                // shows the row as off.
                if(arrayList.get(position).getOnOff() == 1){
                    titleTextView.setActivated(true);
                    pttRadioButton.setActivated(true);
                }else{
                    titleTextView.setActivated(false);
                    pttRadioButton.setActivated(false);
                }

                return pttSettingView;

        }

        // Positions above 10 get back whatever convertView was passed in, which ListView may hand
        // over as null.
        return convertView;
    }
}
