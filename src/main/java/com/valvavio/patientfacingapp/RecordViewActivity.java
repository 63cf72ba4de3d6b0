/*
 * Shows one category of a patient's records as a list that is filled from the server with Volley,
 * and lets the user open, delete or share the rows they have selected. onCreate reads the
 * category, record type and doctor id from the intent and the local database, then loads either
 * consultant notes (catId "cn") or ordinary records into recordViews. recordViews is the list of
 * string maps that RecordViewListAdapter displays. The adapter's deleteRecordObj, shareObj and
 * recordIDArr hold the current selection: the delete and share menu items read them, and
 * deleteRecord and shareRecord post them and then empty recordIDArr. Each request builds its own
 * queue through AppRequest and sends JSON headers. Ordinary records also keep the raw response
 * JSON, which showMoreInfoView passes on to RecordsMoreInfoActivity.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordViewActivity extends AppCompatActivity {

    /**
     * Used as the action bar title and passed on to RecordCreateActivity as CategoryName.
     */
    private String catName;
    /**
     * "cn" sends onCreate to getConsultantNote; any other value goes into the catid query and is
     * checked against "21" in showMoreInfoView.
     */
    private String catId;
    /**
     * Taken from the first stored user, then replaced by AppConfigClass.doctorId when recordType
     * is "0"; sent as the doctor id in record and note queries.
     */
    private String docId;
    /**
     * Sent as sharedOrCreated and copied into every row; the value "0" hides the add button and
     * switches docId.
     */
    private String recordType;
    private FloatingActionButton addNewFab;
    private ListView recordViewList;
    private ListView docList;
    private ProgressBar loader;
    private TextView emptyText;
    private RelativeLayout recordListLayout;
    private RelativeLayout docListLayout;

    /**
     * The same list object is given to every RecordViewListAdapter this activity creates, so rows
     * are added and removed here and then shown by calling notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> recordViews;
    private ArrayList<HashMap<String, String>> docListData;

    private RecordViewListAdapter recordViewListAdapter;
    private DocListAdapter docListAdapter;

    private AppDatabaseManager appDatabaseManager;

    private AppConfigClass appConfigClass;
    private Menu menu;
    private RelativeLayout moreInfoView;
    /**
     * Each response object from a record page is appended here, so after two pages it holds two
     * entries; it is passed whole to the detail screen.
     */
    private JSONArray recordDetailsArr;
    private JSONObject recordDetailObj;
    /**
     * recordArr and fieldDic are overwritten on every page, so they only ever hold the latest
     * page's records and field dictionary.
     */
    private JSONArray recordArr;
    private JSONObject fieldDic;
    private Button btnLoadMore;
    /**
     * 1-based page sent to the record endpoint; Load More raises it by one and the new rows are
     * appended.
     */
    private int pageNumber = 1;
    /**
     * per_page for consultant notes; Load More raises it by 10 and the whole list is fetched
     * again.
     */
    private int consultPerPage = 10;
    /**
     * Modal spinner that can't be cancelled; only shareRecord shows and dismisses it.
     */
    private ProgressDialog progressBar;
    public ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_view);

        recordViewList = findViewById(R.id.recordViewList);
        docList = findViewById(R.id.recordViewDocList);

        recordListLayout = findViewById(R.id.recordViewListLayout);
        docListLayout = findViewById(R.id.recordViewDocListLayout);

        addNewFab = findViewById(R.id.recordViewAddNew);

        loader = findViewById(R.id.recordViewLoader);
        emptyText = findViewById(R.id.recordViewEmptyText);

        appConfigClass = new AppConfigClass();

        // Both lists are created before any adapter, so each adapter holds these same instances.
        recordViews = new ArrayList<HashMap<String, String>>();
        docListData = new ArrayList<HashMap<String, String>>();

        catName = getIntent().getStringExtra("RecordCatName");
        catId = getIntent().getStringExtra("RecordCatId");
        recordType = getIntent().getStringExtra("RecordType");
        appDatabaseManager = new AppDatabaseManager(RecordViewActivity.this);

        // Later loads change recordViews in place and notify this adapter, until getConsultantNote
        // replaces it.
        recordViewListAdapter = new RecordViewListAdapter(RecordViewActivity.this,recordViews);
        recordViewList.setAdapter(recordViewListAdapter);

        recordDetailsArr = new JSONArray();
        recordArr = new JSONArray();
        fieldDic = new JSONObject();

        getSupportActionBar().setTitle(catName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the back arrow white so it stays visible on the action bar.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // docId comes from the first user row; if none is stored and recordType is not "0", docId
        // stays null and is concatenated into URLs as the text null.
        List<AppUserManager> appUserDetails = appDatabaseManager.getUserData();

        if(appUserDetails.size() > 0) {
            docId = Integer.toString(appUserDetails.get(0).getUserId());
        }

        if (recordType.equals("0")) {
            docId = Integer.toString(AppConfigClass.doctorId);
        }

        // The first request must ask for page 1; Load More advances the counter after this.
        pageNumber = 1;
        if(catId.equals("cn")) {
            getConsultantNote();
        } else {
            getSingleRecordData(recordType);
        }

        // The dialog is built after the first load has been queued; only shareRecord uses it, so
        // this order is enough.
        progressBar = new ProgressDialog(RecordViewActivity.this);
        progressBar.setMessage("Updating Record Data...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setCancelable(false);

        Log.d("Record Type",recordType);
        // With record type "0" the user can't add records, so the add button is hidden.
        if(recordType.equals("0")) {
            addNewFab.setVisibility(View.GONE);
        }

        // Opens the create screen for this category; the list here is not reloaded when that
        // screen returns.
        addNewFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecordViewActivity.this,RecordCreateActivity.class);
                intent.putExtra("CategoryId",catId);
                intent.putExtra("CategoryName",catName);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record_view, menu);
        // Menu items are set up by position, so item 0 of menu_record_view must be delete and item
        // 1 must be share.
        Drawable buyDrawable = getResources().getDrawable(R.drawable.ic_delete);
        buyDrawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        menu.getItem(0).setIcon(buyDrawable);

        Drawable shareDrawable = getResources().getDrawable(R.drawable.ic_share);
        shareDrawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        menu.getItem(1).setIcon(shareDrawable);

        // The menu is stored so that setMenuVisible can toggle both groups later.
        this.menu = menu;
        this.menu.setGroupVisible(0,true);
        this.menu.setGroupVisible(1,true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // getJSONArray throws when the selection has no "ids" key; that case is caught and
            // shows the same prompt as an empty selection.
            case R.id.actionDelete:
                Log.d("Deleting Obj",recordViewListAdapter.deleteRecordObj.toString());
                try {
                    if(recordViewListAdapter.deleteRecordObj.getJSONArray("ids").length() > 0) {
                        deleteRecord(recordViewListAdapter.deleteRecordObj);
                    } else {
                        Toast.makeText(RecordViewActivity.this, "Please Select A Record To Delete", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RecordViewActivity.this, "Please Select A Record To Delete", Toast.LENGTH_LONG).show();
                }
                break;
            // A non-empty selection only opens the doctor list here; the actual share is posted
            // later by shareRecord with the chosen doctor id.
            case R.id.actionShare:
                try {
                    if(recordViewListAdapter.deleteRecordObj.getJSONArray("ids").length() > 0) {
                        getDocList();
                    } else {
                        Toast.makeText(RecordViewActivity.this, "Please Select A Record To Share", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RecordViewActivity.this, "Please Select A Record To Share", Toast.LENGTH_LONG).show();
                }
                break;
            // Back in the action bar works like the system back key: when the list is hidden, it
            // restores the list instead of leaving.
            case android.R.id.home:
                if(recordViewList.getVisibility() == View.INVISIBLE) {
                    recordListLayout.removeView(moreInfoView);
                    recordViewList.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true marks the delete, share and home items as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        // If the list is hidden, the detail view is removed and the list shown again; otherwise
        // the activity closes.
        if(recordViewList.getVisibility() == View.INVISIBLE) {
            recordListLayout.removeView(moreInfoView);
            recordViewList.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    /**
     * Requests one page of ten records for this category and appends them as rows; for example,
     * with pageNumber 2 the query ends in page=2 and those records follow the first ten already
     * shown.
     */
    private void getSingleRecordData(final String recordType) {

        RequestQueue queue = AppRequest.newQueue(this);

        // Query parameters carry the category, doctor, patient, the shared-or-created flag, a
        // fixed per_page of 10 and the current page.
        String getPatientDetail = appConfigClass.getSingleRecordData+"?catid="+catId+"&doctorId="+docId+"&patientId="+AppConfigClass.patientId+"&sharedOrCreated="+recordType+
                "&visibility=patient_view_visible&pref=patient_view_pref&per_page=10&"+
                "page="+pageNumber;
        Log.d("URL",getPatientDetail);
        // The spinner is shown and the empty text hidden until the response or error arrives.
        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        JsonObjectRequest request = new JsonObjectRequest(JsonRequest.Method.GET,getPatientDetail,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Record Response",response.toString());
                        loader.setVisibility(View.GONE);
                        emptyText.setVisibility(View.GONE);

                        try {
                            // Expected shape: response holds records, field-dictionary and
                            // patient_view_pref; if any of these is missing, the catch shows the
                            // empty text.
                            JSONObject responseObj = response.getJSONObject("response");

                            // recordDetailObj keeps only the latest response, while
                            // recordDetailsArr keeps every page.
                            recordDetailObj = responseObj;
                            recordDetailsArr.put(responseObj);

                            recordArr = responseObj.getJSONArray("records");
                            fieldDic = responseObj.getJSONObject("field-dictionary");

                            // Each preference pairs a display label (…_field) with the record key
                            // that holds the value (…_key); the primary pair is required, and
                            // getString throws if it is missing.
                            JSONObject pref = responseObj.getJSONObject("patient_view_pref");

                            String primaryKeyName = pref.getString("primary_field");
                            String primaryKey = pref.getString("primary_key");
                            // Secondary and tertiary pairs are optional; an empty string here
                            // means the pair is not configured.
                            String secondaryKeyName = "";
                            if(pref.has("secondary_field")) {
                                secondaryKeyName = pref.getString("secondary_field");
                            }
                            String secondaryKey = "";
                            if(pref.has("secondary_key")) {
                                secondaryKey = pref.getString("secondary_key");
                            }
                            String ternaryKeyName = "";
                            if(pref.has("tertiary_field")) {
                                ternaryKeyName = pref.getString("tertiary_field");
                            }
                            String ternaryKey = "";
                            if(pref.has("tertiary_key")) {
                                ternaryKey = pref.getString("tertiary_key");
                            }

                            JSONArray recordResponse = responseObj.getJSONArray("records");
                            // Each record becomes one row; record_id, the primary key value and
                            // url are required, so a record without them ends the loop, and rows
                            // already added stay in recordViews.
                            for(int i=0;i<recordResponse.length();i++) {

                                HashMap<String,String> obj = new HashMap<String, String>();

                                obj.put("RecordViewID",recordResponse.getJSONObject(i).getString("record_id"));
                                obj.put("RecordViewPrimaryKey", primaryKeyName);
                                obj.put("RecordViewPrimary", recordResponse.getJSONObject(i).getString(primaryKey));

                                // The label is stored whenever it is configured, but the value
                                // only when this record has the key, so a row can carry a label
                                // with no value.
                                if(!secondaryKeyName.equals("")) {
                                    obj.put("RecordViewSecondaryKey", secondaryKeyName);
                                }
                                if(!secondaryKey.equals("")) {
                                    if(recordResponse.getJSONObject(i).has(secondaryKey)) {
                                        obj.put("RecordViewSecondary", recordResponse.getJSONObject(i).getString(secondaryKey));
                                    }
                                }
                                if(!ternaryKeyName.equals("")) {
                                    obj.put("RecordViewTernaryKey", ternaryKeyName);
                                }
                                if(!ternaryKey.equals("")) {
                                    if(recordResponse.getJSONObject(i).has(ternaryKey)) {
                                        obj.put("RecordViewTernary", recordResponse.getJSONObject(i).getString(ternaryKey));
                                    }
                                }
                                obj.put("RecordType",recordType);
                                obj.put("RecordUrl",recordResponse.getJSONObject(i).getString("url"));

                                recordViews.add(obj);
                            }

                            // Rows are added to the list the adapter already holds, so a notify is
                            // enough and no new adapter is needed.
                            recordViewListAdapter.notifyDataSetChanged();

                            Log.d("Length",""+recordViews.size());
                            // A footer is added only when the total row count is exactly 10. A
                            // first page of 10 gets the button; after the next page the count is
                            // 20 and no second footer is added. A first page of 7 gets no button.
                            if(recordViews.size() == 10) {
                                btnLoadMore = new Button(RecordViewActivity.this);
                                btnLoadMore.setText("Load More");
                                recordViewList.addFooterView(btnLoadMore);
                                btnLoadMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The page number is raised before the call, because
                                        // getSingleRecordData reads it when it builds the URL.
                                        pageNumber = pageNumber + 1;
                                        getSingleRecordData(recordType);
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure shows the empty text even when rows from earlier
                            // pages are still listed.
                            emptyText.setVisibility(View.VISIBLE);
                        }

                    }
                },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        ){
            // The token is read from the static AppConfigClass.loginToken when Volley sends the
            // request, not when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);

                headers.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        queue.add(request);
    }

    /**
     * Posts the selection object to the delete endpoint and, when the server answers "1", removes
     * the matching rows and clears the selection.
     */
    public void deleteRecord(final JSONObject deleteRecord) {

        RequestQueue queue = AppRequest.newQueue(this);

        String recordDeletePost = appConfigClass.deleteRecord;

        try {
            // This changes the caller's object; when called from the menu, that object is the
            // adapter's own deleteRecordObj.
            deleteRecord.put("shared",0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(JsonRequest.Method.POST,recordDeletePost,deleteRecord,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Record Response",response.toString());

                JSONArray deleteArr = null;
                try {
                    // The ids come from the object that was sent, not from the response.
                    deleteArr = deleteRecord.getJSONArray("ids");
                    String res = response.getString("response");
                    // Any answer other than "1" leaves both the rows and the selection as they
                    // are.
                    if(res.equalsIgnoreCase("1")) {
                        Toast.makeText(RecordViewActivity.this,"Record Deleted Successfully",Toast.LENGTH_SHORT).show();
                        // A row is removed when its RecordViewID equals the id text.
                        for(int i=0;i<deleteArr.length();i++) {
                            // getInt needs numeric ids; each one is turned into text to match the
                            // string ids stored in the rows.
                            String delId = Integer.toString(deleteArr.getInt(i));
                            // Walking backwards keeps removals from shifting rows not yet checked;
                            // with three rows, removing index 2 leaves indexes 1 and 0 in place.
                            for(int m=recordViews.size()-1;m>=0;m--) {
                                HashMap obj = recordViews.get(m);
                                if(delId.equals(obj.get("RecordViewID"))) {
                                    recordViews.remove(obj);
                                }
                            }
                        }

                        // Clear the selection, removing from the end so no entry is skipped
                        for(int j=recordViewListAdapter.recordIDArr.length()-1;j>=0;j--) {
                            recordViewListAdapter.recordIDArr.remove(j);
                        }
                        recordViewListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        },new Response.ErrorListener(){
            // A failed delete is only logged, so the rows and the selection stay as they were.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Record Error.Response", error.toString());
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);

                headers.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        queue.add(request);
    }

    /**
     * The parameter is the chosen doctor and hides the docId field inside this method.
     */
    public void shareRecord(final String docId) {

        try {
            // Without a separate share object, the delete selection is used. It is then the same
            // object, so it also gets docId and userId.
            if(recordViewListAdapter.shareObj == null) {
                recordViewListAdapter.shareObj = recordViewListAdapter.deleteRecordObj;
            }
            recordViewListAdapter.shareObj.put("docId",docId);
            recordViewListAdapter.shareObj.put("userId",AppConfigClass.patientId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestQueue queue = AppRequest.newQueue(this);

        // The spinner blocks the screen until the response or the error dismisses it.
        progressBar.show();

        String sharePatientPost = appConfigClass.shareRecord;

        JsonObjectRequest docRequest = new JsonObjectRequest(JsonRequest.Method.POST,sharePatientPost,recordViewListAdapter.shareObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Shared Record Response",response.toString());
                        progressBar.dismiss();

                        try {
                            String res = response.getString("response");
                            // Sharing counts as done only when the answer is "success"; deleting
                            // expects "1".
                            if(res.equalsIgnoreCase("success")) {
                                Toast.makeText(RecordViewActivity.this,"Record Shared Successfully",Toast.LENGTH_SHORT).show();
                                // A successful share returns from the doctor list to the record
                                // list.
                                docListLayout.setVisibility(View.GONE);
                                recordListLayout.setVisibility(View.VISIBLE);

                                // Clear the selection, removing from the end so no entry is skipped
                                for(int i=recordViewListAdapter.recordIDArr.length()-1;i>=0;i--) {
                                    recordViewListAdapter.recordIDArr.remove(i);
                                }
                                recordViewListAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener(){
            // On error the record list is shown again, but the selection is kept so the user can
            // try again.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                progressBar.dismiss();
                docListLayout.setVisibility(View.GONE);
                recordListLayout.setVisibility(View.VISIBLE);
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);

                headers.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        // A 20000 ms timeout with one retry and backoff multiplier 1.0, so the retry also waits up
        // to 20 seconds.
        docRequest.setRetryPolicy(new DefaultRetryPolicy(20000,1,1.0f));
        queue.add(docRequest);
    }

    /**
     * Fills docListData with the doctors, binds a new DocListAdapter, and swaps the record layout
     * for the doctor layout. Unlike the other requests, it sends only App-Origin and no
     * Authorization header.
     */
    public void getDocList() {

        RequestQueue queue = AppRequest.newQueue(this);

        loader.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // The query value is fixed and sent exactly as written.
        String getDisease = appConfigClass.getDocList+"?id=6";

        JsonObjectRequest request = new JsonObjectRequest(JsonRequest.Method.GET,getDisease,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        loader.setVisibility(View.GONE);
                        emptyText.setVisibility(View.GONE);

                        try {
                            JSONObject responseObj = response.getJSONObject("response");
                            JSONArray doctorArr = responseObj.getJSONArray("user");
                            // Clearing first means that opening share again replaces the doctors
                            // instead of listing them twice.
                            docListData.clear();

                            for(int i=0;i<doctorArr.length();i++) {
                                JSONObject docObj = doctorArr.getJSONObject(i);

                                HashMap<String,String> obj = new HashMap<String, String>();
                                obj.put("DocId",docObj.getString("id"));
                                obj.put("DocName",docObj.getString("fname"));

                                // A price is stored for each known mode: Video, Chat or Clinic.
                                // Other modes are skipped, and a later entry with the same mode
                                // overwrites the earlier one.
                                JSONArray serviceArr = docObj.getJSONArray("serv");
                                for(int j=0;j<serviceArr.length();j++) {
                                    JSONObject serviceObj =serviceArr.getJSONObject(j);
                                    if(serviceObj.getString("mode").equalsIgnoreCase("Video")) {
                                        obj.put("VideoCost",serviceObj.getString("interfaceDocPrice"));
                                    } else if(serviceObj.getString("mode").equalsIgnoreCase("Chat")) {
                                        obj.put("ChatCost",serviceObj.getString("interfaceDocPrice"));
                                    } else if(serviceObj.getString("mode").equalsIgnoreCase("Clinic")) {
                                        obj.put("ClinicCost",serviceObj.getString("interfaceDocPrice"));
                                    }
                                }

                                docListData.add(obj);

                            }

                            // The layouts are swapped only after parsing succeeds, so a bad
                            // response leaves the record list in place with the empty text shown.
                            recordListLayout.setVisibility(View.GONE);
                            docListLayout.setVisibility(View.VISIBLE);
                            docListAdapter = new DocListAdapter(RecordViewActivity.this,docListData);
                            docList.setAdapter(docListAdapter);

                        } catch (Exception e) {
                            e.printStackTrace();
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    }
                },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                return headers;
            }
        };

        queue.add(request);
    }

    /**
     * menu is null until onCreateOptionsMenu has run, so this must not be called before the action
     * bar menu exists.
     */
    public void setMenuVisible(boolean visibility) {
        menu.setGroupVisible(0,visibility);
        menu.setGroupVisible(1,visibility);
    }

    /**
     * For category "21", the detail screen gets only the latest page's records and the field
     * dictionary. For any other category, it gets every page's full responses. After two pages,
     * recordDetailsArr has two entries but recordArr has only the second page.
     */
    public void showMoreInfoView(String recordId) {

        Log.d("Record Id",recordId);

        if(!catId.equalsIgnoreCase("21")) {
            Intent obsDetailsIntent = new Intent(RecordViewActivity.this,RecordsMoreInfoActivity.class);
            obsDetailsIntent.putExtra("CatId",catId);
            obsDetailsIntent.putExtra("RecordId",recordId);
            obsDetailsIntent.putExtra("RecordDetail",recordDetailsArr.toString());
            startActivity(obsDetailsIntent);
        } else {
            Intent obsDetailsIntent = new Intent(RecordViewActivity.this,RecordsMoreInfoActivity.class);
            obsDetailsIntent.putExtra("CatId",catId);
            obsDetailsIntent.putExtra("RecordId",recordId);
            obsDetailsIntent.putExtra("RecordDetail",recordArr.toString());
            obsDetailsIntent.putExtra("RecordFieldDic",fieldDic.toString());
            startActivity(obsDetailsIntent);
        }

    }

    /**
     * Consultant notes always ask for the first page and get more rows by raising per_page, unlike
     * getSingleRecordData, which raises page. Parsed notes replace the rows in recordViews.
     */
    public void getConsultantNote() {

        RequestQueue queue = AppRequest.newQueue(this);

        loader.setVisibility(View.VISIBLE);

        // Only per_page changes between loads; no page parameter is sent.
        String getPatientDetail = appConfigClass.getConsultantData+"?doctor_id="+docId+"&patient_id="+AppConfigClass.patientId+"&per_page="+consultPerPage;

        JsonObjectRequest request = new JsonObjectRequest(JsonRequest.Method.GET,getPatientDetail,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Consult List Response",response.toString());
                        loader.setVisibility(View.GONE);
                        emptyText.setVisibility(View.GONE);

                        try {

                            JSONObject responseObj = response.getJSONObject("response");
                            // Notes are read from response.existing_notes.data; if that path is
                            // missing, the empty text is shown.
                            JSONObject existingNotes = responseObj.getJSONObject("existing_notes");
                            JSONArray existingArr = existingNotes.getJSONArray("data");
                            // Each load returns the first per_page notes, so they replace the rows.
                            recordViews.clear();

                            for(int i=0;i<existingArr.length();i++) {

                                JSONObject existingObj = existingArr.getJSONObject(i);
                                HashMap<String,String> obj = new HashMap<String, String>();

                                obj.put("RecordViewID",existingObj.getString("id"));
                                obj.put("RecordViewPrimaryKey", "Title");
                                obj.put("RecordViewPrimary", existingObj.getString("title"));

                                obj.put("RecordViewSecondaryKey", "Date");
                                // The date field must hold a date, a space and a time. The part
                                // before the space is parsed as yyyy-MM-dd and shown as dd MMM
                                // yyyy, with the month name in the device's default locale.
                                String dt = existingObj.getString("date").split(" ")[0];
                                Date d = new SimpleDateFormat("yyyy-MM-dd").parse(dt);
                                dt = new SimpleDateFormat("dd MMM yyyy").format(d);
                                obj.put("RecordViewSecondary", dt);

                                obj.put("RecordType",recordType);
                                obj.put("RecordViewTernaryKey", "Time");
                                // The part after the space is shown as it is; a date without a
                                // space throws here, and the catch shows the empty text.
                                String tm = existingObj.getString("date").split(" ")[1];
                                obj.put("RecordViewTernary", tm);

                                recordViews.add(obj);
                            }

                            // A fresh adapter replaces the field, so any selection state held by
                            // the old adapter is lost on every note load.
                            recordViewListAdapter = new RecordViewListAdapter(RecordViewActivity.this,recordViews);
                            recordViewList.setAdapter(recordViewListAdapter);

                            // A footer is added when exactly 10 notes come back. At per_page 10 a
                            // full result gets the button; after a tap, per_page is 20 and a
                            // result of 20 adds no new footer.
                            if(recordViews.size() == 10) {
                                btnLoadMore = new Button(RecordViewActivity.this);
                                btnLoadMore.setText("Load More");
                                recordViewList.addFooterView(btnLoadMore);
                                btnLoadMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The list is reloaded from the first note with a limit 10
                                        // larger, and the result replaces the rows.
                                        consultPerPage = consultPerPage + 10;
                                        getConsultantNote();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            emptyText.setVisibility(View.VISIBLE);
                        }

                    }
                },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Consult Error.Response", error.toString());
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);

                headers.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        queue.add(request);
    }

    /**
     * Posts an attachment url and shows the image URL from the answer's "response" field in a
     * dialog.
     */
    public void getAttachmentImage(final String url) {

        RequestQueue queue = AppRequest.newQueue(this);

        String uploadProfilePic = appConfigClass.getAttachment;

        JSONObject phoneObj = new JSONObject();

        try {
            phoneObj.put("url",url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(JsonRequest.Method.POST,uploadProfilePic,phoneObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            LayoutInflater li = getLayoutInflater();
                            View dialogView = li.inflate(R.layout.image_view_dialog, null);
                            NetworkImageView attachmentImg = dialogView.findViewById(R.id.imageView);

                            // The shared loader both fetches the bitmap through a listener, with
                            // placeholder and error icons, and is bound to the NetworkImageView.
                            imageLoader = AppImageRequest.getInstance(RecordViewActivity.this).getImageLoader();
                            imageLoader.get(response.getString("response"), ImageLoader.getImageListener(attachmentImg,
                                    R.drawable.ic_profile, android.R.drawable.ic_dialog_alert));
                            attachmentImg.setImageUrl(response.getString("response"), imageLoader);

                            // The dialog is built only after a response, so a failed request shows
                            // nothing.
                            AlertDialog.Builder alert = new AlertDialog.Builder(RecordViewActivity.this);

                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            alert.setView(dialogView);

                            alert.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener(){
            // Errors are only logged; no dialog or message is shown.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Consult Error.Response", error.toString());
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);

                headers.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return headers;
            }
        };

        queue.add(request);
    }

}
