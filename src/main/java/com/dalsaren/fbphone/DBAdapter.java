/*
 * Stores a capped call log, a per-conversation message log and a uid-keyed avatar cache in one
 * SQLite file, and hands them back as cursors and counts. open() must run before any other method,
 * since every query goes through the handle it sets, and close() releases that handle. Each add
 * method inserts a row flagged as new and then trims older rows of the same owner so the table
 * stays bounded. The mark-seen methods clear that flag, and the count methods read it. Cursors
 * returned to callers are not closed here, so callers must close them.
 */
package com.dalsaren.fbphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.mvutil.Log;

import java.util.List;

/**
 * Database adapter
 */
public class DBAdapter {
	
    final private static String TAG = "MVDB";
    
    /**
     * Set by open() and null until then, so any other method called earlier fails on a null
     * handle.
     */
    private SQLiteDatabase db;
    /**
     * Absolute path of the database file, fixed at construction and read only inside open().
     */
    private String filePath;

    /**
     * Codes stored in the call_type column; CALL_TYPE_ALL acts as "no type filter" in
     * getCallHistory and removeCallHistory.
     */
    public static final int CALL_TYPE_ALL = 0;
    public static final int CALL_TYPE_RECEIVED = 1;
    public static final int CALL_TYPE_DIALED = 2;
    public static final int CALL_TYPE_MISSED = 3;
    
    /**
     * Row caps checked after each insert: the call cap applies per local uid and call type, the
     * message cap per pair of local and remote uid.
     */
    final private static int MAX_CALL_HISTORY = 20;
    final private static int MAX_MESSAGE_HISTORY = 100;
    
    // tables
    private static final String CALL_HISTORY = "call_history";
    private static final String MESSAGE_HISTORY = "message_history";
    private static final String AVATAR_HISTORY = "avatar_history";
    
    // columns
    final public static String REMOTE_NAME = "remote_name";
    
    private static final String UID = "uid";
    private static final String URL = "url";
    private static final String AVATAR = "avatar";
    private static final String RECORD_ID = "record_id";
	private static final String LOCAL_UID = "local_uid";
	private static final String REMOTE_UID = "remote_uid";
	private static final String START_TIME = "start_time";
	private static final String END_TIME = "end_time";
	private static final String CALL_TYPE = "call_type";
	private static final String OUTGOING = "outgoing";
	private static final String MESSAGE = "message";
	/**
	 * Holds 1 for new and 0 once seen; the count queries match on =1.
	 */
	private static final String IS_NEW = "is_new";

    /**
     * Record ids autoincrement, so a larger id means a later insert; the ordering and trimming
     * code relies on record_id rather than start_time.
     */
    private static final String CREATE_CALL_HISTORY = 
        "create table " + CALL_HISTORY + " " +
        "(" + RECORD_ID + " integer primary key autoincrement, " +
        LOCAL_UID + " text not null, " +
        REMOTE_UID + " text not null, " +
        REMOTE_NAME + " text not null, " +
        START_TIME + " integer, " +
        END_TIME + " integer, " +
        CALL_TYPE + " integer, " +
        IS_NEW + " boolean not null" +
        ");";

    private static final String CREATE_MESSAGE_HISTORY = 
        "create table " + MESSAGE_HISTORY + " " +
        "(" + RECORD_ID + " integer primary key autoincrement, " +
        LOCAL_UID + " text not null, " +
        REMOTE_UID + " text not null, " +
        REMOTE_NAME + " text not null, " +
        START_TIME + " integer, " +
        OUTGOING + " boolean not null, " +
        MESSAGE + " text, " +
        IS_NEW + " boolean not null" +
        ");";

    
    /**
     * Keyed by uid alone, so replaceAvatar overwrites any earlier entry for the same uid.
     */
    private static final String CREATE_AVATAR_HISTORY = 
        "create table " + AVATAR_HISTORY + " " +
        "(" + UID + " text primary key not null, " +
        URL + " text not null," + 
        AVATAR + " blob" +
        ");";


    /**
     * Compared in open() with the user_version stored in the file header.
     */
    private static final int DATABASE_VERSION = 1;
    
