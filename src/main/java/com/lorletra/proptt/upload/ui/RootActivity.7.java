package com.lorletra.proptt.upload.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.listener.OnPTTServiceEvent;
import com.lorletra.proptt.upload.listener.OnUploadServiceEvent;
import com.lorletra.proptt.upload.utils.ActivityManager;
import com.lorletra.proptt.upload.utils.DLog;
import com.lorletra.proptt.upload.utils.URLDecoder;
import com.lorletra.proptt.upload.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent {
    public enum UpgradeType {
                UPGRADE_NONE,
                UPGRADE_SELECT,
                UPGRADE_MUST
    }

    public final String TAG = getClass().getSimpleName();

    public AlertDialog dialog;

    protected static SSLContext sslContext = null;

    public Dialog upgradeDialog;
    public ProgressBar text;
    public TextView text2;
    public TextView cancel;
    public TextView retry;
    public TextView title;

    protected static PTTPreferences preferences;
    protected static PTTRepository repository;
    protected Dialog mDialog;
    protected androidx.appcompat.app.AlertDialog.Builder dialogBuilder;

    protected Dialog progressDialog;

    private Handler progressDialogTimeoutHandler = new Handler();


    public void showFloatingnSettingDialog() {
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setGravity(Gravity.CENTER);
        dialogTitle.setText(getString(R.string.FloatingRequriedMessage));

        dialogView.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        TextView delete = (TextView) dialogView.findViewById(R.id.txt_delete_button);
        delete.setText(getString(R.string.OK));
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                RootActivity.this.startActivity(intent);
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        dialogBuilder.setView(dialogView);

        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = dialogBuilder.show();
    }

    public UpgradeType isRecommendUpdate(JSONObject jobj) {
        try {
            String currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String lastAppVersion = null;

            if (jobj.has("LastAppVersion")) {
                lastAppVersion = jobj.getString("LastAppVersion");
            }

            if (lastAppVersion != null) {
                if (Util.compareVersions(currentAppVersion, lastAppVersion) < 0) {
                    return UpgradeType.UPGRADE_SELECT;
                }
            }
        } catch (Exception e) {
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "RootActivity,isRecommendUpdate,Exception," + e.getMessage());
        }
        return UpgradeType.UPGRADE_NONE;
    }

    public void gotoUpgrade() {
        JSONObject provisionResult = repository.getProvisionResult();

        if (provisionResult != null) {
            try {
                String upgradeUrl = "";
                String strUpgradeURL = provisionResult.getString("UpgradeURL");
                upgradeUrl = URLDecoder.decode(strUpgradeURL);

                if (upgradeUrl.endsWith(".apk")) {

                    if (Build.VERSION.SDK_INT >= 33) {
                        new DownloadFileFromApk().execute(upgradeUrl);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //앱에서 퍼미션을 요청하고, 허가해주고 할때 Landmark임.
                        if (ActivityCompat.checkSelfPermission(RootActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(RootActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1015);
                        } else {
                            new DownloadFileFromApk().execute(upgradeUrl);
                        }
                    } else {
                        new DownloadFileFromApk().execute(upgradeUrl);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                //back up 용 공식홈
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.vendor.example/en/support_download.html"));
                startActivity(i);
            }
        }

        dismissAlertDialog();
    }

    public void showUpgrageProgressDialog() {
        upgradeDialog = new Dialog(RootActivity.this);
        upgradeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        upgradeDialog.setCancelable(false);
        upgradeDialog.setContentView(R.layout.dialog_progress);

        text = (ProgressBar) upgradeDialog.findViewById(R.id.progress_horizontal);
        text2 = (TextView) upgradeDialog.findViewById(R.id.value);
        cancel = (TextView) upgradeDialog.findViewById(R.id.cancel);
        retry = (TextView) upgradeDialog.findViewById(R.id.retry);
        title = (TextView) upgradeDialog.findViewById(R.id.title);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancel = true;
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
            }
        });

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                gotoUpgrade();
            }
        });

        upgradeDialog.show();
        upgradeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected boolean isCancel = false;

    public void installAPK(String apkName) {
        try {
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                file = new File(this.getExternalCacheDir().getAbsolutePath() + "/" + apkName);
            } else {
                file = new File(Environment.getExternalStorageDirectory() + "/" + apkName);

            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(this, "com.lorletra.proptt.upload.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(file);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivity(intent);
            finish();
            dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.MyDialog);
            progressDialog.setCancelable(false);
            ProgressBar pb = new ProgressBar(this);
            progressDialog.addContentView(pb, new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
            progressDialog.show();
            progressDialogTimeoutHandler.removeCallbacks(progressDialogTimeoutRunnable);
            progressDialogTimeoutHandler.postDelayed(progressDialogTimeoutRunnable, 10 * 1000);
        }
    }


    /**
     * 업그레이드 확인 다이얼로그
     *
     * @param titleText   title
     * @param contentText content
     * @param confirmText 확인 button
     * @param cancelText  취소 button
     * @param listener    확인 button listener (null이면 다이얼로그를 닫는다)
     * @param listener2   취소 button listener (null이면 다이얼로그를 닫는다)
     */
    public void showUpgradeDialog(String titleText, String contentText, String confirmText, String cancelText, View.OnClickListener listener, View.OnClickListener listener2) {
        dismissAlertDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(RootActivity.this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        dialogTitle.setText(titleText);

        TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_content);
        dialogContent.setText(contentText);

        TextView delete = (TextView) dialogView.findViewById(R.id.txt_delete_button);
        TextView cancel = (TextView) dialogView.findViewById(R.id.txt_cancel_button);
        delete.setText(confirmText);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        if (listener != null) {
            delete.setOnClickListener(listener);
        } else {
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        if (listener2 != null) {
            cancel.setOnClickListener(listener2);
        } else {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }
        cancel.setText(cancelText);
        builder.setView(dialogView);

        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    protected static void trustAllHosts(boolean useRootCertificate){
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");

            if (sslContext == null) {
                sslContext = SSLContext.getInstance("TLS");
            }

            if (useRootCertificate) {
                byte[] certificateData = PTTRepository.ROOT_CERTIFICATE.getBytes();

                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(certificateData);
                X509Certificate ca = (X509Certificate) factory.generateCertificate(inputStream);

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);

                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                sslContext.init(null, tmf.getTrustManagers(), null);
            } else {
                sslContext.init(null, null, null);
            }
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
        } catch (CertificateException e) {
            e.getMessage();
        } catch (KeyStoreException e) {
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        } catch (KeyManagementException e) {
            e.getMessage();
        }
    }

    protected void onLocaleChanged() {
        DLog.log(TAG, "onLocaleChanged");

        PTTNotificationManager.getInstance(this).localeChanged();

        List<Activity> list = ActivityManager.getInstance().getActivityList();
        for (Activity activity : list) {
            activity.recreate();
        }
    }

    public boolean validateMicAvailability() {
        Boolean available = true;
        int SAMPLING_RATE_HZ = 44100;

        AudioRecord audioRecorder = new AudioRecord
                (MediaRecorder.AudioSource.MIC, SAMPLING_RATE_HZ,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_DEFAULT, SAMPLING_RATE_HZ);
        try {
            if (audioRecorder.getRecordingState()
                    != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;
            }
            audioRecorder.startRecording();
            if (audioRecorder.getRecordingState()
                    != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecorder.stop();
                available = false;
            }
            audioRecorder.stop();
        } finally {
            audioRecorder.release();
        }

        return available;
    }

    public static Boolean isWifi(Context context) {
        try {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network networkInfo = connManager.getActiveNetwork();

                if (networkInfo != null) {
                    NetworkCapabilities nc = connManager.getNetworkCapabilities(networkInfo);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return true;
                        }
                    }
                }
            } else {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return false;
    }

    public static Boolean isEthernet(Context context) {
        try {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network networkInfo = connManager.getActiveNetwork();

                if (networkInfo != null) {
                    NetworkCapabilities nc = connManager.getNetworkCapabilities(networkInfo);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return true;
                        }
                    }
                }
            } else {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return false;
    }

    public static Boolean isWifiOrEthernet(Context context) {
        try {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network networkInfo = connManager.getActiveNetwork();

                if (networkInfo != null) {
                    NetworkCapabilities nc = connManager.getNetworkCapabilities(networkInfo);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return true;
                        } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            return true;
                        }
                    }
                }
            } else {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return false;
    }
    public Boolean is2G(Context context) {

        Boolean res = false;

        try{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                int networkType = tm.getNetworkType();

                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        res = true;
                        break;
                }
            }
        }catch (Exception e){
            e.getStackTrace();
        }

        return res;
    }

    public Boolean is3G(Context context) {

        Boolean res = false;

        try{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                int networkType = tm.getNetworkType();

                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        res = true;
                        break;
                }
            }
        }catch (Exception e){
            e.getStackTrace();
        }

        return res;
    }
    public String byteCalculation(String bytes){
        try {
            Double tempBytesCount = Double.parseDouble(bytes);
            Double bytesCount = tempBytesCount;
            String[] s = { "bytes", "KB", "MB", "GB", "TB", "PB" };
            if (!bytes.equals("0")) {
                int idx = (int) Math.floor(Math.log(bytesCount) / Math.log(1024));
                DecimalFormat df = new DecimalFormat("#,###.##");
                bytesCount = bytesCount / Math.pow(1024, Math.floor(idx));
                return (df.format(bytesCount) + " " + s[idx]);
            } else {
                return "0 " + s[0];
            }
        } catch (Exception e) {
            e.getMessage();
        } return "0";

    }

    public int alreadyUsedKey(int keyCode) {
        PTTPreferences.ExternalButtonType externalButtonType = preferences.getExternalButtonType();
        if (externalButtonType == PTTPreferences.ExternalButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP) return 1;
        if (externalButtonType == PTTPreferences.ExternalButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return 1;
        if (preferences.getCustomButtonValue() == keyCode) return 1;

        // video sharing
        if (preferences.getVideoShareButtonValue() == keyCode) return 3;

        // previous channel
        if (preferences.getCustomChannelPreviousButtonValue() == keyCode) return 4;

        // next channel
        if (preferences.getCustomChannelNextButtonValue() == keyCode) return 5;

        // SOS
        if (preferences.getCustomSOSButtonValue() == keyCode) return 6;

        // play last PTT
        PTTPreferences.LastPTTPlayButtonType lastPTTPlayButtonType = preferences.getLastPTTPlayButtonType();
        if (lastPTTPlayButtonType == PTTPreferences.LastPTTPlayButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP) return 2;
        if (lastPTTPlayButtonType == PTTPreferences.LastPTTPlayButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return 2;
        if (preferences.getLastPTTPlayButtonValue() == keyCode) return 2;

        return 0;
    }

    /**
     * 디폴트 언어를 사용자 언어로 바꾼다
     */
    protected void setDefaultLocaleByUserLanguage() {
        try {
            PTTRepository repository = RootActivity.repository;
            if (repository != null) {
                Locale locale = repository.getMine().geLocale();
                Locale.setDefault(locale);
                com.lorletra.propttsdk.utils.DLog.log(TAG, "setDefaultLocaleByUserLanguage Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
                Configuration config = new Configuration();
                if(android.os.Build.VERSION.SDK_INT >= 24){
                    Configuration creatingConfiguration = getResources().getConfiguration();
                    creatingConfiguration.setLocale(locale);
                    getResources().updateConfiguration(creatingConfiguration, getResources().getDisplayMetrics());
                }else{
                    config.locale = locale;
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

}
