package com.lorletra.proptt.upload.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import org.json.JSONObject;

/**
 * Login screen: the user ID, password and server address are stored under the keys that
 * IntroActivity's auto-login reads back, and PTTService logs in with them.
 */
public class LoginActivity extends RootActivity {

    private final int SECOND_AUTH_ACTIVITY = 3010;

    private View actionBarLayout;
    private EditText editID, editPassword, editServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setInsets(false);
        setupUI();
    }

    private void setupUI() {
        actionBarLayout = findViewById(R.id.login_action_bar);
        TextView actionBarTitle = actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(R.string.label_login));

        editID = findViewById(R.id.id_input);
        editPassword = findViewById(R.id.pw_input);
        editServer = findViewById(R.id.server_input);

        editID.setText(repository.loadString("KEY_USERID", ""));
        editServer.setText(repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", ""));

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String id = editID.getText().toString().trim();
        String password = editPassword.getText().toString();
        String server = editServer.getText().toString().trim();
        if (id.isEmpty() || password.isEmpty() || server.isEmpty()) {
            showAlertDialog(getString(R.string.LoginEmptyField), getString(R.string.OK), null);
            return;
        }
        writeLogging.writeLog("USR", "LoginActivity,login,,");

        repository.saveString("KEY_USERID", id);
        repository.getMine().setUserID(id);
        repository.saveString("KEY_USER_PASSWORD", Util.sha512(password));
        repository.getMine().setSha512Password(Util.sha512(password));
        repository.saveString("KEY_USER_PLAIN_PASSWORD", password);
        repository.getMine().setPlainPassword(password);
        // The same steps as an INI ServerAddress in RootActivity.setIni: direct input, and the
        // provision URI built from the address.
        repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", server);
        repository.saveBool("KEY_SERVER_SETTING_AUTO", false);
        extClient.setProvisionServerURI(server);

        client.setConnected(false);
        showProgressDialog();

        Intent intent = new Intent(this, PTTService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
            repository.setStartForegroundService(true);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onProvisioned(String initialJson) {
        super.onProvisioned(initialJson);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                try {
                    JSONObject userProfile = new JSONObject(initialJson);
                    if (userProfile.has("UserId") && userProfile.getString("UserId").equals(repository.getMine().getUserID())) {
                        MainActivity.bIsStartedVideoShareByUser = false;
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("IsReady", true);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    writeLogging.writeLog("APP", "LoginActivity,onProvisioned,Exception," + e.getMessage());
                }
            }
        });
    }

    /**
     * Same reasons as SecondAuthActivity: 0 and 9 are network errors, 3, 4 (also the SDK's
     * licence refusal), 5 and 8 a failed login, 7 asks for the second-factor token.
     */
    @Override
    public void onDisconnected(int reason, boolean poweroff) {
        super.onDisconnected(reason, poweroff);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLog.log(TAG, "onDisconnected reason : " + reason);
                dismissProgressDialog();
                if (reason == 0 || reason == 9) {
                    showAlertDialog(getString(R.string.NetworkConnectError), getString(R.string.OK), null);
                } else if (reason == 3 || reason == 4 || reason == 5 || reason == 8) {
                    showAlertDialog(getString(R.string.CheckIDorPassword), getString(R.string.OK), null);
                } else if (reason == 7) {
                    startActivityForResult(new Intent(LoginActivity.this, SecondAuthActivity.class), SECOND_AUTH_ACTIVITY);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SecondAuthActivity opens MainActivity itself when the token is accepted.
        if (requestCode == SECOND_AUTH_ACTIVITY && resultCode == RESULT_OK) {
            finish();
        }
    }
}
