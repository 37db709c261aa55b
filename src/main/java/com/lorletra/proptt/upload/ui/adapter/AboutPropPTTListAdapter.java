/*
 * Builds the rows of an about list from a list of SettingData, choosing each row's layout purely
 * by its position: 0, 3, 4 and 5 are title/content text rows, 1 is the version row, and 2 is an
 * empty spacer. The text rows and the spacer are inflated fresh on every getView call, while the
 * version row's view is inflated once and kept in latestVersionView. Tapping the version row opens
 * an OK/cancel dialog only when its update icon is showing, and getUpdateRequest() == 1 is what
 * turns that icon on. The dialog's buttons either ask the last activity held by ActivityManager to
 * upgrade or, for versionErr 1, end every activity. mDialog carries the shown dialog to those
 * button handlers so they can dismiss it.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.RootActivity;
import com.lorletra.proptt.upload.utils.ActivityManager;

import java.util.ArrayList;

public class AboutPropPTTListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<SettingData> arrayList;
    private View firstItemView;
    private View latestVersionView;
    private LayoutInflater inflater;
    private PTTRepository repository;
    private View extraItemView4;
    private View extraItemView5;
    private View emptyItemView;
    private View extraItemView6;
    /**
     * Holds the dialog returned by builder.show(). Only the most recent one is kept, and the
     * button listeners dismiss whatever it points to when they run.
     */
    private Dialog mDialog;

    /**
     * Written when row 1 is bound, so it holds 1. The dialog handlers read it later to look up
     * that row's versionErr instead of capturing the position parameter.
     */
    private int mPosition;


    public AboutPropPTTListAdapter(Context context, ArrayList<SettingData> arrayList, PTTRepository interPhoneRepository) {
        this.arrayList = arrayList;
        this.mContext = context;
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.repository = interPhoneRepository;
    }

    @Override
    public int getCount() {
        // Every entry counts as a row, but getView only lays out positions 0 to 5; any other
        // position returns convertView unchanged.
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; getView reads titles and contents straight from arrayList by
        // position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list order must match these fixed positions, because the layout and colour are
        // picked by index and not by anything in SettingData.
        switch (position) {
            case 0:
            case 3:
            case 4:
            case 5:
                //제목-내용 텍스트 셀 (0번은 기본 색, 나머지는 회색)
                firstItemView = inflater.inflate(R.layout.custom_latest_version_information, parent, false);

                TextView firstPosTitle = (TextView) firstItemView.findViewById(R.id.latest_version_title);
                TextView firstPosContent = (TextView) firstItemView.findViewById(R.id.latest_version_content);
                firstPosTitle.setText(arrayList.get(position).getTitle());
                firstPosContent.setText(arrayList.get(position).getContent());

                int commonColor;
                if (position == 0) {
                    // Context.getColor is only available from API 23; older versions go through
                    // Resources.getColor for the same colour resource.
                    if (Build.VERSION.SDK_INT >= 23) {
                        commonColor = mContext.getColor(R.color.default_color);
                    } else {
                        commonColor = mContext.getResources().getColor(R.color.default_color);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        commonColor = mContext.getColor(R.color.dark_gray_color);
                    } else {
                        commonColor = mContext.getResources().getColor(R.color.dark_gray_color);
                    }
                }

                firstPosTitle.setTextColor(commonColor);
                firstPosContent.setTextColor(commonColor);

                return firstItemView;

            case 1:
                mPosition = position;
                // Inflated only on the first bind and reused afterwards, so every call for
                // position 1 returns the same view object, and a new click listener replaces the
                // previous one each time.
                if (latestVersionView == null) {
                    latestVersionView = inflater.inflate(R.layout.custom_latest_version_information, parent, false);
                }
                final TextView latestVersionTitle = (TextView) latestVersionView.findViewById(R.id.latest_version_title);
                final TextView latestVersionContent = (TextView) latestVersionView.findViewById(R.id.latest_version_content);

                int color;
                if (Build.VERSION.SDK_INT >= 23) {
                    color = mContext.getColor(R.color.default_color);
                } else {
                    color = mContext.getResources().getColor(R.color.default_color);
                }


                // Only the content text is recoloured here; the title keeps the colour set by the
                // layout.
                latestVersionContent.setTextColor(color);


                final ImageView imgUpdate = (ImageView) latestVersionView.findViewById(R.id.img_update);

                latestVersionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /** 업데이트 가능할 때만 다이얼로그 띄운다. **/
                        if (imgUpdate.getVisibility() == View.VISIBLE) {
                            // The dialog reuses the OK/cancel layout. Its title, message and OK
                            // text are overwritten below only when versionErr is not 1; otherwise
                            // the layout's own texts stay.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            // Inflated without a parent because it becomes the dialog's content
                            // through setView.
                            View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

                            /** versionErr 1 은 강제 업데이트 **/
                            if (arrayList.get(mPosition).getVersionErr() != 1) {
                                ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(mContext.getString(R.string.Upgrade));
                                ((TextView) dialogView.findViewById(R.id.dialog_content)).setText(mContext.getString(R.string.UpgradeMessage) + "\n" + mContext.getString(R.string.UpgradeMessage2));
                                ((TextView) dialogView.findViewById(R.id.txt_delete_button)).setText(mContext.getString(R.string.OK));
                            }

                            dialogView.findViewById(R.id.txt_delete_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The last activity in ActivityManager's list is taken as the
                                    // one to upgrade from, and the cast requires it to be a
                                    // RootActivity. With a null or empty list nothing is launched,
                                    // but the dialog still closes.
                                    ArrayList<Activity> activityList = ActivityManager.getInstance().getActivityList();
                                    if (activityList != null && activityList.size() > 0) {
                                        ((RootActivity) activityList.get(activityList.size() - 1)).gotoUpgrade();
                                    }

                                    if (mDialog != null) {
                                        mDialog.dismiss();
                                    }
                                }
                            });

                            dialogView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // For versionErr 1, cancel ends every activity tracked by
                                    // ActivityManager instead of only dismissing the dialog.
                                    if (arrayList.get(mPosition).getVersionErr() == 1) {
                                        ActivityManager.getInstance().finishAllActivity();
                                    } else {
                                        if (mDialog != null) {
                                            mDialog.dismiss();
                                        }
                                    }
                                }
                            });

                            builder.setView(dialogView);
                            // show() both displays the dialog and returns it, and that returned
                            // dialog is what the button handlers dismiss through mDialog.
                            mDialog = builder.show();
                        }
                    }
                });

                latestVersionTitle.setText(arrayList.get(position).getTitle());
                latestVersionContent.setText(arrayList.get(position).getContent());

                // The update icon is only ever made visible here and never hidden, so on the
                // cached view it stays visible once any bind sees updateRequest 1. That visibility
                // is what the click handler checks.
                if (arrayList.get(position).getUpdateRequest() == 1) {
                    imgUpdate.setVisibility(View.VISIBLE);
                }
                return latestVersionView;

            case 2:
                // Spacer row: no SettingData fields are read for position 2.
                emptyItemView = inflater.inflate(R.layout.custom_empty_item, parent, false);
                return emptyItemView;

        }
        // Reached only for positions outside 0 to 5.
        return convertView;
    }
}
