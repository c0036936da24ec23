/*
 * Backs a list widget with a fixed string array, showing each string in the option text of an
 * inflated row layout. Rows handed back by the list are reused instead of inflated again, and a
 * null array gives an empty list.
 */
package com.image.locker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FolderAdapter extends BaseAdapter {

    String[] mItems;
    LayoutInflater mLayoutInflater;

    FolderAdapter(String[] items){
        mItems = items;
    }
    @Override
    public int getCount() {
        // A null array counts as zero rows, so the list simply shows nothing.
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public Object getItem(int i) {
        return mItems[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LinearLayout optionView;
        if (view == null) {
            optionView = (LinearLayout) mLayoutInflater.inflate(R.layout.option_list_item, null);
        } else {
            optionView = (LinearLayout) view;
        }

        TextView optionText = optionView.findViewById(R.id.option);

        optionText.setText(mItems[i]);
        return optionView;
    }
}
