package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class UserAddressListAdapter extends BaseAdapter {

    public UserAddressListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
    }

    public int getCount() { return 0; }
    public Object getItem(int position) { return position; }
    public long getItemId(int position) { return position; }
    public View getView(int position, View convertView, ViewGroup parent) { return convertView; }
}
