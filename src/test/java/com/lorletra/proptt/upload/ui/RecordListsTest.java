package com.lorletra.proptt.upload.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.DateFormat;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.db.UserDB;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The audio, video and picture lists opened from the main screen: today's rows of the user, the
 * row's delete (its file), the retry of a failed upload (PTTService action.upload), playing a row
 * (ACTION_VIEW of a FileProvider uri), then the earlier date.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordListsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int user;

    @Test
    public void audioList() throws Exception {
        showDeleteUploadAndMove(R.id.audio_list_button, AudioListActivity.class, RecordDB.AUDIO);
    }

    @Test
    public void videoList() throws Exception {
        showDeleteUploadAndMove(R.id.video_list_button, VideoListActivity.class, RecordDB.VIDEO);
    }

    @Test
    public void pictureList() throws Exception {
        showDeleteUploadAndMove(R.id.picture_list_button, PictureListActivity.class, RecordDB.PICTURE);
    }

    @Test
    public void databaseUpgradeRecreatesItsTables() {
        UserDB users = new UserDB(app); // not the app's shared one, which the list tests open with their own app
        ContentValues u = new ContentValues();
        u.put(UserDB.USER_STR_ID, "u1");
        users.insert(u);
        users.onUpgrade(users.getWritableDatabase(), 1, 2);
        assertEquals(0, users.rawQuery("SELECT * FROM user").getCount());
    }

    private void showDeleteUploadAndMove(int button, Class<? extends RootActivity> screen, int type) throws Exception {
        // FileProvider keeps the folders of the first test's app; each test here has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The user as a login leaves it: the server address saved, a user row for it, its id in the repository.
        PTTRepository repository = PTTRepository.getInstance(app);
        repository.saveString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "127.0.0.1");
        ContentValues u = new ContentValues();
        u.put(UserDB.USER_STR_ID, "u1");
        u.put(UserDB.SERVER_ADDRESS, "127.0.0.1");
        user = (int) UserDB.getInstance(app).insert(u);
        repository.setMyDBID(user);
        Date now = new Date();
        File earlier = row(type, RecordDB.READY, new Date(now.getTime() - 2 * 24 * 3600 * 1000L));
        File sent = row(type, RecordDB.SENT, now), failed = row(type, RecordDB.ERROR, now);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        RootActivity list = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView view = list.findViewById(R.id.list_history);
        assertEquals(Arrays.asList(sent.getName(), failed.getName()), names(view));

        // delete: the sent row's button, then Yes
        View delete = row(view, 0).findViewById(R.id.button_layout);
        assertEquals(View.VISIBLE, delete.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the adapter's isClickable wants 600 ms since the last click
        delete.performClick();
        list.dialog.findViewById(R.id.txt_cancel_button).performClick();
        assertFalse(sent.exists());
        assertEquals(0.2f, ((TextView) row(view, 0).findViewById(R.id.text_user_name)).getAlpha(), 0);

        // upload: the failed row's alert icon, then Retry
        row(view, 1).findViewById(R.id.img_profile).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_cancel_button).performClick();
        Intent upload;
        do {
            upload = shadowOf(app).getNextStartedService();
        } while (!"action.upload".equals(upload.getAction()));
        assertEquals(RecordDB.getInstance(app).getID(failed.getPath()), upload.getIntExtra("id", 0));
        assertEquals(failed.getPath(), upload.getStringExtra("filePath"));

        // play: a tap on the row hands the file to a viewer through the FileProvider
        row(view, 1).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("com.lorletra.proptt.upload.fileprovider", play.getData().getAuthority());

        View previous = list.findViewById(R.id.btn_prev_date);
        assertTrue(previous.isEnabled());
        previous.performClick();
        assertEquals(Arrays.asList(earlier.getName()), names(view));
    }

    /** A recording of the user, in the app folder, created at the given time. */
    private File row(int type, int status, Date created) throws Exception {
        File file = File.createTempFile("rec", ".bin", app.getExternalFilesDir(null));
        Files.write(file.toPath(), new byte[1000]);
        String date = DateFormat.getDefaultGMT0().format(created);
        ContentValues v = new ContentValues();
        v.put(RecordDB.USERID, user);
        v.put(RecordDB.TYPE, type);
        v.put(RecordDB.STATUS, status);
        v.put(RecordDB.FILE_PATH, file.getPath());
        v.put(RecordDB.FILE_SIZE, 1000);
        v.put(RecordDB.PLAY_TIME, 3);
        v.put(RecordDB.START_DATE, date);
        v.put(RecordDB.FILE_DATE, date);
        v.put(RecordDB.CREATE_DATE, date);
        v.put(RecordDB.ERROR_MESSAGE, status == RecordDB.ERROR ? "upload failed" : "");
        RecordDB.getInstance(app).insert(v);
        return file;
    }

    private static View row(ListView view, int position) {
        return view.getAdapter().getView(position, null, view);
    }

    private static List<String> names(ListView view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((TextView) row(view, i).findViewById(R.id.text_user_name)).getText().toString());
        }
        return names;
    }
}
