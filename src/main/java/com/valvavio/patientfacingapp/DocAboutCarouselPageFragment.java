/*
 * Shows one doctor's name, specialisations and photo on a carousel page, and keeps one doctor row
 * in the local database. When a network is present, getInterfaceData asks the server which doctor
 * belongs to this app origin, stores that id in docId and passes the detail URL to getDocData. The
 * detail response reaches decodeResponse with type 1, which fills the views, starts getImageData,
 * syncs the database row and saves docId to shared preferences for the detail tabs. Offline,
 * loadCache fills only the name and docId from the first stored row. The docId field is shared by
 * these callbacks and the Read more click, which forwards it to SettingsActivity.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocAboutCarouselPageFragment extends Fragment {

    private TextView docName, docSpecialisation, readMore;
    private ImageView docImg;
    private ProgressBar progressBar;
    private SharedPreferences sharedPreferences;
    private AppConfigClass appConfigClass;
    /**
     * Set by getInterfaceData's callback, by the type 0 branch of decodeResponse or by loadCache;
     * it stays null until one of them runs, so a Read more tap before that sends a null DocId
     * extra.
     */
    private String docId;
    private AppDatabaseManager appDatabaseManager;

    /**
     * Puts the given text under the "msg" argument key; views, preferences and managers are all
     * created later in onCreateView, not here.
     */
    public static DocAboutCarouselPageFragment newInstance(String text) {

        DocAboutCarouselPageFragment f = new DocAboutCarouselPageFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.docabout_carousel_view, container, false);

        docName = rootView.findViewById(R.id.docAboutNameTv);
        docSpecialisation = rootView.findViewById(R.id.docAboutSpecialTv);
        docImg = rootView.findViewById(R.id.docAboutImg);
        readMore = rootView.findViewById(R.id.docAboutReadMoreTv);
        progressBar = rootView.findViewById(R.id.docAboutLoader);

        appConfigClass = new AppConfigClass();
        sharedPreferences = getActivity().getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);
        appDatabaseManager = new AppDatabaseManager(getContext());

        // The offline path reads the first cached row, stored by an earlier online visit; before
        // one, the page stays empty.
        if (isOnline()) {
            getInterfaceData();
        } else {
            loadCache();
        }
        // The listener reads docId at tap time, not when it is registered, so it forwards whatever
        // id the most recent callback or cache load stored.
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                i.putExtra("DocId", docId);
                startActivity(i);
            }
        });
        return rootView;
    }

    /**
     * Sends a GET and hands the JSON object to decodeResponse with the given type: 0 expects a
     * listing with spec and doctors arrays, and 1 expects a doctor detail. The loader is shown
     * before sending and hidden on either outcome; on error only a log line is written, so the
     * views keep their earlier content.
     */
    public void getDocData(String url, final int type) {
        // create a request queue with the Volley Library
        RequestQueue queue = AppRequest.newQueue(getActivity());

        // Request a JSON response from the provided URL.
        progressBar.setVisibility(View.VISIBLE);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                decodeResponse(response, type);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                progressBar.setVisibility(View.GONE);
            }
        }) {

            // Both requests in this class send these two headers; the App-Origin value is also
            // what getInterfaceData sends as interface_id.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(jsObjRequest);
    }

    /**
     * Type 0 saves the sizes of the spec and doctors arrays, takes the first doctor's user_id as
     * docId and chains a type 1 request for it. Type 1 renders the doctor and syncs the database.
     * Any other type does nothing. A missing key or empty array throws inside the try, is printed,
     * and stops the branch at that point, so views or preferences set before it keep their new
     * values.
     */
    public void decodeResponse(JSONObject jsonResponse, int type) {
        if (type == 0) {
            try {
                JSONObject jsonObject = jsonResponse.optJSONObject("response");
                JSONArray jsonArray = jsonObject.getJSONArray("spec");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Only the counts are stored, not the lists; with zero doctors, getJSONObject(0)
                // below throws after both counts are already saved.
                editor.putInt(appConfigClass.isSpecList, jsonArray.length());
                editor.commit();
                jsonArray = jsonObject.getJSONArray("doctors");
                editor.putInt(appConfigClass.isDocList, jsonArray.length());
                editor.commit();
                JSONObject docObject = jsonArray.getJSONObject(0);
                docId = docObject.getString("user_id");
                getDocData(appConfigClass.getDocDetail + "?id=" + docObject.getString("user_id"), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            progressBar.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = jsonResponse.optJSONObject("response");
                JSONArray jsonArray = jsonObject.getJSONArray("user");
                JSONObject docObject = jsonArray.getJSONObject(0);
                // Joins specialisations with " | " and no trailing separator, e.g. Cardiology and
                // Surgery give "Cardiology | Surgery"; an empty array leaves the text empty.
                String specialText = "";
                JSONArray arrayOfSpec = docObject.getJSONArray("specializations");
                for (int i = 0; i < arrayOfSpec.length(); i++) {
                    JSONObject specObject = arrayOfSpec.getJSONObject(i);
                    specialText += specObject.getString("specialization");
                    if (i != arrayOfSpec.length() - 1) {
                        specialText += " | ";
                    }
                }
                docName.setText(docObject.getString("fname"));
                docSpecialisation.setText(specialText);
                // The photo download starts before the language and database steps, so the image
                // still loads even if later parsing throws.
                getImageData(docObject.getString("image_v2"));

                // Capitalises each language's first letter and ends every entry with a colon, e.g.
                // english and hindi give "English:Hindi:", which is the string addDoctor stores.
                // An empty language name makes substring throw, skipping the database step and the
                // docId save.
                String langText = "";
                JSONArray arrayOfLang = docObject.getJSONArray("languages");
                for (int j = 0; j < arrayOfLang.length(); j++) {
                    JSONObject langObject = arrayOfLang.getJSONObject(j);
                    String langName = langObject.getString("language").substring(0, 1).toUpperCase() + langObject.getString("language").substring(1);
                    langText = langText + langName + ":";
                }
                // A doctor is inserted only when the table is empty, and the static doctorId is
                // that new row's; otherwise it comes from the first stored row and the fetched
                // data is not saved. The docId preference names the doctor for the detail pages.
                List getDoctor = appDatabaseManager.getDoctorData();
                Log.d("Lenght", "" + getDoctor.size());
                if (getDoctor.size() == 0) {
                    // The row's id comes from this detail's numeric id field, while docId came
                    // from the earlier request; the two are kept in separate places.
                    AppDoctorManager doctorManager = new AppDoctorManager(docObject.getInt("id"), docObject.getString("fname"),
                            docObject.getString("phone"), docObject.getInt("gender"), docObject.getString("email"),
                            docObject.getString("exp"), langText);
                    appDatabaseManager.addDoctor(doctorManager);
                    AppConfigClass.doctorId = doctorManager.getDocId();
                } else {
                    AppConfigClass.doctorId = ((AppDoctorManager) getDoctor.get(0)).getDocId();
                    Log.d("Doctor ID", "" + AppConfigClass.doctorId);
                }
                // Same preferences file and key that DocDetailAboutTabActivity reads to build its
                // detail URL, so this write must happen before that tab loads to show this doctor.
                sharedPreferences.edit().putString(appConfigClass.docId, docId).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Width and height of 0 ask Volley for the bitmap without scaling; on any failure the launcher
     * icon is shown instead.
     */
    public void getImageData(String url) {
        // create a request queue with the Volley Library
        RequestQueue queue = AppRequest.newQueue(getActivity());
        ImageRequest imgRequest = new ImageRequest(url, new com.android.volley.Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                docImg.setImageBitmap(response);
            }
        }, 0, 0, null,
                new com.android.volley.Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        docImg.setImageResource(R.mipmap.ic_launcher);
                    }
                });
        queue.add(imgRequest);
    }

    /**
     * Returns true for connected or still-connecting networks, so a connecting state takes the
     * online path and the cache is not read even if the requests later fail.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * With no stored row the page stays as inflated. Otherwise only the name and docId are set;
     * the specialisation text and photo are not touched.
     */
    private void loadCache() {
        List getDoctor = appDatabaseManager.getDoctorData();
        if (getDoctor.isEmpty()) {
            return;
        }
        AppDoctorManager loadDocData = (AppDoctorManager) getDoctor.get(0);
        docName.setText(loadDocData.getDocName());
        docId = Integer.toString(loadDocData.getDocId());
    }

    private void getInterfaceData() {
        RequestQueue queue = AppRequest.newQueue(getActivity());

        // The app origin doubles as the interface id.
        final String url = appConfigClass.getInterfaceData + "?interface_id=" + appConfigClass.appOrigin;
        // prepare the Request
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Interface Detail Response", response.toString());
                        try {
                            // Only the first entry of the response array is used. Its id becomes
                            // docId before the detail request, so decodeResponse later saves this
                            // id to preferences.
                            JSONObject jsonObject = response.getJSONArray("response").getJSONObject(0);
                            docId = jsonObject.getString("id");
                            String url = appConfigClass.getDocDetail + "?id=" + jsonObject.getString("id");
                            // Going straight to type 1 skips the listing step, so the spec and
                            // doctor counts in preferences are not written on this path.
                            getDocData(url, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Interface Error.Response", error.toString());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                return params;
            }
        };
        queue.add(getRequest);
    }
}
