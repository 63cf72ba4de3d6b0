package com.valvavio.patientfacingapp;

import android.support.v4.app.Fragment;

import org.json.JSONObject;

public class AssistanceTabActivity extends Fragment {

    public void getAiRequest(JSONObject aiResult) {
    }

    public void cancelAppt(String apptIds) {
    }

    public void getDocDetail(String docId, String docName) {
    }
}
