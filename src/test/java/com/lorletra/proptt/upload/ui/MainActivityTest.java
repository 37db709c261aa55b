package com.lorletra.proptt.upload.ui;

import static com.lorletra.proptt.upload.LoginKit.provision;
import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.service.PTTService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PttServer;

/** The main screen: the channel and floor state before and after a login (behind the licence check), and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void showsTheJoinedChannelAndItsFloorAndOpensSettingsAndTheLists() throws Exception {
        PttServer server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").addChannel(1, "Ch 1", "u1").start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView channel = main.findViewById(R.id.channel_name), floor = main.findViewById(R.id.floor_state);
            assertEquals(main.getString(R.string.NoChannel), channel.getText().toString());
            assertEquals(main.getString(R.string.NoConnection), floor.getText().toString());

            // PTTService, logged in past the licence check, joins the first channel and tells the visible screen.
            provision(server.getProvisionUri(), "u1", "pass1", null, Robolectric.buildService(PTTService.class).create().get());
            until(() -> main.getString(R.string.FloorIdle).equals(floor.getText().toString()));
            assertEquals("[1] Ch 1", channel.getText().toString()); // channel number and name

            int[] buttons = {R.id.setting_button, R.id.audio_list_button, R.id.video_list_button, R.id.picture_list_button};
            Class<?>[] screens = {SettingActivity.class, AudioListActivity.class, VideoListActivity.class, PictureListActivity.class};
            for (int i = 0; i < buttons.length; i++) {
                main.findViewById(buttons[i]).performClick();
                assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            server.stop();
        }
    }
}
