/*
 * Binds record maps to list rows. The host's simple class name, compared without case, decides
 * what the checkbox and the taps do. RecordViewActivity gets tick-to-select and a detail view on
 * row tap; MedicineOrderSelectedWayActivity gets the chosen record marked and choice on tap. The
 * ticked ids live in recordIDArr, the same array stored under "ids" in deleteRecordObj, so each
 * tick or untick updates the delete body without rebuilding it.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of records, each with up to three label and value lines and an attachment icon when it has
 * an attachment. In RecordViewActivity created records can be ticked for delete or share and a tap
 * opens the record's details; in MedicineOrderSelectedWayActivity a tap chooses the prescription.
 * Other hosts only show the rows.
 */
public class RecordViewListAdapter extends BaseAdapter {

    /**
     * Holds the ticked record ids as ints. indexOf compares them as strings through optString, so
     * an entry of 12 matches the id "12".
     */
    public JSONArray recordIDArr = new JSONArray();
    /**
     * Starts as {"ids": recordIDArr} and shares that array, so it must not be replaced while rows
     * are being ticked.
     */
    public JSONObject deleteRecordObj = new JSONObject();
    public JSONObject shareObj;
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;

    public RecordViewListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            // The selection and the delete body share one array.
            deleteRecordObj.put("ids", recordIDArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    private static void showLine(TextView line, String label, String value) {
        // The line is hidden exactly when its label is null. A null value prints as empty: label
        // "Date" with no value gives "Date : ".
        line.setVisibility(label == null ? View.GONE : View.VISIBLE);
        line.setText(label + " : " + (value == null ? "" : value));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.record_view_list_row, null);

        final HashMap<String, String> row = data.get(position);
        final String recordId = row.get("RecordViewID");
        final String recordUrl = row.get("RecordUrl") == null ? "" : row.get("RecordUrl");
        // Both flags are worked out again on every bind. Any other host leaves both false, so the
        // taps do nothing and the checkbox stays hidden.
        final boolean recordView = activity.getClass().getSimpleName().equalsIgnoreCase("RecordViewActivity");
        final boolean medicine = activity.getClass().getSimpleName().equalsIgnoreCase("MedicineOrderSelectedWayActivity");

        showLine((TextView) vi.findViewById(R.id.recordViewRowPrimary), row.get("RecordViewPrimaryKey"), row.get("RecordViewPrimary"));
        showLine((TextView) vi.findViewById(R.id.recordViewRowSecondary), row.get("RecordViewSecondaryKey"), row.get("RecordViewSecondary"));
        showLine((TextView) vi.findViewById(R.id.recordViewRowTernary), row.get("RecordViewTernaryKey"), row.get("RecordViewTernary"));

        View attachment = vi.findViewById(R.id.recordViewRowAttach);
        // The attachment icon shows only for a non-empty RecordUrl; a null URL was turned into ""
        // above.
        attachment.setVisibility(recordUrl.isEmpty() ? View.GONE : View.VISIBLE);
        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordView) {
                    ((RecordViewActivity) activity).getAttachmentImage(recordUrl);
                } else if (medicine) {
                    ((MedicineOrderSelectedWayActivity) activity).getAttachmentImage(recordUrl);
                }
            }
        });

        final CheckBox select = vi.findViewById(R.id.recordViewRowCb);
        // In RecordViewActivity only rows whose RecordType is "1" get a checkbox. In the medicine
        // host the next branch shows it only on the chosen row.
        select.setVisibility(recordView && "1".equals(row.get("RecordType")) ? View.VISIBLE : View.GONE);
        if (recordView) {
            // Row views are recycled, so the checked state is rebuilt from the selection on every
            // bind and never carried over on the view.
            select.setChecked(indexOf(recordId) >= 0);
        } else if (medicine) {
            // The box is checked when this id equals the host's selectedRecordId, and it is shown
            // only while checked, which marks the chosen prescription.
            select.setChecked(recordId.equals(((MedicineOrderSelectedWayActivity) activity).selectedRecordId));
            select.setVisibility(select.isChecked() ? View.VISIBLE : View.GONE);
        }
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the medicine host a tap on the box repeats the choice and leaves recordIDArr
                // untouched.
                if (medicine) {
                    ((MedicineOrderSelectedWayActivity) activity).selectedRecord(recordId, recordUrl);
                    return;
                }
                // Adds the id when it is newly ticked and absent, and removes it when unticked and
                // present. Ticking "12" twice still leaves one 12. The menu is shown after any
                // change, also when the selection becomes empty.
                int index = indexOf(recordId);
                if (select.isChecked() && index < 0) {
                    recordIDArr.put(Integer.parseInt(recordId));
                } else if (!select.isChecked() && index >= 0) {
                    recordIDArr.remove(index);
                }
                ((RecordViewActivity) activity).setMenuVisible(true);
            }
        });

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordView) {
                    ((RecordViewActivity) activity).showMoreInfoView(recordId);
                } else if (medicine) {
                    ((MedicineOrderSelectedWayActivity) activity).selectedRecord(recordId, recordUrl);
                }
            }
        });
        return vi;
    }

    /** The position of this record id in the selection, or -1. */
    private int indexOf(String recordId) {
        // A linear scan over the selection; it returns the first match, or -1 when the id is
        // absent.
        for (int i = 0; i < recordIDArr.length(); i++) {
            if (recordIDArr.optString(i).equals(recordId)) {
                return i;
            }
        }
        return -1;
    }
}
