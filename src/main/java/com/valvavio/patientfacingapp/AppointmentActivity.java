/*
 * Lists appointments and lets the patient reschedule or cancel them. onCreate wires the list and
 * the slot grid, then calls getAppointments("active"); when that succeeds, it calls
 * getAppointments("past"), which appends to the same list, so upcoming rows come before past ones.
 * To reschedule, code outside this class sets rescheduleParam and calls getSlots, which fills the
 * grid with the first free day; Confirm adds that day and the chosen time to rescheduleParam and
 * posts it. post, which cancelAppointment also uses, hides the picker on success and reloads the
 * whole list from the start.
 */
package com.valvavio.patientfacingapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The patient's upcoming and past appointments, with rescheduling into a free slot of the same
 * schedule, cancelling and the details of one appointment.
 */
public class AppointmentActivity extends AppCompatActivity {

    /**
     * Must be set before Confirm is tapped; the Confirm handler adds "date" and "time" to this
     * object and posts it as the request body.
     */
    public JSONObject rescheduleParam;
    public String slotSaasID;
    private AppConfigClass appConfigClass;
    private ArrayList<HashMap<String, String>> appointments;
    private AppointmentListAdapter appointmentListAdapter;
    /**
     * Slot start times as "HH:mm", shared with the grid adapter.
     */
    private ArrayList<String> slotTimeArr;
    private BookSlotGridAdapter bookSlotGridAdapter;
    private TextView slotDate, emptyText;
    private LinearLayout bookSlotView;
    /**
     * The sdate of the day shown in the picker, or "" until getSlots succeeds; it is sent as
     * "date".
     */
    private String slotDay = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);
        getSupportActionBar().setTitle("Appointments");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appConfigClass = new AppConfigClass();

        appointments = new ArrayList<>();
        appointmentListAdapter = new AppointmentListAdapter(this, appointments);
        ((ListView) findViewById(R.id.appointList)).setAdapter(appointmentListAdapter);
        emptyText = findViewById(R.id.appointEmptyText);

        bookSlotView = findViewById(R.id.appointBookSlotView);
        slotDate = findViewById(R.id.appointSlotDate);
        slotTimeArr = new ArrayList<>();
        bookSlotGridAdapter = new BookSlotGridAdapter(this, slotTimeArr);
        ((GridView) findViewById(R.id.appointSlotGrid)).setAdapter(bookSlotGridAdapter);
        findViewById(R.id.appointSlotConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSlots resets the selection to "", so a slot chosen for an earlier schedule
                // cannot be confirmed.
                if (bookSlotGridAdapter.selectedSlot.isEmpty()) {
                    Toast.makeText(AppointmentActivity.this, "Please Select A Slot", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    rescheduleParam.put("date", slotDay);
                    rescheduleParam.put("time", bookSlotGridAdapter.selectedSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The body now has date in sdate's "yyyy-MM-dd" form and time as the chosen
                // "HH:mm" start, for example "09:30".
                post(appConfigClass.rescheduleAppointment, rescheduleParam, "Appointment Rescheduled");
            }
        });

        getAppointments("active");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it also closes an open slot picker
            // before leaving the screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open slot picker.
        if (bookSlotView.getVisibility() == View.VISIBLE) {
            bookSlotView.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Builds an error handler that always logs; with a null message it shows no toast.
     */
    private Response.ErrorListener logError(final String message) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Appointment Error.Response", error.toString());
                if (message != null) {
                    Toast.makeText(AppointmentActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Loads the upcoming appointments, then the past ones after them.
     */
    private void getAppointments(final String status) {
        AppRequest.send(this, Request.Method.GET, appConfigClass.getAppointments + "?status=" + status, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the active pass clears the list, so the past pass adds its rows after
                    // the upcoming ones.
                    if (status.equals("active")) {
                        appointments.clear();
                    }
                    JSONArray list = response.getJSONArray("response");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject appt = list.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        row.put("ApptId", appt.getString("id"));
                        row.put("ApptDocId", appt.getString("doctor_id"));
                        row.put("ApptDocName", appt.getString("doctor_name"));
                        row.put("ApptProductId", appt.getString("product_id"));
                        row.put("ApptSaasId", appt.getString("saas_id"));
                        row.put("ApptType", appt.getString("type"));
                        row.put("ApptAddress", appt.getString("address"));
                        // A date that is not in "yyyy-MM-dd" form throws, and the catch skips the
                        // rest of that response, including the follow-up fetch of past
                        // appointments.
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(appt.getString("date"));
                        row.put("ApptDate", new SimpleDateFormat("dd MMM yy").format(date));
                        row.put("ApptTime", appt.getString("time"));
                        row.put("ApptInfo", appt.getString("info"));
                        row.put("ApptApproval", appt.getString("approval"));
                        row.put("ApptCancelReason", appt.getString("cancel_reason"));
                        row.put("ApptCancelBy", appt.getString("cancel_by"));
                        // Each row is tagged with its pass, so showAppointDetail can label it
                        // "Past appointment" or "Upcoming appointment".
                        row.put("ApptActivePast", status);
                        appointments.add(row);
                    }
                    if (status.equals("active")) {
                        // Past appointments are fetched only after the active call succeeds, and
                        // the empty text is decided only once both calls are done.
                        getAppointments("past");
                    } else {
                        emptyText.setVisibility(appointments.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    // Notified after each pass, so upcoming rows appear before the past ones
                    // arrive.
                    appointmentListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, logError(null));
    }

    /**
     * Fills the slot picker with the earliest free day of the schedule.
     */
    public void getSlots(String saasId) {
        // The current time as "yyyy-MM-dd HH:mm:ss", with its one space written as %20 so it can
        // sit in the query string.
        String from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).replace(" ", "%20");
        AppRequest.send(this, Request.Method.GET, appConfigClass.getFreeSlots + "?doctor_id=&id=" + saasId + "&from=" + from, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            slotTimeArr.clear();
                            // Cleared before parsing, so the grid empties even if this schedule
                            // has no slots.
                            bookSlotGridAdapter.selectedSlot = "";
                            // Only the first day's array is used; any later days in "slots" are
                            // ignored.
                            JSONArray slotArr = response.getJSONObject("response").getJSONArray("slots").getJSONArray(0);
                            for (int i = 0; i < slotArr.length(); i++) {
                                // Characters 11 to 15 of "YYYY-MM-DD 09:30:00" give "09:30".
                                slotTimeArr.add(slotArr.getJSONObject(i).getString("start").substring(11, 16));
                            }
                            // The day comes from the first slot; an empty day array throws here,
                            // and the catch shows "No Slots Available".
                            slotDay = slotArr.getJSONObject(0).getString("sdate");
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(slotDay);
                            slotDate.setText(new SimpleDateFormat("MMM dd, yyyy").format(date));
                        } catch (Exception e) {
                            e.printStackTrace();
                            slotDate.setText("No Slots Available");
                        }
                        // Outside the try, so the grid redraws even after a failure, showing the
                        // cleared list.
                        bookSlotGridAdapter.notifyDataSetChanged();
                    }
                }, logError(null));
    }

    public void cancelAppointment(JSONObject cancelParam) {
        post(appConfigClass.cancelAppointment, cancelParam, "Appointment Cancelled");
    }

    /**
     * Posts a change of one appointment, then reloads the list.
     */
    private void post(String url, JSONObject body, final String done) {
        // On success it shows the done message, closes the picker and reloads both lists from the
        // active pass.
        AppRequest.send(this, Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(AppointmentActivity.this, done, Toast.LENGTH_SHORT).show();
                bookSlotView.setVisibility(View.GONE);
                getAppointments("active");
            }
        }, logError("Could Not Change The Appointment"));
    }

    public void showAppointDetail(String docName, String date, String time, String type, String apptId,
                                  String saasId, String productId, String docId, String activePast) {
        // The Share Records button opens RecordsActivity with no extras, so the appointment is not
        // passed on.
        new AlertDialog.Builder(this)
                .setTitle(docName)
                .setMessage(type + "\n" + date + " " + time + "\nAppointment No. " + apptId
                        + (activePast.equalsIgnoreCase("past") ? "\nPast appointment" : "\nUpcoming appointment"))
                .setPositiveButton("Share Records", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(AppointmentActivity.this, RecordsActivity.class));
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }
}
