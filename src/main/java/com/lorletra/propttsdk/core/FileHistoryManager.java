/*
 * Keeps a small SQLite table that maps a numeric file id to the server address, port, SSL flag and
 * one-time token used to share that file. A single lazily created instance opens the database once
 * in its constructor. That first open creates a version table and, the first time only, the
 * TB_FileShare table. addFileShareItem inserts a row, or updates it when the id already exists;
 * getFileShareItem reads the row back into a JSONObject with the same keys, and
 * removeFileShareItem deletes it. Each public method catches its own errors and prints them
 * instead of throwing.
 */
package com.lorletra.propttsdk.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import org.json.JSONObject;

public class FileHistoryManager {
    private final String TAG = this.getClass().getSimpleName();

    private static FileHistoryManager instance = null;

    private Context context = null;
    SQLiteDatabase sqliteDB = null;

    public static final int DB_VERSION = 1;

    /**
     * The context of the first call is the one kept; later calls return the same instance whatever
     * context they pass.
     */
    public static FileHistoryManager getInstance(Context context) {
        if(instance == null) {
            instance = new FileHistoryManager(context);
        }
        return instance;
    }

    /**
     * With a null context no database is opened and sqliteDB stays null, so the later methods fail
     * inside their own catch blocks.
     */
    private FileHistoryManager(Context context) {
        if(context != null){
            this.context = context;
            // Open database
            try {
                String sqliteDBPath = context.getDatabasePath("fileInSDK.db").getPath();
                File file = new File(sqliteDBPath);
                // The parent directory is made first so the database file can be created at this
                // path.
                if (!file.exists())
                    file.getParentFile().mkdirs();

                sqliteDB = SQLiteDatabase.openOrCreateDatabase(sqliteDBPath, null);

                // Check if a database upgrade is required.
                int versionNo = 0;
                String sql = "CREATE TABLE IF NOT EXISTS TB_Version (VersionNo INTEGER)";
                sqliteDB.execSQL(sql);

                sql = "SELECT VersionNo FROM TB_Version;";
                Cursor cursor = sqliteDB.rawQuery(sql, null);
                // On a fresh database the version row is missing. DB_VERSION is written but
                // versionNo stays 0, so the table setup below still runs once; on later opens the
                // stored 1 skips it.
                if (cursor.moveToNext()) {
                    versionNo = cursor.getInt(0);
                } else {
                    sql = "INSERT INTO TB_Version (VersionNo) VALUES (" + DB_VERSION + ")";
                    sqliteDB.execSQL(sql);
                }

                if (versionNo < 1) {
                    // Ver. 1 : Create Version table and initialize its data.
                    {
                        try {
                            // Sometimes, following statements throws SQLiteException.
                            sql = "DROP TABLE TB_FileShare";
                            sqliteDB.execSQL(sql);
                        } catch (SQLiteException e) {
                            e.printStackTrace();
                        }

                        sql = "CREATE TABLE TB_FileShare("
                                + "Id INTEGER PRIMARY KEY,"
                                + "ServerIP TEXT,"
                                + "ServerPort INTEGER,"
                                + "UseSSL INTEGER,"
                                + "FOTP TEXT,"
                                + "CreateTime DATETIME,"
                                + "Reserved1 INTEGER DEFAULT 0,"
                                + "Reserved2 INTEGER DEFAULT 0,"
                                + "Reserved3 TEXT DEFAULT NULL,"
                                + "Reserved4 TEXT DEFAULT NULL"
                                + ")";
                        sqliteDB.execSQL(sql);
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    public void addFileShareItem(int fileId, JSONObject object){
        String serverIP = "";
        int serverPort = 0;
        boolean useSSL = false;
        try {
            // The values are read before the insert so the update branch below can reuse them. A
            // missing key raises JSONException, which the last handler catches, and nothing is
            // written.
            serverIP = object.getString("serverIP");
            serverPort = object.getInt("serverPort");
            useSSL = object.getBoolean("useSSL");

            String fotp = object.getString("fotp");
            // Id is the primary key, so inserting an existing fileId raises
            // SQLiteConstraintException. Text values are bound as parameters; the numbers are
            // joined into the statement.
            String sql = "INSERT INTO TB_FileShare ( Id, ServerIP, ServerPort, UseSSL, FOTP, CreateTime ) values ("
                    + fileId + ", "
                    + "?, "
                    + serverPort + ", "
                    + (useSSL ? 1 : 0) + ", "
                    + "?, "
                    + "datetime('now') )";
            sqliteDB.execSQL(sql, new Object[]{serverIP, fotp});
        } catch (SQLiteConstraintException e) {
            // The row already exists, so update it instead.
            String sql = "UPDATE TB_FileShare SET "
                    + "ServerIP=?, "
                    + "ServerPort=" + serverPort + ", "
                    + "UseSSL=" + (useSSL ? 1 : 0) + ", "
                    + "FOTP=? "
                    + "WHERE Id=" + fileId;
            sqliteDB.execSQL(sql, new Object[]{serverIP, object.optString("fotp", "")});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty JSONObject when no row matches or the query fails; callers can tell a
     * missing row by the absent keys.
     */
    public JSONObject getFileShareItem(int fileId) {
        JSONObject item = new JSONObject();
        String sql = "SELECT ServerIP, ServerPort, UseSSL, FOTP FROM TB_FileShare WHERE Id=" + fileId;
        try {
            Cursor cursor = sqliteDB.rawQuery(sql, null);
            if(cursor.moveToNext()){
                String serverIP = cursor.getString(0);
                int serverPort = cursor.getInt(1);
                // addFileShareItem stores UseSSL as 1 or 0; any positive value reads back as true.
                boolean useSSL = cursor.getInt(2) > 0;
                String fotp = cursor.getString(3);
                item.put("serverIP", serverIP);
                item.put("serverPort", serverPort);
                item.put("useSSL", useSSL);
                item.put("fotp", fotp);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Deleting an id that has no row is not an error; the statement simply changes nothing.
     */
    public void removeFileShareItem(int fileId) {
        try {
            String sql = "DELETE FROM TB_FileShare WHERE Id=" + fileId;
            sqliteDB.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
