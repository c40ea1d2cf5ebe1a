/*
 * Shows a dialog for editing the current group, whose id is read from the "groupid" key of the
 * "bleheadlight" preferences. The dialog has a name field and a wheel of ten light types.
 * builder() inflates the views, and show() wires the buttons and posts a message. That message
 * makes query_light_type preselect the stored type and name. Confirming runs Select_Led_Type,
 * which builds an encrypted frame and, through Submit_Data and submitCentralQueuecommand, queues
 * it once for each client of the group, then renames the group. Constant.alertwindow is true while
 * the dialog is shown and is cleared when either button closes it.
 */
package com.fennonex.bleheadlight.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.utils.Constant;
import com.fennonex.bleheadlight.utils.Utils;
import com.fennonex.spinnerwheel.WheelVerticalView;
import com.fennonex.spinnerwheel.adapters.ArrayWheelAdapter;

public class Edit_Vehicles_Paired_dialog {
    private Display display;
    private Context context;
    private Dialog dialog;
    private EditText name_edit;
    private WheelVerticalView light_spinner;
    private TextView btn_cancel, btn_ok;
    private LinearLayout lLayout_bg;
    /**
     * Created with the instance, so it binds to the looper of the constructing thread. That thread
     * must have a looper, normally the UI thread, because handleMessage touches views.
     */
    private Edit_Vehicles_Handler handler = new Edit_Vehicles_Handler();
    private EditText vehicle_name_one_edit;

    /**
     * The order is a contract: the OK handler uses the wheel index to pick from this array, and
     * query_light_type maps each stored led_type back to the same index, e.g. "H4" to 5.
     */
    String vehicles_type[] = {"9004", "9007", "9005", "9006",
            "H1", "H4", "H7", "H11",
            "H13", "H16"};

