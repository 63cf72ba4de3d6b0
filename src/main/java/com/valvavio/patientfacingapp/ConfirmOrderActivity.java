/*
 * Shows the booking that the intent's extras describe, and books it when the patient confirms. The
 * static bookAppointment builds the request from those extras and is also used by
 * InstantVideoActivity. On success, a "Chat Consult" booking opens its chat, using the chat_id
 * from the reply and the doctor saved in preferences; any other booking opens AppointmentActivity.
 * Either way this screen then closes.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Shows the chosen service, date, time and price; confirming books it. A booked chat consult opens
 * its chat, any other booking the appointment list.
 */
public class ConfirmOrderActivity extends AppCompatActivity {

    private AppConfigClass appConfigClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        appConfigClass = new AppConfigClass();
        // Kept final, because the success listener reads it again to choose the next screen.
        final Intent intent = getIntent();
        getSupportActionBar().setTitle("Confirm Booking");

        ((TextView) findViewById(R.id.confirmOrderService)).setText(intent.getStringExtra("slot_service"));
        ((TextView) findViewById(R.id.confirmOrderDate)).setText(intent.getStringExtra("date"));
        ((TextView) findViewById(R.id.confirmOrderTime)).setText(intent.getStringExtra("time_slot"));
        ((TextView) findViewById(R.id.confirmOrderPrice)).setText(intent.getStringExtra("price"));

        findViewById(R.id.confirmOrderBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookAppointment(ConfirmOrderActivity.this, appConfigClass, intent, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A successful reply has the form {"response": {...}}; chat_id is read
                            // from it only for a chat consult.
                            JSONObject booking = response.getJSONObject("response");
                            Intent next;
                            // The service name is compared ignoring case. A missing slot_service
                            // throws inside the try, so no screen opens.
                            if (intent.getStringExtra("slot_service").equalsIgnoreCase("Chat Consult")) {
                                SharedPreferences sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref, MODE_PRIVATE);
                                next = new Intent(ConfirmOrderActivity.this, ChatViewActivity.class);
                                next.putExtra("ChatId", booking.getString("chat_id"));
                                // The doctor's name and id come from the preferences written when
                                // the doctor was chosen, and default to "" if they were never set.
                                next.putExtra("ChatName", sharedPreferences.getString(appConfigClass.docName, ""));
                                next.putExtra("ChatType", "Active");
                                next.putExtra("ChatDocId", sharedPreferences.getString(appConfigClass.docId, ""));
                            } else {
                                next = new Intent(ConfirmOrderActivity.this, AppointmentActivity.class);
                            }
                            Toast.makeText(ConfirmOrderActivity.this, "Appointment Booked", Toast.LENGTH_SHORT).show();
                            startActivity(next);
                            // Finishing means Back from the next screen does not return to this
                            // confirmation.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Books the service the intent names (its booking extras) for the logged-in patient.
     */
    static void bookAppointment(final AppCompatActivity activity, final AppConfigClass appConfigClass, Intent intent,
                                Response.Listener<JSONObject> listener) {
        // Every field is copied as a string from the intent. A missing extra is null, and
        // org.json's put with null removes the key, so it is not sent.
        JSONObject booking = new JSONObject();
        try {
            booking.put("prod_id", intent.getStringExtra("slot_prod_id"));
            booking.put("service_id", intent.getStringExtra("slot_service_id"));
            booking.put("saas_id", intent.getStringExtra("slot_saas_id"));
            booking.put("service", intent.getStringExtra("slot_service"));
            booking.put("date", intent.getStringExtra("date"));
            booking.put("time_slot", intent.getStringExtra("time_slot"));
            booking.put("price", intent.getStringExtra("price"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success handling is left to each caller's listener; only the failure toast is shared.
        AppRequest.send(activity, Request.Method.POST, appConfigClass.bookAppointment, booking, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Booking Error.Response", error.toString());
                Toast.makeText(activity, "Could Not Book. Please Choose Another Slot", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
