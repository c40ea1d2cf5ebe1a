/*
 * A screen that lists saved vehicles and walks the user through adding a new one: naming it,
 * scanning for two headlight devices, entering one six-character hex password per device, then
 * picking a headlight type. The bound LocalService and local broadcasts drive each step, and timer
 * tasks post timeout codes to the main-thread handler. Commands are not sent from here; they are
 * written as rows through the content resolver (Unpack_Data for authentication frames,
 * CentralQueuecommand for per-device commands). Progress is shared through the static Constant
 * fields and the "bleheadlight" preferences: "operation", "groupid" and the two pairing-address
 * keys. A content observer and two broadcasts refresh the vehicle list by posting message 3.
 */
package com.fennonex.bleheadlight.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.adapter.ClientPairedListAdapter;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.dialog.Create_Group_AlertDialog;
import com.fennonex.bleheadlight.dialog.Paired_Pwd_AlertDialog;
import com.fennonex.bleheadlight.service.LocalService;
import com.fennonex.bleheadlight.tool.MobileInfoUtil;
import com.fennonex.bleheadlight.utils.AppManager;
import com.fennonex.bleheadlight.utils.Constant;
import com.fennonex.bleheadlight.utils.Utils;
import com.fennonex.bleheadlight.view.GroupExpandableListView;
import com.fennonex.iosdialog.ActionSheetDialog;
import com.fennonex.iosdialog.ActionSheetDialog.OnSheetItemClickListener;
import com.fennonex.progressdialog.CustomProgress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 切换车辆类页面activity
 */
public class VehicleActivity extends BaseActivity implements OnClickListener {
	/**
	 * The two back controls and the add button are wired to this activity's onClick in
	 * initClickListener.
	 */
	private Button back, add_device_btn;
	/**
	 * Cursor over every group row, read once in startup; it is the cursor each new adapter starts
	 * with when the service connects.
	 */
	private Cursor groupcursor = null;
	private ClientPairedListAdapter pairedadater = null;
	private Dialog builderdialog = null;
	private CustomProgress dialogprgress = null;
	private GroupExpandableListView paiedlist;
	private LayoutInflater mInflater;
	private LocalService bluetoothservice;
	private KeyguardLock mKeyguardLock;
	private WakeLock mWakeLock;
	private PowerManager mPowerManager;
	private BluetoothAdapter mBluetoothAdapter;
	private TextView formationstxt, title_txt, groupname_edittxt;
	private Timer search_time_out_time, Paired_time_out_time;

