/*
 * Defines and owns the upload_db2 SQLCipher database with three tables: user, record and log. Each
 * table's columns come from an ordered list of name/type pairs that a builder method turns into a
 * CREATE TABLE statement. onCreate runs those statements plus an index on record. onUpgrade wipes
 * all three tables and the stored upload files, then rebuilds the schema. The public constants
 * serve as column names and as integer codes for the TYPE, STATUS and file fields, and LogDB and
 * UserDB extend this class to reuse its constructor, escape and onCreate.
 */
package com.lorletra.proptt.upload.db;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;

import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public class UploadDBHelper extends SQLiteOpenHelper {

    public static final String USER_TABLE = "user";
    public static final String LOG_TABLE = "log";
    public static final String RECORD_TABLE = "record";

    /**
     * TAGINFO names a column called USER_DBID, the same name USER_DBID carries; the log table
     * declares it VARCHAR(256), while the user table declares USER_DBID as INT.
     */
    public static final String TAGINFO = "USER_DBID";
    public static final String USERID = "USERID";
    public static final String CHANNEL_ID = "CHANNEL_ID";
    public static final String TYPE = "TYPE";
    public static final String STATUS = "STATUS";

    public static final String MESSAGE = "MESSAGE";
    public static final String CREATE_DATE = "CREATE_DATE";
    public static final String FILE_PATH = "FILE_PATH";
    public static final String FILE_DATE = "FILE_DATE";
    public static final String START_DATE = "START_DATE";
    public static final String FILE_TYPE = "FILE_TYPE";
    public static final String FILE_SIZE = "FILE_SIZE";

    public static final String PLAY_TIME = "PLAY_TIME";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";


    public static final String USER_STR_ID = "USER_STR_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_DBID = "USER_DBID";
    public static final String USER_KEY = "USER_KEY";



    public static final String SERVER_ADDRESS = "SERVER_ADDRESS";

    public static final String UPLOAD_DATE = "UPLOAD_DATE";
    public static final String UPLOAD_INDEX = "UPLOAD_INDEX";
    public static final String LAST_PROVISION = "LAST_PROVISION";
    public static final String LAST_SERVER_OPTION = "LAST_SERVER_OPTION";
    public static final String LAST_PRESETS = "LAST_PRESETS";
    public static final String LAST_CHANNELS = "LAST_CHANNELS";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String RETRY_DATE = "RETRY_DATE";


    private static final String DATABASE_NAME = "upload_db2";
    private static final String TAG = "UploadDB";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which discards
     * every table's rows and the files under the upload directory.
     */
    private static final int DATABASE_VERSION = 1;

    private static UploadDBHelper instance = null;

    private Context context = null;


    // Define Argument
    private static final String NVARCHAR_4000 = "NVARCHAR(4000)";
    private static final String NVARCHAR_256 = "NVARCHAR(256)";
    private static final String VARCHAR = "VARCHAR(256)";
    private static final String DATE = "DATE";
    private static final String INT = "INT";
    private static final String FLOAT = "FLOAT";

    public static final int TYPE_NORMAL = 10;
    public static final int STATUS_NORMAL = 20;

    public static final int INTERNARL_FILE = 10;
    public static final int EXTERNARL_FILE = 20;

    public static final int VIDEO = 10;
    public static final int AUDIO = 20;
    public static final int PICTURE = 30;

    /**
     * These are record STATUS codes. UserDB.loadAllNotUploadCursor treats any row that is not SENT
     * (40) or DELETE (50) as still pending, so READY and SENDING rows are both returned.
     */
    public static final int READY = 20;
    public static final int SENDING = 30;
    public static final int SENT = 40;
    public static final int DELETE = 50;



    /**
     * Synchronized so that concurrent first calls build a single helper; the first Context is kept
     * and later ones are ignored.
     */
    public static synchronized UploadDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UploadDBHelper(context);
            return instance;
        }
        return instance;
    }


    /**
     * It is public so LogDB and UserDB can call it; each such object opens the same database name
     * and version.
     */
    public UploadDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The index statement below needs the record table to exist, so it must stay after the
        // record table is created.
        db.execSQL(getCreateUserTableString());
        db.execSQL(getCreateRecordTableString());
        db.execSQL(getCreateLogTableString());

        // A failure to create the index is only logged, so the tables created above remain and
        // onCreate still completes.
        try {
            // The composite index serves lookups on record by USERID, then TYPE, then CREATE_DATE.
            String sql = "CREATE INDEX IF NOT EXISTS upload_db_svraddr_accnt_chid ON record (USERID, TYPE, CREATE_DATE)";
            db.execSQL(sql);
        } catch (Exception e) {
            DLog.log(TAG, "RecordDB rawQuery ========================== : " + e.getMessage());
        }


    }


    /**
     * All three tables are dropped before onCreate recreates them, since onCreate fails on a table
     * that still exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);

            db.execSQL("DROP TABLE IF EXISTS " + RECORD_TABLE);

            db.execSQL("DROP TABLE IF EXISTS " + LOG_TABLE);
            onCreate(db);


            String filePath = "";
            // Android 11 이상에선 앱 전용 외부 파일 디렉토리를 사용한다.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                File dir = context.getExternalFilesDir(null);
                filePath = dir.getAbsolutePath();
            } else {
                // Below Android 11, the ProPTT2Upload folder in shared external storage is cleared
                // instead.
                filePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ProPTT2Upload";
            }

            // Files are removed after the schema is rebuilt, so the record rows that held their
            // FILE_PATH values no longer exist.
            deleteRecordFiles(filePath);
        }


    /**
     * Each pair becomes 'NAME TYPE,' and substring cuts the last comma. For example, the first two
     * pairs give 'USER_STR_ID NVARCHAR(256),USER_NAME NVARCHAR(256)'. The list must be non-empty,
     * or substring(0, -1) throws.
     */
    public String getCreateUserTableString() {
        StringBuilder query = new StringBuilder();

        for (Pair p : getUserTableString()) {
            query.append(p.first).append(" ").append(p.second).append(",");
        }

        // _id comes first, and the user table's _id is the value that UserDB joins record.USERID
        // against.
        return "CREATE TABLE " + USER_TABLE + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                query.substring(0, query.length() - 1) + ");";
    }

    public String getCreateRecordTableString() {
        StringBuilder query = new StringBuilder();

        for (Pair p : getRecordTableString()) {
            query.append(p.first).append(" ").append(p.second).append(",");
        }

        return "CREATE TABLE " + RECORD_TABLE + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                query.substring(0, query.length() - 1) + ");";
    }


    /**
     * Column order here is the column order of the created table. A new column only reaches
     * existing databases through onUpgrade, which needs a higher DATABASE_VERSION.
     */
    public List<Pair<String, String>> getUserTableString() {
        List<Pair<String, String>> arg = new ArrayList<>();

        arg.add(new Pair<>(USER_STR_ID,NVARCHAR_256));
        arg.add(new Pair<>(USER_NAME,NVARCHAR_256));
        arg.add(new Pair<>(USER_DBID,INT));
        arg.add(new Pair<>(USER_KEY,NVARCHAR_256));
        arg.add(new Pair<>(TYPE,INT));
        arg.add(new Pair<>(STATUS,INT));
        arg.add(new Pair<>(CREATE_DATE,DATE));
        arg.add(new Pair<>(LAST_PROVISION,NVARCHAR_4000));
        arg.add(new Pair<>(LAST_SERVER_OPTION,NVARCHAR_4000));
        arg.add(new Pair<>(SERVER_ADDRESS,NVARCHAR_256));
        arg.add(new Pair<>(LAST_CHANNELS,NVARCHAR_4000));
        arg.add(new Pair<>(LAST_PRESETS,NVARCHAR_4000));

        return arg;
    }

    /**
     * LATITUDE and LONGITUDE are the only FLOAT columns. STATUS holds the READY, SENDING, SENT and
     * DELETE codes that UserDB filters on.
     */
    public List<Pair<String, String>> getRecordTableString() {
        List<Pair<String, String>> arg = new ArrayList<>();

        arg.add(new Pair<>(USERID,INT));
        arg.add(new Pair<>(TYPE,INT));
        arg.add(new Pair<>(STATUS,INT));
        arg.add(new Pair<>(FILE_PATH,VARCHAR));
        arg.add(new Pair<>(PLAY_TIME,INT));
        arg.add(new Pair<>(FILE_SIZE,INT));
        arg.add(new Pair<>(START_DATE,DATE));
        arg.add(new Pair<>(FILE_DATE,DATE));
        arg.add(new Pair<>(CREATE_DATE,DATE));
        arg.add(new Pair<>(UPLOAD_DATE,DATE));
        arg.add(new Pair<>(LATITUDE,FLOAT));
        arg.add(new Pair<>(LONGITUDE,FLOAT));
        arg.add(new Pair<>(UPLOAD_INDEX,INT));
        arg.add(new Pair<>(FILE_TYPE,INT));
        arg.add(new Pair<>(CHANNEL_ID,INT));
        arg.add(new Pair<>(ERROR_MESSAGE,VARCHAR));
        arg.add(new Pair<>(RETRY_DATE,DATE));

        return arg;
    }

    public List<Pair<String, String>> getLogTableString() {
        List<Pair<String, String>> arg = new ArrayList<>();

        arg.add(new Pair<>(USERID,INT));
        arg.add(new Pair<>(TYPE,INT));
        arg.add(new Pair<>(STATUS,INT));
        arg.add(new Pair<>(MESSAGE,NVARCHAR_4000));
        arg.add(new Pair<>(TAGINFO,VARCHAR));
        arg.add(new Pair<>(CREATE_DATE,DATE));

        return arg;
    }

    /**
     * Uses the same pattern as the other builders, but also logs the finished statement through
     * DLog.
     */
    private String getCreateLogTableString() {
        StringBuilder query = new StringBuilder();

        for (Pair p : getLogTableString()) {
            query.append(p.first).append(" ").append(p.second).append(",");
        }

        StringBuilder createTableQuery = new StringBuilder("CREATE TABLE ");
        createTableQuery.append(LOG_TABLE + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT,");
        createTableQuery.append(query.substring(0, query.length() - 1));
        createTableQuery.append(");");

        DLog.log(TAG, "getCreateTableString : " + createTableQuery.toString());

        return createTableQuery.toString();
    }



    /**
     * Walks fpath depth first. Plain files are deleted, and empty subdirectories are deleted.
     * Non-empty subdirectories are recursed into but left in place, so dir/a/b.mp4 ends with b.mp4
     * gone and an empty dir/a. fpath itself is never removed, and failed deletes are ignored.
     */
    private void deleteRecordFiles(String fpath) {
        File file = new File(fpath);

        if(file.exists() && file.isDirectory()) {
            for (File temp : file.listFiles()) {
                if (temp.isDirectory()) {
                    if(temp.listFiles() == null || temp.listFiles().length == 0){
                        temp.delete();
                    }else {
                        deleteRecordFiles(temp.getAbsolutePath());
                    }
                } else {
                    temp.delete();
                }
            }
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal; for example,
     * O'Neil becomes O''Neil. A null argument comes back as null.
     */
    public String escape(String value) {
        if (value != null)
            return value.replaceAll("'", "''");
        return null;
    }
}
