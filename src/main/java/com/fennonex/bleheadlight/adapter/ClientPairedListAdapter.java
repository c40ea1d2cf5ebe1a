/*
 * Drives a two-level expandable list: each group row is a vehicle group from the group table, and
 * its children are the BLE clients whose groupid matches it. Tapping a group header makes that
 * group the working one. Its delete text removes the group with its clients and stored byte
 * records, and its edit text renames it or shows a paired-vehicle dialog. The working group id is
 * kept under the "groupid" key of the "bleheadlight" SharedPreferences and mirrored by the group
 * table's working column. After a change, the adapter restarts BLE through the local service and
 * sends the local broadcast com.fennonex.bleheadlight.update.group.
 */
package com.fennonex.bleheadlight.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.dialog.Edit_Vehicles_Paired_dialog;
import com.fennonex.bleheadlight.entity.BLE_Entity;
import com.fennonex.bleheadlight.service.LocalService;

import java.util.List;

public class ClientPairedListAdapter extends CursorTreeAdapter
{

    private LayoutInflater mGroupInflater;
    private LayoutInflater mChildInflater;
    private Context mContext = null;
    /**
     * May be null; each use checks for null first and skips the service call.
     */
    private LocalService localservice = null;
    private ExpandableListView expandlist = null;
    private Handler handler = null;
    private String led_type_temp = null;

