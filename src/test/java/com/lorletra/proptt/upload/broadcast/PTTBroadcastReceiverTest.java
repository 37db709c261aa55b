package com.lorletra.proptt.upload.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device restart, broadcast as the system sends it, opens the start screen only while "Start after reboot" is on. */
@RunWith(RobolectricTestRunner.class)
public class PTTBroadcastReceiverTest {
    @Test
    public void aBootOpensTheStartScreenOnlyWithStartAfterRebootOn() {
        Application app = RuntimeEnvironment.getApplication();
        PTTPreferences preferences = PTTPreferences.getInstance(app);

        preferences.setIsAppRestartAfterReboot(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idle it before reading what was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        preferences.setIsAppRestartAfterReboot(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The first boot's start was already consumed above, so null here means this boot started
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
