/*
 * Feeds a list that mixes MenuItem and MenuCategory objects to a ListView, one TextView per row.
 * MenuItem rows are view type 0. They take clicks and show a 16 sp title with the icon on the
 * left. Every other object is type 1. It is not enabled and shows a 13 sp title with no icon. Both
 * branches of getView set the size, text and drawables, so a reused row carries nothing over from
 * the item it showed before.
 */
package com.zalrenix.fitland.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the side menu: a MenuItem shows its icon and title, a MenuCategory its title alone.
 */
public class MenuAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<Object> mItems;

    public MenuAdapter(Activity activity, List<Object> items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not a MenuItem counts as type 1, and getView then casts it to
        // MenuCategory. The list must hold only these two kinds.
        return getItem(position) instanceof MenuItem ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Category rows act as headers: they are not enabled, so they take no clicks or selection.
        return getItem(position) instanceof MenuItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        // Styling shared by both row types is set only when a new TextView is made; reused rows
        // already have it.
        if (row == null) {
            row = new TextView(mActivity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextColor(Color.DKGRAY);
            // 10 dp converted to pixels for this screen's density, e.g. 20 px at density 2.0. It
            // serves as both the padding and the gap between icon and text.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    mActivity.getResources().getDisplayMetrics());
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
        }
        Object item = getItem(position);
        if (item instanceof MenuItem) {
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setText(((MenuItem) item).mTitle);
            row.setCompoundDrawablesWithIntrinsicBounds(((MenuItem) item).mIconRes, 0, 0, 0);
        } else {
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            row.setText(((MenuCategory) item).mTitle);
            // Clears any icon a reused view kept from a MenuItem row.
            row.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return row;
    }
}
