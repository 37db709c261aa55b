/*
 * Builds the rows of a settings list for push-to-talk and SOS buttons, choosing each row's layout
 * and behaviour by its fixed position rather than by the kind of data item. Each getView call
 * inflates a fresh row, fills its text from the SettingData at that position, and sets switch or
 * radio state from the item's on/off flag or from values read through PTTPreferences. Rows tied to
 * a PTT key code, an SOS key code or an earphone mode read those strings from the hosting
 * PTTButtonSettingActivity's iniRepository, and a non-blank value dims and disables them. Two
 * detection rows write one shared preference when tapped and call notifyDataSetChanged, so the
 * list redraws its rows from the new value.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.PTTButtonSettingActivity;
import com.lorletra.propttsdk.api.PTTClient;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The context passed in must be a PTTButtonSettingActivity, because several rows cast it to reach
 * iniRepository; any other context makes those rows throw ClassCastException. Rows 7 and 19 read
 * items 6 and 18 directly, so the list must hold at least 19 items once those rows are shown.
 */
public class PTTButtonSettingAdapter extends BaseAdapter {
    /**
     * Backing items, read by index; their order fixes what each position means, and getCount
     * reports this list's size.
     */
    private ArrayList<SettingData> arrayList;
    private Context context;
    /**
     * Overwritten by the radio-style branches, so it refers only to the radio image of the most
     * recently built row of that kind.
     */
    private ImageView pttRadioButton;
    private ImageView autoRecordingSwitchButton;
    private ImageView hardwareAccelerationButton;
    /**
     * getView assigns each freshly inflated row to one of these fields, so a field refers only to
     * the last row built by that branch and carries no state between calls.
     */
    private View convertView1;
    private View convertView2;
    private View convertView3;
    private View convertView4;
    private View convertView5;
    private View convertView6;
    private View convertView7;
    private View convertView8;
    private View convertView9;

    private JSONObject jsonObject;
    private Spinner mSpinner;
    private ImageView UseUSBCameraSwitchButton;
    private LayoutInflater inflater;
    /**
     * Source of most switch states and target of the detection-type writes; fetched once in the
     * constructor and reused by every row.
     */
    private PTTPreferences preferences;
    private PTTClient client;
    private PTTRepository repository;

