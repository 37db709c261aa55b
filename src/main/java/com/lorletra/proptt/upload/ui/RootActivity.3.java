package com.lorletra.proptt.upload.ui;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.lorletra.proptt.upload.core.ProPTTExtClient;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.INIRepository;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.listener.OnPTTServiceEvent;
import com.lorletra.proptt.upload.listener.OnUploadServiceEvent;
import com.lorletra.proptt.upload.utils.Crypt;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent  {

    protected static ProPTTExtClient extClient;
    protected static PTTPreferences preferences;
    protected static PTTRepository repository;
    public static INIRepository iniRepository;

    protected String serverAddress = null;
    protected String companyLogo = null;
    protected String domain = null;
    public String userID;
    public String userPassword;
    public String encryptedUserPassword;
    public String autoLogIn;
    public String autoReconnect;
    public String autoStart;
    public String useSecureLogin;
    public String useSSAID;
    public String useIMEI;
    public String usePhoneNumber;
    public String useMobileOnly;
    public String deviceCode;
    public String touchableDevice;
    public String nonScreenDevice;
    public String useSetupEdit;
    public String pttKeycode;
    public String sosKeycode;
    public String earphoneMode;
    public String useMP3mode;
    public String video1Keycode;
    public String video1Broadcast;
    public String video2Keycode;
    public String video2Broadcast;
    public String audioKeycode;
    public String pictureKeycode;
    public String startChannel;
    public String audioBroadcast;
    public String pictureBroadcast;
    public String useGoToVibration;

    public long elapsedTime;
    public long mLastClickTime = 0;


    public boolean isNetworkAvailable(final Context context)
    {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
            return true;
        return false;
    }

    public boolean isClickable() {
        long SPLASH_TIME_OUT = 600;
        long now = SystemClock.uptimeMillis();
        this.elapsedTime = now - mLastClickTime;
        mLastClickTime = now;
        return elapsedTime > SPLASH_TIME_OUT;
    }

    protected void setIni() {
        String iniFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ProPTT2 Upload/ProPTT2.ini";

        File iniFile = new File(iniFilePath);
        if (!iniFile.exists()) {
            this.companyLogo = null;
            this.serverAddress = null;
            this.domain = null;
            return;
        }

        try {
            if(Build.VERSION.SDK_INT >= 23 ) {
                if (!hasPermissions(this, INTROPERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, INTROPERMISSIONS, 5006);
                }
            }
            Properties properties = new Properties();
            properties.load(new FileInputStream(iniFile));

            this.companyLogo = "";
            this.companyLogo = properties.getProperty("CompanyLogo");

            this.domain = properties.getProperty("Domain");

            iniRepository.setCompanyLogo(companyLogo);
            iniRepository.setDomain(domain);

            this.serverAddress = properties.getProperty("ServerAddress");
            iniRepository.setServerAddress(serverAddress);

            this.deviceCode = properties.getProperty("DeviceCode");
            iniRepository.setDeviceCode(deviceCode);

            this.userID = properties.getProperty("UserID");
            iniRepository.setUserID(userID);

            this.userPassword = properties.getProperty("UserPassword");
            iniRepository.setUserPassword(userPassword);

            this.encryptedUserPassword = properties.getProperty("EncryptedUserPassword");
            iniRepository.setEncryptedUserPassword(encryptedUserPassword);

            this.autoLogIn = properties.getProperty("AutoLogIn");
            this.useMP3mode = properties.getProperty("UseMP3mode");

            this.useGoToVibration = properties.getProperty("UseGoToVibration");

            if (this.userID != null && !this.userID.trim().equals("")) {
                if (this.domain != null && !this.domain.trim().equals("")) {
                    String fullUserID = this.userID + "@" + this.domain;
                    repository.saveString("KEY_USERID", fullUserID);
                    repository.getMine().setUserID(fullUserID);
                }
            }

            if (this.autoLogIn != null && this.autoLogIn.equals("true")) {
                if (this.userID != null && !this.userID.trim().equals("")) {
                    if ((this.userPassword != null && !this.userPassword.trim().equals("")) ||
                            (this.encryptedUserPassword != null && !this.encryptedUserPassword.trim().equals(""))) {
                        iniRepository.setNotGoingLoginScreen("true");
                        if(this.encryptedUserPassword != null && !this.encryptedUserPassword.trim().equals("")) {
                            repository.saveString("KEY_USER_PASSWORD", this.encryptedUserPassword);
                            repository.getMine().setSha512Password(this.encryptedUserPassword);

                            if(this.userPassword != null) {
                                repository.saveString("KEY_USER_PLAIN_PASSWORD", this.userPassword);
                                repository.getMine().setPlainPassword(this.userPassword);
                            } else {
                                repository.saveString("KEY_USER_PLAIN_PASSWORD", "");
                                repository.getMine().setPlainPassword("");
                            }
                        } else {
                            if(this.userPassword != null && !this.userPassword.trim().equals("")) {
                                repository.saveString("KEY_USER_PASSWORD", Crypt.sha512(this.userPassword));
                                repository.getMine().setSha512Password(Crypt.sha512(this.userPassword));
                                repository.saveString("KEY_USER_PLAIN_PASSWORD", this.userPassword);
                                repository.getMine().setPlainPassword(this.userPassword);
                            }
                        }
                    } else {
                        iniRepository.setNotGoingLoginScreen(null);
                    }
                } else {
                    iniRepository.setNotGoingLoginScreen(null);
                }
            } else {
                iniRepository.setNotGoingLoginScreen(null);
            }

            this.autoReconnect = properties.getProperty("AutoReconnect");
            this.autoStart = properties.getProperty("AutoStart");
            this.video1Keycode = properties.getProperty("Video1Keycode");
            this.video1Broadcast = properties.getProperty("Video1Broadcast");
            this.video2Keycode = properties.getProperty("Video2Keycode");
            this.video2Broadcast = properties.getProperty("Video2Broadcast");
            this.audioKeycode = properties.getProperty("AudioKeycode");
            this.audioBroadcast = properties.getProperty("AudioBroadcast");
            this.pictureKeycode = properties.getProperty("PictureKeycode");
            this.pictureBroadcast = properties.getProperty("PictureBroadcast");
            this.startChannel = properties.getProperty("StartChannel");
            this.useSecureLogin = properties.getProperty("UseSecureLogin");
            this.useSSAID = properties.getProperty("UseSSAID");
            this.useIMEI = properties.getProperty("UseIMEI");
            this.usePhoneNumber = properties.getProperty("UsePhoneNumber");
            this.useMobileOnly = properties.getProperty("UseMobileOnly");
            this.nonScreenDevice = properties.getProperty("NonScreenDevice");
            this.touchableDevice = properties.getProperty("TouchableDevice");
            this.useSetupEdit = properties.getProperty("UseSetupEdit");
            this.pttKeycode = properties.getProperty("PTTKeycode");
            this.sosKeycode = properties.getProperty("SOSKeycode");
            this.earphoneMode = properties.getProperty("EarphoneMode");

            if(this.serverAddress != null && !this.serverAddress.trim().equals("")) {
                repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", this.serverAddress);
                repository.saveBool("KEY_SERVER_SETTING_AUTO",false);
                extClient.setProvisionServerURI(this.serverAddress);
            }

            if(this.autoLogIn != null && this.autoLogIn.toLowerCase().contains("true"))
            {
                iniRepository.setAutoLogIn(this.autoLogIn);
                preferences.setIsAutoLogin(true);
            }


            if(this.autoReconnect != null && this.autoReconnect.toLowerCase().contains("true"))
            {
                iniRepository.setAutoReconnect(this.autoReconnect);
                preferences.setFastRetry(true);
            }

            if(this.autoStart != null && this.autoStart.toLowerCase().contains("true"))
            {
                iniRepository.setAutoStart(this.autoStart);
                preferences.setIsAppRestartAfterReboot(true);
            }

            if(this.useSecureLogin != null)
            {
                if(this.useSecureLogin.toLowerCase().contains("true"))
                {
                    repository.setUseSSL(true);
                    iniRepository.setUseSecureLogin(this.useSecureLogin);
                }
                else if(this.useSecureLogin.toLowerCase().contains("false"))
                {
                    repository.setUseSSL(false);
                    iniRepository.setUseSecureLogin(this.useSecureLogin);
                }
            }

            if(this.useSSAID != null)
            {
                if(this.useSSAID.toLowerCase().contains("true"))
                {
                    repository.setUseSSAID(true);
                    iniRepository.setUseSSAID(this.useSSAID);
                }
                else if(this.useSSAID.toLowerCase().contains("false"))
                {
                    repository.setUseSSAID(false);
                    iniRepository.setUseSSAID(this.useSSAID);
                }
            }

            if(this.useIMEI != null)
            {
                if(this.useIMEI.toLowerCase().contains("true"))
                {
                    repository.setUseIMEI(true);
                    iniRepository.setUseIMEI(this.useIMEI);
                }
                else if(this.useIMEI.toLowerCase().contains("false"))
                {
                    repository.setUseIMEI(false);
                    iniRepository.setUseIMEI(this.useIMEI);
                }
            }

            if(this.usePhoneNumber != null)
            {
                if(this.usePhoneNumber.toLowerCase().contains("true"))
                {
                    repository.setUsePhoneNumber(true);
                    iniRepository.setUsePhoneNumber(this.usePhoneNumber);
                }
                else if(this.usePhoneNumber.toLowerCase().contains("false"))
                {
                    repository.setUsePhoneNumber(false);
                    iniRepository.setUsePhoneNumber(this.usePhoneNumber);
                }
            }

            if(this.useMobileOnly != null)
            {
                if(this.useMobileOnly.toLowerCase().contains("true"))
                {
                    repository.setUseOnlyMobileNetwork(true);
                    iniRepository.setUseMobileOnly(this.useMobileOnly);
                }
                else if(this.useMobileOnly.toLowerCase().contains("false"))
                {
                    repository.setUseOnlyMobileNetwork(false);
                    iniRepository.setUseMobileOnly(this.useMobileOnly);
                }
            }

            if(this.touchableDevice != null)
            {
                if(this.touchableDevice.toLowerCase().contains("true"))
                {
                    iniRepository.setTouchableDevice(this.touchableDevice);
                }
                else if(this.touchableDevice.toLowerCase().contains("false"))
                {
                    iniRepository.setTouchableDevice(this.touchableDevice);
                }
            }

            if(this.nonScreenDevice != null)
            {
                if(this.nonScreenDevice.toLowerCase().contains("true"))
                {
                    iniRepository.setNonScreenDevice(this.nonScreenDevice);
                }
                else if(this.nonScreenDevice.toLowerCase().contains("false"))
                {
                    iniRepository.setNonScreenDevice(this.nonScreenDevice);
                }
            }

            if(this.video1Keycode != null && !this.video1Keycode.trim().equals("")) {
                try {
                    int resultCode = Integer.parseInt(this.video1Keycode);
                    iniRepository.setVideo1Keycode(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
                }
            }

            if(this.video2Keycode != null && !this.video2Keycode.trim().equals("")) {
                try {
                    int resultCode = Integer.parseInt(this.video2Keycode);
                    iniRepository.setVideo2Keycode(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
                }
            }

            if(this.audioKeycode != null && !this.audioKeycode.trim().equals(""))
            {
                try {
                    int resultCode = Integer.parseInt(this.audioKeycode);
                    iniRepository.setAudioKeycode(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
                }
            }

            if(this.pictureKeycode != null && !this.pictureKeycode.trim().equals(""))
            {
                try {
                    int resultCode = Integer.parseInt(this.pictureKeycode);
                    iniRepository.setPictureKeycode(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                    WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
                }
            }

            if(this.video1Broadcast != null && !this.video1Broadcast.trim().equals("")) {
                iniRepository.setVideo1Broadcast(this.video1Broadcast.trim());
            }

            if(this.video2Broadcast != null && !this.video2Broadcast.trim().equals("")) {
                iniRepository.setVideo2Broadcast(this.video2Broadcast.trim());
            }

            if(this.audioBroadcast != null && !this.audioBroadcast.trim().equals("")) {
                iniRepository.setAudioBroadcast(this.audioBroadcast.trim());
            }

            if(this.pictureBroadcast != null && !this.pictureBroadcast.trim().equals("")) {
                iniRepository.setPictureBroadcast(this.pictureBroadcast.trim());
            }

            if(this.startChannel != null && !this.startChannel.trim().equals(""))
            {
                try {
                    int channel = Integer.parseInt(this.startChannel);
                    if (channel >= 0) {
                        iniRepository.setStartChannel(this.startChannel);
                    }
                } catch(Exception ex) {
                    ex.getStackTrace();
                }
            }

            if(this.useSetupEdit != null && !this.useSetupEdit.trim().equals("")) {
                iniRepository.setUseSetupEdit(this.useSetupEdit);
            }

            if(this.pttKeycode != null && !this.pttKeycode.trim().equals(""))
            {
                try {
                    int resultCode = Integer.parseInt(this.pttKeycode);
                    iniRepository.setPTTKeycode(this.pttKeycode);
                    preferences.setExternalButtonType(PTTPreferences.ExternalButtonType.CUSTOM);
                    preferences.setCustomButtonValue(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                }
            }

            if(this.sosKeycode != null && !this.sosKeycode.trim().equals(""))
            {
                try {
                    int resultCode = Integer.parseInt(this.sosKeycode);
                    iniRepository.setSOSKeycode(this.sosKeycode);
                    preferences.setSOSExternalButtonType(PTTPreferences.SOSExternalButtonType.CUSTOM);
                    preferences.setCustomSOSButtonValue(resultCode);
                } catch(Exception ex) {
                    ex.getStackTrace();
                }
            }

            if(this.earphoneMode != null) {
                if(this.earphoneMode.toLowerCase().contains("hold")) {
                    preferences.setEarphoneButtonValue(PTTPreferences.EarphoneButtonType.SPECIFIC_EARPHONE);
                } else if(this.earphoneMode.toLowerCase().contains("toggle")) {
                    preferences.setEarphoneButtonValue(PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_TOGGLE);
                }
            }

            if(this.useMP3mode != null)
            {
                if(this.useMP3mode.toLowerCase().contains("true"))
                {
                    preferences.setPlayMode(PTTPreferences.PlayMode.MP3);
                    iniRepository.setUseMP3mode(this.useMP3mode);
                }
                else if(this.useMP3mode.toLowerCase().contains("false"))
                {
                    preferences.setPlayMode(PTTPreferences.PlayMode.VOIP);
                    iniRepository.setUseMP3mode(this.useMP3mode);
                }
            }

        } catch(Exception ex) {
            ex.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,setIni,Exception," + ex.getMessage());
            return;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public String[] INTROPERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,

    };

}
