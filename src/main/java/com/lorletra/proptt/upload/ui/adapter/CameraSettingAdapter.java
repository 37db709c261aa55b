/*
 * Builds the rows of the camera settings list from a list of SettingData, choosing a layout by
 * fixed row position rather than by item type: an info row, two sub-headers, a run of on/off radio
 * rows and, at position 13, a USB camera row. The USB row ties three things together: a switch
 * that writes the use-USB-camera preference, a refresh button that fills a spinner from the
 * capturer's device list, and a redraw through notifyDataSetChanged that shows or hides the device
 * area to match the preference. The nested DeviceListAdapter turns each UsbDevice into one spinner
 * line.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.media.UVCCapturer;
import com.lorletra.proptt.upload.ui.CameraSettingActivity;
import com.lorletra.propttsdk.api.PTTClient;
import com.serenegiant.usb.USBMonitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CameraSettingAdapter extends BaseAdapter {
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

    private Spinner mSpinner;

    protected USBMonitor mUSBMonitor;

    private UVCCapturer uvcCapturer;


    /**
     * Singletons for preferences, client, repository and capturer are fetched once here and shared
     * by every row; the context is later cast to CameraSettingActivity in the USB row, so the
     * adapter must be created with that activity.
     */
    public CameraSettingAdapter(Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        preferences = PTTPreferences.getInstance(context);
        client = PTTClient.getInstance(context);
        repository = PTTRepository.getInstance(context);
        uvcCapturer = UVCCapturer.getInstance(context);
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
        // Each call inflates a fresh view and ignores convertView, so activated flags, listeners
        // and visibility set on one row never carry over to another position; the layout depends
        // only on the position, so arrayList must hold its entries in this fixed order.
        switch (position) {
            case 0:
                convertView4 = inflater.inflate(R.layout.em_custom_cell_two_label, parent, false);
                TextView nameTxt = (TextView) convertView4.findViewById(R.id.text_title);
                TextView contentTxt = (TextView) convertView4.findViewById(R.id.text_content);
                nameTxt.setText(arrayList.get(position).getTitle());
                contentTxt.setText(arrayList.get(position).getContent());

                return convertView4;

            case 1:
            case 7:
                convertView1 = inflater.inflate(R.layout.em_custom_setting_sub_head, parent, false);
                TextView head = convertView1.findViewById(R.id.sub_head_txt);
                head.setText(arrayList.get(position).getTitle());

                return convertView1;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                convertView5 = inflater.inflate(R.layout.em_custom_push_to_talk_radio_button, parent, false);
                TextView titleTxt = (TextView) convertView5.findViewById(R.id.ptt_setting_title);
                titleTxt.setText(arrayList.get(position).getTitle());
                pttRadioButton = (ImageView) convertView5.findViewById(R.id.ptt_setting_radio);

                // Only an on/off value of exactly 1 marks the row active; any other value, such as
                // 0 or 2, leaves both the title and the radio image inactive.
                if (arrayList.get(position).getOnOff() == 1) {
                    titleTxt.setActivated(true);
                    pttRadioButton.setActivated(true);
                } else {
                    titleTxt.setActivated(false);
                    pttRadioButton.setActivated(false);
                }

                return convertView5;
            case 13:

                convertView9 = inflater.inflate(R.layout.custom_setting_usb_camera, parent, false);
                TextView titleTxtUSBC = (TextView) convertView9.findViewById(R.id.share_my_location_txt);
                TextView explainTxt = (TextView) convertView9.findViewById(R.id.share_my_location_explain);
                Button btnRefresh = (Button) convertView9.findViewById(R.id.btn_refresh);
                UseUSBCameraSwitchButton = (ImageView) convertView9.findViewById(R.id.location_switch_button);
                View belowLayout = convertView9.findViewById(R.id.below_layout);

                mSpinner = (Spinner) convertView9.findViewById(R.id.spinner1);
                TextView emptyDevice = (TextView) convertView9.findViewById(R.id.empty_device);
                // While the spinner has no adapter or an empty one, the empty-device text is shown
                // in its place.
                mSpinner.setEmptyView(emptyDevice);

                titleTxtUSBC.setText(arrayList.get(position).getTitle());
                explainTxt.setText(arrayList.get(position).getContent());
                // The parent list view is needed to scroll to the last row once the device area is
                // visible or devices are found.
                ListView mChannelListView = ((CameraSettingActivity) context).getListView();

                // Consumes clicks on the row itself
                convertView9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });


                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new adapter is built on every tap so the spinner reflects the device
                        // list as it is at that moment; with no devices the spinner gets an empty
                        // adapter and the empty-device text appears.
                        DeviceListAdapter deviceListAdapter
                                = new DeviceListAdapter(CameraSettingAdapter.this.context, uvcCapturer.getDeviceList());
                        mSpinner.setAdapter(deviceListAdapter);

                        // Only when at least one device is found does the list scroll to its last
                        // row and redraw all rows.
                        if (uvcCapturer.getDeviceList().size() > 0) {
                            mChannelListView.smoothScrollToPosition(CameraSettingAdapter.this.getCount() - 1);
                            CameraSettingAdapter.this.notifyDataSetChanged();
                        }
                    }
                });


                UseUSBCameraSwitchButton.setOnClickListener(new View.OnClickListener() {
                    @Override   // USB Camera Switch Button
                    public void onClick(View view) {
                        // Turning the switch off also clears the capturer's selected device, while
                        // turning it on stores the preference only and picks no device.
                        if (view.isActivated() == true) {
                            view.setActivated(false);
                            preferences.setUseUSBCamera(false);
                            uvcCapturer.setUSBDevice(null);
                        } else {
                            view.setActivated(true);
                            preferences.setUseUSBCamera(true);
                        }
                        // The redraw rebuilds this row, and the device area's visibility is then
                        // taken from the stored preference below.
                        CameraSettingAdapter.this.notifyDataSetChanged();
                    }
                });




                // The switch image and the device area both follow the saved preference rather
                // than the switch's earlier on-screen state, since the row is inflated anew.
                if (preferences.isUseUSBCamera()) {
                    UseUSBCameraSwitchButton.setActivated(true);
                    belowLayout.setVisibility(View.VISIBLE);
                } else {
                    UseUSBCameraSwitchButton.setActivated(false);
                    belowLayout.setVisibility(View.GONE);
                }

                if (belowLayout.getVisibility() == View.VISIBLE) {
                    // When devices are present at draw time the spinner is filled right away;
                    // otherwise it keeps no adapter until Refresh is tapped.
                    if (uvcCapturer.getDeviceList().size() > 0) {
                        DeviceListAdapter adapter = new DeviceListAdapter(context, uvcCapturer.getDeviceList());
                        mSpinner.setAdapter(adapter);
                    }
                    mChannelListView.smoothScrollToPosition(getCount() - 1);
                }



                return convertView9;
        }
        return convertView;
    }


    /**
     * Spinner adapter listing USB devices; a null list is replaced by an empty one, so getCount
     * returns 0 instead of failing.
     */
    public static final class DeviceListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final List<UsbDevice> mList;

        public DeviceListAdapter(final Context context, final List<UsbDevice> devices) {
            mInflater = LayoutInflater.from(context);
            mList = devices != null ? devices : new ArrayList<UsbDevice>();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public UsbDevice getItem(final int position) {
            // Positions outside 0 to size-1 return null instead of throwing.
            if (position < 0 || position >= mList.size())
                return null;
            return mList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // Unlike the outer adapter, this one reuses the recycled view and inflates only when
            // none is passed in.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_device, parent, false);
            }
            // Text is set only when the item layout's root is a CheckedTextView; vendor and
            // product IDs are printed in lower-case hex, so vendor 4660 and product 255 with
            // device name d show as "UVC Camera:(1234:ff:d)".
            if (view instanceof CheckedTextView) {
                final UsbDevice device = getItem(position);
                ((CheckedTextView) view).setText(
                        String.format("UVC Camera:(%x:%x:%s)", device.getVendorId(), device.getProductId(), device.getDeviceName()));
            }
            return view;
        }
    }


}
