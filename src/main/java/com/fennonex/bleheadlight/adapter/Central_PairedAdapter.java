/*
 * Shows each stored BLE client row as a list item with its name, address and a toggle button, and
 * writes the toggle back to the client table's checked column through the content resolver.
 * bindView fills the item and attaches a click listener. The listener reads the button's tag to
 * learn the current state and limits how many unauthorized clients can be checked. It then flips
 * the drawable, the tag and the stored value together.
 */
package com.fennonex.bleheadlight.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.dbhelper.DBConstant;

public class Central_PairedAdapter extends CursorAdapter
{
    LayoutInflater mInflater;
    private Context mContext = null;
    private Cursor cursor = null;

    public Central_PairedAdapter(Context context, Cursor cursor)
    {
        super(context, cursor);
        this.mContext = context;
        this.cursor = cursor;
        // Fetched once here and reused by newView for every row.
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(final View view, final Context mcontext, final Cursor cursor)
    {
        // The row id is captured as a string at bind time, so the listener updates exactly the row
        // this view was bound to; a recycled view gets a fresh listener with its own id on its
        // next bind.
        final String _id = cursor.getInt(cursor.getColumnIndex(DBConstant.BLEClients._id)) + "";
        String blename = cursor.getString(cursor.getColumnIndex("blename"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        cursor.getInt(cursor.getColumnIndex("isconnected"));
        final int checked = cursor.getInt(cursor.getColumnIndex("checked"));

        TextView clientTitle = (TextView) view.findViewById(R.id.clienttitle);
        TextView addressTxt = (TextView) view.findViewById(R.id.addresstxt);
        final Button paired_checkbox = (Button) view.findViewById(R.id.paired_checkbox);
        clientTitle.setText(blename);
        addressTxt.setText(address);

        // The drawable id is stored as the tag as well, because the listener cannot read a
        // background resource back from the button; the tag is the view's only record of on or
        // off.
        if (checked == 1)
        {
            paired_checkbox.setBackgroundResource(R.drawable.btn_selector_turnon_press);
            paired_checkbox.setTag(R.drawable.btn_selector_turnon_press);
        } else
        {
            paired_checkbox.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
            paired_checkbox.setTag(R.drawable.btn_selector_turnon_nomal);
        }

        paired_checkbox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tag equal to the off drawable means this click turns the client on; any other
                // tag turns it off.
                int current_tag = Integer.parseInt(paired_checkbox.getTag().toString());
                if (current_tag == R.drawable.btn_selector_turnon_nomal)
                {
                    Cursor cursor = null;
                    try
                    {
                        // Counts clients already checked but not authorized. A count above 2 means
                        // three or more, so the toast shows and nothing changes; with exactly two
                        // the check passes and this row becomes the third.
                        cursor = mcontext.getContentResolver().query(
                                DBConstant.BLEClients.center_url,
                                null,
                                "checked=? and isauth=?",
                                new String[]
                                        {"1", "0"},null);
                        if(cursor!=null && cursor.getCount()>2)
                        {
                            Toast.makeText(mcontext,mcontext.getResources().getString(R.string.text_pair_select_max),Toast.LENGTH_LONG).show();
                            return;
                        }
                    } finally
                    {
                        if (cursor != null)
                            cursor.close();
                    }
                    // The button is switched before the database update runs, so it shows the new
                    // state straight away.
                    paired_checkbox.setBackgroundResource(R.drawable.btn_selector_turnon_press);
                    paired_checkbox.setTag(R.drawable.btn_selector_turnon_press);
                    ContentValues contentValues_blue = new ContentValues();
                    contentValues_blue.put("checked", "1");
                    mcontext.getContentResolver().update(DBConstant.BLEClients.center_url,
                            contentValues_blue, DBConstant.BLEClients._id + "=?", new String[]{_id});
                } else
                {
                    // Turning off has no limit and needs no query.
                    paired_checkbox.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
                    paired_checkbox.setTag(R.drawable.btn_selector_turnon_nomal);

                    ContentValues contentValues_blue = new ContentValues();
                    contentValues_blue.put("checked", "0");
                    mcontext.getContentResolver().update(DBConstant.BLEClients.center_url,
                            contentValues_blue, DBConstant.BLEClients._id + "=?", new String[]{_id});
                }
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflated without a parent, so the layout's root params are not resolved against the
        // list.
        return mInflater.inflate(R.layout.central_paired_item, null);
    }
}
