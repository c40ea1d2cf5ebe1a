/*
 * Supplies a fixed set of labelled buttons to a list or grid and lets the caller highlight one of
 * them. Every button is built once in the constructor, and getView hands back that same instance
 * for its position. This lets SetFocus change backgrounds directly, and the change shows without
 * rebinding.
 */
package com.fennonex.bleheadlight.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

public class RecordsItemAdapter extends BaseAdapter
{
    private Context mContext;
    private Button[] imgItems;
    int[] rpic;
    int rpicselect;

    public RecordsItemAdapter(Context context, int[] bmsgitem, int[] rpic, int itemwid, int rpicselect)
    {
        mContext = context;
        this.rpic = rpic;
        this.rpicselect = rpicselect;
        // rpic needs at least as many entries as bmsgitem, since index i is read from both; each
        // button's height is fixed at 148 pixels.
        imgItems = new Button[bmsgitem.length];
        for (int i = 0; i < bmsgitem.length; i++)
        {
            imgItems[i] = new Button(mContext);
            imgItems[i].setLayoutParams(new AbsListView.LayoutParams(itemwid, 148));
            imgItems[i].setText(mContext.getString(bmsgitem[i]).toString());
            imgItems[i].setTextColor(Color.CYAN);
            // Neither clickable nor focusable, so taps go to the parent list's item handling.
            imgItems[i].setClickable(false);
            imgItems[i].setFocusable(false);
            imgItems[i].setBackgroundResource(this.rpic[i]);
        }
    }

    @Override
    public int getCount()
    {
        return imgItems.length;
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Gives each other button its own rpic background and pos the rpicselect one; a pos outside 0
     * to length-1 throws ArrayIndexOutOfBoundsException after the loop.
     */
    public void SetFocus(int pos)
    {
        for (int i = 0; i < imgItems.length; i++)
        {
            if (i != pos)
                imgItems[i].setBackgroundResource(rpic[i]);
        }
        imgItems[pos].setBackgroundResource(rpicselect);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored in both branches.
        if (null == convertView)
        {
            return imgItems[position];
        } else
        {
            return imgItems[position];
        }
    }
}
