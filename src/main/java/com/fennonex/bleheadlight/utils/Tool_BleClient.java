/*
 * Drives one BLE link to the device at central_address: it opens the GATT connection, enables
 * indications on the RX characteristic, writes commands to the TX characteristic and parses each
 * reply in DealRecv_Data. Outgoing commands come from two content-provider tables. Before
 * authorization the oldest unsent Unpack_Data frame is sent; after an "f0" reply with status "00"
 * sets Send_Whether_auth to "yes", the oldest CentralQueuecommand row for the address is sent
 * instead. A 3 ms sender timer starts a command only while the in-flight fields (recvcmd_temp,
 * sendcmd_temp and the queue id and type) are empty, and a timeout timer resends or drops it; a
 * matching reply or removSendCenterCommandTask clears those fields so the next command can go. The
 * string flags are shared by the Timer threads, GATT callbacks and per-write threads, and
 * CloseBLE, the disconnect callback and Clear_memory each cancel all three timers and their tasks.
 */
package com.fennonex.bleheadlight.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fennonex.bleheadlight.bluetooth.BLEProfile;
import com.fennonex.bleheadlight.dbhelper.DBConstant.BLEClients;
import com.fennonex.bleheadlight.dbhelper.DBConstant.CentralQueuecommand;
import com.fennonex.bleheadlight.dbhelper.DBConstant.Groupble;
import com.fennonex.bleheadlight.dbhelper.DBConstant.Recv_Send_byte;
import com.fennonex.bleheadlight.dbhelper.DBConstant.Unpack_Data;
import com.fennonex.bleheadlight.dbhelper.DBConstant.Work_Time;
import com.fennonex.bleheadlight.tool.MobileInfoUtil;
import com.fennonex.bleheadlight.tool.UtilFile;

import java.util.Timer;
import java.util.TimerTask;

//发送和接收命令
public class Tool_BleClient {

	/**
	 * Context for the content resolver, SharedPreferences and local broadcasts; set in the
	 * constructor right after Clear_memory nulls it, and several methods use it without a null
	 * check.
	 */
	private Context mcontext;

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothDevice bluetoothDevice = null;
	/**
	 * The live GATT link. connect() refuses to start while it is non-null, and CloseBLE and the
	 * disconnect callback set it back to null.
	 */
	private BluetoothGatt bluetoothGatt = null;
	/**
	 * TX is written by WriteCommand and RX carries the indications read by DealRecv_Data; both are
	 * looked up in onServicesDiscovered and nulled on teardown.
	 */
	private BluetoothGattCharacteristic btCharacteristicTX = null;
	private BluetoothGattCharacteristic btCharacteristicRX = null;

	/**
	 * Set to "yes" only when enabling notification and writing the 2902 descriptor both report
	 * success; the sender task waits for it, and the connect watchdog restarts the link while it
	 * is still empty.
	 */
	public String final_descriptor_notify = null;

	private BluetoothGattService bluetoothGattService = null;
	// 在发送中的命令
	private String recvcmd_temp = null;
	/**
	 * Together with recvcmd_temp this holds the sent command code and the reply code awaited;
	 * while either is non-empty the sender task starts nothing new. For an Unpack frame both hold
	 * the row's recvcmd.
	 */
	private String sendcmd_temp = null;

	// 注册用to unpack
	private String unpack_password = null;

	/**
	 * Id and type of the CentralQueuecommand row in flight, as text; null while an Unpack_Data
	 * frame is in flight, so removSendCenterCommandTask deletes a queue row only after a queue
	 * send.
	 */
	private String recvcmd_Central_id = null;
	private String recvcmd_Central_type = null;

	/**
	 * Empty selects the Unpack_Data path in both timer tasks and "yes" selects the
	 * CentralQueuecommand path; the "" set after an error reply keeps the Unpack_Data path.
	 */
	public String Send_Whether_auth = null;// 已经发送授权且验证过后的中心
	/**
	 * "yes" while an Unpack_Data frame is in flight; onCharacteristicWrite clears the in-flight
	 * fields only when this is "yes" and unpack_password is set.
	 */
	private String Send_Unpack_Data = null;
	/**
	 * Set to "yes" once an "fc" version reply is parsed; cleared on every teardown.
	 */
	public String Check_Version = null;
	/**
	 * Set to "yes" once BluetoothGatt.connect returns true in connect(); cleared on every
	 * teardown.
	 */
	public String Connected = null;
	private String central_address = null;
	/**
	 * Number of timeouts for the command in flight, kept as decimal text and compared to "2" as a
	 * string; reset to null by removSendCenterCommandTask.
	 */
	private String sendcmd_byte_num = null;
	private Handler handler = null;

	/**
	 * Three timer and task pairs: the sender, the reply timeout for the command in flight, and the
	 * connection watchdog. Each init method cancels the old object before making a new one, since
	 * a cancelled Timer or TimerTask cannot be scheduled again.
	 */
	private Timer SendCenterCommandtimer = null;
	private Timer Send_CentralTimeOuttimer = null;
	private Timer time_out_Connect_timer = null;

	private TimerTask SendCenterCommandtask = null;
	private TimerTask Send_CentralTimeOutCommandtask = null;
	private TimerTask time_out_Connect_task = null;

	private BleDisconnect_Interface bledisconnect_interface = null;

	/**
	 * Clear_memory runs first because it nulls mcontext and the listener, so mcontext must be set
	 * again before startup, which reads the Bluetooth service and starts the sender timer. The
	 * sender stays idle until central_address and the GATT fields are set. connect() looks the
	 * device up by central_address and does not use the device passed here.
	 */
	public Tool_BleClient(Handler handler, Context mcontext,
			BluetoothDevice device, String central_address,
			BleDisconnect_Interface bledisconnect_interface) {
		Clear_memory();
		this.mcontext = mcontext;
		startup();
		this.handler = handler;
		this.central_address = central_address;
		this.bledisconnect_interface = bledisconnect_interface;
		bluetoothDevice = device;
	}

	/**
	 * Replaces the timeout Timer; both callers build the task first with
	 * initSend_CentralTimeOutCommandtask and then schedule the pair together.
	 */
	public void initSend_CentralTimeOuttimer() {
		if (Send_CentralTimeOuttimer != null) {
			Send_CentralTimeOuttimer.cancel();
			Send_CentralTimeOuttimer = null;
		}
		Send_CentralTimeOuttimer = new Timer();
	}

