package com.fennonex.bleheadlight.dbhelper;

import android.net.Uri;

public class DBConstant {

	/**
	 * Authority part of every content URI below; the content provider that serves these URIs must
	 * be registered under the same string, or resolvers will not find it.
	 */
	public static final String AUTOR = "com.fennonex.bleheadlight.ConentProvider.firstContentProvider";
	
	/**
	 * Unlike the other table names, this one is not final, so it is not a compile-time constant
	 * and DBOpenHelper reads its current value when it builds SQL.
	 */
	public static  String Tab_queuecommand = "centralcommand" ;
	public static final String Tab_LockScreen = "lockscreen";
	public static final String Tab_BLEClients = "bleclients";
	public static final String Tab_recv_send_byte = "recv_send_byte";
	public static final String Tab_unpack_data = "unpack_data";
	public static final String Tab_BDLocation = "bdlocation";
	public static final String Tab_groupble = "groupble";
	public static final String Tab_work_time = "work_time";
	public static final String Tab_update_software_vesion = "update_software_vesion";

	public static class BLEClients{
		public static String _id = "_id";
		public static final String blename="blename";
		public static final String address = "address";
		public static final String rssi = "rssi";
		public static final String isconnected = "isconnected";
		/**
		 * The bleclients table stores this column as varchar(50), while groupble stores its isauth
		 * as Integer, so the two columns are not typed alike.
		 */
		public static final String isauth = "isauth";
		public static final String password = "password";
		public static final String groupid = "groupid";
		public static final String version = "version";
		public static final String led_type = "led_type";
		public static final String led_type_auth = "led_type_auth";
		public static final String checked = "checked";
		public static final String address_status = "address_status";
		public static final String uri = "content://"+AUTOR+"/"+ Tab_BLEClients;
		/**
		 * Parsed once during class initialisation and then shared; android.net.Uri is immutable,
		 * so every caller can pass the same instance to a ContentResolver.
		 */
		public static final Uri center_url = Uri.parse(uri);
	}

	/**
	 * 设备工作时间
	 */
	public static class Work_Time{
		public static String _id = "_id";
		public static  String central_address = "central_address";
		public static final String groupid = "groupid";
		public static final String blename = "blename";
		public static final String work_time = "work_time";
		/**
		 * The path segment is Tab_work_time, which is also the name of the work_time column inside
		 * that table.
		 */
		public static final String uri = "content://"+AUTOR+"/"+Tab_work_time;
		public static final Uri center_url = Uri.parse(uri);
	}

	/**
	 * lockscreen 表
	 */
	public static class LockScreen{
		public static String _id = "_id";
		/**
		 * DBOpenHelper declares these four flags as Integer columns, while create_time is text.
		 */
		public static String lockscreen = "lockscreen";
		public static String kaiscreen = "kaiscreen";
		public static String armisstop = "armisstop";
		public static String isjiesuo = "isjiesuo";
		public static String create_time = "create_time";
		public static final String uri = "content://"+AUTOR+"/"+Tab_LockScreen;
		public static final Uri center_url = Uri.parse(uri);
	}

	/**
	 * 收发字节表
	 */
	public static class Recv_Send_byte{
		public static String _id = "_id";
		/**
		 * commandmsg maps to a BLOB column that holds raw bytes; sendcmd, recvcmd and groupid are
		 * text columns.
		 */
		public static String commandmsg = "commandmsg";
		public static String sendcmd = "sendcmd";
		public static String recvcmd = "recvcmd";
		public static String groupid = "groupid";
		public static final String uri = "content://"+AUTOR+"/"+Tab_recv_send_byte;
		public static final Uri center_url = Uri.parse(uri);
	}

	/**
	 * Columns of update_software_vesion; partstotal, currentpart and percent are text columns, so
	 * progress values are kept as strings, and status is the only Integer besides _id.
	 */
	public static class update_Software_vesion{
		public static String _id = "_id";
		public static String central_address = "central_address";
		public static String partstotal = "partstotal";
		public static String currentpart = "currentpart";
		public static String status = "status";
		public static String percent = "percent";
		public static String speed = "speed";
		public static String device_name = "device_name";
		public static String error = "error";
		public static String errortype = "errortype";
		public static String message = "message";
		public static final String uri = "content://"+AUTOR+"/"+Tab_update_software_vesion;
		public static final Uri center_url = Uri.parse(uri);
	}

	/**
	 * 主机队列命令表
	 */
	public static class CentralQueuecommand{
		public static String _id = "_id";
		public static String central_address = "central_address";
		public static String commandmsg = "commandmsg";
		public static String sendcmd = "sendcmd";
		public static String recvcmd = "recvcmd";
		public static String isendstatus = "isendstatus";
		public static String targetaddress = "targetaddress";
		public static String sourceaddress = "sourceaddress";
		public static String type = "type";
		public static String send_date = "send_date";
		public static String is_unpack_data = "is_unpack_data";
		/**
		 * The path is the literal centralcommand rather than Tab_queuecommand. Both are equal as
		 * written, but assigning a new value to Tab_queuecommand would change the table
		 * DBOpenHelper creates without changing this URI.
		 */
		public static final String uri = "content://"+AUTOR+"/centralcommand";
		public static final Uri center_url = Uri.parse(uri);
	}
	/**
	 * In the unpack_data table, total_frame, current_frame and has_sent are Integer columns and
	 * commandmsg is a BLOB.
	 */
	public static class Unpack_Data{
		public static String _id = "_id";
		public static String central_address = "central_address";
		public static String sendcmd = "sendcmd";
		public static String recvcmd = "recvcmd";
		public static String has_sent = "has_sent";
		public static String send_date = "send_date";
		public static String commandmsg = "commandmsg";
		public static String total_frame = "total_frame";
		public static String current_frame = "current_frame";
		public static String password = "password";
		public static final String uri = "content://"+AUTOR+"/"+Tab_unpack_data;
		public static final Uri center_url = Uri.parse(uri);
	}
	/**
	 * Columns of the bdlocation table; every one except _id and type is varchar(200), so
	 * coordinates such as latitude and lontitude are stored as text.
	 */
	public static class DBlocation{
		public static String _id = "_id";
		public static String loctype = "loctype";
		public static String latitude = "latitude";
		public static String lontitude = "lontitude";
		public static String radius = "radius";
		public static String countrycode = "countrycode";
		public static String country = "country";
		public static String citycode = "citycode";
		public static String city = "city";
		public static String district = "district";
		public static String street = "street";
		public static String addr = "addr";
		public static String locationdescribe = "locationdescribe";
		public static String direction = "direction";
		public static String speed = "speed";
		public static String satellitenumber = "satellitenumber";
		public static String height = "height";
		public static String gps_status = "gps_status";
		public static String operationers = "operationers";
		public static String now_time = "now_time";
		public static String type = "type";
		public static final String uri = "content://"+AUTOR+"/"+Tab_BDLocation;
		public static final Uri center_url = Uri.parse(uri);
	}
	/**
	 * Columns of groupble; working and isauth are Integer columns in that table, and groupname,
	 * led_type and create_time are text.
	 */
	public static class Groupble{
		public static String _id = "_id";
		public static final String working = "working";
		public static final String groupname = "groupname";
		public static final String isauth = "isauth";
		public static final String led_type = "led_type";
		public static final String create_time = "create_time";
		public static final String uri = "content://"+AUTOR+"/"+Tab_groupble;
		public static final Uri center_url = Uri.parse(uri);
	}
}
