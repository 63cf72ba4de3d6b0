/*
 * Binds address maps to rows: a radio button carries the name, phone and address text, and a text
 * view shows the default state. Both taps are passed to the host's selectedAddress and setDefault.
 * A row shows its checked and default state only from the "1" flags in its map, so a change
 * appears once the host updates the maps and the list is bound again.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The saved addresses of UserAddressActivity; the chosen one is marked, and one can be made the
 * default.
 */
public class UserAddressListAdapter extends BaseAdapter {

    private UserAddressActivity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;

    public UserAddressListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        // The cast limits this adapter to a UserAddressActivity host; any other activity fails
        // here with a ClassCastException.
        activity = (UserAddressActivity) a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        if (convertView == null)
            vi = inflater.inflate(R.layout.user_address_row, null);

        final HashMap<String, String> address = data.get(position);
        RadioButton selected = vi.findViewById(R.id.userAddressRowSelected);
        selected.setText(address.get("AddressName") + ", " + address.get("AddressPhone") + "\n" + address.get("AddressText"));
        // Both flags count as set only when equal to "1", so "0" or any other value reads as
        // false. A missing key throws on equals.
        selected.setChecked(address.get("AddressSelected").equals("1"));
        TextView makeDefault = vi.findViewById(R.id.userAddressRowDefault);
        // The default row reads "DEFAULT", and every other row offers "SET AS DEFAULT".
        makeDefault.setText(address.get("AddressDefault").equals("1") ? "DEFAULT" : "SET AS DEFAULT");

        selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only reports the choice; the checked state is reset from AddressSelected
                // on the next bind.
                activity.selectedAddress(address.get("AddressId"), address.get("AddressText"), address.get("AddressName"),
                        address.get("AddressPhone"));
            }
        });
        makeDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is passed on even on the row that is already the default.
                activity.setDefault(address.get("AddressId"));
            }
        });
        return vi;
    }
}
