/*
 * Shows record categories with counts in two tabs, one for records the user created and one for
 * records shared with them, each filled by an authorised Volley GET whose JSON becomes a list of
 * string maps handed to a fresh RecordListAdapter. A selection mode is kept in showCheckbox and
 * driven by the delete and share menu items, the bottom bar and the back or home key. In that
 * mode, the ids held in recordListAdapter.recordIdArr are posted for deletion, or shared with a
 * doctor picked from a fetched list. The bottom bar's text decides what its tap does, so every
 * mode change rewrites that text, and intent extras choose the starting tab and mode. Response
 * callbacks and mode changes use the saved menu, so onCreateOptionsMenu has to have run before
 * they fire.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in fields shared by the lifecycle callbacks, the click listeners and the
 * Volley callbacks, which Volley delivers on the main thread, so these fields are not guarded
 * against concurrent access.
 */
public class RecordsActivity extends AppCompatActivity {

    /**
     * createdRecord and sharedRecord are the two tab panels that the tab clicks swap;
     * recordDocList takes the place of recordList while a doctor is being picked for sharing.
     */
    private RelativeLayout createdRecordTab,sharedRecordTab,createdRecord,sharedRecord,recordDocList;
    /**
     * tabHighlight1 underlines the created tab and tabHighlight2 the shared tab; exactly one is
     * made visible on every tab change.
     */
    private View tabHighlight1,tabHighlight2;
    private TextView createTabText,sharedTabText,bottomTextView,emptyText;
    private ListView recordList,sharedRecordList,docList;
    private LinearLayout addNew,tabHeader;
    private ProgressBar loader;
    private AppConfigClass appConfigClass;
    /**
     * Rows of the created tab, keyed RecordCat, RecordCount, RecordCatId and RecordType; cleared
     * before each load and pruned in place by deleteRecord.
     */
    private ArrayList<HashMap<String,String>> recordOverview;
    /**
     * Holds either the per-person shared overview (RecordType "0") or one doctor's shared
     * categories (RecordType "2"); sharedState says which of the two is loaded.
     */
    public ArrayList<HashMap<String,String>> sharedRecordOverview;
    /**
     * Category id, name and optional icon per category, appended by getRecordCategoryType.
     */
    public ArrayList<HashMap<String,String>> recordCategoryInfo;
    private RecordListAdapter recordListAdapter,sharedRecordListAdapter;
    boolean isScreen1;
    /**
     * True while rows are selectable; every change is followed by notifyDataSetChanged so the list
     * is redrawn with the new flag.
     */
    public boolean showCheckbox;
    /**
     * fromHomeMenu comes from the "RecordAdd" extra and, when 1, opens the category sheet once
     * categories load; fromNotification comes from "DocID"; sharedState is 1 while one doctor's
     * categories are shown, so back returns to the overview instead of closing.
     */
    private int fromHomeMenu = 0,fromNotification = 0,sharedState = 0;
    private RecordCategoryBottomSheet bottomSheetDialogFragment;
    /**
     * Scratch drawable reused for every tinted toolbar and menu icon; it is reassigned before each
     * use.
     */
    private Drawable whiteIcon;
    /**
     * Saved by onCreateOptionsMenu; item 0 carries the delete icon and item 1 the share icon, and
     * many callbacks toggle them by these indices.
     */
    private Menu menu;
    /**
     * Doctors shown in the share picker, each with DocId, DocName and optional VideoCost, ChatCost
     * and ClinicCost.
     */
    private ArrayList<HashMap<String,String>> docListData;
    private DocListAdapter docListAdapter;
    /**
     * Modal spinner shown only while shareRecord waits for its response.
     */
    private ProgressDialog progressBar;
    private NestedScrollView bottomSheet;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Set from the "ActivityName" extra and may be null when that extra is absent, which is why
     * getRecordOverview checks it for null first; the value "ChatViewActivity" starts the screen
     * in selection mode.
     */
    public String chatVariable = "";

