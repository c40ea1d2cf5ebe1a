/*
 * Opens the app's SQLite file commandmsg.db and defines its schema as nine tables whose names come
 * from DBConstant. On first open, SQLiteOpenHelper calls onCreate, which runs each create_ method.
 * On a version increase, onUpgrade clears the bleheadlight shared preferences, drops every table
 * and runs the same create_ methods, so no rows survive an upgrade. Each create_ method uses
 * create table if not exists, so calling one against an existing table changes nothing, and a
 * column change reaches installed databases only through a version bump.
 */
package com.fennonex.bleheadlight.dbhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	/**
	 * Fixed file name; the constructor passes this to SQLiteOpenHelper and does not use its own
	 * name argument.
	 */
	private final static String DATABASE_NAME = "commandmsg.db";

	/**
	 * Held so that onUpgrade can reach SharedPreferences.
	 */
	private Context mContext = null;

	/**
	 * version is the schema version; raising it from, say, 1 to 2 makes the next
	 * getReadableDatabase or getWritableDatabase call run onUpgrade(db, 1, 2).
	 */
	public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, factory, version);
		mContext = context;
	}

	/**
	 * Runs when the database file is first created, inside the transaction SQLiteOpenHelper opens;
	 * the nine tables have no foreign keys, so their creation order does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		create_queuecommandTab(db);
		create_LockScreen(db);
		create_BLEClients(db);
		create_recv_send_byte_Tab(db);
		create_unpack_data(db);
		create_bdlocationTab(db);
		create_groupble(db);
		create_work_time(db);
		create_update_Software_vesion(db);
	}

	/**
	 * 升级：清空偏好设置，删除所有表后重新建表
	 * 
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// SQLiteOpenHelper calls onUpgrade only when the requested version is above the stored
		// one, so for framework calls this check always passes.
		if (newVersion > oldVersion) {
			// 不迁移数据，直接重新建表
			SharedPreferences sharedPreferences = mContext.getSharedPreferences("bleheadlight",
					Context.MODE_PRIVATE);
			// commit writes the cleared preferences synchronously before any table is dropped;
			// this preference change is not part of the database transaction.
			SharedPreferences.Editor sEditor = sharedPreferences.edit();
			sEditor.clear();
			sEditor.commit();

			// The drops use the current DBConstant names, so a table created under a former name
			// is not dropped here.
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_queuecommand);
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_LockScreen);
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_BLEClients);
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_unpack_data);
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_BDLocation);
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_recv_send_byte);
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_groupble);
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_work_time);
			db.execSQL("DROP TABLE IF EXISTS " + DBConstant.Tab_update_software_vesion);
			// Recreates the same nine tables as onCreate in a slightly different order, which has
			// no effect because the tables are independent.
			create_queuecommandTab(db);
			create_recv_send_byte_Tab(db);
			create_LockScreen(db);
			create_BLEClients(db);
			create_unpack_data(db);
			create_bdlocationTab(db);
			create_groupble(db);
			create_work_time(db);
			create_update_Software_vesion(db);
		}
	}
	
	// 收发字节表
	public void create_recv_send_byte_Tab(SQLiteDatabase db) {
		// Text columns are declared varchar(n), but SQLite gives them TEXT affinity and does not
		// enforce the length.
		String sql = "create table if not exists " + DBConstant.Tab_recv_send_byte + "("
					+ "_id Integer primary key autoincrement,"
					+"commandmsg BLOB,"
					+ "sendcmd varchar(50)," 
					+ "recvcmd varchar(50)," 
					+ "groupid varchar(50))";
		db.execSQL(sql);
	}
	public void create_groupble(SQLiteDatabase db) {
		String sql = "create table if not exists " + DBConstant.Tab_groupble + "("
				+ "_id Integer primary key autoincrement,"
				+ "groupname varchar(100)," 
				+ "working Integer," 
				+ "isauth Integer," 
				+ "led_type varchar(50)," 
				+ "create_time varchar(100))";
		db.execSQL(sql);
	}
	public void create_bdlocationTab(SQLiteDatabase db) {
		// All location fields except type are varchar(200), so numeric values such as latitude are
		// stored and compared as text in SQL.
		String sql = "create table if not exists " + DBConstant.Tab_BDLocation + "("
				+ "_id Integer primary key autoincrement,"
				+ "loctype varchar(200)," 
				+ "latitude varchar(200)," 
				+ "lontitude varchar(200)," 
				+ "radius varchar(50)," 
				+ "countrycode varchar(200)," 
				+ "country varchar(200)," 
				+ "citycode varchar(200)," 
				+ "city varchar(200)," 
				+ "district varchar(200)," 
				+ "street varchar(200)," 
				+ "addr varchar(200)," 
				+ "locationdescribe varchar(200)," 
				+ "direction varchar(200)," 
				+ "speed varchar(200)," 
				+ "satellitenumber varchar(200)," 
				+ "height varchar(200)," 
				+ "gps_status varchar(200)," 
				+ "operationers varchar(200)," 
				+ "now_time varchar(200)," 
				+ "type Integer)";
		db.execSQL(sql);
	}

	// 主机命令队列表
	public void create_queuecommandTab(SQLiteDatabase db) {
		// _id as Integer primary key autoincrement aliases the rowid and stops SQLite from reusing
		// the id of a deleted row, so ids in this queue only increase.
		String sql = "create table if not exists " + DBConstant.Tab_queuecommand + "("
					+ "_id Integer primary key autoincrement,"   
	                + "central_address varchar(100)," 
					+ "commandmsg BLOB,"
					+ "sendcmd varchar(50)," 
					+ "recvcmd varchar(50)," 
					+ "isendstatus Integer," 
					+ "targetaddress varchar(50)," 
					+ "sourceaddress varchar(50)," 
					+ "type Integer," 
					+ "send_date varchar(50))";
		db.execSQL(sql);
	}
	
	// 锁屏表
	public void create_LockScreen(SQLiteDatabase db) {
		String sql = "create table if not exists " + DBConstant.Tab_LockScreen + "("
					+ "_id Integer primary key autoincrement,"
					+ "lockscreen Integer," 
					+ "kaiscreen Integer," 
					+ "armisstop Integer," 
					+ "isjiesuo Integer," 
					+ "create_time varchar(50))";
		db.execSQL(sql);
	}

	// 蓝牙设备表
	public void create_BLEClients(SQLiteDatabase db) {
		// rssi, isconnected, led_type_auth, checked and address_status are Integer columns; apart
		// from _id, the other columns are text, including isauth.
		String sql = "create table if not exists " + DBConstant.Tab_BLEClients + "("
				+ "_id Integer primary key autoincrement,"
				+ "blename varchar(100)," 
				+ "address varchar(100)," 
				+ "rssi Integer," 
				+ "isconnected Integer," 
				+ "isauth varchar(50)" + "," 
				+ "password varchar(50)," 
				+ "groupid varchar(50)," 
				+ "version varchar(50)," 
				+ "led_type varchar(50)," 
				+ "led_type_auth Integer," 
				+ "checked Integer," 
				+ "address_status Integer)";
		db.execSQL(sql);
	}

	// 设备工作时间
	public void create_work_time(SQLiteDatabase db) {
		String sql = "create table if not exists " + DBConstant.Tab_work_time + "("
				+ "_id Integer primary key autoincrement,"
				+ "central_address varchar(50),"
				+ "groupid varchar(50),"
				+ "blename varchar(50),"
				+ "work_time varchar(50))";
		db.execSQL(sql);
	}

	// 拆包数据表
	public void create_unpack_data(SQLiteDatabase db) {
		// commandmsg is a BLOB, so command bytes are stored as given; total_frame, current_frame
		// and has_sent are Integer columns.
		String sql = "create table if not exists "+ DBConstant.Tab_unpack_data + "(" 
				+ "_id Integer primary key autoincrement," 
				+"central_address varchar(50),"
				+ "sendcmd varchar(50)," 
				+ "recvcmd varchar(50)," 
				+ "send_date varchar(50)," 
				+ "commandmsg BLOB,"
				+ "total_frame Integer," 
				+ "current_frame Integer," 
				+ "password varchar(50),"
				+ "has_sent Integer)";
		db.execSQL(sql);
	}

	// 软件升级状态表
	public void create_update_Software_vesion(SQLiteDatabase db) {
		// device_name allows varchar(1000) and message allows varchar(200), but, as in the other
		// tables, SQLite does not enforce these lengths.
		String sql = "create table if not exists " + DBConstant.Tab_update_software_vesion + "("
				+ "_id Integer primary key autoincrement,"
				+ "central_address varchar(50),"
				+ "partstotal varchar(50),"
				+ "currentpart varchar(50),"
				+ "status Integer,"
				+ "percent varchar(50),"
				+ "speed varchar(50),"
				+ "device_name varchar(1000),"
				+ "error varchar(50),"
				+ "errortype varchar(50),"
				+ "message varchar(200)"
				+ ")";
		db.execSQL(sql);
	}
}