    /**
     * Looks up the inflater and the shared instances once, so getView does not repeat the lookups
     * for each row.
     */
    public PTTButtonSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
        this.context=context;
        this.arrayList=arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.preferences = PTTPreferences.getInstance(context);
        this.client = PTTClient.getInstance(context);
        this.repository = PTTRepository.getInstance(context);
    }
    @Override
    public int getCount() {
        // The list asks for positions 0 to size minus 1; any of those with no matching case in
        // getView gets back the incoming convertView.
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows take their SettingData straight from arrayList by position, so no item object is
        // exposed here.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        switch (position){

            // Header positions only show the item's title and carry no switch.
            case 0: case 2: case 10: case 16: case 21: { // 설정 부제목
                convertView1 = inflater.inflate(R.layout.em_custom_setting_sub_head, parent, false);
                TextView title = convertView1.findViewById(R.id.sub_head_txt);
                title.setText(arrayList.get(position).getTitle());
                return convertView1;
            }
            // Switch rows whose activated state comes from a stored preference rather than the
            // item's on/off flag; the inner switch picks which preference each position reads.
            case 1: case 8: case 9: case 14:{
                String title = arrayList.get(position).getTitle();
                String explain = arrayList.get(position).getContent();
                convertView2 = inflater.inflate(R.layout.em_custom_setting_my_location_send, parent, false);
                TextView main_title = convertView2.findViewById(R.id.share_my_location_txt);
                TextView sub_txt = convertView2.findViewById(R.id.share_my_location_explain);
                ImageView on_off = convertView2.findViewById(R.id.location_switch_button);

                main_title.setText(title);
                sub_txt.setText(explain);
                switch (position){
                    case 1: {
                        boolean isNoti = preferences.isNotificationPTT();
                        on_off.setActivated(isNoti);
                    }
                    break;
                    case 8:{
                        // Row 8 can be used only while the external PTT button is one of the two
                        // volume keys.
                        PTTPreferences.ExternalButtonType externalButtonType = preferences.getExternalButtonType();
                        if(externalButtonType == PTTPreferences.ExternalButtonType.VOLUME_DOWN || externalButtonType == PTTPreferences.ExternalButtonType.VOLUME_UP) {
                            convertView2.setEnabled(true);
                            main_title.setAlpha(1.0f);
                            on_off.setAlpha(1.0f);
                        } else {
                            convertView2.setEnabled(false);
                            main_title.setAlpha(0.5f);
                            on_off.setAlpha(0.5f);

                            // Drawing this row writes a preference: with any other button type the
                            // value is forced to false, so the read just below yields false and
                            // the switch shows off. Example: type CUSTOM dims the row, stores
                            // false, and the switch stays off even if it was on before.
                            preferences.setUseLastPTTPlayButtonWhenMediaPlayingForCustomButton(false);
                        }

                        boolean isUseForWhenMediaPlaying = preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton();
                        on_off.setActivated(isUseForWhenMediaPlaying);
                    }
                    break;
                    case 9: {
                        // Row 9 has no enablement rule, so it stays usable whatever the button
                        // type.
                        boolean isUseForWhenScreenOff = preferences.isUseLastPTTPlayButtonWhenScreenOffForCustomButton();
                        on_off.setActivated(isUseForWhenScreenOff);
                    }
                    break;
                    case 14: {
                        // Row 14's stored value also decides whether row 15 is enabled.
                        boolean isUseEarphoneWhenScreenOff = preferences.isUseEarphoneWhenScreenOff();
                        on_off.setActivated(isUseEarphoneWhenScreenOff);
                    }
                    break;
                }


                return convertView2;
            }
            // Row 15 uses the same layout as the switch rows but is enabled only while the row-14
            // preference, earphone use with the screen off, is on.
            case 15: {
                String title = arrayList.get(position).getTitle();
                String explain = arrayList.get(position).getContent();
                convertView2 = inflater.inflate(R.layout.em_custom_setting_my_location_send, parent, false);
                TextView main_title = convertView2.findViewById(R.id.share_my_location_txt);
                TextView sub_txt = convertView2.findViewById(R.id.share_my_location_explain);
                ImageView on_off = convertView2.findViewById(R.id.location_switch_button);

                main_title.setText(title);
                sub_txt.setText(explain);

                // The switch keeps showing its stored value even while the row is disabled; unlike
                // row 8, nothing is reset here.
                boolean forceObtainMediaButton = preferences.isUseForceObtainMediaButton();
                on_off.setActivated(forceObtainMediaButton);

                if(preferences.isUseEarphoneWhenScreenOff()) {
                    convertView2.setEnabled(true);
                    main_title.setAlpha(1.0f);
                    sub_txt.setAlpha(1.0f);
                    on_off.setAlpha(1.0f);
                } else {
                    convertView2.setEnabled(false);
                    main_title.setAlpha(0.5f);
                    sub_txt.setAlpha(0.5f);
                    on_off.setAlpha(0.5f);
                }

                return convertView2;
            }
            // Radio rows whose selected state is the item's own on/off flag: 1 means selected, and
            // any other value means not selected.
            case 4:case 5: {
                convertView3 = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button , parent , false);
                TextView ptt_title = convertView3.findViewById(R.id.ptt_setting_title);
                ptt_title.setText(arrayList.get(position).getTitle());
                pttRadioButton=convertView3.findViewById(R.id.ptt_setting_radio);
                if(arrayList.get(position).getOnOff()==1){
                    ptt_title.setActivated(true);
                    pttRadioButton.setActivated(true);
                }else{
                    ptt_title.setActivated(false);
                    pttRadioButton.setActivated(false);
                }


                // Both positions read the PTT key code. A null value leaves the row enabled at
                // full opacity, and so does a blank or whitespace-only string. Any other string
                // disables the row and sets it to half opacity. Example: " " trims to empty and
                // leaves the row usable, while a value such as "24" disables it.
                if(position == 4 || position == 5) {
                    if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode() != null) {
                        if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode() == null) {
                            convertView3.setEnabled(false);
                            convertView3.setAlpha(0.5f);
                        } else {
                            if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode().trim().equals("")) {
                                convertView3.setEnabled(true);
                                convertView3.setAlpha(1.0f);
                            } else {
                                convertView3.setEnabled(false);
                                convertView3.setAlpha(0.5f);
                            }
                        }
                    } else {
                        convertView3.setEnabled(true);
                        convertView3.setAlpha(1.0f);
                    }
                }

                return convertView3;
            }
            // Radio rows with an explanation line; row 3 is gated by the PTT key code and row 17
            // by the SOS key code, using the same null, blank and non-blank rule as rows 4 and 5.
            case 3:case 17:{
                convertView4 = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button2 , parent , false);

                TextView ptt_title2 = convertView4.findViewById(R.id.ptt_setting_title2);
                TextView ptt_subexplain2 = convertView4.findViewById(R.id.ptt_sub_explain2);
                ptt_title2.setText(arrayList.get(position).getTitle());
                ptt_subexplain2.setText(arrayList.get(position).getContent());

                pttRadioButton=convertView4.findViewById(R.id.ptt_setting_radio2);

                if(arrayList.get(position).getOnOff()==1){
                    ptt_title2.setActivated(true);
                    pttRadioButton.setActivated(true);
                }else{
                    ptt_title2.setActivated(false);
                    pttRadioButton.setActivated(false);
                }

                if(position == 3) {
                    if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode() != null) {
                        if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode() == null) {
                            convertView4.setEnabled(false);
                            convertView4.setAlpha(0.5f);
                        } else {
                            if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode().trim().equals("")) {
                                convertView4.setEnabled(true);
                                convertView4.setAlpha(1.0f);
                            } else {
                                convertView4.setEnabled(false);
                                convertView4.setAlpha(0.5f);
                            }
                        }
                    } else {
                        convertView4.setEnabled(true);
                        convertView4.setAlpha(1.0f);
                    }
                }

                if(position == 17) {
                    // Same rule as row 3, applied to the SOS key code.
                    if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode() != null) {
                        if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode() == null) {
                            convertView4.setEnabled(false);
                            convertView4.setAlpha(0.5f);
                        } else {
                            if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode().trim().equals("")) {
                                convertView4.setEnabled(true);
                                convertView4.setAlpha(1.0f);
                            } else {
                                convertView4.setEnabled(false);
                                convertView4.setAlpha(0.5f);
                            }
                        }
                    } else {
                        convertView4.setEnabled(true);
                        convertView4.setAlpha(1.0f);
                    }
                }

                return convertView4;
            }

            // Same layout and flag handling as rows 4 and 5, with row 6 following the PTT key code
            // and row 18 the SOS key code. The flags of these two items also decide whether rows 7
            // and 19 show a captured key.
            case 6:case 18:{
                convertView3 = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button , parent , false);
                TextView ptt_title = convertView3.findViewById(R.id.ptt_setting_title);
                ptt_title.setText(arrayList.get(position).getTitle());
                pttRadioButton=convertView3.findViewById(R.id.ptt_setting_radio);
                if(arrayList.get(position).getOnOff()==1){
                    ptt_title.setActivated(true);
                    pttRadioButton.setActivated(true);
                }else{
                    ptt_title.setActivated(false);
                    pttRadioButton.setActivated(false);
                }

                if(position == 6) {
                    if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode() != null) {
                        if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode() == null) {
                            convertView3.setEnabled(false);
                            convertView3.setAlpha(0.5f);
                        } else {
                            if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode().trim().equals("")) {
                                convertView3.setEnabled(true);
                                convertView3.setAlpha(1.0f);
                            } else {
                                convertView3.setEnabled(false);
                                convertView3.setAlpha(0.5f);
                            }
                        }
                    } else {
                        convertView3.setEnabled(true);
                        convertView3.setAlpha(1.0f);
                    }
                }

                if(position == 18) {
                    if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode() != null) {
                        if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode() == null) {
                            convertView3.setEnabled(false);
                            convertView3.setAlpha(0.5f);
                        } else {
                            if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode().trim().equals("")) {
                                convertView3.setEnabled(true);
                                convertView3.setAlpha(1.0f);
                            } else {
                                convertView3.setEnabled(false);
                                convertView3.setAlpha(0.5f);
                            }
                        }
                    } else {
                        convertView3.setEnabled(true);
                        convertView3.setAlpha(1.0f);
                    }
                }

                return convertView3;
            }
            case 7: {
                // Row 7 becomes a real control only when the external button type is CUSTOM; any
                // other type gets an empty cell, so the position stays filled and later positions
                // keep their meaning.
                if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.CUSTOM) {
                    convertView5 = inflater.inflate(R.layout.em_custom_channel_setting_press_button , parent , false);

                    LinearLayout layout = convertView5.findViewById(R.id.button_detect_layout);
                    TextView autoLogin_txt = convertView5.findViewById(R.id.auto_login_txt);
                    TextView sub_explain3 = convertView5.findViewById(R.id.ptt_sub_explain3);
                    TextView selectedKey = convertView5.findViewById(R.id.ptt_selected_key);
                    ImageView autoLogin = convertView5.findViewById(R.id.auto_login_switch_button);

                    autoLogin_txt.setText(arrayList.get(position).getTitle());
                    sub_explain3.setText(arrayList.get(position).getContent());

                    // Detection type 0 marks PTT-button detection as active. Row 19 reads the same
                    // preference and uses 1, so at most one of the two rows shows active at a
                    // time.
                    if (PTTPreferences.getInstance(context).getCustomPTTButtonDetectionType() == 0) {
                        autoLogin.setActivated(true);
                    } else {
                        autoLogin.setActivated(false);
                    }

                    // The captured key is shown only while item 6 is selected. The stored marker
                    // "-1" and a deselected item 6 both show an empty label, and a null key leaves
                    // the layout's default text.
                    if(arrayList.get(6).getOnOff()==1){
                        String key = arrayList.get(position).getSelectedKey();
                        if(key!=null) {
                            if (key.equals("-1")) {
                                selectedKey.setText("");
                            } else {
                                selectedKey.setText(key);
                            }
                        }
                    } else {
                        selectedKey.setText("");
                    }

                    // 키코드가 지정되어 있으면 비활성화된 채로 반환
                    if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode() != null) {
                        if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode() == null) {
                            convertView5.setEnabled(false);
                            convertView5.setAlpha(0.5f);
                            return convertView5;
                        } else {
                            if (((PTTButtonSettingActivity) context).iniRepository.getPTTKeycode().trim().equals("")) {
                                convertView5.setEnabled(true);
                                convertView5.setAlpha(1.0f);
                            } else {
                                convertView5.setEnabled(false);
                                convertView5.setAlpha(0.5f);
                                return convertView5;
                            }
                        }
                    } else {
                        convertView5.setEnabled(true);
                        convertView5.setAlpha(1.0f);
                    }

                    // The listener is attached only on the paths that did not return early, so a
                    // row disabled by a non-blank PTT key code does not respond to taps.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap toggles between 0 and -1, and -1 leaves neither detection row
                            // active. Example: a stored 1 (SOS row active) is not 0, so a tap
                            // stores 0, turning this row on and row 19 off.
                            int currentDetectType = PTTPreferences.getInstance(context).getCustomPTTButtonDetectionType();
                            if (currentDetectType == 0) {
                                preferences.setCustomPTTButtonDetectionType(-1);
                            } else {
                                preferences.setCustomPTTButtonDetectionType(0);
                            }

                            // Redraws the list so both detection rows pick up the new value;
                            // getView reads the preference again and caches nothing.
                            notifyDataSetChanged();
                        }
                    });

                    // Reached only when the key code is null or blank, so this matches the state
                    // already set above.
                    convertView5.setEnabled(true);
                    convertView5.setAlpha(1.0f);

                    return convertView5;
                } else {
                    convertView5 = inflater.inflate(R.layout.em_custom_empty_cell , parent , false);
                    return convertView5;
                }
            }

            // Switch row for the SOS long-key preference; it has no gating and no listener here.
            case 20:{
                convertView6 = inflater.inflate(R.layout.em_custom_my_account_auto_login , parent , false);
                TextView autoLogin_txt = convertView6.findViewById(R.id.auto_login_txt);
                autoLogin_txt.setText(arrayList.get(position).getTitle());
                ImageView autoLogin = convertView6.findViewById(R.id.auto_login_switch_button);

                if(PTTPreferences.getInstance(context).isUseSOSLongKey()){
                    autoLogin.setActivated(true);
                }else{
                    autoLogin.setActivated(false);
                }
                return convertView6;
            }

            // The three earphone rows act as one radio group: a single EarphoneButtonType value
            // activates at most one of them. Example: DEFAULT_EARPHONE_PUSH_AND_HOLD activates row
            // 12 and leaves rows 11 and 13 off.
            case 11: case 12: case 13:{
                convertView7 = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button2 , parent , false);

                TextView ptt_title2 = convertView7.findViewById(R.id.ptt_setting_title2);
                TextView ptt_subexplain2 = convertView7.findViewById(R.id.ptt_sub_explain2);
                ptt_title2.setText(arrayList.get(position).getTitle());
                ptt_subexplain2.setText(arrayList.get(position).getContent());

                pttRadioButton=convertView7.findViewById(R.id.ptt_setting_radio2);

                PTTPreferences.EarphoneButtonType earphoneButtonType = preferences.getEarphoneButtonValue();

                switch (position){
                    case 11: {
                        boolean onOff = (earphoneButtonType == PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_TOGGLE);
                        ptt_title2.setActivated(onOff);
                        pttRadioButton.setActivated(onOff);
                    }
                    break;
                    case 12: {
                        boolean onOff = (earphoneButtonType == PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_PUSH_AND_HOLD);
                        ptt_title2.setActivated(onOff);
                        pttRadioButton.setActivated(onOff);
                    }
                    break;
                    case 13: {
                        boolean onOff = (earphoneButtonType == PTTPreferences.EarphoneButtonType.SPECIFIC_EARPHONE);
                        ptt_title2.setActivated(onOff);
                        pttRadioButton.setActivated(onOff);
                    }
                    break;
                }

                // All three rows follow the earphone mode string from iniRepository, using the
                // same null, blank and non-blank rule as the key codes.
                if (((PTTButtonSettingActivity) context).iniRepository.getEarphoneMode() != null) {
                    if (((PTTButtonSettingActivity) context).iniRepository.getEarphoneMode() == null) {
                        convertView7.setEnabled(false);
                        convertView7.setAlpha(0.5f);
                    } else {
                        if (((PTTButtonSettingActivity) context).iniRepository.getEarphoneMode().trim().equals("")) {
                            convertView7.setEnabled(true);
                            convertView7.setAlpha(1.0f);
                        } else {
                            convertView7.setEnabled(false);
                            convertView7.setAlpha(0.5f);
                        }
                    }
                } else {
                    convertView7.setEnabled(true);
                    convertView7.setAlpha(1.0f);
                }

                return convertView7;
            }
            case 19: {
                // Counterpart of row 7 for the SOS button: shown only when the SOS external button
                // type is CUSTOM. It reads item 18 instead of 6, the SOS key code instead of the
                // PTT key code, and treats detection value 1 as active.
                if (preferences.getSOSExternalButtonType() == PTTPreferences.SOSExternalButtonType.CUSTOM) {
                    convertView5 = inflater.inflate(R.layout.em_custom_channel_setting_press_button , parent , false);

                    LinearLayout layout = convertView5.findViewById(R.id.button_detect_layout);
                    TextView autoLogin_txt = convertView5.findViewById(R.id.auto_login_txt);
                    TextView sub_explain3 = convertView5.findViewById(R.id.ptt_sub_explain3);
                    TextView selectedKey = convertView5.findViewById(R.id.ptt_selected_key);
                    ImageView autoLogin = convertView5.findViewById(R.id.auto_login_switch_button);

                    autoLogin_txt.setText(arrayList.get(position).getTitle());
                    sub_explain3.setText(arrayList.get(position).getContent());

                    if (PTTPreferences.getInstance(context).getCustomPTTButtonDetectionType() == 1) {
                        autoLogin.setActivated(true);
                    } else {
                        autoLogin.setActivated(false);
                    }

                    // Item 18's flag decides whether the captured SOS key is shown, with the same
                    // "-1" and null handling as row 7.
                    if(arrayList.get(18).getOnOff()==1){
                        String key = arrayList.get(position).getSelectedKey();
                        if(key!=null) {
                            if (key.equals("-1")) {
                                selectedKey.setText("");
                            } else {
                                selectedKey.setText(key);
                            }
                        }
                    } else {
                        selectedKey.setText("");
                    }

                    // 키코드가 지정되어 있으면 비활성화된 채로 반환
                    if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode() != null) {
                        if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode() == null) {
                            convertView5.setEnabled(false);
                            convertView5.setAlpha(0.5f);
                            return convertView5;
                        } else {
                            if (((PTTButtonSettingActivity) context).iniRepository.getSOSKeycode().trim().equals("")) {
                                convertView5.setEnabled(true);
                                convertView5.setAlpha(1.0f);
                            } else {
                                convertView5.setEnabled(false);
                                convertView5.setAlpha(0.5f);
                                return convertView5;
                            }
                        }
                    } else {
                        convertView5.setEnabled(true);
                        convertView5.setAlpha(1.0f);
                    }

                    // As in row 7, only a row that was not disabled by a non-blank SOS key code
                    // gets this listener.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap toggles between 1 and -1. Example: from 0 (PTT row active) a
                            // tap stores 1, which turns the PTT row off on the next redraw.
                            int currentDetectType = PTTPreferences.getInstance(context).getCustomPTTButtonDetectionType();
                            if (currentDetectType == 1) {
                                preferences.setCustomPTTButtonDetectionType(-1);
                            } else {
                                preferences.setCustomPTTButtonDetectionType(1);
                            }

                            notifyDataSetChanged();
                        }
                    });

                    convertView5.setEnabled(true);
                    convertView5.setAlpha(1.0f);

                    return convertView5;
                } else {
                    convertView5 = inflater.inflate(R.layout.em_custom_empty_cell , parent , false);
                    return convertView5;
                }
            }
            case 22: // USB 장치 상태
                // Declared without braces, so explain and option stay in scope for the cases
                // written after this one, which is why later cases name their text view explain2.
                convertView8 = inflater.inflate(R.layout.em_custom_other_setting_explain, parent, false);
                TextView explain = convertView8.findViewById(R.id.other_setting_explain);
                TextView option = convertView8.findViewById(R.id.other_setting_option);

                explain.setText(arrayList.get(position).getTitle());
                // Status 0 shows the item's own content text; any other status replaces it with
                // the Connected string resource.
                if (ProPTTClient.getInstance(context).getUSBDeviceStatus() == 0) {
                    option.setText(arrayList.get(position).getContent());
                } else {
                    option.setText(context.getResources().getString(R.string.Connected));
                }

                return convertView8;
            // Radio row driven by the item's flag; it also stores its radio image in the shared
            // pttRadioButton field.
            case 24: {
                convertView8 = inflater.inflate(R.layout.em_custom_setting_usb_serial, parent, false);
                TextView title = convertView8.findViewById(R.id.share_my_location_txt);
                TextView explain2 = convertView8.findViewById(R.id.share_my_location_explain);
                pttRadioButton = convertView8.findViewById(R.id.ptt_setting_radio);

                title.setText(arrayList.get(position).getTitle());
                explain2.setText(arrayList.get(position).getContent());
                if (arrayList.get(position).getOnOff() == 1) {
                    title.setActivated(true);
                    pttRadioButton.setActivated(true);
                } else {
                    title.setActivated(false);
                    pttRadioButton.setActivated(false);
                }

                return convertView8;
            }
            case 23:{
                // Same layout and flag rule as row 24, but the radio image stays local instead of
                // going into pttRadioButton.
                convertView8 = inflater.inflate(R.layout.em_custom_setting_usb_serial, parent, false);
                TextView title = convertView8.findViewById(R.id.share_my_location_txt);
                TextView explain2 = convertView8.findViewById(R.id.share_my_location_explain);
                ImageView on_off = convertView8.findViewById(R.id.ptt_setting_radio);

                title.setText(arrayList.get(position).getTitle());
                explain2.setText(arrayList.get(position).getContent());
                if (arrayList.get(position).getOnOff() == 1) {
                    title.setActivated(true);
                    on_off.setActivated(true);
                } else {
                    title.setActivated(false);
                    on_off.setActivated(false);
                }

                return convertView8;
            }
        }
        // Positions not listed above return the incoming recycled view unchanged.
        return convertView;
    }
}
