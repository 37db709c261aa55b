/*
 * Brings the app back to the front. Each start command spawns a thread that checks once whether an
 * activity of another package is on top. If so, it relaunches MainActivity when that was the last
 * activity in the app's activity tracker, and IntroActivity otherwise. A separate helper reads the
 * kiosk-mode flag from default shared preferences.
 */
package com.lorletra.proptt.upload.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lorletra.proptt.upload.ui.IntroActivity;
import com.lorletra.proptt.upload.ui.MainActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class KioskService extends Service {

    protected static KioskService instance = null;
    private static final long INTERVAL = TimeUnit.SECONDS.toMillis(2);
    private Thread t = null;
    private Context ctx = null;
    private boolean running = false;
    private static final String PREF_KIOSK_MODE = "pref_kiosk_mode";
    private static final String TAG = "KioskService";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ctx is set before the thread starts, so the background check has a context.
        running = true;
        ctx = this;

        // The check runs once per start command on its own thread.
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                handleKioskMode();
            }
        });
        t.start();
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void handleKioskMode() {
        if(isInBackground()){
            restoreApp();
        }
    }

    private boolean isInBackground(){
        ActivityManager am = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        // Only the top task is requested. Since Android 5, getRunningTasks lists only the caller's
        // own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            // No own task is listed, so this app is not in front.
            return true;
        }
        ComponentName cn = tasks.get(0).topActivity;
        // The app counts as in front only when the top activity belongs to this app's package.
        return !ctx.getApplicationContext().getPackageName().equals(cn.getPackageName());
    }
    private void restoreApp(){
        Intent intentMain = null;
        // The last activity recorded by the app's tracker picks the target. Anything other than
        // MainActivity restarts from IntroActivity.
        if(com.lorletra.proptt.upload.utils.ActivityManager.getInstance().lastActivity() instanceof MainActivity){
            intentMain = new Intent(ctx, MainActivity.class);
            // NEW_TASK is required when an activity is started from a Service context.
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intentMain);
        }else{
            intentMain = new Intent(ctx, IntroActivity.class);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intentMain);
        }
    }

    public boolean isKioskModeActive(final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the flag was never written.
        return sharedPreferences.getBoolean(PREF_KIOSK_MODE, false);
    }
}
