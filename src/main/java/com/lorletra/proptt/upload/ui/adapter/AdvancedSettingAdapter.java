/*
 * Shows the advanced-settings list as fixed rows picked by position: 1 and 4 are sub-headers, 5 is
 * an explanation line, 2 and 3 are radio rows driven by SettingData.getOnOff(), 6 and 7 are
 * switches mirroring the network and development logging preferences, and 0 is a kiosk-mode
 * switch. Every row is inflated anew on each call and only displays state; no listeners are
 * attached here. The position-0 row also reads iniRepository from the hosting
 * AdvancedSettingActivity to decide whether the row is usable, so the context passed in must be
 * that activity.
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
import com.lorletra.proptt.upload.ui.AdvancedSettingActivity;
import com.lorletra.propttsdk.api.PTTClient;
import com.serenegiant.usb.USBMonitor;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdvancedSettingAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SettingData> arrayList;
	private LayoutInflater inflater;
	private PTTPreferences preferences;
	private View subHeadView;
	private ImageView switchButton;
	private View settingItemView;
	private View extraItemView3;
	private PTTClient client;
	private Spinner mSpinner;
	private ImageView pttRadioButton;
	private View extraItemView4;
	private View explainItemView;
	private View autoLoginItemView;
	private View extraItemView6;
	private ImageView hardwareAccelerationButton;
	private View extraItemView8;
	private View extraItemView9;
	private ImageView UseUSBCameraSwitchButton;
	private ImageView autoRecordingSwitchButton;
	private JSONObject jsonObject;
	protected USBMonitor mUSBMonitor;
	private PTTRepository repository;
	private UVCCamera uvcCamera;

	/**
	 * Caches the inflater and the preferences, client, repository and camera singletons, all
	 * fetched with the same context.
	 */
	public AdvancedSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
		this.context = context;
		this.arrayList = arrayList;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.preferences = PTTPreferences.getInstance(context);
		this.client = PTTClient.getInstance(context);
		this.repository = PTTRepository.getInstance(context);
		this.uvcCamera = UVCCamera.getInstance(context);
	}

	@Override
	public int getCount() {
		// Positions beyond 7 are not matched in getView and return convertView as passed.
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

		// Rows are chosen by index, so the caller's list must put each setting at the position its
		// case expects.
		switch (position) {

			case 1:
			case 4:
				subHeadView = inflater.inflate(R.layout.custom_setting_sub_head, parent, false);
				((TextView) subHeadView.findViewById(R.id.sub_head_txt)).setText(arrayList.get(position).getTitle());
				return subHeadView;
			case 6:
			case 7:
				autoLoginItemView = inflater.inflate(R.layout.custom_my_account_auto_login, parent, false);
				((TextView) autoLoginItemView.findViewById(R.id.auto_login_txt)).setText(arrayList.get(position).getTitle());
				switchButton = (ImageView) autoLoginItemView.findViewById(R.id.auto_login_switch_button);
				if (position == 6) {
					// The switch state is read from PTTPreferences on each bind, so it follows the
					// stored value rather than anything in SettingData.
					switchButton.setActivated(PTTPreferences.getInstance(context).isNetworkLogging());
				} else if (position == 7) {
					switchButton.setActivated(PTTPreferences.getInstance(context).isDevelopmentLogging());
				}
				return autoLoginItemView;
			case 5:
				explainItemView = inflater.inflate(R.layout.custom_push_to_talk_explain, parent, false);
				((TextView) explainItemView.findViewById(R.id.ptt_setting_explain)).setText(arrayList.get(position).getTitle());
				return explainItemView;
			case 2:
			case 3:
				settingItemView = inflater.inflate(R.layout.custom_push_to_talk_radio_button2, parent, false);
				TextView pttSettingTitle = (TextView) settingItemView.findViewById(R.id.ptt_setting_title2);
				TextView pttSettingSubExplain = (TextView) settingItemView.findViewById(R.id.ptt_sub_explain2);

				pttSettingTitle.setText(arrayList.get(position).getTitle());
				pttSettingSubExplain.setText(arrayList.get(position).getContent());

				pttRadioButton = (ImageView) settingItemView.findViewById(R.id.ptt_setting_radio2);

				// Only the value 1 counts as on; any other value clears the activated state of
				// both the title and the radio image.
				if (arrayList.get(position).getOnOff() == 1) {
					pttSettingTitle.setActivated(true);
					pttRadioButton.setActivated(true);
				} else {
					pttSettingTitle.setActivated(false);
					pttRadioButton.setActivated(false);
				}

				return settingItemView;

			case 0:
				settingItemView = inflater.inflate(R.layout.em_custom_setting_my_location_send, parent, false);

				((TextView) settingItemView.findViewById(R.id.share_my_location_txt)).setText(arrayList.get(position).getTitle());
				((TextView) settingItemView.findViewById(R.id.share_my_location_explain)).setText(arrayList.get(position).getContent());

				// The switch image reflects the kiosk preference, independently of whether the row
				// is enabled below.
				switchButton = (ImageView) settingItemView.findViewById(R.id.location_switch_button);
				if (PTTPreferences.getInstance(context).isKioskMode())
					switchButton.setActivated(true);
				else
					switchButton.setActivated(false);

				// Here isKioskMode() yields a String. A null value, or blank text such as "  "
				// that trims to "", leaves the row enabled at full opacity. Any other non-null
				// text, such as "1", disables the row and draws it at half opacity.
				if (((AdvancedSettingActivity) context).iniRepository.isKioskMode() != null && ((AdvancedSettingActivity) context).iniRepository.isKioskMode().trim().equals("")) {
					settingItemView.setEnabled(true);
					settingItemView.setAlpha(1.0f);
				} else if (((AdvancedSettingActivity) context).iniRepository.isKioskMode() != null) {
					settingItemView.setEnabled(false);
					settingItemView.setAlpha(0.5f);
				} else {
					settingItemView.setEnabled(true);
					settingItemView.setAlpha(1.0f);
				}

				return settingItemView;
		}
		return convertView;
	}
}
