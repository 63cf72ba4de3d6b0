/*
 * Shows one doctor's profile: name, specializations and photo in a collapsing app bar, with
 * Services and About pages in a ViewPager below. The doctor id comes from the doc_id extra and is
 * written to shared preferences. When the extra is missing, the id is read back from there, so the
 * screen can be reopened without it. getDocDetail fetches the profile, also stores the name in
 * preferences, and then calls getImageData for the photo. The app bar listener shows the name as
 * the toolbar title only while the bar is fully collapsed.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorDetailActivity extends AppCompatActivity  {

    private ImageView docImage;
    private TextView docName, docSpec;
    private SharedPreferences sharedPreferences;
    private AppConfigClass appConfigClass;
    public String docId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        docImage = findViewById(R.id.docDetailImage);
        docName = findViewById(R.id.docDetailName);
        docSpec = findViewById(R.id.docDetailSpec);

        appConfigClass = new AppConfigClass();
        sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref,Context.MODE_PRIVATE);


        if(getIntent().getStringExtra("doc_id")!= null){

            docId =getIntent().getStringExtra("doc_id");

            // commit writes synchronously, so the id is stored before getDocDetail runs.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(appConfigClass.docId,docId);
            editor.commit();
        }
        else
            docId = sharedPreferences.getString(appConfigClass.docId,"");

        Log.d("Doctor Id",docId);

        // The request is asynchronous, so the name, specializations and photo are filled in later
        // by its callbacks.
        getDocDetail();


        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        final AppBarLayout appBarLayout = findViewById(R.id.app_bar);

        // Show the doctor's name in the toolbar only when the app bar is fully collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // The scroll range is cached on the first callback. isShow keeps the title from being
            // reset on every expanded offset.
            int scrollRange = -1;
            boolean isShow = false;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 (expanded) down to minus the scroll range. For
                // example, with a range of 400, an offset of -400 gives 0 and counts as fully
                // collapsed.
                if (scrollRange + verticalOffset == 0) {
                    // The name is read at collapse time, so before the detail reply arrives the
                    // title is whatever docDetailName holds.
                    collapsingToolbarLayout.setTitle(docName.getText().toString());
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbarLayout.setTitle("");
                    isShow = false;
                }
            }
        });

        final TabLayout tabLayout = findViewById(R.id.docDetailTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Services"));
        tabLayout.addTab(tabLayout.newTab().setText("About"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = findViewById(R.id.docDetailViewPager);
        final DocDetailTabPageAdapter docDetailTabPageAdapter = new DocDetailTabPageAdapter
                (getSupportFragmentManager(), 2);
        viewPager.setAdapter(docDetailTabPageAdapter);
        // Pager swipes move the tab indicator, and the tab listener below moves the pager, keeping
        // the two in sync both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Sends a GET to appConfigClass.getDocDetail with ?id=docId and fills the header views from
     * the reply. Only the first element of response.user is used.
     */
    private void getDocDetail(){

        RequestQueue requestQueue = AppRequest.newQueue(this);

        String URL = appConfigClass.getDocDetail+"?id="+ docId;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject responseMessage = response.optJSONObject("response");
                    JSONArray userArray,SpecArray;
                    JSONObject userObject,specObject;

                    userArray = responseMessage.getJSONArray("user");

                    userObject = userArray.getJSONObject(0);

                    docName.setText(userObject.getString("fname"));

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Stores the displayed name under the appConfigClass.docName key for other
                    // screens to read.
                    editor.putString(appConfigClass.docName,docName.getText().toString());
                    editor.commit();

                    // The photo request starts before the specializations are parsed, so a later
                    // parse failure does not stop the image from loading.
                    getImageData(userObject.getString("image_v2"));

                    SpecArray = userObject.getJSONArray("specializations");

                    String docSpecList ="";

                    for (int i = 0; i <SpecArray.length() ; i++) {
                        specObject = SpecArray.getJSONObject(i);

                        docSpecList = docSpecList + specObject.getString("specialization")+", ";
                    }

                    // Removes the trailing ", " separator, so "A, B, " becomes "A, B".
                    docSpecList = docSpecList.substring(0,docSpecList.length() - 2);

                    docSpec.setText(docSpecList);


                } catch (Exception e) {
                    // Parse errors are only logged, and views keep whatever was set before the
                    // failure.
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

    /**
     * Loads the photo with a separate Volley ImageRequest. Max width and height of 0 mean the
     * bitmap is decoded at full size. Any failure falls back to ic_profile.
     */
    public void getImageData(String imageUrl) {
        RequestQueue requestQueue = AppRequest.newQueue(this);
        ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                docImage.setImageBitmap(response);

            }
        }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                docImage.setImageResource(R.drawable.ic_profile);

            }
        });
        requestQueue.add(imageRequest);
    }


}
