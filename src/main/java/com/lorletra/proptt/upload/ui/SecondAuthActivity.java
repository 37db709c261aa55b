/*
 * A second-factor login screen: the user types a session key, which is handed to the shared client
 * before PTTService is started. Results come back through the RootActivity callbacks.
 * onProvisioned and onProfile compare the returned user ID with the stored own user ID, and on a
 * match they open MainActivity and finish with RESULT_OK. onDisconnected maps the reason code to a
 * network, login or token failure dialog. One alert is tracked in mDialog and one spinner in
 * mProgressDialog; the spinner carries a 60-second timeout that marks the client as timed out and
 * disconnects it.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import org.json.JSONObject;

public class SecondAuthActivity extends RootActivity {

    private LinearLayout activityChangeLayout;
    private TextView     loginText;
    private EditText editPassword;
    private Button       loginButton;
    /**
     * Rebuilt on each login attempt in loginInternal.
     */
    private Intent serviceIntent;

    /**
     * Builder of the alert now on screen; each show...Dialog method creates a new one, and the
     * alert's OK button sets it back to null.
     */
    private AlertDialog.Builder mDialogBuilder = null;
    private Handler progressDialogTimeoutHandler = new Handler();
    /**
     * Runs only if the spinner is still up when the delay posted in showLoginProgressDialog ends,
     * because dismissCurrentProgressDialog removes this callback. The UI dismissal is posted to
     * the main thread, while the client flag and disconnect run on the handler's own thread.
     */
    private Runnable progressDialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    dismissCurrentProgressDialog();
                }
            });
            client.setIsTimeouted(true);
            client.disconnect(false);
        }
    };
    /**
     * Non-null only while the spinner is showing; showLoginProgressDialog uses null as its "not
     * showing" test, so repeated calls do not stack spinners.
     */
    private Dialog mProgressDialog;
    /**
     * The single alert dialog on screen; each new alert dismisses the previous one before it
     * replaces it here.
     */
    private Dialog mDialog;
    private View actionBarLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.log(TAG, "onCreate");
        writeLogging.writeLog("APP", "SecondAuthActivity,onCreate,,");


        setContentView(R.layout.activity_second_auth);
        setInsets(false);

        actionBarLayout = findViewById(R.id.login_action_bar);

        TextView actionBarTitle = (TextView)actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getText(R.string.Secondauth_logintoken));
        actionBarLayout.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) SecondAuthActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(actionBarLayout.getWindowToken(), 0);
                finish();
            }
        });

        setupUI();
    }


    @Override
    protected void onStop() {
        super.onStop();
        dismissCurrentProgressDialog();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the onStop cleanup; both steps do nothing when the fields are already null.
        super.onDestroy();
        dismissCurrentProgressDialog();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onProvisioned(final String initialJson) {
        super.onProvisioned(initialJson);
        DLog.log(TAG, "onProvisioned initialJson : " + initialJson);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentProgressDialog();
                try {
                    JSONObject userProfile = new JSONObject(initialJson);
                    DLog.log(TAG, "onProvisioned userProfile : " + userProfile);
                    DLog.log(TAG, "onProvisioned userProfile.has('UserID') : " + userProfile.has("UserId"));
                    if (userProfile.has("UserId")) {
                        String userID = userProfile.getString("UserId");
                        DLog.log(TAG, "onProvisioned userID : " + userID);
                        DLog.log(TAG, "onProvisioned repository.getMine().getUserID() : " + repository.getMine().getUserID());

                        if (userID.equals(repository.getMine().getUserID())) {
                            DLog.log(TAG, "onProvisioned startMainActivity 77 <==============");
                            Intent intent = new Intent(SecondAuthActivity.this, MainActivity.class);
                            intent.putExtra("IsReady", true);
                            dismissCurrentProgressDialog();
                            startActivity(intent);
                            // RESULT_OK tells a caller that started this screen for a result that
                            // the check succeeded before this activity finishes.
                            Intent resultIntent = new Intent();
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "SecondAuthActivity,onProvisioned,Exception," + e.getMessage());
                }
            }
        });


    }

    @Override
    public void onProfile(String profileAttributesJson) {
        super.onProfile(profileAttributesJson);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentProgressDialog();
                try {
                    RootActivity.repository.setLastLockerInfo(null);

                    JSONObject userProfile = new JSONObject(profileAttributesJson);

                    writeLogging.writeLog("APP", "SecondAuthActivity,onProfile,userProfile.has(UserID)," + userProfile.has("UserID"));

                    if (userProfile.has("UserID")) {
                        String userID = userProfile.getString("UserID");
                        writeLogging.writeLog("APP", "SecondAuthActivity,onProfile,userID " + userID + ":repository.getMine().getUserID() " + RootActivity.repository.getMine().getUserID() +",");

                        if (userID.equals(repository.getMine().getUserID())) {
                            DLog.log(TAG, "onProvisioned startMainActivity 88 <==============");

                            Intent intent = new Intent(SecondAuthActivity.this, MainActivity.class);
                            intent.putExtra("IsReady", true);
                            dismissCurrentProgressDialog();

                            startActivity(intent);
                            Intent resultIntent = new Intent();
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    writeLogging.writeLog("APP", "SecondAuthActivity,onProfile,Exception," + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onError(int errorReason, String errorMsg) {
        super.onError(errorReason, errorMsg);
    }

    /**
     * Shows the token-failure message in the shared one-button layout. Any alert already in
     * mDialog is dismissed before the new one replaces it, and the spinner is closed so the
     * message is not hidden behind it.
     */
    private void showTokenFailDialog() {

        mDialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate (R.layout.custom_next_version_dialog, null, false);

        TextView mTitleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        mTitleView.setText(getString(R.string.Secondauth_imputmsg));

        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                mDialogBuilder = null;
            }
        });

        mDialogBuilder.setView(dialogView);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = mDialogBuilder.show();
        dismissCurrentProgressDialog();
    }

    /**
     * Follows the same pattern as showTokenFailDialog, with the check-ID-or-password message.
     */
    private void showLoginFailDialog() {

        mDialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate (R.layout.custom_next_version_dialog, null, false);

        TextView mTitleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        mTitleView.setText(getString(R.string.CheckIDorPassword));

        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                mDialogBuilder = null;
            }
        });

        mDialogBuilder.setView(dialogView);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = mDialogBuilder.show();
        dismissCurrentProgressDialog();
    }

    @Override
    public void onDisconnected(final int reason, boolean isUser) {
        super.onDisconnected(reason, isUser);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLog.log(TAG, "onDisconnected reason : " + reason);
                if ((reason == 0) || (reason == 9)) {
                    showNetworkConnectErrorDialog();
                } else if (reason == 5) {
                    showLoginFailDialog();
                } else if (reason == 4) {
                    showLoginFailDialog();
                } else if (reason == 3) {
                    showLoginFailDialog();
                } else if (reason == 7) {
                    // Session Key Fail Process
                    String sessionKey = RootActivity.client.getSessionKey();
                    // For reason 7, a client session key of "failure" or "required" shows the
                    // token dialog. Otherwise the single character at index 7 of the stored
                    // password token decides: anything but "1" shows the login failure, and "1"
                    // shows nothing.
                    if (sessionKey != null && (sessionKey.equals("failure") || sessionKey.equals("required"))){
                        showTokenFailDialog();
                    } else {
                        String sessionKeyPro = ProPTTClient.getInstance(SecondAuthActivity.this).getPasswordToken().substring(7,8);
                        if ((sessionKeyPro == null) || !sessionKeyPro.equals("1")) {
                            showLoginFailDialog();
                        }
                    }
                }

                dismissCurrentProgressDialog();
            }
        });
    }

    /**
     * Binds the views and their listeners; the login button tracks whether the input is empty.
     */
    private void setupUI() {
        activityChangeLayout = (LinearLayout)findViewById(R.id.secondauth_layout);
        loginText = (TextView)findViewById(R.id.login_logo_text);
        editPassword = (EditText) findViewById(R.id.pw_input);
        loginButton = (Button)findViewById(R.id.login_button);

        loginText.setText(getText(R.string.Secondauth_description));

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This runs on every edit, so clearing the field disables the button again.
                loginButton.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed key goes to the client untrimmed, and the client is marked not
                // connected before login() starts the service.
                String userSessionKey = editPassword.getEditableText().toString();
                RootActivity.client.setSessionKeyByUser(userSessionKey);
                RootActivity.client.setConnected(false);
                login();
            }

        });

        // Touching the background hides the keyboard; returning false leaves the touch unconsumed
        // so the layout's normal handling still runs.
        activityChangeLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activityChangeLayout.getWindowToken(), 0);
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.log(TAG, "Activity Result : requestCode =>" + requestCode + ", resultCode =>" + resultCode + ", data => " + data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * When the repository restricts use to the mobile network, login goes ahead only if both the
     * telephony data check and the mobile data check pass. Otherwise the network error dialog
     * shows and no service is started.
     */
    private void login() {
        writeLogging.writeLog("APP", "SecondAuthActivity,login,,");
        if (repository.isUseOnlyMobileNetwork()) {
            if (isTelephonyDataEnabled() && isMobileDataEnabled()) {
                RootActivity.client.setConnected(false);
                loginInternal();
            } else {
                showNetworkConnectErrorDialog();
            }
        } else {
            client.setConnected(false);
            loginInternal();
        }
    }

    /**
     * Uses the same one-button layout as the other alerts. Its OK handler sets mDialog to null
     * even when it was already null.
     */
    private void showNetworkConnectErrorDialog() {
        mDialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate (R.layout.custom_next_version_dialog, null, false);

        TextView mTitleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        mTitleView.setText(getString(R.string.NetworkConnectError));

        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null)
                    mDialog.dismiss();
                mDialog = null;
                mDialogBuilder = null;
            }
        });

        mDialogBuilder.setView(dialogView);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = mDialogBuilder.show();
        dismissCurrentProgressDialog();
    }

    /**
     * From Android O on, a service started from here must be started with startForegroundService;
     * the repository records that this path was taken.
     */
    private void loginInternal() {
        serviceIntent = new Intent(this, PTTService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
            repository.setStartForegroundService(true);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * Shows a non-cancelable spinner and arms the 60000 ms (60 s) timeout. The callback is removed
     * first, so only one timeout is pending. A call while a spinner already exists does nothing,
     * so it does not restart the timeout.
     */
    public void showLoginProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this, R.style.MyDialog);
            mProgressDialog.setCancelable(false);
            mProgressDialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mProgressDialog.show();
            progressDialogTimeoutHandler.removeCallbacks(progressDialogTimeoutRunnable);
            progressDialogTimeoutHandler.postDelayed(progressDialogTimeoutRunnable, 60000L);
        }
    }

    /**
     * Clears the field and cancels the timeout even when no spinner is showing, so every result
     * path can call it without checking first.
     */
    private void dismissCurrentProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        progressDialogTimeoutHandler.removeCallbacks(progressDialogTimeoutRunnable);
    }
}