    public ClientPairedListAdapter(ExpandableListView expandlist, LocalService localservice,
                                   Handler handler, Cursor cursor, Context context, boolean autoRequery)
    {
        // autoRequery is handed to CursorTreeAdapter, which uses it to decide whether the group
        // cursor is requeried when its data changes.
        super(cursor, context, autoRequery);
        this.localservice = localservice;
        this.expandlist = expandlist;
        this.handler = handler;
        this.mContext = context;

        this.mGroupInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mChildInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor)
    {
        // A group's children are the client rows whose groupid equals this group's _id, sorted by
        // name; the returned cursor becomes that group's child cursor in CursorTreeAdapter.
        int grouid = groupCursor.getInt(groupCursor.getColumnIndex(DBConstant.Groupble._id));

        return mContext.getContentResolver().query(
                DBConstant.BLEClients.center_url,
                null,
                "groupid=?",
                new String[]{"" + grouid},
                "blename ASC"
        );
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
    {
        // Inflated without a parent, as the child rows are.
        return mGroupInflater.inflate(R.layout.groupitem, null);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View view = null;
        try
        {
            // Collapsing and then expanding on every draw keeps each shown group open, so its
            // clients are always listed. Any exception is swallowed; if super itself threw, view
            // is still null when returned.
            view = super.getGroupView(groupPosition, isExpanded, convertView, parent);
            TextView groupname = (TextView) view.findViewById(R.id.groupname);
            expandlist.collapseGroup(groupPosition);
            expandlist.expandGroup(groupPosition);
        } catch (Exception e)
        {
        }
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
    {
        // led_type is handed to the header listeners, where an empty value stops the group from
        // becoming the working one.
        String groupname = cursor.getString(cursor.getColumnIndex("groupname"));
        String led_type = cursor.getString(cursor.getColumnIndex("led_type"));
        int working = cursor.getInt(cursor.getColumnIndex("working"));
        final int grouid = cursor.getInt(cursor.getColumnIndex(DBConstant.Groupble._id));

        TextView editTxt = (TextView) view.findViewById(R.id.vehicle_edit_txt);
        TextView delTxt = (TextView) view.findViewById(R.id.vehicle_del_txt);
        RelativeLayout title_layout = (RelativeLayout) view.findViewById(R.id.title_layout);
        TextView titleName = (TextView) view.findViewById(R.id.groupname);
        TextView describe_txt = (TextView) view.findViewById(R.id.groupname_describe_txt);

        titleName.setText(groupname);
        // working == 1 marks the group currently in use; only the background colour differs, and
        // the text is white in both cases.
        if (working == 1)
        {
            title_layout.setBackgroundColor(mContext.getResources().getColor(R.color.group_selection_color));
            titleName.setTextColor(mContext.getResources().getColor(R.color.white));

        } else
        {
            title_layout.setBackgroundColor(mContext.getResources().getColor(R.color.group_no_selection_color));
            titleName.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        // The layout, name and description share one behaviour, so a tap anywhere on the header
        // switches the working group; each gets its own listener instance holding this row's id
        // and type.
        title_layout.setOnClickListener(new OnClickGroupListener(grouid + "", led_type));
        titleName.setOnClickListener(new OnClickGroupListener(grouid + "", led_type));
        describe_txt.setOnClickListener(new OnClickGroupListener(grouid + "", led_type));

        delTxt.setOnClickListener(new Del_GroupClickListener(grouid + ""));
        editTxt.setOnClickListener(new Edit_GroupClickListener(grouid + ""));
    }

    /**
     * Confirms, then removes a group and everything tied to it, picking a new working group if the
     * removed one was working.
     */
    private class Del_GroupClickListener implements View.OnClickListener
    {
        private String current_groupid = null;

        public Del_GroupClickListener(String current_groupid)
        {
            this.current_groupid = current_groupid;
        }

        @Override
        public void onClick(View v)
        {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Read when the delete text is tapped, so the handler compares against the working id
            // as it was at that moment.
            final String work_groupid = sharedPreferences.getString("groupid", "");
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getResources().getString(R.string.text_delete_vehicle_title))
                    .setCancelable(false)
                    .setNegativeButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        // Deletion runs from the negative button, which carries the ok label; the
                        // neutral button only cancels.
                        public void onClick(DialogInterface dialog, int id)
                        {
                            if (!TextUtils.isEmpty(current_groupid))
                            {
                                // Removes byte records, then clients, then the group row, so once
                                // all three succeed no rows still point at the removed group id.
                                mContext.getContentResolver().delete(DBConstant.Recv_Send_byte.center_url,
                                        DBConstant.Recv_Send_byte.groupid + "=?", new String[]{current_groupid});
                                mContext.getContentResolver().delete(DBConstant.BLEClients.center_url,
                                        "groupid=?", new String[]{current_groupid});
                                mContext.getContentResolver().delete(DBConstant.Groupble.center_url,
                                        DBConstant.Groupble._id + "=?", new String[]{current_groupid});

                                // Prefs are reset only when the removed group was working; groupid
                                // is cleared first, so it stays empty if no authorized group
                                // remains.
                                if (!TextUtils.isEmpty(work_groupid) && work_groupid.equals(current_groupid))
                                {
                                    editor.putString("groupid", "");
                                    editor.putString("lamp_type", "");

                                    // The deleted group was the working one: make the first authorized group working
                                    Cursor cursor = null;
                                    try
                                    {
                                        cursor = mContext.getContentResolver().query(
                                                DBConstant.Groupble.center_url,
                                                null,
                                                "isauth=?",
                                                new String[]{"1"},
                                                null);
                                        // Takes the first authorized group in the provider's
                                        // default order. For example, if groups 4 and 7 come back
                                        // in that order, 4 is marked working and written to prefs.
                                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext())
                                        {
                                            String groupid = cursor.getString(cursor.getColumnIndex(DBConstant.Groupble._id)) + "";
                                            if (!TextUtils.isEmpty(groupid))
                                            {
                                                editor.putString("groupid", groupid);
                                                ContentValues contentValues = new ContentValues();
                                                contentValues.put("working", 1);
                                                mContext.getContentResolver().update(
                                                        DBConstant.Groupble.center_url, contentValues, DBConstant.Groupble._id + "=?",
                                                        new String[]{groupid});
                                            }
                                        }
                                    } finally
                                    {
                                        if (cursor != null)
                                            cursor.close();
                                    }
                                    // commit() writes synchronously before the BLE restart, so
                                    // prefs already hold the new working id, or an empty one, when
                                    // RestartBLE_All is called.
                                    editor.commit();
                                    if(localservice!=null)
                                    {
                                        localservice.RestartBLE_All();
                                    }
                                }

                                // Sent after every confirmed delete with a non-empty id, whether
                                // or not the working group changed.
                                Intent intent = new Intent();
                                intent.setAction("com.fennonex.bleheadlight.update.group");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                            dialog.cancel();
                        }
                    }).setNeutralButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            // This call overrides the setCancelable(false) above, so the built dialog can be
            // dismissed with back.
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    /**
     * Opens either the rename dialog or the paired-vehicles dialog for the group whose edit text
     * was tapped.
     */
    private class Edit_GroupClickListener implements View.OnClickListener
    {
        private String current_groupid = null;

        public Edit_GroupClickListener(String current_groupid)
        {
            this.current_groupid = current_groupid;
        }

        @Override
        public void onClick(View v)
        {
            String working_groupid = mContext.getSharedPreferences("bleheadlight", Context
                    .MODE_PRIVATE).getString("groupid", "");
            if (TextUtils.isEmpty(current_groupid))
            {
                return;
            }
            if(localservice==null)
            {
                return;
            }
            List<BLE_Entity> ble_entities = localservice.get_bleclient(current_groupid);
            // A working group with exactly two clients gets the paired-vehicles dialog instead.
            // For example, if group 3 is working and has two clients, the dialog shows; group 3
            // with one client, or a non-working group with two, goes on to rename.
            if (ble_entities != null && ble_entities.size() == 2 &&
                    !TextUtils.isEmpty(working_groupid) && current_groupid.equals(working_groupid))
            {
                new Edit_Vehicles_Paired_dialog(mContext).builder()
                        .show();
                return;
            }

            Cursor cursor = null;
            try
            {
                // The current name is read back from the group table so the rename field starts
                // filled in; if no row matches, no dialog opens.
                cursor = mContext.getContentResolver().query(DBConstant.Groupble.center_url, null,
                        DBConstant.Groupble._id + "=?", new String[]{current_groupid}, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext())
                {
                    String groupname = cursor.getString(cursor.getColumnIndex("groupname"));
                    ChangeGroupName(current_groupid, groupname);
                }
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Switches the working group to the tapped one, in prefs, in the table and in the BLE service.
     */
    private class OnClickGroupListener implements View.OnClickListener
    {
        private String current_groupid = null;
        private String led_type = null;

        public OnClickGroupListener(String current_groupid, String led_type)
        {
            this.current_groupid = current_groupid;
            this.led_type = led_type;
        }

        @Override
        public void onClick(View v)
        {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String work_groupid = sharedPreferences.getString("groupid", "");
            // Nothing is switched when no group is working yet, when this group has no led_type,
            // or when it is already working; only the refresh broadcast goes out.
            if (TextUtils.isEmpty(work_groupid) || TextUtils.isEmpty(led_type) || (current_groupid + "").equals(work_groupid))
            {
                Intent intent = new Intent();
                intent.setAction("com.fennonex.bleheadlight.update.group");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                return;
            }

            // lamp_type is cleared along with the new groupid, so no type from the previous group
            // carries over.
            editor.putString("groupid", current_groupid + "");
            editor.putString("lamp_type", "");
            editor.commit();

            // Every other group is set to 0 first, then this one to 1, leaving exactly one working
            // row once both updates succeed.
            ContentValues contentValues = new ContentValues();
            contentValues.put("working", 0);
            mContext.getContentResolver().update(
                    DBConstant.Groupble.center_url,
                    contentValues,
                    DBConstant.Groupble._id + "!=?", new String[]{current_groupid + ""});

            ContentValues contentValues_work = new ContentValues();
            contentValues_work.put("working", 1);
            mContext.getContentResolver().update(
                    DBConstant.Groupble.center_url,
                    contentValues_work,
                    DBConstant.Groupble._id + "=?", new String[]{current_groupid + ""});
            if(localservice!=null)
            {
                localservice.RestartBLE_All();
            }
            Intent intent = new Intent();
            intent.setAction("com.fennonex.bleheadlight.update.group");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Shows a rename dialog prefilled with groupname and, on ok, writes the new name to the group
     * row with this id.
     */
    public void ChangeGroupName(final String groupid, String groupname)
    {
        View dialog_view = View.inflate(mContext, R.layout.dialog_chanagename, null);
        TextView titlenametxt = (TextView) dialog_view.findViewById(R.id.titlenametxt);
        titlenametxt.setText(mContext.getResources().getString(R.string.text_menu_rename));
        final EditText title_edit = (EditText) dialog_view.findViewById(R.id.titlename_edit);
        title_edit.setText(groupname);

        // The builder gets the application context, which has no window token, so the window type
        // is set to TYPE_SYSTEM_ALERT before show; that type needs the system alert window
        // permission.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext.getApplicationContext());
        builder.setNegativeButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name = title_edit.getText().toString();
                // A blank or whitespace-only name shows a toast and skips the update. Otherwise
                // the untrimmed text is saved, so " Car " keeps its spaces.
                if (name.trim().equals("")){
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.text_name_cannot_empty), Toast.LENGTH_LONG).show();
                    return;
                }
                String name_str = title_edit.getText().toString();
                ContentValues contentValues = new ContentValues();
                contentValues.put("groupname", name_str);
                mContext.getContentResolver().update(DBConstant.Groupble.center_url, contentValues, DBConstant.Groupble._id + "=?", new String[]{groupid + ""});
                dialog.dismiss();
            }
        }).setNeutralButton(mContext.getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setView(dialog_view);
        Dialog alertDialog = builder.create();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    /**
     * Same dialog as ChangeGroupName, but the field starts empty and the new name goes into
     * blename of the client row with this id.
     */
    public void ChangeChildName(final String current_child_id)
    {
        View dialog_view = View.inflate(mContext, R.layout.dialog_chanagename, null);
        TextView titlenametxt = (TextView) dialog_view.findViewById(R.id.titlenametxt);
        titlenametxt.setText(mContext.getResources().getString(R.string.text_menu_rename));
        final EditText title_edit = (EditText) dialog_view.findViewById(R.id.titlename_edit);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext.getApplicationContext());
        builder.setNegativeButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name = title_edit.getText().toString();
                if (name.trim().equals("")){
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.text_name_cannot_empty), Toast.LENGTH_LONG).show();
                    return;
                }

                String name_str = title_edit.getText().toString();
                ContentValues contentValues = new ContentValues();
                contentValues.put("blename", name_str);
                mContext.getContentResolver().update(DBConstant.BLEClients.center_url, contentValues, DBConstant.BLEClients._id + "=?",
                        new String[]{current_child_id + ""});
                dialog.dismiss();
            }
        }).setNeutralButton(mContext.getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setView(dialog_view);
        Dialog alertDialog = builder.create();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
    {
        // Inflated without a parent.
        return mChildInflater.inflate(R.layout.childitem, null);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
    {
        String blename = cursor.getString(cursor.getColumnIndex("blename"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        cursor.getInt(cursor.getColumnIndex(DBConstant.BLEClients._id));
        cursor.getInt(cursor.getColumnIndex("isauth"));
        cursor.getString(cursor.getColumnIndex("groupid"));
        cursor.getString(cursor.getColumnIndex("password"));
        int isconnected = cursor.getInt(cursor.getColumnIndex("isconnected"));
        String led_type = cursor.getString(cursor.getColumnIndex("led_type"));
        int led_type_auth = cursor.getInt(cursor.getColumnIndex("led_type_auth"));


        TextView clientTitle = (TextView) view.findViewById(R.id.clienttitle);
        TextView led_type_txt = (TextView) view.findViewById(R.id.led_type_txt);
        Button btn_child_edit = (Button) view.findViewById(R.id.btn_child_edit);
        TextView addressTxt = (TextView) view.findViewById(R.id.addresstxt);

        // The stored led_type is shown only when led_type_auth is 1; otherwise the label reads
        // (H1) whatever led_type holds.
        if (led_type_auth == 1)
        {
            led_type_txt.setText("(" + led_type + ")");
        } else
        {
            led_type_txt.setText("(H1)");
        }


        // Connected clients get the selection colour on both name and type; all others are white.
        if (isconnected == 1)
        {
            clientTitle.setTextColor(mContext.getResources().getColor(R.color.child_selection_txt_color));
            led_type_txt.setTextColor(mContext.getResources().getColor(R.color.child_selection_txt_color));
        } else
        {
            clientTitle.setTextColor(mContext.getResources().getColor(R.color.white));
            led_type_txt.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        clientTitle.setText(blename);
        addressTxt.setText(address);
    }
}
