package com.lorletra.proptt.upload.ui;

import static com.lorletra.proptt.upload.LoginKit.get;
import static com.lorletra.proptt.upload.LoginKit.provision;
import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.core.CorePTTChannel;
import com.lorletra.propttsdk.media.MediaController;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PttServer;

/** The main screen: the channel and floor state before and after a login (behind the licence check), its buttons, and the switches that show them and the video view. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void showsTheJoinedChannelAndItsFloorAndOpensSettingsAndTheLists() throws Exception {
        // The server works in this test's temporary folder.
        PttServer server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").addChannel(1, "Ch 1", "u1").start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView channel = main.findViewById(R.id.channel_name), floor = main.findViewById(R.id.floor_state);
            // These are the texts shown before any login.
            assertEquals(main.getString(R.string.NoChannel), channel.getText().toString());
            assertEquals(main.getString(R.string.NoConnection), floor.getText().toString());

            // PTTService, logged in past the licence check, joins the first channel and tells the visible screen.
            provision(server.getProvisionUri(), "u1", "pass1", null, Robolectric.buildService(PTTService.class).create().get());
            // The join arrives on other threads, so this polls until the floor text changes.
            until(() -> main.getString(R.string.FloorIdle).equals(floor.getText().toString()));
            assertEquals("[1] Ch 1", channel.getText().toString()); // channel number and name

            // The two arrays are parallel: button i must open screens[i].
            int[] buttons = {R.id.setting_button, R.id.audio_list_button, R.id.video_list_button, R.id.picture_list_button};
            Class<?>[] screens = {SettingActivity.class, AudioListActivity.class, VideoListActivity.class, PictureListActivity.class};
            for (int i = 0; i < buttons.length; i++) {
                main.findViewById(buttons[i]).performClick();
                // getNextStartedActivity consumes each start, so every check sees only the click
                // just made.
                assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void showMenuButtonsAndUseVideoViewDecideWhatTheScreenShowsAndHandsOn() throws Exception {
        PTTPreferences preferences = PTTPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Channel 7 joined as the SDK opens it and the service records its join reply.
        CorePTTChannel joined = new CorePTTChannel(RuntimeEnvironment.getApplication());
        // ChannelID 7 is the key used by getChannels() and playViews further down.
        joined.updateChannelInfo(new JSONObject().put("ChannelID", 7).put("ChannelNo", "7").put("ChannelName", "Ch 7").put("ChannelType", "0"));
        PTTService service = Robolectric.buildService(PTTService.class).create().get();
        // The open comes before the join, in the same order the SDK uses.
        service.onChannelOpened(joined);
        service.onJoined(joined, "[]", 0);
        // The foreground channel is set by hand; no login takes place in this test.
        PTTRepository.getInstance(service).setForegroundChannel(PTTRepository.getInstance(service).getChannels().get(7));
        // This is a private field, read through reflection.
        SparseArray<?> playViews = (SparseArray<?>) get(MediaController.getInstance(service), "playViews");

        // Both settings are saved before the screen is built, because it reads them when it is
        // created.
        preferences.setShowMenuButtons(false);
        preferences.setUseVideoView(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("[7] Ch 7", ((TextView) main.findViewById(R.id.channel_name)).getText().toString());
        assertFalse(main.findViewById(R.id.audio_list_button).isShown());
        assertFalse(main.findViewById(R.id.video_list_button).isShown());
        assertFalse(main.findViewById(R.id.picture_list_button).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.video_view).getVisibility());
        // With the video view off, no view is handed to the SDK for the channel.
        assertNull(playViews.get(7));

        preferences.setShowMenuButtons(true);
        preferences.setUseVideoView(true);
        // A new screen is needed because the switches are read at creation.
        MainActivity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown.findViewById(R.id.picture_list_button).isShown());
        assertTrue(shown.findViewById(R.id.video_view).isShown());
        assertSame(shown.findViewById(R.id.video_view), playViews.get(7)); // the SDK plays the channel's video into it
    }
}
