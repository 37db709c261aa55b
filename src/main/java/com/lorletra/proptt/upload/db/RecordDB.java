/*
 * Keeps one row per recorded media file (audio, video or picture) in the "record" table and
 * answers the upload screens' and cleanup jobs' questions about those rows. Rows start at READY
 * through insertRecord, then move between status codes through updateUploadState and the other
 * per-path setters, all of which match on FILE_PATH. Most list and count queries join record to
 * the user table and narrow to the current user's id and saved server address, both read from
 * PTTRepository. initLoading and initCancel change STATUS both in the table and in PTTRepository's
 * status map. deleteRecordFile and deleteRetryFile remove media files once the age limits worked
 * out by the date helpers have passed.
 */
package com.lorletra.proptt.upload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.DateFormat;
import com.lorletra.proptt.upload.data.NotUploadInfo;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.data.ProvisionTokenRepository;
import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RecordDB extends UploadDBHelper {
    private static final String TAG = "RecordDB";
    private static final String RECORD_DB_TABLE = "record.db2";
    public static final int RecordDB_VERSION = 1;

    /**
     * Table name used in the SQL built here; insert, delete and the ContentValues update pass the
     * literal "record" instead, so both must be changed together.
     */
    public static final String TABLE_NAME = "record";

    /**
     * Column names. Several methods read cursor columns by position rather than by these names
     * (index 0 as _id, 3 as STATUS, 4 as FILE_PATH), so the physical column order of the table
     * must stay as those indexes expect.
     */
    public static final String USERID = "USERID";
    public static final String TYPE = "TYPE";
    public static final String STATUS = "STATUS";
    public static final String FILE_PATH = "FILE_PATH";
    public static final String FILE_TYPE = "FILE_TYPE";
    public static final String FILE_SIZE = "FILE_SIZE";
    public static final String FILE_DATE = "FILE_DATE";
    public static final String PLAY_TIME = "PLAY_TIME";
    public static final String START_DATE = "START_DATE";
    public static final String CREATE_DATE = "CREATE_DATE";
    public static final String UPLOAD_DATE = "UPLOAD_DATE";
    public static final String RETRY_DATE = "RETRY_DATE";
    public static final String UPLOAD_INDEX = "UPLOAD_INDEX";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";

    private static final String INT = "INT";
    private static final String FLOAT = "FLOAT";
    private static final String DATE = "DATE";
    private static final String VARCHAR = "VARCHAR(256)";

    // 파일 종류
    public static final int VIDEO = 10;
    /**
     * File type codes stored in TYPE, and compared against FILE_TYPE in deleteRecordFile. The
     * values 10, 20 and 30 also occur among the status codes (READY is 20), so a number only means
     * something once you know which column it came from.
     */
    public static final int AUDIO = 20;
    public static final int PICTURE = 30;

    // 업로드 상태
    public static final int READY = 20;
    /**
     * Upload status codes stored in STATUS. insertRecord starts every row at READY. The
     * not-uploaded queries leave out SENT and DELETE, and some of them also leave out CANCEL or
     * ERROR. getState returns 0 when no row matches, and 0 is none of these codes.
     */
    public static final int SENDING = 30;
    public static final int SENT = 40;
    public static final int DELETE = 50;
    public static final int FAIL = 60;
    public static final int LOADING = 70;
    public static final int ERROR = 80;
    public static final int CANCEL = 90;

    /**
     * Kept so that methods without a Context parameter can still reach PTTRepository and
     * WriteLogging.
     */
    private Context context;
    private UserDB userDB;
    /**
     * Shared instance handed out by getInstance; the public constructor can still create separate
     * objects.
     */
    private static RecordDB instance = null;

    /**
     * Creates the instance lazily on the first call. The Context passed on that first call is the
     * one kept; later calls return the same object whatever Context they pass.
     */
    public static RecordDB getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDB(context);
        }

        return instance;
    }

    public RecordDB(Context context) {
        super(context);
        this.context = context;
        this.userDB = UserDB.getInstance(context);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long insert(ContentValues values) {
        long ret = this.getWritableDatabase().insert("record", null, values);
        return ret;
    }

    /** A recording's row as the list screens read it: READY, its file's size, its times in GMT. */
    public long insertRecord(int userID, int type, String filePath, Date start, Date end) {
        ContentValues values = new ContentValues();
        values.put(USERID, userID);
        values.put(TYPE, type);
        values.put(STATUS, READY);
        values.put(FILE_PATH, filePath);
        // Whole seconds, truncated by integer division: a start at 10:00:00.000 and an end at
        // 10:00:05.900 give 5900 / 1000 = 5.
        values.put(PLAY_TIME, (int) ((end.getTime() - start.getTime()) / 1000));
        // File.length() is 0 for a missing file. Casting to int wraps any length above
        // Integer.MAX_VALUE.
        values.put(FILE_SIZE, (int) new File(filePath).length());
        values.put(START_DATE, DateFormat.getDefaultGMT0().format(start));
        // FILE_DATE and CREATE_DATE both take the end time. CREATE_DATE is what the list queries
        // sort on and what the date-list and deletion-cycle code parse.
        values.put(FILE_DATE, DateFormat.getDefaultGMT0().format(end));
        values.put(CREATE_DATE, DateFormat.getDefaultGMT0().format(end));
        return insert(values);
    }

    public void delete(String whereClause, String[] whereArgs) {
        this.getWritableDatabase().delete("record", whereClause, whereArgs);
    }

    /**
     * 테이블 삭제 후 다시 생성
     *
     * @param db
     */
    public void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + "'" + TABLE_NAME + "'";

        db.execSQL(sql);
        // Rebuilds the table on the same handle that was passed in, so every row is lost and the
        // table comes back empty with its created schema.
        onCreate(db);
    }

    public void update(ContentValues values, String whereClause, String[] whereArgs) {
        this.getWritableDatabase().update("record", values, whereClause, whereArgs);
    }

    /**
     * Runs the same UPDATE as update(ContentValues, String, String[]).
     */
    public void cycleUpdate(ContentValues values, String whereClause, String[] whereArgs) {
        this.getWritableDatabase().update("record", values, whereClause, whereArgs);
    }

    /**
     * The caller owns the returned cursor and must close it. The SQL runs as given, with no bound
     * arguments.
     */
    public Cursor rawQuery(String sql) {
        return this.getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * The first argument is matched against FILE_PATH, so it is a file path despite its name, and
     * every row with that path is changed. The column name goes into the SQL unquoted, so it must
     * be one of this class's column constants. The value is written as an integer.
     */
    public void update(String whereClause, String column, int state) {
        String escape = escape(whereClause);
        String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = %d WHERE %s = '%s'"
                , TABLE_NAME, column, state, FILE_PATH, escape);
        this.getWritableDatabase().execSQL(sql);
    }

    /**
     * Same as the integer overload, but the value is also passed through escape and written as a
     * quoted string.
     */
    public void update(String whereClause, String column, String value) {
        String escapeValue = escape(value);
        String escape = escape(whereClause);
        String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = '%s' WHERE %s = '%s'"
                , TABLE_NAME, column, escapeValue, FILE_PATH, escape);

        this.getWritableDatabase().execSQL(sql);
    }

    /**
     * Expects SQL whose first result column is a number, such as a count(*). Returns 0 when the
     * query yields no row.
     */
    public int getRowCount(String sql) {
        int count = 0;
        Cursor cursor = rawQuery(sql);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Returns _id of the first row with this path, or 0 when there is none. If the path is stored
     * more than once, which row counts as first is up to the database.
     */
    public int getID(String filePath) {
        String escape = this.escape(filePath);
        String sql = String.format(Locale.ENGLISH, "SELECT _id FROM %s WHERE %s ='%s'", TABLE_NAME, FILE_PATH, escape);
        Cursor cursor = rawQuery(sql);
        int ret = 0;
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();

        return ret;
    }

    public int getState(String filePath) {
        String escape = this.escape(filePath);
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s ='%s'", STATUS, TABLE_NAME, FILE_PATH, escape);
        Cursor cursor = rawQuery(sql);
        int ret = 0;
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();

        return ret;
    }

    /**
     * Turns every row holding statusCode into FAIL. The map in PTTRepository is keyed by the row's
     * _id and the table row by its path. For example, a row with _id 12 in LOADING gets
     * status.put(12, FAIL) and then its STATUS set to FAIL.
     */
    public void initLoading(int statusCode) {
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s ='%d'", TABLE_NAME, STATUS, statusCode);
        Cursor cursor = rawQuery(sql);
        int dbID = 0;
        String filePath = "";

        Vector<String> filePathList = new Vector<String>();

        if (cursor.moveToFirst()) {
            do {
                dbID = cursor.getInt(0);
                filePath = cursor.getString(4);
                PTTRepository.getInstance(context).getStatus().put(dbID, RecordDB.FAIL);
                filePathList.add(filePath);

            } while (cursor.moveToNext());
        }
        cursor.close();

        // The updates run only after the cursor is closed, so the table is not written while the
        // SELECT result is still being read.
        for (String item : filePathList) {
            updateUploadState(item, RecordDB.FAIL);
        }
    }

    /**
     * Moves CANCEL rows back to READY, both in PTTRepository's status map and in the table. Rows
     * whose file no longer exists on disk are left at CANCEL.
     */
    public void initCancel() {
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s ='%d'", TABLE_NAME, STATUS, RecordDB.CANCEL);
        Cursor cursor = rawQuery(sql);
        int dbID = 0;
        String filePath = "";

        Vector<String> filePathList = new Vector<String>();

        if (cursor.moveToFirst()) {
            do {
                dbID = cursor.getInt(0);
                filePath = cursor.getString(4);
                File file = new File(filePath);
                DLog.log(TAG, "initCancel filePath : " + filePath + " file.exists() : " + file.exists());
                if (file.exists()) {
                    PTTRepository.getInstance(context).getStatus().put(dbID, RecordDB.READY);
                    filePathList.add(filePath);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        for (String item : filePathList) {
            updateUploadState(item, RecordDB.READY);
        }
    }

    /**
     * Reads TYPE (the media kind set by insertRecord). Returns 0 when no row has this path.
     */
    public int getType(String filePath) {    // 녹화된파일타입을 가져온다.
        String escape = this.escape(filePath);
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s ='%s'", TYPE, TABLE_NAME, FILE_PATH, escape);
        Cursor cursor = rawQuery(sql);
        int ret = 0;
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();

        return ret;
    }

    /**
     * Number of rows stored under exactly this path; 0 means the path has no row.
     */
    public int getSameMediaPathCount(String filePath) {
        String escape = this.escape(filePath);
        String sql = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE %s ='%s'", TABLE_NAME, FILE_PATH, escape);
        Cursor cursor = rawQuery(sql);
        int ret = 0;
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();

        return ret;
    }

    /**
     * Matches START_DATE as an exact string, so the argument must be formatted the way
     * insertRecord formats START_DATE (DateFormat.getDefaultGMT0()).
     */
    public int getSameDataCount(String date) {
        String escape = this.escape(date);
        String sql = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE %s ='%s'", TABLE_NAME, START_DATE, escape);
        int ret = 0;
        Cursor cursor = rawQuery(sql);
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();

        return ret;
    }

    /**
     * Same match as getSameDataCount, counting only rows that reached SENT.
     */
    public int getSentSameDataCount(String date) {
        String escape = this.escape(date);
        String sql = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE %s ='%s' AND  %s =%d", TABLE_NAME, START_DATE, escape
                , STATUS, SENT);
        int ret = 0;
        Cursor cursor = rawQuery(sql);
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();

        return ret;
    }

    /**
     * Returns the first column (_id) of the first row whose START_DATE equals the argument, or 0
     * when none matches.
     */
    public int getSameData(String date) {
        String escape = this.escape(date);
        int ret = 0;

        PTTRepository manager = PTTRepository.getInstance(context);
        {
            String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s ='%s'", TABLE_NAME, START_DATE, escape);
            Cursor cursor = rawQuery(sql);
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * 녹화된파일타입을 가져온다.
     *
     * @param filePath
     * @return
     */
    public int getFileType(String filePath) {
        // This reads FILE_TYPE, not TYPE. insertRecord writes only TYPE, so rows made there get
        // whatever FILE_TYPE the table's schema assigns.
        String escape = this.escape(filePath);
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s ='%s'"
                , FILE_TYPE, TABLE_NAME, FILE_PATH, escape);
        Cursor cursor = rawQuery(sql);
        int ret = 0;
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * Returns "" when no row has this path.
     */
    public String getRetryDate(String filePath) {
        String escape = this.escape(filePath);
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s ='%s'", RETRY_DATE, TABLE_NAME, FILE_PATH, escape);
        Cursor cursor = rawQuery(sql);
        String ret = "";
        if (cursor.moveToFirst()) {
            ret = cursor.getString(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * The current user's rows on the saved server address, leaving out SENT, DELETE and CANCEL,
     * newest CREATE_DATE first. SELECT * over the join puts the record columns before the user
     * columns. The caller closes the cursor.
     */
    public Cursor loadNotUploadCursor(Context context) {
        int id = PTTRepository.getInstance(context).getMyDBID();     // 등록된 아이디의 DB_ID를 얻는다.
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s != %d AND R.%s != %d AND R.%s != %d AND U.SERVER_ADDRESS='%s' ORDER BY CREATE_DATE DESC"
                , TABLE_NAME, "user", USERID, id
                , STATUS, SENT, STATUS, DELETE, STATUS, CANCEL
                , serverAddress);

        return rawQuery(sql);
    }

    /**
     * Count form of loadNotUploadCursor with the same filters. The result is also written to the
     * APP log.
     */
    public int loadNotUploadCount(Context context) {
        int id = PTTRepository.getInstance(context).getMyDBID();
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String sql = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s != %d AND R.%s != %d AND R.%s != %d AND U.SERVER_ADDRESS='%s'"
                , TABLE_NAME, "user"
                , USERID, id
                , STATUS, SENT, STATUS, DELETE, STATUS, CANCEL, serverAddress);
        Cursor cursor = rawQuery(sql);
        int ret = 0;
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        WriteLogging.getInstance(context).writeLog("APP", "RecordDB,loadNotUploadCount,count:" + ret);
        cursor.close();
        return ret;
    }

    /**
     * Unlike loadNotUploadCount, only SENT and DELETE are left out, so CANCEL rows are counted.
     * This pairs with loadNotSendDelayCursor.
     */
    public int loadNotUploadDelayCount(Context context) {
        int id = PTTRepository.getInstance(context).getMyDBID();
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String sql = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s != %d AND R.%s != %d AND U.SERVER_ADDRESS='%s'"
                , TABLE_NAME, "user", USERID, id
                , STATUS, SENT, STATUS, DELETE, serverAddress);
        Cursor cursor = rawQuery(sql);
        int ret = 0;
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        WriteLogging.getInstance(context).writeLog("APP", "RecordDB,loadNotUploadCount,count:" + ret);
        cursor.close();
        return ret;
    }

    /**
     * Groups the not-uploaded rows of every other user on this server by user, skipping the
     * current user and users whose USER_DBID is 0. CANCEL rows count here because only SENT and
     * DELETE are left out. For example, user 3 with 2 such rows and user 5 with 4 fill the list
     * with (3, 2) and (5, 4), and the method returns 2: it counts users, not rows.
     */
    public int loadAllNotUpload(Context context) {
        PTTRepository manager = PTTRepository.getInstance(context);
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        int id = manager.getMyDBID();
        int count = 0;
        String sql = String.format(Locale.ENGLISH, "SELECT U._id, U.USER_NAME, count(U._id) FROM %s AS R, %s AS U WHERE U._id = R.USERID AND U._id != %d AND U.USER_DBID" +
                        " != 0 AND U.SERVER_ADDRESS='%s' AND U._id=R.USERID AND R.%s != %d AND R.%s != %d GROUP BY U._id"
                , TABLE_NAME, "user", id
                , serverAddress, STATUS, SENT
                , STATUS, DELETE);

        Cursor cursor = rawQuery(sql);

        int tempid = 0;
        String userName = "";
        int userCount = 0;

        // The shared list is emptied before it is filled, so afterwards it holds only this query's
        // users. loadAllNotUploadCursor reads this list, so this method must run before it.
        manager.getNotUploadInfos().clear();

        if (cursor.moveToFirst()) {
            do {
                // A failure while reading one row is logged, and that row is skipped without
                // stopping the loop.
                try {
                    tempid = cursor.getInt(0);
                    userName = cursor.getString(1);
                    userCount = cursor.getInt(2);

                    NotUploadInfo notUploadInfo = new NotUploadInfo();
                    notUploadInfo.setUserDBID(tempid);
                    notUploadInfo.setUserName(userName);
                    notUploadInfo.setUserCount(userCount);

                    manager.getNotUploadInfos().add(notUploadInfo);

                    DLog.log(TAG, "loadAllNotUploadCursor id : " + tempid + " userName : " + userName
                            + " userCount : " + userCount);
                } catch (Exception e) {
                    e.printStackTrace();

                    WriteLogging.getInstance(context).writeLog("APP", "RecordDB,loadAllNotUpload,Exception," + e.getMessage());
                }

            } while (cursor.moveToNext());

        }

        // getCount is the number of GROUP BY rows, that is, the number of users.
        count = cursor.getCount();

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return count;
    }

    /**
     * Builds an IN list from the users that loadAllNotUpload last stored in PTTRepository. For
     * example, users 3 and 5 give "3,5" and "USERID IN (3,5)". If the list is empty the SQL
     * becomes "IN ()", which SQLite accepts and which matches no row. Unlike loadAllNotUpload,
     * CANCEL rows are also left out here.
     */
    public Cursor loadAllNotUploadCursor(Context context) {
        PTTRepository manager = PTTRepository.getInstance(context);
        int id = manager.getMyDBID();
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");

        ArrayList<NotUploadInfo> notUploadInfos = manager.getNotUploadInfos();
        String userIDs = "";

        for (int i = 0; i < notUploadInfos.size(); i++) {
            int tempid = notUploadInfos.get(i).getUserDBID();
            String userName = notUploadInfos.get(i).getUserName();
            int userCount = notUploadInfos.get(i).getUserCount();

            if (userIDs.equals(""))
                userIDs += Integer.toString(tempid);
            else
                userIDs += "," + Integer.toString(tempid);

            DLog.log(TAG, "NotUploadInfo userDBID : " + tempid + " userName : " + userName
                    + " userCount : " + userCount + " userIDs : " + userIDs);
        }

        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s != %d AND R.%s != %d AND R.%s != %d AND U.SERVER_ADDRESS='%s' AND %s IN ("
                        + userIDs + ") ORDER BY CREATE_DATE DESC", TABLE_NAME, "user"
                , STATUS, SENT, STATUS, DELETE
                , STATUS, CANCEL, serverAddress, USERID);

        return rawQuery(sql);
    }

    /**
     * Same query as loadNotUploadCursor: the current user's rows on this server that are not SENT,
     * DELETE or CANCEL, newest first.
     */
    public Cursor loadNotSendCursor(Context context) {
        int id = PTTRepository.getInstance(context).getMyDBID();     // 등록된 아이디의 DB_ID를 얻는다.
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s != %d AND R.%s != %d AND R.%s != %d AND U.SERVER_ADDRESS='%s' ORDER BY CREATE_DATE DESC", TABLE_NAME, "user"
                , USERID, id, STATUS, SENT, STATUS, DELETE, STATUS, CANCEL, serverAddress);

        return rawQuery(sql);
    }

    /**
     * Like loadNotSendCursor, but CANCEL rows stay in; only SENT and DELETE are left out.
     */
    public Cursor loadNotSendDelayCursor(Context context) {
        int id = PTTRepository.getInstance(context).getMyDBID();     // 등록된 아이디의 DB_ID를 얻는다.
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s != %d AND R.%s != %d AND U.SERVER_ADDRESS='%s' ORDER BY CREATE_DATE DESC", TABLE_NAME, "user"
                , USERID, id, STATUS, SENT, STATUS, DELETE, serverAddress);

        return rawQuery(sql);
    }

    /**
     * Only the current user's rows that are SENDING on this server, newest first.
     */
    public Cursor loadSenddingCursor(Context context) {
        int id = PTTRepository.getInstance(context).getMyDBID();     // 등록된 아이디의 DB_ID를 얻는다.
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        DLog.log(TAG, "loadSenddingCursor myDBID : " + id + " serverAddress : " + serverAddress);
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s = %d AND U.SERVER_ADDRESS='%s' ORDER BY CREATE_DATE DESC", TABLE_NAME, "user"
                , USERID, id, STATUS, SENDING, serverAddress);

        return rawQuery(sql);
    }

    public Cursor loadNotSendCursorWithoutError(Context context) {
        int id = PTTRepository.getInstance(context).getMyDBID();     // 등록된 아이디의 DB_ID를 얻는다.
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        // Besides ERROR, the SENT, DELETE and CANCEL rows are left out too.
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s != %d AND R.%s != %d AND R.%s != %d AND R.%s != %d AND U.SERVER_ADDRESS='%s' ORDER BY CREATE_DATE DESC", TABLE_NAME, "user"
                , USERID, id, STATUS, SENT, STATUS,
                DELETE, STATUS, CANCEL, STATUS, ERROR, serverAddress);
        // 에러 상태를 제외한 발송되지 않은 음성들을 얻는다.
        return rawQuery(sql);
    }

    /**
     * Has no status filter: returns the row for this path whatever its state, as long as it
     * belongs to the current user and server.
     */
    public Cursor loadErrorCursor(Context context, String filePath) {
        int id = PTTRepository.getInstance(context).getMyDBID();     // 등록된 아이디의 DB_ID를 얻는다.
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String escape = this.escape(filePath);
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s = '%s' AND U.SERVER_ADDRESS='%s'", TABLE_NAME, "user"
                , USERID, id, FILE_PATH, escape, serverAddress);
        return rawQuery(sql);
    }

    /**
     * The inner query takes one page of the newest rows and the outer one puts that page back in
     * ascending order. With CREATE_DATE values 1 to 50, limit 20 and offset 20, the inner query
     * picks 30 down to 11 and the cursor returns 11 up to 30. There is no server-address filter
     * here.
     */
    public Cursor loadAllCursorFromLatest(Context context, int limit, int offset) {
        int id = PTTRepository.getInstance(context).getMyDBID();
        String innerSql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %d ORDER BY CREATE_DATE DESC LIMIT %d OFFSET %d", TABLE_NAME, USERID, id, limit, offset);
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM (%s) ORDER BY CREATE_DATE ASC", innerSql);

        return rawQuery(sql);
    }

    /**
     * Removes the media files of the current user's SENT or DELETE rows whose FILE_TYPE is VIDEO
     * once the token's deletion cycle (in milliseconds) has passed since creation. A cycle of 0
     * skips the whole check.
     */
    public void deleteRecordFile(Context context) {
        PTTRepository manager = PTTRepository.getInstance(context);
        ProvisionTokenRepository tokenManager = ProvisionTokenRepository.getInstance(context);

        int userDBID = manager.getMyDBID();

        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE (%s = %d OR %s = %d) AND %s = %d AND %s = %d", TABLE_NAME, STATUS, SENT, STATUS, DELETE, FILE_TYPE, VIDEO, USERID, userDBID);

        String filePath = "";
        int status = 0;
        String createDate = "";

        Cursor cursor = rawQuery(sql);

        DLog.log(TAG, "deleteRecordFile cursor : " + cursor.getCount() + " myDBID : " + userDBID);

        if (cursor.moveToFirst()) {
            do {
                try {
                    status = cursor.getInt(3);
                    filePath = cursor.getString(4);
                    // Column index 10 is read as the creation date string and passed to
                    // getEndDate, which parses it with the pattern yyyyMMddHHmmssSSS.
                    createDate = cursor.getString(10);

                    if (tokenManager.getFileDeletionCycle() != 0) {
                        Date endDate = null;

                        int deletionCycle = tokenManager.getFileDeletionCycle();

                        // Cycles of one day or longer count in whole days, shorter ones in whole
                        // hours, both truncated. 129600000 ms (1.5 days) becomes 1 day, 5400000 ms
                        // (1.5 h) becomes 1 hour, and anything under 3600000 becomes 0 hours, so
                        // such files are due as soon as they exist.
                        if (deletionCycle >= 86400000)
                            endDate = getEndDate(Calendar.DAY_OF_MONTH, deletionCycle / 86400000, createDate);
                        else
                            endDate = getEndDate(Calendar.HOUR_OF_DAY, deletionCycle / 3600000, createDate);

                        try {
                            // "Now" is formatted and re-parsed through the same GMT0 format that
                            // getEndDate ends with, so both sides of after() carry the same
                            // precision. If getEndDate returned null, after throws, and the outer
                            // catch logs it and moves on to the next row.
                            if (DateFormat.getDefaultGMT0().parse(DateFormat.getDefaultGMT0().format(new Date())).after(endDate)) {
                                manager.deleteRecordToAppFolder(filePath);

                                // The row is removed only for DELETE. SENT rows keep their row
                                // after their file is gone.
                                if (status == RecordDB.DELETE) {
                                    deleteDeletedData(filePath);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    WriteLogging.getInstance(context).writeLog("APP", "RecordDB,deleteRecordFile,Exception," + e.getMessage());
                }

            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

    }

    /**
     * Uses the default time zone of Calendar; for example, 10:00:00 becomes 09:59:59 on the next
     * day. Returns null when the input cannot be used, such as a null date that makes setTime
     * throw.
     */
    public Date getEndDate(Date retryDate)    // 기준 시간에서 하루 뒤의 1초 전 시간
    {
        Calendar cal = null;
        try {
            cal = Calendar.getInstance();
            cal.setTime(retryDate);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.SECOND, -1);

            return cal.getTime();
        } catch (Exception e) {
            e.printStackTrace();

            WriteLogging.getInstance(context).writeLog("APP", "RecordDB,getEndDate,Exception," + e.getMessage());
        }

        return null;
    }

    /**
     * deleteRetryFile uses this as its cutoff. Unlike getEndDate(Date), a failure here is not
     * written to the APP log, and null is returned.
     */
    public Date getRetryEndDate(Date retryDate)    // 기준 시간에서 3일 전의 1초 전 시간
    {
        Calendar cal = null;
        try {
            cal = Calendar.getInstance();
            cal.setTime(retryDate);
            cal.add(Calendar.DAY_OF_YEAR, -3);
            cal.add(Calendar.SECOND, -1);

            return cal.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the stamp with pattern yyyyMMddHHmmssSSS in the default time zone and adds days or
     * hours. Any other type adds nothing. The result is negative once the target has passed. For
     * example, a stamp one hour ago with HOUR_OF_DAY and 3 gives about 7200000. A parse failure
     * also returns 0, the same as a target of exactly now.
     */
    public long getDelayTime(int type, int delayValue, String retryDate)    // 기준 시간에 지정 기간을 더한 시간까지 남은 밀리초
    {
        Calendar cal = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Date date = formatter.parse(retryDate);

            cal = Calendar.getInstance();
            cal.setTime(date);
            if (type == Calendar.DAY_OF_MONTH)
                cal.add(Calendar.DAY_OF_MONTH, delayValue);
            else if (type == Calendar.HOUR_OF_DAY)
                cal.add(Calendar.HOUR_OF_DAY, delayValue);

            long delayTime = cal.getTimeInMillis() - System.currentTimeMillis();

            DLog.log(TAG, "lastCreateDate cal.getTimeInMillis() : " + cal.getTimeInMillis()
                    + " System.currentTimeMillis() : " + System.currentTimeMillis());

            return delayTime;
        } catch (Exception e) {
            e.printStackTrace();

            WriteLogging.getInstance(context).writeLog("APP", "RecordDB,getDelayTime,Exception," + e.getMessage());
        }

        return 0;
    }

    /**
     * Same date arithmetic as getDelayTime, but it returns the target moment passed through the
     * GMT0 format and parse, so it matches the "now" it is compared with in deleteRecordFile.
     * Returns null on failure.
     */
    public Date getEndDate(int type, int delayValue, String retryDate)    // 기준 시간에 지정 기간을 더한 시간
    {
        Calendar cal = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Date date = formatter.parse(retryDate);

            cal = Calendar.getInstance();
            cal.setTime(date);
            if (type == Calendar.DAY_OF_MONTH)
                cal.add(Calendar.DAY_OF_MONTH, delayValue);
            else if (type == Calendar.HOUR_OF_DAY)
                cal.add(Calendar.HOUR_OF_DAY, delayValue);

            Date ret = DateFormat.getDefaultGMT0().parse(DateFormat.getDefaultGMT0().format(new Date(cal.getTimeInMillis())));
            return ret;
        } catch (Exception e) {
            e.printStackTrace();

            WriteLogging.getInstance(context).writeLog("APP", "RecordDB,getEndDate,Exception," + e.getMessage());
        }

        return null;
    }

    /**
     * Deletes from disk every file listed for this user id on the current server address. The
     * table rows themselves stay. A failure on one file is logged and the loop goes on.
     */
    public void deleteExistAllDateList(int myDBID) {
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String filePath = "";
        String sql = String.format(Locale.ENGLISH, "SELECT R.%s FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND U.SERVER_ADDRESS='%s'",
                FILE_PATH, TABLE_NAME, "user", USERID, myDBID, serverAddress);

        Cursor cursor = rawQuery(sql);

        if (cursor.moveToFirst()) {
            do {
                try {
                    filePath = cursor.getString(0);

                    File file = new File(filePath);

                    if (file.exists())
                        file.delete();
                } catch (Exception e) {
                    WriteLogging.getInstance(context).writeLog("APP", "RecordDB,deleteExistAllDateList,Exception," + e.getMessage());
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Collects the days that have audio rows (not DELETE) for the current user and server. Each
     * CREATE_DATE is parsed as GMT0, then formatted and re-parsed with the history format. This
     * cuts it down to that format's precision, so entries that fall on the same value collapse
     * into one element of the HashSet. The list comes back sorted ascending.
     */
    public List<Date> getExistAudioDateList() {
        PTTRepository manager = PTTRepository.getInstance(context);
        SimpleDateFormat dateFormat = DateFormat.getDefaultHistory();
        List<Date> list = null;
        Set<Date> set = new HashSet<Date>();

        int myDBID = manager.getMyDBID();
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String sql = String.format(Locale.ENGLISH, "SELECT R.%s FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s = %d AND R.%s != %d" +
                        " AND U.SERVER_ADDRESS='%s'", CREATE_DATE, TABLE_NAME, "user"
                , USERID, myDBID
                , TYPE, AUDIO, STATUS, DELETE, serverAddress);

        Cursor cursor = rawQuery(sql);

        if (cursor.moveToFirst()) {
            // moveToNext sits outside the try, so a row that fails to parse is logged and skipped
            // instead of stopping the walk.
            while (!cursor.isAfterLast()) {
                try {
                    Date toDate = DateFormat.getDefaultGMT0().parse(cursor.getString(0));
                    set.add(dateFormat.parse(dateFormat.format(toDate)));
                } catch (Exception e) {
                    WriteLogging.getInstance(context).writeLog("APP", "RecordDB,getExistAudioDateList,Exception," + e.getMessage());
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        list = new ArrayList<>();
        for (Date curDate : set) {
            list.add(curDate);
        }

        Collections.sort(list, new Comparator<Date>() {
            @Override
            public int compare(Date arg0, Date arg1) {
                if (arg0 != null && arg1 != null)
                    return arg0.compareTo(arg1);
                return 0;
            }
        });

        // 현재 달이 실제 핸드폰 달의 디스플레이 되기 위하여 강제로 임의의 날자를 설정한다.
        if (list.size() == 0) {
            try {
                // The fallback value is the current time passed through the GMT0 format only, not
                // through the history format.
                list.add(DateFormat.getDefaultGMT0().parse(DateFormat.getDefaultGMT0().format(new Date())));
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Same steps as getExistAudioDateList, for rows whose TYPE is VIDEO. The size of the result is
     * also logged.
     */
    public List<Date> getExistVideoDateList() {
        PTTRepository manager = PTTRepository.getInstance(context);
        SimpleDateFormat dateFormat = DateFormat.getDefaultHistory();
        List<Date> list = null;
        Set<Date> set = new HashSet<Date>();
        int myDBID = manager.getMyDBID();
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String sql = String.format(Locale.ENGLISH, "SELECT R.%s FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s = %d AND R.%s != %d" +
                        " AND U.SERVER_ADDRESS='%s'", CREATE_DATE, TABLE_NAME, "user"
                , USERID, myDBID
                , TYPE, VIDEO, STATUS, DELETE, serverAddress);
        Cursor cursor = rawQuery(sql);

        DLog.log(TAG, "getExistVideoDateList cursor.getCount : " + cursor.getCount() + " myDBID : " + myDBID);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                try {
                    Date toDate = DateFormat.getDefaultGMT0().parse(cursor.getString(0));
                    set.add(dateFormat.parse(dateFormat.format(toDate)));
                } catch (Exception e) {
                    WriteLogging.getInstance(context).writeLog("APP", "RecordDB,getExistVideoDateList,Exception," + e.getMessage());
                }

                cursor.moveToNext();
            }
        }
        cursor.close();

        list = new ArrayList<Date>();
        for (Date curDate : set) {
            list.add(curDate);
        }

        Collections.sort(list, new Comparator<Date>() {
            @Override
            public int compare(Date arg0, Date arg1) {
                if (arg0 != null && arg1 != null)
                    return arg0.compareTo(arg1);
                return 0;
            }
        });

        // 현재 달이 실제 핸드폰 달의 디스플레이 되기 위하여 강제로 임의의 날자를 설정한다.
        if (list.size() == 0) {
            try {
                list.add(DateFormat.getDefaultGMT0().parse(DateFormat.getDefaultGMT0().format(new Date())));
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Same steps as getExistAudioDateList, for rows whose TYPE is PICTURE.
     */
    public List<Date> getExistPictureDateList() {
        PTTRepository manager = PTTRepository.getInstance(context);
        SimpleDateFormat dateFormat = DateFormat.getDefaultHistory();
        List<Date> list = null;
        Set<Date> set = new HashSet<Date>();
        int myDBID = manager.getMyDBID();
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        String sql = String.format(Locale.ENGLISH, "SELECT R.%s FROM %s As R, %s As U WHERE R.USERID = U._id AND R.%s = %d AND R.%s = %d AND R.%s != %d" +
                " AND U.SERVER_ADDRESS='%s'", CREATE_DATE, TABLE_NAME, "user"
                , USERID, myDBID
                , TYPE, PICTURE, STATUS, DELETE, serverAddress);

        Cursor cursor = rawQuery(sql);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                try {
                    Date toDate = DateFormat.getDefaultGMT0().parse(cursor.getString(0));
                    set.add(dateFormat.parse(dateFormat.format(toDate)));
                } catch (Exception e) {
                    WriteLogging.getInstance(context).writeLog("APP", "RecordDB,getExistPictureDateList,Exception," + e.getMessage());
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        list = new ArrayList<>();
        for (Date curDate : set) {
            list.add(curDate);
        }

        Collections.sort(list, new Comparator<Date>() {
            @Override
            public int compare(Date arg0, Date arg1) {
                if (arg0 != null && arg1 != null)
                    return arg0.compareTo(arg1);
                return 0;
            }
        });

        // 현재 달이 실제 핸드폰 달의 디스플레이 되기 위하여 강제로 임의의 날자를 설정한다.
        if (list.size() == 0) {
            try {
                list.add(DateFormat.getDefaultGMT0().parse(DateFormat.getDefaultGMT0().format(new Date())));
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public void loadLatestAudioInfo() {
        PTTRepository manager = PTTRepository.getInstance(context);

        int userDBID = manager.getMyDBID();
        String audioLastDate = "";
        String videoLastDate = "";

        String sql = String.format(Locale.ENGLISH, "SELECT DISTINCT * FROM %s WHERE %s = %d ORDER BY _id DESC LIMIT 1"
                , TABLE_NAME, USERID, userDBID);
        Cursor cursor = rawQuery(sql);

        DateFormat.getDefault();

        while (cursor.moveToNext()) {
            audioLastDate = cursor.getString(5);
            videoLastDate = cursor.getString(6);
        }
        cursor.close();
    }

    /**
     * Picks the current user's row with the smallest _id, which is the earliest inserted row, and
     * returns its column at index 9. Returns "" when the user has no rows.
     */
    public String getLastCreateDate() {
        int userDBID = PTTRepository.getInstance(context).getMyDBID();

        String sql = String.format(Locale.ENGLISH, "SELECT DISTINCT * FROM %s WHERE %s = %d ORDER BY _id ASC LIMIT 1"
                , TABLE_NAME, USERID, userDBID);
        Cursor cursor = rawQuery(sql);

        String createDate = "";

        String filePath = "";

        DLog.log(TAG, "lastCreateDate getLastCreateDate cursor : " + cursor.getCount() + " myDBID : " + userDBID);

        if (cursor.moveToFirst())    // 맨 처음의 녹음음성의 생성시간을 얻는다.
        {
            filePath = cursor.getString(4);
            createDate = cursor.getString(9);

            DLog.log(TAG, "lastCreateDate getLastCreateDate createDate : " + createDate + " filePath : " + filePath);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return createDate;
    }

    /**
     * Writes STATUS as an integer on every row with this path, through update(String, String,
     * int).
     */
    public void updateUploadState(String filePath, int state) {
        update(filePath, STATUS, state);
    }

    /**
     * Stores the upload time string on every row with this path.
     */
    public void updateUploadDate(String filePath, String date) {
        update(filePath, UPLOAD_DATE, date);
    }

    public void updateRetryDate(String filePath, String date) {
        DLog.log(TAG, "updateRetryDate retryDate : " + date);
        update(filePath, RETRY_DATE, date);
    }

    /**
     * Stores the message through the string update, which passes it through escape before quoting
     * it.
     */
    public void updateErrorMessage(String filePath, String message) {
        update(filePath, ERROR_MESSAGE, message);
    }

    /**
     * Removes every row of this user id, whatever its server address or status.
     */
    public void deleteUserData(int id) {
        delete(USERID + "=?", new String[]{Integer.toString(id)});
    }


    /**
     * Removes the current user's row for this path. Both values are bound as ? arguments, so they
     * are not passed through escape.
     */
    public void deleteUnuploadData(String filePath) {
        delete(USERID + "=? AND " + FILE_PATH + "=?", new String[]{Integer.toString(PTTRepository.getInstance(context).getMyDBID()), filePath});
    }

    /**
     * Runs the same delete as deleteUnuploadData. deleteRecordFile calls it for DELETE rows once
     * their file is gone.
     */
    public void deleteDeletedData(String filePath) {
        delete(USERID + "=? AND " + FILE_PATH + "=?", new String[]{Integer.toString(PTTRepository.getInstance(context).getMyDBID()), filePath});
    }

    /**
     * Counts the current user's SENT rows on all server addresses.
     */
    public int getCount() {
        int userDBID = PTTRepository.getInstance(context).getMyDBID();

        String sql = String.format(Locale.ENGLISH, "SELECT count(*) FROM %s WHERE %s = %d AND %s = %d", TABLE_NAME,
                STATUS, SENT, USERID, userDBID);
        int ret = 0;
        Cursor cursor = rawQuery(sql);
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();

        return ret;
    }

    /**
     * Cutoff is now minus three days minus one second, formatted as GMT0. Rows are chosen by
     * comparing RETRY_DATE as text with that cutoff, so the order follows that string form. Rows
     * whose RETRY_DATE is NULL never match, because a comparison with NULL is not true.
     */
    public void deleteRetryFile() {
        Date date = new Date();

        String createDate = DateFormat.getDefaultGMT0().format(getRetryEndDate(date));

        int userDBID = PTTRepository.getInstance(context).getMyDBID();
        String sql = String.format(Locale.ENGLISH, "SELECT FILE_PATH FROM %s WHERE %s <= '%s' AND %s = '%s'", TABLE_NAME,
                RecordDB.RETRY_DATE, createDate, USERID, userDBID);

        String filePath = "";

        Vector<String> deleteFileList = new Vector<String>();

        Cursor cursor = rawQuery(sql);

        if (cursor.moveToFirst()) {
            do {
                try {
                    filePath = cursor.getString(0);
                    PTTRepository.getInstance(context).deleteRecordToAppFolder(filePath);
                    deleteFileList.add(filePath);

                    DLog.log(TAG, "deleteRecordToAppFolder filePath : " + filePath);

                    // Each deleted path is also taken out of PTTRepository's waiting-upload list,
                    // so it is not queued again.
                    if (PTTRepository.getInstance(context).getWatingUploadFiles().contains(filePath))
                        PTTRepository.getInstance(context).getWatingUploadFiles().remove(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        // RETRY_DATE is reset only after the cursor is closed, through the same per-path string
        // update used by updateRetryDate.
        for (String fileName : deleteFileList) {
            updateRetryDate(fileName, null);
        }
    }
}
