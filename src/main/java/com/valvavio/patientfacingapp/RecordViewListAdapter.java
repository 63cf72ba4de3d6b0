package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordViewListAdapter extends BaseAdapter {

    public JSONArray recordIDArr = new JSONArray();
    public JSONObject deleteRecordObj = new JSONObject();
    public JSONObject shareObj;

    public RecordViewListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {

    }

    public int getCount() { return 0; }
    public Object getItem(int position) { return position; }
    public long getItemId(int position) { return position; }
    public View getView(int position, View convertView, ViewGroup parent) { return convertView; }
}
