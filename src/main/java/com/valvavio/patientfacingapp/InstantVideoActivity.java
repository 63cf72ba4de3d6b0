/*
 * Shows an instant video consult with the confirm-order layout, and books it when "Start Now" is
 * tapped. The booking goes through ConfirmOrderActivity.bookAppointment, so it sends the same
 * extras and shows the same failure toast. On success, the booked appointment's id and the saved
 * doctor name open VideoActivity, and this screen closes.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * The instant video consult: shows it and its price; starting books it now and opens the call.
 */
public class InstantVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The confirm-order layout is reused, so its views keep their confirm-order ids.
        setContentView(R.layout.activity_confirm_order);
        final AppConfigClass appConfigClass = new AppConfigClass();
        final Intent intent = getIntent();
        getSupportActionBar().setTitle(intent.getStringExtra("slot_service"));

        ((TextView) findViewById(R.id.confirmOrderService)).setText(intent.getStringExtra("slot_service"));
        ((TextView) findViewById(R.id.confirmOrderDate)).setText(intent.getStringExtra("date"));
        ((TextView) findViewById(R.id.confirmOrderTime)).setText(intent.getStringExtra("time_slot") + " minutes");
        ((TextView) findViewById(R.id.confirmOrderPrice)).setText(intent.getStringExtra("price"));
        TextView start = findViewById(R.id.confirmOrderBtn);
        start.setText("Start Now");

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply's response.id becomes the AppointmentId that VideoActivity is started
                // with.
                ConfirmOrderActivity.bookAppointment(InstantVideoActivity.this, appConfigClass, intent, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Intent video = new Intent(InstantVideoActivity.this, VideoActivity.class);
                            video.putExtra("AppointmentId", response.getJSONObject("response").getString("id"));
                            // The doctor name comes from preferences, as on the confirm screen,
                            // and defaults to "".
                            video.putExtra("DocName", getSharedPreferences(appConfigClass.appSharedPref, MODE_PRIVATE)
                                    .getString(appConfigClass.docName, ""));
                            startActivity(video);
                            // Finishing means leaving the call does not return to this screen.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