    /**
     * Constructor for regular database
     * @param ctx application context
     * @param dbName database file name 
     */
    public DBAdapter(Context ctx, String dbName) {
    	// Resolves the name to a path inside the app's private databases directory.
    	this.filePath = ctx.getDatabasePath(dbName).getPath();
    }
    
    /**
     * Constructor taking a database file path
     * @param filePath database file path
     */
    public DBAdapter(String filePath) {
    	this.filePath = filePath;
	}

	/**
     * Open the database, creating the tables if needed
     */
    public void open() throws SQLException {
		Log.d(TAG, "Opening database at " + this.filePath);
		// CREATE_IF_NECESSARY turns a missing file into an empty one at version 0, which the block
		// below treats as a fresh install.
		db = SQLiteDatabase.openDatabase(this.filePath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Log.d(TAG, "Database opened OK!");
		
    	int dbVersion = db.getVersion();
    	
    	// Version 0 means no schema yet, so all three tables are created and the version is set
    	// inside one transaction; an SQLException rolls all of it back and is only logged. Any
    	// version other than 0 or 1 raises IllegalStateException to the caller.
    	if (dbVersion != DATABASE_VERSION) {
    		db.beginTransaction();
    		try {
    			if (dbVersion == 0)
    			{
    				db.execSQL(CREATE_CALL_HISTORY);
    				db.execSQL(CREATE_MESSAGE_HISTORY);
    				db.execSQL(CREATE_AVATAR_HISTORY);
    				dbVersion = 1;
    				db.setVersion(dbVersion);
    			}
    			else if (dbVersion != 1)
    				throw new IllegalStateException("Illegal database " + this.filePath+ " version: "+ dbVersion);
    			db.setTransactionSuccessful();
    		}catch(SQLException e) {
    			Log.e(TAG, "table creation", e);
    		}finally {
    			db.endTransaction();
    		}
    	}
    }

    public void close() {
        db.close();
    }
    
	/**
	 * Inserts a call row flagged as new and returns its id, or -1 if the insert fails, then trims
	 * that user's calls of the same type. The log line divides end minus start by 1000, treating
	 * the times as milliseconds.
	 */
	public long addCallHistory(String localUID, String remoteUID, String name, long start, long end, int callType) {
		Log.d(TAG, "add call history: "+name+" duration="+(end-start)/1000+" type:"+(callType==CALL_TYPE_RECEIVED?"received":callType==CALL_TYPE_DIALED?"dialed":"missed"));
    	ContentValues cv = new ContentValues();
    	cv.put(LOCAL_UID, localUID);
    	cv.put(REMOTE_UID, remoteUID);
    	cv.put(REMOTE_NAME, name);
    	cv.put(START_TIME, start);
    	cv.put(END_TIME, end);
    	cv.put(CALL_TYPE, callType);
    	cv.put(IS_NEW, true);
		long id = db.insert(CALL_HISTORY, null, cv);
		// Trimming runs after the insert, so the new row counts toward the cap.
		cleanCallHistory(localUID, callType);
		return id;
	}

	/**
	 * Works like addCallHistory for messages, but trims per local and remote uid pair, so each
	 * conversation keeps its own history.
	 */
	public long addMessageHistory(String localUID, String remoteUID, String name, long start, boolean outgoing, String message) {
    	ContentValues cv = new ContentValues();
    	cv.put(LOCAL_UID, localUID);
    	cv.put(REMOTE_UID, remoteUID);
    	cv.put(REMOTE_NAME, name);
    	cv.put(START_TIME, start);
    	cv.put(OUTGOING, outgoing);
    	cv.put(MESSAGE, message);
    	cv.put(IS_NEW, true);
    	long id = db.insert(MESSAGE_HISTORY, null, cv);
    	cleanMessageHistory(localUID, remoteUID);
    	return id;
	}

	/**
	 * The id is a long joined directly into the clause, so no argument binding is needed; returns
	 * true only if a row was deleted.
	 */
	public boolean removeCallHistory(long id) {
		return db.delete(CALL_HISTORY, RECORD_ID + "=" + id, null) > 0;
	}
	
    /**
     * Builds a clause whose placeholders line up with uidArgs: a null remoteUID drops the remote
     * filter and CALL_TYPE_ALL drops the type filter, so (u, null, CALL_TYPE_ALL) deletes every
     * call of u.
     */
    public boolean removeCallHistory(String localUID, String remoteUID, int callType) {
        StringBuilder where = new StringBuilder();
        where.append(LOCAL_UID).append("=?");
        if(remoteUID != null) {
            where.append(" AND ");
            where.append(REMOTE_UID).append("=?");
        }
        if(callType != CALL_TYPE_ALL) {
            where.append(" AND ");
            where.append(CALL_TYPE).append('=').append(callType);
        }
        return db.delete(CALL_HISTORY, where.toString(), uidArgs(localUID, remoteUID)) > 0;
    }

    public boolean removeMessageHistory(long id) {
        Log.d(TAG, "removeMessageHistory recordId="+id);
		return db.delete(MESSAGE_HISTORY, RECORD_ID + "=" + id, null) > 0;
	}

	/**
	 * A null remoteUID deletes every conversation of localUID.
	 */
	public boolean removeMessageHistory(String localUID, String remoteUID) {
	    Log.d(TAG, "removeMessageHistory localUID="+localUID+", remoteUID="+remoteUID);
        StringBuilder where = new StringBuilder();
        where.append(LOCAL_UID).append("=?");
        if(remoteUID != null) {
            where.append(" AND ");
            where.append(REMOTE_UID).append("=?");
        }
        return db.delete(MESSAGE_HISTORY, where.toString(), uidArgs(localUID, remoteUID)) > 0;
	}

	public boolean removeAvatar(String uid) {
		return db.delete(AVATAR_HISTORY, UID + "=?", new String[] { uid }) > 0;
	}

	/**
	 * The cursor is moved to its first row before return; if no avatar is cached it holds no rows,
	 * so callers must check the row count before reading.
	 */
	public Cursor getAvatar(String uid) {
		Cursor c = db.query(true, AVATAR_HISTORY, null, 
				UID + "=?", new String[] { uid }, null, null, null, null);
		
		if(c != null)
			c.moveToFirst();
		return c;
	}
	
	public Cursor getCallHistory(long id)
	{
		return getHistoryById(CALL_HISTORY, id);
	}
	
	public Cursor getMessageHistory(long id)
	{
		return getHistoryById(MESSAGE_HISTORY, id);
	}
	
	/**
	 * Shared by both single-record getters; like getAvatar, it leaves the cursor on the first row.
	 */
	private Cursor getHistoryById(String table, long id) {
		Cursor c = db.query(false, table, null,
				RECORD_ID + "=" + id, null, null, null, null, null);
		if(c != null)
			c.moveToFirst();
		return c;
	}
	
	/**
	 * Returns at most MAX_CALL_HISTORY rows, newest first by record id, with the same filter rules
	 * as removeCallHistory. Unlike the id lookups, the cursor is left before its first row.
	 */
	public Cursor getCallHistory(String localUID, String remoteUID, int callType) {

	    StringBuilder where = new StringBuilder();
	    where.append(LOCAL_UID).append("=?");
	    if(remoteUID != null) {
            where.append(" AND ");
            where.append(REMOTE_UID).append("=?");
	    }
        if(callType != CALL_TYPE_ALL) {
            where.append(" AND ");
            where.append(CALL_TYPE).append('=').append(callType);
        }
        Log.d(TAG, "getCallHistory WHERE "+where.toString());
		Cursor c = db.query(false, CALL_HISTORY, null, 
                where.toString(), uidArgs(localUID, remoteUID), null, null, 
				RECORD_ID + " DESC", Integer.toString(MAX_CALL_HISTORY));
		return c;
	}
	
	/**
	 * One row per distinct remote uid that localUID has messages with, giving the list of
	 * conversation partners.
	 */
	public Cursor getMessageHistoryUID(String localUID) {
        String[] columns = new String[] {
                REMOTE_UID
        };

        StringBuilder where = new StringBuilder();
        where.append(LOCAL_UID).append("=?");

        Cursor c = db.query(true, MESSAGE_HISTORY, columns,
                where.toString(), new String[] { localUID }, null, null, 
                RECORD_ID + " DESC", null); 
        return c;
	}

	/**
	 * Oldest first by record id, with no limit other than the per-pair cap kept by the trimming on
	 * insert.
	 */
	public Cursor getMessageHistory(String localUID, String remoteUID) {
	    StringBuilder where = new StringBuilder();
	    where.append(LOCAL_UID).append("=?");
        if(remoteUID != null) {
            where.append(" AND ");
            where.append(REMOTE_UID).append("=?");
        }
        Cursor c = db.query(false, MESSAGE_HISTORY, null,
				where.toString(), uidArgs(localUID, remoteUID), null, null, 
				RECORD_ID, null);
		return c;
	}

    /**
     * Counts messages still flagged new; a null remoteUID counts across all conversations of
     * localUID. count(*) always yields one row, so reading column 0 is valid even when the count
     * is zero.
     */
    public long getNewMessageCount(String localUID, String remoteUID) {
        StringBuilder where = new StringBuilder();
        where.append(LOCAL_UID).append("=?");
        if(remoteUID != null) {
            where.append(" AND ");
            where.append(REMOTE_UID).append("=?");
        }
        where.append(" AND ").append(IS_NEW + "=1");

        long count = 0;
        Cursor c = db.rawQuery("SELECT count(*) FROM "+MESSAGE_HISTORY+" WHERE " + where.toString(), uidArgs(localUID, remoteUID));
        if (c != null) {
            c.moveToFirst();
            count = c.getLong(0);
            c.close();
        }
        return count;
    }
	
    /**
     * Same counting scheme, limited to missed calls that are still flagged new.
     */
    public long getNewMissedCallCount(String localUID, String remoteUID) {
        StringBuilder where = new StringBuilder();
        where.append(LOCAL_UID).append("=?");
        if(remoteUID != null) {
            where.append(" AND ");
            where.append(REMOTE_UID).append("=?");
        }
        where.append(" AND ").append(IS_NEW + "=1");
        where.append(" AND ").append(CALL_TYPE + "=" + CALL_TYPE_MISSED);

        long count = 0;
        Cursor c = db.rawQuery("SELECT count(*) FROM "+CALL_HISTORY+" WHERE " + where.toString(), uidArgs(localUID, remoteUID));
        if (c != null) {
            c.moveToFirst();
            count = c.getLong(0);
            c.close();
        }
        return count;
    }
	
	/**
	 * With an id list, clears the flag row by row; with null, clears every new row of the table
	 * for all users. All updates share one transaction, and an SQLException skips
	 * setTransactionSuccessful, so every update is rolled back without notice.
	 */
	private void markSeenElements(String table, List<Long> idList)
	{
		db.beginTransaction();
		try {
			if(idList != null) {
				for(Long id : idList) {
					ContentValues cv = new ContentValues();
					cv.put(IS_NEW, 0);
					// true => 1 false => 0
					db.update(table, cv, RECORD_ID+"="+id, null);
				}
			}
			else {
				ContentValues cv = new ContentValues();
				cv.put(IS_NEW, 0);
				db.update(table, cv, IS_NEW+"=1", null);
			}
			db.setTransactionSuccessful();
		}
		catch(SQLException e) {} finally {
			db.endTransaction();
		}
	}
	
	public void markSeenMessages(List<Long> idList) {
		markSeenElements(MESSAGE_HISTORY, idList);
	}
	
	/**
	 * Clears the flag for one conversation; unlike the list form, both uids are bound as
	 * arguments, so both must be given.
	 */
	public void markSeenMessages(String localUID, String remoteUID) {
		db.beginTransaction();
		try {
				ContentValues cv = new ContentValues();
				cv.put(IS_NEW, 0);
				db.update(MESSAGE_HISTORY, cv,
						LOCAL_UID+"=? AND "+REMOTE_UID+"=?", new String[] { localUID, remoteUID });
			db.setTransactionSuccessful();
		}
		catch(SQLException e) {} finally {
			db.endTransaction();
		}
	}
	
	public void markSeenCalls(List<Long> idList) {
        Log.d(TAG, "Mark seen calls "+idList);
		markSeenElements(CALL_HISTORY, idList);
	}
	
	/**
	 * Insert-or-replace on the uid primary key, so the earlier url and image for that uid are
	 * dropped; returns the row id, or -1 on failure.
	 */
	public long replaceAvatar(String uid, String url, byte[] avatarArray) {
    	ContentValues cv = new ContentValues();
    	cv.put(UID, uid);
    	cv.put(URL, url);
    	cv.put(AVATAR, avatarArray);
		return db.replace(AVATAR_HISTORY, null, cv);
	}

	/**
	 * Counts rows across all users; count(*) yields one row even for an empty table.
	 */
	long getTableSize(String table)
	{
        long count = 0;
        Cursor c = db.rawQuery("SELECT count(*) FROM "+table, null);
        if (c != null) {
            c.moveToFirst();
            count = c.getLong(0);
            c.close();
        }
		return count;
	}

	public long getMessageHistorySize()
	{
		return getTableSize(MESSAGE_HISTORY);
	}
	
	public long getCallHistorySize()
	{
		return getTableSize(CALL_HISTORY);
	}
	
	public long getAvatarHistorySize()
	{
		return getTableSize(AVATAR_HISTORY);
	}
	
	/**
	 * Generic trim that keeps localUID's rows from the newest down to the one at offset tableSize
	 * and deletes every older one. Unlike the two trims below, it ignores remote uid and call
	 * type.
	 */
	void cleaningTable(String table, String localUID, long tableSize) {
        // With ids 1 to 25 for one user and tableSize 20, OFFSET 20 in descending order lands on
        // id 5, so ids 1 to 4 are deleted. With 20 or fewer rows the query is empty and nothing is
        // removed.
        Cursor c = db.rawQuery("SELECT " + RECORD_ID + " FROM "+table+" WHERE " + LOCAL_UID + "=? ORDER BY " + RECORD_ID + " DESC LIMIT 1 OFFSET "+tableSize, new String[] { localUID });
        if (c != null) {
            if (!c.moveToFirst()) {
                c.close();
            } else {
                long oldId = c.getLong(0);
                c.close();
                db.delete(table, LOCAL_UID + " = ? AND " + RECORD_ID + " < " + oldId, new String[] { localUID });
            }
        }
	}
	
	/**
	 * Finds the row just past the newest MAX_CALL_HISTORY of this user and call type, then deletes
	 * that user's rows of the same type with a smaller id; other call types are untouched.
	 */
	private void cleanCallHistory(String localUID, int callType) {
        Cursor c = db.rawQuery("SELECT " + RECORD_ID + " FROM " + CALL_HISTORY + " WHERE " + 
                LOCAL_UID + "=? AND " + CALL_TYPE + "=" + callType +
                " ORDER BY " + RECORD_ID + " DESC LIMIT 1 OFFSET "+MAX_CALL_HISTORY, new String[] { localUID });
        if (c != null) {
            if (!c.moveToFirst()) {
                c.close();
            } else {
                long oldId = c.getLong(0);
                c.close();
                db.delete(CALL_HISTORY, 
                        LOCAL_UID+"=? AND "+CALL_TYPE+"="+callType+" AND "+RECORD_ID+"<"+oldId, new String[] { localUID });
            }
        }
	}
	
	/**
	 * Same scheme per conversation with MAX_MESSAGE_HISTORY: when a pair reaches 102 messages,
	 * OFFSET 100 lands on id 2 and only id 1 is deleted.
	 */
	private void cleanMessageHistory(String localUID, String remoteUID) {
        Cursor c = db.rawQuery("SELECT " + RECORD_ID + " FROM " + MESSAGE_HISTORY + " WHERE " + 
                LOCAL_UID + "=? AND " + REMOTE_UID + "=?" +
                " ORDER BY " + RECORD_ID + " DESC LIMIT 1 OFFSET "+MAX_MESSAGE_HISTORY, new String[] { localUID, remoteUID });
        if (c != null) {
            if (!c.moveToFirst()) {
                c.close();
            } else {
                long oldId = c.getLong(0);
                c.close();
                db.delete(MESSAGE_HISTORY, 
                        LOCAL_UID+"=? AND "+REMOTE_UID+"=? AND "+RECORD_ID+"<"+oldId, new String[] { localUID, remoteUID });
            }
        }
	}

	/**
	 * Returns selection arguments in the order the where builders add placeholders; a null
	 * remoteUID must go with a clause built without the remote filter.
	 */
	private static String[] uidArgs(String localUID, String remoteUID) {
		return remoteUID != null ? new String[] { localUID, remoteUID } : new String[] { localUID };
	}
	
}
