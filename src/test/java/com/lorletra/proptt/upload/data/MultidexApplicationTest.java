package com.lorletra.proptt.upload.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.lorletra.proptt.upload.ui.IntroActivity;
import com.lorletra.proptt.upload.ui.MainActivity;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The restart after a crash: a thread dies, the app's handler closes the screens, sets a restart alarm and exits. */
@RunWith(RobolectricTestRunner.class)
public class MultidexApplicationTest {

    @Test
    @SuppressWarnings("removal")
    public void crashSchedulesIntroAndExits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The crash handler under test belongs to the manifest's application class.
        assertTrue(app instanceof MultidexApplication);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The exit status is recorded and refused, so the JVM (the test) outlives System.exit.
        AtomicInteger exit = new AtomicInteger(-1);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit.set(status);
                // Throwing makes System.exit fail instead of ending the JVM, after the status has
                // been recorded.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crash.start();
            // The uncaught-exception handler runs on the dying thread, so it has finished when
            // join returns.
            crash.join();
        } finally {
            // Restored even if the thread's handler misbehaves, so later tests run without it.
            System.setSecurityManager(before);
        }
        // Stays -1 if System.exit was never called.
        assertEquals(2, exit.get());
        assertTrue(main.get().isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm is due about 5 s after now, with 1 s allowed for time spent in the test.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs(), 1000);
        assertEquals(IntroActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The PendingIntent must open an activity, not start a service or send a broadcast.
        assertTrue(shadowOf(alarm.operation).isActivity());
    }
}
