package com.valvavio.patientfacingapp;

import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;

public class AppointmentActivity extends AppCompatActivity {

    public JSONObject rescheduleParam;
    public String slotSaasID;

    public void getSlots(String saasId) {
    }

    public void cancelAppointment(JSONObject cancelParam) {
    }

    public void showAppointDetail(String docName, String date, String time, String type, String apptId,
                                  String saasId, String productId, String docId, String activePast) {
    }
}
