/*
 * Builds the app's main screen. It reads the app name and any stored user session, starts
 * push-notification registration, asks the server whether a newer app version exists, and sets up
 * a tab bar backed by a ViewPager. The pager's page count follows the tab count, so getTabMenu can
 * append a Library tab later, either from a network menu request or, when offline, from a menu
 * cached in the local database. The login token and patient id loaded in onCreate live in
 * appConfigClass, where the tab listener, the options menu and sendPlayerId read the token to
 * choose between login and profile flows or to authorize a request. Network calls go through
 * Volley queues and answer in callbacks, so a Library tab or an update dialog can appear after
 * onCreate has returned.
 */
package com.valvavio.patientfacingapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*

This main activity class is blueprint for each app.
This activity contains the tab menus like Home, Assistant and Library.
This activity also contains the Home fragment which is specialized for each doctor.
Assistant and Library is common for all app.
Multiple fragments are call from this activity.
 */
public class MainActivity extends AppCompatActivity implements OSSubscriptionObserver {

    private SharedPreferences appSharedPref;                 //Declaring shared preferences.
    private AppConfigClass appConfigClass;                   //Class contains all URL of app and server.
    private AppDatabaseManager appDatabaseManager;           //This class fetches data from local sqlite server.
    /**
     * Opened with the same preference file name as appSharedPref, so both fields reach the same
     * store; this field is the one read for the app name and written with the notification player
     * id.
     */
    private SharedPreferences appPreference;
    private TabLayout tabLayout;                             //Declaring top tab bar.
    private String notiPlayerId;                             //This will store the notification Player ID.
    private String notiPushNoti;                             //This will store the notification token which is unique for each user to receive notification in android.
    /**
     * Kept from onCreateOptionsMenu so onResume can retitle the first item; it stays null until
     * the options menu has been built.
     */
    private Menu menu;

    /*
    Tasks to do when activity is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appConfigClass = new AppConfigClass();
        appSharedPref = getApplicationContext().getSharedPreferences(appConfigClass.appSharedPref, 0);  //Getting reference to shared preferences.

        appDatabaseManager = new AppDatabaseManager(MainActivity.this);  //Declaring DB object for inserting and fetching data.

        appPreference = getApplicationContext().getSharedPreferences(appConfigClass.appSharedPref, 0);  //Getting reference to shared preferences.
        // When no AppName has been stored, the default makes the action bar title an empty string.
        final String appName = appPreference.getString("AppName", "");                                  //Getting name of doctor app is opened for.
        getSupportActionBar().setTitle(appName);                                                        //Setting title to Activity action bar.

        // Only the first row is used. With no rows, loginToken and patientId stay as
        // AppConfigClass set them, and later code treats a null or empty token as logged out.
        List<AppUserManager> users = appDatabaseManager.getUserData();                                  //Selecting user id.
        if(users.size() > 0){
            appConfigClass.loginToken = users.get(0).getToken();                                        //Getting Login token of user.
            appConfigClass.patientId = users.get(0).getUserId();                                        //Getting patient id.
            Log.d("Login Token",""+appConfigClass.patientId);

        }

        // Notifications that arrive while the app is in front are shown as normal notifications
        // rather than in-app alerts, and opening or receiving one is handed to the two handler
        // objects, which are given this activity.
        OneSignal.startInit(this)                                         //This will start one signal notification service in app.
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(new AppNotificationOpenHandler(this))
                .setNotificationReceivedHandler(new AppNotificationReceivedHandler(this))
                .init();

        // Paired with removeSubscriptionObserver in onDestroy, so the observer is removed when the
        // activity is destroyed.
        OneSignal.addSubscriptionObserver(this);      //This will detect whether notification subscribed by user on on click on button.


        // Looks up this package's own versionCode and sends it for a version check. If
        // NameNotFoundException is thrown, it is only printed, and no check is made.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int verCode = pInfo.versionCode;
            Log.d("App Version", ""+verCode);
            getNewAppVersion(verCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /**
         * This will display tab on top of activity.
         */
        tabLayout = findViewById(R.id.tab_layout);
        // These two tabs always take positions 0 and 1, and the selection listener below depends
        // on that order.
        tabLayout.addTab(tabLayout.newTab().setText("Home"));
        tabLayout.addTab(tabLayout.newTab().setText("Assistant"));
        // Unselected tabs use grey text and the selected tab uses the primary colour.
        tabLayout.setTabTextColors(Color.parseColor("#727272"), getResources().getColor(R.color.colorPrimary));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = findViewById(R.id.pager);

