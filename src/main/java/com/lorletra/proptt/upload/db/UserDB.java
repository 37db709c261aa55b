/*
 * Reads and writes per-user rows of the user table in the shared upload_db2 database, keyed by
 * USER_STR_ID. Most methods build SQL text with String.format, passing each value through the
 * inherited escape and wrapping it in quotes. insert, delete and the ContentValues updates go
 * through SQLiteDatabase's own methods instead. getID and getUserDBID take the current user ID and
 * saved server address from PTTRepository rather than from arguments. The readers open a cursor,
 * take the first column of the first row and close it, returning -1 or an empty string when no row
 * matches.
 */
package com.lorletra.proptt.upload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.propttsdk.utils.DLog;

import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class UserDB extends UploadDBHelper {
    public static final String USER_STR_ID = "USER_STR_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_DBID = "USER_DBID";
    public static final String USER_KEY = "USER_KEY";
    public static final String TYPE = "TYPE";
    public static final String STATUS = "STATUS";
    public static final String CREATE_DATE = "CREATE_DATE";
    public static final String LAST_PROVISION = "LAST_PROVISION";
    public static final String SERVER_ADDRESS = "SERVER_ADDRESS";
    public static final String LAST_SERVER_OPTION = "LAST_SERVER_OPTION";




    public static final String TABLE_NAME = "user";

    private static final String USER_DB_TABLE = "user.db2";


    private static final String TAG = "UserDB";


    private static UserDB instance = null;

    private Context context = null;


    // Define Argument
    private static final String NVARCHAR_4000 = "NVARCHAR(4000)";
    private static final String NVARCHAR_256 = "NVARCHAR(256)";
    private static final String DATE = "DATE";
    private static final String INT = "INT";

    public static final int UserDB_VERSION = 1;

    public static final int TYPE_NORMAL = 10;
    public static final int STATUS_NORMAL = 20;


    /**
     * Creates the instance on the first call and returns it afterwards, so the Context passed on
     * later calls is ignored.
     */
    public static UserDB getInstance(Context context) {
        if (instance == null) {
            instance = new UserDB(context);
            return instance;
        }
        return instance;
    }


    public UserDB(Context context) {
        super(context);
        this.context = context;
    }


    public long insert(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(TABLE_NAME, null, values);
    }

    public void delete(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS '" + TABLE_NAME + "'");
        onCreate(db);
    }

    public void update(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * field is inserted unquoted and unescaped, so it must be a column name, while the value is
     * escaped and quoted. For example, updateLastProvision("u1", "it's") runs UPDATE user SET
     * LAST_PROVISION = 'it''s' WHERE USER_STR_ID = 'u1'. Every row with that USER_STR_ID changes,
     * and no row is inserted when none matches.
     */
    public void update(String userStrId, String field, String clientJsonInfo) {
        String clientJsonInfo_escaped = escape(clientJsonInfo);
        String userStrId_escaped = escape(userStrId);
        // A null value stays null through escape and String.format prints it as null, so the
        // column gets the text 'null'.
        String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s = '%s' WHERE %s = '%s'", TABLE_NAME, field, clientJsonInfo_escaped, USER_STR_ID, userStrId_escaped);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    public void update(String userStrId, String field, int clientDBID) {
        String userStrId_escaped = escape(userStrId);
        // Locale.ENGLISH keeps %d as plain ASCII digits, so the number stays a valid SQL literal.
        String query = String.format(Locale.ENGLISH, "UPDATE %s SET %s = %d WHERE %s = '%s'", TABLE_NAME, field, clientDBID, USER_STR_ID, userStrId_escaped);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
    }

    public void updateLastProvision(String userStrId, String json_last_provision) {
        update(userStrId, LAST_PROVISION, json_last_provision);
    }

    public void updateLastServerOption(String userStrId, String json_last_so) {
        update(userStrId, LAST_SERVER_OPTION, json_last_so);
    }

    public void updateLastPresets(String userStrId, String json_last_presets) {
        // Keeps only the first 3999 characters, so a 5000-character string stores characters 0 to
        // 3998, under the column's NVARCHAR(4000); a null argument throws here.
        if (json_last_presets.length() > 3999) {
            json_last_presets = json_last_presets.substring(0, 3999);
        }
        update(userStrId, LAST_PRESETS, json_last_presets);
    }

    public void updateLastChannels(String userStrId, String json_last_channels) {
        // Uses the same 3999-character cut as updateLastPresets.
        if (json_last_channels.length() > 3999) {
            json_last_channels = json_last_channels.substring(0, 3999);
        }
        update(userStrId, LAST_CHANNELS, json_last_channels);
    }

    public void updateUserDBID(String userStrId, int clientDBID) {
        update(userStrId, USER_DBID, clientDBID);
    }


    /**
     * Makes the same call as update(ContentValues, String, String[]).
     */
    public void cycleUpdate(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    public Cursor rawQuery(String query) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(query, null);
    }



    public int getID() {
        // The saved server address defaults to an empty string, which then matches only rows whose
        // SERVER_ADDRESS is ''.
        String server_address_save_string_value = escape(PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", ""));
        String user_str_id_escaped = escape(PTTRepository.getInstance(context).getMine().getUserID());

        // Returns the user row's _id, the key that record.USERID points at in
        // loadAllNotUploadCursor, or -1 when the user has no row for this server.
        String query = String.format(Locale.ENGLISH, "SELECT _id FROM %s As U WHERE %s = '%s' AND U.SERVER_ADDRESS='%s'", TABLE_NAME, USER_STR_ID, user_str_id_escaped, server_address_save_string_value);
        Cursor cur = rawQuery(query);

        if (cur.moveToFirst()) {
            int id = cur.getInt(0);
            cur.close();
            return id;
        } else {
            cur.close();
            return -1;
        }
    }


    public int getUserDBID() {
        String user_str_id_escaped = escape(PTTRepository.getInstance(context).getMine().getUserID());

        // Unlike getID, this ignores SERVER_ADDRESS, so when the user has rows for several servers
        // it returns whichever row the cursor yields first.
        String query = String.format(Locale.ENGLISH,"SELECT %s FROM %s WHERE %s = '%s'",USER_DBID,TABLE_NAME,USER_STR_ID,user_str_id_escaped);
        Cursor cur = rawQuery(query);

        if(cur.moveToFirst()) {
            int id = cur.getInt(0);
            cur.close();
            return id;
        } else {
            cur.close();
            return -1;
        }
    }

    public String getLastProvision(String userStrId) {
        userStrId = escape(userStrId);
        String query = String.format(Locale.ENGLISH,"SELECT %s FROM %s WHERE %s = '%s'",LAST_PROVISION,TABLE_NAME,USER_STR_ID,userStrId);
        Cursor cur = rawQuery(query);

        // Returns "" when no row matches. A matching row whose column is NULL yields null from
        // getString, so callers can receive either value.
        if(cur.moveToFirst()) {
            String last_provision = cur.getString(0);
            cur.close();
            return last_provision;
        } else {
            cur.close();
            return "";
        }
    }

    /**
     * Follows the same empty-or-null result rule as getLastProvision.
     */
    public String getLastServerOption(String userStrId) {
        userStrId = escape(userStrId);
        String query = String.format(Locale.ENGLISH,"SELECT %s FROM %s WHERE %s = '%s'",LAST_SERVER_OPTION,TABLE_NAME,USER_STR_ID,userStrId);
        Cursor cur = rawQuery(query);

        if(cur.moveToFirst()) {
            String last_so = cur.getString(0);
            cur.close();
            return last_so;
        } else {
            cur.close();
            return "";
        }
    }

    public String getLastPresets(String userStrId) {
        userStrId = escape(userStrId);
        String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s'", LAST_PRESETS, TABLE_NAME, USER_STR_ID, userStrId);
        Cursor cur = rawQuery(query);

        if(cur.moveToFirst()) {
            String last_presets = cur.getString(0);
            cur.close();
            return last_presets;
        } else {
            cur.close();
            return "";
        }
    }

    public String getLastChannels(String userStrId) {
        userStrId = escape(userStrId);
        String query = String.format(Locale.ENGLISH,"SELECT %s FROM %s WHERE %s = '%s'",LAST_CHANNELS,TABLE_NAME,USER_STR_ID,userStrId);
        Cursor cur = rawQuery(query);

        if(cur.moveToFirst()) {
            String last_channels = cur.getString(0);
            cur.close();
            return last_channels;
        } else {
            cur.close();
            return "";
        }
    }



    /**
     * True when any row pairs this USER_STR_ID with this USER_KEY; both values are escaped and
     * quoted, and the log line records the user ID and the match count.
     */
    public boolean isExistUserKey(String userID, String userKey) {
        String query = String.format(Locale.ENGLISH,"SELECT * FROM %s WHERE %s = '%s' AND %s = '%s'",TABLE_NAME,USER_STR_ID, escape(userID), USER_KEY, escape(userKey));
        Cursor cur = rawQuery(query);

        boolean isExist = cur.getCount() > 0;
        DLog.log(TAG, "isExistUserKey userID=" + userID + ", cursor.getCount : " + cur.getCount());
        cur.close();
        return isExist;
    }


    /**
     * Returns the current user's record rows on the saved server that are not SENT or DELETE. The
     * caller must close the cursor.
     */
    public Cursor loadAllNotUploadCursor(Context context) {
        String serverAddress = PTTRepository.getInstance(context).loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        int id = PTTRepository.getInstance(context).getMyDBID();
        // Uses bound ? arguments instead of escape. The status codes are bound as text, and the
        // INT column's integer affinity makes SQLite compare them as 40 and 50. The join keeps
        // only records whose USERID equals the getMyDBID value and whose user row carries the
        // saved server address.
        return getReadableDatabase().rawQuery(String.format(Locale.ENGLISH,"SELECT * FROM %s As R, %s As U WHERE R.USERID = U._id AND R.USERID = ? AND R.%s != ? AND R.%s != ? AND U.SERVER_ADDRESS = ?",
                UploadDBHelper.RECORD_TABLE, TABLE_NAME, STATUS, STATUS), new String[] {String.valueOf(id), String.valueOf(SENT), String.valueOf(DELETE), serverAddress});
    }
}
