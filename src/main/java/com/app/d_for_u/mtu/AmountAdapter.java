/*
 * Shows an array of amount strings as list rows, one text view per row, and highlights the row the
 * caller marks as selected. The caller passes the strings once at construction and calls
 * setSelectedPosition on each tap, which redraws the list so getView can repaint every row's
 * background.
 */
package com.app.d_for_u.mtu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.call_for_user.R;

public class AmountAdapter extends BaseAdapter {

    private int defaultPosition = -1;
    /**
     * Starts equal to defaultPosition, which getView reads as no selection; until a row is chosen
     * no background is set and rows keep the layout's own.
     */
    private int selectedPosition = -1;

    private Context context;
    private String[] items;


    AmountAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * notifyDataSetChanged makes the list rebuild its rows, so each getView call recolors against
     * the new index.
     */
    public void setSelectedPosition(int position){
        selectedPosition = position;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView amountTextView = null;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItem = null;

        if (inflater != null) {
            // A fresh row is inflated on every call; convertView is not reused.
            listItem = inflater.inflate(R.layout.my_listview_style, null);
        }

        if (listItem != null) {
            amountTextView = listItem.findViewById(R.id.tv_mtu_amount);
            amountTextView.setText(items[position]);
        }

        try {
            // For example, after a tap on row 2 of four, row 2 turns light grey and rows 0, 1 and
            // 3 turn white.
            if (selectedPosition != defaultPosition) {
                if (selectedPosition == position) {
                    if (amountTextView != null)
                        amountTextView.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
                } else {
                    if (amountTextView != null)
                        amountTextView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listItem;
    }
}
