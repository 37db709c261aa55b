package com.lorletra.proptt.upload.service;

import static com.lorletra.proptt.upload.LoginKit.provision;
import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.db.RecordDB;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.PttServer;

/** Upload of a recorded file through PTTService's action.upload, logged in behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class PTTServiceUploadTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aRecordedFileArrivesWholeAndItsRowIsSent() throws Exception {
        PttServer server = new PttServer(dir.newFolder("server")).addUser("u1", "User 1", "pass1").addChannel(1, "Ch 1", "u1").start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceController<PTTService> service = Robolectric.buildService(PTTService.class).create();
            provision(server.getProvisionUri(), "u1", "pass1", null, service.get());
            until(() -> ProPTTClient.getInstance(app).isConnected());

            byte[] data = new byte[150000]; // three upload chunks
            new Random(8).nextBytes(data);
            File file = new File(dir.newFolder("Picture"), "20260101_120000.jpg");
            Files.write(file.toPath(), data);
            // the row as PTTService.savePicture inserts it
            ContentValues values = new ContentValues();
            values.put(RecordDB.USERID, 1);
            values.put(RecordDB.TYPE, RecordDB.PICTURE);
            values.put(RecordDB.STATUS, RecordDB.READY);
            values.put(RecordDB.FILE_PATH, file.getPath());
            values.put(RecordDB.FILE_SIZE, data.length);
            values.put(RecordDB.START_DATE, "2026-01-01 12:00:00");
            values.put(RecordDB.FILE_DATE, "2026-01-01 12:00:00");
            values.put(RecordDB.CREATE_DATE, "2026-01-01 12:00:00");
            RecordDB db = RecordDB.getInstance(app);
            int id = (int) db.insert(values);

            service.withIntent(new Intent(app, PTTService.class).setAction("action.upload").putExtra("id", id).putExtra("filePath", file.getPath())).startCommand(0, 2);
            until(() -> db.getState(file.getPath()) == RecordDB.SENT);
            assertArrayEquals(data, Files.readAllBytes(server.getLastStoredFile().toPath()));
        } finally {
            server.stop();
        }
    }
}
