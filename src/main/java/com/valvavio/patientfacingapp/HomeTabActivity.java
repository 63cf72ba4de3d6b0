/*
 * Shows the home tab: a category list built from a server menu, or from a stored copy when
 * offline, above a carousel that advances by itself. getMenu fetches the allowed menu names and
 * maps each one onto a local catalogue entry in appConfigClass.menuItemJSON, producing the maps
 * that HomeListAdapter displays. getCarouselPageNum runs two chained requests: the first decides
 * whether there is a single doctor, who gets the first carousel page, and the second adds one page
 * per slider image. CAROUSEL_NUM_PAGES and isMultiDoc, set by those callbacks, are read both by
 * the pager adapter and by the timer that turns pages every three seconds. The timer is cancelled
 * in onPause and rebuilt in onResume.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeTabActivity extends Fragment{

    private ListView list;
    private ArrayList<HashMap<String, String>> menuItemList;
    private HomeListAdapter homeListAdapter;
    private AppDatabaseManager appDatabaseManager;
    /**
     * Stored menu rows for this app origin; the first row's menu string is the offline source of
     * the list.
     */
    private List<AppDocServiceManager> menuData;
    private AppDocServiceManager docServiceManager;
    private AppConfigClass appConfigClass;
    private ProgressBar progressBar;
    private ViewPager carouselViewPager;
    private PagerAdapter carouselPagerAdapter;

    /**
     * Slider image URLs in server order; carousel pages after the optional doctor page index into
     * this list.
     */
    private ArrayList<String> imageSliderUrl;
    /**
     * Total carousel pages: 1 for the single-doctor page (0 when there are several doctors) plus
     * the number of slider images.
     */
    private int CAROUSEL_NUM_PAGES=0;
    /**
     * Next page index for the auto-advance timer; it is kept across pauses, so the carousel
     * resumes where it stopped.
     */
    int count=0;
    private Timer timer;
    private SharedPreferences sharedPreferences;
    /**
     * Set once the doctor request returns more than one doctor; it removes the doctor page and
     * shifts slider indexes by one.
     */
    private boolean isMultiDoc=false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_home_tab,container,false);
        list=view.findViewById(R.id.homeTabList);
        progressBar=view.findViewById(R.id.homeTabListLoader);

        appConfigClass=new AppConfigClass();
        menuItemList= new ArrayList<HashMap<String, String>>();
        appDatabaseManager=new AppDatabaseManager(getActivity());
        imageSliderUrl=new ArrayList<>();
        sharedPreferences=getActivity().getSharedPreferences(appConfigClass.appSharedPref,Context.MODE_PRIVATE);

        // Both calls only queue network requests; Volley delivers their responses later on the
        // main thread, so the view pager field assigned below is set before any callback uses it.
        getMenu();
        getCarouselPageNum(appConfigClass.checkDoc,0);

        carouselViewPager=view.findViewById(R.id.homeCarousel);
        carouselViewPager.setOffscreenPageLimit(3);

        // Waits 500 ms, then ticks every 3000 ms off the main thread; each tick posts the page
        // change to the UI thread, since views may only be touched there.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The fragment may already be detached when a tick fires, and then getActivity
                // returns null.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With 3 pages, successive ticks select 0, 1, 2 and 3, then count
                            // exceeds 3 and resets to 0, so the cycle starts over from the first
                            // page.
                            if (count<= CAROUSEL_NUM_PAGES) {
                                carouselViewPager.setCurrentItem(count);
                                count++;

                            } else {
                                count=0;
                                carouselViewPager.setCurrentItem(count);
                            }
                        }
                    });
                }
            }
        }, 500, 3000);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot take new tasks, which is why onResume builds a fresh one.
        timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreateView has already started a timer; only one may turn the pages.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (count<= CAROUSEL_NUM_PAGES) {
                            carouselViewPager.setCurrentItem(count);
                            count++;

                        } else {
                            count=0;
                            carouselViewPager.setCurrentItem(count);
                        }
                    }
                });
            }
        }, 500, 3000);
    }

    /**
     * Appends rows to menuItemList and installs a new adapter; the list is created fresh in
     * onCreateView, so each new view starts with no rows.
     */
    public void getMenu() {

        if(isOnline()) {
            // The patient menu is requested with the App-Origin header set below; the spinner
            // stays visible until a response arrives.
            String reqUrl = appConfigClass.getMenuData + "?type=patient";
            RequestQueue requestQueue = AppRequest.newQueue(getActivity());

            progressBar.setVisibility(View.VISIBLE);
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, reqUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            HashMap<String,String> listItem= new HashMap<String, String>();
                            // The spinner is hidden before parsing, so it also disappears when
                            // parsing fails.
                            progressBar.setVisibility(View.GONE);

                            try {
                                JSONArray apiMenu=response.getJSONArray("menuItem");
                                // The server sends only menu names; icons, action labels and
                                // target activities come from this local JSON catalogue, matched
                                // by name.
                                String dataJSON=appConfigClass.menuItemJSON;
                                JSONObject json=new JSONObject(dataJSON);
                                JSONArray menuDashListDetails=json.getJSONArray("dashlist");
                                String menuName="";
                                for (int i=0;i<apiMenu.length();i++){
                                    JSONObject apiMenuDetails=apiMenu.getJSONObject(i);
                                    apiMenuDetails=apiMenuDetails.optJSONObject("interface_menu");
                                    for (int j=0;j<menuDashListDetails.length();j++){
                                        JSONObject jsonMenuDetails=menuDashListDetails.getJSONObject(j);
                                        // Rows follow the server's order and names match
                                        // case-insensitively; a server name absent from the
                                        // catalogue adds nothing.
                                        if (jsonMenuDetails.getString("name").equalsIgnoreCase(apiMenuDetails.getString("menu"))){
                                            Log.d("Menu ITem",jsonMenuDetails.getString("name"));
                                            if(!jsonMenuDetails.getString("name").equals("Library")) {
                                                listItem = new HashMap<String, String>();
                                                listItem.put("CatName", jsonMenuDetails.getString("name"));
                                                listItem.put("CatIcon", jsonMenuDetails.getString("icon"));
                                                listItem.put("CatAction", jsonMenuDetails.getString("actionButtonName"));
                                                listItem.put("CatActionIcon", jsonMenuDetails.getString("actionIcon"));
                                                listItem.put("CatActivityName", jsonMenuDetails.getString("activityName"));
                                                menuItemList.add(listItem);
                                                // Matched names are joined with a trailing colon,
                                                // e.g. Records and Library give "Records:Library:",
                                                // the string stored for offline use.
                                                menuName+=jsonMenuDetails.getString("name")+":";
                                            }else if (jsonMenuDetails.getString("name").equals("Library")){
                                                // Library is stored with the menu but not listed
                                                menuName+=jsonMenuDetails.getString("name")+":";
                                            }
                                        }
                                    }
                                }
                                // The menu string is saved only when no row exists yet for this
                                // origin; an existing stored row is not updated here.
                                menuData=appDatabaseManager.getMenuItem(appConfigClass.appOrigin);
                                if (menuData.size()==0) {
                                    docServiceManager=new AppDocServiceManager(appConfigClass.appOrigin,menuName);
                                    appDatabaseManager.addMenu(docServiceManager);
                                }
                                homeListAdapter=new HomeListAdapter(getActivity(),menuItemList);
                                list.setAdapter(homeListAdapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Menu Error.Response", error.toString());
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
            requestQueue.add(postRequest);

        }else {
            try {
                // Offline, the list is rebuilt from the first stored row, using the same catalogue
                // for the display details.
                menuData=appDatabaseManager.getMenuItem(appConfigClass.appOrigin);
                HashMap<String,String> listItem= new HashMap<String, String>();
                // With no stored row this get(0) throws, the catch below prints it, and the list
                // is left without an adapter.
                String menuName=menuData.get(0).getMenuItem();
                String dataJSON=appConfigClass.menuItemJSON;
                JSONObject json=new JSONObject(dataJSON);
                JSONArray menuDashListDetails=json.getJSONArray("dashlist");
                // "Records:Library:" splits into Records and Library; split drops the trailing
                // empty piece.
                String[] menuNameList=menuName.split(":");
                JSONObject jsonMenuDetails;
                for (int i=0;i<menuNameList.length;i++){
                    for (int j=0;j<menuDashListDetails.length();j++){
                        jsonMenuDetails=menuDashListDetails.getJSONObject(j);
                        // Every stored name with a catalogue match becomes a row here, Library
                        // included.
                        if (jsonMenuDetails.getString("name").equalsIgnoreCase(menuNameList[i])){
                            listItem = new HashMap<String, String>();
                            listItem.put("CatName", jsonMenuDetails.getString("name"));
                            listItem.put("CatIcon", jsonMenuDetails.getString("icon"));
                            listItem.put("CatAction", jsonMenuDetails.getString("actionButtonName"));
                            listItem.put("CatActionIcon", jsonMenuDetails.getString("actionIcon"));
                            listItem.put("CatActivityName", jsonMenuDetails.getString("activityName"));
                            menuItemList.add(listItem);
                        }
                    }
                }
                homeListAdapter=new HomeListAdapter(getActivity(),menuItemList);
                list.setAdapter(homeListAdapter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }


    }
    /**
     * Type 0 asks for the doctors and then chains a type 1 request to the slider URL; type 1 adds
     * the slides and installs the pager adapter. The same header and error handling serve both
     * steps.
     */
    private void getCarouselPageNum(String url, final int type){
        RequestQueue requestQueue = AppRequest.newQueue(getActivity());

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Doc Detail Response",response.toString());
                        try {
                            if (type==0) {
                                // Only a doctors array longer than one switches to multi-doctor
                                // mode; zero or one doctor keeps the doctor page.
                                JSONArray jsonArray = response.optJSONObject("response").getJSONArray("doctors");
                                if (jsonArray.length()>1){
                                    CAROUSEL_NUM_PAGES=0;
                                    isMultiDoc=true;
                                    SharedPreferences.Editor editor=sharedPreferences.edit();
                                    // The doctor count is written only in multi-doctor mode; with
                                    // one doctor any earlier stored count stays as it was.
                                    editor.putInt(appConfigClass.isDocList,jsonArray.length());
                                    editor.commit();
                                }else {
                                    CAROUSEL_NUM_PAGES = 1;

                                }
                                // The slider request starts only after the doctor count is known,
                                // so the slide count is added to the right base.
                                getCarouselPageNum(appConfigClass.imageSlider,1);
                            }else if(type==1){
                                JSONArray jsonArray = response.getJSONArray("response");
                                // One doctor plus 3 slides gives 4 pages; several doctors plus 3
                                // slides gives 3.
                                CAROUSEL_NUM_PAGES=CAROUSEL_NUM_PAGES+jsonArray.length();
                                Log.d("NUm Of Pages",""+CAROUSEL_NUM_PAGES);
                                if (CAROUSEL_NUM_PAGES==0){
                                    // No pages: hide the carousel and let the list fill the screen
                                    carouselViewPager.setVisibility(View.GONE);
                                    ViewGroup.LayoutParams listParams=list.getLayoutParams();
                                    listParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
                                    list.setLayoutParams(listParams);
                                }else {
                                    // The URLs are collected only when there are pages, and the
                                    // adapter is still installed below even with a count of 0.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        imageSliderUrl.add(jsonObject.getString("image_url"));
                                    }
                                }
                                carouselPagerAdapter = new HomeCarouselPagerAdapter(getChildFragmentManager());
                                carouselViewPager.setAdapter(carouselPagerAdapter);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // Any failure in either step falls back to the single doctor page, or to no page
                // when there are several doctors.
                CAROUSEL_NUM_PAGES=isMultiDoc?0:1;
                carouselPagerAdapter = new HomeCarouselPagerAdapter(getChildFragmentManager());
                carouselViewPager.setAdapter(carouselPagerAdapter);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                return headers;
            }
        };
        requestQueue.add(postRequest);
    }
    /**
     * Counts a connecting network as online; with no active network getActiveNetworkInfo returns
     * null and the method returns false.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }



    /**
     * The page count is read live from CAROUSEL_NUM_PAGES, so the adapter is installed only after
     * the callbacks have set it.
     */
    private class HomeCarouselPagerAdapter extends FragmentStatePagerAdapter {
        public HomeCarouselPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // After the doctor page, if any, each page shows the next slider URL.
            switch (position) {
                case 0:
                    if (!isMultiDoc) {
                        // The doctor page receives a fixed label string as its argument.
                        return DocAboutCarouselPageFragment.newInstance("FirstFragment, Instance 1");
                    }else {
                        // With several doctors there is no doctor page, so position 0 shows the
                        // first slide.
                        return HomeCarouselPageFragment.newInstance(imageSliderUrl.get(0));
                    }
                default:
                    // With one doctor, position 2 shows slide 1; with several doctors, position 2
                    // shows slide 2.
                    return HomeCarouselPageFragment.newInstance(imageSliderUrl.get(isMultiDoc ? position : position - 1));
            }

        }

        @Override
        public int getCount() {
            return CAROUSEL_NUM_PAGES;
        }
    }
}
