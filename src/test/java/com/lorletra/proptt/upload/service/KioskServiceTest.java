package com.lorletra.proptt.upload.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.ui.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Kiosk mode: another app comes on top of the main screen, the kiosk service brings the main screen back. */
@RunWith(RobolectricTestRunner.class)
public class KioskServiceTest {

    @Test
    public void otherAppOnTopBringsMainBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Kiosk mode is set before the screen is built and paused.
        PTTPreferences.getInstance(app).setKioskMode(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.other", "com.example.other.Home");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The listed top activity belongs to another package, so the main screen is not in front.
        shadowOf(am).setTasks(Collections.singletonList(top));
        // Drains the starts made during setup, so the next service read is the one the pause
        // starts.
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) {
            // what the screen started before
        }
        // Pausing the main screen is what starts the kiosk service.
        main.pause();

        Intent kiosk = shadowOf(app).getNextStartedService();
        assertEquals(KioskService.class.getName(), kiosk.getComponent().getClassName());
        assertMainComesBack(app, kiosk);
        // Newer Android lists only the app's own tasks: with none listed, the main screen comes back too.
        shadowOf(am).setTasks(Collections.emptyList());
        assertMainComesBack(app, kiosk);
    }

    private static void assertMainComesBack(Application app, Intent kiosk) throws InterruptedException {
        // A new service is built on each call, with the same intent that pause produced.
        Robolectric.buildService(KioskService.class, kiosk).create().startCommand(0, 1);
        Intent back = null;
        // The activity may be started after startCommand returns, so this polls for up to 5 s
        // without idling the looper.
        for (long end = System.currentTimeMillis() + 5000; back == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            back = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(back);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // A service's context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
