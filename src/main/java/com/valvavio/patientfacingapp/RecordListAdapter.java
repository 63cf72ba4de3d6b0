/*
 * Binds record categories for RecordsActivity, which getView requires as host because it casts the
 * activity. Each row shows a category name, a hidden numeric category id and a count. "RecordType"
 * picks the layout: types "0" and "2" are document rows without the add link or checkbox, and all
 * other types get the add link plus a checkbox when the host's showCheckbox is set. Checked
 * category ids are kept in recordIdArr, which lasts across rebinding, so each recycled row gets
 * its checked state back from it. Tapping a row opens RecordViewActivity for types "1" and "2";
 * any other type calls the host's getSharedDocData.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class RecordListAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    /**
     * Holds the checked category ids as ints. Checking appends an id, and unchecking removes the
     * matching entries.
     */
    public JSONArray recordIdArr;


    public RecordListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        recordIdArr = new JSONArray();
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


    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.record_list_row, null);

        final TextView category = vi.findViewById(R.id.recordCategoryTv);
        final TextView categoryId = vi.findViewById(R.id.recordCategoryListId);
        TextView count = vi.findViewById(R.id.recordNumOfCountTv);
        ImageView forwardIcon = vi.findViewById(R.id.recordForwardIcon);
        ImageView addIcon = vi.findViewById(R.id.recordAddIcon);
        LinearLayout recordCountLayout = vi.findViewById(R.id.recordCategoryCountLayout);
        RelativeLayout recordAddNew = vi.findViewById(R.id.recordAddNewLayout);
        View separator = vi.findViewById(R.id.recordSeparator);
        final CheckBox recordSelect = vi.findViewById(R.id.recordCategorySelectedCb);
        // The cast throws ClassCastException if the adapter's activity is not a RecordsActivity.
        final RecordsActivity recordsActivity = (RecordsActivity) activity;

        forwardIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        addIcon.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // The count badge background is tinted with the accent colour using SRC_ATOP and then set
        // back on the layout.
        Drawable bg = recordCountLayout.getBackground();
        bg.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        recordCountLayout.setBackground(bg);

        HashMap<String, String> dataResponse = new HashMap<String, String>();
        dataResponse = data.get(position);

        category.setText(dataResponse.get("RecordCat"));
        categoryId.setText(dataResponse.get("RecordCatId"));
        count.setText(dataResponse.get("RecordCount"));
        final String recordType = dataResponse.get("RecordType");

        if (recordType.equals("0") || recordType.equals("2")){
            //Document Type

            recordAddNew.setVisibility(View.GONE);
            recordSelect.setVisibility(View.GONE);
            // The LayoutParams sizes are in pixels. The forward icon is pinned to the right edge
            // and centred, and the count badge goes to its left.
            RelativeLayout.LayoutParams params0 =  new RelativeLayout.LayoutParams(60, 60);
            params0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params0.addRule(RelativeLayout.CENTER_IN_PARENT);
            forwardIcon.setLayoutParams(params0);

            RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(60, 60);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.LEFT_OF, R.id.recordForwardIcon);
            recordCountLayout.setLayoutParams(params);

            separator.setVisibility(View.GONE);
        }else{
            recordAddNew.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            // These are the category view's own params, changed in place. In checkbox mode,
            // ALIGN_PARENT_START is removed so the name can sit to the right of the checkbox.
            RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) category.getLayoutParams();
            if (recordsActivity.showCheckbox){
                recordSelect.setVisibility(View.VISIBLE);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.recordCategorySelectedCb);
                category.setLayoutParams(params);
            }else{
                recordSelect.setVisibility(View.GONE);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                category.setLayoutParams(params);
            }
        }

        try{
            boolean alreadyInList = false;
            // The box is cleared first, because a recycled row may still show the previous
            // category's check.
            recordSelect.setChecked(false);

            if (recordIdArr.length() > 0){
                for (int i = 0; i < recordIdArr.length(); i++){
                    // This is a linear scan by the id in the hidden view. For example, if the
                    // array is [3,7] and the row id is 7, the box is checked. A non-numeric id
                    // throws, is caught, and leaves the box unchecked.
                    if (recordIdArr.getInt(i) == Integer.parseInt(categoryId.getText().toString())){
                        alreadyInList = true;
                        break;
                    }
                }
                if (alreadyInList){
                    recordSelect.setChecked(true);
                }
            }


        }catch (Exception e){
            e.printStackTrace();
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recordType.equals("1") || recordType.equals("2")){
                    Intent intent = new Intent(activity, RecordViewActivity.class);
                    intent.putExtra("RecordCatName", category.getText().toString());
                    intent.putExtra("RecordCatId", categoryId.getText().toString());
                    intent.putExtra("RecordType", recordType);
                    // Type "2" overwrites the extra just set, so RecordViewActivity receives "0"
                    // for it, while type "1" passes through as "1".
                    if (recordType.equals("2")){
                        intent.putExtra("RecordType", "0");
                    }
                    activity.startActivity(intent);
                }else{
                    ((RecordsActivity)activity).getSharedDocData();
                }
            }
        });

        recordAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens record creation for this category, passing the id and name shown in the
                // row.
                Intent intent = new Intent(activity, RecordCreateActivity.class);
                intent.putExtra("CategoryId", categoryId.getText().toString());
                intent.putExtra("CategoryName", category.getText().toString());
                activity.startActivity(intent);
            }
        });

        recordSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // By the time the click listener runs, isChecked already reflects the new
                    // state. For example, with [3,7], unchecking the row with id 3 leaves [7].
                    if (((CheckBox) view).isChecked()){
                        recordIdArr.put(Integer.parseInt(categoryId.getText().toString()));
                    }else{
                        for (int i =0; i < recordIdArr.length(); i++){
                            if (recordIdArr.getInt(i) == Integer.parseInt(categoryId.getText().toString())){
                                recordIdArr.remove(i);
                            }
                        }
                    }
                    Log.d("Delete Record JSON",recordIdArr.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        return vi;
    }

}
