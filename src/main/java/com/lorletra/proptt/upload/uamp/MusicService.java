package com.lorletra.proptt.upload.uamp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.PTTService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a media session so that the earphone's media button reaches the app while the screen is
 * off; RootActivity and PTTService connect to it through MediaBrowserCompat and press play, which
 * makes this session the one the system hands media buttons to. Each button is passed on to
 * PTTService as a MEDIA_BUTTON intent.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private MediaSessionCompat session;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "MusicService");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                setState(PlaybackStateCompat.STATE_PLAYING);
            }

            @Override
            public void onPause() {
                setState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                Intent intent = new Intent(getApplicationContext(), PTTService.class);
                intent.setAction(Intent.ACTION_MEDIA_BUTTON);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                // From Android 8 this start must use startForegroundService, which obliges the
                // service to call startForeground soon; the repository flag records that it was
                // started this way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                    PTTRepository.getInstance(getApplicationContext()).setStartForegroundService(true);
                } else {
                    startService(intent);
                }
                // Returning true marks the button as handled, so the session does not also turn it
                // into onPlay or onPause.
                return true;
            }
        });
        // The play and pause actions are published before the session goes active, so a client's
        // play command is accepted.
        setState(PlaybackStateCompat.STATE_NONE);
        session.setActive(true);
        setSessionToken(session.getSessionToken());
    }

    private void setState(int state) {
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(state, 0, 1.0f).build());
    }

    @Override
    public void onDestroy() {
        session.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Any client may connect. Browsing serves no content, as onLoadChildren always returns an
        // empty list.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }
}