	private TimerTask search_time_out_task = null, Paired_time_out_task = null;
	/**
	 * Cleared when a search or authentication round starts and set when a reply or timeout is
	 * handled; the timeout tasks post their message only while it is still false.
	 */
	private boolean isReceive = false;
	/**
	 * Vehicle name accepted in the name dialog; create_Isauth reads it to find or create the group
	 * row, and both timeout and success paths clear it.
	 */
	private String group_name_temp = null;
	private Context mContext = null;
	/**
	 * Taken from the launching intent; when not empty, leaving by back button or back key first
	 * opens MainActivity.
	 */
	private String entry_mode = null;
	/**
	 * Holds bindService's return value so onStop unbinds only after a bind was requested.
	 */
	private boolean bindService_Is_OK = false;
	private EditText password_one_edit, password_tow_edit;
	private Swichbroadcast boradcast = new Swichbroadcast();
	private VehicleContentObserver observer = new VehicleContentObserver();
	/**
	 * Created while the activity is built on the main thread, so its messages run there; timer
	 * tasks use it to move work off the Timer thread. Codes: 0 search timeout, 1 authentication
	 * timeout, 3 list refresh.
	 */
	PiringHandler handler = new PiringHandler();
	private RelativeLayout back_layout;
	KeyguardManager mKeyguardManager;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switchvehicles);
		// Registering with AppManager lets finishActivity close this screen from the back
		// handlers.
		AppManager.getAppManager().addActivity(this);
		// startup must run before initClickListener and addObserver, because they use the views
		// and mContext that startup assigns.
		startup();
		initClickListener();// 添加点击监听事件
		addObserver();
	}

	void startup() {
		// Read once here, so onStart, the back handlers and the rest of the page all see the value
		// from the launching intent.
		entry_mode = getIntent().getStringExtra("entry_mode");
		// Resets the shared dialog guard, so a flag left over from another screen does not block
		// the password dialog here.
		Constant.alertwindow = false;
		mContext = this;
		// A progress dialog is ready before any search starts; Start_Pair and the password dialog
		// replace it with their own message.
		dialogprgress = CustomProgress.Load(this, getResources().getString(R.string.text_seacher_waiting_moment), false, null);
		// 图层解析器
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// 获取图层的管理类对象
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		add_device_btn = (Button) findViewById(R.id.add_device_btn);// 添加设备按钮
		back = (Button) findViewById(R.id.back);
		back_layout = (RelativeLayout) findViewById(R.id.back_layout);
		formationstxt = (TextView) findViewById(R.id.formationstxt);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		paiedlist = (GroupExpandableListView) findViewById(R.id.paiedlist);// 车辆展示列表
		// Returning true consumes group clicks, so tapping a vehicle header never expands or
		// collapses it through the list itself.
		paiedlist.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		paiedlist.setGroupIndicator(null);
		// Unfiltered query; after the first refresh, Update_Group shows only rows with isauth=1.
		groupcursor = getContentResolver().query(DBConstant.Groupble.center_url, null, null, null, null);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();// 蓝牙管理者获取适配器
	}

	void initClickListener() {// 所有view组件的监听事件
		back.setOnClickListener(this);
		back_layout.setOnClickListener(this);
		add_device_btn.setOnClickListener(this);
	}

	/**
	 * Uses LocalBroadcastManager, so only in-process intents arrive. onStart calls it and onStop
	 * unregisters, which keeps one registration per visible period.
	 */
	public void addBroadCast() {
		IntentFilter boradFilter = new IntentFilter();
		boradFilter.addAction("com.fennonex.bleheadlight.finddevice");
		boradFilter.addAction("com.fennonex.bleheadlight.input_center_pwd");
		boradFilter.addAction("com.fennonex.bleheadlight.central_reply_pwd");
		boradFilter.addAction("com.fennonex.bleheadlight.central.connected");
		boradFilter.addAction("com.fennonex.bleheadlight.connectnotble");
		boradFilter.addAction("com.fennonex.bleheadlight.central.findClient");
		boradFilter.addAction("com.fennonex.bleheadlight.update.group");
		boradFilter.addAction("com.fennonex.bleheadlight.central.receive");
		LocalBroadcastManager.getInstance(this).registerReceiver(boradcast, boradFilter);// 注册广播
	}

	/**
	 * Reacts to service events that move the add-vehicle flow forward. Every dialog it opens is
	 * guarded by Constant.alertwindow, so a repeated broadcast cannot stack a second dialog while
	 * one is open.
	 */
	private class Swichbroadcast extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String Action = intent.getAction();
			if (Action.equals("com.fennonex.connectnotble")) {

			} else if (Action.equals("com.fennonex.bleheadlight.central.receive")) {
				// Both data-change actions post message 3, which reloads the list through
				// Update_Group on the main thread.
				handler.sendEmptyMessage(3);
			} else if (Action.equals("com.fennonex.bleheadlight.update.group")) {
				handler.sendEmptyMessage(3);
			} else if (Action.equals("com.fennonex.bleheadlight.central.findClient")) {
				// A device answered the scan: setting isReceive and cancelling the 20-second
				// search timer stops the "no devices" path in handler case 0 from firing.
				isReceive = true;
				if (search_time_out_task != null) {
					search_time_out_task.cancel();
				}
				if (search_time_out_time != null) {
					search_time_out_time.cancel();
				}
				if (dialogprgress != null) {
					dialogprgress.dismiss();
				}
			} else if (Action.equals("com.fennonex.bleheadlight.input_center_pwd")) {
				// The password dialog opens only if the service is bound, reports all devices
				// connected, and no other dialog is marked open.
				boolean centralisConnected = bluetoothservice != null && bluetoothservice.GetAll_Conneted();
				if (bluetoothservice != null && centralisConnected && !Constant.alertwindow) {
					Constant.alertwindow = true;
					isReceive = true;
					if (search_time_out_task != null) {
						search_time_out_task.cancel();
					}
					if (search_time_out_time != null) {
						search_time_out_time.cancel();
					}
					if (dialogprgress != null) {
						dialogprgress.dismiss();
					}
					inputpwdshow();
				}
			} else if (Action.equals("com.fennonex.bleheadlight.central_reply_pwd")) {
				// Only "00" and "01" are handled; an empty, missing or other code is ignored, and
				// the authentication timer keeps running until handler case 1.
				String return_type = intent.getStringExtra("return_type");// 获取返回码(00/01)
				if (!TextUtils.isEmpty(return_type)) {
					if (return_type.trim().equals("00")) {
						// "00" counts only when the service also reports every device
						// authenticated; then the 25-second authentication timer is stopped and
						// the headlight type sheet opens.
						if (bluetoothservice != null && bluetoothservice.Get_All_Authentication() && !Constant.alertwindow) {
							Constant.alertwindow = true;
							isReceive = true;
							if (dialogprgress != null) {
								dialogprgress.dismiss();
							}
							if (Paired_time_out_task != null) {
								Paired_time_out_task.cancel();
							}
							if (Paired_time_out_time != null) {
								Paired_time_out_time.cancel();
							}

							Select_HeadLight_Type();// 选择灯泡类型
						}
					} else if (return_type.trim().equals("01")) {
						// "01" means a wrong password: the timer is stopped, a message is shown
						// for two seconds, and the password dialog opens again for another try.
						if (!Constant.alertwindow) {
							Constant.alertwindow = true;
							isReceive = true;
							if (dialogprgress != null) {
								dialogprgress.dismiss();
							}
							if (Paired_time_out_task != null) {
								Paired_time_out_task.cancel();
							}
							if (Paired_time_out_time != null) {
								Paired_time_out_time.cancel();
							}
							show(getResources().getString(R.string.text_password_input_error));// 密码输入错误
							inputpwdshow();
						}
					}
				}
			}
		}
	}

	/**
	 * The observer fires for the given URIs and their descendants, and every change triggers a
	 * list refresh through message 3. It is unregistered in onDestroy.
	 */
	public void addObserver() {
		// Watching BLEClients as well as Groupble means that the group rows and device rows
		// written by create_Isauth, Start_Pair and onDestroy all refresh the list.
		mContext.getContentResolver().registerContentObserver(DBConstant.BLEClients.center_url, true, observer);
		mContext.getContentResolver().registerContentObserver(DBConstant.Groupble.center_url, true, observer);
	}

	/*** 监听蓝牙列表 */
	private class VehicleContentObserver extends ContentObserver {
		public VehicleContentObserver() {
			// new Handler() binds to the main looper because the observer is built as a field on
			// the main thread, so onChange runs there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			handler.sendEmptyMessage(3);
		}
	}

	/*** 绑定蓝牙服务 */
	private ServiceConnection connction = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// Cleared on disconnect so the null checks elsewhere skip service calls instead of
			// using a dead reference.
			bluetoothservice = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Each connection builds a new adapter over the service and the initial groupcursor;
			// with onStart binding on every start, the adapter is rebuilt on every return to the
			// page.
			bluetoothservice = ((LocalService.HandleDataBinder) service).getService();
			pairedadater = new ClientPairedListAdapter(paiedlist, bluetoothservice, handler, groupcursor, mContext, true);
			paiedlist.setAdapter(pairedadater);
		}
	};

	public void show(String msg) {
		// Only one message dialog is kept: any earlier one is dismissed before a new one is built.
		if (builderdialog != null) {
			builderdialog.dismiss();
		}
		// The message uses a system alert window type, so from Android M on it needs overlay
		// permission; without it the settings screen opens and the message is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(VehicleActivity.this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				startActivity(intent);
				return;
			}
		}
		View view = View.inflate(this, R.layout.dialog_main, null);
		TextView errormsg = (TextView) view.findViewById(R.id.dialog_message);
		errormsg.setText(msg);
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setView(view);
		builderdialog = ab.create();
		builderdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		builderdialog.show();

		// The message closes itself after 2000 ms through the handler; the retry paths in
		// inputpwdshow reopen the password dialog 3000 ms after calling show, so the message goes
		// first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				builderdialog.dismiss();
			}
		}, 2000);
	}

	protected void onStop() {
		super.onStop();
		// Unregistering here matches the registration in onStart, so broadcasts are not handled
		// while the page is stopped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(boradcast);
		if (bindService_Is_OK) {
			unbindService(connction);
			bindService_Is_OK = false;
		}
	}

	/**
	 * The screen is woken and held on, and the keyguard is disabled, from the first start of this
	 * page. Both are undone in onDestroy.
	 */
	protected void onStart() {
		super.onStart();
		if (mWakeLock == null) {
			// The wake lock and keyguard lock are created only when mWakeLock is null, so later
			// onStart calls reuse the ones already held.
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeUpTag");
			mWakeLock.acquire();
			mKeyguardLock = mKeyguardManager.newKeyguardLock("");
			mKeyguardLock.disableKeyguard();
		}
		addBroadCast();
		Intent bleService = new Intent();
		bleService.setClass(this, LocalService.class);
		// The returned flag lets onStop unbind only when a bind was actually requested.
		bindService_Is_OK = bindService(bleService, connction, Context.BIND_AUTO_CREATE);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
		getContentResolver().unregisterContentObserver(observer);
		// Clearing "operation" ends any pairing mode started by Start_Pair; the vehicle addresses
		// and every client's checked flag are reset too, so no half-finished selection outlives
		// the page.
		SharedPreferences sharedPreferences = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("operation", "");
		editor.commit();
		Constant.vehicle_one_address = null;
		Constant.vehicle_tow_address = null;
		ContentValues content = new ContentValues();
		content.put("checked", 0);
		getContentResolver().update(DBConstant.BLEClients.center_url, content, null, null);
	}

	/**
	 * Cancels any previous Timer before replacing it, so only one search timer is alive;
	 * Start_Pair builds the task first and then this timer before scheduling.
	 */
	public void init_search_time_out_time() {
		if (search_time_out_time != null) {
			search_time_out_time.cancel();
		}
		search_time_out_time = new Timer();
	}

	// 用于搜索超时
	public void init_search_time_out_task() {
		// A cancelled TimerTask cannot be scheduled again, so a new one is built for each search.
		// It runs on the Timer thread and only posts message 0.
		if (search_time_out_task != null) {
			search_time_out_task.cancel();
		}
		search_time_out_task = new TimerTask() {
			public void run() {
				if (!isReceive) {
					handler.sendEmptyMessage(0);
				}
			}
		};
	}

	/**
	 * Same replace-and-cancel rule as the search timer, used for the authentication round that
	 * inputpwdshow starts.
	 */
	public void init_Paired_time_out_time() {
		if (Paired_time_out_time != null) {
			Paired_time_out_time.cancel();
		}
		Paired_time_out_time = new Timer();
	}

