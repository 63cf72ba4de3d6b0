/*
 * Lists the clinics offering a service, one row per map in the data list, and opens
 * BookSlotActivity for the tapped clinic. getView writes each map's values into the row's
 * TextViews, including identifiers held in views of their own. The click listener reads those
 * views back instead of the map, so the booking extras are exactly the text the row shows. The
 * last row hides its divider line.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class DocDetailClinicListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Each map is read with the keys ClinicName, ClinicAddress, ClinicPrice, ClinicSaasId,
     * ClinicId and ClinicServiceId; a missing key gives null, which setText shows as empty.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;

    public DocDetailClinicListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the map; callers who need a row's values must index data
     * directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as it is, so every field, the divider and the click listener
        // are set again below for each position.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.service_tab_clinic_list_row, null);
        }

        TextView clinicName = vi.findViewById(R.id.serviceTabClinic);
        TextView subText = vi.findViewById(R.id.serviceTabClinicSubText);
        TextView cost = vi.findViewById(R.id.serviceTabClinicCost);
        TextView saasId = vi.findViewById(R.id.serviceTabClinicSaas);
        TextView id = vi.findViewById(R.id.serviceTabClinicId);
        TextView serviceId = vi.findViewById(R.id.serviceTabClinicServiceId);
        ImageView image = vi.findViewById(R.id.serviceTabCLIcon);
        View viewLine = vi.findViewById(R.id.serviceTabCLViewline);
        RelativeLayout cardView = vi.findViewById(R.id.clinicCard);

        //change the color of clinic icon.
        image.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);

        // Only the final row hides its divider, e.g. with 3 clinics only position 2 has no line
        // beneath it.
        if (position == data.size() - 1) {
            viewLine.setVisibility(View.GONE);
        } else {
            viewLine.setVisibility(View.VISIBLE);
        }
        HashMap<String, String> clinicDet = new HashMap<String, String>();
        clinicDet = data.get(position);

        clinicName.setText(clinicDet.get("ClinicName"));
        subText.setText(clinicDet.get("ClinicAddress"));
        // The price is shown with an "INR. " prefix, and that prefixed text, e.g. "INR. 500", is
        // what the click sends as slot_service_price.
        cost.setText("INR. " + clinicDet.get("ClinicPrice"));
        saasId.setText(clinicDet.get("ClinicSaasId"));
        id.setText(clinicDet.get("ClinicId"));
        serviceId.setText(clinicDet.get("ClinicServiceId"));
        cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // v is the clicked card, so these lookups search only inside clinicCard; the
                // identifier views must sit within it in the layout for the reads to find them.
                TextView saasId = v.findViewById(R.id.serviceTabClinicSaas);
                TextView price = v.findViewById(R.id.serviceTabClinicCost);
                TextView name = v.findViewById(R.id.serviceTabClinic);
                TextView serviceId = v.findViewById(R.id.serviceTabClinicServiceId);
                TextView prodId = v.findViewById(R.id.serviceTabClinicId);
                Intent bookSlot = new Intent(activity, BookSlotActivity.class);
                bookSlot.putExtra("slot_saas_id", saasId.getText().toString());
                bookSlot.putExtra("slot_service_price", price.getText().toString());
                bookSlot.putExtra("slot_service_name", name.getText().toString());
                bookSlot.putExtra("slot_service_id", serviceId.getText().toString());
                bookSlot.putExtra("slot_prod_id", prodId.getText().toString());
                activity.startActivity(bookSlot);
            }
        });
        return vi;
    }

    /**
     * Looks up a field by name on c, such as a generated resource class, and returns its int
     * value; for a static field the argument to getInt is ignored. Any lookup or access failure
     * becomes a RuntimeException naming the field and the class.
     */
    public static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + resourceName + " / " + c, e);
        }
    }
}
