/*
 * Rebuilds one record's detail from JSON passed in the intent. RecordDetail holds whole pages,
 * each with "records" and "field-dictionary", or, for category "21", a bare record array that
 * comes with RecordFieldDic. Every page and record is scanned, and the first record whose
 * record_id equals RecordId yields one "label : value" line for each dictionary key it has, in the
 * dictionary's key order. The lines feed a plain ListView built in code.
 */
package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Every field of one record, as "label : value" lines, found in the pages its list had loaded.
 */
public class RecordsMoreInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView fieldList = new ListView(this);
        setContentView(fieldList);
        getSupportActionBar().setTitle("Record Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<String> lines = new ArrayList<>();
        try {
            String recordId = getIntent().getStringExtra("RecordId");
            JSONArray detail = new JSONArray(getIntent().getStringExtra("RecordDetail"));
            // Category 21 passes the records and their dictionary; the others pass whole pages.
            JSONArray pages = new JSONArray();
            // Wrapping the bare records and their dictionary into one page lets a single loop
            // handle both shapes. A missing CatId extra throws here, is caught, and leaves the
            // list empty.
            if (getIntent().getStringExtra("CatId").equals("21")) {
                pages.put(new JSONObject().put("records", detail)
                        .put("field-dictionary", new JSONObject(getIntent().getStringExtra("RecordFieldDic"))));
            } else {
                pages = detail;
            }
            for (int i = 0; i < pages.length(); i++) {
                JSONArray records = pages.getJSONObject(i).getJSONArray("records");
                JSONObject fieldDic = pages.getJSONObject(i).getJSONObject("field-dictionary");
                for (int j = 0; j < records.length(); j++) {
                    JSONObject record = records.getJSONObject(j);
                    // lines.isEmpty() keeps only the first match, so later records with the same
                    // id are skipped. A match that shares no key with the dictionary adds nothing,
                    // and a later duplicate can then still fill the list.
                    if (record.getString("record_id").equals(recordId) && lines.isEmpty()) {
                        Iterator<String> keys = fieldDic.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (record.has(key)) {
                                // The label comes from the dictionary and the value from the
                                // record, so a key "bp" labelled "Blood Pressure" with value
                                // "120/80" gives "Blood Pressure : 120/80".
                                lines.add(fieldDic.getString(key) + " : " + record.getString(key));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter is set after the try, so the list shows even when parsing failed part-way,
        // with whatever lines were collected.
        fieldList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, lines));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
