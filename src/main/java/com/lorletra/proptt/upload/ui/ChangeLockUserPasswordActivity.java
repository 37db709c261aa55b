/*
 * Confirms the user-setting lock password before switching the lock back to the account password.
 * The verify button is enabled only while the input is non-empty, and a click hashes the input
 * with SHA-512 and compares it with the hash stored in preferences. On a match a confirmation
 * alert opens, and its OK handler sets the lock type to ACCOUNT_PASSWORD, returns RESULT_OK and
 * finishes. On a mismatch an error dialog reports that the current password is wrong.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.MyInfo;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.propttsdk.utils.Util;

public class ChangeLockUserPasswordActivity extends RootActivity {
    private MyInfo myInfo;
    private String myPW;

    private EditText confirmPW;
    private Button btnVerification;

    private TextView optionLockPassword;
    private View actionBarLayout, layoutTryVerification;
    /**
     * The error dialog on screen, if any; replaced on each failed attempt and closed in onDestroy.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_option_lock_confirmation);

        setInsets(false);

        // setupUI finds views, so it has to follow setContentView.
        setupUI();
    }

    private void setupUI() {
        myInfo = PTTRepository.getInstance(this).getMine();
        myPW = myInfo.getSha512Password();

        layoutTryVerification = findViewById(R.id.layout_try_verification);

        btnVerification = findViewById(R.id.btn_verification);
        confirmPW = findViewById(R.id.confirm_pass_word);

        actionBarLayout = findViewById(R.id.email_verification_action_bar);

        optionLockPassword = findViewById(R.id.option_lock_password);

        optionLockPassword.setText(getString(R.string.UserSettingPassword));

        TextView title = actionBarLayout.findViewById(R.id.action_bar_title);
        title.setText(getResources().getString(R.string.ChangeLockPassword));

        View.OnClickListener backButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        actionBarLayout.findViewById(R.id.back_button).setOnClickListener(backButtonListener);

        confirmPW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field disables verification, so a click always has some typed text to
                // hash.
                if (s.length() > 0) {
                    btnVerification.setEnabled(true);
                } else {
                    btnVerification.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hashes are compared: the typed text goes through Util.sha512, as
                // ChangeLockAccountPasswordActivity did when saving; if no hash is stored and the
                // getter returns null, equals gives false and the error dialog is shown.
                if (Util.sha512(confirmPW.getText().toString()).equals(preferences.getUserSettingPassword())) {
                    showAlertDialog(getString(R.string.ChangeLockPasswordDescription2), getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            // Only the lock type changes here; the stored user-setting hash stays
                            // in preferences.
                            preferences.setLockPasswordType(PTTPreferences.LockPasswordType.ACCOUNT_PASSWORD);
                            ChangeLockUserPasswordActivity.this.setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    showConfirmPassWordDialog();
                }
            }
        });
    }

    /**
     * Shows a fixed wrong-current-password message; any earlier error dialog is dismissed first,
     * so repeated failed clicks replace it rather than stack.
     */
    private void showConfirmPassWordDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.em_custom_ok_dialog, null);
        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null)
                    mDialog.dismiss();
            }
        });

        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(getString(R.string.PasswordWrong));
        ((TextView) dialogView.findViewById(R.id.fail_to_check_id2)).setText(null);
        ((TextView) dialogView.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.CurrentPasswordWrong));

        if (mDialog != null) {
            mDialog.dismiss();
        }

        changeFont(getApplicationContext(), dialogView);

        mDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .show();
    }

    /**
     * Only forwards the profile to RootActivity; nothing here is refreshed from it, so myInfo
     * keeps the value read in setupUI.
     */
    @Override
    public void onProfile(String profile) {
        // 내 정보 수신
        super.onProfile(profile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing the dialog while the activity is destroyed avoids a leaked-window error.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
