package com.lorletra.proptt.upload.ui;

import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lorletra.proptt.upload.core.ProPTTExtClient;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.PTTService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start with the permissions already granted: the splash goes on to the login screen, or logs in as the INI file says. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashOpensLoginWithoutASavedLoginAndAnIniAutoLoginStartsThePttService() throws Exception {
        // The activity is built but no lifecycle step has run; it is only used to read its
        // permission lists.
        IntroActivity unstarted = Robolectric.buildActivity(IntroActivity.class).get();
        // Both lists are granted before the splash is set up, so it moves on without asking for
        // anything.
        shadowOf(app).grantPermissions(unstarted.getRequiredPermissionList());
        shadowOf(app).grantPermissions(unstarted.INTROPERMISSIONS);

        IntroActivity splash = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Polls until the splash has started an activity, then returns that intent.
        Intent next = until(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        File ini = new File(Environment.getExternalStorageDirectory(), "ProPTT2 Upload/ProPTT2.ini");
        ini.getParentFile().mkdirs();
        // The file is written only after the first splash has run, so that run saw no INI file and
        // opened the login screen.
        Files.writeString(ini.toPath(), "UserID=u1\nDomain=example.org\nUserPassword=pass1\nAutoLogIn=true\nServerAddress=127.0.0.1\nUseSecureLogin=false\n");
        Robolectric.buildActivity(IntroActivity.class).setup();
        // Drains the queued service starts, because other services may be started before
        // PTTService.
        until(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(PTTService.class.getName())) return true;
            }
            return false;
        });
        PTTRepository repository = PTTRepository.getInstance(app);
        // The user ID is joined with the domain: u1 + "@" + example.org.
        assertEquals("u1@example.org", repository.getMine().getUserID());
        assertEquals("pass1", repository.getMine().getPlainPassword());
        // Because UseSecureLogin=false, the URI uses http and port 8088.
        assertEquals("http://127.0.0.1:8088", ProPTTExtClient.getInstance(app).getProvisionServerURI());
    }
}
