/*
 * Keeps file-share server records in the SQLite file fileInSDK.db, one row per integer id, through
 * a single shared instance. The constructor opens the database and creates the version and share
 * tables on first use. saveShare inserts a row, or updates it when the id already exists.
 * loadShare reads a row back as a JSONObject with the same keys that saveShare reads, and
 * deleteById removes a row. Each method catches its own errors and prints them. So if the database
 * never opened, a call prints a stack trace and returns, and loadShare returns an empty object.
 */
package app.channel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import org.json.JSONObject;

public class FileShareDatabase {

	private final String tag = this.getClass().getSimpleName();
	private static FileShareDatabase instance = null;
	private Context ctx = null;
	SQLiteDatabase db = null;
	
	/**
	 * With a null context nothing is opened and db stays null.
	 */
	private FileShareDatabase(Context ctx) {
		if(ctx != null) {
			this.ctx = ctx;
			try {
				String path = ctx.getDatabasePath("fileInSDK.db").getPath();
		    	File f = new File(path);
		    	// The parent directory is created first so that openOrCreateDatabase can create
		    	// the file in it.
		    	if (!f.exists()) 
		    		f.getParentFile().mkdirs();
				
		    	db = SQLiteDatabase.openOrCreateDatabase(path, null);
				
				db.execSQL("CREATE TABLE IF NOT EXISTS TB_Version (VersionNo INTEGER)");
				
				Cursor cursor = db.rawQuery("SELECT VersionNo FROM TB_Version;", null);	 
				int versionNo = 0;
	            // An empty version table means first use: version 1 is written but versionNo stays
	            // 0. That makes the share table get built once in this run. Later opens read 1 and
	            // keep the existing data.
	            if (cursor.moveToNext()) {
	            	versionNo = cursor.getInt(0);
	            } else {
	            	db.execSQL("INSERT INTO TB_Version (VersionNo) VALUES (1)");
	            }
	            
	            
	            if(versionNo < 1) {
	            	try {
	            		// On first use the table does not exist yet, so the drop fails and the
	            		// error is caught, letting the create below run.
	            		db.execSQL("DROP TABLE TB_FileShare");
	            	} catch (SQLiteException e) {
	            		e.printStackTrace();
	            	}
	            	
					db.execSQL("CREATE TABLE TB_FileShare(" +
												"Id INTEGER PRIMARY KEY," +
												"ServerIP TEXT," +
												"ServerPort INTEGER," +
												"UseSSL INTEGER," +
												"FOTP TEXT," +
												"CreateTime DATETIME," +
												"Reserved1 INTEGER DEFAULT 0," +
												"Reserved2 INTEGER DEFAULT 0," +
												"Reserved3 TEXT DEFAULT NULL," +
												"Reserved4 TEXT DEFAULT NULL)");
	            }
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The context passed on the first call is kept for the life of the process, and later context
	 * arguments are ignored.
	 */
	public static FileShareDatabase getInstance(Context ctx) {
		if(instance == null)
			instance = new FileShareDatabase(ctx);
		return instance;
	}
	
	public  void deleteById(int id)
	{
		try
		{	
			// Since id is an int, putting it into the SQL text cannot add extra SQL. A missing row
			// deletes nothing.
			String sql = "DELETE FROM TB_FileShare WHERE " + 
    						 "Id=" + id;

			db.execSQL(sql);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	
	public  void saveShare(int id, JSONObject obj)
	{
		String serverIp = "", fotp = "";
		int serverPort = 0, useSSL = 0;
		try
		{			
			try {
				// A missing or mistyped key throws JSONException, which reaches the outer catch
				// and returns without writing anything.
				serverIp = obj.getString("serverIP");
				serverPort = obj.getInt("serverPort");
				useSSL = obj.getBoolean("useSSL")?1:0;
				fotp = obj.getString("fotp");
				
				
				String sql = "INSERT INTO TB_FileShare ( " +
				 		"Id, ServerIP, ServerPort, UseSSL, FOTP, CreateTime" +
	        		") values (" +
	        		id + "," + 
	        		"?," + 
	        		serverPort + "," + 
	        		useSSL + "," + 
	        		"?," +
	        		"datetime('now') ) ";
				
				// Id is the primary key, so a second save with the same id throws
				// SQLiteConstraintException. The inner catch absorbs it, and control falls through
				// to the UPDATE below.
				db.execSQL(sql, new Object[] { serverIp, fotp });
				return;
			} catch (SQLiteConstraintException e) {
				// the row already exists, so it is updated below
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return;
		}
		// Only reached after a duplicate id. CreateTime is not touched, so it keeps the time of
		// the first insert.
		String sql = "UPDATE TB_FileShare SET " +
					 "ServerIP=?, " + 
        			 "ServerPort=" + serverPort + ", " + 
        			 "UseSSL=?, " + 
        			 "FOTP=? " +
        			 "WHERE Id=" + id;
		// A Boolean bind argument is stored as 1 or 0, which matches the integer written by the
		// INSERT.
		db.execSQL(sql, new Object[] { serverIp, useSSL != 0, fotp });
	}
	
	/**
	 * Returns an empty object when no row has this id or the query fails.
	 */
	public  JSONObject loadShare(int id){
		JSONObject result = new JSONObject();
		try
		{			
			String sql = "SELECT ServerIP, ServerPort, UseSSL, FOTP FROM TB_FileShare WHERE Id=" + id;
			
			Cursor cursor = db.rawQuery(sql, null);	 
            try {
            if (cursor.moveToNext()) {
            	String serverIp = cursor.getString(0);
            	int serverPort = cursor.getInt(1);
            	// A stored 1 becomes true and 0 becomes false, which matches what saveShare
            	// writes.
            	boolean useSSL = cursor.getInt(2)>0;
            	String fotp = cursor.getString(3);
            	result.put("serverIP", serverIp);
            	result.put("serverPort", serverPort);
            	result.put("useSSL", useSSL);
            	result.put("fotp", fotp);
            	
			}
            } finally {
            	cursor.close();
            }
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return result;
	}
}
