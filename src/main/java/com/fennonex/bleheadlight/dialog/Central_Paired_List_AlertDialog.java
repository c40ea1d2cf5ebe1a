/*
 * Shows a non-cancelable system alert dialog listing rows from the BLE client content provider,
 * filtered by authorisation state and a nonzero rssi. The constructor builds the list adapter over
 * a first query, then builder() must run to inflate the layout, create the Dialog and register a
 * content observer. Each provider change triggers a background re-query whose cursor is swapped
 * into the adapter on the main thread. show() re-queries according to the "operation" preference
 * and opens the dialog only if rows exist. The static Constant.alertwindow flag is set on show and
 * cleared by the cancel button, or five seconds after a title click.
 */
package com.fennonex.bleheadlight.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.adapter.Central_PairedAdapter;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.service.LocalService;
import com.fennonex.bleheadlight.utils.Constant;

/**
 * Acts as click listener only for the title view, which builder() attaches to this object.
 */
public class Central_Paired_List_AlertDialog implements View.OnClickListener {
    private Context context;
    private Dialog dialog;
    private LinearLayout lLayout_bg;
    private TextView txt_title;

    private ListView Central_Pairedlist;
    private Button btn_cancel;
    private Button btn_yes;
    private Display display;

    private Handler handler;

    //service
    private LocalService service=null;



    //与PAIRED相关集合
    private  Cursor cursor=null ;
    private Central_PairedAdapter central_paired_adapter=null ;
    /**
     * Registered in builder() and unregistered either when the dialog is dismissed or when show()
     * finds no rows.
     */
    private Alert_PairedList_ContentObserver paired_observer=null ;
    /**
     * The first query selects isauth 0 with a nonzero rssi whatever the operation preference says;
     * show() replaces this cursor before the dialog can appear.
     */
    public Central_Paired_List_AlertDialog(Context context,LocalService service) {

        handler=new Handler();

        SharedPreferences sp=context.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        sp.getString("operation","");

        this.context = context;
        this.service=service;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        cursor=context.getContentResolver().query(DBConstant.BLEClients.center_url,null,"isauth=? and rssi!=?",new String[]{"0","0"},null);
        central_paired_adapter=new Central_PairedAdapter(context,cursor);

    }

    /**
     * Must be called before setTitle, setCancelable or show, because txt_title and dialog are
     * first created here; it returns this so calls can be chained.
     */
    public Central_Paired_List_AlertDialog builder() {
        // 获取Dialog布局
        View view =  LayoutInflater.from(context).inflate(R.layout.view_alert_pairedlist_alertdialog, null);

        lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_title.setOnClickListener(this);

        Central_Pairedlist=(ListView)view.findViewById(R.id.central_pairedlistlist);
        Central_Pairedlist.setAdapter(central_paired_adapter);


        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_yes = (Button) view.findViewById(R.id.btn_yes);


        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setContentView(view);
        // A system alert window type lets the dialog appear over other windows without belonging
        // to an activity.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 调整dialog背景大小
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85), android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        //注册配对列表监听器
        paired_observer=new Alert_PairedList_ContentObserver();
        context.getContentResolver().registerContentObserver(DBConstant.BLEClients.center_url,true,paired_observer);
        // Every dismissal, whether from the cancel button or the title, removes the observer so
        // provider changes stop reloading the list.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                context.getContentResolver().unregisterContentObserver(paired_observer);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {//点击cancel消失
                    dialog.dismiss();
                    // Unlike a title click, the cancel button clears the flag at once.
                    Constant.alertwindow=false;
                }
            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return this;
    }

    public Central_Paired_List_AlertDialog setTitle(String title) {
        txt_title.setText(title);
        return this;
    }



    public Central_Paired_List_AlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }



    /**
     * Shows the dialog only when the query finds at least one row: operation "IsPair" selects rows
     * with isauth 0, any other value (including none) selects isauth 1, and both need a nonzero
     * rssi. The list is given the same rows.
     */
    public void show() {
        SharedPreferences sp=context.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
        String operaton=sp.getString("operation","");
        if(!TextUtils.isEmpty(operaton)&&operaton.equals("IsPair")){
            cursor = context.getContentResolver().query(DBConstant.BLEClients.center_url, null, "isauth=?  and rssi!=?", new String[]{"0", "0"},null);
        }else{
            cursor = context.getContentResolver().query(DBConstant.BLEClients.center_url, null, "isauth=? and rssi!=?", new String[]{"1","0"},null);
        }
        // The adapter gets the new cursor even when it has no rows.
        central_paired_adapter.changeCursor(cursor);

        if(cursor!=null&&cursor.getCount()>0){
            dialog.show();
            // Marks the alert window as shown; clicking the title clears this flag again after a
            // delay, the cancel button at once.
            Constant.alertwindow=true;
        }else{
            // With no dialog on screen, no dismissal will unregister the observer, so it is
            // removed here instead.
            context.getContentResolver().unregisterContentObserver(paired_observer);
        }
    }

    public Context getContext() {
        return context;
    }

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

    public TextView getTxt_title() {
        return txt_title;
    }

    public void setTxt_title(TextView txt_title) {
        this.txt_title = txt_title;
    }

    public Display getDisplay() {
        return display;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }




    //PAIRED_LIST相关集合

    private class Alert_PairedList_ContentObserver extends ContentObserver{

        public Alert_PairedList_ContentObserver(){
            // A Handler built without arguments uses the looper of the thread running builder(),
            // so onChange calls are delivered on that thread.
            super(new Handler());
            // The first reload starts here, when the observer is built during builder(); each
            // change of the rows reloads again.
            new Alert_PairedListAsy().execute();

        }

        @Override
        public void onChange(boolean selfChange) {
            // Every reported change starts a separate task, so quick successive changes can run
            // several queries.
            new Alert_PairedListAsy().execute();
        }
    }


    //PAIRED_LIST AsyncTask
    private class Alert_PairedListAsy extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread; the adapter gets the new cursor in onPostExecute on the
            // main thread. The rows are those show() selects.
            String operaton=context.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("operation","");
            cursor=context.getContentResolver().query(DBConstant.BLEClients.center_url,null,"isauth=?  and rssi!=?",new String[]{"IsPair".equals(operaton)?"0":"1","0"},null);
            return cursor;
        }
        @Override
        protected void onPostExecute(Object s) {
            super.onPostExecute(s);
            Cursor temp= (Cursor) s;
            // The last finished task's cursor is the one the adapter ends up showing.
            if(central_paired_adapter!=null){
                central_paired_adapter.changeCursor(temp);
            }

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txt_title:
                // Dismissing here also runs the dismiss listener, which unregisters the observer.
                dialog.dismiss();
                // Constant.alertwindow stays true for 5000 ms after the title click and only then
                // is reset.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Constant.alertwindow=false;
                        handler.removeCallbacks(this);
                    }
                },5000);//5秒后复位。

                break;

        }
    }
}
