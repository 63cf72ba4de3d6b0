/*
 * Binds a list of order maps to rows of the order list. Each row shows the order number, a
 * reformatted order date and a status label taken from a numeric code. It also stores the address,
 * order and record ids in hidden TextViews that the click handlers read back when clicked. The
 * "OrderType" value decides the actions: past orders show only Repeat, which opens
 * UserAddressActivity, while current orders show Cancel and Call and a Track button with an empty
 * handler. Cancel requires the host to be a MedicineOrderActivity, because it casts the activity
 * to call cancelOrder. Details calls the static MedicineOrderActivity.getOrderDetail.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MedicineOrderListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    private SharedPreferences sharedPreferences;
    private AppDatabaseManager appDatabaseManager;
    private AppConfigClass appConfigClass;


    /**
     * The caller's list is kept by reference, so getCount reads its current size each time.
     */
    public MedicineOrderListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appConfigClass = new AppConfigClass();
        sharedPreferences = activity.getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);
        appDatabaseManager = new AppDatabaseManager(activity);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * getItem returns the position itself, not the row's map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Recycled rows are reused as they are, so every bit of state set below must be set again
        // for each position.
        if(convertView==null)
            vi = inflater.inflate(R.layout.medicine_order_list_row, null);

        TextView orderNo =vi.findViewById(R.id.medOrderListOrderNo);
        TextView date = vi.findViewById(R.id.medOrderListDate);
        TextView status = vi.findViewById(R.id.medOrderListStatus);
        TextView cancelBtn = vi.findViewById(R.id.medOrderListCancelBtn);
        TextView callBtn = vi.findViewById(R.id.medOrderListCallBtn);
        TextView trackBtn = vi.findViewById(R.id.medOrderListTrackBtn);
        TextView addressId = vi.findViewById(R.id.medOrderListAddressId);
        TextView orderId = vi.findViewById(R.id.medOrderListOrderId);
        TextView recordId = vi.findViewById(R.id.medOrderListRecordId);
        Button details = vi.findViewById(R.id.medOrderListDetails);
        ImageView cancelIcon = vi.findViewById(R.id.medOrderListCancelIcon);
        ImageView callIcon = vi.findViewById(R.id.medOrderListCallIcon);
        ImageView trackIcon = vi.findViewById(R.id.medOrderListTrackIcon);

        cancelIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        callIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        trackIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);

        HashMap<String, String> drInfo = new HashMap<String, String>();
        // Every row reads the keys OrderNo, OrderAddressId, OrderId, OrderRecordId, OrderDate,
        // OrderStatus and OrderType from this map.
        drInfo = data.get(position);

        orderNo.setText("Order No. : "  +drInfo.get("OrderNo"));
        addressId.setText(drInfo.get("OrderAddressId"));
        orderId.setText(drInfo.get("OrderId"));
        recordId.setText(drInfo.get("OrderRecordId"));

        String tempDate = drInfo.get("OrderDate");
        try{
            // The input pattern expects "yyyy-MM-dd hh:mm:ss", where hh is the 12-hour field, and
            // the output is day, short month and two-digit year. A null or unparsable value
            // throws; the exception is caught and the date view keeps its previous text.
            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            Date date2 = inputFormat.parse(tempDate);
            DateFormat outputFormat = new SimpleDateFormat("dd MMM yy");
            String outputDate = outputFormat.format(date2);
            date.setText("Date Of Order : " +outputDate);
        }catch (Exception e){
            e.printStackTrace();
        }

        // OrderStatus must be an integer string, because the parse is not inside a try. Codes 0 to
        // 11 map to labels, and any other code leaves the status text unchanged.
        switch (Integer.parseInt(drInfo.get("OrderStatus"))){
            case 0:
                status.setText("Status: Request Placed");

                break;
            case 1:
                status.setText("Status: Order Seen");

                break;
            case 2:
                status.setText("Status: Order Accepted");

                break;
            case 3:
                status.setText("Status: Order Decline");

                break;
            case 4:
                status.setText("Status: Order Expired");

                break;
            case 5:
                status.setText("Status: Out For Delivery");

                break;
            case 6:
                status.setText("Status: Order Reschedule");

                break;
            case 7:
                status.setText("Status: Order Cancelled");

                break;
            case 8:
                status.setText("Status: Order Delivered");

                break;
            case 9:
                status.setText("Status: Delivery Failed");

                break;
            case 10:
                status.setText("Status: Delivery Refused");

                break;
            case 11:
                status.setText("Status: Cancelled By You");

                break;
            default:

                break;
        }

        // Past orders lose the call action and the cancel action, and track turns into Repeat.
        // Cancel uses INVISIBLE rather than GONE, so it still takes up its space in the row.
        // Current orders get them back, as a recycled row may have shown a past one.
        // OrderType must be present.
        if (drInfo.get("OrderType").equalsIgnoreCase("past")){
            callIcon.setVisibility(View.GONE);
            callBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.INVISIBLE);
            cancelIcon.setVisibility(View.INVISIBLE);
            trackBtn.setText("Repeat");
            trackIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_repeat));
        }
        else {
            callIcon.setVisibility(View.VISIBLE);
            callBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
            cancelIcon.setVisibility(View.VISIBLE);
            trackBtn.setText("Track");
        }

        trackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler decides by the button's current label, so the text set above selects
                // the action; the "Track" branch does nothing.
                if (trackBtn.getText().toString().equalsIgnoreCase("Track")){

                }else if (trackBtn.getText().toString().equalsIgnoreCase("Repeat")){
                    Intent intent = new Intent(activity, UserAddressActivity.class);
                    // The record id is read from the hidden view at click time. It is passed under
                    // "RecordID" with an empty "RecordImg".
                    intent.putExtra("RecordID", recordId.getText().toString());
                    intent.putExtra("RecordImg", "");
                    activity.startActivity(intent);
                }

            }
        });


        // The id is read from the hidden orderId view when clicked. The cast fails unless the
        // adapter's activity is a MedicineOrderActivity.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MedicineOrderActivity)activity).cancelOrder(orderId.getText().toString());
            }
        });

        // The call action has an empty handler, so tapping it does nothing.
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Details are loaded for any host, keyed by the hidden order id.
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MedicineOrderActivity.getOrderDetail(activity, orderId.getText().toString());

            }
        });

        return vi;
    }

}
