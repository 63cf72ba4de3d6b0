/*
 * Fetches one article by id and shows it. onCreate builds a GET URL from the intent's article id
 * and hands it to AppRequest.send. The success listener fills the title, date and content views
 * from the reply. The error listener puts a not-available message in the title. The Up arrow
 * finishes the screen.
 */
package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * One library article: its title, date and text.
 */
public class LibraryViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_view);
        getSupportActionBar().setTitle("Library");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The id comes from the "article_id" extra and defaults to 0 when absent, so the request
        // then ends in "?id=0".
        String url = new AppConfigClass().getLibraryArticle + "?id=" + getIntent().getIntExtra("article_id", 0);
        AppRequest.send(this, Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The article sits under "response". A missing key or field throws and is
                    // caught below, which leaves every view as the layout set it.
                    JSONObject article = response.getJSONObject("response");
                    ((TextView) findViewById(R.id.libraryViewTitle)).setText(article.getString("title"));
                    ((TextView) findViewById(R.id.libraryViewDate)).setText(article.getString("date"));
                    ((TextView) findViewById(R.id.libraryViewContent)).setText(article.getString("content"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request only the title changes; the date and content views keep
                // their layout text.
                Log.d("Library Error.Response", error.toString());
                ((TextView) findViewById(R.id.libraryViewTitle)).setText("This article is not available");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
