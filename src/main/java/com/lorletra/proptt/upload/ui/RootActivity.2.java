package com.lorletra.proptt.upload.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.DateFormat;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.listener.OnPTTServiceEvent;
import com.lorletra.proptt.upload.listener.OnUploadServiceEvent;
import com.lorletra.proptt.upload.service.KioskService;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.proptt.upload.utils.DLog;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent {
    public final String TAG = getClass().getSimpleName();

    protected static PTTPreferences preferences;
    protected static PTTRepository repository;

    public AlertDialog dialog;
    protected Dialog mDialog ;
    protected String serverAddress = null;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager.NetworkCallback restoreNetworkCallback;

    private boolean isReceiverRegistered = false;

    protected androidx.appcompat.app.AlertDialog.Builder dialogBuilder;

    protected RecordDB recordDB;


    /**
     * The previous dialog is dismissed first because only one is tracked in the field; overwriting
     * it would leave the old one on screen with no handle to close it. Back is swallowed and
     * outside touches are ignored, so the dialog closes only through its buttons. A null listener
     * makes that button just dismiss; a caller-supplied listener must dismiss the dialog itself.
     */
    public void showAlertDialog2(String title, String msg, String ok, String cancel,View.OnClickListener l,View.OnClickListener l2) {
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_ok_cancel_dialog2, null, false);

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        TextView dialogContent =  (TextView) dialogLayout.findViewById(R.id.dialog_content);
        dialogContent.setText(msg);

        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.txt_delete_button);
        TextView negativeButton = (TextView) dialogLayout.findViewById(R.id.txt_cancel_button);

        positiveButton.setText(ok);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (l != null) {
            positiveButton.setOnClickListener(l);
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        if (l2 != null) {
            negativeButton.setOnClickListener(l2);
        } else {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }
        negativeButton.setText(cancel);

        builder.setView(dialogLayout);
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Same rules as showAlertDialog2, but showing is deferred to the main looper; the second
     * content line is always cleared to an empty string.
     */
    public void showAlertDialog(String title, String content, String ok, View.OnClickListener l) {
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_ok_dialog, null, false);

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        TextView contentTitle = (TextView) dialogLayout.findViewById(R.id.fail_to_check_id);
        contentTitle.setText(content);

        TextView contentTitle2 = (TextView) dialogLayout.findViewById(R.id.fail_to_check_id2);
        contentTitle2.setText("");

        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        positiveButton.setText(ok);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (l != null) {
            positiveButton.setOnClickListener(l);
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        builder.setView(dialogLayout);

        // Showing is posted to the main looper instead of done inline, so this method may be
        // called from any thread; the posted run dismisses again because another dialog may have
        // been shown between the call and the post running.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A second dismiss is needed here: the one at the top of the method ran before the
                // post, and a dialog shown meanwhile would otherwise be orphaned when the field is
                // overwritten.
                dismissAlertDialog();
                dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
            }
        }, 0);


    }

    /**
     * Single-button variant with only a title; display is deferred to the main looper like the
     * other single-button form.
     */
    public void showAlertDialog(String title, String ok, View.OnClickListener l) {
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_ok_dialog2, null, false);

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        TextView positiveButton = (TextView) dialogLayout.findViewById(R.id.txt_ok);
        positiveButton.setText(ok);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (l != null) {
            positiveButton.setOnClickListener(l);
        } else {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        builder.setView(dialogLayout);

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAlertDialog();
                dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
            }
        }, 0);


    }


    public void dismissAlertDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("APP_LOCALE_CHANGED")) {
                onLocaleChanged();

            }
        }
    };

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Runs on a worker thread. Any earlier default callback held by the repository is dropped
     * first, so that only one process-binding request is active. When mobile data is reported on,
     * a cellular network with internet is requested; otherwise a cellular network without the
     * internet capability is asked for. When one becomes available the whole process is bound to
     * it, and the callback is stored so restoreNetwork can release it.
     */
    public void checkNetwork() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (repository.getNetworkDefaultCallback() != null) {

                        try {
                            // Unregistering a callback that the system no longer knows throws, so
                            // the failure is ignored and the stored reference is cleared
                            // regardless.
                            cm.unregisterNetworkCallback(repository.getNetworkDefaultCallback());
                        }catch (Exception e){
                            e.getStackTrace();
                        }

                        repository.setNetworkDefaultCallback(null);
                    }
                    NetworkRequest.Builder mRequestBuilder = new NetworkRequest.Builder();

                    if (isMobileDataEnabled()) {
                        mRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                        mRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    } else {
                        mRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                        mRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }

                    try {
                        networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    cm.bindProcessToNetwork(network);
                                } else {
                                    //This method was deprecated in API level 23
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }

                                repository.setNetworkCallback(networkCallback);

                            }
                        };

                        // requestNetwork can throw when the app lacks the needed permission; that
                        // path opens the write-settings prompt. It runs on this worker thread, not
                        // the UI thread.
                        cm.requestNetwork(mRequestBuilder.build(), networkCallback);

                    } catch (Exception e) {
                        e.printStackTrace();
                        showWriteSettingDialog();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Only acts when checkNetwork left a cellular callback in the repository. It releases that
     * callback, then requests any Wi-Fi or cellular network with internet and binds the process to
     * it once available, storing the new callback as the default one that checkNetwork releases
     * next time.
     */
    public void restoreNetwork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (repository.getNetworkCallback() != null) {
                    cm.unregisterNetworkCallback(repository.getNetworkCallback());

                    repository.setNetworkCallback(null);
                    DLog.log(TAG, "restoreNetwork null");

                    NetworkRequest.Builder mRequestBuilder = new NetworkRequest.Builder();

                    mRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    mRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                    mRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

                    try {
                        restoreNetworkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    cm.bindProcessToNetwork(network);
                                    DLog.log(TAG, "restoreNetwork onAvailable");
                                } else {
                                    //This method was deprecated in API level 23
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }

                                repository.setNetworkDefaultCallback(restoreNetworkCallback);
                            }
                        };

                        cm.requestNetwork(mRequestBuilder.build(), restoreNetworkCallback);

                    } catch (Exception e) {
                        e.printStackTrace();
                        WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,restoreNetwork,Exception,"+e.getMessage());
                        showWriteSettingDialog();
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the mobile-data switch by reflection on ConnectivityManager; any failure, including a
     * missing method, is logged and reported as false, which makes checkNetwork request a cellular
     * network without internet.
     */
    public Boolean isMobileDataEnabled() {
        try {
            ConnectivityManager cmDataManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class cmClass = Class.forName(cmDataManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            Boolean isEnabled = (Boolean) method.invoke(cmDataManager);
            return isEnabled.booleanValue();
        } catch (Exception e) {

            e.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,isMobileDataEnabled,Exception,"+e.getMessage());

            return false;
        }
    }

    /**
     * True whenever a SIM is present in any state other than absent; it does not check the data
     * switch itself. Failures are logged and give false.
     */
    public Boolean isTelephonyDataEnabled() {
        boolean enabled = false;

        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            enabled = tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
        } catch (Exception e) {
            e.getStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,isTelephonyDataEnabled,Exception,"+e.getMessage());
        }

        return enabled;
    }

    /**
     * Any dialog already held in mDialog is dismissed before the new one replaces it. OK opens the
     * system write-settings page for this package.
     */
    protected void showWriteSettingDialog() {

        View customView;
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(RootActivity.this);

        customView = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);

        TextView alert_title = (TextView) customView.findViewById(R.id.dialog_title);
        alert_title.setGravity(Gravity.CENTER);
        alert_title.setText(getString(R.string.NetworkSettingRequriedMessage));

        TextView cancel = (TextView) customView.findViewById(R.id.txt_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        TextView ok = (TextView) customView.findViewById(R.id.txt_delete_button);
        ok.setText(getString(R.string.OK));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));

                startActivity(intent);

                if (mDialog != null) {
                    mDialog.dismiss();
                }

            }
        });

        dialogBuilder.setView(customView);

        if(mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = dialogBuilder.show();
    }

    /**
     * Walks the view tree depth-first and sets the typeface on every TextView child; the root view
     * itself is not changed. An empty or blank font name restores the default typeface. The font
     * is reloaded from assets for each TextView, and any failure stops the walk silently.
     */
    public static void setGlobalFont(Context context, View view, String fontName) {
        try {
            if (view != null) {
                if (view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) view;
                    int vgCnt = vg.getChildCount();
                    for (int i = 0; i < vgCnt; i++) {
                        View v = vg.getChildAt(i);
                        if (v instanceof TextView) {
                            if (fontName.trim().equals("")) {
                                ((TextView) v).setTypeface(Typeface.DEFAULT);
                            } else {
                                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
                            }
                        }
                        setGlobalFont(context, v, fontName);
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Maps the saved language code to a bundled font: "si", "gu" and "pa" get their own files, and
     * every other value, including an unset one, resets to the default font.
     */
    public void changeFont(Context context, View view) {
        try {
            String lang = PTTRepository.getInstance(context).loadString("KEY_USER_LANUAGE", "");
            String fontName = "";

            if (lang.equals("si")) {
                fontName = "Sinhala.ttf";
                setGlobalFont(context, view, fontName);
            } else if (lang.equals("gu")) {
                fontName = "Gujarati.ttf";
                setGlobalFont(context, view, fontName);
            } else if (lang.equals("pa")) {
                fontName = "Punjabi.ttf";
                setGlobalFont(context, view, fontName);
            } else {
                fontName = "";
                setGlobalFont(context, view, fontName);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * 지정 일자보다 오래된 자료는 삭제요청 한다.
     */
    protected void deleteCycleRecordFromDB(int day) {
        // Zero means the cleanup cycle is off; negative values are also ignored.
        if (day == 0) {
            return;
        }
        if (day > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            // The cutoff is "day" hours before now, formatted in GMT, so day = 48 marks rows
            // uploaded more than 48 hours ago. Those rows are only set to status 50 and are not
            // deleted here. Rows with an UPLOAD_DATE of 0 have never been uploaded and are kept.
            String strEndDate = DateFormat.getDefaultGMT0().format(getEndDate(day));
            String [] strQueryParam = {Integer.toString(repository.getMyDBID()), strEndDate};
            ContentValues values = new ContentValues();
            values.put("STATUS", Integer.valueOf(50));
            recordDB.update(values, "USERID=? AND UPLOAD_DATE<? AND UPLOAD_DATE!=0", strQueryParam);
        }
    }

    /**
     * 업로드 완료 파일 레코드를 DB에서 삭제한다.
     */
    protected void deleteUploadRecordFromDB() {
        // Only rows of the current user with status 40 are removed.
        String [] strQueryParam = {Integer.toString(repository.getMyDBID()), Integer.toString(40)};
        recordDB.delete("USERID=? AND STATUS=?",strQueryParam);
    }

    /**
     * 현재 시간 기준으로, 지정한 시간 전 시간을 리턴한다.
     * @param hours : 시간
     * @return end time
     */
    private Date getEndDate(int hours) {
        try
        {
            Calendar calen = Calendar.getInstance( );
            // Subtracting through Calendar rolls over days and months, so 30 hours back from 02:00
            // lands at 20:00 two days earlier. On failure null is returned.
            calen.add(Calendar.HOUR_OF_DAY, -hours);

            return calen.getTime();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,getEndDate,Exception,"+e.getMessage());
        }
        return null;
    }

    /**
     * For each not-yet-uploaded row, the file in the app folder is deleted only when its type is
     * 10, and the DB row is deleted either way. A failure on one row is logged and the loop goes
     * on. Column positions are fixed indexes, so they must follow the cursor's column order.
     */
    protected void deleteUnuploadData() {
        Cursor cursor = recordDB.loadNotUploadCursor(getApplicationContext());

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int srcType = 0;
                        int upDown = 0;
                        String fileName = "";
                        String counterNumber = "";
                        String dateTime ="";
                        String smpGubun ="";
                        float latitude =0.f;
                        float longitude =0.f;
                        int state = 0;
                        int userID = 0;


                        srcType   = cursor.getInt(3);
                        fileName  = cursor.getString(4);
                        userID    = cursor.getInt(5);
                        upDown    = cursor.getInt(6);
                        counterNumber = cursor.getString(7);
                        dateTime      = cursor.getString(8);
                        smpGubun      = cursor.getString(9);
                        latitude      = cursor.getFloat(11);
                        longitude     = cursor.getFloat(12);

                        int fileType = recordDB.getFileType(fileName);

                        if ( fileType == 10) {
                            repository.deleteRecordToAppFolder(fileName);
                        }

                        recordDB.deleteUnuploadData(fileName);

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        WriteLogging.getInstance(getApplicationContext()).writeLog("APP","RootActivity,deleteUnuploadData,Exception,"+e.getMessage());
                    }
                }while (cursor.moveToNext());
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        repository.setIsAppForeground(true);

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            registerReceiver(receiver, new IntentFilter("APP_LOCALE_CHANGED"),Context.RECEIVER_EXPORTED);
            isReceiverRegistered = true;
        }

        KeyguardManager km = null;

        try {
            km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            boolean deviceLocked = false;
            boolean keyLocked = false;

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                // isDeviceLocked exists only from API 22, which is why it is guarded.
                deviceLocked = (Build.VERSION.SDK_INT >= 22)?km.isDeviceLocked():false;
                keyLocked = km.isKeyguardLocked();
            }else {
                keyLocked = km.isKeyguardLocked();
            }
            // The screen is kept on only when the preference is set and the device is neither
            // locked nor behind the keyguard; in every other case the flag is cleared.
            if (preferences.isScreenLockWhenPushToTalk() && !(deviceLocked || keyLocked)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the top task, whose result is limited to the app's own tasks on newer releases. A
     * foreign top package counts as background unless it is an installer, camera, gallery, chooser
     * or image picker that this app may have launched. Even when one of those is on top, it still
     * counts as background if the repository holds no visible activity. The result is false on any
     * failure.
     */
    public synchronized static boolean isApplicationInBackground(final Context context) {
        Activity currentActivity = null;
        try {

            String tag = context.getClass().getSimpleName();

            android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            currentActivity = repository.getVisibleActivity();

            List<android.app.ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (!taskInfo.isEmpty()) {
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                DLog.log(tag, "isApplicationInBackground : " + componentInfo.getPackageName() + " " + context.getPackageName() + " " + componentInfo.getClassName() + " " + context.getClass().getName() + " " + currentActivity);
                if ( !componentInfo.getPackageName().equals(context.getPackageName()) &&
                        !componentInfo.getPackageName().contains("packageinstaller") &&
                        !componentInfo.getPackageName().contains("camera") &&
                        !componentInfo.getPackageName().contains("com.sec.android.gallery3d") &&
                        !componentInfo.getPackageName().contains("com.google.android.apps.plus") &&
                        !componentInfo.getClassName().contains("com.android.internal.app.ResolverActivity") &&
                        !componentInfo.getClassName().contains("com.darsh.multipleimageselect.activities.AlbumSelectActivity")) {

                    return true;
                } else {
                    if (currentActivity == null || (currentActivity != null && currentActivity.equals(null))) {

                        if ( !componentInfo.getPackageName().contains("packageinstaller") &&
                                !componentInfo.getPackageName().contains("camera") &&
                                !componentInfo.getPackageName().contains("com.sec.android.gallery3d") &&
                                !componentInfo.getPackageName().contains("com.google.android.apps.plus") &&
                                !componentInfo.getClassName().contains("com.android.internal.app.ResolverActivity") &&
                                !componentInfo.getClassName().contains("com.darsh.multipleimageselect.activities.AlbumSelectActivity")) {

                            return true;
                        }
                    }
                    DLog.log(tag, "isApplicationInBackground : false");
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        repository.setIsAppForeground(false);


        // Unregistering is gated by both the flag and the same API 26 check used in onResume; the
        // flag is cleared afterwards in every case so a second onPause never unregisters twice.
        if (receiver != null && isReceiverRegistered) {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                unregisterReceiver(receiver);
            }
        }

        isReceiverRegistered = false;

        // In kiosk mode the task is pulled back to the front on every pause, and if the app still
        // looks backgrounded the kiosk service is started as well.
        if (preferences.isKioskMode()) {
            android.app.ActivityManager am = (android.app.ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(), 0);
        }

        if (isApplicationInBackground(getApplication()) && preferences.isKioskMode()) {
            startService(new Intent(getApplicationContext(), KioskService.class));
        }
    }

    /**
     * The force-exit flag and the cleared notifications come before the stop request, so the
     * service sees the exit flag when it handles the action.
     */
    protected void stopPTTService() {
        WriteLogging.getInstance(this).writeLog("APP","RootActivity,stopPTTService,,");

        forceClose();
        Intent intent = new Intent(this, PTTService.class);
        intent.setAction("action.stop.service");

        // From API 26 the service is started through startForegroundService, and the repository is
        // flagged so that the service knows it has to call startForeground promptly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
            repository.setStartForegroundService(true);
        }
        else {
            startService(intent);
        }
    }

    protected void startRetry() {
       try{
           Intent intent = new Intent(this, PTTService.class);
           intent.setAction("action.retry.connect");

           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               startForegroundService(intent);
               repository.setStartForegroundService(true);
           }
           else {
               startService(intent);
           }
       }catch (Exception e){
           e.getStackTrace();
       }
    }
    protected void stopRetry() {
        try{
            Intent intent = new Intent(this, PTTService.class);
            intent.setAction("action.stop.retry.connect");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                repository.setStartForegroundService(true);
            }
            else {
                startService(intent);
            }
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    protected void forceClose() {
        preferences.setForceAppExit(true);
        PTTNotificationManager.getInstance(this).cancelAllNotification();
    }

}
