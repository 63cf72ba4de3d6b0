/*
 * Fills the About tab of a doctor's detail screen with experience, languages, qualifications and
 * focus areas. onCreateView tints the four icons and calls getDocDetail, which builds a detail URL
 * from the doctor id that DocAboutCarouselPageFragment saved in shared preferences and sends one
 * GET request. The response listener turns each array into a numbered list, or a fallback message
 * when the array is empty, and writes the four text views in a fixed order.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocDetailAboutTabActivity extends Fragment {
    private TextView docExp, docQauli, docFocusArea, docLang;
    private ImageView expIcon, qualifyIcon, focusIcon, langIcon;
    private SharedPreferences sharedPreferences;
    private AppConfigClass appConfigClass;

    /**
     * Fragments are recreated through a public no-argument constructor, and this one takes no
     * arguments, so the doctor id comes from shared preferences instead.
     */
    public DocDetailAboutTabActivity() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_docdet_about_tab, container, false);
        docExp = rootView.findViewById(R.id.aboutTabExpTv);
        docQauli = rootView.findViewById(R.id.aboutTabQualiTv);
        docFocusArea = rootView.findViewById(R.id.aboutTabFocusTv);
        docLang = rootView.findViewById(R.id.aboutTabLangTv);
        expIcon = rootView.findViewById(R.id.aboutTabExpIcon);
        qualifyIcon = rootView.findViewById(R.id.aboutTabQualiIcon);
        focusIcon = rootView.findViewById(R.id.aboutTabFocusIcon);
        langIcon = rootView.findViewById(R.id.aboutTabLangIcon);

        appConfigClass = new AppConfigClass();
        sharedPreferences = getActivity().getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);

        // SRC_IN keeps each icon's shape and replaces its colour with colorIconDefault; all four
        // icons get the same tint.
        expIcon.setColorFilter(rootView.getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
        qualifyIcon.setColorFilter(rootView.getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
        focusIcon.setColorFilter(rootView.getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);
        langIcon.setColorFilter(rootView.getResources().getColor(R.color.colorIconDefault), android.graphics.PorterDuff.Mode.SRC_IN);

        getDocDetail();
        return rootView;
    }

    private void getDocDetail() {
        RequestQueue queue = AppRequest.newQueue(getActivity());

        // If no id has been saved yet, the default is an empty string, so the request goes out
        // with "?id=" and nothing after it.
        final String url = appConfigClass.getDocDetail + "?id=" + sharedPreferences.getString(appConfigClass.docId, "");

        // prepare the Request
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String expText, langText, qualText, focusText;
                            JSONObject jsonObject = response.optJSONObject("response");
                            JSONArray jsonArray = jsonObject.getJSONArray("user");
                            JSONObject docObject = jsonArray.getJSONObject(0);
                            // The digit-stripped copy only tests whether exp holds any digit; the
                            // shown text keeps the original value, e.g. "5 years" becomes "5 years
                            // Of Experience", while "N/A" gives the fallback.
                            String exp = docObject.getString("exp").replaceAll("[^0-9]", "");
                            if (!exp.isEmpty()) {
                                expText = docObject.getString("exp") + " Of Experience";
                            } else {
                                expText = "No experience data provided";
                            }
                            docExp.setText(expText);
                            JSONArray langArray = docObject.getJSONArray("languages");
                            if (langArray.length() != 0) {
                                langText = "";
                                // Numbers from 1 and capitalises the first letter, e.g. english
                                // and hindi give "1. English\n2. Hindi\n" with a trailing newline.
                                // An empty language name makes substring throw, which skips the
                                // qualification and focus sections.
                                for (int i = 0; i < langArray.length(); i++) {
                                    JSONObject langObject = langArray.getJSONObject(i);
                                    String langName = langObject.getString("language").substring(0, 1).toUpperCase() + langObject.getString("language").substring(1);
                                    langText = langText + (i + 1) + ". " + langName + "\n";
                                }
                            } else {
                                langText = "No data provided";
                            }
                            docLang.setText(langText);
                            JSONArray qualArray = docObject.getJSONArray("qualifications");
                            if (qualArray.length() != 0) {
                                qualText = "";
                                // Same numbered format as the languages but without capitalising,
                                // e.g. two entries give "1. MBBS\n2. MD\n".
                                for (int i = 0; i < qualArray.length(); i++) {
                                    JSONObject qualObject = qualArray.getJSONObject(i);
                                    qualText = qualText + (i + 1) + ". " + qualObject.getString("qualification") + "\n";
                                }
                            } else {
                                qualText = "No data provided";
                            }
                            docQauli.setText(qualText);

                            JSONArray focusArray = docObject.getJSONArray("focuses");
                            if (focusArray.length() != 0) {
                                focusText = "";
                                for (int i = 0; i < focusArray.length(); i++) {
                                    JSONObject focusObject = focusArray.getJSONObject(i);
                                    focusText = focusText + (i + 1) + ". " + focusObject.getString("focus") + "\n";
                                }
                            } else {
                                focusText = "No data provided";
                            }
                            docFocusArea.setText(focusText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only a log line is written, and the four fields keep their
                        // layout text.
                        Log.d("Doc Error.Response", error.toString());
                    }
                }
        ) {

            // Same header pair as the carousel fragment's requests, including the App-Origin value
            // from AppConfigClass.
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
