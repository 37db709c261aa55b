package com.lorletra.proptt.upload.core;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ongoing notification: the service is told it is connected, the notification manager has it posted through the service. */
@RunWith(RobolectricTestRunner.class)
public class PTTNotificationManagerTest {

    @Test
    public void connectedShowsOngoingNotification() {
        Application app = RuntimeEnvironment.getApplication();
        PTTService service = Robolectric.buildService(PTTService.class).create().get();
        service.onConnected();

        Intent post = shadowOf(app).getNextStartedService();
        while (!"action.start.oreo_noti".equals(post.getAction())) post = shadowOf(app).getNextStartedService();
        assertEquals(PTTService.class.getName(), post.getComponent().getClassName());
        service.onStartCommand(post, 0, 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PTTNotificationManager.NOT_ONGOING);
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        TextView content = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.content);
        assertEquals(app.getString(R.string.JoinChannel), content.getText().toString());
    }
}
