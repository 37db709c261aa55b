package com.lorletra.proptt.upload.ui;

import static com.lorletra.proptt.upload.LoginKit.provision;
import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.lorletra.proptt.upload.LoginKit;
import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.core.ProPTTExtClient;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.utils.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PttServer;

/** Second-factor code: the screen's code goes to provisioning as AuthKey (behind the licence check). */
@RunWith(RobolectricTestRunner.class)
public class SecondAuthActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller, created on the first enter call and reused with each new start intent on
     * later calls, so both attempts go through the same PTTService.
     */
    private ServiceController<PTTService> service;

    @Test
    public void wrongCodeIsRefusedAndTheRightOneOpensTheMainScreen() throws Exception {
        // u1's second-factor code on the server is 123456, so the 654321 typed first must be
        // refused.
        PttServer server = new PttServer(8088, 0, 0, 0, 0, dir.getRoot()).addUser("u1", "User 1", "pass1").setAuthKey("u1", "123456").start();
        try {
            // what LoginActivity has stored when the server asks for the code (reason 7), secure login off
            PTTRepository repository = PTTRepository.getInstance(app);
            repository.setUseSSL(false);
            repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "127.0.0.1");
            repository.getMine().setUserID("u1");
            repository.getMine().setSha512Password(Util.sha512("pass1"));
            repository.getMine().setPlainPassword("pass1");
            SecondAuthActivity screen = Robolectric.buildActivity(SecondAuthActivity.class, new Intent(app, SecondAuthActivity.class)).setup().get();

            String key = enter(screen, "654321");
            // service is only set once enter has run, so provisioning has to come after it.
            provision(ProPTTExtClient.getInstance(app).getProvisionServerURI(), "u1", "pass1", key, service.get());
            until(() -> app.getString(R.string.Secondauth_imputmsg).equals(dialogTitle()));
            // A refused code leaves the server's reason string in the client's session key.
            assertEquals("failure", ProPTTClient.getInstance(app).getSessionKey()); // the server's reason

            key = enter(screen, "123456");
            provision(ProPTTExtClient.getInstance(app).getProvisionServerURI(), "u1", "pass1", key, service.get());
            // Waits for the main screen's intent, which is only started once the right code is
            // accepted.
            Intent main = until(() -> shadowOf(screen).getNextStartedActivity());
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(main.getBooleanExtra("IsReady", false));
            assertTrue(screen.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** Types the code and presses login; PTTService logs in, which the licence check refuses. Returns the AuthKey handed to the client. */
    private String enter(SecondAuthActivity screen, String code) throws Exception {
        ((TextView) screen.findViewById(R.id.pw_input)).setText(code);
        screen.findViewById(R.id.login_button).performClick();
        // Read straight after the click and before the service starts, so this is the AuthKey as
        // the screen handed it over.
        String key = (String) LoginKit.get(ProPTTClient.getInstance(app), "sessionKeyByUser");
        Intent start = shadowOf(app).getNextStartedService();
        service = service == null ? Robolectric.buildService(PTTService.class, start).create() : service.withIntent(start);
        // Flags 0, start id 1, the same on both attempts.
        service.startCommand(0, 1);
        assertEquals(app.getString(R.string.CheckIDorPassword), dialogTitle()); // licence refusal, reason 4
        return key;
    }

    private static String dialogTitle() {
        // getLatestDialog is null until some dialog has been shown, so calling this before any
        // dialog fails with a NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }
}