	/**
	 * Builds the reply timeout task. Each run counts one timeout in sendcmd_byte_num, then drops
	 * the command or resends it, and it keeps firing at its period until
	 * removSendCenterCommandTask cancels it.
	 */
	public void initSend_CentralTimeOutCommandtask() {
		if (Send_CentralTimeOutCommandtask != null) {
			Send_CentralTimeOutCommandtask.cancel();
			Send_CentralTimeOutCommandtask = null;
		}
		Send_CentralTimeOutCommandtask = new TimerTask() {
			@Override
			public void run() {
				// Does nothing once the command is done, because a matching reply or
				// onCharacteristicWrite clears recvcmd_temp or sendcmd_temp.
				if (!TextUtils.isEmpty(recvcmd_temp)
						&& !TextUtils.isEmpty(sendcmd_temp)
						&& !TextUtils.isEmpty(central_address)) {
					// Worked count: the first run sets "1", the next "2", the next "3". "1" and
					// "2" compare <= "2" and resend, while "3" reaches the else branch and drops
					// the command with isRepet true, so a command goes out at most three times.
					if (TextUtils.isEmpty(sendcmd_byte_num)) {
						sendcmd_byte_num = "1";

					} else {
						int num = Integer.parseInt(sendcmd_byte_num);
						num++;
						sendcmd_byte_num = "" + num;
					}

					// Replies awaited under these codes are not retried: the first timeout ends
					// them through removSendCenterCommandTask with isRepet true.
					if (recvcmd_temp.equals("01")
							|| recvcmd_temp.equals("NO")
							|| recvcmd_temp.equals("0c")
							|| recvcmd_temp.equals("10")
							|| recvcmd_temp.equals("0e")) {
						removSendCenterCommandTask(true);
					} else {
						if (!TextUtils.isEmpty(sendcmd_byte_num)
								&& sendcmd_byte_num.compareTo("2") <= 0) {

							// Resend before authorization: every Unpack_Data row for the address
							// is marked unsent again, then the oldest by send_date is reloaded and
							// written only if its current_frame is 1.
							if (recvcmd_temp.contains("f0")
									&& TextUtils.isEmpty(Send_Whether_auth)
									&& !TextUtils.isEmpty(central_address)
									&& mcontext != null) {

								ContentValues values = new ContentValues();
								values.put(Unpack_Data.has_sent, 0);
								mcontext.getContentResolver()
										.update(Unpack_Data.center_url,
												values,
												Unpack_Data.central_address
														+ "=?",
												new String[] { central_address });

								Cursor cursor = null;
								try {
									cursor = mcontext
											.getContentResolver()
											.query(Unpack_Data.center_url,
													null,
													Unpack_Data.central_address
															+ "=? and "
															+ Unpack_Data.has_sent
															+ "=?",
													new String[] {
															central_address,
															"0" },
													Unpack_Data.send_date
															+ " ASC ");

									if (cursor != null
											&& cursor.getCount() > 0) {
										if (cursor.moveToNext()) {

											int unpack_id = cursor
													.getInt(cursor
															.getColumnIndex(Unpack_Data._id));

											int current_frame = cursor
													.getInt(cursor
															.getColumnIndex(Unpack_Data.current_frame));
											String unpack_recvcmd = cursor
													.getString(cursor
															.getColumnIndex(Unpack_Data.recvcmd));

											unpack_password = cursor
													.getString(cursor
															.getColumnIndex(Unpack_Data.password));

											// Both codes take the row's recvcmd, and the queue id
											// and type are cleared so removSendCenterCommandTask
											// deletes no CentralQueuecommand row for this frame.
											sendcmd_temp = unpack_recvcmd;
											recvcmd_temp = unpack_recvcmd;
											recvcmd_Central_id = null;
											recvcmd_Central_type = null;
											Send_Unpack_Data = "yes";

											byte[] data = cursor.getBlob(cursor
													.getColumnIndex(Unpack_Data.commandmsg));
											// The stored blob is XORed with 0x30 byte by byte
											// before sending, the same transform DealRecv_Data
											// applies to received bytes; XOR with a constant is
											// its own inverse, so 0x3c becomes 0x0c and back
											// again.
											if (current_frame == 1) {
												for (int i = 0; i < data.length; i++) {
													data[i] = (byte) ((data[i]) ^ (0x30));
												}

												UtilFile.save("\n发送"
														+ Utils.bytesToHexString(data)
														+ "\n");

												reply_BLE_MCV(data);

												// Marks only this row as sent, so the next pick by
												// send_date moves to the following row.
												ContentValues value = new ContentValues();
												value.put(
														Unpack_Data.has_sent, 1);

												if (mcontext != null) {
													mcontext.getContentResolver()
															.update(Unpack_Data.center_url,
																	value,
																	Unpack_Data._id
																			+ "=?",
																	new String[] { ""
																			+ unpack_id });
												}

											}

										}
									}

								} finally {

									if (cursor != null) {
										cursor.close();
									}
								}
							} else if ((!TextUtils.isEmpty(Send_Whether_auth)
									&& Send_Whether_auth
											.equals("yes")
									&& !TextUtils.isEmpty(central_address) && mcontext != null)) {
								// Resend after authorization: the oldest CentralQueuecommand row
								// for the address whose sendcmd and recvcmd are not "53" is
								// reloaded into the in-flight fields and written again as stored,
								// without the XOR step.
								Cursor cursor = null;
								try {
									cursor = mcontext
											.getContentResolver()
											.query(CentralQueuecommand.center_url,
													null,
													CentralQueuecommand.recvcmd
															+ "!=? and "
															+ CentralQueuecommand.sendcmd
															+ "!=? and "
															+ CentralQueuecommand.central_address
															+ "=?",
													new String[] { "53", "53",
															central_address },
													CentralQueuecommand._id);
									if (cursor != null && cursor.getCount() > 0) {
										if (cursor.moveToNext()) {
											String recvcmd_ret = cursor
													.getString(cursor
															.getColumnIndex(CentralQueuecommand.recvcmd));
											// Clearing these keeps onCharacteristicWrite from
											// treating a queue command as an Unpack frame.
											Send_Unpack_Data = null;
											unpack_password = null;
											recvcmd_temp = recvcmd_ret;
											sendcmd_temp = cursor
													.getString(cursor
															.getColumnIndex(CentralQueuecommand.sendcmd));

											recvcmd_Central_id = ""
													+ cursor.getInt(cursor
															.getColumnIndex(CentralQueuecommand._id));
											recvcmd_Central_type = ""
													+ cursor.getInt(cursor
															.getColumnIndex(CentralQueuecommand.type));
											byte[] data = cursor
													.getBlob(cursor
															.getColumnIndex(CentralQueuecommand.commandmsg));

											reply_BLE_MCV(data);
										}

									}

								} finally {
									if (cursor != null) {
										cursor.close();
									}
								}

							}
						} else if (!TextUtils.isEmpty(sendcmd_byte_num)
								&& sendcmd_byte_num.compareTo("2") >= 0) {
							removSendCenterCommandTask(true);

						}
					}

				}

			}
		};
	}

