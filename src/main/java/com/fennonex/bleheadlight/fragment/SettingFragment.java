/*
 * A settings screen that shows the app version and, for the headlights tied to the stored groupid,
 * their work hours and firmware version, and queues query commands for them. A click on the usage
 * or check-version row first confirms a connected light in the BLEClients table, then shows a
 * loading dialog, writes an encrypted command row for every client address of the group, and
 * starts a Timer whose task posts message 2 while no reply has arrived. Local broadcasts become
 * handler messages 1 or 3, which end the wait and refresh the views. Click code, the timer thread
 * and the receiver share the handler, the receive flag and the timer fields. Every database query
 * is keyed by the groupid read from the "bleheadlight" preferences.
 */
package com.fennonex.bleheadlight.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.activity.UserManualActivity;
import com.fennonex.bleheadlight.activity.VehicleActivity;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.dialog.LoadingDialog;
import com.fennonex.bleheadlight.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SettingFragment extends Fragment implements View.OnClickListener{
	private View mView;
	private Context mContext = null;
	private RelativeLayout devicecontent_layout, vehicle_headlight_usage_layout, about_layout;
	private LayoutInflater mInflater;
	private RelativeLayout back_layout;
	private RelativeLayout app_version_layout;
	private RelativeLayout check_version_layout;
	private TextView vehicle_headlight_usage_one_txt, vehicle_headlight_usage_tow_txt, vehicle_headlight_usage_one_device_id_txt, vehicle_headlight_usage_tow_device_id_txt;
	/**
	 * Loading dialog shown while a command waits for its reply; end_wait dismisses it, and it
	 * stays null until the first command click.
	 */
	private LoadingDialog dialogprgress = null;
	/**
	 * Last alert shown by show(); it is dismissed before a new one is built.
	 */
	private Dialog builderdialog=null;
	private Timer time_out_time = null;
	private TimerTask time_out_task = null;
	/**
	 * False from the moment a command is queued until end_wait runs; the timer task reads it on
	 * the timer thread.
	 */
	private boolean receive = false;
	/**
	 * Every view update goes through this handler: message 0 reloads both values, 1 ends a wait
	 * and reloads work hours, 2 reports a timeout and 3 shows a received version.
	 */
	private SettingHandler handler = new SettingHandler();
	private SettingBroadCast boradcast=new SettingBroadCast();
	private TextView app_version_value_text, chek_version_value_text;
	private Button back;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// startup must run before initClickListener, because the listeners are attached to the
		// views that startup looks up.
		mView = inflater.inflate(R.layout.fragment_setting, container, false);
		// The hosting activity serves as the context for preferences, the content resolver,
		// dialogs and the local broadcast manager.
		mContext = getActivity();
		startup();
		initClickListener();
		addBroadCast();
		return mView;
	}

	/* 初始化view控件 */
	private void startup() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		back_layout = (RelativeLayout) mView
				.findViewById(R.id.back_layout);
		devicecontent_layout = (RelativeLayout) mView
				.findViewById(R.id.devicecontent_layout);
		about_layout = (RelativeLayout) mView.findViewById(R.id.about_layout);
		vehicle_headlight_usage_layout = (RelativeLayout) mView.findViewById(R.id.vehicle_headlight_usage_layout);
		app_version_layout = (RelativeLayout) mView
				.findViewById(R.id.app_version_layout);
		back = (Button) mView.findViewById(R.id.back);
		app_version_value_text = (TextView) mView.findViewById(R.id.app_version_value_text);
		chek_version_value_text = (TextView) mView.findViewById(R.id.chek_version_value_text);
		vehicle_headlight_usage_one_txt=(TextView) mView.findViewById(R.id.vehicle_headlight_usage_one_txt);
		vehicle_headlight_usage_tow_txt=(TextView) mView.findViewById(R.id.vehicle_headlight_usage_tow_txt);
		vehicle_headlight_usage_one_device_id_txt=(TextView) mView.findViewById(R.id.vehicle_headlight_usage_one_device_id_txt);
		vehicle_headlight_usage_tow_device_id_txt=(TextView) mView.findViewById(R.id.vehicle_headlight_usage_tow_device_id_txt);
		// Filled once per created view; it stays empty when the package has no version name.
		app_version_value_text.setText(getAppVersionName(mContext));
		check_version_layout=(RelativeLayout)mView.findViewById(R.id.check_version_layout);
	}

	/* 初始化点击事件监听器 */
	private void initClickListener() {
		devicecontent_layout.setOnClickListener(this);
		about_layout.setOnClickListener(this);
		vehicle_headlight_usage_layout.setOnClickListener(this);
		app_version_layout.setOnClickListener(this);
		check_version_layout.setOnClickListener(this);
		back_layout.setOnClickListener(this);
		back.setOnClickListener(this);
	}
	//添加广播
	public void addBroadCast(){
		// In SettingBroadCast, the work-time and connection actions map to message 1 and the
		// version action maps to message 3.
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.fennonex.bleheadlight.query.work_time");
		filter.addAction("com.fennonex.bleheadlight.query_version.successful");
		filter.addAction("com.fennonex.bleheadlight.central.disconnected");
		filter.addAction("com.fennonex.bleheadlight.central.connected");
		// Registered with each new view and unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(boradcast, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with addBroadCast, so each view registers the receiver once and releases it with
		// the view.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(boradcast);
	}
	
	/**
	 * On API 23 and later without overlay permission, this opens the permission settings and
	 * returns, so the message is not shown. Otherwise it shows the message in a system-alert
	 * dialog for 1500 ms.
	 */
	public void show(String message) {
		if (builderdialog!=null) {
			builderdialog.dismiss();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(mContext)) {
				startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
				return ;
			}
		}
		View v = View.inflate(mContext, R.layout.dialog_main, null);
		TextView view=(TextView) v.findViewById(R.id.dialog_message);
		view.setText(message);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(v);
		builderdialog = builder.create();
		//设置弹出框的窗口类型
		builderdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		builderdialog.show();
		// The runnable reads builderdialog when it runs, 1500 ms after show(), and dismisses
		// whatever dialog the field holds then.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				builderdialog.dismiss();
			}
		}, 1500);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each time the fragment starts, message 0 reloads work hours and firmware version from
		// the database.
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}
	//创建定时器
	public void init_time_out_time() {
		// Cancelling the old timer stops its thread, so only one timer at a time runs timeout
		// checks.
		if (time_out_time != null) {
			time_out_time.cancel();
			time_out_time = null;
		}
		time_out_time = new Timer();
	}
	//创建超时任务
	public void init_time_out_task() {
		// A TimerTask can be scheduled only once, so each command gets a fresh task and the
		// previous one is cancelled.
		if (time_out_task != null) {
			time_out_task.cancel();
			time_out_task = null;
		}
		time_out_task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread and only posts message 2; the handler shows the timeout
				// and touches the views.
				if (receive == false) {
					handler.sendEmptyMessage(2);

				}
			}
		};
	}
	// Ends a pending wait: the timeout task and timer are cancelled, the reply counts as
	// received and the loading dialog is closed.
	private void end_wait() {
		if (time_out_task != null) {
			time_out_task.cancel();
			time_out_task = null;
		}
		if (time_out_time != null) {
			time_out_time.cancel();
			time_out_time = null;
		}
		receive = true;
		if (dialogprgress != null) {
			dialogprgress.dismiss();
		}
	}
	//获取SD卡路径
	public String getInnerSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	//查询并显示已连接车灯的工作时间
	public void query_Deal_status() {
		// Unlike the other lookups, an empty groupid does not return early here; the query runs
		// with "" as the group.
		String groupid=mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
		Cursor cursor = null;
		try {
			// Rows are sorted by blename, so the first row fills the "one" views and the second
			// row fills the "tow" views.
			cursor = mContext.getContentResolver().query(DBConstant.Work_Time.center_url,null, "groupid=?", new String[]{groupid}, "blename ASC"); 
			// A row shows only if its central_address matches a BLEClients row with isconnected
			// "1"; a row with no connected match clears its two views.
			if (null != cursor && cursor.getCount()>0&&cursor.moveToNext()) {
				String central_address=cursor.getString(cursor.getColumnIndex(DBConstant.Work_Time.central_address));
				String work_time=cursor.getString(cursor.getColumnIndex("work_time"));
				Cursor cursor1 = null;
				try{
				cursor1 = mContext.getContentResolver().query(DBConstant.BLEClients.center_url,null, "address=? and isconnected=?", new String[]{central_address,"1"}, null); 
				if (null != cursor1 && cursor1.getCount()>0&&cursor1.moveToNext()) {
					// The name comes from the Work_Time row and the type from the BLEClients row;
					// for example blename "L1", led_type "A" and work_time "12" give "L1(A)" and "
					// 12 H".
					String blename=cursor.getString(cursor.getColumnIndex("blename"));
					String led_type=cursor1.getString(cursor1.getColumnIndex("led_type"));
					vehicle_headlight_usage_one_device_id_txt.setText(blename+"("+led_type+")");
					vehicle_headlight_usage_one_txt.setText(" "+work_time+" "+"H");
				}else {
					vehicle_headlight_usage_one_device_id_txt.setText("");
					vehicle_headlight_usage_one_txt.setText("");
				}
				}finally {
					if (null != cursor1) {
						cursor1.close();
						cursor1 = null;
					}
				}
			}
			// This second moveToNext advances to the second row. When the group has fewer than two
			// rows, this block is skipped and the "tow" views keep their earlier text.
			if (null != cursor && cursor.getCount()>0&&cursor.moveToNext()) {
				String central_address=cursor.getString(cursor.getColumnIndex(DBConstant.Work_Time.central_address));
				String work_time=cursor.getString(cursor.getColumnIndex("work_time"));
				Cursor cursor1 = null;
				try{
				cursor1 = mContext.getContentResolver().query(DBConstant.BLEClients.center_url,null, "address=? and isconnected=?", new String[]{central_address,"1"}, null); 
				if (null != cursor1&&cursor1.getCount()>0 && cursor1.moveToNext()) {
					String blename=cursor.getString(cursor.getColumnIndex("blename"));
					String led_type=cursor1.getString(cursor1.getColumnIndex("led_type"));
					vehicle_headlight_usage_tow_device_id_txt.setText(blename+"("+led_type+")");
					vehicle_headlight_usage_tow_txt.setText(" "+work_time+" "+"H");			}else {
					vehicle_headlight_usage_tow_device_id_txt.setText("");
					vehicle_headlight_usage_tow_txt.setText("");
				}
				}finally {
					if (null != cursor1) {
						cursor1.close();
						cursor1 = null;
					}
				}
			}
		}finally {
			// The outer cursor is closed here on every path, including exceptions from the inner
			// queries.
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
	}
	//显示设备固件版本
	public void CheckVersion() {
		// Only the first BLEClients row of the group is read. An empty version leaves the text as
		// it was; version "1.2" becomes " V 1.2".
		String groupid=mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
		if (TextUtils.isEmpty(groupid)) {
			return ;
		}
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(DBConstant.BLEClients.center_url,null, "groupid=?", new String[]{groupid}, null);
			if (null != cursor && cursor.getCount()>0&&cursor.moveToNext()) {
				String blename = cursor.getString(cursor.getColumnIndex("blename"));
				String version=cursor.getString(cursor.getColumnIndex("version"));
				if (TextUtils.isEmpty(version)) {
					// Returning from inside try still runs the finally block, so the cursor is
					// closed.
					return;
				}else {
					chek_version_value_text.setText(" V "+version);
				}
			}
		}finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		
	}
	
	/**
	 * Returns "" when the version name is null or empty, or when the lookup throws, because
	 * versionName is assigned only after getPackageInfo succeeds.
	 */
	public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
		return versionName;
    }
	//将要发送的数据存入数据库
	public void Submit_Data(byte[] commandmsg,String lightcmd,String recv_cmd,String source_address,String target_address,int type) {
		// Queues the same command once for each client address of the group; a group with no
		// client rows queues nothing.
		String groupid=mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(DBConstant.BLEClients.center_url,null, "groupid=?", new String[]{groupid}, null);
			while (null != cursor && cursor.getCount()>0&&cursor.moveToNext()) {
				String address = cursor.getString(cursor.getColumnIndex("address"));
				submitCentralQueuecommand(commandmsg,lightcmd,recv_cmd,source_address,target_address,type,address);
			}
		}finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
	}
	//将要发送到的设备数据存入数据库
	public void submitCentralQueuecommand(byte[] commandmsg,
			String lightcmd,
			String recv_cmd,
			String source_address,
			String target_address,
			int type,
			String central_address) {
		// The groupid is read again here, so a direct call with an empty groupid or an empty
		// central address writes nothing.
		String groupid=mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
		if (TextUtils.isEmpty(groupid)) {
			return ;
		}
		if (TextUtils.isEmpty(central_address)) {
			return ;
		}
		ContentValues cValue = new ContentValues();
		cValue.put(DBConstant.CentralQueuecommand.sendcmd, lightcmd);
		cValue.put(DBConstant.CentralQueuecommand.recvcmd, recv_cmd);
		// The status is written as 0 on both insert and update, so re-sending a queued command
		// resets an existing row too.
		cValue.put(DBConstant.CentralQueuecommand.isendstatus, 0);
		cValue.put(DBConstant.CentralQueuecommand.type, type);
		cValue.put(DBConstant.CentralQueuecommand.targetaddress, target_address);
		cValue.put(DBConstant.CentralQueuecommand.sourceaddress, source_address);
		cValue.put(DBConstant.CentralQueuecommand.central_address, central_address);
		// When commandmsg is null the column is left out, so an update keeps the bytes already
		// stored.
		if (commandmsg != null) {
			cValue.put(DBConstant.CentralQueuecommand.commandmsg, commandmsg);
		}
		Cursor cursor = null;
		try {
			// The row is keyed by command and central address: a repeated click with the same
			// command for the same light overwrites its row instead of adding another. A null
			// cursor takes the update branch.
			cursor = mContext.getContentResolver().query(DBConstant.CentralQueuecommand.center_url,null, DBConstant.CentralQueuecommand.sendcmd+"=? and "+DBConstant.CentralQueuecommand.central_address+"=?", new String[]{lightcmd,central_address}, null);
			if (null != cursor && cursor.getCount()==0) {
				mContext.getContentResolver().insert(DBConstant.CentralQueuecommand.center_url,cValue);
			} else {
				mContext.getContentResolver().update(DBConstant.CentralQueuecommand.center_url, cValue, DBConstant.CentralQueuecommand.sendcmd+"=? and "+DBConstant.CentralQueuecommand.central_address+"=?", new String[]{lightcmd,central_address});
			}
		}finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
	}
		
	/**
	 * Returns true only if some client of the group has isconnected "1". Otherwise it shows the
	 * no-vehicles message itself, so callers just return.
	 */
	public boolean CheckConnected() {
		boolean connected=false;
		String groupid=mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
		if (TextUtils.isEmpty(groupid)) {
			show(mContext.getResources().getString(R.string.text_no_vehicles_connected));
			return connected;
		}
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(DBConstant.BLEClients.center_url,null, "groupid=? and isconnected=?", new String[]{groupid,"1"}, null);
			if (null != cursor && cursor.getCount()>0) {
				return true;
			} else {
				show(mContext.getResources().getString(R.string.text_no_vehicles_connected));
			}
		}finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return false;
	}
	/**
	 * With groupid set, this warns when exactly one light of the group is connected (count > 0 and
	 * < 2). No connected lights or two or more give no message.
	 */
	public void  Check_some_Wrong_lamp() {
		String groupid=mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
		if (TextUtils.isEmpty(groupid)) {
			return ;
		}
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(DBConstant.BLEClients.center_url,null, "groupid=? and isconnected=?", new String[]{groupid,"1"}, null);
			if (null != cursor && cursor.getCount()>0) {
				if (cursor.getCount()<2) {
					show(mContext.getResources().getString(R.string.text_some_wrong_with_a_lamp_please_check_it));
				}
			}
		}finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
	}
	private class SettingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
					query_Deal_status();
					CheckVersion();
				break;
			case 1:
				end_wait();
				query_Deal_status();
				break;
			case 2:
				// The timeout message is shown first. end_wait then cancels the timer, so the
				// timeout fires at most once per command.
				show("Send command timeout !");
				end_wait();
				break;
			// The version from the broadcast is shown as received, without the " V " prefix that
			// CheckVersion adds. It ends a pending wait as case 1 does.
			case 3:
				end_wait();
				Bundle bundle =msg.getData();
				String version=bundle.getString("version");
				if (chek_version_value_text!=null) {
					chek_version_value_text.setText(version);
				}
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The same file and mode that the other groupid reads use.
		SharedPreferences sharedPreferences=mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=sharedPreferences.edit();
		// New random bytes are drawn on every click; only indexes 7 and 8 are used, as the last
		// two bytes of the command arrays.
		byte[] randomninebytes = Utils.getRandomninebytes();
		switch (id) {
		// 跳转至车辆页面
		case R.id.devicecontent_layout:
			 Intent intent1 = new Intent();
			 intent1.setClass(mContext, VehicleActivity.class);
			 mContext.startActivity(intent1);
			break;
		// 打开回到主页面的侧滑菜单
		case R.id.back_layout:
		case R.id.back:
			Intent intent = new Intent();
			intent.setAction("com.fennonex.bleheadlight.openmenu");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			break;
		// 跳转至使用说明
		case R.id.about_layout:
			intent = new Intent();
			intent.setClass(mContext, UserManualActivity.class);
			mContext.startActivity(intent);
			break;
		// 查询车灯使用情况
		case R.id.vehicle_headlight_usage_layout:
			// The message for a missing connection is already shown inside CheckConnected.
			if (!CheckConnected()) {
				return;
			}
			// This warning does not stop the command; the query is still sent to the connected
			// light.
			Check_some_Wrong_lamp();
			dialogprgress = LoadingDialog.init();
			dialogprgress.setLayoutId(R.layout.loading_layout).setWidth(150).setHeight(150).setDimAmount(0f).show(getChildFragmentManager());
			// This 16-byte array goes through Utils.Encryption before it is queued.
			byte[] centralcmd_10 = {12, 21, 24, 16, 0,
					61, 13, 0, 0, 0, 0, 0, 0,
					0, randomninebytes[7],
					randomninebytes[8] };
			// 标记尚未收到回复
			receive = false;
			// Queued under command key "10" with source "15", target "18" and type 1, once for
			// each client address of the group; the reply comes back as a work_time broadcast,
			// which triggers message 1.
			Submit_Data(Utils.Encryption(centralcmd_10),"10", "10","15", "18", 1);
			// The task and the timer must both exist before the schedule call below.
			init_time_out_task();
			init_time_out_time();
			// The first timeout check runs 5000 ms after sending, then every 5000 ms, until case 1,
			// 2 or 3 of the handler cancels both the task and the timer.
			time_out_time.schedule(time_out_task, 5 * 1000, 5 * 1000);
			break;
		// A click on the app version row does nothing; its text was set in startup.
		case R.id.app_version_layout:
				break;
		case R.id.check_version_layout:
			if (!CheckConnected()) {
				return;
			}
			Check_some_Wrong_lamp();
			dialogprgress = LoadingDialog.init();
			dialogprgress.setLayoutId(R.layout.loading_layout).setWidth(150).setHeight(150).setDimAmount(0f).show(getChildFragmentManager());
			//获取当前软件版本 FC
			byte[] centralcmd_FC = {12, 21, 24, -4, 0, 41, 13, 0, 0, 0, 0, 0, 0, 0, randomninebytes[7],randomninebytes[8] };
			// 标记尚未收到回复
			receive = false;
			// Queued under key "fc"; a query_version.successful broadcast carries the reply, which
			// triggers message 3.
			Submit_Data(Utils.Encryption(centralcmd_FC),"fc", "fc","15", "18", 1);
			init_time_out_task();
			init_time_out_time();
			// The same 5000 ms first delay and period as the usage query.
			time_out_time.schedule(time_out_task,5 * 1000, 5 * 1000);
			break;
		}
	}
	/**
	 * Turns local broadcasts into handler messages, so work-time updates, version replies and
	 * connection changes are handled through the handler. Any other action is ignored.
	 */
	private class SettingBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (action.equals("com.fennonex.bleheadlight.query.work_time")) {
				handler.sendEmptyMessage(1);
			}else if (action.equals("com.fennonex.bleheadlight.central.connected")) {
				handler.sendEmptyMessage(1);
			}else if(action.equals("com.fennonex.bleheadlight.central.disconnected")){
				handler.sendEmptyMessage(1);
			} else if (action.equals("com.fennonex.bleheadlight.query_version.successful")) {
				// The "software_version" extra is forwarded in the message bundle under the key
				// "version", which case 3 of the handler reads.
				String version = intent.getStringExtra("software_version");
				Message msg=new Message();
				Bundle bundle=new Bundle();
				bundle.putString("version", version);
				msg.setData(bundle);
				msg.what=3;
				handler.sendMessage(msg);
			}
		}
	}
}
