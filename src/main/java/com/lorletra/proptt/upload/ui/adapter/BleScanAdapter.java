/*
 * Lists BLE scan entries, one row per SettingData, each inflated from the same layout and showing
 * only the entry's title.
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
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;

import java.util.ArrayList;

public class BleScanAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SettingData> arrayList;
    private LayoutInflater inflater;

    private View extraItemView6;
    private PTTRepository repository;
    private ImageView locationSwitchButton;
    private ImageView locationSwitchButton2;
    private View extraItemView2;
    private View extraItemView3;
    private View extraItemView4;
    private View extraItemView5;

    public BleScanAdapter(Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.repository = PTTRepository.getInstance(context);
    }

    @Override
    public int getCount() {
        // One row per entry; no position is treated differently.
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        // Callers get no item object; the title is read from arrayList inside getView.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The recycled view is ignored and a fresh row is inflated on every call, so no view state
        // carries over between rows.
        convertView = inflater.inflate(R.layout.em_custom_setting_ble, parent, false);

        ((TextView) convertView.findViewById(R.id.general_setting_txt)).setText(arrayList.get(position).getTitle());

        return convertView;
    }

}