	/**
	 * Ends the command in flight. With isRepet true and an "f0" send it also settles the link: if
	 * no BLEClients row for the address has isauth 1, the pair keys may be saved, all Unpack rows
	 * go back to unsent and the link closes with DisConnect. Otherwise the "f0" Unpack rows are
	 * deleted and the link closes with Authentication_DisConnect. Being synchronized, the reply
	 * path and the timeout thread cannot clear fields and timers interleaved.
	 */
	public synchronized void removSendCenterCommandTask(boolean isRepet) {
		// Runs before the fields are reset, since recvcmd_Central_id is nulled at the end.
		if (!TextUtils.isEmpty(recvcmd_Central_id)) {
			mcontext.getContentResolver().delete(
					CentralQueuecommand.center_url,
					CentralQueuecommand._id + "=?",
					new String[] { recvcmd_Central_id });

		}

		if (!TextUtils.isEmpty(sendcmd_temp) && sendcmd_temp.equals("f0")
				&& !TextUtils.isEmpty(central_address) && isRepet) {

			SharedPreferences sp = mcontext.getSharedPreferences(
					"bleheadlight", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			Cursor cursor = null;
			try {
				cursor = mcontext.getContentResolver().query(BLEClients.center_url, null,
						"address=? and isauth=?", new String[] { central_address, "1" }, null);

				// A count of 0 means the address has no authorized record; a null cursor falls to
				// the else branch.
				if (cursor != null && cursor.getCount() == 0) {
					// Saves the address under one or both pair keys when it equals the matching
					// Constant address, ignoring case; DealRecv_Data clears those keys again when
					// an "f0" reply arrives from the same address.
					if (!TextUtils.isEmpty(Constant.vehicle_one_address)
							&& Constant.vehicle_one_address
									.equalsIgnoreCase(central_address)) {
						editor.putString("appoint_one_central_pair_address", central_address);
						editor.commit();

					}

					if (!TextUtils.isEmpty(Constant.vehicle_tow_address)
							&& Constant.vehicle_tow_address
									.equalsIgnoreCase(central_address)) {

						editor.putString("appoint_tow_central_pair_address", central_address);
						editor.commit();

					}

					// All Unpack rows for the address go back to unsent, so the next connection
					// sends them again starting from the oldest.
					ContentValues values = new ContentValues();
					values.put(Unpack_Data.has_sent, 0);
					mcontext.getContentResolver().update(
							Unpack_Data.center_url,
							values,
							Unpack_Data.central_address + "=?",
							new String[] { central_address });

					if (bledisconnect_interface != null) {
						CloseBLE();
						bledisconnect_interface.DisConnect(central_address);

					}
				} else {
					// Deletes the Unpack rows whose sendcmd is "f0" for this address, since
					// sendcmd_temp was just checked to be "f0".
					mcontext.getContentResolver().delete(
							Unpack_Data.center_url,
							Unpack_Data.sendcmd + "=? and "
									+ Unpack_Data.central_address + "=?",
							new String[] { sendcmd_temp, central_address });

					if (bledisconnect_interface != null) {
						CloseBLE();
						bledisconnect_interface
								.Authentication_DisConnect(central_address);

					}

				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Resetting every in-flight field reopens the sender task's gate. Cancelling the timeout
		// timer here also works when called from that timer's own task, because Timer.cancel lets
		// the running task finish and stops later runs.
		recvcmd_Central_id = null;
		sendcmd_temp = null;
		recvcmd_Central_type = null;
		Send_Unpack_Data = null;
		unpack_password = null;
		sendcmd_byte_num = null;
		recvcmd_temp = null;
		if (Send_CentralTimeOutCommandtask != null) {
			Send_CentralTimeOutCommandtask.cancel();
			Send_CentralTimeOutCommandtask = null;
		}

		if (Send_CentralTimeOuttimer != null) {
			Send_CentralTimeOuttimer.cancel();
			Send_CentralTimeOuttimer = null;
		}

	}

	/**
	 * Replaces the sender Timer; startup pairs it with initSendCenterCommandtask before
	 * scheduling.
	 */
	public void initSendCenterCommandtimer() {
		if (SendCenterCommandtimer != null) {
			SendCenterCommandtimer.cancel();
			SendCenterCommandtimer = null;
		}
		SendCenterCommandtimer = new Timer();
	}

	/**
	 * Builds the sender task. A run starts one command only when nothing is in flight, the address
	 * and both characteristics are set and notifications are on; every other run returns without
	 * doing anything.
	 */
	public void initSendCenterCommandtask() {
		if (SendCenterCommandtask != null) {
			SendCenterCommandtask.cancel();
			SendCenterCommandtask = null;
		}
		SendCenterCommandtask = new TimerTask() {
			@Override
			public void run() {

				if (TextUtils.isEmpty(recvcmd_temp)
						&& TextUtils.isEmpty(recvcmd_Central_id)
						&& TextUtils.isEmpty(sendcmd_temp)
						&& TextUtils.isEmpty(recvcmd_Central_type)
						&& !TextUtils.isEmpty(central_address)
						&& bluetoothGatt != null
						&& btCharacteristicTX != null
						&& btCharacteristicRX != null
						&& mcontext != null
						&& !TextUtils.isEmpty(final_descriptor_notify)
						&& final_descriptor_notify.equals("yes")) {
					// Before authorization the oldest unsent Unpack_Data row for the address, by
					// send_date, is loaded into the in-flight fields and its blob is XORed with
					// 0x30.
					if (TextUtils.isEmpty(Send_Whether_auth)
							&& !TextUtils.isEmpty(central_address)
							&& mcontext != null) {
						Cursor cursor = null;
						try {
							cursor = mcontext
									.getContentResolver()
									.query(Unpack_Data.center_url,
											null,
											Unpack_Data.central_address
													+ "=? and "
													+ Unpack_Data.has_sent
													+ "=?",
											new String[] { central_address, "0" },
											Unpack_Data.send_date + " ASC ");

							if (cursor != null && cursor.getCount() > 0) {
								if (cursor.moveToNext()) {

									int unpack_id = cursor.getInt(cursor
											.getColumnIndex(Unpack_Data._id));
									int current_frame = cursor
											.getInt(cursor
													.getColumnIndex(Unpack_Data.current_frame));

									String unpack_recvcmd = cursor
											.getString(cursor
													.getColumnIndex(Unpack_Data.recvcmd));

									unpack_password = cursor
											.getString(cursor
													.getColumnIndex(Unpack_Data.password));

									sendcmd_temp = unpack_recvcmd;
									recvcmd_temp = unpack_recvcmd;
									recvcmd_Central_id = null;
									recvcmd_Central_type = null;
									Send_Unpack_Data = "yes";

									byte[] data = cursor
											.getBlob(cursor
													.getColumnIndex(Unpack_Data.commandmsg));

									for (int i = 0; i < data.length; i++) {
										data[i] = (byte) ((data[i]) ^ (0x30));
									}
									UtilFile.save("\n发送"
											+ Utils.bytesToHexString(data)
											+ "\n");
									// Frame 1 is sent with a 2.5 s repeating timeout. Any other
									// frame is sent with no timeout, and onCharacteristicWrite
									// clears the in-flight fields after the write when the row has
									// a password, so a later run sends the next row.
									if (current_frame == 1) {

										reply_BLE_MCV(data);
										ContentValues value = new ContentValues();
										value.put(Unpack_Data.has_sent, 1);

										// Marked sent right after the write is started, so later
										// sender runs skip this row; the timeout path resets the
										// flag when it resends.
										mcontext.getContentResolver()
												.update(Unpack_Data.center_url,
														value, Unpack_Data._id
																+ "=?",
														new String[] { ""
																+ unpack_id });

										initSend_CentralTimeOutCommandtask();
										initSend_CentralTimeOuttimer();

										Send_CentralTimeOuttimer.schedule(
												Send_CentralTimeOutCommandtask,
												2500, 2500);

									} else {

										if (!TextUtils.isEmpty(unpack_recvcmd)) {

											if (current_frame != 1) {

												reply_BLE_MCV(data);
												ContentValues value = new ContentValues();
												value.put(
														Unpack_Data.has_sent, 1);

												mcontext.getContentResolver()
														.update(Unpack_Data.center_url,
																value,
																Unpack_Data._id
																		+ "=?",
																new String[] { ""
																		+ unpack_id });
											}
										}

									}

								}
							}

						} finally {

							if (cursor != null) {
								cursor.close();
							}
						}
					} else if ((!TextUtils.isEmpty(Send_Whether_auth)
							&& Send_Whether_auth.equals("yes")
							&& !TextUtils.isEmpty(central_address) && mcontext != null)) {
						// After authorization the oldest CentralQueuecommand row for the address
						// by _id is sent as stored, with no XOR. The row stays in the table until
						// a matching reply or removSendCenterCommandTask deletes it by
						// recvcmd_Central_id, and its timeout repeats every 5 s.
						Cursor cursor = null;
						try {
							cursor = mcontext.getContentResolver().query(
									CentralQueuecommand.center_url,
									null,
									CentralQueuecommand.central_address
											+ "=?",
									new String[] { central_address },
									CentralQueuecommand._id);
							if (cursor != null && cursor.getCount() > 0) {
								if (cursor.moveToNext()) {

									String recvcmd_ret = cursor
											.getString(cursor
													.getColumnIndex(CentralQueuecommand.recvcmd));
									Send_Unpack_Data = null;
									unpack_password = null;
									recvcmd_temp = recvcmd_ret;
									sendcmd_temp = cursor
											.getString(cursor
													.getColumnIndex(CentralQueuecommand.sendcmd));

									recvcmd_Central_id = ""
											+ cursor.getInt(cursor
													.getColumnIndex(CentralQueuecommand._id));
									recvcmd_Central_type = ""
											+ cursor.getInt(cursor
													.getColumnIndex(CentralQueuecommand.type));
									byte[] data = cursor
											.getBlob(cursor
													.getColumnIndex(CentralQueuecommand.commandmsg));
									reply_BLE_MCV(data);

									// The reply can come before the timeout is set: its
									// removSendCenterCommandTask waits, not clearing it half set.
									synchronized (Tool_BleClient.this) {
									initSend_CentralTimeOutCommandtask();
									initSend_CentralTimeOuttimer();

									Send_CentralTimeOuttimer
											.schedule(
													Send_CentralTimeOutCommandtask,
													5000, 5000);
									}

								}

							}

						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

					}
				}

			}
		};
	}

	/**
	 * Replaces the connect watchdog Timer; connect() schedules it together with
	 * init_time_out_Connect_task.
	 */
	public void init_time_out_Connect_timer() {
		if (time_out_Connect_timer != null) {
			time_out_Connect_timer.cancel();
			time_out_Connect_timer = null;
		}
		time_out_Connect_timer = new Timer();
	}

	/**
	 * Connection watchdog: 10 s after connect() and every 10 s after that, it restarts the link
	 * while notifications are still not enabled, and cancels itself once final_descriptor_notify
	 * is set.
	 */
	public void init_time_out_Connect_task() {
		if (time_out_Connect_task != null) {
			time_out_Connect_task.cancel();
			time_out_Connect_task = null;
		}
		time_out_Connect_task = new TimerTask() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(final_descriptor_notify)) {

					RestartBLE();
				} else {
					// 说明特征notify成功了
					if (time_out_Connect_task != null) {
						time_out_Connect_task.cancel();
						time_out_Connect_task = null;
					}

					if (time_out_Connect_timer != null) {
						time_out_Connect_timer.cancel();
						time_out_Connect_timer = null;
					}
				}

			}
		};
	}

	/**
	 * Closes the link and tells the listener; used by the failure paths in connect() and by the
	 * watchdog.
	 */
	public void RestartBLE() {

		CloseBLE();

		if (bledisconnect_interface != null) {
			bledisconnect_interface.DisConnect(central_address);
		}
	}

	/**
	 * Calls disconnect and then close, which releases the GATT client before the reference is
	 * dropped. It leaves recvcmd_temp and sendcmd_temp as they are, does not notify the listener,
	 * and nothing here restarts the sender timer it cancels.
	 */
	public void CloseBLE() {
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}

		btCharacteristicTX = null;
		btCharacteristicRX = null;
		bluetoothGatt = null;
		bluetoothDevice = null;
		Check_Version = null;
		Send_Whether_auth = null;
		final_descriptor_notify = null;
		Connected = null;
		bluetoothGattService = null;

		if (Send_CentralTimeOutCommandtask != null) {
			Send_CentralTimeOutCommandtask.cancel();
			Send_CentralTimeOutCommandtask = null;
		}

		if (Send_CentralTimeOuttimer != null) {
			Send_CentralTimeOuttimer.cancel();
			Send_CentralTimeOuttimer = null;
		}

		if (SendCenterCommandtask != null) {
			SendCenterCommandtask.cancel();
			SendCenterCommandtask = null;
		}

		if (SendCenterCommandtimer != null) {
			SendCenterCommandtimer.cancel();
			SendCenterCommandtimer = null;
		}

		if (time_out_Connect_task != null) {
			time_out_Connect_task.cancel();
			time_out_Connect_task = null;
		}

		if (time_out_Connect_timer != null) {
			time_out_Connect_timer.cancel();
			time_out_Connect_timer = null;
		}

	}

	/**
	 * True when either characteristic is set and also when the adapter was never obtained; false
	 * only when the adapter exists and both characteristics are null.
	 */
	public boolean getConnected() {
		if (btCharacteristicTX != null || btCharacteristicRX != null
				|| bluetoothAdapter == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handles one indication from RX. The raw bytes are logged, XORed with 0x30 and turned into
	 * hex text by Utils.bytesToHexString; all later parsing works on character offsets in that
	 * text, two characters per byte.
	 */
	public void DealRecv_Data() {
		SharedPreferences sp = mcontext.getSharedPreferences("bleheadlight",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The "Sub_contractor" preference holds partial fragments between calls, so reassembly
		// carries across indications.
		String groupid = sp.getString("groupid", "");
		String Sub_contractor = sp.getString("Sub_contractor", "");
		String appoint_one_central_pair_address = sp
				.getString("appoint_one_central_pair_address", "");
		String appoint_tow_central_pair_address = sp
				.getString("appoint_tow_central_pair_address", "");
		bluetoothDevice.getName();
		byte[] data = btCharacteristicRX.getValue();
		if (data == null) {
			return;
		}

		UtilFile.save("\n接收" + Utils.bytesToHexString(data) + "\n");

		// The bytes are decoded in place; this decoded array, not the hex text, is later stored in
		// Recv_Send_byte and passed to Set_Authentication_Error.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((data[i]) ^ (0x30));
		}

		String recvstr = Utils.bytesToHexString(data);
		if (TextUtils.isEmpty(recvstr)) {
			return;
		}

		// 分包
		if (recvstr.startsWith("0b")) {
			// Fragment layout in hex text: chars 2-4 are the fragment index, 4-6 the last index,
			// 6-8 the payload length in bytes, then the payload. Example "0b020203aabbcc": length
			// 3 needs 3*2+8 = 14 chars, "aabbcc" is appended, and since the index equals the last
			// index the whole buffer becomes recvstr and the stored buffer is removed.
			if (recvstr.length() < 8) {
				return;
			}
			String remainingbuffstr = recvstr.substring(2, 4);// content_remaining
			String total_remainingbuffstr = recvstr.substring(4, 6);// content_remaining
			String Remaining_bufflen_str = recvstr.substring(6, 8);
			int Remaining_bufflen = Integer.parseInt(Remaining_bufflen_str,
					16);
			if (Remaining_bufflen * 2 + 8 > recvstr.length()) {
				return;
			}

			Sub_contractor = Sub_contractor
					+ recvstr.substring(8, Remaining_bufflen * 2 + 8);

			if (remainingbuffstr.equals(total_remainingbuffstr)) {
				editor.remove("Sub_contractor");
				editor.commit();
				recvstr = Sub_contractor;
			} else {
				// Not the last fragment: recvstr still holds this fragment, and the parsing below
				// runs on it.
				editor.putString("Sub_contractor", Sub_contractor);
				editor.commit();
			}

		}

		// A frame is handled only when its hex text contains "0c" and "0d" with the first "0c"
		// before the first "0d"; anything else ends the call here.
		if (recvstr.contains("0c") && recvstr.contains("0d")) {
			if (recvstr.indexOf("0c") < recvstr.indexOf("0d")) {
				try {
					// Chars 8-10 give a length byte, and recvstr is cut from the first "0c" to the
					// absolute offset 2*value+24, so a value of 2 ends the cut at offset 28. A bad
					// offset or non-hex length throws, is printed, and leaves recvstr uncut.
					int value = Integer.parseInt(recvstr.substring(8, 10), 16);
					recvstr = recvstr.substring(
							recvstr.indexOf("0c"),
							2 * value + 20 + 4);
				} catch (Exception e) {
					e.printStackTrace();
				}

				String recvcmd = null;
				try {
					// The command code is chars 6-8; text shorter than 8 chars leaves recvcmd
					// null, and every handler below is then skipped.
					recvcmd = recvstr.substring(6, 8);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// 授权
				Cursor cursor = null;
				// Authorization reply. Pair keys saved for this address are cleared first, then
				// the status at chars 10-12 picks the outcome; a missing or other status changes
				// nothing else.
				if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("f0")) {// 审核

					if (!TextUtils.isEmpty(appoint_one_central_pair_address)
							&& appoint_one_central_pair_address
									.equals(central_address)) {
						editor.putString("appoint_one_central_pair_address", "");
						editor.commit();
					}
					if (!TextUtils.isEmpty(appoint_tow_central_pair_address)
							&& appoint_tow_central_pair_address
									.equals(central_address)) {
						editor.putString("appoint_tow_central_pair_address", "");
						editor.commit();
					}

					String str_validation = null;
					if (recvstr.length() >= 12) {
						str_validation = recvstr.substring(10, 12);
					}
					// Status "00": the address is marked connected and Send_Whether_auth becomes
					// "yes", which moves both timer tasks to CentralQueuecommand. Only the first
					// BLEClients row for the address is read: isauth 0 passes unpack_password to
					// Set_Authentication, otherwise its groupid is saved and Initialize sends and
					// queues the "fc" command.
					if (!TextUtils.isEmpty(str_validation)
							&& str_validation.equals("00")) {// 等于00才成功 其他情况皆为失败
						ContentValues values = new ContentValues();
						values.put("isconnected", 1);
						mcontext.getContentResolver().update(
								BLEClients.center_url, values,
								"address=?",
								new String[] { central_address });

						Send_Whether_auth = "yes";

						try {
							cursor = mcontext
									.getContentResolver()
									.query(BLEClients.center_url,
											null,
											"address=?",
											new String[] { central_address },
											null);

							if (cursor != null && cursor.getCount() > 0) {
								while (cursor.moveToNext()) {
									int isauth = cursor.getInt(cursor
											.getColumnIndex("isauth"));
									String password = null;
									if (isauth == 0) {

										if (bledisconnect_interface != null
												&& !TextUtils
														.isEmpty(unpack_password)
												&& !TextUtils
														.isEmpty(central_address)) {
											bledisconnect_interface
													.Set_Authentication(
															central_address,
															unpack_password);
										}

									} else {
										password = cursor
												.getString(cursor
														.getColumnIndex("password"));

										groupid = cursor
												.getString(cursor
														.getColumnIndex("groupid"));

										editor.putString("groupid", groupid);
										editor.commit();

										Initialize();
									}

									break;

								}
							}

						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

					} else if (!TextUtils.isEmpty(str_validation) && str_validation.equals("01")) {

						// Status "01": marked connected, but Send_Whether_auth stays empty so
						// sending goes on from Unpack_Data; the listener gets the decoded bytes
						// through Set_Authentication_Error when a password is known.
						ContentValues values = new ContentValues();
						values.put("isconnected", 1);
						mcontext.getContentResolver().update(
								BLEClients.center_url, values,
								"address=?",
								new String[] { central_address });

						Send_Whether_auth = "";

						if (bledisconnect_interface != null
								&& !TextUtils
										.isEmpty(unpack_password)
								&& !TextUtils
										.isEmpty(central_address)) {
							bledisconnect_interface
									.Set_Authentication_Error(central_address, unpack_password,
											data);
						}
					} else if (!TextUtils.isEmpty(str_validation)
							&& str_validation.equals("02")) {
						// Status "02": the address gets address_status 1, the link is closed and
						// Address_Error is raised.
						Send_Whether_auth = "";

						ContentValues values = new ContentValues();
						values.put("address_status", 1);
						mcontext.getContentResolver().update(
								BLEClients.center_url, values,
								"address=?",
								new String[] { central_address });
						CloseBLE();
						if (bledisconnect_interface != null) {
							bledisconnect_interface.Address_Error(central_address);
						}
					}
				}
				// 工作时间
				if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("10")
						&& recvstr.length() >= 18) {
					// The work time is the 32-bit value at chars 10-18, so "0000012c" gives 300;
					// parsing as a long lets values with the top bit set parse, and the cast to
					// int then wraps them negative.
					String worktime = recvstr.substring(10, 18);
					int time = (int) Long.parseLong(
							worktime.substring(0, worktime.length()), 16);

					ContentValues values = new ContentValues();

					// A Work_Time row is written only when the saved groupid is set and a
					// BLEClients row matches group and address; the broadcast below goes out in
					// every case.
					if (!TextUtils.isEmpty(groupid)
							&& !TextUtils.isEmpty(central_address)
							&& mcontext != null) {

						try {
							cursor = mcontext
									.getContentResolver()
									.query(BLEClients.center_url,
											null,
											"groupid=? and address=?",
											new String[] { groupid,
													central_address }, null);

							if (cursor != null && cursor.getCount() > 0) {
								while (cursor.moveToNext()) {

									String blename_db = cursor
											.getString(cursor
													.getColumnIndex("blename"));
									values.put(
											Work_Time.central_address,
											central_address);
									values.put("groupid", groupid);
									values.put("work_time", time);
									values.put("blename", blename_db);
									break;
								}
							}

						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

						if (values != null && values.size() > 0) {
							try {
								cursor = mcontext
										.getContentResolver()
										.query(Work_Time.center_url,
												null,
												"groupid=? and "
														+ Work_Time.central_address
														+ "=?",
												new String[] { groupid,
														central_address }, null);
								// Upsert keyed on groupid plus address, so each address in a group
								// keeps one work-time row.
								if (cursor != null && cursor.getCount() > 0) {
									mcontext.getContentResolver()
											.update(Work_Time.center_url,
													values,
													"groupid=? and "
															+ Work_Time.central_address
															+ "=?",
													new String[] {
															groupid,
															central_address });
								} else {
									mcontext.getContentResolver().insert(
											Work_Time.center_url, values);
								}
							} finally {
								if (cursor != null) {
									cursor.close();
								}

							}

						}
					}
					Intent intent = new Intent();
					intent.setAction("com.fennonex.bleheadlight.query.work_time");
					LocalBroadcastManager.getInstance(mcontext).sendBroadcast(
							intent);

				}
				// 灯类型
				if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("0f")
						&& recvstr.length() >= 12) {
					// Light id "ff" and any id not in the chain leave nothing written. A known id
					// stores the type name on the Groupble row whose _id is the saved groupid and
					// on the client row with led_type_auth 1, then broadcasts change.window.
					String light_id = recvstr.substring(10, 12);
					if (!light_id.equals("ff")) {
						String light_type = null;
						if (light_id.equals("00")) {
							light_type = "9004";
						} else if (light_id.equals("01")) {
							light_type = "9007";
						} else if (light_id.equals("02")) {
							light_type = "9005";
						} else if (light_id.equals("03")) {
							light_type = "9006";
						} else if (light_id.equals("04")) {
							light_type = "H1";
						} else if (light_id.equals("05")) {
							light_type = "H4";
						} else if (light_id.equals("06")) {
							light_type = "H7";
						} else if (light_id.equals("07")) {
							light_type = "H11";
						} else if (light_id.equals("08")) {
							light_type = "H13";
						} else if (light_id.equals("09")) {
							light_type = "H16";
						}

						if (!TextUtils.isEmpty(light_type)
								&& !TextUtils.isEmpty(groupid)
								&& mcontext != null) {
							ContentValues values = new ContentValues();
							values.put("led_type", light_type);
							mcontext.getContentResolver().update(
									Groupble.center_url, values,
									Groupble._id + "=?",
									new String[] { groupid });

							ContentValues values2 = new ContentValues();

							values2.put("led_type_auth", 1);
							values2.put("led_type", light_type);

							mcontext.getContentResolver().update(
									BLEClients.center_url,
									values2,
									"address=? and groupid=?",
									new String[] { central_address, groupid });

							Intent intent = new Intent();
							intent.setAction("com.fennonex.bleheadlight.change.window");
							LocalBroadcastManager.getInstance(mcontext)
									.sendBroadcast(intent);

						}
					}
				}

				// 熄灯

				if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("0c")
						&& recvstr.length() >= 12) {
					String status = recvstr.substring(8, 10);
					String light_id = recvstr.substring(10, 12);
				}
				// 获取软件版本

				if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("fc")
						&& recvstr.length() >= 14
						&& TextUtils.isDigitsOnly(recvstr.substring(10, 12))) {
					if (mcontext != null) {

						// Reached only for replies at least 14 chars long whose chars 10-12 are
						// all digits.
						Check_Version = "yes";

						String cmdlen = recvstr.substring(8, 10);
						String first_value = recvstr.substring(10, 12);
						String second_value = recvstr.substring(12, 14);
						// The first part is read as decimal, which drops leading zeros, and the
						// second is kept as text, so "01" and "05" give "1.05".
						first_value = "" + Integer.parseInt(first_value);
						String verison = first_value + "." + second_value;
						if (!TextUtils.isEmpty(central_address) && !TextUtils.isEmpty(groupid)) {
							ContentValues values = new ContentValues();
							values.put("version", verison);

							try {
								cursor = mcontext.getContentResolver().query(
										BLEClients.center_url,
										null,
										"address=? and groupid=?",
										new String[] { central_address, groupid }, null);

								// The version is written only onto an existing client row for this
								// address and group; no row is inserted.
								if (cursor != null && cursor.getCount() > 0) {
									mcontext.getContentResolver().update(
											BLEClients.center_url, values,
											"address=? and groupid=?",
											new String[] { central_address, groupid });
								}
							} finally {
								if (cursor != null) {
									cursor.close();
								}

							}

						}

						// The broadcast carrying the version text goes out only when the
						// listener's GetCheck_Version returns true.
						if (bledisconnect_interface.GetCheck_Version()) {

							Intent intent = new Intent();
							intent.putExtra("software_version", verison);

							intent.setAction("com.fennonex.bleheadlight.query_version.successful");
							LocalBroadcastManager.getInstance(mcontext)
									.sendBroadcast(intent);
						}

					}

				}

				// 开关频闪
				if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("0e")
						&& recvstr.length() >= 12) {
					// Flags "01" and "00" choose between the two flash-light broadcasts; any other
					// flag sends nothing.
					String len = recvstr.substring(8, 10);
					String flag = recvstr.substring(10, 12);
					if (!TextUtils.isEmpty(flag) && flag.equals("01")) {

						Intent intent = new Intent();
						intent.setAction("com.fennonex.bleheadlight.open.flash_lights_destroy");
						LocalBroadcastManager.getInstance(mcontext)
								.sendBroadcast(intent);

					} else if (!TextUtils.isEmpty(flag) && flag.equals("00")) {

						Intent intent = new Intent();
						intent.setAction("com.fennonex.bleheadlight.close.flash_lights");
						LocalBroadcastManager.getInstance(mcontext)
								.sendBroadcast(intent);

					}

				}

				// Each reply except "53" and "f0" is stored as its decoded bytes in
				// Recv_Send_byte, one row per code and group: updated when present, otherwise
				// inserted with sendcmd equal to recvcmd.
				if (!TextUtils.isEmpty(recvcmd) && !recvcmd.equals("53") && !recvcmd.equals("f0")) {
					if (mcontext != null) {

						try {

							cursor = mcontext
									.getContentResolver()
									.query(Recv_Send_byte.center_url,
											null,
											Recv_Send_byte.recvcmd
													+ "=? and "
													+ Recv_Send_byte.groupid
													+ "=?",
											new String[] { recvcmd, "" + groupid }, null);

							ContentValues values = new ContentValues();

							if (cursor != null && cursor.getCount() != 0) {
								values.put(Recv_Send_byte.commandmsg, data);
								mcontext.getContentResolver().update(
										Recv_Send_byte.center_url,
										values,
										Recv_Send_byte.recvcmd
												+ "=? and "
												+ Recv_Send_byte.groupid
												+ "=?",
										new String[] { recvcmd, "" + groupid });
							} else {
								values.put(Recv_Send_byte.recvcmd, recvcmd);
								values.put(Recv_Send_byte.groupid, groupid);
								values.put(Recv_Send_byte.sendcmd, recvcmd);
								values.put(Recv_Send_byte.groupid, groupid);

								values.put(Recv_Send_byte.commandmsg, data);
								mcontext.getContentResolver().insert(
										Recv_Send_byte.center_url, values);

							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}

						}

					}
				}

				Intent intent = new Intent();
				// A reply whose code equals recvcmd_temp completes the command in flight; replies
				// with other codes leave it to the timeout.
				if (!TextUtils.isEmpty(recvcmd_temp)
						&& !TextUtils.isEmpty(sendcmd_temp)
						&& recvcmd_temp.equals(recvcmd) && mcontext != null) {

					if (!recvcmd_temp.equals("53")
							&& !recvcmd_temp.equals("f0")) {

						// The queue row is deleted by id. For type "1" commands the receive
						// broadcast waits until no type-1 row for the address is left, while other
						// types broadcast at once.
						mcontext.getContentResolver()
								.delete(CentralQueuecommand.center_url,
										CentralQueuecommand._id + "=?",
										new String[] { recvcmd_Central_id });

						if (!TextUtils.isEmpty(recvcmd_Central_type)
								&& recvcmd_Central_type.equals("1")) {

							try {

								cursor = mcontext.getContentResolver().query(
										CentralQueuecommand.center_url,
										null,
										CentralQueuecommand.type + "=? and "
												+ CentralQueuecommand.central_address
												+ "=?",
										new String[] { recvcmd_Central_type,
												central_address }, null);
								if (cursor != null && cursor.getCount() == 0) {
									Intent intent1 = new Intent();
									intent1.setAction("com.fennonex.bleheadlight.central.receive");
									LocalBroadcastManager.getInstance(mcontext)
											.sendBroadcast(intent1);

								}
							} finally {
								if (cursor != null) {
									cursor.close();
								}

							}

						} else {

							if (intent != null) {
								intent.setAction("com.fennonex.bleheadlight.central.receive");
								LocalBroadcastManager.getInstance(mcontext)
										.sendBroadcast(intent);
							} else {
								Intent intent2 = new Intent();
								intent2.setAction("com.fennonex.bleheadlight.central.receive");
								LocalBroadcastManager.getInstance(mcontext)
										.sendBroadcast(intent2);
							}
						}

						// Both branches end the command with isRepet false, so an "f0" reply never
						// takes the disconnect path in removSendCenterCommandTask.
						removSendCenterCommandTask(false);
					} else {
						removSendCenterCommandTask(false);
					}

				}

			}
		}
	}

