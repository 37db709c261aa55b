/*
 * Entry screen that restores the stored user, passwords and language, checks runtime permissions,
 * then either starts the PTT service for automatic login or opens LoginActivity. onCreate loads
 * saved values into the user info and applies the chosen locale. onResume either asks for
 * permissions or runs IntroAsync, which waits two seconds and then applies the auto-login rules.
 * When autoLogin starts PTTService, the screen stays open until onProvisioned reports a matching
 * user and opens MainActivity. Meanwhile onDisconnected restarts the service with a provision
 * action for disconnect reasons 0 and 9. Most shared state lives in inherited members such as
 * repository, preferences and client.
 */
package com.lorletra.proptt.upload.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.MyInfo;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class IntroActivity extends RootActivity
{
    /**
     * Request code passed to requestPermissions in setupUI; onRequestPermissionsResult acts only
     * on results carrying this value.
     */
    public static final int REQUEST_PERMISSION = 5000;
    private ImageView mImageLogo, mImageLogo2;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Agreement flags read by setBtnAccept, where 1 means agreed.
     */
    private int termsAgree, policyAgree;
    private Button btnAccept;
    private Animation up;
    private IntroAsync introAsync;
    private MyInfo myInfo;
    /**
     * Starts empty so the equals checks in IntroAsync work before any ID is loaded; onCreate fills
     * it from storage and IntroAsync may replace it.
     */
    private String myID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the first repository read below.
        InitializeSQLCipher();

        PTTNotificationManager.getInstance(this).cancelAllNotificationExceptOngoing();

        // The user info gets this stored ID; an empty string is kept when nothing was saved.
        myID = repository.loadString("KEY_USERID", "");
        DLog.log(TAG, "myID : " + myID);

        myInfo = repository.getMine();
        myInfo.setUserID(myID);

        // The device locale only supplies a fallback tag for a language the user saved. Simplified
        // Chinese, or plain Chinese, maps to "zh-Hans-CN" and Taiwan maps to "zh-Hant-TW"; other
        // locales give their language code, such as "en".
        Locale locale = Locale.getDefault();
        if(locale != null)
        {
            String lang = locale.getLanguage();
            if(locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE))
                lang = "zh-Hans-CN";
            else if(locale.equals(Locale.TAIWAN))
                lang = "zh-Hant-TW";

            String myLang = repository.loadString("KEY_USER_LANUAGE", lang);
            // Passing a whole tag such as "zh-Hans-CN" to new Locale gives a language-only locale,
            // so the three known tags are swapped for locales with a country. For example, a saved
            // "pt-BR" becomes language "pt" with country "BR", while a saved "en" stays a plain
            // language locale.
            locale = new Locale(myLang);

            if(myLang.equals("zh-Hans-CN"))
                locale = Locale.CHINA;
            else if(myLang.equals("zh-Hant-TW"))
                locale = Locale.TAIWAN;
            else if(myLang.equals("pt-BR"))
                locale = new Locale("pt", "BR");

            try
            {
                // Each step has its own catch, so a failure here still lets the resource
                // configuration below be updated.
                Locale.setDefault(locale);
            }
            catch(Exception e){ e.printStackTrace(); }

            try
            {
                Configuration config = new Configuration();
                // From API 24 the current configuration is changed in place, so its other fields
                // are kept; older versions get a fresh Configuration that carries only the locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    config = getResources().getConfiguration();
                    config.setLocale(locale);
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }
                else
                {
                    config.locale = locale;
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }
            }
            catch(Exception e){ e.printStackTrace(); }

            // The user info keeps the saved tag, not the Locale object, e.g. "zh-Hans-CN" rather
            // than zh_CN.
            myInfo.setLanguage(myLang);
        }

        // Both the SHA-512 form and the plain form are restored; each becomes an empty string when
        // nothing was saved.
        myInfo.setSha512Password(repository.loadString("KEY_USER_PASSWORD", ""));
        myInfo.setPlainPassword(repository.loadString("KEY_USER_PLAIN_PASSWORD", ""));

        setContentView(R.layout.activity_intro);

        // Preferences must be loaded before the button types are read from them; the client
        // receives each enum as its ordinal number.
        preferences.loadAllPreferences();
        preferences.setForceAppExit(false);
        client.setPushToTalkButtonType(preferences.getPushButtonPressType().ordinal());
        client.setBluetoothButtonType(preferences.getBluetoothButtonType().ordinal());

        setIni();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so coming back to this screen, for instance after the settings
        // page opened from the permission alert, checks permissions again and may start
        // IntroAsync.
        setupUI();
    }

    /**
     * A null permission list means nothing needs asking, so the intro starts at once. Otherwise it
     * starts only when hasPermissions accepts the list; if not, the system request is shown and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void setupUI()
    {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ProPTT2Upload/ProPTT2.ini";
        File file = new File(filePath);

        // The second logo is hidden on every resume.
        mImageLogo2 = (ImageView) findViewById(R.id.img_logo2);
        if(mImageLogo2 != null)
            mImageLogo2.setVisibility(View.GONE);

        String[] arrPerm = getRequiredPermissionList();
        if(arrPerm == null)
        {
            introAsync = new IntroAsync();
            introAsync.execute();
        }
        else
        {
            if(hasPermissions(this, arrPerm))
            {
                introAsync = new IntroAsync();
                introAsync.execute();
            }
            else
                ActivityCompat.requestPermissions(this, arrPerm, REQUEST_PERMISSION);
        }
    }

    public void setTermsAgree(int agree)
    {
        termsAgree = agree;
    }

    public void setPolicyAgree(int agree)
    {
        policyAgree = agree;
    }

    /**
     * Enables the accept button only when both flags are exactly 1; any other pair, such as 1 and
     * 0, disables it.
     */
    public void setBtnAccept()
    {
        if(termsAgree == 1 && policyAgree == 1)
        {
            btnAccept.setEnabled(true);
        }
        else
        {
            btnAccept.setEnabled(false);
        }
    }

    /**
     * Plays the animation on the target view and keeps its final frame, hides the firm name at
     * once, and reveals the accept-and-continue layout only when the animation ends.
     */
    private void setAnimation(View target, Animation animation)
    {
        animation.setFillAfter(true);
        findViewById(R.id.txt_firm_name).setVisibility(View.GONE);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(android.view.animation.Animation animation) { }

            public void onAnimationRepeat(android.view.animation.Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                findViewById(R.id.layout_accept_continue).setVisibility(View.VISIBLE);
            }
        });

        target.startAnimation(animation);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * grantResults is not read; the needed permissions are checked again directly, so the outcome
     * reflects the current state rather than the answer list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_PERMISSION)
        {
            try {
                boolean granted;
                // The needed set depends on the API level. From 33 it is notifications, phone
                // state and Bluetooth connect; below 23 runtime permissions do not exist, so the
                // check passes; in between it is external storage writing and phone state.
                if (Build.VERSION.SDK_INT >= 33) // Android 13 이상
                    granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Android 6.0 미만인 경우
                    granted = true;
                } else
                    granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

                if (!granted) {
                    // The dialog field blocks a second alert while one is showing. OK opens this
                    // app's details page in system settings and clears the field; Stop closes the
                    // screen.
                    if (dialog == null)
                        showAlertDialog(getString(R.string.NeedPermission), "", getString(R.string.OK), getString(R.string.Stop),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(intent);

                                        if (dialog != null) {
                                            dialog.dismiss();
                                            dialog = null;
                                        }
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                    // Without the permissions the flow stops here and nothing navigates onward.
                    return;
                }
            }
            catch(Exception e){ e.getStackTrace(); return; }

            try {
                // Once permissions are granted, this path goes straight to LoginActivity instead
                // of running IntroAsync, so no automatic login starts from here.
                setIni();
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                showProgressDialog();

                // The log entry includes the store-version flag and is written after the progress
                // dialog appears and before the switch to LoginActivity.
                writeLogging.writeLog("USR", "IntroActivity,setupUI," + repository.isStoreVersion() + ",startActivity LoginActivity");
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Clears the provisioning server address stored for myID and marks the client as not
     * connected, then starts PTTService. From API 26 the service is started as a foreground
     * service and the repository records that. The activity stays open and waits for
     * onProvisioned.
     */
    private void autoLogin()
    {
        preferences.setProvisionServerURI(myID, "");
        client.setConnected(false);

        Intent intent = new Intent(this, PTTService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(intent);
            repository.setStartForegroundService(true);
        }
        else
            startService(intent);
    }

    /**
     * super runs first; the JSON is then handled on the UI thread through runOnUiThread.
     */
    @Override
    public void onProvisioned(String initialJson)
    {
        super.onProvisioned(initialJson);

        DLog.log(TAG, "onProvisioned initialJson : " + initialJson);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject userProfile = new JSONObject(initialJson);
                    DLog.log(TAG, "onProvisioned userProfile : " + userProfile);
                    DLog.log(TAG, "onProvisioned userProfile.has('UserID') : " + userProfile.has("UserId"));

                    if(userProfile.has("UserId"))
                    {
                        String userID = userProfile.getString("UserId");
                        DLog.log(TAG, "onProvisioned userID : " + userID);
                        DLog.log(TAG, "onProvisioned repository.getMine().getUserID() : " + repository.getMine().getUserID());

                        if(userID.equals(repository.getMine().getUserID()))
                        {
                            DLog.log(TAG, "onProvisioned startMainActivity 11 <==============");
                            // The static video share flag is cleared before MainActivity starts,
                            // and the IsReady extra is passed as true.
                            MainActivity.bIsStartedVideoShareByUser = false;
                            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                            intent.putExtra("IsReady", true);
                            startActivity(intent);

                            // RESULT_OK is set for a caller that started this screen for a result,
                            // before the screen closes.
                            Intent result = new Intent();
                            setResult(Activity.RESULT_OK, result);
                            finish();
                        }
                    }
                }
                catch(Exception e)
                {
                    // Malformed JSON ends up here and is written to the app log under "APP" with
                    // its message; the screen stays open.
                    e.printStackTrace();

                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "IntroActivity,onProvisioned,Exception," + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDisconnected(int reason, boolean connected)
    {
        super.onDisconnected(reason, connected);

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Re-provision only when the stored credentials match a known user key
                if(reason == 0 || reason == 9) {
                    String serverAddr = repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
                    String userID = repository.getMine().getUserID();
                    String userKey = Util.md5(repository.getMine().getPlainPassword() + userID + serverAddr);

                    if(userDB.isExistUserKey(userID, userKey) == true)
                    {
                        // Restarts PTTService with the "action.provision" action, using the same
                        // API 26 foreground rule and flag as autoLogin.
                        Intent intent = new Intent(getApplicationContext(), PTTService.class);
                        intent.setAction("action.provision");
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            startForegroundService(intent);
                            repository.setStartForegroundService(true);
                        }
                        else
                            startService(intent);
                    }
                }
            }
        });
    }

    /**
     * Waits about two seconds off the UI thread. Then, on the UI thread, it merges the inherited
     * values userID, domain, autoLogIn and the passwords into storage and chooses between
     * automatic login and LoginActivity.
     */
    private class IntroAsync extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                // If interrupted, the trace is printed and onPostExecute still runs.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // myID takes the raw userID, without the domain.
            if(userID != null)
                myID = userID;

            // The check is a case-insensitive substring test, so "TRUE" or "True" both turn
            // auto-login on; a value without "true" leaves the preference unchanged.
            if(autoLogIn != null)
            {
                if(autoLogIn.toLowerCase().contains("true"))
                    preferences.setIsAutoLogin(true);
            }

            if(userID != null && userID.trim().equals("") == false && domain != null && domain.trim().equals("") == false && autoLogIn != null)
            {
                if(autoLogIn.toLowerCase().contains("true"))
                {
                    String id = userID + "@" + domain;
                    repository.saveString("KEY_USERID", id);
                    repository.getMine().setUserID(id);
                }
            }

            // An already hashed password is saved as given; otherwise a plain password is hashed
            // with SHA-512 before saving. Either way the plain password is saved too, so the key
            // check in onDisconnected and the check below can use it.
            if(encryptedUserPassword != null && encryptedUserPassword.trim().equals("") == false && autoLogIn != null
                    && autoLogIn.toLowerCase().contains("true"))
            {
                repository.saveString("KEY_USER_PASSWORD", encryptedUserPassword);
                repository.getMine().setSha512Password(encryptedUserPassword);
                repository.saveString("KEY_USER_PLAIN_PASSWORD", userPassword);
                repository.getMine().setPlainPassword(userPassword);
            }
            else if(userPassword != null && userPassword.trim().equals("") == false && autoLogIn != null)
                if(autoLogIn.toLowerCase().contains("true"))
                {
                    repository.saveString("KEY_USER_PASSWORD", Util.sha512(userPassword));
                    repository.getMine().setSha512Password(Util.sha512(userPassword));
                    repository.saveString("KEY_USER_PLAIN_PASSWORD", userPassword);
                    repository.getMine().setPlainPassword(userPassword);
                }

            repository.getMine().getSha512Password();
            String plain_password = repository.getMine().getPlainPassword();

            // When auto-login is on and only the mobile network may be used, both mobile data and
            // telephony data must be enabled, otherwise LoginActivity opens.
            if (preferences.isAutoLogin() == true)
            {
                if (repository.isUseOnlyMobileNetwork() == true)
                {
                    if(isMobileDataEnabled() == true && isTelephonyDataEnabled() == true)
                    {
                        // A non-null ini value decides alone: exactly "true" starts autoLogin, and
                        // anything else opens LoginActivity. When it is null, autoLogin runs only
                        // if both myID and the plain password are non-empty.
                        if(iniRepository.isNotGoingLoginScreen() != null)
                        {
                            if(iniRepository.isNotGoingLoginScreen().equals("true"))
                            {
                                DLog.log(TAG, "IntroAsync autoLogin 66 <==============");
                                autoLogin();
                            }
                            else
                            {
                                DLog.log(TAG, "IntroAsync LoginActivity 66 <==============");
                                Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                        else
                        {
                            if (myID.equals("") == false && plain_password != null && plain_password.equals("") == false)
                            {
                                DLog.log(TAG, "IntroAsync autoLogin 55 <==============");
                                autoLogin();
                            }
                            else
                            {
                                DLog.log(TAG, "IntroAsync LoginActivity 55 <==============");
                                Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                    else
                    {
                        DLog.log(TAG, "IntroAsync LoginActivity 44 <==============");
                        Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                else
                {
                    // Same rule as the mobile branch, without the network check.
                    if(iniRepository.isNotGoingLoginScreen() != null)
                    {
                        if(iniRepository.isNotGoingLoginScreen().equals("true"))
                        {
                            DLog.log(TAG, "IntroAsync autoLogin 33 <==============");
                            autoLogin();
                        }
                        else
                        {
                            DLog.log(TAG, "IntroAsync LoginActivity 33 <==============");
                            Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    else
                    {
                        if (myID.equals("") == false && plain_password != null && plain_password.equals("") == false)
                        {
                            DLog.log(TAG, "IntroAsync autoLogin 22 <==============");
                            autoLogin();
                        }
                        else
                        {
                            DLog.log(TAG, "IntroAsync LoginActivity 22 <==============");
                            Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
            else
            {
                // Reached when the auto-login preference is off, whatever the stored credentials
                // are.
                DLog.log(TAG, "IntroAsync LoginActivity 11 <==============");
                Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
