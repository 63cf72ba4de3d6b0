package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the video call: the call itself needs a video service and a camera that the app
 * does not hold. It names the appointment and the doctor, and its button ends the call.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        getSupportActionBar().setTitle("Video Consult");
        ((TextView) findViewById(R.id.videoDocName)).setText(getIntent().getStringExtra("DocName"));
        ((TextView) findViewById(R.id.videoAppointmentId)).setText("Appointment " + getIntent().getStringExtra("AppointmentId"));
        findViewById(R.id.videoEndCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