	/**
	 * Builds a 16-byte command whose last three bytes come from the random array (index 8 used
	 * twice) and encrypts it with Utils.Encryption. It writes the result at once and also queues
	 * it under code "fc", type 1, so the sender writes it again from CentralQueuecommand.
	 */
	public void Initialize() {
		SharedPreferences sp = mcontext.getSharedPreferences("bleheadlight",
				Context.MODE_PRIVATE);
		final String groupid = sp.getString("groupid", "");
		final String lamp_type = sp.getString("lamp_type", "");

		byte[] bytes = null;

		byte[] mbytes = Utils.getRandomninebytes();
		byte[] command = { 12, 21, 24, -4, 0, 41, 13, 0, 0,
				0, 0, 0, 0, mbytes[7], mbytes[8], mbytes[8] };

		bytes = Utils.Encryption(command);
		reply_BLE_MCV(bytes);
		submitCentralQueuecommand(bytes, "fc", "fc", "15", "18", 1);

	}

	/**
	 * Upserts one queue row keyed on sendcmd and this address, so submitting the same code again
	 * replaces the pending row instead of adding one. Nothing is queued while the saved groupid is
	 * empty, and isendstatus starts at 0.
	 */
	public void submitCentralQueuecommand(byte[] command, String sendcmd,
			String recvcmd, String sourceaddress, String targetaddress, int type) {
		SharedPreferences sp = mcontext.getSharedPreferences("bleheadlight",
				Context.MODE_PRIVATE);
		String groupid = sp.getString("groupid", "");
		if (!TextUtils.isEmpty(groupid) && mcontext != null) {
			ContentValues values = new ContentValues();
			values.put(CentralQueuecommand.sendcmd, sendcmd);
			values.put(CentralQueuecommand.recvcmd, recvcmd);
			values.put(CentralQueuecommand.isendstatus, 0);
			values.put(CentralQueuecommand.type, type);
			values.put(CentralQueuecommand.targetaddress, targetaddress);
			values.put(CentralQueuecommand.sourceaddress, sourceaddress);
			values.put(CentralQueuecommand.central_address, central_address);
			if (command != null) {
				values.put(CentralQueuecommand.commandmsg, command);
			}

			Cursor cursor = null;
			try {
				cursor = mcontext
						.getContentResolver()
						.query(CentralQueuecommand.center_url,
								null,
								CentralQueuecommand.sendcmd
										+ "=? and "
										+ CentralQueuecommand.central_address
										+ "=?",
								new String[] { sendcmd, central_address }, null);
				if (cursor != null && cursor.getCount() == 0) {
					mcontext.getContentResolver().insert(
							CentralQueuecommand.center_url, values);

				} else {
					mcontext.getContentResolver()
							.update(CentralQueuecommand.center_url,
									values,
									CentralQueuecommand.sendcmd
											+ "=? and "
											+ CentralQueuecommand.central_address
											+ "=?",
									new String[] { sendcmd, central_address });

				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}

		}
	}

	/**
	 * Each write runs on a new thread, so the Timer or GATT callback thread that calls it does not
	 * wait for the write.
	 */
	public void reply_BLE_MCV(final byte[] commands) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				WriteCommand(commands);
			}
		}).start();
	}

	/**
	 * Skips the write when the link or the TX characteristic is gone. The boolean from
	 * writeCharacteristic is not read, so a write's completion shows only through
	 * onCharacteristicWrite or a reply.
	 */
	public void WriteCommand(byte[] commandbuff) {
		if (btCharacteristicTX == null || bluetoothGatt == null) {
			return;
		}

		btCharacteristicTX.setValue(commandbuff);
		bluetoothGatt.writeCharacteristic(btCharacteristicTX);
	}

	/**
	 * Opens the link to central_address with autoConnect false. Returns false when a link already
	 * exists, when BluetoothGatt.connect fails (after RestartBLE), or when the local Bluetooth
	 * address read by reflection is empty, in which case the link stays open without the watchdog.
	 * An exception restarts the link and returns whatever con held.
	 */
	public boolean connect() {
		// S:正在连接，取消连接
		if (bluetoothGatt != null) {
			return false;
		}

		BluetoothManager bluetoothManager = (BluetoothManager) mcontext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		boolean con = false;
		try {
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			BluetoothDevice device = adapter
					.getRemoteDevice(central_address);
			bluetoothGatt = device.connectGatt(mcontext, false,
					bluetoothGattCallback);

			if (bluetoothGatt != null) {

				String address = MobileInfoUtil.getBtAddressViaReflection();

				con = bluetoothGatt.connect();

				if (!con) {
					RestartBLE();
					return false;
				}

				Connected = "yes";

				if (TextUtils.isEmpty(address) || !con) {
					return false;
				}

				init_time_out_Connect_task();
				init_time_out_Connect_timer();
				time_out_Connect_timer
						.schedule(time_out_Connect_task, 10000, 10000);

			}
		} catch (Exception e) {
			RestartBLE();
		}

		return con;
	}

	private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

		private String hexString = "0123456789abcdef";

		@SuppressLint("NewApi")
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			super.onConnectionStateChange(gatt, status, newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The auth and in-flight fields are cleared only when discovery starts, so a new
				// connection begins unauthorized with nothing in flight.
				if (bluetoothGatt.discoverServices()) {
					Send_Whether_auth = null;
					recvcmd_temp = null;
					sendcmd_temp = null;
					recvcmd_Central_id = null;
					recvcmd_Central_type = null;

				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				// On disconnect a new thread does the same teardown as RestartBLE: disconnect and
				// close, clear the fields, cancel all timers and call DisConnect.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (bluetoothGatt != null) {
							bluetoothGatt.disconnect();
						}

						if (bluetoothGatt != null) {
							bluetoothGatt.close();
						}
						btCharacteristicTX = null;
						btCharacteristicRX = null;
						bluetoothGatt = null;
						bluetoothDevice = null;
						Check_Version = null;
						Send_Whether_auth = null;
						Connected = null;
						final_descriptor_notify = null;
						bluetoothGattService = null;

						if (Send_CentralTimeOutCommandtask != null) {
							Send_CentralTimeOutCommandtask.cancel();
							Send_CentralTimeOutCommandtask = null;
						}

						if (Send_CentralTimeOuttimer != null) {
							Send_CentralTimeOuttimer.cancel();
							Send_CentralTimeOuttimer = null;
						}

						if (SendCenterCommandtask != null) {
							SendCenterCommandtask.cancel();
							SendCenterCommandtask = null;
						}

						if (SendCenterCommandtimer != null) {
							SendCenterCommandtimer.cancel();
							SendCenterCommandtimer = null;
						}

						if (time_out_Connect_task != null) {
							time_out_Connect_task.cancel();
							time_out_Connect_task = null;
						}

						if (time_out_Connect_timer != null) {
							time_out_Connect_timer.cancel();
							time_out_Connect_timer = null;
						}

						if (bledisconnect_interface != null) {
							bledisconnect_interface.DisConnect(central_address);
						}
					}
				}).start();

			}

		};

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				bluetoothGattService = bluetoothGatt
						.getService(BLEProfile.SERVICE_UUID);
				if (bluetoothGattService == null) {
					return;
				}

				bluetoothGattService.getCharacteristics();

				btCharacteristicRX = bluetoothGattService
						.getCharacteristic(BLEProfile.RX_UUID);
				btCharacteristicTX = bluetoothGattService
						.getCharacteristic(BLEProfile.TX_UUID);

				// The 300 ms sleeps space out the notification and descriptor calls.
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
				}

				boolean notificationEnabled = bluetoothGatt.setCharacteristicNotification(
						btCharacteristicRX, true);

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}

				// 0x2902 is the standard Client Characteristic Configuration descriptor; writing
				// ENABLE_INDICATION_VALUE asks the device to send RX changes as indications.
				BluetoothGattDescriptor descriptor = btCharacteristicRX
						.getDescriptor(UUIDHelper.uuidFromString("2902"));

				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

				boolean descriptorWritten = bluetoothGatt
						.writeDescriptor(descriptor);

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}

				// Both calls only report that the request was started; success here opens the
				// sender task's gate and stops the watchdog.
				if (notificationEnabled && descriptorWritten) {
					final_descriptor_notify = "yes";

					ContentValues values = new ContentValues();
					values.put("isconnected", 1);
					mcontext.getContentResolver().update(BLEClients.center_url,
							values, "address=?",
							new String[] { central_address });
				}

			}
		};

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			super.onCharacteristicWrite(gatt, characteristic, status);
			// After an Unpack frame that has a password is written, the in-flight fields are
			// cleared 800 ms later, so the sender moves on without a reply and the timeout task
			// then finds them empty.
			if (!TextUtils.isEmpty(Send_Unpack_Data)
					&& Send_Unpack_Data.equals("yes")
					&& !TextUtils.isEmpty(unpack_password)
					&& !TextUtils.isEmpty(recvcmd_temp)
					&& !TextUtils.isEmpty(sendcmd_temp)) {

				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
				}

				recvcmd_temp = null;
				sendcmd_temp = null;
				recvcmd_Central_id = null;
				recvcmd_Central_type = null;
			}
		};

		@Override
		public void onCharacteristicChanged(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// Every indication goes to DealRecv_Data, which reads the value back from
			// btCharacteristicRX rather than from the characteristic argument.
			DealRecv_Data();

		}

	};

	/**
	 * Binder whose getService returns this client, for code that binds to it.
	 */
	public final HandleDataBinder mHandleDataBinder = new HandleDataBinder();

	public class HandleDataBinder extends Binder {
		public Tool_BleClient getService() {
			return Tool_BleClient.this;
		}
	}

	// 清空所有与该实例相关的数据
	public void Clear_memory() {

		// Nulls the context, address, listener, all flags and all three timers and their tasks,
		// but does not disconnect or close bluetoothGatt.
		mcontext = null;
		Send_Whether_auth = null;
		Send_Unpack_Data = null;
		bluetoothGattService = null;
		Connected = null;
		final_descriptor_notify = null;
		Check_Version = null;
		recvcmd_temp = null;
		recvcmd_Central_id = null;
		sendcmd_temp = null;
		recvcmd_Central_type = null;
		bluetoothDevice = null;
		bluetoothManager = null;
		bluetoothAdapter = null;
		central_address = null;
		handler = null;
		if (Send_CentralTimeOutCommandtask != null) {
			Send_CentralTimeOutCommandtask.cancel();
			Send_CentralTimeOutCommandtask = null;
		}

		if (Send_CentralTimeOuttimer != null) {
			Send_CentralTimeOuttimer.cancel();
			Send_CentralTimeOuttimer = null;
		}

		if (SendCenterCommandtask != null) {
			SendCenterCommandtask.cancel();
			SendCenterCommandtask = null;
		}

		if (SendCenterCommandtimer != null) {
			SendCenterCommandtimer.cancel();
			SendCenterCommandtimer = null;
		}

		if (time_out_Connect_task != null) {
			time_out_Connect_task.cancel();
			time_out_Connect_task = null;
		}

		if (time_out_Connect_timer != null) {
			time_out_Connect_timer.cancel();
			time_out_Connect_timer = null;
		}

		if (bledisconnect_interface != null) {
			bledisconnect_interface = null;
		}

	}

	/**
	 * Callbacks to the owner: DisConnect after RestartBLE, the disconnect callback or a failed
	 * "f0" retry closes the link; Authentication_DisConnect and Address_Error for authorization
	 * outcomes; Set_Authentication and Set_Authentication_Error with the password of the frame in
	 * flight; GetCheck_Version gates the version broadcast.
	 */
	public interface BleDisconnect_Interface {
		public void DisConnect(String address);

		public void Address_Error(String address);

		public boolean Get_All_Authentication();

		public void Set_Authentication(String address, String password);

		public void Set_Authentication_Error(String address, String password,
				byte[] data);

		public boolean GetCheck_Version();

		public void Authentication_DisConnect(String address);
	}

	/**
	 * Starts the sender: first run after 1 s, then every 3 ms, until CloseBLE, the disconnect
	 * callback or Clear_memory cancels it.
	 */
	public void startup() {

		startup_bluetooth();
		initSendCenterCommandtimer();
		initSendCenterCommandtask();
		SendCenterCommandtimer.schedule(SendCenterCommandtask, 1000, 3);

	}

	/**
	 * The adapter stays null when the Bluetooth service is unavailable, which makes getConnected
	 * report true.
	 */
	public void startup_bluetooth() {
		bluetoothManager = (BluetoothManager) mcontext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

	}

}