//配对超时
	public void init_Paired_time_out_task() {
		if (Paired_time_out_task != null) {
			Paired_time_out_task.cancel();
		}
		// Posts message 1 on each tick while no reply has set isReceive; the repeating schedule in
		// inputpwdshow ticks every 25 s until cancelled.
		Paired_time_out_task = new TimerTask() {
			public void run() {
				if (!isReceive) {
					handler.sendEmptyMessage(1);
				}
			}
		};
	}

	public void Update_Group() {
		// Shows only authenticated groups (isauth=1), which create_Isauth sets for vehicles it
		// saves.
		Cursor cursor = getContentResolver().query(DBConstant.Groupble.center_url, null, "isauth=?", new String[] { "1" }, null);
		if (pairedadater != null) {
			// With no adapter yet, because the service is not connected, the new cursor is closed
			// here.
			pairedadater.changeCursor(cursor);
			pairedadater.notifyDataSetChanged();
		} else if (cursor != null) {
			cursor.close();
		}
	}

	public class PiringHandler extends Handler {// 主线程当中的handler,接收并处理其他地方过来的消息
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SharedPreferences sharedPreferences = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			switch (msg.what) {
				// Search timeout: drops both found addresses and the pairing preferences, restarts
				// scanning and clears failed pairings in the service, stops the timer, and resets
				// the name state, so a new add starts from the name dialog.
				case 0:
					Constant.vehicle_one_address = null;
					Constant.vehicle_tow_address = null;
					bluetoothservice.Restart_Scann();
					bluetoothservice.Restart_Paired_failed_BLE_All();
					editor.putString("operation", "");
					editor.putString("appoint_one_central_pair_address", "");
					editor.putString("appoint_tow_central_pair_address", "");
					editor.commit();
					isReceive = true;
					if (search_time_out_task != null) {
						search_time_out_task.cancel();
					}
					if (search_time_out_time != null) {
						search_time_out_time.cancel();
					}
					if (dialogprgress != null) {
						dialogprgress.dismiss();
					}
					Constant.alertwindow = false;
					if (groupname_edittxt != null) {
						groupname_edittxt.setText("");
					}
					groupname_edittxt = null;
					group_name_temp = null;
					show(getResources().getString(R.string.text_no_seach_ble_devices));
					break;
				// Authentication timeout: deleting all Unpack_Data rows discards any
				// authentication frames still queued, so they cannot be sent after the user sees
				// the timeout message.
				case 1:
					isReceive = true;
					if (Paired_time_out_task != null) {
						Paired_time_out_task.cancel();
					}
					if (Paired_time_out_time != null) {
						Paired_time_out_time.cancel();
					}
					if (dialogprgress != null) {
						dialogprgress.dismiss();
					}
					Constant.alertwindow = false;
					getContentResolver().delete(DBConstant.Unpack_Data.center_url, null, null);
					show(getResources().getString(R.string.msg_send_timeout));
					break;
				case 3:
					Update_Group();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The back key takes the same exit as the back buttons in onClick; returning true stops the
	 * default handling from finishing the activity a second time.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:// 返回键
				if (!TextUtils.isEmpty(entry_mode)) {
					Intent intent = new Intent();
					intent.setClass(VehicleActivity.this, MainActivity.class);
					startActivity(intent);
				}
				AppManager.getAppManager().finishActivity(VehicleActivity.this);
				return true;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the vehicle-name dialog that starts adding a vehicle. alertwindow is set while it is
	 * open, and cancel clears it.
	 */
	public void inputGroupShow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(VehicleActivity.this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				startActivity(intent);
				return;
			}
		}
		final Create_Group_AlertDialog groupdialog = new Create_Group_AlertDialog(this).builder();
		groupdialog.setTitle(getResources().getString(R.string.text_add_new_vehicle));
		groupdialog.setPositiveButton(getResources().getString(R.string.text_ok), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is checked against existing group names first; a duplicate shows a
				// message and returns, and pairing never starts.
				String editname = groupname_edittxt.getText().toString();
				if (!TextUtils.isEmpty(editname)) {
					Cursor groupnamecursor = null;
					try {
						groupnamecursor = getContentResolver().query(DBConstant.Groupble.center_url, null,
								"groupname=?", new String[] { editname }, null);
						if (groupnamecursor != null && groupnamecursor.getCount() > 0) {
							show(getResources().getString(R.string.vehicle_name_exist));
							return;
						}
					} finally {
						if (groupnamecursor != null) {
							groupnamecursor.close();
						}
					}
					// The name is stored only after it passes the checks, because create_Isauth
					// later reads group_name_temp to build the group row.
					group_name_temp = groupname_edittxt.getText().toString();
					Start_Pair();
				} else {
					show(getResources().getString(R.string.text_vehicle_name_invalid));// 车辆名不能为空
				}
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(View v) {
				Constant.alertwindow = false;
				groupdialog.getDialog().dismiss();
			}
		});
		Constant.alertwindow = true;
		// The edit field is kept in a field so the timeout handler and create_Isauth can clear its
		// text later.
		groupname_edittxt = groupdialog.getName_edit();// 输入车辆名对话框
		groupdialog.show();
	}

	/**
	 * The sheet cannot be cancelled, by button or outside touch, so after a successful
	 * authentication the user must pick one of its ten types. Each item passes its own label to
	 * Select_Led_Type.
	 */
	public void Select_HeadLight_Type() {
		new ActionSheetDialog(this).builder().setTitle("Please choose the type of headlight ?").setCancelable(false).setCanceledOnTouchOutside(false).addSheetItem("9004", ActionSheetDialog.SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						Select_Led_Type("9004");
					}
				}).addSheetItem("9007", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("9007");
			}
		}).addSheetItem("9005", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("9005");
			}
		}).addSheetItem("9006", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("9006");
			}
		}).addSheetItem("H1", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("H1");
			}
		}).addSheetItem("H4", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("H4");
			}
		}).addSheetItem("H7", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("H7");
			}
		}).addSheetItem("H11", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("H11");
			}
		}).addSheetItem("H13", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("H13");
			}
		}).addSheetItem("H16", ActionSheetDialog.SheetItemColor.Blue, new OnSheetItemClickListener() {
			@Override
			public void onClick(int which) {
				Select_Led_Type("H16");
			}
		}).show();
	}

	/**
	 * Saves the new vehicle first through create_Isauth, then queues the type command and the two
	 * InitData commands. The order matters: create_Isauth writes the "groupid" preference that
	 * Submit_Data reads to find the group's devices.
	 */
	public void Select_Led_Type(String ledtype) {
		create_Isauth();
		// Each type maps to a fixed 16-byte frame ending in bytes taken from this random array;
		// the frame is run through Utils.Encryption and queued under command code "0f" for every
		// device in the group. A label with no branch queues no type command, but the group is
		// still saved and InitData still runs.
		byte[] randomninebytes = Utils.getRandomninebytes();
		if (!TextUtils.isEmpty(ledtype)) {
			if (ledtype.equals("9004")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x00, 0x3D, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("9007")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x01, 0x3E, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("9005")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x02, 0x3F, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("9006")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x03, 0x40, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("H1")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x04, 0x41, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("H4")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x05, 0x42, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("H7")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x06, 0x43, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("H11")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x07, 0x44, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("H13")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x08, 0x45, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			} else if (ledtype.equals("H16")) {
				byte[] commandMsg = { 0x0C, 0x15, 0x18, 0x0F, 0x01, 0x09, 0x46, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
						randomninebytes[8], randomninebytes[8], };
				Submit_Data(Utils.Encryption(commandMsg), "0f", "0f", "15", "18", 1);
			}
		}
		InitData();
	}

	/**
	 * Queues two further encrypted frames, under codes "0c" and "0e", for each device of the
	 * current group; both frames take their trailing bytes from one call to getRandomninebytes.
	 */
	public void InitData() {// 客户初始化指令
		byte[] randomninebytes = Utils.getRandomninebytes();
		byte[] initDatacommandMsg_one = { 0x0C, 0x15, 0x18, 0x0C, 0x00, 0x39, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
				randomninebytes[8], randomninebytes[8], };

		Submit_Data(Utils.Encryption(initDatacommandMsg_one), "0c", "0c", "15", "18", 1);

		byte[] initDatacommandMsg_tow = { 0x0C, 0x15, 0x18, 0x0E, 0x01, 0x02, 0x3E, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, randomninebytes[7],
				randomninebytes[8], };
		Submit_Data(Utils.Encryption(initDatacommandMsg_tow), "0e", "0e", "15", "18", 1);
	}

	/**
	 * Sends one command to every device row whose groupid matches the stored "groupid" preference;
	 * with no matching rows, nothing is queued.
	 */
	public void Submit_Data(byte[] commandMsg, String sendcmd, String recvcmd, String sourceaddress, String targetaddress, int type) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);// 获取sharedPreferences对象
		String group_id = sharedPreferences.getString("groupid", "");
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "groupid=?", new String[] { group_id }, null);
			while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
				String central_centraladdress = cursor.getString(cursor.getColumnIndex("address"));
				submitCentralQueuecommand(commandMsg, sendcmd, recvcmd, sourceaddress, targetaddress, type, central_centraladdress);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Writes a pending command row (isendstatus 0) for one device. A blank group id or device
	 * address writes nothing.
	 */
	public void submitCentralQueuecommand(byte[] commandMsg, String sendcmd, String recvcmd, String sourceaddress, String targetaddress, int type, String central_address) {
		String group_id = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
		if (!TextUtils.isEmpty(group_id)) {
			if (central_address != null && !"".equals(central_address)) {
				ContentValues contentvalues = new ContentValues();
				contentvalues.put(DBConstant.CentralQueuecommand.sendcmd, sendcmd);
				contentvalues.put(DBConstant.CentralQueuecommand.recvcmd, recvcmd);
				contentvalues.put(DBConstant.CentralQueuecommand.isendstatus, 0);
				contentvalues.put(DBConstant.CentralQueuecommand.type, type);
				contentvalues.put(DBConstant.CentralQueuecommand.targetaddress, targetaddress);
				contentvalues.put(DBConstant.CentralQueuecommand.sourceaddress, sourceaddress);
				contentvalues.put(DBConstant.CentralQueuecommand.central_address, central_address);
				if (commandMsg != null) {
					contentvalues.put(DBConstant.CentralQueuecommand.commandmsg, commandMsg);
				}
				Cursor cursor = null;
				try {
					cursor = mContext.getContentResolver().query(DBConstant.CentralQueuecommand.center_url, null,
							DBConstant.CentralQueuecommand.sendcmd + "=? and " + DBConstant.CentralQueuecommand.central_address + "=?", new String[] { sendcmd, central_address }, null);
					// Rows are keyed by send code and device address: an existing row is
					// overwritten, so queuing the same code twice for one device keeps only the
					// latest frame. A null cursor falls to the update branch.
					if (cursor != null && cursor.getCount() == 0) {
						mContext.getContentResolver().insert(DBConstant.CentralQueuecommand.center_url, contentvalues);
					} else {
						mContext.getContentResolver().update(DBConstant.CentralQueuecommand.center_url, contentvalues,
								DBConstant.CentralQueuecommand.sendcmd + "=? and " + DBConstant.CentralQueuecommand.central_address + "=?", new String[] { sendcmd, central_address });
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

			}
		}
	}

	/**
	 * Begins the device search for a new vehicle. Queued frames are cleared and every client is
	 * unchecked, then the service runs in "IsPair" mode with no target addresses. isReceive is
	 * reset before the 20 s repeating timeout is scheduled, so the first tick can detect a missing
	 * reply.
	 */
	public void Start_Pair() {
		// 开启配对
		mContext.getContentResolver().delete(DBConstant.Unpack_Data.center_url, null, null);
		ContentValues uncheckcontent = new ContentValues();
		uncheckcontent.put("checked", 0);
		mContext.getContentResolver().update(DBConstant.BLEClients.center_url, uncheckcontent, null, null);

		SharedPreferences sharedPreferences = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("operation", "IsPair");
		editor.putString("appoint_one_central_pair_address", "");
		editor.putString("appoint_tow_central_pair_address", "");
		editor.commit();
		Constant.vehicle_one_address = null;
		Constant.vehicle_tow_address = null;
		// The restart calls are skipped while the service is unbound, yet the timeout and progress
		// dialog still start.
		if (bluetoothservice != null) {
			bluetoothservice.RestartBLE_All();
			bluetoothservice.Restart_Scann();
		}
		Constant.alertwindow = false;
		isReceive = false;
		init_search_time_out_task();// 搜索超时设置
		init_search_time_out_time();
		search_time_out_time.schedule(search_time_out_task, 20000, 20000);// 20秒算超时
		dialogprgress = CustomProgress.Load(this, getResources().getString(R.string.text_scanning_for_available_headlights), false, null);
		dialogprgress.show();
	}

	/**
	 * Asks for two six-character hex passwords, one per found device, and turns them into
	 * authentication frames. Constant.alertwindow is set at once, even when the overlay check
	 * returns early, so broadcasts do not reopen the dialog meanwhile.
	 */
	public void inputpwdshow() {
		Constant.alertwindow = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(VehicleActivity.this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				startActivity(intent);
				return;
			}
		}
		final Paired_Pwd_AlertDialog groupdialog = new Paired_Pwd_AlertDialog(this).builder();
		groupdialog.setPositiveButton(getResources().getString(R.string.text_yes), new OnClickListener() {
			@Override
			public void onClick(View v) {
				String password_one_temp = password_one_edit.getText().toString();
				String password_tow_temp = password_tow_edit.getText().toString();
				if (!TextUtils.isEmpty(password_one_temp) && !TextUtils.isEmpty(password_tow_temp)) {
					// Together the two comparisons require each trimmed password to be exactly six
					// characters long.
					if (password_one_temp.trim().length() <= 6 && password_one_temp.trim().length() >= 6 && password_tow_temp.trim().length() <= 6 && password_tow_temp.trim().length() >= 6) {
						char caerlow_one_first = password_one_temp.charAt(0);
						char caerlow_one_tow = password_one_temp.charAt(1);
						char caerlow_one_three = password_one_temp.charAt(2);
						char caerlow_one_four = password_one_temp.charAt(3);
						char caerlow_one_five = password_one_temp.charAt(4);
						char caerlow_one_six = password_one_temp.charAt(5);
						char caerlow_tow_first = password_tow_temp.charAt(0);
						char caerlow_tow_tow = password_tow_temp.charAt(1);
						char caerlow_tow_three = password_tow_temp.charAt(2);
						char caerlow_tow_four = password_tow_temp.charAt(3);
						char caerlow_tow_five = password_tow_temp.charAt(4);
						char caerlow_tow_six = password_tow_temp.charAt(5);
						// Each of the first six characters must appear in "0123456789ABCDEF".
						// Lowercase letters fail here, so hexChar2Byte below only ever sees
						// characters that are in hex_digits.
						if ((hex_digits.indexOf(caerlow_one_first)) != -1 && (hex_digits.indexOf(caerlow_one_tow)) != -1 && (hex_digits.indexOf(caerlow_one_three)) != -1
								&& (hex_digits.indexOf(caerlow_one_four)) != -1 && (hex_digits.indexOf(caerlow_one_five)) != -1 && (hex_digits.indexOf(caerlow_one_six)) != -1
								&& (hex_digits.indexOf(caerlow_tow_first)) != -1 && (hex_digits.indexOf(caerlow_tow_tow)) != -1 && (hex_digits.indexOf(caerlow_tow_three)) != -1
								&& (hex_digits.indexOf(caerlow_tow_four)) != -1 && (hex_digits.indexOf(caerlow_tow_five)) != -1 && (hex_digits.indexOf(caerlow_tow_six)) != -1) {
							// The six characters are grouped as pairs, so "A1B2C3" becomes
							// "A1:B2:C3", and this text is searched for in the stored device
							// addresses.
							String left_one_address = password_one_temp.substring(0, 2) + ":" + password_one_temp.substring(2, 4) + ":" + password_one_temp.substring(4, 6);
							String left_tow_address = password_tow_temp.substring(0, 2) + ":" + password_tow_temp.substring(2, 4) + ":" + password_tow_temp.substring(4, 6);
							String left_one_address_temp = left_one_address.toUpperCase();
							String left_tow_address_temp = left_tow_address.toUpperCase();
							// When both device addresses are known, the input is rejected if
							// either address contains neither password's group; the dialog then
							// reopens after 3000 ms.
							if (!TextUtils.isEmpty(Constant.vehicle_one_address) && !TextUtils.isEmpty(Constant.vehicle_tow_address)) {
								if ((!TextUtils.isEmpty(left_one_address_temp) && !Constant.vehicle_one_address.contains(left_one_address_temp) && !Constant.vehicle_one_address.contains(left_tow_address_temp))
										|| (!TextUtils.isEmpty(left_one_address_temp) && !Constant.vehicle_tow_address.contains(left_one_address_temp) && !Constant.vehicle_tow_address.contains(left_tow_address_temp))) {
									show(getResources().getString(R.string.text_input_correct_password));// 请输入正确的密码
									handler.postDelayed(new Runnable() {
										public void run() {
											inputpwdshow();
											handler.removeCallbacks(this);
										}
									}, 3000);
									return;
								}
							}
							// The phone's own Bluetooth address is split on ':' into six hex
							// octets; the first five fill bytes 9 to 13 of the first frame, and
							// the sixth fills byte 4 of the second frame.
							String bluethoothadress = MobileInfoUtil.getBtAddressViaReflection();

							// With no phone address or no device addresses, nothing is queued, no
							// timer starts, and alertwindow stays set.
							if (!TextUtils.isEmpty(bluethoothadress) && !TextUtils.isEmpty(Constant.vehicle_one_address) && !TextUtils.isEmpty(Constant.vehicle_tow_address)) {
								String passwordone = password_one_edit.getText().toString();
								String passwordtow = password_tow_edit.getText().toString();
								char caerlow_one_first_temp = passwordone.charAt(0);
								char caerlow_one_tow_temp = passwordone.charAt(1);
								char caerlow_one_three_temp = passwordone.charAt(2);
								char caerlow_one_four_temp = passwordone.charAt(3);
								char caerlow_one_five_temp = passwordone.charAt(4);
								char caerlow_one_six_temp = passwordone.charAt(5);

								String[] onemycode = bluethoothadress.split(":");
								byte[] commandMsg_one_first = { 0x0B, 0x02, 0x01, 0X0A, 0X0C, 0X15, 0X16, (byte) 0XF0, 0X0D, (byte) Integer.parseInt(onemycode[0], 16),
										(byte) Integer.parseInt(onemycode[1], 16), (byte) Integer.parseInt(onemycode[2], 16), (byte) Integer.parseInt(onemycode[3], 16),
										(byte) Integer.parseInt(onemycode[4], 16), Utils.getRandomninebytes()[0], Utils.getRandomninebytes()[1] }; // 获取蓝牙地址

								byte[] commandMsg_one_tow = new byte[16];// 16位数据
								commandMsg_one_tow[0] = 0x0B;
								commandMsg_one_tow[1] = 0x02;
								commandMsg_one_tow[2] = 0x02;
								commandMsg_one_tow[3] = 0X0A;
								commandMsg_one_tow[4] = (byte) Integer.parseInt(onemycode[5], 16); // 获取蓝牙地址最后一位
								commandMsg_one_tow[5] = hexChar2Byte(caerlow_one_first_temp);
								commandMsg_one_tow[6] = hexChar2Byte(caerlow_one_tow_temp);
								commandMsg_one_tow[7] = hexChar2Byte(caerlow_one_three_temp);
								commandMsg_one_tow[8] = hexChar2Byte(caerlow_one_four_temp);
								commandMsg_one_tow[9] = hexChar2Byte(caerlow_one_five_temp);
								commandMsg_one_tow[10] = hexChar2Byte(caerlow_one_six_temp);
								commandMsg_one_tow[11] = 0x00;
								// Byte 12 is the sum of the six phone-address octets, 296 and the
								// six password digit values, cut to one byte. Example: all octets
								// 00 and password "000000" give 296, which is 40 as a byte.
								commandMsg_one_tow[12] = (byte) (Integer.parseInt(onemycode[0], 16) + 296 + Integer.parseInt(onemycode[1], 16) + Integer.parseInt(onemycode[2], 16)
										+ Integer.parseInt(onemycode[3], 16) + Integer.parseInt(onemycode[4], 16) + Integer.parseInt(onemycode[5], 16) + hexChar2Byte(caerlow_one_first_temp)
										+ hexChar2Byte(caerlow_one_tow_temp) + hexChar2Byte(caerlow_one_three_temp) + hexChar2Byte(caerlow_one_four_temp) + hexChar2Byte(caerlow_one_five_temp)
										+ hexChar2Byte(caerlow_one_six_temp) + 0X00);
								commandMsg_one_tow[13] = 0X0D;
								commandMsg_one_tow[14] = Utils.getRandomninebytes()[1];
								commandMsg_one_tow[15] = Utils.getRandomninebytes()[2];

								char caerlow_tow_first_temp = passwordtow.charAt(0);
								char caerlow_tow_tow_temp = passwordtow.charAt(1);
								char caerlow_tow_three_temp = passwordtow.charAt(2);
								char caerlow_tow_four_temp = passwordtow.charAt(3);
								char caerlow_tow_five_temp = passwordtow.charAt(4);
								char caerlow_tow_six_temp = passwordtow.charAt(5);
								byte[] commandMsg_tow_first = { 0x0B, 0x02, 0x01, 0X0A, 0X0C, 0X15, 0X16, (byte) 0XF0, 0X0D, (byte) Integer.parseInt(onemycode[0], 16),
										(byte) Integer.parseInt(onemycode[1], 16), (byte) Integer.parseInt(onemycode[2], 16), (byte) Integer.parseInt(onemycode[3], 16),
										(byte) Integer.parseInt(onemycode[4], 16), Utils.getRandomninebytes()[0], Utils.getRandomninebytes()[1] }; // 获取蓝牙地址

								byte[] commandMsg_tow_tow = new byte[16];// 16位数据
								commandMsg_tow_tow[0] = 0x0B;
								commandMsg_tow_tow[1] = 0x02;
								commandMsg_tow_tow[2] = 0x02;
								commandMsg_tow_tow[3] = 0X0A;
								commandMsg_tow_tow[4] = (byte) Integer.parseInt(onemycode[5], 16); // 获取蓝牙地址最后一位
								commandMsg_tow_tow[5] = hexChar2Byte(caerlow_tow_first_temp);
								commandMsg_tow_tow[6] = hexChar2Byte(caerlow_tow_tow_temp);
								commandMsg_tow_tow[7] = hexChar2Byte(caerlow_tow_three_temp);
								commandMsg_tow_tow[8] = hexChar2Byte(caerlow_tow_four_temp);
								commandMsg_tow_tow[9] = hexChar2Byte(caerlow_tow_five_temp);
								commandMsg_tow_tow[10] = hexChar2Byte(caerlow_tow_six_temp);
								commandMsg_tow_tow[11] = 0x00;
								commandMsg_tow_tow[12] = (byte) (Integer.parseInt(onemycode[0], 16) + 296 + Integer.parseInt(onemycode[1], 16) + Integer.parseInt(onemycode[2], 16)
										+ Integer.parseInt(onemycode[3], 16) + Integer.parseInt(onemycode[4], 16) + Integer.parseInt(onemycode[5], 16) + hexChar2Byte(caerlow_tow_first_temp)
										+ hexChar2Byte(caerlow_tow_tow_temp) + hexChar2Byte(caerlow_tow_three_temp) + hexChar2Byte(caerlow_tow_four_temp) + hexChar2Byte(caerlow_tow_five_temp)
										+ hexChar2Byte(caerlow_tow_six_temp) + 0X00);
								commandMsg_tow_tow[13] = 0X0D;
								commandMsg_tow_tow[14] = Utils.getRandomninebytes()[1];
								commandMsg_tow_tow[15] = Utils.getRandomninebytes()[2];
								// Each password goes to the device whose address contains its
								// group. If device one does not contain the first password's
								// group, the two passwords are sent to the swapped devices.
								if (!TextUtils.isEmpty(Constant.vehicle_one_address) && !TextUtils.isEmpty(Constant.vehicle_tow_address)) {
									if (Constant.vehicle_one_address.contains(left_one_address_temp)) {
										// Each device gets two frames tagged total "2", current
										// "1" and "2", stored with the password that produced
										// them.
										Submit_Unpacking_Data("f0", "f0", commandMsg_one_first, "2", "1", Constant.vehicle_one_address, passwordone);// 2包认证
										Submit_Unpacking_Data("f0", "f0", commandMsg_one_tow, "2", "2", Constant.vehicle_one_address, passwordone);// 2包认证

										Submit_Unpacking_Data("f0", "f0", commandMsg_tow_first, "2", "1", Constant.vehicle_tow_address, passwordtow);// 2包认证
										Submit_Unpacking_Data("f0", "f0", commandMsg_tow_tow, "2", "2", Constant.vehicle_tow_address, passwordtow);// 2包认证
									} else {
										Submit_Unpacking_Data("f0", "f0", commandMsg_one_first, "2", "1", Constant.vehicle_tow_address, passwordone);// 2包认证
										Submit_Unpacking_Data("f0", "f0", commandMsg_one_tow, "2", "2", Constant.vehicle_tow_address, passwordone);// 2包认证

										Submit_Unpacking_Data("f0", "f0", commandMsg_tow_first, "2", "1", Constant.vehicle_one_address, passwordtow);// 2包认证
										Submit_Unpacking_Data("f0", "f0", commandMsg_tow_tow, "2", "2", Constant.vehicle_one_address, passwordtow);// 2包认证
									}
								}
								// The guard and isReceive are reset before the 25 s repeating
								// timeout starts, so a "00"/"01" reply or message 1 can end this
								// round.
								Constant.alertwindow = false;
								isReceive = false;
								dialogprgress = CustomProgress.Load(VehicleActivity.this, getResources().getString(R.string.text_authentication_moment),// 认证中，请稍后...
										false, null);
								dialogprgress.show();
								init_Paired_time_out_task();// 配对超时
								init_Paired_time_out_time();
								Paired_time_out_time.schedule(Paired_time_out_task, 25000, 25000);// 25秒算超时
							}
						} else {
							show(getResources().getString(R.string.text_input_correct_password));// 请输入正确的密码
							handler.postDelayed(new Runnable() {
								public void run() {
									inputpwdshow();
									handler.removeCallbacks(this);
								}
							}, 3000);
						}

					} else {
						show(getResources().getString(R.string.text_type_password_six_figures));// 请输入六位密码
						handler.postDelayed(new Runnable() {
							public void run() {
								inputpwdshow();
								handler.removeCallbacks(this);
							}
						}, 3000);
					}
				} else {
					show(getResources().getString(R.string.text_password_can_not_empty));// 密码不能为空
					handler.postDelayed(new Runnable() {
						public void run() {
							inputpwdshow();
							handler.removeCallbacks(this);
						}
					}, 3000);
				}

			}
		}).setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves alertwindow true, so the broadcast branches, which need it false,
				// open no new dialog until a timeout or a save clears it.
				Constant.alertwindow = true;
			}
		});
		Constant.alertwindow = true;
		title_txt = groupdialog.getTxt_title();
		password_one_edit = groupdialog.getPassword_one_edit();// 输入密码对话框
		password_tow_edit = groupdialog.getPassword_tow_edit();// 输入密码对话框
		groupdialog.show();
	}

	/**
	 * Upserts one authentication frame into Unpack_Data, keyed on all six identifying columns;
	 * only the encrypted bytes, send time and has_sent=0 change on an existing row.
	 */
	public void Submit_Unpacking_Data(String recvcmd, String sendcmd, byte[] commandMsg, String total_frame, String current_frame, String central_address, String password) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
		Date dt = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);
		int ms = calendar.get(Calendar.MILLISECOND);
		// The send time is now plus 50 ms; Calendar is lenient, so 980 ms plus 50 rolls over to
		// the next second at 30 ms.
		calendar.set(Calendar.MILLISECOND, ms + 50);

		try {
			// The time is formatted, parsed and formatted again; if parsing throws, the catch
			// below is reached before any write, so no row is stored.
			Date serverDate = sdf.parse(sdf.format(calendar.getTime()));
			String anotherTime = sdf.format(serverDate);
			ContentValues content = new ContentValues();
			content.put(DBConstant.Unpack_Data.commandmsg, Utils.Encryption(commandMsg));
			content.put(DBConstant.Unpack_Data.send_date, anotherTime);
			content.put(DBConstant.Unpack_Data.has_sent, 0);
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(DBConstant.Unpack_Data.center_url, null,
						DBConstant.Unpack_Data.recvcmd + "=? and " + DBConstant.Unpack_Data.sendcmd + "=? and " + DBConstant.Unpack_Data.total_frame + "=? and " + DBConstant.Unpack_Data.current_frame
								+ "=? and " + DBConstant.Unpack_Data.central_address + "=? and " + DBConstant.Unpack_Data.password + "=?",
						new String[] { recvcmd, sendcmd, total_frame, current_frame, central_address, password }, null);
				if (cursor != null && cursor.getCount() > 0) {
					mContext.getContentResolver().update(DBConstant.Unpack_Data.center_url, content, DBConstant.Unpack_Data.recvcmd + "=? and " + DBConstant.Unpack_Data.sendcmd + "=? and "
							+ DBConstant.Unpack_Data.total_frame + "=? and " + DBConstant.Unpack_Data.current_frame + "=? and " + DBConstant.Unpack_Data.central_address + "=? and "
							+ DBConstant.Unpack_Data.password + "=?", new String[] { recvcmd, sendcmd, total_frame, current_frame, central_address, password });
				} else {
					content.put(DBConstant.Unpack_Data.recvcmd, recvcmd);
					content.put(DBConstant.Unpack_Data.sendcmd, sendcmd);
					content.put(DBConstant.Unpack_Data.total_frame, total_frame);
					content.put(DBConstant.Unpack_Data.current_frame, current_frame);
					content.put(DBConstant.Unpack_Data.password, password);
					content.put(DBConstant.Unpack_Data.central_address, central_address);
					mContext.getContentResolver().insert(DBConstant.Unpack_Data.center_url, content);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		} catch (ParseException ex) {
		}
	}

	/**
	 * Finds or creates the group row named group_name_temp, marks it the only working group, and
	 * links both device addresses to it. Nothing happens when no name is pending.
	 */
	public void create_Isauth() {// 认证成功，车辆密码的输入界面要处理的事情
		if (!TextUtils.isEmpty(group_name_temp)) {
			String groupid = null;
			Cursor groupnamecursor = null;
			try {
				groupnamecursor = getContentResolver().query(DBConstant.Groupble.center_url, null, "groupname=?", new String[] { group_name_temp }, null);
				if (groupnamecursor != null && groupnamecursor.getCount() > 0 && groupnamecursor.moveToNext()) {
					groupid = "" + groupnamecursor.getString(groupnamecursor.getColumnIndex(DBConstant.Groupble._id));
				}
			} finally {
				if (groupnamecursor != null) {
					groupnamecursor.close();
				}
			}
			// A missing group is inserted with working=1 and isauth=1, then read back by name to
			// get its generated _id.
			if (TextUtils.isEmpty(groupid)) {
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				ContentValues groupvalues = new ContentValues();
				groupvalues.put("groupname", group_name_temp);
				groupvalues.put("working", 1);
				groupvalues.put("isauth", 1);
				groupvalues.put("create_time", time);
				getContentResolver().insert(DBConstant.Groupble.center_url, groupvalues);
				try {
					groupnamecursor = getContentResolver().query(DBConstant.Groupble.center_url, null, "groupname=?", new String[] { group_name_temp }, null);
					if (groupnamecursor != null && groupnamecursor.getCount() > 0 && groupnamecursor.moveToNext()) {
						groupid = "" + groupnamecursor.getString(groupnamecursor.getColumnIndex(DBConstant.Groupble._id));
					}
				} finally {
					if (groupnamecursor != null) {
						groupnamecursor.close();
					}
				}
			}
			if (!TextUtils.isEmpty(groupid)) {
				ContentValues groupvaluesworking = new ContentValues();
				groupvaluesworking.put("working", 0);
				// Every other group is set working=0, so the new vehicle is the only one marked
				// working.
				mContext.getContentResolver().update(DBConstant.Groupble.center_url, groupvaluesworking, DBConstant.Groupble._id + "!= ?", new String[] { groupid });
			}
			// The devices are saved, the groupid preference written and the pairing state cleared
			// only when both addresses are known; otherwise Submit_Data later reads whatever
			// groupid was stored before.
			if (!TextUtils.isEmpty(Constant.vehicle_one_address) && !TextUtils.isEmpty(Constant.vehicle_tow_address)) {
				ContentValues content = new ContentValues();
				content.put("groupid", groupid);
				content.put("blename", "1");
				content.put("checked", "0");
				content.put("isauth", "1");
				Cursor ble_one_cursor = null;
				try {
					// A device row is updated when its address already exists; otherwise a new row
					// is inserted with the group values.
					ble_one_cursor = getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=?", new String[] { Constant.vehicle_one_address }, null);
					if (ble_one_cursor != null && ble_one_cursor.getCount() > 0) {
						getContentResolver().update(DBConstant.BLEClients.center_url, content, "address=?", new String[] { Constant.vehicle_one_address });
					} else {
						getContentResolver().insert(DBConstant.BLEClients.center_url, content);
					}
				} finally {
					if (ble_one_cursor != null) {
						ble_one_cursor.close();
					}
				}
				ContentValues content_tow = new ContentValues();
				content_tow.put("groupid", groupid);
				content_tow.put("blename", "2");
				content_tow.put("checked", "0");
				content_tow.put("isauth", "1");
				try {
					ble_one_cursor = getContentResolver().query(DBConstant.BLEClients.center_url, null, "address=?", new String[] { Constant.vehicle_tow_address }, null);
					if (ble_one_cursor != null && ble_one_cursor.getCount() > 0) {
						getContentResolver().update(DBConstant.BLEClients.center_url, content_tow, "address=?", new String[] { Constant.vehicle_tow_address });
					} else {
						getContentResolver().insert(DBConstant.BLEClients.center_url, content_tow);
					}
				} finally {
					if (ble_one_cursor != null) {
						ble_one_cursor.close();
					}
				}
				SharedPreferences sharedPreferences = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
				Editor editor = sharedPreferences.edit();
				editor.putString("operation", "");
				// Storing the new group's id here is what lets Submit_Data and InitData, called
				// next by Select_Led_Type, find the two devices just saved.
				editor.putString("groupid", groupid);
				editor.commit();
				if (password_one_edit != null) {
					password_one_edit.setText("");
				}
				if (password_tow_edit != null) {
					password_tow_edit.setText("");
				}
				if (groupname_edittxt != null) {
					groupname_edittxt.setText("");
				}
				Constant.vehicle_one_address = null;
				Constant.vehicle_tow_address = null;
				Constant.alertwindow = false;
				group_name_temp = null;
			}
		}

	}

	/**
	 * Uppercase only, so a digit's index equals its value; lowercase letters fail the checks in
	 * inputpwdshow.
	 */
	String hex_digits = "0123456789ABCDEF";// 定义16进制

	/**
	 * This returns the digit's position in hex_digits, so '7' gives 7 and 'A' gives 10. A character not
	 * in hex_digits gives -1 & 0xFF = 255, which casts to byte -1.
	 */
	public byte hexChar2Byte(char strIn) {
		return (byte) (hex_digits.indexOf(strIn) & 0xFF);
	}

	// 实现点击事件要执行的方法
	public void onClick(View v) {
		SharedPreferences sharedPreferences = getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
		final Editor editor = sharedPreferences.edit();
		// Both back controls share one branch, which mirrors onKeyDown; the add button opens the
		// name dialog that starts the whole add-vehicle flow.
		switch (v.getId()) {
			case R.id.back:// 后退按钮
			case R.id.back_layout:// 后退按钮
				if (!TextUtils.isEmpty(entry_mode)) {
					Intent intent = new Intent();
					intent.setClass(VehicleActivity.this, MainActivity.class);
					startActivity(intent);
				}
				AppManager.getAppManager().finishActivity(VehicleActivity.this);
				break;
			case R.id.add_device_btn:
				inputGroupShow();
				break;
			default:

				break;
		}
	}
}
