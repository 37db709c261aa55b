/*
 * Gives access to the log table, which lives in the same upload_db2 database as user and record,
 * because the class takes its database name, version and onCreate from UploadDBHelper. getInstance
 * hands out one cached object. insert, update, delete and rawQuery each fetch the helper's
 * writable or readable database on every call and pass their arguments straight to the SQLCipher
 * SQLiteDatabase methods.
 */
package com.lorletra.proptt.upload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class LogDB extends UploadDBHelper {

    public static final String TAGINFO = "USER_DBID";
    public static final String USERID = "USERID";
    public static final String TYPE = "TYPE";
    public static final String STATUS = "STATUS";
    public static final String MESSAGE = "MESSAGE";
    public static final String CREATE_DATE = "CREATE_DATE";

    public static final String TABLE_NAME = "log";

    private static final String LOG_DB_TABLE = "log.db2";


    private static final String TAG = "LogDB";


    private static LogDB instance = null;

    private Context context = null;


    // Define Argument
    private static final String NVARCHAR_4000 = "NVARCHAR(4000)";
    private static final String NVARCHAR_256 = "NVARCHAR(256)";
    private static final String VARCHAR = "VARCHAR(256)";
    private static final String DATE = "DATE";
    private static final String INT = "INT";

    public static final int UserDB_VERSION = 1;

    public static final int TYPE_NORMAL = 10;
    public static final int STATUS_NORMAL = 20;


    /**
     * Builds the instance on the first call and returns it afterwards, so the Context passed on
     * later calls is ignored.
     */
    public static LogDB getInstance(Context context) {
        if (instance == null) {
            instance = new LogDB(context);
            return instance;
        }
        return instance;
    }


    private LogDB(Context context) {
        super(context);
        this.context = context;
    }


    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insert(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(TABLE_NAME, null, values);
    }

    public void delete(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Drops only the log table, then runs the inherited onCreate, which issues CREATE TABLE for
     * user, record and log in turn.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS '" + TABLE_NAME + "'");
        onCreate(db);
    }

    public void update(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor rawQuery(String query) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query, null);
    }


}
