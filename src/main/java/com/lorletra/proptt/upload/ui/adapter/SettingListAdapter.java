/*
 * Builds the top-level settings menu by position from three kinds of row: entry rows showing a
 * title and a value, lockable entry rows, and sub-headings. Positions outside the switch return
 * the view the list supplied. Most rows get a click listener that starts the matching settings
 * activity from the adapter's context. A lockable row is disabled, dimmed and marked with a lock
 * icon when the provisioned setting lock is set to something other than "0" and the PTTPreferences
 * option lock is on. The list's order must match the positions the switch expects.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.ProvisionTokenRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.ui.AboutProPTTActivity;
import com.lorletra.proptt.upload.ui.AccountActivity;
import com.lorletra.proptt.upload.ui.AdvancedSettingActivity;
import com.lorletra.proptt.upload.ui.BluetoothSettingActivity;
import com.lorletra.proptt.upload.ui.CameraSettingActivity;
import com.lorletra.proptt.upload.ui.ConnectionSettingActivity;
import com.lorletra.proptt.upload.ui.GeneralSettingActivity;
import com.lorletra.proptt.upload.ui.OtherSettingActivity;
import com.lorletra.proptt.upload.ui.PTTButtonSettingActivity;
import com.lorletra.proptt.upload.ui.VideoSettingActivity;
import com.lorletra.proptt.upload.ui.VideoShareSettingActivity;

import java.util.ArrayList;

public class SettingListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SettingData> arrayList;
    private LayoutInflater inflater;
    private View profileView, itemView1, itemView2, itemView4, subHeadView;
    private ImageView locationSwitchButton;
    private View.OnClickListener locationSettingListener;
    private AlertDialog.Builder dialogBuilder;
    private Dialog mDialog;

    private PTTRepository mRepository;

    /**
     * Keeps the list by reference and fetches the repository singleton once, while rows are
     * inflated on every getView call.
     */
    public SettingListAdapter (Context context, ArrayList<SettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRepository = PTTRepository.getInstance(context);
    }

    @Override
    public int getCount() {
        // Row count follows the list size, so position-specific rows beyond the end of a shorter
        // list are never built.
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
    public View getView(int i, View convertView, ViewGroup parent) {
        // Each handled position inflates a new row and attaches a new listener on every call
        // rather than reusing the passed-in view.
        switch (i) {
            case 0:
            case 1:
            case 11:
            //  앱 버전
            case 13:
                // Positions 0, 1, 11 and 13 share the profile layout, showing the item's title
                // with its content as secondary text.
                profileView = inflater.inflate(R.layout.custom_setting_my_profile, parent, false);
                TextView myProfile = profileView.findViewById(R.id.my_profile_txt);
                TextView selectLanguage = profileView.findViewById(R.id.selected_language);

                myProfile.setText(arrayList.get(i).getTitle());
                selectLanguage.setText(arrayList.get(i).getContent());

                if (i == 0) {
                    // Each listener starts its screen with an explicit intent from the adapter's
                    // context.
                    profileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, AccountActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else if (i == 1) {
                    profileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, GeneralSettingActivity.class);
                            context.startActivity(intent);

                        }
                    });
                } else if (i == 11) {
                    profileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, OtherSettingActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else if (i == 13) {
                    // Only an update-request value of exactly 1 shows the new-notice badge. Any
                    // other value hides it with INVISIBLE, which keeps its space so the row's
                    // layout does not shift.
                    if (arrayList.get(i).getUpdateRequest() == 1) {
                        profileView.findViewById(R.id.img_new_notice).setVisibility(View.VISIBLE);
                    } else {
                        profileView.findViewById(R.id.img_new_notice).setVisibility(View.INVISIBLE);
                    }

                    profileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, AboutProPTTActivity.class);
                            context.startActivity(intent);
                        }
                    });
                }
                return profileView;
            //  Pro PTT Bluetooth 설정
            case 2:
            //  PTT 버튼 설정
            case 4:
            //  영상 공유 설정
            case 5:
            //  커넥션 설정
            case 7:
            //  카메라 설정
            case 8:
            //  영상 설정
            case 9:
            //  고급 설정
            case 10:
                // These positions share a layout with a lock icon; the lock state is decided
                // below, before the click listener is set.
                itemView1 = inflater.inflate(R.layout.custom_setting_setup_lock, parent, false);
                TextView txtView = itemView1.findViewById(R.id.my_profile_txt);
                ImageView lockIcon = itemView1.findViewById(R.id.img_setup_lock);
                txtView.setText(arrayList.get(i).getTitle());

                // Traced lock rule: a null setting lock or "0" leaves the row enabled at alpha 1.0
                // with the icon hidden. Any other value, such as "1", defers to isPTTOptionLock:
                // true disables the row, dims it to 0.5 and shows the icon, while false leaves it
                // enabled.
                if (ProvisionTokenRepository.getInstance(context).getSettingLock() != null) {
                    if (ProvisionTokenRepository.getInstance(context).getSettingLock() != null && ProvisionTokenRepository.getInstance(context).getSettingLock().equals("0")) {
                        itemView1.setEnabled(true);
                        itemView1.setAlpha(1.0F);
                        lockIcon.setVisibility(View.INVISIBLE);
                    } else {
                        if (PTTPreferences.getInstance(context).isPTTOptionLock()) {
                            // A disabled view consumes touches without running its click listener,
                            // so the listener set below has no effect while the row is locked.
                            itemView1.setEnabled(false);
                            itemView1.setAlpha(0.5F);
                            lockIcon.setVisibility(View.VISIBLE);
                        } else {
                            itemView1.setEnabled(true);
                            itemView1.setAlpha(1.0F);
                            lockIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    itemView1.setEnabled(true);
                    itemView1.setAlpha(1.0F);
                    lockIcon.setVisibility(View.INVISIBLE);
                }

                if (i == 2) {
                    // Each lockable position opens its own settings screen: 2 Bluetooth, 4 PTT
                    // button, 5 video share, 7 connection, 8 camera, 9 video and 10 advanced.
                    itemView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, BluetoothSettingActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else if (i == 4) {
                    itemView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, PTTButtonSettingActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else if (i == 5) {
                    itemView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, VideoShareSettingActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else if (i == 7) {
                    itemView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ConnectionSettingActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else if (i == 8) {
                    itemView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, CameraSettingActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else if (i == 9) {
                    itemView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, VideoSettingActivity.class);
                            context.startActivity(intent);
                        }
                    });
                } else if (i == 10) {
                    itemView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, AdvancedSettingActivity.class);
                            context.startActivity(intent);
                        }
                    });
                }

                return itemView1;
            case 3:
            case 6:
            case 12:
                // Positions 3, 6 and 12 are sub-headings that show only the title and get no click
                // listener.
                subHeadView = inflater.inflate(R.layout.em_custom_setting_sub_head, parent, false);
                TextView subHeadTxt = subHeadView.findViewById(R.id.sub_head_txt);
                subHeadTxt.setText(arrayList.get(i).getTitle());
                return subHeadView;

        }
        // Any other position returns the passed-in view unchanged.
        return convertView;
    }

    public void setLocationSettingListener(View.OnClickListener locationSettingListener) {
        this.locationSettingListener = locationSettingListener;
    }
}
