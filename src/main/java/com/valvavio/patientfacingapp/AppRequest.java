/*
 * Lets screens make backend calls through send, which wraps a JsonObjectRequest with fixed headers
 * and adds it to a queue made by newQueue. Each call gets its own queue, and that queue stops once
 * its one request finishes. The Authorization header uses AppConfigClass.loginToken as it is when
 * Volley asks for headers. A null error listener is replaced with one that only logs.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON call to the backend with this app's headers and the login token, as the screens send
 * them. Without an error listener a failure is only logged.
 */
class AppRequest {

    static void send(Context context, int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                     Response.ErrorListener errorListener) {
        // Built for each call, so the App-Origin value is read at send time.
        final AppConfigClass appConfigClass = new AppConfigClass();
        // Volley then always has an error listener, even when the caller passes null.
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Request Error.Response", error.toString());
                }
            };
        }
        RequestQueue requestQueue = newQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                // loginToken is read as each request is sent; before login it is null, and the
                // header becomes "Bearer null".
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /** A queue for one request, whose threads stop once that request has finished. */
    static RequestQueue newQueue(Context context) {
        // Each call starts a new queue and its threads; the listener below stops them after the
        // first request finishes, whether it succeeded or failed.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
        return requestQueue;
    }
}
