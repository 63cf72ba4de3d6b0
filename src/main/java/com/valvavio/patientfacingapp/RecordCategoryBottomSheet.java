/*
 * Builds the category chooser in code as a vertical LinearLayout of TextView rows, one per map in
 * the host RecordsActivity's recordCategoryInfo. Each row shows the category name and, when given,
 * an icon. A tap starts RecordCreateActivity with the category id and name, adds the host's
 * chatVariable when it is non-empty, and dismisses the sheet.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The record categories of RecordsActivity with their icons; a category opens its new-record form.
 */
public class RecordCategoryBottomSheet extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The sheet must be shown from a RecordsActivity; the cast fails for any other host,
        // because the categories and chatVariable are read from it.
        final RecordsActivity records = (RecordsActivity) getActivity();
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        for (final HashMap<String, String> category : records.recordCategoryInfo) {
            TextView row = new TextView(getActivity());
            row.setText(category.get("RecordCatName"));
            row.setPadding(40, 30, 40, 30);
            row.setTextSize(18);
            row.setCompoundDrawablePadding(30);
            if (category.get("RecordCatIcon") != null) {
                // The icon name is turned into a drawable id by HomeListAdapter.getId over
                // R.drawable.class. Rows without "RecordCatIcon" get no left drawable.
                row.setCompoundDrawablesWithIntrinsicBounds(HomeListAdapter.getId(category.get("RecordCatIcon"), R.drawable.class), 0, 0, 0);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), RecordCreateActivity.class);
                    intent.putExtra("CategoryId", category.get("RecordCatId"));
                    intent.putExtra("CategoryName", category.get("RecordCatName"));
                    // ActivityName is sent only for a non-null, non-empty chatVariable, so the
                    // form sees no extra otherwise.
                    if (records.chatVariable != null && !records.chatVariable.isEmpty()) {
                        intent.putExtra("ActivityName", records.chatVariable);
                    }
                    startActivity(intent);
                    // Dismissed after the form is started, so the sheet is gone when the user
                    // returns to the host.
                    dismiss();
                }
            });
            list.addView(row);
        }
        return list;
    }
}
