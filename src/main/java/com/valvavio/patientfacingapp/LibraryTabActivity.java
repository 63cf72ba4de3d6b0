/*
 * Lists the library's articles as title and summary rows, and opens LibraryViewActivity for the
 * one tapped. The list is rebuilt from the server on every onResume. A tap reads the "Id" stored
 * in that row and sends it on as an int "article_id".
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Library tab: the interface's articles; a tap opens one.
 */
public class LibraryTabActivity extends Fragment {

    /**
     * Backing list of the SimpleAdapter; "Title" and "Summary" are drawn, and "Id" is kept only
     * for taps.
     */
    private ArrayList<HashMap<String, String>> articles;
    private SimpleAdapter articleAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListView is created in code, with no layout file.
        ListView list = new ListView(getActivity());
        articles = new ArrayList<>();
        articleAdapter = new SimpleAdapter(getActivity(), articles, android.R.layout.simple_list_item_2,
                new String[]{"Title", "Summary"}, new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(articleAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent article = new Intent(getActivity(), LibraryViewActivity.class);
                // The stored id string is parsed here, so the extra is sent as an int, not as
                // text.
                article.putExtra("article_id", Integer.parseInt(articles.get(position).get("Id")));
                startActivity(article);
            }
        });
        return list;
    }

    /**
     * Reloads on every resume, so the list refreshes when the patient comes back from an article.
     */
    @Override
    public void onResume() {
        super.onResume();
        getArticles();
    }

    private void getArticles() {
        // No error listener is given, so a failed load keeps the previous rows on screen.
        AppRequest.send(getActivity(), Request.Method.GET, new AppConfigClass().getLibraryList, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The list is cleared before refilling, so each load replaces it; an
                            // exception partway leaves only the rows read so far, and the adapter
                            // is not notified.
                            articles.clear();
                            JSONArray list = response.getJSONArray("response");
                            for (int i = 0; i < list.length(); i++) {
                                HashMap<String, String> article = new HashMap<>();
                                article.put("Id", list.getJSONObject(i).getString("id"));
                                article.put("Title", list.getJSONObject(i).getString("title"));
                                article.put("Summary", list.getJSONObject(i).getString("summary"));
                                articles.add(article);
                            }
                            articleAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }
}