    private float x1,x2,y1,y2;
    static final int MIN_DISTANCE = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_records);

        createdRecordTab = findViewById(R.id.recordCreateTab);
        sharedRecordTab = findViewById(R.id.recordSharedTab);
        recordDocList = findViewById(R.id.recordDocListLayout);
        createdRecord = findViewById(R.id.recordCreateLayout);
        sharedRecord = findViewById(R.id.recordSharedLayout);
        tabHighlight1 = findViewById(R.id.tabHighlight1);
        tabHighlight2 = findViewById(R.id.tabHighlight2);
        createTabText = findViewById(R.id.recordCreateTabTextTv);
        sharedTabText = findViewById(R.id.recordSharedTabTextTv);
        recordList = findViewById(R.id.recordCreateList);
        sharedRecordList = findViewById(R.id.recordSharedList);
        docList = findViewById(R.id.recordDocList);
        loader = findViewById(R.id.recordListLoader);

        // The lists are created here, before any request is sent, so response callbacks always
        // have a list to add to.
        appConfigClass = new AppConfigClass();
        recordOverview = new ArrayList<>();
        sharedRecordOverview = new ArrayList<>();
        recordCategoryInfo = new ArrayList<>();
        isScreen1 = true;
        showCheckbox = false;
        docListData = new ArrayList<>();
        progressBar = new ProgressDialog(this);

        tabHeader = findViewById(R.id.tabHeader);
        bottomTextView = findViewById(R.id.recordBottomTv);
        emptyText = findViewById(R.id.recordEmptyText);
        getSupportActionBar().setTitle("Records");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
        // SRC_IN keeps the arrow's shape and replaces its colour, giving a white icon whatever the
        // drawable's own colour is.
        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(whiteIcon);

        fromHomeMenu = getIntent().getIntExtra("RecordAdd", 0);
        fromNotification = getIntent().getIntExtra("DocID", 0);
        // A nonzero DocID extra opens straight on the shared panel and loads one doctor's
        // categories; because fromNotification stays nonzero, onResume never reloads the created
        // list for this screen.
        if (fromNotification != 0) {
            createdRecord.setVisibility(View.GONE);
            sharedRecord.setVisibility(View.VISIBLE);
            tabHighlight1.setVisibility(View.GONE);
            tabHighlight2.setVisibility(View.VISIBLE);
            getSharedDocData();
        }
        chatVariable = getIntent().getStringExtra("ActivityName");
        // Categories are fetched once per creation; the add sheet opened from the home menu waits
        // for this response.
        getRecordCategoryType();

        bottomSheet = findViewById(R.id.bottom_sheet);
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        addNew = findViewById(R.id.recordBottomAddNew);
        // The tap's action is picked by the bar's current text, compared ignoring case, so "ADD
        // NEW RECORD", "SHARE RECORD" and "DELETE RECORD" set elsewhere match "Add New RECORD",
        // "Share RECORD" and "Delete RECORD" here; any other text does nothing.
        addNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(bottomTextView.getText().toString().equalsIgnoreCase("Add New RECORD")) {
                    bottomSheetDialogFragment = new RecordCategoryBottomSheet();
                    bottomSheetDialogFragment.show(getSupportFragmentManager(),"Bottom Sheet Dialog Fragment");
                } else if(bottomTextView.getText().toString().equalsIgnoreCase("Share RECORD")) {
                    // Opens the doctor picker; the chosen doctor's id later reaches shareRecord,
                    // which sends the same selected ids.
                    getDocList();
                } else if(bottomTextView.getText().toString().equalsIgnoreCase("Delete RECORD")) {
                    // The selected ids go as the "ids" array; if put throws, the trace is printed
                    // and an empty object is still posted.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ids",recordListAdapter.recordIdArr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    deleteRecord(jsonObject);
                }
            }
        });

        createdRecordTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing the created tab restores both action groups, leaves any one-doctor
                // shared view by resetting sharedState, and reloads the list on every tap.
                createdRecord.setVisibility(View.VISIBLE);
                sharedRecord.setVisibility(View.GONE);
                tabHighlight1.setVisibility(View.VISIBLE);
                tabHighlight2.setVisibility(View.GONE);
                menu.setGroupVisible(0,true);
                menu.setGroupVisible(1,true);
                sharedState = 0;
                getRecordOverview();
            }
        });
        sharedRecordTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createdRecord.setVisibility(View.GONE);
                sharedRecord.setVisibility(View.VISIBLE);
                tabHighlight1.setVisibility(View.GONE);
                tabHighlight2.setVisibility(View.VISIBLE);
                // Hiding groups 0 and 1 keeps delete and share off the shared panel; the shared
                // overview is refetched on every tap.
                menu.setGroupVisible(0,false);
                menu.setGroupVisible(1,false);
                getSharedRecordOverview();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record_view, menu);
        // The icons are tied to positions 0 and 1, so the order of items in menu_record_view
        // decides which item gets delete and which gets share.
        whiteIcon = getResources().getDrawable(R.drawable.ic_delete);
        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        menu.getItem(0).setIcon(whiteIcon);

        whiteIcon = getResources().getDrawable(R.drawable.ic_share);
        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        menu.getItem(1).setIcon(whiteIcon);

        // Until this runs the field is null, and every menu.getItem call in the callbacks depends
        // on it being set.
        this.menu=menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.actionDelete:
                // First tap turns on selection for deletion, hides share and sets the bar to
                // DELETE RECORD; a tap while selection is already on posts the selected ids
                // instead.
                if (!showCheckbox) {
                    showCheckbox = true;
                    recordListAdapter.notifyDataSetChanged();
                    getSupportActionBar().setTitle("Select Records");
                    whiteIcon = getResources().getDrawable(R.drawable.ic_close);
                    whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                    getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                    menu.getItem(1).setVisible(false);
                    bottomTextView.setText("DELETE RECORD");
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ids",recordListAdapter.recordIdArr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    deleteRecord(jsonObject);
                }
                return true;

            case R.id.actionShare:
                // First tap turns on selection for sharing, hides delete and sets the bar to SHARE
                // RECORD; a tap while selection is on hides both actions and opens the doctor
                // picker.
                if (!showCheckbox) {
                    showCheckbox = true;
                    recordListAdapter.notifyDataSetChanged();
                    getSupportActionBar().setTitle("Select Records");
                    whiteIcon = getResources().getDrawable(R.drawable.ic_close);
                    whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                    getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                    menu.getItem(0).setVisible(false);
                    bottomTextView.setText("SHARE RECORD");
                } else {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                    getDocList();
                }
                return true;

            case android.R.id.home:
                // Home steps back one level: from the picker to selection, from selection to the
                // plain list, from one doctor's shared categories to the shared overview, and
                // otherwise closes the screen.
                if (showCheckbox) {
                    if (recordDocList.getVisibility() == View.VISIBLE) {
                        recordList.setVisibility(View.VISIBLE);
                        recordDocList.setVisibility(View.GONE);
                        docListData.clear();
                        recordListAdapter.notifyDataSetChanged();
                        getSupportActionBar().setTitle("Select Records");
                        addNew.setVisibility(View.VISIBLE);
                        tabHeader.setVisibility(View.VISIBLE);
                        menu.getItem(1).setVisible(true);
                    } else {
                        showCheckbox = false;
                        recordListAdapter.notifyDataSetChanged();
                        getSupportActionBar().setTitle("Records");
                        whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                        getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                        // After leaving selection, an empty created list hides both actions and
                        // shows the empty message; otherwise both actions and the add bar come
                        // back.
                        if (recordOverview.size() == 0) {
                            menu.getItem(0).setVisible(false);
                            menu.getItem(1).setVisible(false);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText("You have created no records yet");
                        } else {
                            menu.getItem(0).setVisible(true);
                            menu.getItem(1).setVisible(true);
                            bottomTextView.setText("ADD NEW RECORD");
                            emptyText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A one-doctor shared view counts as a level of its own, so it is left for the
                    // overview rather than finishing the activity.
                    if (sharedState == 1) {
                        sharedState = 0;
                        getSharedRecordOverview();
                    } else {
                        finish();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the home branch of onOptionsItemSelected so the system back key and the toolbar
        // arrow step back through the same levels.
        if (showCheckbox) {
            if (recordDocList.getVisibility() == View.VISIBLE) {
                recordList.setVisibility(View.VISIBLE);
                recordDocList.setVisibility(View.GONE);
                docListData.clear();
                recordListAdapter.notifyDataSetChanged();
                getSupportActionBar().setTitle("Select Records");
                addNew.setVisibility(View.VISIBLE);
                tabHeader.setVisibility(View.VISIBLE);
                menu.getItem(1).setVisible(true);
                // The picker is only reached through sharing, so the bar goes back to SHARE RECORD
                // and the next bottom tap reopens the picker.
                bottomTextView.setText("SHARE RECORD");
            } else {
                showCheckbox = false;
                recordListAdapter.notifyDataSetChanged();
                getSupportActionBar().setTitle("Records");
                whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
                whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                if (recordOverview.size() == 0) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText("You have created no records yet");
                } else {
                    menu.getItem(0).setVisible(true);
                    menu.getItem(1).setVisible(true);
                    bottomTextView.setText("ADD NEW RECORD");
                    emptyText.setVisibility(View.GONE);
                }
            }
        } else {
            if (sharedState == 1) {
                sharedState = 0;
                getSharedRecordOverview();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("On Resume","@@@@@@@@@@@@@@@@@");
        // The list is emptied before the reload so returning to the screen does not stack a second
        // copy of every row, and the adapter is told so it stops drawing rows that are gone.
        recordOverview.clear();
        if (recordListAdapter != null) {
            recordListAdapter.notifyDataSetChanged();
        }
        // The reload happens only when the screen did not open from a notification and the shared
        // layout is not showing: INVISIBLE at first, GONE once the created tab was chosen.
        if (fromNotification == 0 && sharedRecord.getVisibility() != View.VISIBLE) {
            getRecordOverview();
        }
    }

    /**
     * Loads the created tab: clears the rows, shows the spinner, then builds one row per entry of
     * response.response.recordCount, reading category, count and id.
     */
    private void getRecordOverview() {
        RequestQueue mRequestQueue = AppRequest.newQueue(RecordsActivity.this);
        String url = appConfigClass.getRecordOverview;
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // Cleared here as well because tab clicks call this without going through onResume.
        recordOverview.clear();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Response 1", response.toString());
                        loader.setVisibility(View.GONE);
                        try {
                            JSONObject subObject = response.getJSONObject("response");
                            JSONArray mRecordArr = subObject.getJSONArray("recordCount");
                            if(mRecordArr.length() > 0) {
                                for (int i = 0; i < mRecordArr.length(); i++) {
                                    JSONObject jResp = mRecordArr.getJSONObject(i);

                                    HashMap<String, String> mapData = new HashMap<>();
                                    mapData.put("RecordCat", jResp.getString("category"));
                                    mapData.put("RecordCount", jResp.getString("count"));
                                    mapData.put("RecordCatId", jResp.getString("id"));
                                    // The three loaders tag rows "1" (created), "0" (shared
                                    // overview) and "2" (one doctor's categories), so rows from
                                    // each source can be told apart.
                                    mapData.put("RecordType", "1");
                                    recordOverview.add(mapData);
                                }
                                // A new adapter is built on every successful load rather than
                                // notifying the old one, so recordListAdapter and its selected ids
                                // are replaced with each reload.
                                recordListAdapter = new RecordListAdapter(RecordsActivity.this, recordOverview);
                                recordList.setAdapter(recordListAdapter);
                                menu.getItem(0).setVisible(true);
                                menu.getItem(1).setVisible(true);
                                // Opening from the chat screen without the RecordAdd flag starts
                                // in selection mode, with the close icon and title set here; the
                                // bottom bar text is left as it was.
                                if(chatVariable!=null){
                                    if(chatVariable.equalsIgnoreCase("ChatViewActivity")){
                                        if(fromHomeMenu==0){
                                            showCheckbox = true;
                                            recordListAdapter.notifyDataSetChanged();
                                            getSupportActionBar().setTitle("Select Records");
                                            whiteIcon = getResources().getDrawable(R.drawable.ic_close);
                                            whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                                            getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
                                        }
                                    }
                                }
                            } else {
                                // An empty array shows the empty message and hides both actions,
                                // since there is nothing to delete or share.
                                emptyText.setVisibility(View.VISIBLE);
                                emptyText.setText("You have created no records yet");
                                menu.getItem(0).setVisible(false);
                                menu.getItem(1).setVisible(false);
                            }
                        } catch (Exception e) {
                            // A missing key or wrong type lands here; the trace is printed and no
                            // adapter is attached for this load.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Record Error.Response", error.toString());
                        loader.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Loads the shared overview, whose response.response is a plain array of entries with fname,
     * id and record_count; fname becomes the row label.
     */
    private void getSharedRecordOverview() {
        RequestQueue mRequestQueue = AppRequest.newQueue(RecordsActivity.this);
        String url = appConfigClass.getSharedRecordOverview;
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        sharedRecordOverview.clear();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Response", response.toString());
                        loader.setVisibility(View.GONE);
                        try {
                            JSONArray mRecordArr = response.getJSONArray("response");
                            if(mRecordArr.length() > 0) {
                                for (int i = 0; i < mRecordArr.length(); i++) {
                                    JSONObject jResp = mRecordArr.getJSONObject(i);

                                    HashMap<String, String> mapData = new HashMap<>();
                                    mapData.put("RecordCat", jResp.getString("fname"));
                                    mapData.put("RecordCatId", jResp.getString("id"));
                                    mapData.put("RecordCount", jResp.getString("record_count"));
                                    mapData.put("RecordType", "0");
                                    sharedRecordOverview.add(mapData);
                                }
                                sharedRecordListAdapter = new RecordListAdapter(RecordsActivity.this, sharedRecordOverview);
                                sharedRecordList.setAdapter(sharedRecordListAdapter);
                            } else {
                                emptyText.setVisibility(View.VISIBLE);
                                // Only the message is shown here; the actions are already hidden
                                // because the shared tab hid their groups.
                                emptyText.setText("No records have been shared with you.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Record Error.Response", error.toString());
                        loader.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    public void getSharedDocData() {
        RequestQueue mRequestQueue = AppRequest.newQueue(RecordsActivity.this);
        // The doctor and patient come from AppConfigClass statics, not from the DocID extra read
        // in onCreate.
        String url = appConfigClass.getSharedDocRecordList + "?doctorId=" + AppConfigClass.doctorId
                + "&patientId=" + AppConfigClass.patientId;
        // Set before the request so back already leads to the overview while this list is loading.
        sharedState = 1;
        sharedRecordOverview.clear();
        // The adapter does not exist yet when opened from a notification
        if (sharedRecordListAdapter != null) {
            sharedRecordListAdapter.notifyDataSetChanged();
        }
        loader.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Response", response.toString());
                        loader.setVisibility(View.GONE);
                        try {
                            JSONArray mRecordArr = response.getJSONArray("response");
                            for (int i = 0; i < mRecordArr.length(); i++) {
                                JSONObject jResp = mRecordArr.getJSONObject(i);

                                HashMap<String, String> mapData = new HashMap<>();
                                // The comparison is exact and case sensitive: an entry named
                                // "Consultation Notes" gets the fixed id "cn" and no category is
                                // read from it, while any other name keeps the server's category
                                // as its id.
                                if (!jResp.getString("name").equals("Consultation Notes")) {
                                    mapData.put("RecordCat", jResp.getString("name"));
                                    mapData.put("RecordCatId", jResp.getString("category"));
                                    mapData.put("RecordCount", jResp.getString("count"));
                                    mapData.put("RecordType", "2");
                                    sharedRecordOverview.add(mapData);
                                } else {
                                    mapData.put("RecordCat", jResp.getString("name"));
                                    mapData.put("RecordCount", jResp.getString("count"));
                                    mapData.put("RecordCatId", "cn");
                                    mapData.put("RecordType", "2");
                                    sharedRecordOverview.add(mapData);
                                }
                            }
                            // No empty message exists in this path; an empty array just attaches
                            // an adapter with no rows.
                            sharedRecordListAdapter = new RecordListAdapter(RecordsActivity.this, sharedRecordOverview);
                            sharedRecordList.setAdapter(sharedRecordListAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Record Error.Response", error.toString());
                        loader.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Pairs each server category with an icon from the local recordcatlist JSON by name, ignoring
     * case; with no match RecordCatIcon is absent, and with several matches the last one wins.
     */
    private void getRecordCategoryType() {
        RequestQueue mRequestQueue = AppRequest.newQueue(RecordsActivity.this);
        String url = appConfigClass.getRecordCategoryTypes;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Response", response.toString());
                        try {
                            // The local JSON is parsed inside the try, so if it fails to parse no
                            // categories are added at all.
                            JSONObject dataObject = new JSONObject(appConfigClass.recordCategoryJSON);
                            JSONArray recArr = dataObject.getJSONArray("recordcatlist");
                            JSONArray mRecordArr = response.getJSONArray("response");
                            for (int i = 0; i < mRecordArr.length(); i++) {
                                JSONObject jResp = mRecordArr.getJSONObject(i);
                                Log.d("Category Name", jResp.getString("name"));

                                HashMap<String, String> mapData = new HashMap<>();
                                mapData.put("RecordCatId", jResp.getString("category"));
                                mapData.put("RecordCatName", jResp.getString("name"));

                                for(int j=0; j<recArr.length(); j++) {
                                    JSONObject jObj = recArr.getJSONObject(j);
                                    if(jObj.getString("name").equalsIgnoreCase(jResp.getString("name"))) {
                                        mapData.put("RecordCatIcon",jObj.getString("icon"));
                                    }
                                }
                                // Rows are appended without clearing the list first; in this
                                // activity the method runs once, from onCreate.
                                recordCategoryInfo.add(mapData);
                            }
                            // The sheet is opened only after the categories exist, so a RecordAdd
                            // flag of 1 cannot show it with an empty category list.
                            if(fromHomeMenu == 1) {
                                bottomSheetDialogFragment = new RecordCategoryBottomSheet();
                                bottomSheetDialogFragment.show(getSupportFragmentManager(),"Bottom Sheet Dialog Fragment");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Record Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Posts the selected ids and, when response.response is "1", removes every matching row
     * locally without refetching; any other answer changes nothing and shows no message, and
     * selection mode stays on in both cases.
     */
    public void deleteRecord(final JSONObject jsonObject) {
        RequestQueue mRequestQueue = AppRequest.newQueue(RecordsActivity.this);
        String url = appConfigClass.deleteRecordCategory;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Response", response.toString());
                        try {
                            // The ids are read back from the request body captured by the final
                            // parameter, so the rows removed match exactly what was sent.
                            JSONArray mRecordArr = jsonObject.getJSONArray("ids");
                            if(response.getString("response").equalsIgnoreCase("1")) {
                                Toast.makeText(RecordsActivity.this,"Record Deleted Successfully",Toast.LENGTH_SHORT).show();
                                for(int i=0; i<mRecordArr.length(); i++) {
                                    // Ids are compared as decimal strings: id 42 becomes "42" and
                                    // matches a row whose RecordCatId is "42".
                                    String idData = Integer.toString(mRecordArr.getInt(i));
                                    // Walking from the end means a removal never shifts rows that
                                    // are still to be checked, so every row with that id goes.
                                    for(int j=recordOverview.size()-1; j>=0; j--) {
                                        HashMap<String,String> mapData = recordOverview.get(j);
                                        if(idData.equals(mapData.get("RecordCatId"))) {
                                            recordOverview.remove(mapData);
                                        }
                                    }
                                }
                                // Deleting the last row hides both actions and shows the empty
                                // message, as an empty load does.
                                if(recordOverview.size() == 0) {
                                    menu.getItem(0).setVisible(false);
                                    menu.getItem(1).setVisible(false);
                                    emptyText.setVisibility(View.VISIBLE);
                                    emptyText.setText("You have created no records yet");
                                }
                                recordListAdapter.notifyDataSetChanged();
                                // Clear the selected ids
                                for(int k=recordListAdapter.recordIdArr.length()-1; k>=0; k--) {
                                    // Removing from the last index down keeps lower indices valid;
                                    // with three selected ids k runs 2, 1, 0 and the array ends
                                    // empty.
                                    recordListAdapter.recordIdArr.remove(k);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Record Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    public void shareRecord(String docID) {

        // The body holds the selected ids, the chosen doctor's id and the patient id from
        // AppConfigClass.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ids",recordListAdapter.recordIdArr);
            jsonObject.put("docId", docID);
            jsonObject.put("userId", AppConfigClass.patientId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestQueue mRequestQueue = AppRequest.newQueue(RecordsActivity.this);
        progressBar.setMessage("Updating Record Data...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A non-cancelable dialog blocks the screen until the response or the error callback
        // dismisses it.
        progressBar.setCancelable(false);
        progressBar.show();
        String url = appConfigClass.shareRecordCategory;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Shared Record Response", response.toString());
                        progressBar.dismiss();
                        try {
                            // Success here is the string "success", unlike deleteRecord, which
                            // looks for "1".
                            if(response.getString("response").equalsIgnoreCase("success")) {
                                Toast.makeText(RecordsActivity.this,"Record Shared Successfully",Toast.LENGTH_SHORT).show();
                                // On success the picker closes and the selected ids are cleared;
                                // the error path also closes the picker but keeps the ids.
                                closeSharePicker();
                                // Clear the selected ids
                                for(int k=recordListAdapter.recordIdArr.length()-1; k>=0; k--) {
                                    recordListAdapter.recordIdArr.remove(k);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Doc Error.Response", error.toString());
                        progressBar.dismiss();
                        closeSharePicker();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        // Twenty-second timeout with one retry; with Volley's default backoff multiplier of 1 the
        // retry waits 20000 + 20000 × 1 = 40000 ms, so a failure can take about a minute to reach
        // the error callback.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(20000, 1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Leaves the doctor picker for the records list, with its usual title, bars and actions,
     * whether the share went through or failed.
     */
    private void closeSharePicker() {
        recordDocList.setVisibility(View.GONE);
        recordList.setVisibility(View.VISIBLE);
        showCheckbox = false;
        recordListAdapter.notifyDataSetChanged();
        getSupportActionBar().setTitle("Records");
        whiteIcon = getResources().getDrawable(R.drawable.ic_arrow_back);
        whiteIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(whiteIcon);
        bottomTextView.setText("ADD NEW RECORD");
        addNew.setVisibility(View.VISIBLE);
        tabHeader.setVisibility(View.VISIBLE);
        // Both actions are shown again whatever the list size, since sharing never removes rows.
        menu.getItem(0).setVisible(true);
        menu.getItem(1).setVisible(true);
    }

    /**
     * The title and the hidden bars change at once, but recordList is swapped for the picker only
     * when the response parses, in the success path.
     */
    public void getDocList() {
        RequestQueue mRequestQueue = AppRequest.newQueue(RecordsActivity.this);
        getSupportActionBar().setTitle("Select Doctor");
        addNew.setVisibility(View.GONE);
        tabHeader.setVisibility(View.GONE);
        String url = appConfigClass.getDocList + "?id=6";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject resObj = response.getJSONObject("response");
                            JSONArray userArr = resObj.getJSONArray("user");
                            // Each load replaces the doctors of an earlier one.
                            docListData.clear();
                            for (int i = 0; i < userArr.length(); i++) {
                                JSONObject obj = userArr.getJSONObject(i);
                                HashMap<String, String> mapData = new HashMap<>();
                                mapData.put("DocId",obj.getString("id"));
                                mapData.put("DocName",obj.getString("fname"));

                                // Each service's mode, compared ignoring case, picks the key its
                                // interfaceDocPrice is stored under; other modes are ignored, a
                                // missing mode leaves its key absent, and a repeated mode keeps
                                // the last price.
                                JSONArray servArr = obj.getJSONArray("serv");
                                for(int j=0; j<servArr.length(); j++) {
                                    JSONObject servObj = servArr.getJSONObject(j);
                                    if(servObj.getString("mode").equalsIgnoreCase("Video")) {
                                        mapData.put("VideoCost",servObj.getString("interfaceDocPrice"));
                                    } else if(servObj.getString("mode").equalsIgnoreCase("Chat")) {
                                        mapData.put("ChatCost",servObj.getString("interfaceDocPrice"));
                                    } else if(servObj.getString("mode").equalsIgnoreCase("Clinic")) {
                                        mapData.put("ClinicCost",servObj.getString("interfaceDocPrice"));
                                    }
                                }
                                docListData.add(mapData);
                            }
                            recordList.setVisibility(View.GONE);
                            recordDocList.setVisibility(View.VISIBLE);

                            // A new adapter is built each load over the cleared and refilled
                            // docListData.
                            docListAdapter = new DocListAdapter(RecordsActivity.this, docListData);
                            docList.setAdapter(docListAdapter);
                        }  catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Doc Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Makes v visible and slides it from one width to the left into place over 500 ms; for a width
     * of 1080 it starts at x -1080, and a view not yet laid out has width 0 and does not move.
     */
    public void slideLeftScreen1(View v) {
        v.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                -v.getWidth(),
                0,
                0,
                0);
        animate.setDuration(500);
        // Fill-after keeps the final position drawn once the animation ends; a view animation
        // moves only the drawing, not the view's bounds.
        animate.setFillAfter(true);
        v.startAnimation(animate);
    }

    /**
     * Same as slideLeftScreen1 but entering from the right: it starts one width to the right and
     * ends in place.
     */
    public void slideLeftScreen2(View v) {
        v.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                v.getWidth(),
                0,
                0,
                0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);
    }

    /**
     * Slides v one width to the left over 500 ms and leaves its visibility as it was, so the view
     * is still laid out at its original place after it has moved off screen.
     */
    public void slideRightScreen1(View v) {
        TranslateAnimation animate = new TranslateAnimation(
                0,
                -v.getWidth(),
                0,
                0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);
    }

    /**
     * Slides v one width to the right, the mirror of slideRightScreen1, and also leaves its
     * visibility unchanged.
     */
    public void slideRightScreen2(View v) {
        TranslateAnimation animate = new TranslateAnimation(
                0,
                v.getWidth(),
                0,
                0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);
    }
}
