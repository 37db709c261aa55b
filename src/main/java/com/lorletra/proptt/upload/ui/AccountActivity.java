/*
 * Account settings screen: a list with rows for user ID, user name, save-ID and auto-login
 * switches, language, and logout, where clicks are dispatched by row position. setupUI reads a
 * language display-name map from the languageList.json asset via getConfig, looks up the stored
 * user's language tag in it, builds the rows and wires the click handler. The language row opens
 * LanguageActivity for a result, and onActivityResult writes the returned tag back into MyInfo.
 * The logout row opens a confirmation dialog whose OK button clears saved login state and the
 * repository, stops PTTService and opens LoginActivity.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.MyInfo;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.SettingData;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.proptt.upload.ui.adapter.MyAccountListAdapter;
import com.lorletra.proptt.upload.utils.ActivityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AccountActivity extends RootActivity {

    private MyAccountListAdapter mAdapter;
    private View mActionBarLayout;
    private ListView mListView;
    private Intent mIntent;
    /**
     * Maps a language tag to the name shown on the language row, filled by getConfig.
     */
    private Map<String, Object> mLanguageList;
    private AlertDialog.Builder mDialogBuilder;
    /**
     * The dialog currently shown by showLogoutDialog; it is kept so a later call, the cancel
     * button and onDestroy can dismiss it.
     */
    private Dialog mDialog;
    private MyInfo myInfo;
    private final int UPDATE_LANGUAGE = 3007;
    private final int CHANEGE_EMAIL = 4001;
    private final int EMAIL_VERIFICATION_ACTIVITY = 4002;
    private ArrayList<SettingData> mDataArrayList;
    /**
     * Display name for the user's language; stays null when the lookup in setupUI fails.
     */
    private String lang;
    private boolean verificationCompletion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setInsets(false);
        setupUI();
    }

    private void setupUI() {
        try {
            mLanguageList = getConfig(this);
            myInfo = PTTRepository.getInstance(AccountActivity.this).getMine();
            String languageTag = myInfo.getLanguage();
            if(mLanguageList != null) {
                // A tag missing from the map makes get return null, so toString throws; the catch
                // below logs it, and lang keeps its previous value.
                lang = mLanguageList.get(languageTag).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "AccountActivity,setupUI,Exception," + e.getMessage());
        }

        // Read again outside the try, so myInfo is set even when the block above threw before
        // reaching getMine.
        myInfo = repository.getMine();
        // Row order fixes the positions the click switch uses: 0 ID, 1 user name, 2 save ID, 3
        // auto login, 4 language, 5 blank separator, 6 logout, 7 blank separator. Adding or moving
        // a row shifts every case below.
        mDataArrayList = new ArrayList<>();
        mDataArrayList.add(new SettingData(getString(R.string.ID), myInfo.getUserID()));

        mDataArrayList.add(new SettingData(getResources().getString(R.string.UserName), myInfo.getUserName()));

        mDataArrayList.add(new SettingData(getResources().getString(R.string.SaveID), ""));
        mDataArrayList.add(new SettingData(getString(R.string.AutoLogin), ""));

        mDataArrayList.add(new SettingData(getResources().getString(R.string.Language), lang));

        //구분선
        mDataArrayList.add(new SettingData("", ""));

        //Account Logout
        mDataArrayList.add(new SettingData(getResources().getString(R.string.Logout), ""));

        //구분선
        mDataArrayList.add(new SettingData("", ""));

        mActionBarLayout = findViewById(R.id.account_action_bar);
        mListView = findViewById(R.id.my_account_list_view);
        mAdapter = new MyAccountListAdapter(this, mDataArrayList);

        TextView textView = mActionBarLayout.findViewById(R.id.action_bar_title);
        textView.setText(getResources().getString(R.string.Account));

        final View backButton = mActionBarLayout.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(position) {
                    case 2://ID 저장
                        // The save-ID switch toggles only while iniRepository holds no user ID,
                        // either null or blank; otherwise the click does nothing.
                        if(iniRepository.getUserID() == null || ((iniRepository.getUserID() != null) && iniRepository.getUserID().trim().equals(""))) {
                            View button_ = view.findViewById(R.id.auto_login_switch_button);
                            // Turning save ID off also turns auto login off, so these handlers
                            // never leave auto login on without save ID. The list is then redrawn
                            // so the other row can show the change.
                            if (button_.isActivated() == true) {
                                preferences.setIsSaveID(false);
                                preferences.setIsAutoLogin(false);
                                button_.setActivated(false);
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                            preferences.setIsSaveID(true);
                            button_.setActivated(true);
                        }
                        break;
                    case 3: //자동로그인
                        // As in case 2, the toggle works only when the auto-login value from
                        // iniRepository is null or blank.
                        if(iniRepository.isAutoLogIn() == null || ((iniRepository.isAutoLogIn() != null) && iniRepository.isAutoLogIn().trim().equals(""))) {
                            View button = view.findViewById(R.id.auto_login_switch_button);
                            if (button.isActivated() == true) {
                                preferences.setIsAutoLogin(false);
                                button.setActivated(false);
                                break;
                            }
                            // Turning auto login on also turns save ID on, which keeps the other
                            // half of the rule from case 2.
                            preferences.setIsAutoLogin(true);
                            preferences.setIsSaveID(true);
                            button.setActivated(true);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    case 4: //Language
                        Intent intent_language = new Intent(getApplicationContext(), LanguageActivity.class);
                        // The current tag is passed along, and the chosen one comes back through
                        // onActivityResult under UPDATE_LANGUAGE.
                        intent_language.putExtra("Language", myInfo.getLanguage());
                        startActivityForResult(intent_language, UPDATE_LANGUAGE);
                        break;
                    case 6:
                        showLogoutDialog();
                        break;
                }
            }
        });
    }

    /**
     * Builds and shows the logout confirmation from the custom OK/cancel layout, replacing any
     * dialog still shown from an earlier call.
     */
    protected void showLogoutDialog() {
        mDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);
        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        titleTextView.setText(getString(R.string.LogoutMessage));

        TextView okButton = dialogView.findViewById(R.id.txt_delete_button);
        okButton.setText(getString(R.string.Logout));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order on confirm is: saved settings first, then the client connection, then
                // every activity tracked by ActivityManager, then the stored password and
                // repository, then the service, and the login screen last.
                preferences.setIsAutoLogin(false);
                preferences.setProvisionServerURI("");

                client.disconnect(true);
                client.setConnected(false);
                ActivityManager.getInstance().finishAllActivity();

                //로그아웃 시 저장된 비밀번호 초기화
                repository.getMine().setPlainPassword("");
                // The password is blanked both on MyInfo and under KEY_USER_PASSWORD before
                // repository.clear() runs.
                repository.getMine().setSha512Password("");
                repository.saveString("KEY_USER_PASSWORD", "");

                repository.clear();
                Intent intent = new Intent(AccountActivity.this, PTTService.class);
                intent.setAction("action.stop.service");
                // From API 26 the stop action is delivered with startForegroundService, and the
                // repository records that it was started that way; older versions use
                // startService.
                if(Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                    repository.setStartForegroundService(true);
                } else {
                    startService(intent);
                }
                startActivity(new Intent(AccountActivity.this, LoginActivity.class));
            }
        });


        TextView cancelButton = dialogView.findViewById(R.id.txt_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });


        mDialogBuilder.setView(dialogView);

        // Dismissing the previous dialog before showing a new one keeps repeated taps on logout
        // from stacking dialogs.
        if(mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = mDialogBuilder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity, and clearing the
        // field drops the reference.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

    }

    /**
     * Reads assets/languageList.json as UTF-8, joins its lines without separators and parses the
     * result as one JSON object. Each top-level key becomes a map key with its value read as a
     * string, so {"xx":"Name"} yields xx mapped to Name. Errors are logged rather than passed on,
     * and the map is returned with whatever entries were added, or empty if parsing failed.
     */
    private Map<String, Object> getConfig(Context context) throws IOException {
        Map<String, Object>languageList = new HashMap<>();
        InputStream open = null;
        BufferedReader bufferedReader = null;
        try {
            AssetManager assets = context.getResources().getAssets();
            try {
                open = assets.open("languageList.json");
                bufferedReader = new BufferedReader(new InputStreamReader(open, "UTF-8"));
                String line;
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                JSONObject json = new JSONObject(stringBuilder.toString());

                Iterator<String> keys = json.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    languageList.put(key, json.getString(key));

                }
            } catch (IOException e) {
                e.printStackTrace();
                WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "AccountActivity,getConfig,IOException," + e.getMessage());
            } finally {
                // Closing the reader also closes the asset stream it wraps; an exception raised
                // here is caught by the outer catch.
                bufferedReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "AccountActivity,getConfig,Exception," + e.getMessage());
        }
        return languageList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any dialog held in the inherited dialog field is dismissed on every result, whatever its
        // request code.
        if (dialog != null) {

            dialog.dismiss();
            dialog = null;
        }

        // Only a confirmed language choice is applied: the locale extra replaces the tag on
        // myInfo, and all other results are ignored.
        if (resultCode == RESULT_OK && requestCode == UPDATE_LANGUAGE) {
            try {
                if(data != null) {
                    String languageTag = data.getStringExtra("locale");
                    myInfo.setLanguage(languageTag);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

    }
}