        // Only Home and Assistant tabs exist here. A Library tab is appended later by getTabMenu,
        // only when the server or cached menu lists it, and its page comes with it.
        viewPager.setOffscreenPageLimit(3);
        // Whatever count the constructor receives, the overridden getCount makes the pager show
        // one page per tab: 2 pages at first, and 3 once getTabMenu appends Library and calls
        // notifyDataSetChanged.
        final TabPageAdapter adapter = new TabPageAdapter
                (getSupportFragmentManager(), 3) {
            @Override
            public int getCount() {
                return tabLayout.getTabCount();
            }
        };
        viewPager.setAdapter(adapter);

        /**
         * Listner for view Page i.e on Scroll the tab page change.
         */
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        /**
         * Listner for tabs.
         * On select of specific tab this is called.
         */
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The token is read from appConfigClass each time a tab is selected, not captured
                // once.
                String token = appConfigClass.loginToken;   //Getting login token if available.
                // Moves the pager when a tab is tapped; the page-change listener above does the
                // reverse, moving the tab when the page is swiped.
                viewPager.setCurrentItem(tab.getPosition());
                Log.d("Tab Selected", "" + tab.getPosition());

                // Home restores the app name as the title and closes any soft keyboard left open
                // by another page.
                if (tab.getPosition() == 0) {
                    getSupportActionBar().setTitle(appName);
                    // getCurrentFocus returns null when no view has focus, so the null check comes
                    // before asking for a window token.
                    View view = MainActivity.this.getWindow().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                else if (tab.getPosition() == 1) {
                    getSupportActionBar().setTitle("My Personal Assistant");

                    // Without a token, the Assistant page still becomes current, but the login
                    // screen opens over it with the extra CallingActivity set to MainActivity.
                    if(token == null || token.equals("")){
                        Intent login = new Intent(MainActivity.this, LoginActivity.class);
                        login.putExtra("CallingActivity", "MainActivity");
                        startActivity(login);
                    }
                }
                else if (tab.getPosition() == 2) {
                    // Position 2 can only be selected after getTabMenu has appended the Library
                    // tab.
                    getSupportActionBar().setTitle("Library");
                    View view = MainActivity.this.getWindow().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // Same login redirect as the Assistant tab, applied to Library when no token
                    // is present.
                    if(token == null || token.equals("")){
                        Intent login = new Intent(MainActivity.this, LoginActivity.class);
                        login.putExtra("CallingActivity", "MainActivity");
                        startActivity(login);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Tapping the tab that is already selected has no effect.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Called last, so the tab bar and adapter exist before a Library tab can be appended,
        // either at once from the cache or later from the network response.
        getTabMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OneSignal.removeSubscriptionObserver(this);
    }

    /**
     * This creates profile menu on top of activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 0 of home_menu is the login and profile entry. Its title starts as Login and
        // becomes Profile only when a non-empty token is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);

        MenuItem menuItem1 = menu.getItem(0);
        menuItem1.setTitle("Login");

        if (appConfigClass.loginToken != null && !appConfigClass.loginToken.equalsIgnoreCase("")) {
            menuItem1 = menu.getItem(0);
            menuItem1.setTitle("Profile");
        }
        // Saved so onResume can update the title after the user returns from the login or settings
        // screens.
        this.menu = menu;
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();

        // menu is null until onCreateOptionsMenu has run; until then that method sets the title
        // itself.
        if(menu != null){
            MenuItem menuItem1 = menu.getItem(0);
            menuItem1.setTitle("Login");

            if (appConfigClass.loginToken != null && !appConfigClass.loginToken.equalsIgnoreCase("")) {
                menuItem1 = menu.getItem(0);
                menuItem1.setTitle("Profile");
            }
        }
    }

    /**
     * On click of profile this is called.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the profile item is handled here, and every other item goes to the superclass.
        if (id == R.id.menuHomeProfile) {

            String token = appConfigClass.loginToken;                 //Getting login token if available.

            // The same token test as the tabs: a non-empty token opens SettingsActivity, and
            // otherwise LoginActivity opens.
            if(token != null && !token.equals("")){                   //If token available redirect to profile else login page.

                Intent profile = new Intent(this, SettingsActivity.class);
                startActivity(profile);
            }else{
                Intent login = new Intent(MainActivity.this, LoginActivity.class);
                login.putExtra("CallingActivity", "MainActivity");
                startActivity(login);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a Library tab appears. When online, it fetches the patient menu and appends
     * one Library tab for each entry whose interface_menu.menu equals Library, ignoring case. When
     * offline, it reads the first cached menu row for this app origin, splits it on colons and
     * appends one tab for each matching part. Each append is followed by notifyDataSetChanged, so
     * the pager grows with the tab bar.
     */
    private void getTabMenu() {

        if (isOnline()) {
            // The query string asks the menu endpoint for the patient menu.
            String getMenu = appConfigClass.getMenuData + "?type=patient";

            // prepare the Request
            RequestQueue queue = AppRequest.newQueue(this);
            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, getMenu, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Expected shape:
                                // {"menuItem":[{"interface_menu":{"menu":"Library"}}, ...]}. If
                                // menuItem is missing, getJSONArray throws, the catch below drops
                                // the whole response, and only Home and Assistant remain.
                                JSONArray menuArray = response.getJSONArray("menuItem");
                                for (int i = 0; i < menuArray.length(); i++) {
                                    JSONObject menuSub = menuArray.getJSONObject(i);
                                    // optJSONObject gives null when interface_menu is absent; the
                                    // getString on the next line then throws, and the catch stops
                                    // processing the remaining entries.
                                    JSONObject menuName = menuSub.optJSONObject("interface_menu");

                                    if(menuName.getString("menu").equalsIgnoreCase("Library")) {
                                        Log.d("Menu ITem", "" + menuName.getString("menu"));
                                        tabLayout.addTab(tabLayout.newTab().setText("Library"));
                                        ((ViewPager) findViewById(R.id.pager)).getAdapter().notifyDataSetChanged();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or server error, the tab bar keeps its two fixed tabs,
                            // and the cached menu is not read in this branch.
                            Log.d("Menu Error.Response", error.toString());
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    // App-Origin carries the same appOrigin value that keys the cached menu rows
                    // read when offline.
                    headers.put("App-Origin", appConfigClass.appOrigin);
                    return headers;
                }
            };

            // add it to the RequestQueue
            queue.add(getRequest);

        } else {

            // The offline branch reads menus cached per app origin and uses only the first row.
            List<AppDocServiceManager> menuItemList = appDatabaseManager.getMenuItem(appConfigClass.appOrigin);
            if(menuItemList.size() > 0){
                String tabMenuItem = menuItemList.get(0).getMenuItem();
                // The cached value holds menu names joined by colons. For example,
                // Home:Assistant:Library splits into three parts, and only the third adds a tab.
                String[] menuName = tabMenuItem.split(":");
                for (int i = 0; i < menuName.length; i++) {
                    if(menuName[i].equalsIgnoreCase("Library")) {
                        tabLayout.addTab(tabLayout.newTab().setText("Library"));
                        ((ViewPager) findViewById(R.id.pager)).getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Posts {"os":"android","version":"<code>"}, sending the version as a string, so versionCode
     * 12 is sent as "12". If the reply's response field holds anything other than the text null,
     * that value is passed to the update dialog as the download URL.
     */
    private void getNewAppVersion(final int verCode){
        final String getVersionUrl = appConfigClass.checkNewAppVersion;

        // prepare the Request
        RequestQueue requestQueue = AppRequest.newQueue(this);
        JSONObject postVersionValue = new JSONObject();

        try {

            postVersionValue.put("os", "android");
            postVersionValue.put("version",""+verCode);

        } catch (
                Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, getVersionUrl, postVersionValue,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // getString turns a JSON null into the text null, so the
                            // case-insensitive text comparison is what detects that there is no
                            // update. If the field is missing, getString throws, the exception is
                            // caught, and no dialog is shown.
                            if(response.getString("response") != null && !response.getString("response").equalsIgnoreCase("null")){

                                // false selects the optional-update layout, where the later button
                                // only closes the dialog.
                                showUpdateDialog(response.getString("response"), false);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("App Version Error.Response", error.toString());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };

        requestQueue.add(postRequest);
    }

    /**
     * Builds a dialog from app_update_dialog that cannot be cancelled. With appStatus true, the
     * later button reads CANCEL with a close icon, the header says the update is compulsory, and
     * pressing the button also finishes this activity. The update button opens url in one specific
     * browser, and if that is unavailable, in whatever app handles ACTION_VIEW.
     */
    private void showUpdateDialog(final String url, boolean appStatus) {

        View dialogView = LayoutInflater.from(this).inflate(R.layout.app_update_dialog, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(dialogView);
        EditText couponText = dialogView.findViewById(R.id.confirmApplyCouponTv);
        // Back presses and taps outside do not close the dialog, so the user has to press one of
        // its two buttons.
        builder.setCancelable(false);
        final android.support.v7.app.AlertDialog updateDialog = builder.create();

        LinearLayout updateLater = dialogView.findViewById(R.id.updateLater);
        LinearLayout updateNow = dialogView.findViewById(R.id.updateNow);
        ImageView updateLaterIcon = dialogView.findViewById(R.id.updateLaterIcon);
        ImageView updateNowIcon = dialogView.findViewById(R.id.updateNowIcon);
        TextView updateLaterText = dialogView.findViewById(R.id.updateLaterText);
        TextView updateHeaderText = dialogView.findViewById(R.id.updateHeaderText);

        // Tints both button icons white on the dialog's buttons.
        updateLaterIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        updateNowIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);

        if(appStatus){
            updateLaterText.setText("CANCEL");
            updateLaterIcon.setImageResource(R.drawable.ic_close);
            updateLaterIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            updateHeaderText.setText("There Is An Update For You. This Is A Compulsory Update.");
        }

        updateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
                // The button's label decides whether to finish, so the CANCEL text set for the
                // compulsory case is what closes MainActivity after the dialog is dismissed.
                if(updateLaterText.getText().toString().equalsIgnoreCase("CANCEL")){
                    finish();
                }
            }
        });


        // The dialog stays open after the browser is launched.
        updateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An explicit component targets the browser package named in the string. If
                    // that activity is not installed, startActivity throws
                    // ActivityNotFoundException and the catch below runs.
                    Intent myIntent = new Intent(Intent.ACTION_MAIN);
                    myIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                    myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    myIntent.setData(Uri.parse(url));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    //Chrome is probably not installed
                    // Try with the default browser
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // ACTION_VIEW with the same URL lets the system choose any app that can open
                    // it.
                    startActivity(i);
                }
            }
        });

        updateDialog.show();
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // Acts only on the change from unsubscribed to subscribed, and any other change is just
        // logged. The new player id is stored in preferences under the key held in
        // appConfigClass.playerId, and both ids are then sent to the server.
        if (!stateChanges.getFrom().getSubscribed() &&
                stateChanges.getTo().getSubscribed()) {
            notiPlayerId = stateChanges.getTo().getUserId();
            notiPushNoti = stateChanges.getTo().getPushToken();
            SharedPreferences.Editor edit = appPreference.edit();
            edit.putString(appConfigClass.playerId, notiPlayerId);
            edit.apply();
            Log.d("Login Sending Push", "**************");
            // userId 0 is sent here whether or not a user is logged in.
            sendPlayerId(0);
        }
        Log.d("Login Debug", "onOSPermissionChanged: " + stateChanges);
    }

    /**
     * Posts userId, playerId and pushToken, using the ids last set by onOSSubscriptionChanged.
     * Android's JSONObject.put removes a key whose value is null, so an id that was never set is
     * left out of the body.
     */
    public void sendPlayerId(final int userId) {
        final RequestQueue requestQue = AppRequest.newQueue(this);
        final String sendPlayerIdUrl = appConfigClass.insertNotiPlayerId;
        JSONObject notify = new JSONObject();
        try {
            notify.put("userId", userId);
            notify.put("playerId", notiPlayerId);
            notify.put("pushToken", notiPushNoti);
        }

        catch (Exception e){
            e.printStackTrace();
        }
        Log.d("Login Notify Json", notify.toString());
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, sendPlayerIdUrl,
                notify,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Notification Detail Response", response.toString());
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Notification Error.Response", error.toString());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                // Volley builds the headers when it sends the request, so the token is read from
                // appConfigClass at that moment.
                headers.put("Authorization", "Bearer " + appConfigClass.loginToken);
                return headers;
            }
        };

        requestQue.add(postRequest);
    }

    /**
     * Returns true only when an active network exists and is connected or connecting.
     * getActiveNetworkInfo returns null when there is no default network, for example in airplane
     * mode, and in that case getTabMenu falls back to the cache.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
