/*
 * Exposes SQLite tables through content URIs under one authority, routing query, insert, delete
 * and update to a table chosen by URI path. A static UriMatcher turns each path into an integer
 * code, and every method switches on that code. Only the collection codes reach a table; the "/#"
 * item codes are registered but fall to the default branch everywhere. Every write call ends by
 * notifying observers of the URI passed in, whether or not a table matched.
 */
package com.fennonex.bleheadlight.dbhelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ChatProvider extends ContentProvider {
	/**
	 * Filled once in the static block; match returns NO_MATCH for any URI whose authority or path
	 * is not registered, which every switch sends to default.
	 */
	public static final UriMatcher uriMatcher;
	/**
	 * Codes pair up: the odd one is a whole table and the even one after it is the same path
	 * followed by a numeric id.
	 */
	public static final int centralcommands=1;
	// 数据集
	public static final int centralcommand = 2;
	public static final int Tab_bleclientss = 3;
	public static final int Tab_bleclients = 4;
	public static final int Tab_lockscreens = 5;
	public static final int Tab_lockscreen = 6;
	public static final int Tab_unpack_datas = 7;
	public static final int Tab_unpack_data = 8;
	public static final int Tab_bdlocations = 9;
	public static final int Tab_bdlocation = 10;
	public static final int Tab_groupbles = 11;
	public static final int Tab_groupble = 12;
	public static final int Tab_recv_send_bytes = 13;
	public static final int Tab_recv_send_byte = 14;
	public static final int Tab_work_times = 15;
	public static final int Tab_work_time = 16;
	public static final int Tab_update_software_vesions = 17;
	public static final int Tab_update_software_vesion = 18;

	// 静态块

	static {
		// 实例化
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// The path "centralcommand" maps to the table named by DBConstant.Tab_queuecommand, not to
		// a table of that name, as the switches below show.
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "centralcommand",
				centralcommands);
		// 匹配规则
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "centralcommand/#",
				centralcommand);

		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "bleclients",
				Tab_bleclientss);
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "bleclients/#",
				Tab_bleclients);

		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "lockscreen",
				Tab_lockscreens);

		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "lockscreen/#",
				Tab_lockscreen);

		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "unpack_data",
				Tab_unpack_datas);
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "unpack_data/#",
				Tab_unpack_data);

		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "bdlocation",
				Tab_bdlocations);
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "bdlocation/#",
				Tab_bdlocation);

		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "groupble", Tab_groupbles);
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "groupble/#", Tab_groupble);

		uriMatcher
				.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "recv_send_byte", Tab_recv_send_bytes);
		uriMatcher
				.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "recv_send_byte/#", Tab_recv_send_byte);

		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "work_time", Tab_work_times);
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "work_time/#", Tab_work_time);
		
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider", "update_software_vesion",
				Tab_update_software_vesions);
		uriMatcher.addURI("com.fennonex.bleheadlight.ConentProvider.firstContentProvider",
				"update_software_vesion/#", Tab_update_software_vesion);
		

	}
	/**
	 * Created in onCreate and shared by all calls; each method fetches its database from it on
	 * demand.
	 */
	private DBOpenHelper dbhelper = null;

	@Override
	public boolean onCreate() {
		// Returning true tells the system the provider loaded; the database itself is opened
		// lazily by the calls below.
		dbhelper = new DBOpenHelper(getContext(), null, null, 6);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The same writable handle serves reads as well as writes.
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		// For example, ".../bleclients" gives 3 and reads table bleclients, while
		// ".../bleclients/5" gives 4, which no case handles.
		int match = uriMatcher.match(uri);

		// Stays null for unmatched or item URIs, so callers get null rather than an empty cursor
		// or an exception.
		Cursor cursor = null;

		switch (match) {

		case centralcommands:
			// The last argument is the row limit; null leaves the result unbounded.
			cursor = db.query(DBConstant.Tab_queuecommand, projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		case Tab_bleclientss:
			cursor = db.query("bleclients", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		case Tab_lockscreens:
			cursor = db.query("lockscreen", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		case Tab_unpack_datas:
			cursor = db.query("unpack_data", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		case Tab_bdlocations:
			cursor = db.query("bdlocation", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		case Tab_groupbles:
			cursor = db.query("groupble", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		case Tab_recv_send_bytes:
			cursor = db.query("recv_send_byte", projection,
					selection, selectionArgs, null, null, sortOrder, null);
			break;
		case Tab_work_times:
			cursor = db.query("work_time", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		case Tab_update_software_vesions:
			cursor = db.query("update_software_vesion", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;	
		// Item URIs such as "bdlocation/#" land here, so any id in the path is ignored and a
		// selection must be used instead.
		default:// 匹配不到
			break;
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Unlike the other methods, this one rejects unmatched URIs with an exception instead of a
		// quiet default.
		int match = uriMatcher.match(uri);
		switch (match) {
		case centralcommands:
			// Each code maps to a content URI string of its own table path, not a MIME type
			// string.
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/centralcommand";
		case Tab_bleclientss:
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/bleclients";
		case Tab_lockscreens:
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/lockscreen";
		case Tab_unpack_datas:
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/unpack_data";
		case Tab_bdlocations:
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/bdlocation";
		case Tab_groupbles:
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/groupble";
		case Tab_recv_send_bytes:
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/recv_send_byte";
		case Tab_work_times:
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/work_time";
		case Tab_update_software_vesions:	
			return "content://com.fennonex.bleheadlight.ConentProvider.firstContentProvider/update_software_vesion";
			
		default:
			// Item codes also end here, so getType throws for ".../groupble/3" even though that
			// path is registered.
			throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The rowid returned by each insert is discarded; the method's result does not depend on
		// it.
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		int match = uriMatcher.match(uri);
		switch (match) {

		case centralcommands:
			// Goes to the table named by DBConstant.Tab_queuecommand, matching what query and
			// delete use for this code.
			db.insert(DBConstant.Tab_queuecommand, null, values);
			break;
		case Tab_bleclientss:
			db.insert("bleclients", null, values);
			break;
		case Tab_lockscreens:
			db.insert("lockscreen", null, values);
			break;
		case Tab_unpack_datas:
			db.insert("unpack_data", null, values);
			break;
		case Tab_bdlocations:
			db.insert("bdlocation", null, values);
			break;
		case Tab_groupbles:
			db.insert("groupble", null, values);
			break;
		case Tab_recv_send_bytes:
			db.insert("recv_send_byte", null, values);
			break;
		case Tab_work_times:
			db.insert("work_time", null, values);
			break;
		case Tab_update_software_vesions:
			db.insert("update_software_vesion", null, values);
			break;		
		default:
			// Unmatched and item URIs insert nothing but still reach the notify call below.
			break;
		}

		// Observers of this URI are told of a change even if nothing was inserted.
		getContext().getContentResolver().notifyChange(uri, null);
		// Returns the URI it was given, not one carrying the new row id, so callers cannot learn
		// the inserted id from it.
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		int match = uriMatcher.match(uri);
		// Stays 0 when the URI matches no table, so a caller sees no deleted rows for item or
		// unknown URIs.
		int count = 0;

		switch (match) {
		case centralcommands:
			// A null selection deletes every row of the table and the count reports how many went.
			count = db.delete(DBConstant.Tab_queuecommand, selection, selectionArgs);
			break;
		case Tab_bleclientss:
			count = db.delete("bleclients", selection, selectionArgs);
			break;
		case Tab_lockscreens:
			count = db.delete("lockscreen", selection, selectionArgs);
			break;
		case Tab_unpack_datas:
			count = db.delete("unpack_data", selection, selectionArgs);
			break;
		case Tab_bdlocations:
			count = db.delete("bdlocation", selection, selectionArgs);
			break;
		case Tab_groupbles:
			count = db.delete("groupble", selection, selectionArgs);
			break;
		case Tab_recv_send_bytes:
			count = db.delete("recv_send_byte", selection, selectionArgs);
			break;
		case Tab_work_times:
			count = db.delete("work_time", selection, selectionArgs);
			break;
		case Tab_update_software_vesions:
			count = db.delete("update_software_vesion", selection, selectionArgs);
			break;
		default:
			break;
		}

		// Sent even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		int match = uriMatcher.match(uri);
		// As in delete, unmatched and item URIs leave this at 0 and update nothing.
		int count = 0;
		switch (match) {
		case centralcommands:
			// Values apply to every row the selection matches; a null selection updates the whole
			// table.
			count = db.update(DBConstant.Tab_queuecommand, values, selection,
					selectionArgs);
			break;
		case Tab_bleclientss:
			count = db.update("bleclients", values, selection,
					selectionArgs);
			break;
		case Tab_lockscreens:
			count = db.update("lockscreen", values, selection,
					selectionArgs);
			break;
		case Tab_unpack_datas:
			count = db.update("unpack_data", values, selection,
					selectionArgs);
			break;
		case Tab_bdlocations:
			count = db.update("bdlocation", values, selection,
					selectionArgs);
			break;
		case Tab_groupbles:
			count = db.update("groupble", values, selection,
					selectionArgs);
			break;
		case Tab_recv_send_bytes:
			count = db.update("recv_send_byte", values, selection,
					selectionArgs);
			break;
		case Tab_work_times:
			count = db.update("work_time", values, selection,
					selectionArgs);
			break;
		case Tab_update_software_vesions:
			count = db.update("update_software_vesion", values, selection,
					selectionArgs);
			break;
		default:
			break;
		}
		// Sent after every update call, including those that changed no rows.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

}
