/*
 * Builds the rows of the connection settings list from SettingData by fixed position: sub-headers
 * at 0 and 4, explanation text at 1 and 5, and on/off radio rows at 2, 3 and 6 through 11. Radio
 * rows mirror each entry's on/off value and are disabled when the provisioned upload connectivity
 * value is "5" or "6". Every row is inflated anew, so no state carries over between positions.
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

public class ConnectionSettingAdapter extends BaseAdapter {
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

    private ProvisionTokenRepository provisionTokenRepository;


    private ImageView pttRadioButton;
    private ImageView switchButton;
    private ImageView autoRecordingSwitchButton;
    private ImageView hardwareAccelerationButton;
    private ImageView UseUSBCameraSwitchButton;

    public ConnectionSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        preferences = PTTPreferences.getInstance(context);
        client = PTTClient.getInstance(context);
        repository = PTTRepository.getInstance(context);
        provisionTokenRepository = ProvisionTokenRepository.getInstance(context);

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
    public View getView(int position, View convertView, ViewGroup parent) {
        // The switch depends on position alone, so arrayList must keep its entries in this order;
        // positions above 11 fall to default and hand back the recycled view unchanged.
        switch (position) {
            case 0:
            case 4:
                convertView1 = inflater.inflate(R.layout.em_custom_setting_sub_head, parent, false);
                TextView head = convertView1.findViewById(R.id.sub_head_txt);
                head.setText(arrayList.get(position).getTitle());

                return convertView1;

            case 1:
            case 5:
                convertView2 = inflater.inflate(R.layout.em_custom_push_to_talk_explain, parent, false);
                TextView explain = convertView2.findViewById(R.id.ptt_setting_explain);
                // Explanation rows show the entry's title, not its content, as their text.
                explain.setText(arrayList.get(position).getTitle());

                return convertView2;

            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                convertView5 = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button, parent, false);
                TextView titleTxt = (TextView) convertView5.findViewById(R.id.ptt_setting_title);
                titleTxt.setText(arrayList.get(position).getTitle());

                pttRadioButton = (ImageView) convertView5.findViewById(R.id.ptt_setting_radio);

                // Only an on/off value of exactly 1 activates the title and radio image; other
                // values leave both inactive.
                if (arrayList.get(position).getOnOff() == 1){
                    titleTxt.setActivated(true);
                    pttRadioButton.setActivated(true);
                }else {
                    titleTxt.setActivated(false);
                    pttRadioButton.setActivated(false);
                }

                // Connectivity values "5" and "6" disable the radio rows while keeping their
                // on/off look; because each row is a fresh view, it stays enabled by default for
                // any other value and needs no re-enable call.
                if(provisionTokenRepository.getUploadConnectivity().equals("5") ||
                        provisionTokenRepository.getUploadConnectivity().equals("6")){
                    convertView5.setEnabled(false);
                }

                return convertView5;
            default:
                return convertView;
        }
    }
}
