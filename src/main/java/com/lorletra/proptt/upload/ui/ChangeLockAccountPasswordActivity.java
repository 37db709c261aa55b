/*
 * Lets the user set a new lock password from two fields, the new password and its confirmation.
 * Text watchers on both fields update shared flags for length (four or more characters) and for a
 * match, and enable or disable the change button. A click with both flags set opens a confirmation
 * alert. Its OK handler stores the SHA-512 hash of the new password in preferences, makes the
 * user-setting password the lock type, sets RESULT_OK and finishes. Otherwise an error dialog
 * names the first failed check, and leaving a too-short new-password field raises the same kind of
 * dialog.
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
import com.lorletra.propttsdk.utils.DLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeLockAccountPasswordActivity extends RootActivity {
    private MyInfo myInfo;
    private String myPW;
    private String tempPW;
    private AlertDialog.Builder dialogBuilder;

    // 최종 확인
    private Boolean passWordCombinationFlag = true;
    /**
     * Starts false, so a click reports a mismatch until a watcher has compared the two fields.
     */
    private Boolean confirmPassWordFlag = false;
    /**
     * Set only by the new-password watcher when its text has at least four characters; the button
     * logic, the click handler and both error dialogs read it.
     */
    private Boolean fourOrMoreFlag = false;

    // UI
    private Button changeButton;
    private EditText newPW, confirmPW;
    private TextView newLockPasswordTxt, newLockPasswordDescription;
    private View actionBarLayout;

    private final int ERROR_CURRENT_PASSWORD = 1;
    private final int ERROR_NEW_PASSWORD = 2;
    /**
     * The error dialog now on screen, if any; kept so a new one replaces it instead of stacking,
     * and so onDestroy can close it.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_change_lock_password);

        setInsets(false);

        // setupUI looks up views, so it must run after setContentView.
        setupUI();

    }

    private void setupUI() {
        myInfo = PTTRepository.getInstance(this).getMine();
        myPW = myInfo.getSha512Password();

        changeButton = findViewById(R.id.btn_pw_change);
        newPW = findViewById(R.id.new_pw);
        confirmPW = findViewById(R.id.confirm_pw);
        newLockPasswordTxt = findViewById(R.id.new_lock_password_txt);
        newLockPasswordDescription = findViewById(R.id.new_lock_password_description);

        actionBarLayout = findViewById(R.id.change_password_action_bar);

        TextView title = actionBarLayout.findViewById(R.id.action_bar_title);
        title.setText(getResources().getString(R.string.ChangeLockPassword));

        View.OnClickListener backButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        actionBarLayout.findViewById(R.id.back_button).setOnClickListener(backButtonListener);

        // Both flags are checked again here because the confirm watcher enables the button on
        // length alone; e.g. new "1234" and confirm "123" leave the button enabled, and the click
        // shows the mismatch dialog instead of saving.
        changeButton.setOnClickListener(v -> {
            if (fourOrMoreFlag && confirmPassWordFlag) {
                showAlertDialog(getString(R.string.ChangeLockPasswordDescription), getString(R.string.OK), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes and clears the inherited alert reference before the activity
                        // finishes.
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        // Stores only the SHA-512 hash of the new text, then marks the
                        // user-setting password as the active lock password type.
                        preferences.setUserSettingPassword(Util.sha512(newPW.getText().toString()));
                        preferences.setLockPasswordType(PTTPreferences.LockPasswordType.USER_SETTING_PASSWORD);
                        // RESULT_OK tells the caller the change was saved; leaving by the back
                        // button keeps Android's default result, RESULT_CANCELED.
                        ChangeLockAccountPasswordActivity.this.setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            } else {
                showConfirmPassWordDialog();
            }
        });

        // When focus leaves a non-empty new-password field that fails the length or combination
        // flag, the error dialog appears at once rather than on a click; an empty field gets no
        // warning.
        newPW.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if(newPW.getText().toString().length() > 0) {
                        if(!(fourOrMoreFlag && passWordCombinationFlag)) {
                            showConfirmPassWordDialog2();
                        }
                    }
                }
            }
        });
        newPW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fewer than four characters (including empty) disables the button; four or more
                // enables it only if the confirmation matches.
                confirmPassWordFlag = s.toString().equals(confirmPW.getText().toString());
                if(s.length() > 0) {
                    if(s.length() >= 4) {
                        fourOrMoreFlag = true;
                        // A long enough password that does not match leaves the button as it was;
                        // e.g. with both fields at "1234", typing a fifth character into the new
                        // field keeps it enabled, and the click handler then catches the mismatch.
                        if(confirmPassWordFlag)
                            changeButton.setEnabled(true);

                    } else {
                        fourOrMoreFlag = false;
                        changeButton.setEnabled(false);
                    }
                } else {
                    fourOrMoreFlag = false;
                    changeButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The enabled state here follows only the new password's length; whether the
                // fields match is checked by the click handler.
                if(fourOrMoreFlag) {
                    changeButton.setEnabled(true);
                } else {
                    changeButton.setEnabled(false);
                }

                // The match is tested here and in the new password's watcher, so confirmPassWordFlag
                // follows an edit of either field.
                if (s.toString().equals(newPW.getText().toString())) {
                    confirmPassWordFlag = true;
                } else {
                    confirmPassWordFlag = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * The pattern is compiled on each call, and matches() runs twice, once for the DLog output and
     * once for the returned value.
     */
    private Boolean checkPassword(String pw) {
        // 영문, 특문, 숫자 - 8 ~ 255
        String password = "^(?=.*[a-zA-Z])(?=.*[`~!@#$%^&*()+=-_{}|;:',.<>/?\"])(?=.*[0-9]).{8,255}$";

        Pattern patternPassword = Pattern.compile(password);

        Matcher m3 = patternPassword.matcher(pw);
        DLog.log("pw", "" + m3.matches());
        return m3.matches();
    }

    /**
     * Builds the error dialog from the custom OK layout and picks one message in check order:
     * length, then combination, then match; it is reached only from a click whose flags failed, so
     * one branch always sets the message.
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

        // E.g. a new password "12" gets the length message even if the confirmation also differs,
        // because length is tested first.
        if (!fourOrMoreFlag) {
            ((TextView) dialogView.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordWrongFourLength));
        } else if (!passWordCombinationFlag) {
            ((TextView) dialogView.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordWrongComibnation));
        } else if (!confirmPassWordFlag) {
            ((TextView) dialogView.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordNotMatched));
        }

        // Any earlier error dialog is dismissed so only one shows at a time; mDialog then points
        // to the new one.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        changeFont(getApplicationContext(), dialogView);

        mDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .show();
    }

    /**
     * Same dialog as showConfirmPassWordDialog, used by the focus-loss listener; that listener
     * calls it only when the length or combination flag fails, so the match branch is never
     * reached from there.
     */
    private void showConfirmPassWordDialog2() {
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

        if (!fourOrMoreFlag) {
            ((TextView) dialogView.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordWrongFourLength));
        } else if (!passWordCombinationFlag) {
            ((TextView) dialogView.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordWrongComibnation));
        } else if (!confirmPassWordFlag) {
            ((TextView) dialogView.findViewById(R.id.fail_to_check_id)).setText(getString(R.string.PasswordNotMatched));
        }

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

        // Dismissing before the activity's window goes away avoids Android's leaked-window error.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
