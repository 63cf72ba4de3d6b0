/*
 * Sends one GET for the interface data of appOrigin at launch and waits for it. Both the success
 * and the error listener end in openMain. openMain starts MainActivity and finishes the splash, so
 * Back does not return to it. On success the name is written to the preferences file named by
 * appSharedPref before MainActivity starts.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The launcher: stores this app's name from its interface record as "AppName", then opens
 * MainActivity, also when the call fails.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfigClass appConfigClass = new AppConfigClass();
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences appPreference = getApplicationContext().getSharedPreferences(appConfigClass.appSharedPref, 0);

        String url = appConfigClass.getInterfaceData + "?interface_id=" + appConfigClass.appOrigin;
        AppRequest.send(this, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only the first element of the "response" array is read. An empty
                            // array or a missing name throws and is caught, and the stored AppName
                            // keeps its earlier value.
                            String appName = response.getJSONArray("response").getJSONObject(0).getString("name");
                            // commit() writes synchronously, so the name is saved before openMain
                            // runs.
                            appPreference.edit().putString("AppName", appName).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Called outside the try, so a malformed reply still moves on to
                        // MainActivity.
                        openMain();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Interface Error.Response", error.toString());
                        openMain();
                    }
                });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
