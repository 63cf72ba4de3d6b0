/*
 * Shows one day's time slots as grid cells and tracks the one tapped last. A tap stores that slot
 * in the public selectedSlot and redraws the grid, so that cell turns primary-colored and all the
 * others gray.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The free "HH:mm" slots of one day as grid cells; the tapped cell is the selected slot.
 */
public class BookSlotGridAdapter extends BaseAdapter {

    /**
     * Empty means nothing is chosen. The match is by string equality, so duplicate slot strings
     * would both highlight.
     */
    public String selectedSlot = "";
    private Activity activity;
    private ArrayList<String> slots;

    public BookSlotGridAdapter(Activity a, ArrayList<String> d) {
        activity = a;
        slots = d;
    }

    public int getCount() {
        return slots.size();
    }

    public Object getItem(int position) {
        return slots.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused cells keep their old state, so text, colors and the listener are all set on every
        // call.
        TextView cell = convertView == null ? new TextView(activity) : (TextView) convertView;
        final String slot = slots.get(position);
        cell.setText(slot);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(8, 24, 8, 24);
        boolean selected = slot.equals(selectedSlot);
        cell.setBackgroundColor(selected ? activity.getResources().getColor(R.color.colorPrimary) : Color.LTGRAY);
        cell.setTextColor(selected ? Color.WHITE : Color.BLACK);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous cell's color clears only because the whole grid redraws, and every
                // cell's color is recomputed from this field.
                selectedSlot = slot;
                notifyDataSetChanged();
            }
        });
        return cell;
    }
}
