/*
 * Shows a headlight level screen that turns button presses into encrypted commands queued for each
 * central of the saved group, and redraws itself from stored reply rows. Presses go through
 * HomeHandler messages, and so do the broadcasts that change the Bluetooth icon or the window. A
 * level or lamp-type change upserts a CentralQueuecommand row per central, shows a loading dialog
 * and arms a 5 s timeout. A central.receive broadcast or the timeout reloads the Recv_Send_byte
 * rows, which flow through message 0 into UpdateUi and SetGrad to set scale_nums and the lit scale
 * button. The groupid and lamp_type in the bleheadlight preferences choose what is sent, and
 * startup must run before anything that reads mContext.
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
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.dialog.LoadingDialog;
import com.fennonex.bleheadlight.utils.Constant;
import com.fennonex.bleheadlight.utils.Utils;
import com.fennonex.progressdialog.Upload_CustomProgress;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All clicks, including those of the lamp-type buttons wired later in Query_lamp_Species_AsycTask,
 * arrive in the single onClick below.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView before startup runs, because startup looks up every widget field in it.
     */
    private View rootView = null;
    /**
     * The hosting Activity, set in startup; preferences, content resolver calls, dialogs and the
     * local broadcast manager all go through it, so it stays null until onCreateView has run.
     */
    private Context mContext = null;
    private LayoutInflater mInflater;
    private Button back;
    private Button reduce_btn;
    private Button Bluetooth_btn;
    private Button add_btn;
    private Button flash_light_btn;
    private RelativeLayout bodylayout;
    /**
     * Eleven level markers, from scale_negative_five_btn to scale_five_btn; SetGrad maps levels 1
     * to 11 onto them in that order, and they get no click listener.
     */
    private Button scale_negative_five_btn;
    private Button scale_negative_four_btn;
    private Button scale_negative_three_btn;
    private Button scale_negative_tow_btn;
    private Button scale_negative_one_btn;
    private Button scale_zero_btn;
    private Button scale_one_btn;
    private Button scale_tow_btn;
    private Button scale_three_btn;
    private Button scale_four_btn;
    private Button scale_five_btn;
    /**
     * Loading dialog of the command in flight; every send path replaces it, and it is dismissed by
     * a central.receive broadcast, by message 2 or when message 1 or 3 replaces it.
     */
    private LoadingDialog dialogprgress = null;
    /**
     * The message dialog last opened by show; the next show dismisses it before building a new
     * one.
     */
    private Dialog builderdialog = null;
    private HomeBroadCast broadcast;
    /**
     * Timer and task of the 5 s reply timeout. Both are recreated by start_time_out or message 3,
     * and they are cancelled and nulled by message 2 or a central.receive broadcast.
     */
    private Timer time_out_time = null;
    private TimerTask timer_out_task = null;
    /**
     * False while a sent command waits for a reply. The timer task posts message 2 only while it
     * is still false, and message 2 and central.receive set it back to true.
     */
    private boolean Receive = false;
    /**
     * Two hex characters taken from the last 0e reply row by UpdateUi, or empty after the message
     * 6 reset; flash_light() chooses the next command from it.
     */
    private String flash_light = "";
    private RelativeLayout back_layout;
    private RelativeLayout mean_layout;
    private Upload_CustomProgress circle_progress_bar3;

    /**
     * Current level: 1 to 11 as set by SetGrad from a reply, 0 after message 6 finds no reply
     * rows. Reduce and add change it by one and submit_scale_queue writes it into the command; for
     * example 6 means scale_zero_btn is lit.
     */
    private int scale_nums = 0;

    /**
     * Built with the no-argument Handler constructor, so its messages run on the Looper of the
     * thread that constructs the fragment; the timer thread and the receiver reach the views only
     * through it.
     */
    private HomeHandler handler;

    /**
     * Holds the executor made by the latest message 7; each one is shut down right after its task
     * is queued, before the next replaces it.
     */
    private ExecutorService exec;

    /**
     * The receiver and handler exist from construction, before onCreateView, so addBroadCast and
     * every post to handler find them set.
     */
    public HomeFragment(){
        broadcast = new HomeBroadCast();
        handler = new HomeHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =inflater.inflate(R.layout.fragment_home, container, false);

        // startup must come first: it sets mContext and the widget fields that setOnClickListener
        // and addBroadCast use.
        startup();
        setOnClickListener();
        addBroadCast();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView registers the same receiver again, so this call keeps one registration
        // per view lifetime and stops broadcasts from reaching views that are gone.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcast);
    }

    /**
     * Caches the Activity as mContext and binds each widget field from rootView; a layout id
     * missing from fragment_home leaves its field null and fails on first use.
     */
    public void startup(){
        this.mContext = getActivity();
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        circle_progress_bar3 = Upload_CustomProgress.Load(mContext, getResources().getString(R.string.pease_wait_minute), true, null);
        back =(Button)rootView.findViewById(R.id.back);
        reduce_btn =(Button)rootView.findViewById(R.id.reduce_btn);
        Bluetooth_btn =(Button)rootView.findViewById(R.id.Bluetooth_btn);
        add_btn =(Button)rootView.findViewById(R.id.add_btn);
        flash_light_btn =(Button)rootView.findViewById(R.id.flash_light_btn);
        bodylayout =(RelativeLayout)rootView.findViewById(R.id.bodylayout);
        scale_negative_five_btn =(Button)rootView.findViewById(R.id.scale_negative_five_btn);
        scale_negative_four_btn =(Button)rootView.findViewById(R.id.scale_negative_four_btn);
        scale_negative_three_btn =(Button)rootView.findViewById(R.id.scale_negative_three_btn);
        scale_negative_tow_btn =(Button)rootView.findViewById(R.id.scale_negative_tow_btn);
        scale_negative_one_btn =(Button)rootView.findViewById(R.id.scale_negative_one_btn);
        scale_zero_btn =(Button)rootView.findViewById(R.id.scale_zero_btn);
        scale_one_btn =(Button)rootView.findViewById(R.id.scale_one_btn);
        scale_tow_btn =(Button)rootView.findViewById(R.id.scale_tow_btn);
        scale_three_btn =(Button)rootView.findViewById(R.id.scale_three_btn);
        scale_four_btn =(Button)rootView.findViewById(R.id.scale_four_btn);
        scale_five_btn =(Button)rootView.findViewById(R.id.scale_five_btn);
        back_layout =(RelativeLayout)rootView.findViewById(R.id.back_layout);
        mean_layout =(RelativeLayout)rootView.findViewById(R.id.mean_layout);
    }

    /**
     * Only the back controls and the reduce, add and flash buttons are wired here. The lamp-type
     * buttons are wired when Query_lamp_Species_AsycTask inflates their layout.
     */
    public void setOnClickListener(){
        back_layout.setOnClickListener(this);
        back.setOnClickListener(this);
        reduce_btn.setOnClickListener(this);
        add_btn.setOnClickListener(this);
        flash_light_btn.setOnClickListener(this);
    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts from inside this app arrive. The
     * actions are handled in HomeBroadCast. onDestroyView unregisters it.
     */
    public void addBroadCast(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fennonex.bleheadlight.central.receive");
        filter.addAction("com.fennonex.bleheadlight.flash_lights_turn_on");
        filter.addAction("com.fennonex.bleheadlight.flash_lights_turn_off");
        filter.addAction("com.fennonex.bleheadlight.central.connected");
        filter.addAction("com.fennonex.bleheadlight.central.disconnected");
        filter.addAction("com.fennonex.bleheadlight.change.window");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcast, filter);
    }

    /**
     * Shows msg in a system alert window that closes itself after one second; any dialog still
     * open from an earlier call is dismissed first.
     */
    public void show(String msg) {
        if (builderdialog != null) {
            builderdialog.dismiss();
        }
        // On Android M and later a TYPE_SYSTEM_ALERT window needs the draw-over-apps permission;
        // without it the settings screen opens instead and msg is not shown at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mContext)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                return;
            }
        }

        View view = View.inflate(mContext, R.layout.dialog_main, null);
        TextView dialog_textView1 = (TextView) view.findViewById(R.id.dialog_message);
        dialog_textView1.setText(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builderdialog = builder.create();
        builderdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        builderdialog.show();
        // The dismiss runs on the handler's Looper 1000 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                builderdialog.dismiss();
            }
        }, 1000);
    }


    /**
     * Queues the read command of the saved lamp type, then the 0e command, to every central of the
     * group. With an empty groupid nothing is queued; with an empty or unknown lamp_type only the
     * 0e command goes out.
     */
    public void Initialize() {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = pref.getString("groupid", "");
        String lamp_type = pref.getString("lamp_type", "");

        // Only indexes 7 and 8 of the returned array are read, so it must hold at least nine
        // bytes.
        byte[] randomninebytes = Utils.getRandomninebytes();
        if (TextUtils.isEmpty(groupid)) {
            return;
        }
        if (!TextUtils.isEmpty(lamp_type)) {
            // For each type the fourth byte and the sendcmd string match: 0x0c with 0c, 0x1c with
            // 1c, 0x2c with 2c. Source 15 and target 18 are the text of the second and third
            // bytes. car_headlights reuses the low_beam bytes and codes, and the sixth bytes 57,
            // 73 and 89 are the bases that submit_scale_queue adds scale_nums to.
            if (lamp_type.equals("diurnal_lamp")) {
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x0c, 0x00,
                        57, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "0c", "0c", "15", "18", 1);
            } else if (lamp_type.equals("low_beam")) {
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x1c, 0x00,
                        73, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "1c", "1c", "15", "18", 1);
            } else if (lamp_type.equals("hight_beam")) {
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x2c, 0x00,
                        89, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "2c", "2c", "15", "18", 1);
            } else if (lamp_type.equals("car_headlights")) {
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x1c, 0x00,
                        73, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "1c", "1c", "15", "18", 1);
            }

        }

        // Sent for any lamp type; its 0e reply is what UpdateUi keeps in flash_light.
        // submit_scale_queue ends with the same bytes and code, and because queue rows are keyed
        // by sendcmd and address, message 1 calling both leaves one 0e row per central.
        byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x0e, 0x01,
                0x02, 62, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                randomninebytes[7], randomninebytes[8]};
        byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
        Submit_Data(Encryption_commandmsg, "0e", "0e", "15", "18", 1);
    }

    /**
     * Fans one encrypted command out to every BLEClients row of the saved group, connected or not,
     * upserting one queue row per central address. A group with no rows queues nothing, and
     * recvcmd, source, target and type pass through unchanged.
     */
    public void Submit_Data(byte[] commandmsg, String sendcmd, String recvcmd, String sourceaddress, String targetaddress, int type) {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = pref.getString("groupid", "");

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(DBConstant.BLEClients.center_url, null, "groupid=?", new String[]{groupid}, null);
            // The count check lets an empty result skip the loop; otherwise moveToNext walks the
            // rows from the first.
            while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                String central_address = cursor.getString(cursor.getColumnIndex("address"));
                submitCentralQueuecommand(commandmsg, sendcmd, recvcmd, sourceaddress, targetaddress, type, central_address);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Cancelling the old Timer ends its thread and drops its scheduled tasks, so at most one
     * timeout is pending at a time.
     */
    public void init_time_out_time(){
        if(time_out_time!=null){
            time_out_time.cancel();
            time_out_time=null;
        }
        time_out_time=new Timer();
    }

    /**
     * Starts the 5 s send timeout of one command.
     */
    private void start_time_out(){
        // Receive is cleared before scheduling, so a true left by an earlier reply cannot block
        // this timeout. The task is rebuilt before the timer because a TimerTask that was already
        // scheduled or cancelled cannot be scheduled again.
        Receive = false;
        init_time_out_timertask();
        init_time_out_time();
        // First run after 5000 ms, then every 5000 ms until message 2 or a central.receive
        // broadcast cancels the timer.
        time_out_time.schedule(timer_out_task, 5000, 5000);
    }

    /**
     * The task runs on the Timer's own thread, so it only posts message 2 and leaves all view work
     * to the handler.
     */
    public void init_time_out_timertask(){
        if(timer_out_task!=null){
            timer_out_task.cancel();
            timer_out_task=null;
        }
        timer_out_task=new TimerTask() {
            @Override
            public void run() {
                if(!Receive){
                    handler.sendEmptyMessage(2);
                }

            }
        };

    }

    @Override
    public void onResume() {
        // The stored replies are posted as message 0 before message 7, so the level is redrawn
        // from the database before the lamp-type buttons are rebuilt and Initialize queues fresh
        // reads.
        super.onResume();
        Query_Scale_Data();
        handler.sendEmptyMessage(7);
    }

    /**
     * Applies one stored reply: a 0c, 1c or 2c reply sets the level only when it matches the saved
     * lamp type, and a 0e reply records the flash state. Any other code changes nothing.
     */
    public void UpdateUi(String recvcmd, byte[] commandbyte) {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = pref.getString("groupid", "");
        String lamp_type = pref.getString("lamp_type", "");

        // Two hex characters per byte, so substring(10, 18).substring(0, 2) below takes characters
        // 10 and 11, which is the sixth byte.
        String commandmsg = Utils.bytesToHexString(commandbyte);

        // && binds tighter than ||, so this tests recvcmd against each of the three codes, each
        // with its own empty check.
        if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("0c") || !TextUtils.isEmpty(recvcmd) && recvcmd.equals("1c") || !TextUtils.isEmpty(recvcmd) && recvcmd.equals("2c")) {
            if (!TextUtils.isEmpty(lamp_type)) {
                if (lamp_type.equals("diurnal_lamp")) {
                    if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("0c")) {
                        String commandbyte_type = commandmsg.substring(2, 4);
                        String workmodel = commandmsg.substring(4, 6);
                        String return_status = commandmsg.substring(8, 10);
                        String return_status00 = commandmsg.substring(10, 18).substring(0, 2);
                        // Example: a sixth byte of 0x06 gives "06", parsed as 6, and SetGrad(6)
                        // lights scale_zero_btn and sets scale_nums to 6. A value outside 1 to 11
                        // leaves the screen and scale_nums as they were.
                        SetGrad(Integer.parseInt(return_status00, 16));

                    }

                } else if (lamp_type.equals("low_beam")) {
                    if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("1c")) {
                        String commandbyte_type = commandmsg.substring(2, 4);
                        String workmodel = commandmsg.substring(4, 6);
                        String return_status = commandmsg.substring(8, 10);
                        String return_status00 = commandmsg.substring(10, 18).substring(0, 2);
                        SetGrad(Integer.parseInt(return_status00, 16));

                    }

                } else if (lamp_type.equals("hight_beam")) {

                    if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("2c")) {
                        String commandbyte_type = commandmsg.substring(2, 4);
                        String workmodel = commandmsg.substring(4, 6);
                        String return_status = commandmsg.substring(8, 10);
                        String return_status00 = commandmsg.substring(10, 18).substring(0, 2);
                        SetGrad(Integer.parseInt(return_status00, 16));

                    }
                } else if (lamp_type.equals("car_headlights")) {
                    // car_headlights answers to 1c, the same code as low_beam, matching the bytes
                    // Initialize sends for it.
                    if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("1c")) {
                        String commandbyte_type = commandmsg.substring(2, 4);
                        String workmodel = commandmsg.substring(4, 6);
                        String return_status = commandmsg.substring(8, 10);
                        String return_status00 = commandmsg.substring(10, 18).substring(0, 2);
                        SetGrad(Integer.parseInt(return_status00, 16));


                    }
                }
            }

        } else if (!TextUtils.isEmpty(recvcmd) && recvcmd.equals("0e")) {
            // Same byte position as the level, kept as text; flash_light() compares it with 00,
            // 01, 02 and 03.
            flash_light = commandmsg.substring(10, 18).substring(0, 2);
        }

    }

    /**
     * Each level from 1 to 11 sets its own body background, gives its scale button the selected
     * drawable, resets the other ten and stores the level in scale_nums. Level 1 uses
     * lamp_negative_one_sel, level 11 lamp_middle_green_sel and the rest lamp_middle_sel; any
     * other value matches no case and changes nothing.
     */
    public void SetGrad(int grad) {
        switch (grad) {
            case 1:
                bodylayout.setBackgroundResource(R.drawable.scale_negative_five);

                scale_negative_five_btn.setBackgroundResource(R.drawable.lamp_negative_one_sel);

                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);

                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);

                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);

                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);

                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);

                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);

                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);

                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);

                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);

                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 1;
                break;
            case 2:
                bodylayout.setBackgroundResource(R.drawable.scale_negative_four);
                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);

                scale_negative_four_btn.setBackgroundResource(R.drawable.lamp_middle_sel);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 2;
                break;
            case 3:
                bodylayout.setBackgroundResource(R.drawable.scale_negative_three);
                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);

                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);

                scale_negative_three_btn.setBackgroundResource(R.drawable.lamp_middle_sel);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 3;
                break;
            case 4:
                bodylayout.setBackgroundResource(R.drawable.scale_negative_tow);

                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);

                scale_negative_tow_btn.setBackgroundResource(R.drawable.lamp_middle_sel);

                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 4;
                break;
            case 5:
                bodylayout.setBackgroundResource(R.drawable.scale_negative_one);

                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);

                scale_negative_one_btn.setBackgroundResource(R.drawable.lamp_middle_sel);

                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 5;
                break;
            case 6:
                bodylayout.setBackgroundResource(R.drawable.scale_zero);
                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);

                scale_zero_btn.setBackgroundResource(R.drawable.lamp_middle_sel);

                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 6;
                break;
            case 7:
                bodylayout.setBackgroundResource(R.drawable.scale_one);
                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.lamp_middle_sel);

                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 7;
                break;
            case 8:
                bodylayout.setBackgroundResource(R.drawable.scale_tow);
                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.lamp_middle_sel);

                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 8;
                break;
            case 9:
                bodylayout.setBackgroundResource(R.drawable.scale_three);
                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);

                scale_three_btn.setBackgroundResource(R.drawable.lamp_middle_sel);

                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 9;
                break;
            case 10:
                bodylayout.setBackgroundResource(R.drawable.scale_four);
                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);

                scale_four_btn.setBackgroundResource(R.drawable.lamp_middle_sel);

                scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                scale_nums = 10;
                break;
            case 11:
                bodylayout.setBackgroundResource(R.drawable.scale_five);
                scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);

                scale_five_btn.setBackgroundResource(R.drawable.lamp_middle_green_sel);

                scale_nums = 11;
                break;

        }
    }

    /**
     * Replays every stored reply row of the group through the handler instead of calling UpdateUi
     * directly, so the view work runs on the handler's thread after the current callback. No rows
     * posts message 6 to reset the screen, and an empty groupid does nothing.
     */
    public void Query_Scale_Data() {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String groupid = pref.getString("groupid", "");

        if (!TextUtils.isEmpty(groupid)) {
            Cursor cursor = mContext.getContentResolver().query(DBConstant.Recv_Send_byte.center_url, null,
                    DBConstant.Recv_Send_byte.groupid + "=? ", new String[]{groupid}, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                        String recvcmd = cursor.getString(cursor.getColumnIndex(DBConstant.Recv_Send_byte.recvcmd));
                        byte[] commandmsg = cursor.getBlob(cursor.getColumnIndex(DBConstant.Recv_Send_byte.commandmsg));


                        Message message = new Message();
                        message.what = 0;
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("commandbyte", commandmsg);
                        // The key is spelled recvmd, and message 0 reads the same spelling; both
                        // must change together.
                        bundle.putString("recvmd", recvcmd);
                        message.setData(bundle);
                        handler.sendMessage(message);

                    }
                }else{
                    // No stored reply at all: message 6 clears the level and the flash state.
                    handler.sendEmptyMessage(6);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }



    /**
     * Queues a write of scale_nums for the saved lamp type, then the same 0e command Initialize
     * sends. Example: low_beam at level 7 gives 0x1b, 0x01, 7 and 73 + 7 = 80 at indexes 3 to 6.
     * Message 1 only follows add or reduce, which keep scale_nums between 1 and 11, so the largest
     * sum, 89 + 11 = 100, fits in a byte.
     */
    public void submit_scale_queue() {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = pref.getString("groupid", "");
        String lamp_type = pref.getString("lamp_type", "");

        byte[] randomninebytes = Utils.getRandomninebytes();

        if (!TextUtils.isEmpty(groupid) && !TextUtils.isEmpty(lamp_type)) {

            if (lamp_type.equals("diurnal_lamp")) {
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x0b, 0x01,
                        (byte) scale_nums, (byte) (57 + scale_nums), 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8]};

                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                // The write codes 0b, 1b and 2b differ from the read codes 0c, 1c and 2c, so a
                // write and the read that Initialize queues after it occupy separate queue rows.
                Submit_Data(Encryption_commandmsg, "0b", "0b", "15", "18", 1);
            } else if (lamp_type.equals("low_beam")) {
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x1b, 0x01,
                        (byte) scale_nums, (byte) (73 + scale_nums), 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "1b", "1b", "15", "18", 1);
            } else if (lamp_type.equals("hight_beam")) {
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x2b, 0x01,
                        (byte) scale_nums, (byte) (89 + scale_nums), 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "2b", "2b", "15", "18", 1);
            } else if (lamp_type.equals("car_headlights")) {
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x1b, 0x01,
                        (byte) scale_nums, (byte) (73 + scale_nums), 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "1b", "1b", "15", "18", 1);
            }
        }
        byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x0e, 0x01,
                0x02, 62, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                randomninebytes[7], randomninebytes[8]};
        byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
        // Reached even with an empty groupid, but submitCentralQueuecommand then returns without
        // queuing anything.
        Submit_Data(Encryption_commandmsg, "0e", "0e", "15", "18", 1);
    }

    /**
     * Chooses the 0e command from the last reported state: 00 and 03 send byte 0x01, 01 sends
     * 0x00, while 02, empty or any other text queue nothing, and the dialog from message 3 then
     * closes on the timeout. In these 0e commands the next byte is 60 plus that byte: 60, 61 and
     * 62.
     */
    public void flash_light() {
        if (!TextUtils.isEmpty(flash_light)) {
            if (flash_light.equals("00")) {
                byte[] randomninebytes = Utils.getRandomninebytes();
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x0e, 0x01,
                        0x01, 61, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "0e", "0e", "15", "18", 1);
            } else if (flash_light.equals("01")) {
                byte[] randomninebytes = Utils.getRandomninebytes();
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x0e, 0x01,
                        0x00, 60, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "0e", "0e", "15", "18", 1);
            } else if (flash_light.equals("02")) {


            } else if (flash_light.equals("03")) {
                byte[] randomninebytes = Utils.getRandomninebytes();
                byte[] commandmsg = new byte[]{0x0c, 0x15, 0x18, 0x0e, 0x01,
                        0x01, 61, 13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        randomninebytes[7], randomninebytes[8]};
                byte[] Encryption_commandmsg = Utils.Encryption(commandmsg);
                Submit_Data(Encryption_commandmsg, "0e", "0e", "15", "18", 1);
            }
        }

    }

    /**
     * True when at least one central of the saved group has isconnected 1. Otherwise, an empty
     * groupid included, it shows the no-vehicle message and returns false, so callers only need to
     * return.
     */
    public boolean CheckConnected() {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = pref.getString("groupid", "");
        if (!TextUtils.isEmpty(groupid)) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(DBConstant.BLEClients.center_url,
                        null, "groupid=? and isconnected=?",
                        new String[]{groupid, "1"}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                } else {
                    show(mContext.getResources().getString(R.string.text_no_vehicles_connected));
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            show(mContext.getResources().getString(R.string.text_no_vehicles_connected));

        }
        return false;
    }

    /**
     * Warns only when exactly one central of the group is connected, since the count must be above
     * 0 and below 2. It never stops the caller's command.
     */
    public void Check_some_Wrong_lamp() {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = pref.getString("groupid", "");
        if (!TextUtils.isEmpty(groupid)) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(DBConstant.BLEClients.center_url,
                        null, "groupid=? and isconnected=?",
                        new String[]{groupid, "1"}, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.getCount() < 2) {
                    show(mContext.getResources().getString(R.string.text_some_wrong_with_a_lamp_please_check_it));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Loads the group's Groupble row off the main thread, then on the main thread builds the
     * lamp-type buttons from led_type and queues fresh reads. Message 7 runs it on its own
     * single-thread executor.
     */
    private class Query_lamp_Species_AsycTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            String groupId = pref.getString("groupid", "");
            if (!TextUtils.isEmpty(groupId)) {
                Cursor cursor = mContext.getContentResolver().query(DBConstant.Groupble.center_url, null,
                        DBConstant.Groupble._id + "=?", new String[]{groupId}, null);
                return cursor;
            }
            return null;

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
            String lamp_type = pref.getString("lamp_type", "");
            SharedPreferences.Editor editor = pref.edit();

            Cursor cursor = null;
            try {
                // A null result clears the lamp-type buttons; a cursor with no rows leaves the
                // buttons and the preferences as they are.
                if (o != null) {
                    cursor = (Cursor) o;
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                        String led_type = cursor.getString(cursor.getColumnIndex("led_type"));
                        if (!TextUtils.isEmpty(led_type)) {
                            // These four led_type values get the three-button layout with diurnal,
                            // low beam and high beam; every other non-empty value gets the
                            // two-button layout with diurnal and car headlights.
                            if (led_type.equals("9004") || led_type.equals("9007")
                                    || led_type.equals("H4") || led_type.equals("H13")) {
                                // When mean_layout holds one child, its ping_mean_layout count
                                // tells which layout is shown. With three buttons already there
                                // children_nun is 3, nothing is removed and the new view is not
                                // added; with two, everything is removed and the three-button view
                                // is added. The lookup expects ping_mean_layout inside that single
                                // child.
                                int children_nun = mean_layout.getChildCount();
                                if (children_nun == 1) {
                                    children_nun = ((LinearLayout) mean_layout.findViewById(R.id.ping_mean_layout)).getChildCount();
                                    if (children_nun != 3 && mean_layout != null) {
                                        mean_layout.removeAllViews();
                                    }
                                }
                                View view3ping_view = LayoutInflater.from(mContext).inflate(R.layout.activity_three_ping_mean_layout, null);

                                Button diurnal_lamp_btn = (Button) view3ping_view.findViewById(R.id.diurnal_lamp_btn);
                                Button low_beam_btn = (Button) view3ping_view.findViewById(R.id.low_beam_btn);
                                Button hight_beam_btn = (Button) view3ping_view.findViewById(R.id.hight_beam_btn);
                                diurnal_lamp_btn.setOnClickListener(HomeFragment.this);
                                low_beam_btn.setOnClickListener(HomeFragment.this);
                                hight_beam_btn.setOnClickListener(HomeFragment.this);
                                // The inflated view gets listeners even when it is not added; the
                                // buttons already on screen keep the listeners they got when first
                                // added.
                                if (children_nun != 3) {
                                    mean_layout.addView(view3ping_view);
                                }
                                // An empty saved type becomes diurnal_lamp, which both layouts
                                // offer. A saved type this layout lacks, such as car_headlights
                                // here, is kept and leaves no button highlighted.
                                if (TextUtils.isEmpty(lamp_type)) {
                                    editor.putString("lamp_type", "diurnal_lamp");
                                    editor.commit();
                                    Check_Button(R.id.diurnal_lamp_btn);
                                } else if (lamp_type.equals("diurnal_lamp")) {
                                    Check_Button(R.id.diurnal_lamp_btn);
                                } else if (lamp_type.equals("low_beam")) {
                                    Check_Button(R.id.low_beam_btn);
                                } else if (lamp_type.equals("hight_beam")) {
                                    Check_Button(R.id.hight_beam_btn);
                                }
                                // CheckConnected shows the no-vehicle message when nothing is
                                // connected, so a refresh while disconnected also opens that
                                // dialog.
                                if (CheckConnected()) {
                                    Initialize();
                                }


                            } else {
                                int children_nun = mean_layout.getChildCount();
                                if (children_nun == 1) {
                                    children_nun = ((LinearLayout) mean_layout.findViewById(R.id.ping_mean_layout)).getChildCount();
                                    if (children_nun != 2 && mean_layout != null) {
                                        mean_layout.removeAllViews();
                                    }
                                }
                                View view2ping_view = LayoutInflater.from(mContext).inflate(R.layout.activity_tow_ping_mean_layout, null);
                                Button diurnal_lamp_btn = (Button) view2ping_view.findViewById(R.id.diurnal_lamp_btn);
                                Button car_headlights_btn = (Button) view2ping_view.findViewById(R.id.car_headlights_btn);

                                diurnal_lamp_btn.setOnClickListener(HomeFragment.this);
                                car_headlights_btn.setOnClickListener(HomeFragment.this);
                                // Same reuse rule as the three-button branch, with 2 as the child
                                // count of the two-button layout.
                                if (children_nun != 2) {
                                    mean_layout.addView(view2ping_view);
                                }
                                if (TextUtils.isEmpty(lamp_type)) {
                                    editor.putString("lamp_type", "diurnal_lamp");
                                    editor.commit();
                                    Check_Button(R.id.diurnal_lamp_btn);
                                } else if (lamp_type.equals("diurnal_lamp")) {
                                    Check_Button(R.id.diurnal_lamp_btn);
                                } else if (lamp_type.equals("car_headlights")) {
                                    Check_Button(R.id.car_headlights_btn);
                                }
                                if (CheckConnected()) {
                                    Initialize();
                                }


                            }
                        }

                    }
                } else {
                    if (mean_layout != null) {
                        mean_layout.removeAllViews();
                    }

                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Highlights buttonid and resets its siblings, picking the three- or two-button drawables by
     * the ping_mean_layout child count, then deletes every Recv_Send_byte row. Unless mean_layout
     * holds exactly one child it does nothing, the delete included.
     */
    public void Check_Button(int buttonid) {
        if (mean_layout.getChildCount() == 1) {

            int children_nun = mean_layout.getChildCount();
            if (children_nun == 1) {
                int child = ((LinearLayout) mean_layout.findViewById(R.id.ping_mean_layout)).getChildCount();
                if (child == 3) {
                    Button diurnal_lamp_btn = (Button) mean_layout.findViewById(R.id.diurnal_lamp_btn);
                    Button low_beam_btn = (Button) mean_layout.findViewById(R.id.low_beam_btn);
                    Button hight_beam_btn = (Button) mean_layout.findViewById(R.id.hight_beam_btn);
                    switch (buttonid) {
                        case R.id.diurnal_lamp_btn:
                            if (diurnal_lamp_btn != null) {
                                diurnal_lamp_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_diurnal_lamp_sel);
                            }
                            if (low_beam_btn != null) {
                                low_beam_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_low_beam);
                            }
                            if (hight_beam_btn != null) {
                                hight_beam_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_high_beam);
                            }
                            break;
                        case R.id.low_beam_btn:
                            if (diurnal_lamp_btn != null) {
                                diurnal_lamp_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_diurnal_lamp);
                            }
                            if (low_beam_btn != null) {
                                low_beam_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_low_beam_sel);
                            }
                            if (hight_beam_btn != null) {
                                hight_beam_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_high_beam);
                            }
                            break;
                        case R.id.hight_beam_btn:
                            if (diurnal_lamp_btn != null) {
                                diurnal_lamp_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_diurnal_lamp);
                            }
                            if (low_beam_btn != null) {
                                low_beam_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_low_beam);
                            }
                            if (hight_beam_btn != null) {
                                hight_beam_btn.setBackgroundResource(R.drawable.btn_selector_three_ping_high_beam_sel);
                            }
                            break;
                    }
                } else {
                    // Any count other than 3 is treated as the two-button layout; a buttonid from
                    // the other layout matches no case and changes no drawable.
                    Button diurnal_lamp_btn = (Button) mean_layout.findViewById(R.id.diurnal_lamp_btn);
                    Button car_headlights_btn = (Button) mean_layout.findViewById(R.id.car_headlights_btn);
                    switch (buttonid) {
                        case R.id.diurnal_lamp_btn:
                            if (diurnal_lamp_btn != null) {
                                diurnal_lamp_btn.setBackgroundResource(R.drawable.btn_selector_tow_ping_diurnal_lamp_sel);
                            }
                            if (car_headlights_btn != null) {
                                car_headlights_btn.setBackgroundResource(R.drawable.btn_selector_tow_ping_car_headlights_lamp);
                            }
                            break;
                        case R.id.car_headlights_btn:
                            if (diurnal_lamp_btn != null) {
                                diurnal_lamp_btn.setBackgroundResource(R.drawable.btn_selector_tow_ping_diurnal_lamp);
                            }
                            if (car_headlights_btn != null) {
                                car_headlights_btn.setBackgroundResource(R.drawable.btn_selector_tow_ping_car_headlights_lamp_sel);
                            }
                            break;
                    }
                }
            }
            // Dropping all stored replies discards the level and flash state of the previous lamp
            // type; a Query_Scale_Data that runs before new rows are stored finds none and posts
            // message 6, which resets the screen.
            mContext.getContentResolver().delete(DBConstant.Recv_Send_byte.center_url,null,null);
        }
    }

    /**
     * Every control except back requires CheckConnected first. The lamp buttons save the new type,
     * highlight it, show the loading dialog and queue the reads. That dialog is dismissed by a
     * central.receive broadcast or by the send timeout 5 s later.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back:
            case R.id.back_layout:
                intent.setAction("com.fennonex.bleheadlight.openmenu");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                break;
            case R.id.reduce_btn:
                if (!CheckConnected()) {
                    return;
                }
                Check_some_Wrong_lamp();
                // Levels 0, left by message 6, and 1 both show the minimum toast; from 7 the press
                // gives 6 and message 1 sends it.
                if (scale_nums > 1 && scale_nums <= 11) {
                    scale_nums--;
                    handler.sendEmptyMessage(1);
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.text_min_value), Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.add_btn:
                if (!CheckConnected()) {
                    return;
                }
                Check_some_Wrong_lamp();
                // From 0 the first press gives 1; at 11 the maximum toast shows and nothing is
                // sent.
                if (scale_nums < 11) {
                    scale_nums++;
                    handler.sendEmptyMessage(1);
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.text_max_value), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.flash_light_btn:
                if (!CheckConnected()) {
                    return;
                }
                Check_some_Wrong_lamp();
                // Message 3 arms the timeout and the dialog, then sends the command chosen from
                // flash_light.
                handler.sendEmptyMessage(3);
                break;
            case R.id.diurnal_lamp_btn:
                if (!CheckConnected()) {
                    return;
                }
                Check_some_Wrong_lamp();
                // commit writes lamp_type synchronously, so Initialize below already reads the new
                // type.
                editor.putString("lamp_type", "diurnal_lamp");
                editor.commit();
                Check_Button(R.id.diurnal_lamp_btn);

                dialogprgress = LoadingDialog.init();
                dialogprgress.setLayoutId(R.layout.loading_layout)
                        .setWidth(150)
                        .setHeight(150)
                        .setDimAmount(0.0f)
                        .show(getChildFragmentManager());
                start_time_out();
                Initialize();
                break;
            case R.id.low_beam_btn:
                if (!CheckConnected()) {
                    return;
                }
                Check_some_Wrong_lamp();
                editor.putString("lamp_type", "low_beam");
                editor.commit();
                Check_Button(R.id.low_beam_btn);

                dialogprgress = LoadingDialog.init();
                dialogprgress.setLayoutId(R.layout.loading_layout)
                        .setWidth(150)
                        .setHeight(150)
                        .setDimAmount(0.0f)
                        .show(getChildFragmentManager());
                start_time_out();
                Initialize();
                break;
            case R.id.hight_beam_btn:
                if (!CheckConnected()) {
                    return;
                }
                Check_some_Wrong_lamp();
                editor.putString("lamp_type", "hight_beam");
                editor.commit();
                Check_Button(R.id.hight_beam_btn);

                dialogprgress = LoadingDialog.init();
                dialogprgress.setLayoutId(R.layout.loading_layout)
                        .setWidth(150)
                        .setHeight(150)
                        .setDimAmount(0.0f)
                        .show(getChildFragmentManager());
                start_time_out();
                Initialize();
                break;
            case R.id.car_headlights_btn:
                if (!CheckConnected()) {
                    return;
                }
                Check_some_Wrong_lamp();
                editor.putString("lamp_type", "car_headlights");
                editor.commit();
                Check_Button(R.id.car_headlights_btn);

                dialogprgress = LoadingDialog.init();
                dialogprgress.setLayoutId(R.layout.loading_layout)
                        .setWidth(150)
                        .setHeight(150)
                        .setDimAmount(0.0f)
                        .show(getChildFragmentManager());
                start_time_out();
                Initialize();
                break;

        }
    }

    /**
     * Upserts one pending row keyed by sendcmd and central_address, with isendstatus reset to 0.
     * Example: two quick add presses both use 0b, so the second overwrites the first row and only
     * the latest level stays queued. An empty groupid or address queues nothing.
     */
    public void submitCentralQueuecommand(byte[] commandmsg, String sendcmd, String recvcmd, String sourceaddress, String targetaddress, int type, String central_address) {
        SharedPreferences pref = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String groupid = pref.getString("groupid", "");
        if (TextUtils.isEmpty(groupid)) {
            return;
        }
        if (TextUtils.isEmpty(central_address)) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put(DBConstant.CentralQueuecommand.sendcmd, sendcmd);
        cv.put(DBConstant.CentralQueuecommand.recvcmd, recvcmd);
        cv.put(DBConstant.CentralQueuecommand.isendstatus, 0);
        cv.put(DBConstant.CentralQueuecommand.type, type);
        cv.put(DBConstant.CentralQueuecommand.targetaddress, targetaddress);
        cv.put(DBConstant.CentralQueuecommand.sourceaddress, sourceaddress);
        cv.put(DBConstant.CentralQueuecommand.central_address, central_address);
        // A null commandmsg leaves the column out of the values instead of writing null.
        if (commandmsg != null) {
            cv.put(DBConstant.CentralQueuecommand.commandmsg, commandmsg);
        }

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(DBConstant.CentralQueuecommand.center_url, null, DBConstant.CentralQueuecommand.sendcmd + "=? and " + DBConstant.CentralQueuecommand.central_address + "=?", new String[]{sendcmd, central_address}, null);
            // A null cursor falls to the update branch, which only changes a row that already
            // matches.
            if (cursor != null && cursor.getCount() == 0) {
                mContext.getContentResolver().insert(DBConstant.CentralQueuecommand.center_url, cv);
            } else {
                mContext.getContentResolver().update(DBConstant.CentralQueuecommand.center_url, cv, DBConstant.CentralQueuecommand.sendcmd + "=? and " + DBConstant.CentralQueuecommand.central_address + "=?", new String[]{sendcmd, central_address});
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Runs on the main thread for each local broadcast that passes the filter built in
     * addBroadCast; connection and window changes are forwarded to handler messages.
     */
    private class HomeBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A reply arrived: the timeout is stopped and Receive set, then the stored replies are
            // reloaded so the level and flash state follow the new rows.
            if (action.equals("com.fennonex.bleheadlight.central.receive")) {
                if (dialogprgress != null) {
                    dialogprgress.dismiss();
                }
                if (timer_out_task != null) {
                    timer_out_task.cancel();
                    timer_out_task = null;
                }
                if (time_out_time != null) {
                    time_out_time.cancel();
                    time_out_time = null;
                }
                Receive = true;
                Query_Scale_Data();

            } else if (action.equals("com.fennonex.bleheadlight.flash_lights_turn_on")) {
                // Only the body image changes; scale_nums and the scale buttons keep their state.
                bodylayout.setBackgroundResource(R.drawable.car_off);


            } else if (action.equals("com.fennonex.bleheadlight.flash_lights_turn_off")) {
                // Redraws the level from the stored replies, then sets the static
                // Constant.flash_light to true.
                Query_Scale_Data();
                Constant.flash_light = true;



            } else if (action.equals("com.fennonex.bleheadlight.central.disconnected")) {
                handler.sendEmptyMessage(5);


            } else if (action.equals("com.fennonex.bleheadlight.central.connected")) {
                handler.sendEmptyMessage(4);

            }else if(action.equals("com.fennonex.bleheadlight.change.window")){
                handler.sendEmptyMessage(7);

            }

        }
    }

    /**
     * Message codes: 0 applies one stored reply, 1 sends a level change, 2 handles a timeout, 3
     * toggles the flash light, 4 and 5 set the connected and disconnected Bluetooth icons, 6
     * resets the screen and 7 rebuilds the lamp-type buttons.
     */
    private class HomeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Built for every message but handed to an executor only in case 7.
            LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
            switch (msg.what) {
                case 0:

                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        byte[] commandbyte = bundle.getByteArray("commandbyte");
                        String recvcmd = bundle.getString("recvmd");
                        UpdateUi(recvcmd, commandbyte);

                    }
                    break;
                case 1:

                    // The timeout is armed first, and the previous dialog is dismissed so only one
                    // loading dialog shows. submit_scale_queue queues the write, then Initialize
                    // queues the read for the same lamp type. scale_nums has already changed, but
                    // the scale drawables only follow a reply through message 0.
                    start_time_out();
                    if(dialogprgress!=null){
                        dialogprgress.dismiss();
                    }
                    dialogprgress = LoadingDialog.init();
                    dialogprgress.setLayoutId(R.layout.loading_layout)
                            .setWidth(150)
                            .setHeight(150)
                            .setDimAmount(0.0f)
                            .show(getChildFragmentManager());

                    submit_scale_queue();
                    Initialize();


                    break;
                case 2:
                    // Example: level 6 stored, add pressed to 7 and no reply within 5 s: the
                    // reload below reaches SetGrad(6), which sets scale_nums back to 6 and redraws
                    // level 6.
                    show("Send command timeout !");
                    if(timer_out_task!=null){
                        timer_out_task.cancel();
                        timer_out_task=null;
                    }
                    if(time_out_time!=null){
                        time_out_time.cancel();
                        time_out_time=null;
                    }
                    Receive=true;
                    if(dialogprgress!=null){
                        dialogprgress.dismiss();
                    }
                    Query_Scale_Data();
                    break;
                case 3:
                    if(dialogprgress!=null){
                        dialogprgress.dismiss();
                    }
                    // Same steps as start_time_out, except that Receive is cleared after
                    // scheduling; the first run is 5 s away, so the order makes no difference.
                    init_time_out_timertask();
                    init_time_out_time();
                    time_out_time.schedule(timer_out_task,5000,5000);
                    Receive=false;
                    dialogprgress = LoadingDialog.init();
                    dialogprgress.setLayoutId(R.layout.loading_layout)
                            .setWidth(150)
                            .setHeight(150)
                            .setDimAmount(0.0f)
                            .show(getChildFragmentManager());
                    flash_light();
                    break;
                case 4:
                    Bluetooth_btn.setBackgroundResource(R.drawable.b_image_bluetooth_logo);
                    break;
                case 5:
                    Bluetooth_btn.setBackgroundResource(R.drawable.b_image_bluetooth_logo_black);
                    break;
                case 6:
                    // Reset state with no level and no flash state: reduce shows the minimum
                    // toast, and the flash button queues nothing until a new 0e reply row is
                    // loaded.
                    bodylayout.setBackgroundResource(R.drawable.car_off);
                    scale_negative_five_btn.setBackgroundResource(R.drawable.scale_negative_five_bg);
                    scale_negative_four_btn.setBackgroundResource(R.drawable.scale_negative_four_bg);
                    scale_negative_three_btn.setBackgroundResource(R.drawable.scale_negative_three_bg);
                    scale_negative_tow_btn.setBackgroundResource(R.drawable.scale_negative_tow_bg);
                    scale_negative_one_btn.setBackgroundResource(R.drawable.scale_negative_one_bg);
                    scale_zero_btn.setBackgroundResource(R.drawable.scale_zero_bg);
                    scale_one_btn.setBackgroundResource(R.drawable.scale_one_bg);
                    scale_tow_btn.setBackgroundResource(R.drawable.scale_tow_bg);
                    scale_three_btn.setBackgroundResource(R.drawable.scale_three_bg);
                    scale_four_btn.setBackgroundResource(R.drawable.scale_four_bg);
                    scale_five_btn.setBackgroundResource(R.drawable.scale_five_bg);
                    scale_nums = 0;
                    flash_light = "";
                    break;
                case 7:
                    // A new single-thread executor with an unbounded queue is built for each
                    // message 7 and shut down once its task is queued, so its thread ends with the
                    // task. Tasks from separate messages are not ordered against each other.
                    exec = new ThreadPoolExecutor(1,
                            1, 0, TimeUnit.MILLISECONDS, queue);
                    new Query_lamp_Species_AsycTask().executeOnExecutor(exec);
                    exec.shutdown();
                    break;
            }
        }
    }

}
