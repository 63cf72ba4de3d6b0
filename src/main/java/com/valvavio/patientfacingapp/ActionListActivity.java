/*
 * Loads the patient's task records from the backend into a list and opens the record form to add
 * one. getTaskCategory fetches every record category, keeps the id of the one named Task in
 * taskCategoryId, and then calls getTasks, because that id goes into the task URL and into the
 * form's extras. getTasks clears and refills the shared tasks list in place and then notifies
 * recordViewListAdapter. onRestart calls getTasks again, so a record saved in the form shows up on
 * return. Both requests go through get, whose error handler shows the empty text and leaves the
 * list as it was.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The patient's tasks: the records of the category named "Task". Opened with GoToCreate "yes",
 * it opens the Task form at once.
 */
public class ActionListActivity extends AppCompatActivity {

    private AppConfigClass appConfigClass;
    /**
     * Row maps keyed by the names the adapter reads; getTasks clears and refills this same list
     * object and then notifies the adapter.
     */
    private ArrayList<HashMap<String, String>> tasks;
    private RecordViewListAdapter recordViewListAdapter;
    private TextView emptyText;
    /**
     * Stays null until the category list arrives, and also when no category is named Task; it is
     * put into the URL and the intent extra as it is.
     */
    private String taskCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_view);
        getSupportActionBar().setTitle("Actions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appConfigClass = new AppConfigClass();
        tasks = new ArrayList<>();
        recordViewListAdapter = new RecordViewListAdapter(this, tasks);
        ((ListView) findViewById(R.id.recordViewList)).setAdapter(recordViewListAdapter);
        emptyText = findViewById(R.id.recordViewEmptyText);
        emptyText.setText("You have no tasks yet");
        findViewById(R.id.recordViewAddNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTaskForm();
            }
        });
        // Starts the chain that loads the category id first and the task list second.
        getTaskCategory();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Runs when the activity comes back from being stopped, for example after the Task form
        // closes, so newly saved tasks are listed.
        getTasks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openTaskForm() {
        Intent intent = new Intent(this, RecordCreateActivity.class);
        intent.putExtra("CategoryId", taskCategoryId);
        intent.putExtra("CategoryName", "Task");
        startActivity(intent);
    }

    /**
     * GET helper shared by both loads; a failure logs the error and reveals the empty text without
     * touching the current rows.
     */
    private void get(String url, Response.Listener<JSONObject> listener) {
        AppRequest.send(this, Request.Method.GET, url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Task Error.Response", error.toString());
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Finds the id of the category named "Task", then lists its records or opens its form.
     */
    private void getTaskCategory() {
        get(appConfigClass.getRecordCategoryTypes, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray categories = response.getJSONArray("response");
                    // The loop has no break, so if several categories match without regard to
                    // case, such as "task" and "Task", the last one wins.
                    for (int i = 0; i < categories.length(); i++) {
                        if (categories.getJSONObject(i).getString("name").equalsIgnoreCase("Task")) {
                            taskCategoryId = categories.getJSONObject(i).getString("category");
                        }
                    }
                    // Checked only after the id is known, so the form receives it; getTasks still
                    // runs, so the list is ready when the form closes.
                    if ("yes".equalsIgnoreCase(getIntent().getStringExtra("GoToCreate"))) {
                        openTaskForm();
                    }
                    getTasks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getTasks() {
        // For catid 7 and patientId 12 this asks for
        // "...getSingleRecordData?catid=7&doctorId=12&patientId=12&sharedOrCreated=1&..." and only
        // the first page of 50.
        String url = appConfigClass.getSingleRecordData + "?catid=" + taskCategoryId + "&doctorId=" + AppConfigClass.patientId
                + "&patientId=" + AppConfigClass.patientId + "&sharedOrCreated=1&visibility=patient_view_visible"
                + "&pref=patient_view_pref&per_page=50&page=1";
        get(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Cleared first, so a reload replaces the rows instead of appending
                    // duplicates.
                    tasks.clear();
                    JSONObject responseObj = response.getJSONObject("response");
                    JSONObject pref = responseObj.getJSONObject("patient_view_pref");
                    JSONArray records = responseObj.getJSONArray("records");
                    // levels and prefs are parallel: index 2 reads "tertiary_field" and
                    // "tertiary_key" from pref and writes "RecordViewTernaryKey" and
                    // "RecordViewTernary" into the row.
                    String[] levels = {"Primary", "Secondary", "Ternary"};
                    String[] prefs = {"primary", "secondary", "tertiary"};
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        row.put("RecordViewID", record.getString("record_id"));
                        row.put("RecordUrl", record.getString("url"));
                        row.put("RecordType", "1");
                        for (int j = 0; j < levels.length; j++) {
                            // A level missing from pref is left out of the row; if "_field" is
                            // present but "_key" is not, getString throws and the catch drops the
                            // whole response.
                            if (pref.has(prefs[j] + "_field")) {
                                row.put("RecordView" + levels[j] + "Key", pref.getString(prefs[j] + "_field"));
                                // optString yields "" when the record has no value under the key
                                // that pref names.
                                row.put("RecordView" + levels[j], record.optString(pref.getString(prefs[j] + "_key")));
                            }
                        }
                        tasks.add(row);
                    }
                    // The empty text shows only when the response had no records.
                    emptyText.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
                    recordViewListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
