/*
 * Asks for the current option-lock password before reopening the lock settings screen. It reads
 * the lock type from the inherited preferences and labels the screen with it. It then hashes the
 * typed text with Util.sha512 and compares it with either the account digest or the stored
 * user-setting password. A match finishes this screen and starts PTTOptionLockActivity; a mismatch
 * shows an error dialog held in mDialog. The verify button is enabled only while the field has
 * text, and onDestroy dismisses any open dialog.
 */
package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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

public class PTTOptionLockConfirmationActivity extends RootActivity {

    /**
     * The account digest is read once in setupUI; the user-setting value is instead read from
     * preferences at each button press.
     */
    private String myPW;
    private Dialog mDialog;
    private MyInfo myInfo;
    private View actionBarLayout;
    private EditText confirmPW;
    private View layoutTryVerification;
    private Button btnVerification;
    private TextView optionLockPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_option_lock_confirmation);
        setInsets(false);

        setupUI();

        // The result is set as soon as the screen is created, so a caller using
        // startActivityForResult receives RESULT_OK however this screen is left.
        setResult(RESULT_OK);
    }

    @Override
    public void onProfile(String status) {
        super.onProfile(status);
    }

    private void setupUI() {
        myInfo = PTTRepository.getInstance(this).getMine();
        // The stored value is already a SHA-512 digest; input is hashed with Util.sha512 and
        // compared as a string, never as plain text.
        myPW = myInfo.getSha512Password();
        layoutTryVerification = findViewById(R.id.layout_try_verification);
        btnVerification = (Button) findViewById(R.id.btn_verification);
        confirmPW = (EditText) findViewById(R.id.confirm_pass_word);
        actionBarLayout = findViewById(R.id.email_verification_action_bar);
        optionLockPassword = (TextView) findViewById(R.id.option_lock_password);

        // Adjust the text sizes to the configured list font type
        float confirmPwFontSize = confirmPW.getTextSize();
        float optionLockPasswordFontSize = optionLockPassword.getTextSize();

        float confirmPwFontResize;
        float optionLockPasswordResize;

        // getTextSize returns pixels; sizes under 20px get a 5px step and larger sizes a 10px
        // step. For example, an 18px field becomes 13px for list font type 2 and 23px for type 0.
        if (confirmPwFontSize < 20) {
            confirmPwFontResize = 5;
        } else {
            confirmPwFontResize = 10;
        }

        if (optionLockPasswordFontSize < 20) {
            optionLockPasswordResize = 5;
        } else {
            optionLockPasswordResize = 10;
        }

        // Type 2 shrinks the text, type 0 enlarges it, and any other type reapplies the current
        // size. Under type 2, a size of 5px or less gets a step of 0 so the text never reaches
        // zero or below; for example, 4px stays 4px.
        if (preferences.getListFontType() == 2) {

            if (confirmPwFontSize <= 5) {
                confirmPwFontResize = 0;
            }

            if (optionLockPasswordFontSize <= 5) {
                optionLockPasswordResize = 0;
            }

            // COMPLEX_UNIT_PX matches the pixel value from getTextSize, so the step is applied in
            // raw pixels and not scaled again.
            confirmPW.setTextSize(TypedValue.COMPLEX_UNIT_PX, confirmPwFontSize - confirmPwFontResize);
            optionLockPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, optionLockPasswordFontSize -optionLockPasswordResize);
        } else if (preferences.getListFontType() == 0) {
            confirmPW.setTextSize(TypedValue.COMPLEX_UNIT_PX, confirmPwFontSize + confirmPwFontResize);
            optionLockPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, optionLockPasswordFontSize + optionLockPasswordResize);
        } else {
            confirmPW.setTextSize(TypedValue.COMPLEX_UNIT_PX, confirmPwFontSize);
            optionLockPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, optionLockPasswordFontSize);
        }

        // The label tells the user which password to type; the button handler checks the same
        // preference again at press time to choose the comparison.
        if (preferences.getLockPasswordType().equals(PTTPreferences.LockPasswordType.ACCOUNT_PASSWORD)) {
            optionLockPassword.setText(getString(R.string.AccountPassword));
        } else {
            optionLockPassword.setText(getString(R.string.UserSettingPassword));
        }

        // 액션바
        TextView actionBarMainText = (TextView)actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarMainText.setText(getResources().getString(R.string.PTTOptionLock));

        actionBarLayout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        confirmPW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text disables the button, and clearing the field after typing disables it
                // again.
                if (charSequence.length() > 0) {
                    btnVerification.setEnabled(true);
                } else {
                    btnVerification.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        btnVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both branches hash the input the same way and differ only in the reference
                // value: the cached account digest in myPW or the user-setting password read from
                // preferences now.
                if (preferences.getLockPasswordType().equals(PTTPreferences.LockPasswordType.ACCOUNT_PASSWORD)) {
                    if (Util.sha512(confirmPW.getText().toString()).equals(myPW)) {
                        // Calling finish before starting the settings screen keeps this
                        // confirmation screen off the back stack, so Back from settings does not
                        // return here.
                        finish();
                        Intent intent = new Intent(getApplicationContext(), PTTOptionLockActivity.class);
                        startActivity(intent);
                    } else {
                        showConfirmPassWordDialog();
                    }
                } else {
                    if (Util.sha512(confirmPW.getText().toString()).equals(preferences.getUserSettingPassword())) {
                        finish();
                        Intent intent = new Intent(getApplicationContext(), PTTOptionLockActivity.class);
                        startActivity(intent);
                    } else {
                        showConfirmPassWordDialog();
                    }
                }
            }
        });

    }

    /**
     * Builds the wrong-password dialog from a custom layout on each failure; any dialog already
     * showing is dismissed first, so repeated failures leave only one on screen.
     */
    private void showConfirmPassWordDialog() {

        final View dialogView = getLayoutInflater().inflate(R.layout.em_custom_ok_dialog, null);

        dialogView.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK dismisses but keeps the reference; a later call or onDestroy dismisses it
                // again, which does nothing to an already dismissed dialog.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setText(getString(R.string.PasswordWrong));

        TextView dialogIdText2 = ((TextView) dialogView.findViewById(R.id.fail_to_check_id2));
        // The second message line is cleared so only the current-password-wrong text is shown.
        dialogIdText2.setText(null);

        TextView dialogIdText = ((TextView) dialogView.findViewById(R.id.fail_to_check_id));
        dialogIdText.setText(getString(R.string.CurrentPasswordWrong));

        if (mDialog != null) {
            mDialog.dismiss();
        }

        changeFont(getApplicationContext(), dialogView);
        mDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here stops an open wrong-password dialog from outliving the activity window
        // it is attached to.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

}