    /**
     * Keeps the default display only so builder() can size the dialog.
     */
    public Edit_Vehicles_Paired_dialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Must run before setCancelable or show, because it creates the dialog and every view they
     * use; returns this for chaining.
     */
    public Edit_Vehicles_Paired_dialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_edit_vehicles_dialog, null);

        lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        name_edit = (EditText) view.findViewById(R.id.name_edit);
        vehicle_name_one_edit = (EditText) view.findViewById(R.id.vehicle_name_one_edit);
        light_spinner = (WheelVerticalView) view.findViewById(R.id.light_spinner);
        ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<String>(context, vehicles_type);
        arrayWheelAdapter.setTextSize(18);
        light_spinner.setViewAdapter(arrayWheelAdapter);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setCanceledOnTouchOutside(true);// 设置边缘点击取消
        // Width is 85% of the display width truncated to int, e.g. 1080 px gives 918 px; height
        // follows the content.
        lLayout_bg
                .setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (display.getWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));// 设置LinearLayout的宽度

        return this;
    }

    /**
     * Delegates to the dialog built by builder(), so calling it first throws a
     * NullPointerException.
     */
    public Edit_Vehicles_Paired_dialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * Called from show(), so each show rebinds the listeners on the same buttons and posts another
     * lookup.
     */
    private void setLayout() {
        btn_ok.setBackgroundResource(R.drawable.alertdialog_left_selector);
        btn_cancel.setBackgroundResource(R.drawable.alertdialog_right_selector);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group id is read again at click time, so it follows whichever group is
                // current then; if it is empty, submitCentralQueuecommand returns without
                // queueing.
                SharedPreferences sharedPreferences = context.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String groupid = sharedPreferences.getString("groupid", "");
                String vehicle_name_one = vehicle_name_one_edit.getText().toString();
                // An empty name only shows a toast and returns, leaving the dialog open and
                // sending nothing.
                if (TextUtils.isEmpty(vehicle_name_one)) {
                    Toast.makeText(context, context.getResources().getString(R.string.text_vehicle_name_invalid), Toast.LENGTH_LONG).show();
                    return;
                }

                // The wheel index goes straight into vehicles_type, so the wheel adapter and the
                // array must keep the same length and order.
                int light_spinner_index = light_spinner.getCurrentItem();
                String light_type = vehicles_type[light_spinner_index];
                // The light command is queued before the name is saved, and both happen on every
                // confirm even when nothing changed.
                Select_Led_Type(light_type, groupid);

                ContentValues contentValues = new ContentValues();
                contentValues.put("groupname", vehicle_name_one);
                context.getContentResolver().update(DBConstant.Groupble.center_url,
                        contentValues,
                        DBConstant.Groupble._id + "=?", new String[]{groupid});
                dialog.dismiss();
                Constant.alertwindow =  false;
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Constant.alertwindow =  false;
            }
        });
        // Posting instead of calling directly defers the lookup until after show() has displayed
        // the dialog.
        handler.sendEmptyMessage(0);

    }

    /**
     * Listeners and the deferred lookup are set up before the dialog appears; only then is the
     * shared flag raised.
     */
    public void show() {
        setLayout();
        dialog.show();
        Constant.alertwindow =  true;
    }

    /**
     * Picks a fixed 16-byte frame for each type; the frames share all but two bytes, and the last
     * two come from positions 7 and 8 of a fresh random array, so repeated sends differ. Each
     * frame is encrypted with Utils.Encryption and handed to Submit_Data. An empty type returns
     * early, and a type outside the list sends nothing.
     */
    public void Select_Led_Type(String light_type, String submit_groupid) {
        byte[] randomsbyte = Utils.getRandomninebytes();
        if(TextUtils.isEmpty(light_type)){
            return;
        }

        if (light_type.equals("9004")) {
            byte[] change_type_9004 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x00, (byte) 0x3D, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            // Every branch passes the same arguments: sendcmd "0f", recvcmd "0f", source "15",
            // target "18" and type 1.
            Submit_Data(Utils.Encryption(change_type_9004), "0f", "0f", "15", "18", 1);

        } else if (light_type.equals("9007")) {
            byte[] change_type_9007 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x01, (byte) 0x3E, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_9007), "0f", "0f", "15", "18", 1);

        } else if (light_type.equals("9005")) {
            byte[] change_type_9005 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x02, (byte) 0x3F, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_9005), "0f", "0f", "15", "18", 1);

        } else if (light_type.equals("9006")) {
            byte[] change_type_9006 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x03, (byte) 0x40, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_9006), "0f", "0f", "15", "18", 1);

        } else if (light_type.equals("H1")) {
            byte[] change_type_h1 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x04, (byte) 0x41, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_h1), "0f", "0f", "15", "18", 1);


        } else if (light_type.equals("H4")) {
            byte[] change_type_h4 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x05, (byte) 0x42, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_h4), "0f", "0f", "15", "18", 1);

        } else if (light_type.equals("H7")) {
            byte[] change_type_h7 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x06, (byte) 0x43, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_h7), "0f", "0f", "15", "18", 1);

        } else if (light_type.equals("H11")) {
            byte[] change_type_h11 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x07, (byte) 0x44, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_h11), "0f", "0f", "15", "18", 1);

        } else if (light_type.equals("H13")) {
            byte[] change_type_h13 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x08, (byte) 0x45, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_h13), "0f", "0f", "15", "18", 1);

        } else if (light_type.equals("H16")) {
            byte[] change_type_h16 = new byte[]{
                    (byte) 0x0C, (byte) 0x15, (byte) 0x18, (byte) 0x0F,
                    (byte) 0x01, (byte) 0x09, (byte) 0x46, (byte) 0x0D,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, randomsbyte[7], randomsbyte[8]
            };
            Submit_Data(Utils.Encryption(change_type_h16), "0f", "0f", "15", "18", 1);
        }
    }

    /**
     * Looks up every client row whose groupid matches the stored group id and queues the same
     * payload for each row's address.
     */
    public void Submit_Data(byte[] submit_data, String sendcmd, String recvcmd, String sourceaddress, String targetaddress, int type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = sharedPreferences.getString("groupid", "");
        //查找下发的车队的车辆
        Cursor blecursor = null;
        try {
            blecursor = context.getContentResolver().query(DBConstant.BLEClients.center_url,
                    null,
                    "groupid=?",
                    new String[]{groupid},
                    null);
            // With zero rows the loop body never runs; otherwise moveToNext walks each row once
            // and the loop breaks after the last.
            if (blecursor != null) {
                while (blecursor.getCount() > 0) {
                    if (blecursor.moveToNext()) {
                        String address = blecursor.getString(blecursor.getColumnIndex("address"));
                        submitCentralQueuecommand(submit_data, sendcmd, recvcmd, sourceaddress, targetaddress, type, address);
                    } else {
                        break;
                    }
                }

            }
        } finally {
            // The cursor is closed in finally, so it is released even if queueing throws.
            if(blecursor != null){
                blecursor.close();
            }
        }
    }

    /**
     * 储存发送到central客户端的命令，insert or update中心客户端命令
     */
    public void submitCentralQueuecommand(byte[] submit_data, String sendcmd, String recvcmd, String sourceaddress, String targetaddress, int type, String address) {
        //短时间内多次下发光型命令
        //只存入最后一次数据
        SharedPreferences sharedPreferences = context.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        // An empty stored group id or an empty client address skips queueing entirely.
        String groupid = sharedPreferences.getString("groupid", "");
        if (TextUtils.isEmpty(groupid)) {
            return;
        }
        if (TextUtils.isEmpty(address)) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBConstant.CentralQueuecommand.sendcmd, sendcmd);
        contentValues.put(DBConstant.CentralQueuecommand.recvcmd, recvcmd);
        // The status is reset to 0 on every write, so an overwritten row gets the same status as a
        // new one.
        contentValues.put(DBConstant.CentralQueuecommand.isendstatus, 0);
        contentValues.put(DBConstant.CentralQueuecommand.type, type);
        contentValues.put(DBConstant.CentralQueuecommand.targetaddress, targetaddress);
        contentValues.put(DBConstant.CentralQueuecommand.sourceaddress, sourceaddress);
        contentValues.put(DBConstant.CentralQueuecommand.central_address, address);
        // A null payload leaves commandmsg out, so an update keeps the old bytes and an insert
        // leaves the column unset.
        if (submit_data != null) {
            contentValues.put(DBConstant.CentralQueuecommand.commandmsg, submit_data);
        }

        Cursor cursor = null;
        try {
            // Rows are keyed by sendcmd plus central address: one row for each command code per
            // client, so a repeated send overwrites the earlier one.
            cursor = context.getContentResolver().query(DBConstant.CentralQueuecommand.center_url,
                    null,
                    DBConstant.CentralQueuecommand.sendcmd + "=?" + " and " + DBConstant.CentralQueuecommand.central_address + "=?",
                    new String[]{sendcmd, address},
                    null);
            // Only a non-null, empty cursor leads to an insert; a null cursor takes the update
            // path.
            if (cursor != null && cursor.getCount() == 0) {
                context.getContentResolver().insert(DBConstant.CentralQueuecommand.center_url, contentValues);
            } else {
                context.getContentResolver().update(DBConstant.CentralQueuecommand.center_url,
                        contentValues,
                        DBConstant.CentralQueuecommand.sendcmd + "=?" + " and " + DBConstant.CentralQueuecommand.central_address + "=?",
                        new String[]{sendcmd, address});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Reacts only to what == 0, which setLayout posts; other codes are ignored.
     */
    private class Edit_Vehicles_Handler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    query_light_type();
                    break;
            }
        }
    }

    /**
     * Fills the dialog from the group row whose _id is the stored group id and whose isauth is
     * "1". If there is no stored id or no such row, the fields keep their defaults; only the first
     * matching row is read.
     */
    public void query_light_type() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = sharedPreferences.getString("groupid", "");
        if (TextUtils.isEmpty(groupid)) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DBConstant.Groupble.center_url,
                    null,
                    DBConstant.Groupble._id + "=?" + " and " + "isauth" + "=?",
                    new String[]{groupid, "1"},
                    null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                String led_type = cursor.getString(cursor.getColumnIndex("led_type"));
                String groupname = cursor.getString(cursor.getColumnIndex("groupname"));
                if (!TextUtils.isEmpty(led_type)) {
                    // Each known type selects its index in vehicles_type, e.g. "9005" selects 2;
                    // an unknown or empty type leaves the wheel where it is.
                    if (led_type.equals("9004")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(0);
                        }
                    } else if (led_type.equals("9007")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(1);
                        }
                    } else if (led_type.equals("9005")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(2);
                        }
                    } else if (led_type.equals("9006")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(3);
                        }
                    } else if (led_type.equals("H1")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(4);
                        }
                    } else if (led_type.equals("H4")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(5);
                        }
                    } else if (led_type.equals("H7")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(6);
                        }
                    } else if (led_type.equals("H11")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(7);
                        }
                    } else if (led_type.equals("H13")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(8);
                        }
                    } else if (led_type.equals("H16")) {
                        if (light_spinner != null) {
                            light_spinner.setCurrentItem(9);
                        }
                    }
                }
                // A blank stored name leaves the field's current text in place.
                if (!TextUtils.isEmpty(groupname)) {
                    vehicle_name_one_edit.setText(groupname);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Later preference reads and resolver calls use the new context, while the dialog and views
     * built by builder() keep the old one.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public LinearLayout getlLayout_bg() {
        return lLayout_bg;
    }

    public void setlLayout_bg(LinearLayout lLayout_bg) {
        this.lLayout_bg = lLayout_bg;
    }
}
