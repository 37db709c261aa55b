package com.lorletra.proptt.upload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletra.proptt.upload.core.ProPTTExtClient;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.ui.LoginActivity;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.PttServer;

/**
 * The app's start on this host (not a test: run it with {@code mvn -B -q test -Dtest=AppStart}).
 * Launches the manifest's launcher activity, grants the permissions it asks for, follows every
 * activity and service it starts and prints what each screen shows; on the login screen it enters
 * user u1 of the stand-in PTT server (HTTP on 127.0.0.1:8088) and presses login.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        // The user and channel are added before start(). u1 / pass1 are the credentials the login
        // screen is given below.
        PttServer server = new PttServer(8088, 0, 0, 0, 0, dir.getRoot()).addUser("u1", "User 1", "pass1").addChannel(1, "Channel 1", "u1").start();
        DLog.isEnabled = true; // the SDK's debug log, for the service's disconnect reason below
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The stand-in speaks plain HTTP: secure login off, as the server settings' switch stores it.
            PTTRepository.getInstance(app).setUseSSL(false);
            // The launcher intent comes from the manifest. If it is null, the loop below never
            // runs.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
            // At most 10 starts are followed, so an app that keeps starting screens still ends. A
            // null intent means next() saw nothing new started.
            for (int step = 0; intent != null && step < 10; step++) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (Service.class.isAssignableFrom(type)) {
                    System.out.println("-- service " + type.getSimpleName() + " started" + (intent.getAction() == null ? "" : " (" + intent.getAction() + ")"));
                    // A service is created once per class and reused, and each further start
                    // reaches it as another startCommand with step as its start id.
                    services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(Service.class), null).create()).withIntent(intent).startCommand(0, step);
                } else {
                    // setup() runs create, start, resume and makes the window visible, so show()
                    // can read the views.
                    screen = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
                    show(screen);
                }
                // screen is the login activity at this point. The fields are filled before the
                // click so the login reads them.
                if (type == LoginActivity.class) {
                    ((TextView) screen.findViewById(R.id.id_input)).setText("u1");
                    ((TextView) screen.findViewById(R.id.pw_input)).setText("pass1");
                    ((TextView) screen.findViewById(R.id.server_input)).setText("127.0.0.1");
                    System.out.println("-- login pressed with u1 / pass1 / 127.0.0.1");
                    screen.findViewById(R.id.login_button).performClick();
                    System.out.println("-- provisioning server setting: " + ProPTTExtClient.getInstance(app).getProvisionServerURI());
                }
                // The wait always watches the last activity built, even when this step started a
                // service.
                intent = next(app, screen);
            }
            // ShadowLog keeps entries from the whole run, so this also finds disconnects logged
            // during earlier steps.
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("PTTService")) {
                if (l.msg.contains("onDisconnected")) System.out.println("-- PTTService log: " + l.msg);
            }
        } finally {
            // Runs even when a step throws, so the port is freed.
            server.stop();
        }
    }

    /**
     * Static and compared by identity, because getLastRequestedPermission keeps returning the last
     * request. Each request is then answered only once.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /** Runs the main looper until the app starts an activity or a service, asks for permissions (all granted), or a while passes. */
    private static Intent next(Application app, Activity screen) throws InterruptedException {
        // This waits at most 4 s of wall-clock time, idling the main looper every 20 ms.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("-- permissions asked and granted: " + asked.requestedPermissions.length);
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // A new int[] holds only zeros, which is PackageManager.PERMISSION_GRANTED for
                // every permission.
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            }
            // Services are checked before activities, so a service started together with a new
            // screen is followed first. The activity stays queued for the next call.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) return started;
            started = shadowOf(screen).getNextStartedActivity();
            if (started != null && started.getComponent() != null) { // null: the system's permission dialog, answered above
                show(screen);
                return started;
            }
        }
        // On timeout the screen's final state is printed, and the null return ends the loop in
        // start().
        show(screen);
        return null;
    }

    private static void show(Activity screen) {
        List<String> texts = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : "") + ": " + texts);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            List<String> dt = new ArrayList<>();
            texts(d.getWindow().getDecorView(), dt);
            // A shown dialog with no visible text is printed as (progress).
            if (d.isShowing() && c == screen) System.out.println("   dialog: " + (dt.isEmpty() ? "(progress)" : dt));
        }
    }

    private static void texts(View v, List<String> out) {
        // Invisible or gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Edit fields print in brackets, such as [u1], or show the hint in parentheses when
            // empty.
            CharSequence s = v instanceof EditText ? "[" + (t.getText().length() > 0 ? t.getText() : "(" + t.getHint() + ")") + "]" : t.getText();
            if (s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
