/*
 * Builds the rows of the home screen's category list, one row per map in the data list, and turns
 * taps on a row into navigation. Each map carries a category name, action label, two drawable
 * names and a target activity name; getView shows the text, resolves the drawable names by
 * reflection through getId, and attaches two click handlers. Tapping the card opens the activity
 * named in the row, while tapping the action button branches on the button's label text. Some
 * branches first check the static login token in AppConfigClass, and the Book and Subscribe
 * branches read doctor and specialist counts from shared preferences.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Rows shown by the list, held by reference; each map is read with the keys CatName,
     * CatAction, CatIcon, CatActionIcon and CatActivityName.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    private SharedPreferences sharedPreferences;
    private AppConfigClass appConfigClass;
    private AppDatabaseManager appDatabaseManager;

    public HomeListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appConfigClass=new AppConfigClass();
        // Opens the same preference file, by name from appConfigClass.appSharedPref, that
        // HomeTabActivity writes the doctor count into, so the Book and Subscribe branches see
        // that count.
        sharedPreferences=activity.getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);
        appDatabaseManager=new AppDatabaseManager(activity);

    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself as a boxed Integer, not the row's map; callers needing row data
     * must index the data list themselves.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Maps a resource name to its generated integer ID by reading the static field of that name on
     * the given R inner class, e.g. "ic_book" on R.drawable.class gives the value of
     * R.drawable.ic_book.
     */
    public static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            // The field is static, so the object passed to getInt is ignored.
            return idField.getInt(idField);
        } catch (Exception e) {
            // A name with no matching field, or a null name, ends up here, so a bad icon name in a
            // row throws out of getView instead of showing a blank icon.
            throw new RuntimeException("No resource ID found for: "
                    + resourceName + " / " + c, e);
        }
    }

    /**
     * Reuses the recycled row when one is given, then rebinds every view and replaces both click
     * handlers, so a recycled row never keeps the previous position's handlers or text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.home_list_row, null);

        TextView categoryName = vi.findViewById(R.id.categoryNameTv);
        TextView actionName =vi.findViewById(R.id.categoryActionTv);
        ImageView categoryIcon=vi.findViewById(R.id.categoryIcon);
        ImageView categoryActionIcon=vi.findViewById(R.id.categoryActionIcon);
        RelativeLayout categoryCardRl=vi.findViewById(R.id.categoryCard);
        LinearLayout btnAction=vi.findViewById(R.id.categoryActionBtn);

        // Both icons are tinted to the primary colour, whatever colours the drawables themselves
        // carry.
        categoryIcon.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        categoryActionIcon.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);


        HashMap<String, String> listItem= new HashMap<String, String>();

        listItem = data.get(position);
        categoryName.setText(listItem.get("CatName"));
        actionName.setText(listItem.get("CatAction"));

        // The CatIcon and CatActionIcon values must be exact drawable resource names, because
        // getId looks them up as field names.
        categoryIcon.setImageResource(getId(listItem.get("CatIcon"), R.drawable.class));
        categoryActionIcon.setImageResource(getId(listItem.get("CatActionIcon"),R.drawable.class));

        //Listeners

        final String catActivityName=listItem.get("CatActivityName");
        categoryCardRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String loginToken=AppConfigClass.loginToken;
                    // A null or empty static token counts as logged out; the login screen is told
                    // it was opened from MainActivity.
                    if (loginToken==null ||loginToken.equals("")){
                        Intent loginIntent=new Intent(activity,LoginActivity.class);
                        loginIntent.putExtra("CallingActivity","MainActivity");
                        activity.startActivity(loginIntent);
                    }else {
                        // The row's activity name is resolved inside this package by reflection;
                        // an unknown or null name raises ClassNotFoundException, which the catch
                        // below only prints, so the tap then does nothing.
                        Intent nextActivity = new Intent(activity, Class.forName("com.valvavio.patientfacingapp." + catActivityName));
                        activity.startActivity(nextActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Branches on the label text shown in the button (compared case-insensitively), so the
        // row's CatAction value decides which flow runs; labels other than the four handled do
        // nothing.
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup runs from the button view itself, so the label TextView must sit
                // inside categoryActionBtn in the row layout or this returns null.
                TextView action=v.findViewById(R.id.categoryActionTv);
                if (action.getText().toString().equalsIgnoreCase("Book")){
                    // Both counts default to 0; more than two specialists or more than one doctor
                    // opens the doctor list, e.g. isDocList 3 goes to the list, while isSpecList 2
                    // with isDocList 1 opens the single doctor's detail page.
                    int isSpecList=sharedPreferences.getInt(appConfigClass.isSpecList,0);
                    int isDocList=sharedPreferences.getInt(appConfigClass.isDocList,0);
                    if (isSpecList>2 || isDocList>1) {
                        Log.d("Home","Going to direct Doc list");
                        Intent nextActivity = new Intent(activity, DocListActivity.class);
                        nextActivity.putExtra("CallingAction","book");
                        activity.startActivity(nextActivity);
                    }else {
                        Log.d("Home","Going to direct Doc Detail");
                        Intent nextActivity = new Intent(activity, DoctorDetailActivity.class);
                        nextActivity.putExtra("CallingAction","book");
                        activity.startActivity(nextActivity);
                    }
                }else if(action.getText().toString().equalsIgnoreCase("Add")){
                    // Unlike Book and Subscribe, Add requires a login token before going on.
                    String loginToken=AppConfigClass.loginToken;
                    if (loginToken==null ||loginToken.equals("")){
                        Intent nextActivity=new Intent(activity,LoginActivity.class);
                        nextActivity.putExtra("CallingActivity","MainActivity");
                        activity.startActivity(nextActivity);
                    }else {
                        // Only these two row targets have an add flow; for any other activity name
                        // a logged-in tap on Add does nothing.
                        if (catActivityName.equalsIgnoreCase("RecordsActivity")){
                            Intent nextActivity = new Intent(activity, RecordsActivity.class);
                            nextActivity.putExtra("RecordAdd",1);
                            activity.startActivity(nextActivity);
                        }else if (catActivityName.equalsIgnoreCase("ActionListActivity")){
                            Intent nextActivity = new Intent(activity, ActionListActivity.class);
                            nextActivity.putExtra("GoToCreate","yes");
                            activity.startActivity(nextActivity);
                        }
                    }
                }else if (action.getText().toString().equalsIgnoreCase("Subscribe")){
                    // Same routing rule as Book, but the target screen is told the action is chat.
                    int isSpecList=sharedPreferences.getInt(appConfigClass.isSpecList,0);
                    int isDocList=sharedPreferences.getInt(appConfigClass.isDocList,0);
                    if (isSpecList>2 || isDocList>1) {
                        Log.d("Home","Going to direct Doc list");
                        Intent nextActivity = new Intent(activity, DocListActivity.class);
                        nextActivity.putExtra("CallingAction","chat");
                        activity.startActivity(nextActivity);
                    }else {
                        Log.d("Home","Going to direct Doc Detail");
                        Intent nextActivity = new Intent(activity, DoctorDetailActivity.class);
                        nextActivity.putExtra("CallingAction","chat");
                        activity.startActivity(nextActivity);
                    }
                }else if (action.getText().toString().equalsIgnoreCase("Order")){
                    // Ordering also requires a login token; with one it opens the medicine
                    // ordering choice screen with no extras.
                    String loginToken=AppConfigClass.loginToken;
                    if (loginToken==null ||loginToken.equals("")){
                        Intent nextActivity=new Intent(activity,LoginActivity.class);
                        nextActivity.putExtra("CallingActivity","MainActivity");
                        activity.startActivity(nextActivity);
                    }else {
                        Intent nextActivity = new Intent(activity, MedicineOrderWaysActivity.class);
                        activity.startActivity(nextActivity);
                    }
                }
            }
        });

        return vi;
    }
}
