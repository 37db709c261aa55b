/*
 * Shows a list of languages and places a check mark on the row whose code equals the first string
 * in mLanguage; rows reuse recycled views.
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
import com.lorletra.proptt.upload.data.LanguageData;

import java.util.ArrayList;

public class LanguageChoiceListAdapter extends BaseAdapter {
    Context context;
    ArrayList<LanguageData> arrayList;
    ArrayList<String> mLanguage;

    public LanguageChoiceListAdapter(Context context, ArrayList<LanguageData> arrayList,
                                     ArrayList<String> mLanguage) {
        this.context = context;
        this.arrayList = arrayList;
        this.mLanguage = mLanguage;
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
        // A new cell is inflated only when no recycled view is passed in; the name and check state
        // are then set on every call, so a reused cell shows its new row correctly.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_language, parent, false);
        }
        TextView name = (TextView) ViewHolder.get(convertView, R.id.language_txt);
        ImageView imgCheck = (ImageView) ViewHolder.get(convertView, R.id.language_check);

        name.setText(arrayList.get(position).name);

        // Only index 0 of mLanguage is compared, so that list must hold at least one entry; codes
        // are compared exactly, so "en" and "EN" do not match.
        if (mLanguage.get(0).equals(arrayList.get(position).code))
            imgCheck.setVisibility(View.VISIBLE);
        else
            imgCheck.setVisibility(View.GONE);

        return convertView;
    }
}
