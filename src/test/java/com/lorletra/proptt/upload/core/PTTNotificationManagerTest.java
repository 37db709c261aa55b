package com.lorletra.proptt.upload.core;

import static com.lorletra.proptt.upload.LoginKit.provision;
import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.service.PTTService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PttServer;

/** The ongoing notification, which the notification manager has posted through the service: connected, the channel, the lost server. */
@RunWith(RobolectricTestRunner.class)
public class PTTNotificationManagerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void connectedShowsOngoingNotification() {
        Application app = RuntimeEnvironment.getApplication();
        PTTService service = Robolectric.buildService(PTTService.class).create().get();
        service.onConnected();

        // onConnected does not post directly. It starts the service itself with
        // action.start.oreo_noti.
        Intent post = shadowOf(app).getNextStartedService();
        while (!"action.start.oreo_noti".equals(post.getAction())) post = shadowOf(app).getNextStartedService();
        assertEquals(PTTService.class.getName(), post.getComponent().getClassName());
        // Robolectric only records the start, so it is delivered to the service by hand.
        service.onStartCommand(post, 0, 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PTTNotificationManager.NOT_ONGOING);
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        TextView content = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.content);
        assertEquals(app.getString(R.string.JoinChannel), content.getText().toString());
    }

    @Test
    public void theChannelNotificationTurnsToNotConnectedWhenTheServerIsLost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PttServer server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").addChannel(12, "Harbor Ops", "u1").start();
        PTTService service = Robolectric.buildService(PTTService.class).create().get();
        try {
            // There is no auth key, and the service itself is the listener.
            provision(server.getProvisionUri(), "u1", "pass1", null, service); // behind the licence check
            until(() -> "[12] Harbor Ops".equals(shown(app, service)));
        } finally {
            // Stopping the server here is the loss the second wait checks for.
            server.stop();
        }
        // The text must change to NoConnection within until()'s 15 s.
        until(() -> app.getString(R.string.NoConnection).equals(shown(app, service)));
    }

    /** The service posts what the notification manager sent it; the ongoing notification's text. */
    private static String shown(Application app, PTTService service) {
        // Drains every queued start and delivers only the notification posts. Other starts are
        // dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if ("action.start.oreo_noti".equals(i.getAction())) service.onStartCommand(i, 0, 1);
        }
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PTTNotificationManager.NOT_ONGOING);
        // Returns null until the first post, which until() treats as not there yet.
        return n == null ? null : ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.content)).getText().toString();
    }
}
