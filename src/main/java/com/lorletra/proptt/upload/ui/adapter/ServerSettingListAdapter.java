/*
 * Shows a three-row server-settings list. Rows 0 and 1 share one server-address layout, and row 2
 * holds the secure-login option toggles. Each row is inflated once and kept in its own field
 * rather than recycled. The address rows save the typed address, add a scheme based on the
 * repository's SSL flag, and ask the external client to verify it. The reply picks SuccessDialog
 * or FailureDialog from the HTTP status and, in mobile-only mode, from the mobile-data and SIM
 * checks. The secure row reads and writes the repository's login flags and dims any option the
 * hosting activity's ini repository presets, which requires the context to be a
 * ServerSettingActivity.
 */
package com.lorletra.proptt.upload.ui.adapter;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.HTTPClientResponse;
import com.lorletra.proptt.upload.core.ProPTTExtClient;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.ServerSettingData;
import com.lorletra.proptt.upload.ui.RootActivity;
import com.lorletra.proptt.upload.ui.ServerSettingActivity;
import com.lorletra.proptt.upload.utils.ActivityManager;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ServerSettingListAdapter extends BaseAdapter {

    /**
     * Shared client singleton; each server test goes through its verifyServer with a response
     * callback.
     */
    private ProPTTExtClient extClient;
    /**
     * Backing rows: getCount returns its size, and each bind reads the title, explanation and
     * on/off value of the item at the bound position.
     */
    private ArrayList<ServerSettingData> arrayList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Address field of whichever of rows 0 and 1 was bound last; row 1's binding fills it and
     * attaches its editor listener right after pointing it at its own field.
     */
    private EditText mEditText;
    /**
     * Holds the dialog currently shown by this adapter; every dialog built here is stored in it,
     * so showing a new one dismisses the old one and each OK or Cancel view dismisses through it.
     */
    private Dialog mDialog;
    /**
     * One root view per fixed position, inflated on the first getView for it and returned on every
     * later call, so rows 0 to 2 ignore the convertView the list passes in and keep their
     * listeners for the adapter's lifetime.
     */
    private View convertView1, convertView2, convertView3;

    /**
     * View references for the custom_server_setting layout used by rows 0 and 1, stored as the
     * view's tag so later binds skip the findViewById lookups.
     */
    class SettingViewHolder {
        public TextView settingTitle, settingExplanation;
        public ImageView serverSettingCheck;
        public EditText editServerAddress;
        public View layoutDirectInput;
        public Button btntest;
        public LinearLayout serverAdressLayout;
    }

    /**
     * View references for row 2; they are captured by the listeners created together with that
     * row.
     */
    class SettingSecureViewHolder {
        public TextView loginCheckText, ssaidCheckText, imeiCheckText, mobileOnlyCheckText, phoneNumberCheckText, deviceLoginCheckText, ssaidText;
        public ImageView loginCheck, ssaidCheck, imeiCheck, mobileOnlyCheck, phoneNumberCheck, deviceLoginCheck, loginOptionImg;
        public RelativeLayout loginOptionLayout, loginLayout, ssaidLayout, imeiLayout, mobileOnlyLayout, phoneNumberLayout, deviceLoginLayout;
    }

    /**
     * Repository singleton holding the stored server address, the SSL flag and the identifier and
     * device-login flags that all three rows read and write.
     */
    private PTTRepository repository;
    private PTTPreferences preferences;

    /**
     * Caches the client, repository and preference singletons and the layout inflater; the context
     * is kept for system services, dialogs and casts to the hosting activity.
     */
    public ServerSettingListAdapter(Context context, ArrayList<ServerSettingData> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        this.extClient = ProPTTExtClient.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.repository = PTTRepository.getInstance(context);
        this.preferences = PTTPreferences.getInstance(context);
    }

    @Override
    public int getCount() {
        // The list item count sets how many rows are requested; getView builds real content only
        // for positions 0, 1 and 2.
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        // Items are not exposed through the adapter; every position yields null here, and rows
        // read arrayList directly.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row ID.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each position has a fixed layout: 0 and 1 use custom_server_setting, 2 uses
        // custom_server_secure_setting.
        switch (position) {
            case 0: {
                final SettingViewHolder viewHolder;
                // First call for row 0 inflates the view, fills the holder and wires the test
                // button; later calls take the holder back from the tag.
                if (convertView1 == null) {
                    convertView1 = inflater.inflate(R.layout.custom_server_setting, parent, false);
                    viewHolder = new SettingViewHolder();
                    viewHolder.settingTitle = (TextView) convertView1.findViewById(R.id.setting_title);
                    viewHolder.settingExplanation = (TextView) convertView1.findViewById(R.id.setting_explanation);
                    viewHolder.serverSettingCheck = (ImageView) convertView1.findViewById(R.id.server_setting_check);
                    viewHolder.layoutDirectInput = (View) convertView1.findViewById(R.id.below_layout);
                    viewHolder.editServerAddress = (EditText) convertView1.findViewById(R.id.server_adress_input);
                    viewHolder.btntest = convertView1.findViewById(R.id.server_setting_test);
                    viewHolder.serverAdressLayout = convertView1.findViewById(R.id.server_adress_layout);

                    viewHolder.btntest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The typed text is saved before the test runs, so it stays stored
                            // even when verification fails.
                            final String address = viewHolder.editServerAddress.getText().toString();
                            repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", address);
                            String schemeData = "";
                            if (!address.toLowerCase().startsWith("http")) {
                                schemeData = repository.isUseSSL() ? "https://" : "http://";
                            }
                            // The SSL flag is passed to the client as well as being reflected in
                            // the scheme; the result arrives in onResponse.
                            extClient.verifyServer(schemeData + address, repository.isUseSSL(), new HTTPClientResponse() {
                                @Override
                                public void onResponse(int httpCode, String response) {
                                    // Results that arrive after the settings screen is no longer
                                    // the visible activity are dropped: no dialog and no change to
                                    // the stored address.
                                    if (ActivityManager.getInstance().getVisibleActivity() instanceof ServerSettingActivity) {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // The keyboard is closed before a result dialog appears
                                        // over it.
                                        imm.hideSoftInputFromWindow(viewHolder.editServerAddress.getWindowToken(), 0);
                                        // In mobile-only mode the HTTP status is consulted only
                                        // when mobile data is reported on and a SIM is present;
                                        // otherwise the test fails whatever the server answered.
                                        if (repository.isUseOnlyMobileNetwork()) {
                                            if (isMobileDataEnabled() && isTelephonyDataEnabled()) {
                                                if (httpCode == HttpURLConnection.HTTP_OK) {
                                                    SuccessDialog();
                                                } else if (httpCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                                    // A 302 reply counts as success but stores "ptt."
                                                    // plus the text as typed, before any scheme was
                                                    // added; input "host" is saved as "ptt.host",
                                                    // replacing the value saved on click.
                                                    String loadAdress = "ptt." + address;
                                                    repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", loadAdress);
                                                    SuccessDialog();
                                                } else {
                                                    // Any status other than 200 or 302 is a failure.
                                                    FailureDialog();
                                                }
                                            } else {
                                                FailureDialog();
                                            }
                                        } else {
                                            // Without mobile-only mode the status alone decides:
                                            // 200 succeeds, 302 succeeds after storing the "ptt."
                                            // form, anything else fails.
                                            if (httpCode == HttpURLConnection.HTTP_OK) {
                                                SuccessDialog();
                                            } else if (httpCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                                String loadAdress = "ptt." + address;
                                                repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", loadAdress);
                                                SuccessDialog();
                                            } else {
                                                FailureDialog();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                    // The holder is kept as the tag so the else branch below can recover it
                    // without new lookups.
                    convertView1.setTag(viewHolder);
                } else {
                    viewHolder = (SettingViewHolder) convertView1.getTag();
                }

                // Texts are rebound on every call, unlike the listeners, so changes to the list
                // items appear after the list is refreshed.
                viewHolder.settingTitle.setText(arrayList.get(position).getsettingTitle());
                viewHolder.settingExplanation.setText(arrayList.get(position).getsettingExplanation());
                // Row 0 also repoints mEditText, though it writes no text into the field.
                mEditText = viewHolder.editServerAddress;

                // When row 0 is on, its lower area is shown but the address field and test button
                // inside it are hidden; row 1 keeps them visible when it is on.
                if (arrayList.get(position).getOnOff() == 1) {
                    viewHolder.serverSettingCheck.setSelected(true);
                    viewHolder.layoutDirectInput.setVisibility(View.VISIBLE);
                    viewHolder.serverAdressLayout.setVisibility(View.GONE);
                    viewHolder.btntest.setVisibility(View.GONE);
                } else {
                    // When row 0 is off, the whole lower area is hidden.
                    viewHolder.serverSettingCheck.setSelected(false);
                    viewHolder.layoutDirectInput.setVisibility(View.GONE);
                }
                // The same cached root is returned for row 0 every time.
                return convertView1;
            }
            // Row 1 is inflated and wired exactly like row 0, test button included; it differs
            // only in how it binds when selected.
            case 1: {
                final SettingViewHolder viewHolder;
                if (convertView2 == null) {
                    convertView2 = inflater.inflate(R.layout.custom_server_setting, parent, false);
                    viewHolder = new SettingViewHolder();
                    viewHolder.settingTitle = (TextView) convertView2.findViewById(R.id.setting_title);
                    viewHolder.settingExplanation = (TextView) convertView2.findViewById(R.id.setting_explanation);
                    viewHolder.serverSettingCheck = (ImageView) convertView2.findViewById(R.id.server_setting_check);
                    viewHolder.layoutDirectInput = (View) convertView2.findViewById(R.id.below_layout);
                    viewHolder.editServerAddress = (EditText) convertView2.findViewById(R.id.server_adress_input);
                    viewHolder.btntest = convertView2.findViewById(R.id.server_setting_test);
                    viewHolder.serverAdressLayout = convertView2.findViewById(R.id.server_adress_layout);

                    // Same sequence as row 0's test button: save the text, add a scheme if it
                    // lacks one, verify, then pick a dialog from the reply.
                    viewHolder.btntest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String address = viewHolder.editServerAddress.getText().toString();
                            repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", address);
                            String schemeData = "";
                            if (!address.toLowerCase().startsWith("http")) {
                                schemeData = repository.isUseSSL() ? "https://" : "http://";
                            }
                            extClient.verifyServer(schemeData + address, repository.isUseSSL(), new HTTPClientResponse() {
                                @Override
                                public void onResponse(int httpCode, String response) {
                                    // The result is ignored unless the settings screen is still
                                    // visible.
                                    if (ActivityManager.getInstance().getVisibleActivity() instanceof ServerSettingActivity) {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(viewHolder.editServerAddress.getWindowToken(), 0);

                                        // Same decision as row 0: the mobile-data and SIM checks
                                        // gate the result in mobile-only mode, and 302 stores the
                                        // "ptt." form before reporting success.
                                        if (repository.isUseOnlyMobileNetwork()) {
                                            if (isMobileDataEnabled() && isTelephonyDataEnabled()) {
                                                if (httpCode == HttpURLConnection.HTTP_OK) {
                                                    SuccessDialog();
                                                } else if (httpCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                                    String loadAdress = "ptt." + address;
                                                    repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", loadAdress);
                                                    SuccessDialog();
                                                } else {
                                                    FailureDialog();
                                                }
                                            } else {
                                                FailureDialog();
                                            }
                                        } else {
                                            if (httpCode == HttpURLConnection.HTTP_OK) {
                                                SuccessDialog();
                                            } else if (httpCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                                String loadAdress = "ptt." + address;
                                                repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", loadAdress);
                                                SuccessDialog();
                                            } else {
                                                FailureDialog();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                    convertView2.setTag(viewHolder);
                } else {
                    viewHolder = (SettingViewHolder) convertView2.getTag();
                }

                viewHolder.settingTitle.setText(arrayList.get(position).getsettingTitle());
                viewHolder.settingExplanation.setText(arrayList.get(position).getsettingExplanation());
                // From here on, mEditText is row 1's field, and the lines below fill and listen on
                // it.
                mEditText = viewHolder.editServerAddress;

                // When row 1 is on, its lower area is shown and the address field takes focus and
                // is refilled on each bind.
                if (arrayList.get(position).getOnOff() == 1) {
                    viewHolder.serverSettingCheck.setSelected(true);
                    viewHolder.layoutDirectInput.setVisibility(View.VISIBLE);
                    viewHolder.editServerAddress.requestFocus();
                    // The fill order is the address saved under KEY_DIRECT_INPUT_SERVER_ADDRESS,
                    // else the activity's server address if it is not blank, else empty text. The
                    // empty default is what marks "nothing saved".
                    final String loadedAddress = repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
                    // The field is cleared before append, because append adds to the existing text
                    // and would repeat the address on every rebind.
                    mEditText.setText(null);
                    if (loadedAddress != "") {
                        mEditText.append(loadedAddress);
                    } else if (((ServerSettingActivity) context).getServerAddress() != null && !((ServerSettingActivity) context).getServerAddress().trim().equals("")) {
                        mEditText.setText(((ServerSettingActivity) context).getServerAddress());
                    } else {
                        mEditText.setText("");
                    }

                    // Pressing the keyboard's action key runs the same save-and-verify flow as the
                    // test button; the listener is set again on each bind while the row is on.
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            final String address = viewHolder.editServerAddress.getText().toString();
                            repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", address);
                            String schemeData = "";
                            if (!address.toLowerCase().startsWith("http")) {
                                schemeData = repository.isUseSSL() ? "https://" : "http://";
                            }
                            extClient.verifyServer(schemeData + address, repository.isUseSSL(), new HTTPClientResponse() {
                                @Override
                                public void onResponse(int httpCode, String response) {
                                    if (ActivityManager.getInstance().getVisibleActivity() instanceof ServerSettingActivity) {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(viewHolder.editServerAddress.getWindowToken(), 0);

                                        if (repository.isUseOnlyMobileNetwork()) {
                                            if (isMobileDataEnabled() && isTelephonyDataEnabled()) {
                                                if (httpCode == HttpURLConnection.HTTP_OK) {
                                                    SuccessDialog();
                                                } else if (httpCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                                    String loadAdress = "ptt." + address;
                                                    repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", loadAdress);
                                                    SuccessDialog();
                                                } else {
                                                    FailureDialog();
                                                }
                                            } else {
                                                FailureDialog();
                                            }
                                        } else {
                                            if (httpCode == HttpURLConnection.HTTP_OK) {
                                                SuccessDialog();
                                            } else if (httpCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                                                String loadAdress = "ptt." + address;
                                                repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", loadAdress);
                                                SuccessDialog();
                                            } else {
                                                FailureDialog();
                                            }
                                        }
                                    }
                                }
                            });
                            // Returning true consumes the editor action, so the keyboard's default
                            // handling for it does not run.
                            return true;
                        }
                    });
                } else {
                    // When row 1 is off, its text is cleared, the lower area is hidden and the
                    // keyboard is closed.
                    viewHolder.serverSettingCheck.setSelected(false);
                    mEditText.setText(null);
                    viewHolder.layoutDirectInput.setVisibility(View.GONE);
                    // The keyboard is dismissed through the field's window token, because focus
                    // may still be in the now-hidden field.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewHolder.editServerAddress.getWindowToken(), 0);
                }

                return convertView2;
            }
            // Row 2 is built once. Its listeners capture secureViewHolder and the ssaid string and
            // update the repository flags and check marks side by side in each handler.
            case 2:
                // All option rows, listeners and initial states are set only inside this
                // first-build branch.
                if (convertView3 == null) {
                    convertView3 = inflater.inflate(R.layout.custom_server_secure_setting, parent, false);
                    final SettingSecureViewHolder secureViewHolder = new SettingSecureViewHolder();
                    secureViewHolder.loginOptionLayout = (RelativeLayout) convertView3.findViewById(R.id.login_option_layout);
                    secureViewHolder.loginLayout = (RelativeLayout) convertView3.findViewById(R.id.login_layout);
                    secureViewHolder.ssaidLayout = (RelativeLayout) convertView3.findViewById(R.id.ssaid_layout);
                    secureViewHolder.imeiLayout = (RelativeLayout) convertView3.findViewById(R.id.imei_layout);
                    secureViewHolder.mobileOnlyLayout = (RelativeLayout) convertView3.findViewById(R.id.mobile_only_layout);
                    secureViewHolder.deviceLoginLayout = (RelativeLayout) convertView3.findViewById(R.id.devicelogin_layout);
                    secureViewHolder.phoneNumberLayout = (RelativeLayout) convertView3.findViewById(R.id.phone_number_layout);
                    secureViewHolder.loginOptionImg = (ImageView) convertView3.findViewById(R.id.login_option_img);
                    secureViewHolder.ssaidText = (TextView) convertView3.findViewById(R.id.ssaid_text);
                    // The SSAID is read once, when this row is built, and reused by every listener
                    // that shows or copies it.
                    String ssaid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Tapping the header expands or collapses the option rows and flips the arrow
                    // icon.
                    secureViewHolder.loginOptionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The login row's visibility acts as the expanded flag: visible means
                            // collapse everything, including the SSAID text.
                            if (secureViewHolder.loginLayout.getVisibility() == View.VISIBLE) {
                                secureViewHolder.loginLayout.setVisibility(View.GONE);
                                secureViewHolder.ssaidLayout.setVisibility(View.GONE);
                                secureViewHolder.imeiLayout.setVisibility(View.GONE);
                                secureViewHolder.mobileOnlyLayout.setVisibility(View.GONE);
                                secureViewHolder.deviceLoginLayout.setVisibility(View.GONE);
                                secureViewHolder.phoneNumberLayout.setVisibility(View.GONE);
                                secureViewHolder.loginOptionImg.setImageResource(R.drawable.icon_arrow_down);
                                secureViewHolder.ssaidText.setVisibility(View.GONE);
                            } else {
                                // Expanding shows the option rows and points the arrow up.
                                secureViewHolder.loginLayout.setVisibility(View.VISIBLE);
                                secureViewHolder.ssaidLayout.setVisibility(View.VISIBLE);
                                // The IMEI row is shown only on Android 9 (API 28) and earlier; on
                                // newer releases expanding leaves its visibility as it was.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                    secureViewHolder.imeiLayout.setVisibility(View.VISIBLE);
                                }
                                secureViewHolder.mobileOnlyLayout.setVisibility(View.VISIBLE);
                                secureViewHolder.deviceLoginLayout.setVisibility(View.VISIBLE);
                                secureViewHolder.phoneNumberLayout.setVisibility(View.VISIBLE);
                                secureViewHolder.loginOptionImg.setImageResource(R.drawable.icon_arrow_up);
                                // With SSAID login on, the ID is shown as text, and touch and
                                // long-press handlers are installed on the SSAID row; they are
                                // replaced on each expand.
                                if (repository.isUseSSAID()) {
                                    secureViewHolder.ssaidText.setVisibility(View.VISIBLE);
                                    secureViewHolder.ssaidText.setText("SSAID : " + ssaid);
                                    // On ACTION_DOWN the ssaid is stored and message 100 is
                                    // scheduled for one second after the press began, on the same
                                    // uptime clock that getDownTime uses.
                                    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            int what = event.getAction();
                                            switch (what) {
                                                case MotionEvent.ACTION_DOWN:
                                                    messageClipBoard = ssaid;
                                                    handlerClipBoard.sendEmptyMessageAtTime(100, (event.getDownTime() + 1000));
                                                    break;
                                                case MotionEvent.ACTION_UP:
                                                case MotionEvent.ACTION_CANCEL:
                                                    break;
                                                default:
                                                    // Other actions, such as moves, return at once
                                                    // without touching the handler queue.
                                                    return false;
                                            }
                                            handlerClipBoard.removeMessages(100);
                                            // Returning false leaves the touch unconsumed, so the
                                            // view's own click and long-click handling still
                                            // receive the gesture.
                                            return false;
                                        }
                                    };
                                    secureViewHolder.ssaidLayout.setOnTouchListener(onTouchListener);

                                    // A long press copies the ssaid through message 100 at once;
                                    // returning true consumes it, so the SSAID row's click toggle
                                    // does not also fire on release.
                                    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            messageClipBoard = ssaid;
                                            handlerClipBoard.sendEmptyMessage(100);
                                            return true;
                                        }
                                    };
                                    secureViewHolder.ssaidLayout.setOnLongClickListener(onLongClickListener);
                                } else {
                                    // With SSAID login off, the ID text stays hidden when the
                                    // section is expanded.
                                    secureViewHolder.ssaidText.setVisibility(View.GONE);
                                }
                            }
                        }
                    });

                    // The SSL check mark starts from the stored flag.
                    secureViewHolder.loginCheck = (ImageView) convertView3.findViewById(R.id.login_check);
                    secureViewHolder.loginCheckText = (TextView) convertView3.findViewById(R.id.login_check_text);
                    secureViewHolder.loginCheck.setSelected(repository.isUseSSL());
                    // With SSL off, the SSAID, IMEI, phone-number and device-login flags are
                    // forced false before their check marks are set below, so those marks start
                    // unchecked. The mobile-only flag is left alone.
                    if (!repository.isUseSSL()) {
                        repository.setUseSSAID(false);
                        repository.setUseIMEI(false);
                        repository.setUsePhoneNumber(false);
                        repository.setUseDeviceLogin(false);
                    }
                    // The SSL row gets a click listener only when the ini repository's
                    // secure-login value is null or blank after trimming. Any preset value leaves
                    // the row disabled at half opacity.
                    if (((ServerSettingActivity) context).iniRepository.getUseSecureLogin() == null || ((ServerSettingActivity) context).iniRepository.getUseSecureLogin().trim().equals("")) {
                        secureViewHolder.loginLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The mark is set from the negated old flag before the flag is
                                // flipped, so both end on the same new value; the if below reads
                                // the new value.
                                secureViewHolder.loginCheck.setSelected(!repository.isUseSSL());
                                repository.setUseSSL(!repository.isUseSSL());
                                // With SSL now on, the SSAID, IMEI and phone-number rows are
                                // re-enabled, and the SSAID text follows its flag.
                                if (repository.isUseSSL()) {
                                    secureViewHolder.ssaidLayout.setEnabled(true);
                                    secureViewHolder.ssaidLayout.setAlpha(1.0f);
                                    if (repository.isUseSSAID()) {
                                        secureViewHolder.ssaidText.setVisibility(View.VISIBLE);
                                        secureViewHolder.ssaidText.setText("SSAID : " + ssaid);
                                    } else {
                                        secureViewHolder.ssaidText.setVisibility(View.GONE);
                                    }
                                    secureViewHolder.imeiLayout.setEnabled(true);
                                    secureViewHolder.imeiLayout.setAlpha(1.0f);
                                    secureViewHolder.phoneNumberLayout.setEnabled(true);
                                    secureViewHolder.phoneNumberLayout.setAlpha(1.0f);
                                    // Device login needs at least one identifier: with SSAID, IMEI
                                    // and phone number all off, its row stays disabled even though
                                    // SSL is on.
                                    if (!repository.isUseSSAID() && !repository.isUseIMEI() && !repository.isUsePhoneNumber()){
                                        secureViewHolder.deviceLoginLayout.setEnabled(false);
                                        secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                                    } else {
                                        secureViewHolder.deviceLoginLayout.setEnabled(true);
                                        secureViewHolder.deviceLoginLayout.setAlpha(1.0f);
                                    }
                                } else {
                                    // Turning SSL off clears the four dependent flags and their
                                    // marks. ssaidCheck and the other marks are assigned further
                                    // down this block, which finishes before any click can run.
                                    repository.setUseSSAID(false);
                                    secureViewHolder.ssaidCheck.setSelected(false);
                                    secureViewHolder.ssaidText.setVisibility(View.GONE);
                                    repository.setUseIMEI(false);
                                    secureViewHolder.imeiCheck.setSelected(false);
                                    repository.setUsePhoneNumber(false);
                                    secureViewHolder.phoneNumberCheck.setSelected(false);
                                    repository.setUseDeviceLogin(false);
                                    secureViewHolder.deviceLoginCheck.setSelected(false);

                                    // setEnabled(false) is what stops these rows from handling
                                    // clicks; the 0.5 alpha is only the visual cue, and 1.0
                                    // restores it.
                                    secureViewHolder.ssaidLayout.setEnabled(false);
                                    secureViewHolder.ssaidLayout.setAlpha(0.5f);
                                    secureViewHolder.imeiLayout.setEnabled(false);
                                    secureViewHolder.imeiLayout.setAlpha(0.5f);
                                    secureViewHolder.phoneNumberLayout.setEnabled(false);
                                    secureViewHolder.phoneNumberLayout.setAlpha(0.5f);
                                    secureViewHolder.deviceLoginLayout.setEnabled(false);
                                    secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                                }
                            }
                        });
                        secureViewHolder.loginLayout.setEnabled(true);
                        secureViewHolder.loginLayout.setAlpha(1.0f);
                    } else {
                        secureViewHolder.loginLayout.setEnabled(false);
                        secureViewHolder.loginLayout.setAlpha(0.5f);
                    }

                    // The SSAID mark starts from the stored flag, which the SSL check above may
                    // already have forced false.
                    secureViewHolder.ssaidCheck = (ImageView) convertView3.findViewById(R.id.ssaid_check);
                    secureViewHolder.ssaidCheckText = (TextView) convertView3.findViewById(R.id.ssaid_check_text);
                    secureViewHolder.ssaidCheck.setSelected(repository.isUseSSAID());
                    // The SSAID toggle flips its mark and flag, shows or hides the ID text, then
                    // reapplies the device-login rule.
                    secureViewHolder.ssaidLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same order as the SSL toggle: the mark takes the negated old flag,
                            // then the flag is flipped.
                            secureViewHolder.ssaidCheck.setSelected(!repository.isUseSSAID());
                            repository.setUseSSAID(!repository.isUseSSAID());
                            if (repository.isUseSSAID()) {
                                secureViewHolder.ssaidText.setVisibility(View.VISIBLE);
                                secureViewHolder.ssaidText.setText("SSAID : " + ssaid);
                            } else {
                                secureViewHolder.ssaidText.setVisibility(View.GONE);
                            }

                            // Device-login rule: the three identifier marks are read after this
                            // toggle updated its own. If none is selected, device login is
                            // unchecked, stored false and disabled; otherwise only its row is
                            // enabled, and its flag is left as it was.
                            if (!secureViewHolder.ssaidCheck.isSelected() && !secureViewHolder.imeiCheck.isSelected() && !secureViewHolder.phoneNumberCheck.isSelected()){
                                secureViewHolder.deviceLoginCheck.setSelected(false);
                                repository.setUseDeviceLogin(false);
                                secureViewHolder.deviceLoginLayout.setEnabled(false);
                                secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                            } else {
                                secureViewHolder.deviceLoginLayout.setEnabled(true);
                                secureViewHolder.deviceLoginLayout.setAlpha(1.0f);
                            }
                        }
                    });
                    // The SSAID row starts enabled only when SSL is on and the ini repository has
                    // no SSAID preset (null or blank); any other case dims it.
                    if (repository.isUseSSL()) {
                        if(((ServerSettingActivity) context).iniRepository.getUseSSAID() == null
                                || ((ServerSettingActivity) context).iniRepository.getUseSSAID() == null
                                || ((ServerSettingActivity) context).iniRepository.getUseSSAID().trim().equals("")) {
                            secureViewHolder.ssaidLayout.setEnabled(true);
                            secureViewHolder.ssaidLayout.setAlpha(1.0f);
                        } else {
                            secureViewHolder.ssaidLayout.setEnabled(false);
                            secureViewHolder.ssaidLayout.setAlpha(0.5f);
                        }
                    } else {
                        // With SSL off, the SSAID row starts disabled no matter what the ini
                        // repository says.
                        secureViewHolder.ssaidLayout.setEnabled(false);
                        secureViewHolder.ssaidLayout.setAlpha(0.5f);
                    }

                    // The IMEI mark starts from the stored flag, which is false here whenever SSL
                    // is off.
                    secureViewHolder.imeiCheck = (ImageView) convertView3.findViewById(R.id.imei_check);
                    secureViewHolder.imeiCheckText = (TextView) convertView3.findViewById(R.id.imei_check_text);
                    secureViewHolder.imeiCheck.setSelected(repository.isUseIMEI());
                    // The IMEI toggle flips mark and flag, then applies the same device-login rule
                    // as the SSAID toggle.
                    secureViewHolder.imeiLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            secureViewHolder.imeiCheck.setSelected(!repository.isUseIMEI());
                            repository.setUseIMEI(!repository.isUseIMEI());
                            if (!secureViewHolder.ssaidCheck.isSelected() && !secureViewHolder.imeiCheck.isSelected() && !secureViewHolder.phoneNumberCheck.isSelected()){
                                secureViewHolder.deviceLoginCheck.setSelected(false);
                                repository.setUseDeviceLogin(false);
                                secureViewHolder.deviceLoginLayout.setEnabled(false);
                                secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                            } else {
                                secureViewHolder.deviceLoginLayout.setEnabled(true);
                                secureViewHolder.deviceLoginLayout.setAlpha(1.0f);
                            }
                        }
                    });

                    // The IMEI row starts enabled only when SSL is on and there is no IMEI preset
                    // in the ini repository.
                    if (repository.isUseSSL()) {
                        if(((ServerSettingActivity) context).iniRepository.getUseIMEI() == null
                                || ((ServerSettingActivity) context).iniRepository.getUseIMEI() == null
                                || ((ServerSettingActivity) context).iniRepository.getUseIMEI().trim().equals("")) {
                            secureViewHolder.imeiLayout.setEnabled(true);
                            secureViewHolder.imeiLayout.setAlpha(1.0f);
                        } else {
                            secureViewHolder.imeiLayout.setEnabled(false);
                            secureViewHolder.imeiLayout.setAlpha(0.5f);
                        }
                    } else {
                        secureViewHolder.imeiLayout.setEnabled(false);
                        secureViewHolder.imeiLayout.setAlpha(0.5f);
                    }

                    // The mobile-only option does not depend on SSL; only an ini preset disables
                    // it.
                    secureViewHolder.mobileOnlyCheck = (ImageView) convertView3.findViewById(R.id.mobile_only_check);
                    secureViewHolder.mobileOnlyCheckText = (TextView) convertView3.findViewById(R.id.mobile_only_check_text);
                    secureViewHolder.mobileOnlyCheck.setSelected(repository.isUseOnlyMobileNetwork());
                    // A null or blank ini value leaves the option under user control; any other
                    // value disables the row without a click listener.
                    if(((ServerSettingActivity) context).iniRepository.getUseMobileOnly() == null
                            || ((ServerSettingActivity) context).iniRepository.getUseMobileOnly() == null
                            || ((ServerSettingActivity) context).iniRepository.getUseMobileOnly().trim().equals("")) {
                        secureViewHolder.mobileOnlyLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                secureViewHolder.mobileOnlyCheck.setSelected(!repository.isUseOnlyMobileNetwork());
                                // Same mark-then-flag order as the other toggles, so the if below
                                // sees the new value.
                                repository.setUseOnlyMobileNetwork(!repository.isUseOnlyMobileNetwork());
                                // Once the flag is flipped, the hosting activity, cast to
                                // RootActivity, is asked to check the network when mobile-only
                                // turns on and to restore it when it turns off.
                                if (repository.isUseOnlyMobileNetwork()) {
                                    ((RootActivity) context).checkNetwork();
                                } else {
                                    ((RootActivity) context).restoreNetwork();
                                }
                            }
                        });
                        secureViewHolder.mobileOnlyLayout.setEnabled(true);
                        secureViewHolder.mobileOnlyLayout.setAlpha(1.0f);
                    } else {
                        secureViewHolder.mobileOnlyLayout.setEnabled(false);
                        secureViewHolder.mobileOnlyLayout.setAlpha(0.5f);
                    }

                    // The phone-number mark starts from the stored flag, which is false whenever
                    // SSL is off.
                    secureViewHolder.phoneNumberCheck = (ImageView) convertView3.findViewById(R.id.phone_number_check);
                    secureViewHolder.phoneNumberCheckText = (TextView) convertView3.findViewById(R.id.phone_number_check_text);
                    secureViewHolder.phoneNumberCheck.setSelected(repository.isUsePhoneNumber());
                    secureViewHolder.phoneNumberLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Turning phone-number login on first shows a notice dialog, and the
                            // flag flips only when its OK view is tapped; Cancel just closes the
                            // dialog.
                            if (!repository.isUsePhoneNumber()) {
                                // The dialog reuses the custom_ok_cancel_dialog layout, with its
                                // title and content set from string resources.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                View dialogView = (View) inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
                                final TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
                                dialogTitle.setText(context.getString(R.string.Notices));
                                final TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_content);
                                dialogContent.setText(context.getString(R.string.PhoneNumberNotice));

                                // In this layout the view with id txt_cancel_button serves as OK
                                // and txt_delete_button serves as Cancel.
                                TextView okButton = (TextView) dialogView.findViewById(R.id.txt_cancel_button);
                                okButton.setText(context.getString(R.string.OK));
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Runs on OK: the flag was false when the dialog opened,
                                        // so this turns it on, with the mark updated first as
                                        // elsewhere.
                                        secureViewHolder.phoneNumberCheck.setSelected(!repository.isUsePhoneNumber());
                                        repository.setUsePhoneNumber(!repository.isUsePhoneNumber());
                                        // After the phone number is switched on, the device-login
                                        // rule finds at least one identifier selected and enables
                                        // that row.
                                        if (!secureViewHolder.ssaidCheck.isSelected() && !secureViewHolder.imeiCheck.isSelected() && !secureViewHolder.phoneNumberCheck.isSelected()){
                                            secureViewHolder.deviceLoginCheck.setSelected(false);
                                            repository.setUseDeviceLogin(false);
                                            secureViewHolder.deviceLoginLayout.setEnabled(false);
                                            secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                                        } else {
                                            secureViewHolder.deviceLoginLayout.setEnabled(true);
                                            secureViewHolder.deviceLoginLayout.setAlpha(1.0f);
                                        }

                                        // The OK view closes the dialog through mDialog, which
                                        // holds this dialog unless another one has replaced it.
                                        if (mDialog != null) {
                                            mDialog.dismiss();
                                        }
                                    }
                                });
                                // Cancel leaves the flag and mark unchanged.
                                TextView deleteButton = (TextView) dialogView.findViewById(R.id.txt_delete_button);
                                deleteButton.setText(context.getString(R.string.Cancel));
                                deleteButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mDialog != null) {
                                            mDialog.dismiss();
                                        }
                                    }
                                });

                                builder.setView(dialogView);
                                // Any dialog still held in mDialog is dismissed first, so only
                                // this notice stays open.
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                                mDialog = builder.show();
                            } else {
                                // Turning the option off skips the dialog. Device login is cleared
                                // and disabled only when SSAID and IMEI are both off as well;
                                // otherwise the device-login row is left as it was.
                                secureViewHolder.phoneNumberCheck.setSelected(!repository.isUsePhoneNumber());
                                repository.setUsePhoneNumber(!repository.isUsePhoneNumber());
                                if (!secureViewHolder.ssaidCheck.isSelected() && !secureViewHolder.imeiCheck.isSelected()){
                                    secureViewHolder.deviceLoginCheck.setSelected(false);
                                    repository.setUseDeviceLogin(false);
                                    secureViewHolder.deviceLoginLayout.setEnabled(false);
                                    secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                                }
                            }
                        }
                    });

                    // The phone-number row starts enabled only when SSL is on and the ini
                    // repository has no phone-number preset.
                    if (repository.isUseSSL()) {
                        if(((ServerSettingActivity) context).iniRepository.getUsePhoneNumber() == null
                                || ((ServerSettingActivity) context).iniRepository.getUsePhoneNumber() == null
                                || ((ServerSettingActivity) context).iniRepository.getUsePhoneNumber().trim().equals("")) {
                            secureViewHolder.phoneNumberLayout.setEnabled(true);
                            secureViewHolder.phoneNumberLayout.setAlpha(1.0f);
                        } else {
                            secureViewHolder.phoneNumberLayout.setEnabled(false);
                            secureViewHolder.phoneNumberLayout.setAlpha(0.5f);
                        }
                    } else {
                        secureViewHolder.phoneNumberLayout.setEnabled(false);
                        secureViewHolder.phoneNumberLayout.setAlpha(0.5f);
                    }

                    // The device-login mark starts from the stored flag; the block below may still
                    // force that flag false.
                    secureViewHolder.deviceLoginCheck = (ImageView) convertView3.findViewById(R.id.devicelogin_check);
                    secureViewHolder.deviceLoginCheckText = (TextView) convertView3.findViewById(R.id.devicelogin_check_text);
                    secureViewHolder.deviceLoginCheck.setSelected(repository.isUseDeviceLogin());
                    // Device login is a plain toggle. Enabling, disabling and clearing it are done
                    // by the SSL and identifier handlers, not here.
                    secureViewHolder.deviceLoginLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            secureViewHolder.deviceLoginCheck.setSelected(!repository.isUseDeviceLogin());
                            repository.setUseDeviceLogin(!repository.isUseDeviceLogin());
                        }
                    });

                    // Initial device-login state: with SSL on and no ini preset it follows the
                    // identifier rule. With a preset, or with SSL off, the flag is stored false
                    // and the row is disabled.
                    if (repository.isUseSSL()) {
                        if(((ServerSettingActivity) context).iniRepository.getUseDeviceLogin() == null
                                || ((ServerSettingActivity) context).iniRepository.getUseDeviceLogin() == null
                                || ((ServerSettingActivity) context).iniRepository.getUseDeviceLogin().trim().equals("")) {
                            // The marks read here were all set from the repository just above, so
                            // this applies the rule to the stored state.
                            if (!secureViewHolder.ssaidCheck.isSelected() && !secureViewHolder.imeiCheck.isSelected() && !secureViewHolder.phoneNumberCheck.isSelected()){
                                secureViewHolder.deviceLoginCheck.setSelected(false);
                                repository.setUseDeviceLogin(false);
                                secureViewHolder.deviceLoginLayout.setEnabled(false);
                                secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                            } else {
                                secureViewHolder.deviceLoginLayout.setEnabled(true);
                                secureViewHolder.deviceLoginLayout.setAlpha(1.0f);
                            }
                        } else {
                            // An ini preset stores device login as false and disables the row,
                            // without changing its check mark.
                            repository.setUseDeviceLogin(false);
                            secureViewHolder.deviceLoginLayout.setEnabled(false);
                            secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                        }
                    } else {
                        repository.setUseDeviceLogin(false);
                        secureViewHolder.deviceLoginLayout.setEnabled(false);
                        secureViewHolder.deviceLoginLayout.setAlpha(0.5f);
                    }
                } else {
                    // On later calls the cached view is returned as first built; marks and enabled
                    // states are not refreshed from the repository here.
                    SettingSecureViewHolder secureViewHolder = (SettingSecureViewHolder) convertView3.getTag();
                }

                // Row 2's cached root is returned whether it was just built or reused.
                return convertView3;
        }
        // Any position past 2 falls out of the switch and gets back whatever view the list passed
        // in, which may be null.
        return convertView;
    }

    /**
     * Shows the success dialog and stores KEY_SERVER_SETTING_AUTO as false. FailureDialog stores
     * true, so the most recent test result sets that flag.
     */
    private void SuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = (View) inflater.inflate(R.layout.custom_ok_dialog, null, false);

        final TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        final TextView dialogContent = (TextView) dialogView.findViewById(R.id.fail_to_check_id);
        final TextView dialogContent2 = (TextView) dialogView.findViewById(R.id.fail_to_check_id2);

        dialogTitle.setText(context.getString(R.string.Success));
        dialogContent.setText(context.getString(R.string.ServerConnectSuccess));
        // Success uses one message line, so the second line of the shared layout is hidden.
        dialogContent2.setVisibility(View.GONE);

        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        builder.setView(dialogView);
        // The previous dialog is dismissed before the new one is shown, and mDialog then holds the
        // new one, so its OK view closes the right dialog.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = builder.show();
        repository.saveBool("KEY_SERVER_SETTING_AUTO", false);
    }

    /**
     * Failure variant built on the same custom_ok_dialog layout: the title and both message lines
     * come from failure strings, and the auto flag is stored as true.
     */
    private void FailureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = (View) inflater.inflate(R.layout.custom_ok_dialog, null, false);

        final TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        final TextView dialogContent = (TextView) dialogView.findViewById(R.id.fail_to_check_id);
        final TextView dialogContent2 = (TextView) dialogView.findViewById(R.id.fail_to_check_id2);

        dialogTitle.setText(context.getString(R.string.ServerConnectionFail));
        dialogContent.setText(context.getString(R.string.ServerConnectionFail2));
        // Unlike the success dialog, the second message line stays visible here with its own text.
        dialogContent2.setText(context.getString(R.string.ServerConnectionFailMessage));

        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        builder.setView(dialogView);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = builder.show();
        // The flag is written after the dialog appears, once per failed test.
        repository.saveBool("KEY_SERVER_SETTING_AUTO", true);
    }

    /**
     * Reports whether mobile data is switched on by calling getMobileDataEnabled on the
     * connectivity service via reflection, starting from false.
     */
    public Boolean isMobileDataEnabled() {
        Boolean mobileDataEnabled = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getDeclaredMethod searches only the service object's own runtime class, not its
            // superclasses, and setAccessible allows a non-public method to be called.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            // Any exception from the lookup, the access change or the call is printed and leaves
            // the initial false as the answer.
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mobileDataEnabled;
    }

    /**
     * Decides whether cellular data is possible from the SIM state alone.
     */
    public Boolean isTelephonyDataEnabled() {
        try {
            // Only an ABSENT SIM gives false; every other state, such as locked or not ready,
            // gives true.
            if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Reached only when fetching the telephony service or its SIM state throws; the exception
        // is swallowed and the answer is false.
        return false;
    }

    /**
     * Text the clipboard handler copies; both SSAID gestures set it to the ssaid just before
     * posting message 100.
     */
    private String messageClipBoard = "";

    /**
     * Bound to the main looper, so the clipboard write, vibration and toast run on the UI thread.
     */
    private Handler handlerClipBoard = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only message 100 is handled: it copies messageClipBoard as plain text, gives a short
            // vibration and shows a toast.
            if (msg.what == 100) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("ProPTT2", messageClipBoard);
                clipboard.setPrimaryClip(clipData);
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Waveform timings in milliseconds: wait 10, then vibrate 100; the repeat index -1
                // plays the pattern once.
                long[] pattern = {10, 100};
                // VibrationEffect exists from API 26; older releases use the long[] overload with
                // the same pattern and repeat index.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
                // The toast text is fixed and not taken from string resources.
                Toast.makeText(context, "SSAID copied", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
