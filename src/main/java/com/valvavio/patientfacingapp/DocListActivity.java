/*
 * Shows a two-level list in one ListView: first the specialties fetched from the server, then the
 * doctors of the specialty the user taps. The action bar title serves as the state flag. While it
 * reads "Specialties", the list holds the sorted specList through an ArrayAdapter and item taps
 * call getDocList. Any other title means the list holds a DocListAdapter over docListData.
 * getSpecificationList fills specList, tempList and specId together, so tempList and specId share
 * indices while specList is sorted for display. Back and the home arrow restore the specialty
 * list, or finish the activity when that list is already showing.
 */
package com.valvavio.patientfacingapp;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocListActivity extends AppCompatActivity {
    /**
     * Static so DocListAdapter can read it when it starts DoctorDetailActivity. onCreate
     * overwrites it with the CallingAction extra, which is null when the extra is absent.
     */
    public static String callingAction = "";

    private ListView docNspecList;

    private AppConfigClass appConfigClass;
    private ArrayAdapter<String> adapter;

    /**
     * Specialty names in display order. They are sorted after loading, so these indices no longer
     * line up with specId.
     */
    private ArrayList<String> specList;
    /**
     * The same names in server order, index-aligned with specId. It is used to map a tapped row
     * from the sorted list back to its id.
     */
    private ArrayList<String> tempList;
    /**
     * category_id values in server order, at the same index as their name in tempList.
     */
    private ArrayList<Integer> specId;
    /**
     * Index into tempList and specId for the chosen specialty. The click listener sets it before
     * calling getDocList, which reads it.
     */
    private int specPosition;
    private DocListAdapter docListAdapter;
    /**
     * One map per doctor with keys DocId, DocName, DocImage and DocSpecList, plus optional
     * VideoCost, ChatCost and ClinicCost. DocListAdapter holds this same list object.
     */
    private ArrayList<HashMap<String,String>> docListData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_list);

        docNspecList = findViewById(R.id.docNspecList);

        appConfigClass = new AppConfigClass();

        specList = new ArrayList<>();
        specId = new ArrayList<>();
        docListData = new ArrayList<>();
        tempList = new ArrayList<>();

        callingAction = getIntent().getStringExtra("CallingAction");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Specialties");
        getSupportActionBar().setIcon(R.drawable.ic_arrow_back);

        // The request is asynchronous, so the list stays empty until the reply arrives.
        getSpecificationList();


        docNspecList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Taps act only while specialties are shown. Doctor rows are handled by the card
                // click listener in DocListAdapter.
                if(getSupportActionBar().getTitle().toString().equalsIgnoreCase("Specialties")){

                    // specList is sorted; find the matching index in the unsorted list to get the id
                    for (int j = 0; j <tempList.size() ; j++) {
                        if(tempList.get(j).equalsIgnoreCase(specList.get(i))){
                            // There is no break, so with duplicate names the last matching index
                            // wins. If nothing matches, specPosition keeps its previous value.
                            specPosition = j;
                        }
                    }
                    // Doctor cards are shown without dividers. The back and home handlers restore
                    // a 1-pixel divider.
                    docNspecList.setDivider(null);
                    docNspecList.setDividerHeight(0);
                    // Volley delivers the reply on the main thread after this handler returns, so
                    // setTitle below has already run when getDocList's listener compares the title
                    // with the specialty name.
                    getDocList();
                    getSupportActionBar().setTitle(specList.get(i));
                    getSupportActionBar().setIcon(R.drawable.ic_arrow_back);

                }

            }
        });

    }


    /**
     * Sends a GET to appConfigClass.checkDoc and appends each entry of response.spec to the three
     * parallel lists. The lists are never cleared here, so a repeated call would append
     * duplicates.
     */
    public void getSpecificationList(){

        RequestQueue requestQueue = AppRequest.newQueue(this);

        String URL = appConfigClass.checkDoc;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject responseMessage = response.getJSONObject("response");
                    JSONArray responsesArray;
                    JSONObject jsonObject;

                    responsesArray = responseMessage.getJSONArray("spec");

                    for (int i = 0; i < responsesArray.length(); i++) {

                        jsonObject = responsesArray.getJSONObject(i);
                        specList.add(jsonObject.getString("specialization"));
                        tempList.add(jsonObject.getString("specialization"));
                        specId.add(jsonObject.getInt("category_id"));

                    }
                    // Example: server order Ortho (id 5), Cardio (id 3). specList becomes Cardio,
                    // Ortho. Tapping row 0 finds Cardio at tempList index 1, so the id sent is
                    // specId.get(1) = 3.
                    Collections.sort(specList);

                    adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, android.R.id.text1, specList);

                    docNspecList.setAdapter(adapter);


                } catch (Exception e) {
                    // On a malformed reply the lists keep any entries added before the failure,
                    // but no adapter is set.
                    e.printStackTrace();
                }

            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors are only logged and the list stays as it was.
                        Log.d("Doc Error.Response",error.toString());
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Fetches the doctors of the specialty at specPosition by appending ?id=<category_id> to
     * appConfigClass.getDocList. On reply it rebuilds docListData and installs a new
     * DocListAdapter. specPosition must be a valid index into specId and tempList.
     */
    public void getDocList(){

        RequestQueue requestQueue = AppRequest.newQueue(this);
        Log.d("Specification id", ""+String.valueOf(specId.get(specPosition)));
        String URL = appConfigClass.getDocList+"?id="+String.valueOf(specId.get(specPosition));
        // Captured so the reply can be checked against the title that is current when the reply
        // arrives.
        final String specName = tempList.get(specPosition);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {
                Log.d("Doc List Response",response.toString());
                // A reply that comes after the user has left this specialty is dropped.
                if (!getSupportActionBar().getTitle().toString().equalsIgnoreCase(specName)) {
                    return;
                }
                // Cleared only after the title check, so a reply that arrives late leaves the
                // displayed data untouched.
                docListData.clear();
                try {

                    JSONObject responseMessage = response.getJSONObject("response");
                    JSONArray docArray,servArray,modeArray,specArray;
                    JSONObject docObject,servObject,modeObject,specObject;

                    // The user and services arrays are read as parallel arrays: services entry i
                    // holds the per-mode flags for doctor i.
                    docArray = responseMessage.getJSONArray("user");
                    servArray = responseMessage.getJSONArray("services");

                    for (int i = 0; i <docArray.length() ; i++) {

                        docObject = docArray.getJSONObject(i);
                        servObject = servArray.getJSONObject(i);

                        HashMap<String,String> docMap;
                        docMap = new HashMap<>();

                        docMap.put("DocId",docObject.getString("id"));
                        docMap.put("DocName",docObject.getString("fname"));
                        docMap.put("DocImage",docObject.getString("image_v2"));

                        modeArray = docObject.getJSONArray("serv");

                        for (int j = 0; j <modeArray.length() ; j++) {

                            modeObject = modeArray.getJSONObject(j);

                            // A price is stored only when the doctor's serv entry lists the mode
                            // and the matching services flag is not "0". For example, a Video
                            // entry priced 500 with Video flag "0" leaves VideoCost unset, so the
                            // adapter hides that cost. Other modes are skipped, and a repeated
                            // mode overwrites the earlier price.
                            if(modeObject.getString("mode").equalsIgnoreCase("Video") && !servObject.getString("Video").equalsIgnoreCase("0") ){

                                docMap.put("VideoCost",modeObject.getString("interfaceDocPrice"));
                            }
                            else
                            if(modeObject.getString("mode").equalsIgnoreCase("Chat") && !servObject.getString("Chat").equalsIgnoreCase("0") ){

                                docMap.put("ChatCost",modeObject.getString("interfaceDocPrice"));
                            }
                            else
                            if(modeObject.getString("mode").equalsIgnoreCase("Clinic") && !servObject.getString("Clinic").equalsIgnoreCase("0") ){

                                docMap.put("ClinicCost",modeObject.getString("interfaceDocPrice"));
                            }
                        }

                        specArray = docObject.getJSONArray("specializations");
                        String spec = "";
                        for (int k = 0; k <specArray.length() ; k++) {

                            specObject = specArray.getJSONObject(k);

                            spec = spec + specObject.getString("specialization")+",";

                        }

                        // Drops the trailing comma, e.g. "A,B," becomes "A,B". An empty
                        // specializations array stays empty.
                        docMap.put("DocSpecList", spec.isEmpty() ? spec : new StringBuilder(spec).deleteCharAt(spec.length() -1).toString());

                        docListData.add(docMap);


                    }

                    // A new adapter is built on each reply, but it wraps the same docListData
                    // list.
                    docListAdapter = new DocListAdapter(DocListActivity.this,docListData);

                    docNspecList.setAdapter(docListAdapter);


                } catch (Exception e) {
                    // On a parse failure, docListData may hold the doctors parsed before it, but
                    // no adapter is set for them.
                    e.printStackTrace();
                }

            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Doc Error.Response",error.toString());
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Any title other than "Specialties" means doctors are shown. The list is put back
                // from the already-sorted specList without a new request.
                if(!getSupportActionBar().getTitle().toString().equalsIgnoreCase("Specialties")){

                    adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, android.R.id.text1, specList);

                    docNspecList.setAdapter(adapter);
                    getSupportActionBar().setTitle("Specialties");

                    // The doctor maps are cleared once the DocListAdapter has been replaced.
                    docListData.clear();
                    docNspecList.setDivider(new ColorDrawable(getResources().getColor(R.color.colorCardBack)));
                    docNspecList.setDividerHeight(1);


                }
                else
                    finish();


                // Consumes the home event in both branches.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors the home-arrow handling, so system Back first returns from doctors to specialties
     * and only then closes the activity.
     */
    @Override
    public void onBackPressed() {

        if(!getSupportActionBar().getTitle().toString().equalsIgnoreCase("Specialties")){

            adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, android.R.id.text1, specList);

            docNspecList.setAdapter(adapter);
            getSupportActionBar().setTitle("Specialties");

            docListData.clear();
            docNspecList.setDivider(new ColorDrawable(getResources().getColor(R.color.colorCardBack)));
            docNspecList.setDividerHeight(1);


        }
        else
            finish();
    }
}
