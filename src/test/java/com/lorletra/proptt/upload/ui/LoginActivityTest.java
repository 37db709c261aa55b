package com.lorletra.proptt.upload.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTExtClient;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Log in: an empty field is refused; a filled login goes through PTTService and the real client to the licence refusal. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anEmptyFieldIsRefusedAndAFilledLoginEndsInTheLicenceRefusal() {
        DLog.isEnabled = true; // PTTService logs the reason the client reports
        PTTRepository.getInstance(app).setUseSSL(false); // secure login off: the plain provisioning URL
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.id_input)).setText("u1");
        ((TextView) screen.findViewById(R.id.server_input)).setText("127.0.0.1");
        // The password field is still empty here, so this press must be refused.
        screen.findViewById(R.id.login_button).performClick();
        // Runs the main looper so the refusal dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.LoginEmptyField), dialogTitle());
        // This also drains the queued service starts, so ptt() below only sees starts made after
        // this point.
        assertNull(ptt());

        ((TextView) screen.findViewById(R.id.pw_input)).setText("pass1");
        screen.findViewById(R.id.login_button).performClick();
        // Secure login is off, so the typed address becomes an http URI with port 8088.
        assertEquals("http://127.0.0.1:8088", ProPTTExtClient.getInstance(app).getProvisionServerURI());
        // Robolectric only queues the service start, so the login's start intent is run by hand.
        Robolectric.buildService(PTTService.class, ptt()).create().startCommand(0, 1);
        // The refusal reaches the screen as a dialog posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.CheckIDorPassword), dialogTitle());
        // This log line shows that the refusal came through the client's disconnect callback.
        assertTrue(ShadowLog.getLogsForTag("PTTService").stream().anyMatch(l -> l.msg.equals("onDisconnected reason : 4")));
    }

    /** The next start of PTTService (the SDK also starts its own service). */
    private Intent ptt() {
        // Each start that is read is consumed, whether or not it is PTTService's.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(PTTService.class.getName())) return i;
        }
        return null;
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }
}
