package com.lorletra.proptt.upload.service;

import static com.lorletra.proptt.upload.LoginKit.provision;
import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.data.PTTPreferences;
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
    /**
     * Each test gets a fresh folder, so newFolder with the same name succeeds once per test; a
     * second call with that name throws.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aRecordedFileArrivesWholeAndItsRowIsSent() throws Exception {
        // The server keeps received files under this test's own folder, so getLastStoredFile can
        // only return this test's upload.
        PttServer server = new PttServer(dir.newFolder("server")).addUser("u1", "User 1", "pass1").addChannel(1, "Ch 1", "u1").start();
        try {
            ServiceController<PTTService> service = loggedIn(server);
            // A fixed seed gives the same bytes on every run, so a failure can be repeated.
            File file = recording(150000, 8); // three upload chunks
            upload(service, insertRow(file), file);
            // A byte-for-byte comparison fails on a lost, repeated or reordered chunk, not only on
            // a wrong length.
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(server.getLastStoredFile().toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aOneMbpsLimitSavedBeforeTheServiceStartsStretchesTheUploadToItsSizeAtThatRate() throws Exception {
        PttServer server = new PttServer(dir.newFolder("server")).addUser("u1", "User 1", "pass1").addChannel(1, "Ch 1", "u1").start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // This is saved before loggedIn creates the service, so the limit has to be read at
            // start and not only when the setting changes.
            PTTPreferences.getInstance(app).setUploadBandWidthLimitation(1); // saved before the start, as after a restart
            ServiceController<PTTService> service = loggedIn(server);
            File file = recording(300000, 9); // five upload chunks
            int id = insertRow(file);
            // file.length() is a long, so times 8 cannot overflow. Dividing by 1e6 makes the
            // result a double. Example: 300000 bytes * 8 = 2400000 bits, which takes 2.4 s, so due
            // is 2400 ms.
            double due = file.length() * 8 / 1e6 * 1000; // milliseconds at 1 Mbps

            long limited = upload(service, id, file);
            // the Connection settings row "none" saves 0 and hands it to the client
            PTTPreferences.getInstance(app).setUploadBandWidthLimitation(0);
            ProPTTClient.getInstance(app).setUploadBandWidthLimitation(0);
            long unlimited = upload(service, id, file);

            System.out.println("upload of " + file.length() + " bytes: 1 Mbps " + limited + " ms, no limit " + unlimited + " ms, due at 1 Mbps " + due + " ms");
            // Both operands are doubles, so there is no integer truncation. A ratio of at least 1
            // means the upload took at least as long as 1 Mbps allows.
            assertTrue(limited / due >= 1);
            // The same file finishing faster than the 1 Mbps time shows that the limit caused the
            // slow first run, not the test machine.
            assertTrue(unlimited / due < 1);
        } finally {
            server.stop();
        }
    }

    /** A service logged in to the server behind the licence check. */
    private static ServiceController<PTTService> loggedIn(PttServer server) throws Exception {
        // Only onCreate runs here; the login is driven through provision and not through a start
        // command.
        ServiceController<PTTService> service = Robolectric.buildService(PTTService.class).create();
        provision(server.getProvisionUri(), "u1", "pass1", null, service.get());
        // The client connects on its own thread, so this polls until the login is complete.
        until(() -> ProPTTClient.getInstance(RuntimeEnvironment.getApplication()).isConnected());
        return service;
    }

    /** A recorded picture of random bytes. */
    private File recording(int size, long seed) throws Exception {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        // Calling this twice in one test fails, because the "Picture" folder already exists.
        File file = new File(dir.newFolder("Picture"), "20260101_120000.jpg");
        Files.write(file.toPath(), data);
        return file;
    }

    /** Inserts the row as PTTService.savePicture does; returns its id. */
    private static int insertRow(File file) {
        ContentValues values = new ContentValues();
        values.put(RecordDB.USERID, 1);
        values.put(RecordDB.TYPE, RecordDB.PICTURE);
        values.put(RecordDB.STATUS, RecordDB.READY);
        values.put(RecordDB.FILE_PATH, file.getPath());
        values.put(RecordDB.FILE_SIZE, file.length());
        values.put(RecordDB.START_DATE, "2026-01-01 12:00:00");
        values.put(RecordDB.FILE_DATE, "2026-01-01 12:00:00");
        values.put(RecordDB.CREATE_DATE, "2026-01-01 12:00:00");
        // insert returns a long row id. It is narrowed to int because the service is given the id
        // as an int extra.
        return (int) RecordDB.getInstance(RuntimeEnvironment.getApplication()).insert(values);
    }

    /** Starts action.upload for the row and waits until it is sent; returns the milliseconds that took. */
    private static long upload(ServiceController<PTTService> service, int id, File file) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordDB db = RecordDB.getInstance(app);
        // nanoTime is monotonic, so a change to the wall clock during the upload cannot skew the
        // measured time.
        long start = System.nanoTime();
        service.withIntent(new Intent(app, PTTService.class).setAction("action.upload").putExtra("id", id).putExtra("filePath", file.getPath())).startCommand(0, 2);
        until(() -> db.getState(file.getPath()) == RecordDB.SENT);
        // Converts nanoseconds to whole milliseconds.
        return (System.nanoTime() - start) / 1000000;
    }
}
