package com.lorletra.proptt.upload.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.PTTNotificationManager;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.media.VideoShareManager;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.view.VideoView;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Main PTT screen: shows the current channel and who holds the floor, and opens the settings, the
 * lists of recorded audio, video and pictures, and the second-factor entry when the server asks
 * for it. It starts the live video share of the camera and hears its announcer channel's events.
 * The list buttons show while "Show menu buttons" is on; while "Use video view" is on, the video
 * view shows and plays the foreground channel's incoming video.
 */
public class MainActivity extends RootActivity implements VideoChannelEvent {

    /** True while a video share was started by the user rather than automatically. */
    public static boolean bIsStartedVideoShareByUser = false;

    private final int SECOND_AUTH_ACTIVITY = 3010;

    private View actionBarLayout;
    private TextView channelText, floorText;
    private VideoView videoView;
    /** The channel that was handed the video view. */
    private ProPTTChannel playViewChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setInsets(false);
        repository.setMainActivity(this);
        setupUI();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Extras: IsReady after a login, or notiID, Command and ChannelID from a notification tap; a
     * tapped notification other than the ongoing one is no longer tracked.
     */
    private void handleIntent(Intent intent) {
        int notiID = intent.getIntExtra(PTTNotificationManager.NOTI_ID, -1);
        writeLogging.writeLog("USR", "MainActivity,intent," + intent.getBooleanExtra("IsReady", false) + "," + notiID + ","
                + intent.getIntExtra("Command", -1) + "," + intent.getIntExtra("ChannelID", -1));
        if (notiID != -1 && notiID != PTTNotificationManager.NOT_ONGOING) {
            notificationManager.removeNotificationData(notiID);
        }
    }

    private void setupUI() {
        actionBarLayout = findViewById(R.id.main_action_bar);
        TextView actionBarTitle = actionBarLayout.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(getString(R.string.app_name));
        actionBarLayout.findViewById(R.id.setting_button).setOnClickListener(open(SettingActivity.class));

        channelText = findViewById(R.id.channel_name);
        floorText = findViewById(R.id.floor_state);
        videoView = findViewById(R.id.video_view);

        findViewById(R.id.audio_list_button).setOnClickListener(open(AudioListActivity.class));
        findViewById(R.id.video_list_button).setOnClickListener(open(VideoListActivity.class));
        findViewById(R.id.picture_list_button).setOnClickListener(open(PictureListActivity.class));
    }

    private View.OnClickListener open(final Class<?> screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.menu_buttons).setVisibility(preferences.isShowMenuButtons() ? View.VISIBLE : View.GONE);
        videoView.setVisibility(preferences.isUseVideoView() ? View.VISIBLE : View.GONE);
        updateUI();
    }

    /** Lock states as PTTNotificationManager reads them: 3 mine, 4 another member, 2 requesting. */
    private void updateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProPTTChannel channel = repository.getForegroundChannel();
                if (channel == null) {
                    channelText.setText(getString(R.string.NoChannel));
                    floorText.setText(getString(client.isConnected() ? R.string.Connected : R.string.NoConnection));
                    return;
                }
                if (preferences.isUseVideoView() && channel != playViewChannel) {
                    channel.setPlayView(videoView);
                    playViewChannel = channel;
                }
                channelText.setText(channel.getType().equals("1") ? channel.getChannelName() : String.format("[%s] %s", channel.getChannelNo(), channel.getChannelName()));
                int lockState = channel.getLockState();
                if (lockState == 3) {
                    floorText.setText(getString(R.string.FloorMine));
                } else if (lockState == 4) {
                    floorText.setText(getString(R.string.FloorOther, channel.getLastLockerName()));
                } else if (lockState == 2) {
                    floorText.setText(getString(R.string.FloorRequesting));
                } else {
                    floorText.setText(getString(channel.isConnected() ? R.string.FloorIdle : R.string.NoConnection));
                }
            }
        });
    }

    @Override
    public void onConnected() {
        updateUI();
    }

    @Override
    public void onDisconnected(int reason, boolean poweroff) {
        super.onDisconnected(reason, poweroff);
        updateUI();
        if (reason == 7) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(MainActivity.this, SecondAuthActivity.class), SECOND_AUTH_ACTIVITY);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SecondAuthActivity starts a new MainActivity when the token is accepted.
        if (requestCode == SECOND_AUTH_ACTIVITY && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onChannels(String json) {
        updateUI();
    }

    @Override
    public void onChannelJoind(int channelID, String userID) {
        updateUI();
    }

    @Override
    public void onChannelLeaved(int channelID, String userID) {
        updateUI();
    }

    @Override
    public void onChannelLocked(int result, int channelId, String userId, int reason, String userName, String userData) {
        updateUI();
    }

    @Override
    public void onChannelUnLocked(int result, int channelId, String userId) {
        updateUI();
    }

    @Override
    public void onMainUIUpdated() {
        updateUI();
    }

    /**
     * Starts the share of the camera: the SDK's announcer video channel, kept in the repository,
     * with VideoShareManager as its video share manager and the last video description, is
     * created; onVideoChannelCreated streams it and shares it on the foreground channel.
     */
    @Override
    public void startVideoShareAfterVideoDescriptionPresetDialog() {
        mVideoSharer = VideoShareManager.getInstance(this);
        mVideoSharer.start(rotation(preferences.getFileRotationType()), rotation(preferences.getPreviewRotationType()));
        VideoChannel share = client.openVideoAnnouncerChannel(this);
        repository.setAnnounceVideoChannel(share);
        share.setVideoShareManager(mVideoSharer);
        share.createChannel(new JSONObject(Collections.singletonMap("ChannelDescription", repository.getLastVideoDescription())).toString());
    }

    //region VideoChannelEvent
    @Override
    public void onVideoChannelCreated(VideoChannel channel, int channelID) {
        channel.startStream();
        repository.getForegroundChannel().shareVideo(channelID);
    }

    @Override
    public void onVideoChannelResult(VideoChannel channel, int eventID, int statusCode, String phraseMessage) { }

    @Override
    public void onVideoChannelError(VideoChannel channel, int errorCode, String errorMessage) { }

    @Override
    public void onVideoChannelJoined(VideoChannel channel, String partyID, int bearerID, int mediaType) { }

    @Override
    public void onVideoChannelLeaved(VideoChannel channel, String partyID, int bearerID) { }

    @Override
    public void onVideoChannelDeleted(VideoChannel channel) { }

    @Override
    public void onVideoChannelStreamStarted(VideoChannel channel) { }

    @Override
    public void onVideoChannelStreamStopped(VideoChannel channel) { }

    @Override
    public void onVideoChannelPreviewStarted(VideoChannel channel) { }

    @Override
    public void onVideoChannelPreviewStopped(VideoChannel channel) { }

    @Override
    public void onVideoChannelTrackDataCaptured(VideoChannel channel, int trackID, byte[] bulkBuffer, int bulkBufferLen, long timestamp) { }

    @Override
    public void onVideoChannelTrackDataReceived(VideoChannel channel, int trackID, byte[] bulkBuffer, int bulkBufferLen, long timestamp, int flags) { }

    @Override
    public void onVideoChannelTrackDataRendered(VideoChannel channel, int trackID, byte[] bulkBuffer, int bulkBufferLen, long timestamp) { }

    @Override
    public void onVideoChannelTrackDataEncoded(VideoChannel channel, int trackID, byte[] bulkBuffer, int bulkBufferLen, long timestamp, int flags) { }
    //endregion
}
