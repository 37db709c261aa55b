package com.lorletra.proptt.upload.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.listener.OnPTTServiceEvent;
import com.lorletra.proptt.upload.listener.OnUploadServiceEvent;
import com.lorletra.proptt.upload.utils.DLog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent {

    public final String TAG = this.getClass().getSimpleName();
    protected static ArrayList<String> arVideoDescriptionPreset = new ArrayList<String>();
    protected static ArrayList<String> arSelectedVideoDescriptionPreset = new ArrayList<String>();
    protected static int maxPresetSelection = 1;
    protected AlertDialog.Builder dialogBuilder;
    protected Dialog mDialog;
    protected boolean isCancel = false;

    public void showVideoDescriptionEnforcedPresetDialog(final boolean callStartVideoShare) {
        setDefaultLocaleByUserLanguage();
        DLog.log(TAG, "showVideoDescriptionPresetDialog Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
        dialogBuilder = new AlertDialog.Builder(RootActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_video_description_preset_dialog, null, false);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.setting_storage);
        tvTitle.setText(getString(R.string.VideoDescriptionTitle) + " (Max " + maxPresetSelection + ")");
        final EditText txt = (EditText) dialogView.findViewById(R.id.storage_capacity_input);
        final TextView tvClear = (TextView) dialogView.findViewById(R.id.storage_capacity_clear);
        final TextView tvSave = (TextView) dialogView.findViewById(R.id.storage_capacity_save);
        txt.setHint(" " + getString(R.string.SelectVideoDescription));

        final ArrayList<String> arTempVideoDescriptionPreset = (ArrayList<String>) arVideoDescriptionPreset.clone();
        arTempVideoDescriptionPreset.add(0, "[ " + getString(R.string.PresetList) + " ]");
        final String[] lists = arTempVideoDescriptionPreset.toArray(new String[arTempVideoDescriptionPreset.size()]);
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner_ip);
        DLog.log(TAG, "showVideoDescriptionPresetDialog arVideoDescriptionPreset : [" + arVideoDescriptionPreset + "] <==========");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lists);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        txt.setText(repository.getLastVideoDescription());

        // Open the preset list right after the dialog appears
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            spinner.performClick();
        }, 500);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    if (arSelectedVideoDescriptionPreset.size() < maxPresetSelection) {
                        String item = spinner.getSelectedItem().toString();
                        int endIndex = item.indexOf(":");
                        if (endIndex > 0)
                            item = item.substring(0, endIndex);
                        item = item.trim();
                        boolean isExists = false;
                        for (int i = 0; i < arSelectedVideoDescriptionPreset.size(); i++) {
                            if (arSelectedVideoDescriptionPreset.get(i).equals(item)) {
                                isExists = true;
                            }
                        }
                        if (!isExists) {
                            arSelectedVideoDescriptionPreset.add(item);
                            item = txt.getText().toString();
                            if (!item.isEmpty()) item += ",";
                            item = item + arSelectedVideoDescriptionPreset.get(arSelectedVideoDescriptionPreset.size() - 1);
                            txt.setText(item);
                            tvClear.setEnabled(true);
                            tvSave.setEnabled(true);
                        }
                    }
                    spinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        arSelectedVideoDescriptionPreset.clear();
        String[] presets = repository.getLastVideoDescription().split(",");
        DLog.log(TAG, "showVideoDescriptionPresetDialog presets.length=" + presets.length);
        for (int j = 0; j < presets.length; j++){
            if (!presets[j].isEmpty()) {
                arSelectedVideoDescriptionPreset.add(presets[j]);
                DLog.log(TAG, "showVideoDescriptionPresetDialog presets[j]=" + presets[j]);
            }
        }
        tvClear.setEnabled(arSelectedVideoDescriptionPreset.size() > 0);

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repository.setLastVideoDescription(txt.getText().toString());
                if (mDialog != null) mDialog.dismiss();
                if (callStartVideoShare)
                    startVideoShareAfterVideoDescriptionPresetDialog();
            }
        });

        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt.setText("");
                arSelectedVideoDescriptionPreset.clear();
                tvClear.setEnabled(false);
                tvSave.setEnabled(false);
            }
        });

        (dialogView.findViewById(R.id.storage_capacity_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) mDialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);

        if (mDialog != null) { mDialog.dismiss(); }
        mDialog = dialogBuilder.show();
    }

    protected void startVideoShareAfterVideoDescriptionPresetDialog() {

    }

    @Override
    public void onVideShareStopped() {

    }

    @Override
    public void onVideoShareDescriptionPreset(ProPTTChannel ak_todo, int i_todo, String description) {

    }

    public FileOutputStream fileOutput;
    public Dialog upgradeDialog;
    public ProgressBar text;
    public TextView text2;
    public TextView title;
    public TextView retry;
    protected boolean isError;

    public enum UpgradeType {UPGRADE_NONE, UPGRADE_SELECT, UPGRADE_MUST}

    protected static ProPTTClient client;
    protected static PTTRepository repository;
    protected static SSLContext sslContext = null;

    class MyHostnameVerifier implements HostnameVerifier {
        boolean useLocalTrustManager;
        public MyHostnameVerifier(boolean useLocalTrustManager) {
            this.useLocalTrustManager = useLocalTrustManager;
        }
        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (useLocalTrustManager && !client.getRootCACertificate().isEmpty()) {
                return true;
            } else {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }
    }

    public class DownloadFileFromApk extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showUpgrageProgressDialog();
        }

        @Override
        protected String doInBackground(String... f_url) {
            isError = false;
            try {
                /** Firstly try to use the system trusted CA list **/
                doProcess(false, DownloadFileFromApk.this, f_url);
            } catch (SSLHandshakeException e) {
                /** If the SSL cert doesn't match we'll handle that here by trying to use the internal cert bundle **/
                e.printStackTrace();
                try {
                    if(e.getMessage().indexOf("java.security.cert.CertPathValidatorException") >= 0) {
                        try {
                            doProcess(true, DownloadFileFromApk.this, f_url);
                            isError = false;
                        } catch (Exception e1) {
                            com.lorletra.propttsdk.utils.DLog.log(TAG, "DownloadFileFromURL doProcess Exception : " + e1.getMessage());
                            try {
                                doProcess(true, DownloadFileFromApk.this, f_url);
                                isError = false;
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                isError = true;
                            }
                        }
                    } else {
                        doProcess(false, DownloadFileFromApk.this, f_url);
                        isError = false;
                    }
                } catch (Exception ie) {
                    ie.printStackTrace();
                    isError = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    doProcess(false, DownloadFileFromApk.this, f_url);
                    isError = false;
                } catch (Exception ie) {
                    ie.printStackTrace();
                    isError = true;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            com.lorletra.propttsdk.utils.DLog.log(TAG, "onProgressUpdate progress : " + progress[0]);

            try {
                text.setProgress(Integer.parseInt(progress[0]));
                text2.setText(progress[0]+"%");
                title.setText(getString(R.string.Downloading));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
            // post-executing after downloaded is done.
            if (isCancel) {
                if (upgradeDialog != null) {
                    if (upgradeDialog.isShowing()) upgradeDialog.dismiss();
                }
            } else {
                retry.setVisibility(View.VISIBLE);
                title.setText(getString(R.string.DownloadFailed));
            }
        }

        private void doProcess(boolean useLocalTrustManager, AsyncTask task, String... f_url) throws Exception {
            String progress;
            int count;
            URL url = new URL(f_url[0]);

            trustAllHosts(useLocalTrustManager);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            if (f_url[0].toLowerCase().startsWith("https")) {
                if (sslContext != null)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new MyHostnameVerifier(useLocalTrustManager));
            }
            connection.connect();

            File updateFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getExternalCacheDir() : Environment.getExternalStorageDirectory();
            int idx = f_url[0].lastIndexOf("/");
            String fullFileName = "ProPTT2Upload.apk";
            if (idx > 0) {
                fullFileName = f_url[0].substring(idx + 1);
            }
            updateFile = new File(updateFile, fullFileName);
            if (updateFile.exists()) {
                updateFile.delete();
            }
            fileOutput = new FileOutputStream(updateFile);

            InputStream inputStream = connection.getInputStream();
            long total = 0;
            int file_size = connection.getContentLength();
            byte data[] = new byte[1024];
            isCancel = false;
            while ((count = inputStream.read(data)) > 0) {
                if (isCancel) {
                    break;
                }
                total += count;
                progress = "" + (total * 100 / file_size);
                fileOutput.write(data, 0, count);
                publishProgress(progress);
            }
            fileOutput.close();

            if (!isCancel) {
                installAPK(fullFileName);
            }
            if (upgradeDialog != null) {
                if (upgradeDialog.isShowing()) upgradeDialog.dismiss();
            }
        }
    }

    @Override
    public void onAwakeChannelUser(int i, String s) {

    }

    @Override
    public void onAwakeUser(String s) {

    }

    @Override
    public void onBuddyAccepted(int i, String s) {

    }

    @Override
    public void onBuddyDeleted(int i, String s) {

    }

    @Override
    public void onBuddyDenied(int i, String s) {

    }

    @Override
    public void onBuddyError(int i, int i1, String s) {

    }

    @Override
    public void onBuddyPhotoReceived(String s, int i, int i1, byte[] bytes) {

    }

    @Override
    public void onBuddyRequested(int i, String s, String s1) {

    }

    @Override
    public void onBuddyResult(int i, int i1, int i2, String s) {

    }

    @Override
    public void onBuddies(String s) {

    }

    @Override
    public void onChannel(String s) {

    }

    @Override
    public void onChannelCreated(int i) {

    }

    @Override
    public void onChannelDeleted(int i) {

    }

    @Override
    public void onChannelJoind(int i, String s) {

    }

    @Override
    public void onChannelLeaved(int i, String s) {

    }

    @Override
    public void onChannelLocked(int i, int i1, String s, int i2, String s1, String s2) {

    }

    @Override
    public void onChannelOpened(int i) {

    }

    @Override
    public void onChannelUnLocked(int i, int i1, String s) {

    }

    @Override
    public void onChannelUpdated(String s) {

    }

    @Override
    public void onChannels(String s) {

    }

    @Override
    public void onError(int i, String s) {

    }

    @Override
    public void onGroupOpened(int i) {

    }

    @Override
    public void onGroups(String s) {

    }

    @Override
    public void onMembers(String s) {

    }

    @Override
    public void onNotices(String s) {

    }

    @Override
    public void onOrganizations(String s) {

    }

    @Override
    public void onPresenceUpdated(String s, String s1) {

    }

    @Override
    public void onProfile(String s) {

    }

    @Override
    public void onProfileDeleted() {

    }

    @Override
    public void onProfileSearched(String s) {

    }

    @Override
    public void onProfileUpdated(String s) {

    }

    @Override
    public void onProvisionUpdated(String s) {

    }

    @Override
    public void onProvisioned(String s) {

    }

    @Override
    public void onResult(int i, int i1, String s) {

    }

    @Override
    public void onUsers(String s) {

    }

    @Override
    public void onChannelSearched(String s) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected(int i, boolean b) {

    }

    @Override
    public void onMainUIUpdated() {

    }

    @Override
    public void onThemeChanged(int i) {

    }

    @Override
    public void onLatency(long i) {

    }

    @Override
    public void onSysCommand(int i, String s, String s1) {

    }

    @Override
    public void OnUSBDeviceStatusChanged(int i) {

    }

    @Override
    public void onLogoImageDownloaded() {

    }

    @Override
    public void onHeadSetPlug(boolean b) {

    }

    @Override
    public void onRingerModeChanged() {

    }

    @Override
    public void onBluetoothStatusChanged(int i) {

    }

    @Override
    public void onSlotChanged(int i) {

    }

    @Override
    public void onChatReadFromWear() {

    }

    @Override
    public void onVoxDataCaptured(byte[] bytes, int i, long l) {

    }

    @Override
    public void onAudioRecodeTimerUpdated(long l) {

    }

    @Override
    public void onVideoRecodeTimerUpdated(long l) {

    }

    @Override
    public void onVideShareTimerUpdated(long l) {

    }

    @Override
    public void onFinishUpload(int i, int i1, String s) {

    }

    @Override
    public void onProcess(int i, int i1) {

    }

    @Override
    public void onReadyToUpload(int i) {

    }

    @Override
    public void onUploadPercentage(String s, int i, long l) {

    }

    @Override
    public void onErrorUpload(int i, String s) {

    }
}
