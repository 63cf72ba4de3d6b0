/*
 * Lists the patient's medicine orders from two chained GET requests, "current" then "past", into
 * one list shared with MedicineOrderListAdapter. The current reply clears the list, fills it and
 * then asks for the past orders. Those are appended, and only then is the empty text shown or
 * hidden. Cancelling posts the order id and restarts the same chain. The static getOrderDetail can
 * be called from any activity: it fetches one order, shows a dialog at once and fills the
 * prescription image when a second request returns.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The patient's medicine orders, current ones first, then past ones; an order can be cancelled and
 * its details shown.
 */
public class MedicineOrderActivity extends AppCompatActivity {

    /** Order status texts by status code. */
    private static final String[] STATUS = {"Request Placed", "Order Seen", "Order Accepted", "Order Decline",
            "Order Expired", "Out For Delivery", "Order Reschedule", "Order Cancelled", "Order Delivered",
            "Delivery Failed", "Delivery Refused", "Cancelled By You"};

    /**
     * The same list object is handed to the adapter, so getOrders changes it in place and it is
     * never reassigned.
     */
    private ArrayList<HashMap<String, String>> orders;
    private MedicineOrderListAdapter medicineOrderListAdapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the appointment screen's layout; its list and empty-text views serve the orders.
        setContentView(R.layout.activity_appointment);
        getSupportActionBar().setTitle("My Orders");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        orders = new ArrayList<>();
        medicineOrderListAdapter = new MedicineOrderListAdapter(this, orders);
        ((ListView) findViewById(R.id.appointList)).setAdapter(medicineOrderListAdapter);
        emptyText = findViewById(R.id.appointEmptyText);
        emptyText.setText("You have no orders yet");
        getOrders("current");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the current orders, then the past ones after them.
     */
    private void getOrders(final String status) {
        // The status string is both the query value and the tag stored in each row. It also picks
        // the branch taken when the reply arrives.
        AppRequest.send(this, Request.Method.GET, new AppConfigClass().getMedOrderList + "?status=" + status, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (status.equals("current")) {
                        // Only the first request of a chain clears the list. The past reply then
                        // appends after the current rows instead of replacing them.
                        orders.clear();
                    }
                    JSONArray list = response.getJSONObject("response").getJSONArray("data");
                    for (int i = 0; i < list.length(); i++) {
                        orders.add(orderRow(list.getJSONObject(i), status));
                    }
                    if (status.equals("current")) {
                        // The past orders are requested only after the current reply parsed; an
                        // exception above skips this and leaves just the current rows.
                        getOrders("past");
                    } else {
                        // The empty text is settled once, after both pages, so it reflects current
                        // and past together.
                        emptyText.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    medicineOrderListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * One order as MedicineOrderListAdapter shows it, tagged with the status it was asked under.
     */
    static HashMap<String, String> orderRow(JSONObject order, String type) throws JSONException {
        // Each field is read with getString, so a missing field throws JSONException. In getOrders
        // that ends the loop, keeps the rows already added and skips the refresh and the next
        // request.
        HashMap<String, String> row = new HashMap<>();
        row.put("OrderNo", order.getString("order_id"));
        row.put("OrderStatus", order.getString("status"));
        row.put("OrderDate", order.getString("created_at"));
        row.put("OrderType", type);
        row.put("OrderAddressId", order.getString("address_id"));
        row.put("OrderId", order.getString("id"));
        row.put("OrderRecordId", order.getString("record_id"));
        return row;
    }

    /**
     * Sends the order id as "order_id" in a POST body. On success it shows a toast and reloads
     * both lists through getOrders("current"), which clears the list first.
     */
    public void cancelOrder(String orderId) {
        JSONObject body = new JSONObject();
        try {
            body.put("order_id", orderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The error listener is null, so this method reacts only to a successful reply.
        AppRequest.send(this, Request.Method.POST, new AppConfigClass().cancelMedOrder, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(MedicineOrderActivity.this, "Order Cancelled", Toast.LENGTH_SHORT).show();
                getOrders("current");
            }
        }, null);
    }

    /**
     * Shows an order's number, status, address and prescription in a dialog over any screen.
     */
    public static void getOrderDetail(final Activity activity, String orderId) {
        // One config instance serves both the detail URL and the attachment URL used later in the
        // nested request.
        final AppConfigClass appConfigClass = new AppConfigClass();
        AppRequest.send(activity, Request.Method.GET, appConfigClass.getMedOrderDetail + "?id=" + orderId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject order = response.getJSONObject("response");
                    JSONObject address = order.getJSONObject("address");
                    View dialogView = activity.getLayoutInflater().inflate(R.layout.image_view_dialog, null);
                    final NetworkImageView prescription = dialogView.findViewById(R.id.imageView);
                    // The status code indexes STATUS, so "7" shows "Order Cancelled". A code that
                    // is not a number or lies outside 0 to 11 throws, is caught below, and no
                    // dialog appears.
                    new AlertDialog.Builder(activity)
                            .setTitle("Order No. " + order.getString("order_id"))
                            .setMessage("Status: " + STATUS[Integer.parseInt(order.getString("status"))]
                                    + "\nOrdered: " + order.getString("created_at")
                                    + "\nDeliver to: " + address.getString("contact_person") + ", " + address.getString("contact_phone")
                                    + "\n" + address.getString("address") + "\nComments: " + order.getString("comments"))
                            .setView(dialogView)
                            .setPositiveButton("Ok", null)
                            .show();
                    // The order's "url" is posted to the attachment endpoint after the dialog is
                    // already showing, and the image view fills in when that reply arrives.
                    JSONObject attachment = new JSONObject().put("url", order.getString("url"));
                    AppRequest.send(activity, Request.Method.POST, appConfigClass.getAttachment, attachment, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // optString gives "" when "response" is missing; the shared image
                            // loader of AppImageRequest fetches the picture.
                            prescription.setImageUrl(response.optString("response"),
                                    AppImageRequest.getInstance(activity).getImageLoader());
                        }
                    }, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}
