/*
 * Runs the delivery-address step of a medicine order: the user picks a saved address or adds a new
 * one, then moves on to the order confirmation screen with that choice. onCreate binds the views,
 * hides most form inputs and starts loading saved addresses. The list response either fills
 * addressList and marks the server's default entry as selected, or, when no addresses come back,
 * opens the add form and loads cities and pincodes. The form reveals its inputs in stages as real
 * spinner items are chosen. Saving posts the form as JSON, then clears addressList and fetches it
 * again. The public selectedAddress and setDefault methods rewrite flags in the shared addressList
 * maps and refresh the list adapter.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAddressActivity extends AppCompatActivity {

    private ListView addressView;
    private LinearLayout addressBottom;
    /**
     * One map per saved address with keys AddressId, AddressName, AddressPhone, AddressText,
     * AddressDefault and AddressSelected, where the two flags hold "0" or "1". The adapter is
     * built from this same list, so the flag edits in selectedAddress and setDefault show up after
     * notifyDataSetChanged.
     */
    public ArrayList<HashMap<String,String>> addressList;
    private UserAddressListAdapter userAddressListAdapter;
    private TextView addAddress;
    private RelativeLayout addressForm;
    private Spinner city,pincode;
    /**
     * City name and id pairs filled by getCities. The save handler uses them to turn the city
     * spinner's selected name into the numeric id the server expects.
     */
    private ArrayList<HashMap<String,String>> cityList;
    private EditText fullAddress,landmark,contactName,contactNumber;
    private Button setDefault;
    /**
     * Either 0 or 1, flipped by the setDefault button and sent as the "default" field when saving.
     */
    private int defaultState = 0;
    private AppConfigClass appConfigClass;
    private ProgressDialog otpLoading;
    private ProgressBar loader;
    /**
     * Read from the incoming "RecordID" extra and passed on under the key "RecordId".
     */
    private String recordID = "";
    private TextView saveAddress,proceed,emptyText;
    /**
     * These four hold the chosen address for proceed. They stay empty until a default address
     * arrives from the server or selectedAddress is called, and proceed refuses to continue while
     * the id is empty.
     */
    private String selectedAddressId = "";
    private String selectedAddress = "";
    private String selectedName = "";
    private String selectedNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_address);

        getSupportActionBar().setTitle("Step 2: Delivery Address");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // SRC_IN keeps the arrow's shape but replaces its colour, so the back arrow is drawn
        // white.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        addressView = findViewById(R.id.userAddressList);
        addressBottom = findViewById(R.id.userAddressBottom);
        addressForm = findViewById(R.id.userAddressForm);
        addAddress = findViewById(R.id.userAddressAdd);
        city = findViewById(R.id.userAddressFormCity);
        pincode = findViewById(R.id.userAddressFormPincode);
        saveAddress = findViewById(R.id.userAddressSave);
        fullAddress = findViewById(R.id.userAddressFormFullAdd);
        landmark = findViewById(R.id.userAddressFormLandmark);
        contactName = findViewById(R.id.userAddressFormContactName);
        contactNumber = findViewById(R.id.userAddressFormContactNumber);
        setDefault = findViewById(R.id.userAddressFormDefault);
        proceed = findViewById(R.id.userAddressProceed);
        emptyText = findViewById(R.id.userAddressEmptyText);
        loader = findViewById(R.id.userAddressLoader);
        appConfigClass = new AppConfigClass();
        addressList = new ArrayList<>();
        cityList = new ArrayList<>();

        // getBackground returns the button's own drawable, so the filter tints it in place. Grey
        // with black text means "not default", matching defaultState 0.
        Drawable background = setDefault.getBackground();
        background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.SRC_IN));
        setDefault.setBackground(background);
        setDefault.setTextColor(Color.BLACK);

        recordID = getIntent().getStringExtra("RecordID");
        Log.d("Record Id",recordID);

        // The fetch runs asynchronously. Its response decides whether the list or the add form is
        // shown.
        getUserAddress();

        // Only the city spinner starts visible. The pincode spinner and then the text inputs
        // appear through the spinner listeners below.
        pincode.setVisibility(View.GONE);
        fullAddress.setVisibility(View.GONE);
        landmark.setVisibility(View.GONE);
        contactName.setVisibility(View.GONE);
        contactNumber.setVisibility(View.GONE);
        setDefault.setVisibility(View.GONE);

        // Switches from the list to the form and reloads both spinners each time the form is
        // opened.
        addAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressForm.setVisibility(View.VISIBLE);
                addressBottom.setVisibility(View.GONE);
                addressView.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                getCities();
                getPincode();
            }
        });

        saveAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only full address, contact name and contact number are required, so landmark may
                // be blank. The checks run in order and only the first blank field is reported;
                // for example, if the address and name are both blank, only the address message
                // appears.
                if(fullAddress.getText().toString().equalsIgnoreCase("") || contactName.getText().toString().equalsIgnoreCase("") || contactNumber.getText().toString().equalsIgnoreCase("")){
                    if(fullAddress.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(UserAddressActivity.this, "Please Enter Full Address", Toast.LENGTH_SHORT).show();
                    }else if (contactName.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(UserAddressActivity.this, "Please Provide A Contact Name", Toast.LENGTH_SHORT).show();
                    }else if (contactNumber.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(UserAddressActivity.this, "Please Provide A Contact Number", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    try {

                        JSONObject addObj = new JSONObject();
                        addObj.put("name", contactName.getText().toString());
                        addObj.put("phone", contactNumber.getText().toString());
                        // getSelectedItem returns the spinner's displayed pincode string, which is
                        // stored as is.
                        addObj.put("pincode", pincode.getSelectedItem());
                        addObj.put("address", fullAddress.getText().toString());
                        addObj.put("landmark", landmark.getText().toString());
                        addObj.put("default", defaultState);

                        // Matches the selected city name against cityList, ignoring case, and
                        // stores its id as an int. If the placeholder is selected, nothing matches
                        // and no "city" key is added. If an id is not numeric, parseInt throws and
                        // the catch below skips the save.
                        for (int i =0; i<cityList.size(); i++){
                            HashMap<String,String> ct = cityList.get(i);
                            String ctName = ct.get("CityName");
                            if(ctName.equalsIgnoreCase(city.getSelectedItem().toString())){
                                addObj.put("city",Integer.parseInt(ct.get("CityId")));
                            }
                        }

                        Log.d("Address Obj",addObj.toString());

                        saveAddress(addObj);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The primary colour with white text shows the new address will be marked default, and
        // grey with black text shows it will not. Each click flips defaultState to match.
        setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(defaultState == 1){
                    defaultState = 0;
                    Drawable background = setDefault.getBackground();
                    background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.SRC_IN));
                    setDefault.setBackground(background);
                    setDefault.setTextColor(Color.BLACK);
                }else {
                    defaultState = 1;
                    Drawable background = setDefault.getBackground();
                    background.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
                    setDefault.setBackground(background);
                    setDefault.setTextColor(Color.WHITE);
                }
            }
        });

        // The RecordImg extra is copied unchanged from the intent that started this screen.
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedAddressId.isEmpty()){
                    Toast.makeText(UserAddressActivity.this, "Please Select An Address", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent amt = new Intent(UserAddressActivity.this, MedicineOrderConfirmActivity.class);
                amt.putExtra("RecordId",recordID);
                amt.putExtra("AddressId",selectedAddressId);
                amt.putExtra("Address",selectedAddress);
                amt.putExtra("Name",selectedName);
                amt.putExtra("Phone",selectedNo);
                amt.putExtra("RecordImg",getIntent().getStringExtra("RecordImg"));
                startActivity(amt);
            }
        });

        // Any real city shows the pincode spinner, and the "Select Your City" placeholder that
        // getCities puts at position 0 hides it. The check compares text, not position.
        city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("City Name",city.getSelectedItem().toString());
                if(!city.getSelectedItem().toString().equalsIgnoreCase("Select Your City")){
                    pincode.setVisibility(View.VISIBLE);
                }else {
                    pincode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A real pincode shows the remaining five inputs, and the "Select A Pincode" placeholder
        // hides them again.
        pincode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!pincode.getSelectedItem().toString().equalsIgnoreCase("Select A Pincode")){
                    fullAddress.setVisibility(View.VISIBLE);
                    landmark.setVisibility(View.VISIBLE);
                    contactName.setVisibility(View.VISIBLE);
                    contactNumber.setVisibility(View.VISIBLE);
                    setDefault.setVisibility(View.VISIBLE);
                }else {
                    fullAddress.setVisibility(View.GONE);
                    landmark.setVisibility(View.GONE);
                    contactName.setVisibility(View.GONE);
                    contactNumber.setVisibility(View.GONE);
                    setDefault.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: //is the id of the home button
                // The up button acts as Back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the form and returns to the list, showing the empty text if there are
        // no addresses. It finishes the activity only when the form is already closed.
        if(addressForm.getVisibility() == View.VISIBLE){
            addressForm.setVisibility(View.GONE);
            addressBottom.setVisibility(View.VISIBLE);
            addressView.setVisibility(View.VISIBLE);
            // The empty text is shown only when the list has no addresses, so the screen is not
            // left blank.
            if(addressList.size() == 0){
                emptyText.setVisibility(View.VISIBLE);
            }
        }else {
            finish();
        }
    }

    /**
     * Fetches saved addresses with a GET request and shows the loader until a response or error
     * arrives. Entries are appended to addressList, so a caller reloading must clear it first, as
     * saveAddress does.
     */
    private void getUserAddress(){

        RequestQueue req = AppRequest.newQueue(getApplication());
        final String URL = appConfigClass.getSavedAddress;

        loader.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Med Order Detail Response", response.toString());
                        loader.setVisibility(View.GONE);
                        try {
                            // Each element of the "response" array wraps its fields in a
                            // "user_address" object.
                            JSONArray add = response.getJSONArray("response");
                            if(add.length() != 0){
                                for (int i=0; i < add.length(); i++){
                                    JSONObject a = add.getJSONObject(i);
                                    JSONObject a2 = a.getJSONObject("user_address");
                                    HashMap<String,String> adds = new HashMap<>();
                                    adds.put("AddressId",a2.getString("id"));
                                    adds.put("AddressName",a2.getString("contact_person"));
                                    adds.put("AddressPhone",a2.getString("contact_phone"));
                                    adds.put("AddressText",a2.getString("address"));
                                    adds.put("AddressDefault",a2.getString("default"));

                                    // An address flagged default by the server starts out
                                    // selected, so proceed works without a tap. If several are
                                    // flagged, each is marked selected but the selected fields
                                    // keep the last one.
                                    if(a2.getString("default").equalsIgnoreCase("1")){
                                        adds.put("AddressSelected","1");
                                        selectedAddressId = a2.getString("id");
                                        selectedAddress = a2.getString("address");
                                        selectedName = a2.getString("contact_person");
                                        selectedNo = a2.getString("contact_phone");
                                    }else {
                                        adds.put("AddressSelected","0");
                                    }

                                    addressList.add(adds);
                                }
                                // A new adapter is built on every load that has addresses, and it
                                // wraps addressList itself.
                                userAddressListAdapter = new UserAddressListAdapter(UserAddressActivity.this,addressList);
                                addressView.setAdapter(userAddressListAdapter);
                            }else {
                                // With no saved addresses, the add form opens directly, the same
                                // as tapping the add button.
                                addressForm.setVisibility(View.VISIBLE);
                                addressBottom.setVisibility(View.GONE);
                                addressView.setVisibility(View.GONE);
                                getCities();
                                getPincode();
                            }
                        } catch (Exception e) {
                            // A parse error part way through leaves the earlier entries in
                            // addressList but sets no adapter, and the loader is already hidden.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // On a network or server error the loader is hidden and the error is only logged,
                // so the list stays as it was.
                loader.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        req.add(jsonObjReq);
    }

    /**
     * Stores the chosen address for proceed, then sets every AddressSelected flag to "0" and sets
     * "1" on the first entry whose id matches, ignoring case. For example, with ids 5 and 7 where
     * 5 is selected, calling with "7" gives 5 "0" and 7 "1". An unknown id leaves all flags at "0"
     * but still stores the fields.
     */
    public void selectedAddress(String addId, String add, String name, String phone){

        selectedAddressId = addId;
        selectedAddress = add;
        selectedName = name;
        selectedNo = phone;

        for (int i=0; i <addressList.size(); i++){
            HashMap<String,String> adds = addressList.get(i);
            adds.remove("AddressSelected");
            adds.put("AddressSelected","0");
        }

        for (int i=0; i <addressList.size(); i++){
            HashMap<String,String> adds = addressList.get(i);
            if(adds.get("AddressId").equalsIgnoreCase(addId)){
                adds.remove("AddressSelected");
                adds.put("AddressSelected","1");
                break;
            }
        }
        userAddressListAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the same two passes on AddressDefault, so at most one entry ends up "1". It only
     * changes the local maps and sends no request, and the selected address is left as it was.
     */
    public void setDefault(String addId){

        for (int i=0; i <addressList.size(); i++){
            HashMap<String,String> adds = addressList.get(i);
            adds.remove("AddressDefault");
            adds.put("AddressDefault","0");
        }

        for (int i=0; i <addressList.size(); i++){
            HashMap<String,String> adds = addressList.get(i);
            if(adds.get("AddressId").equalsIgnoreCase(addId)){
                adds.remove("AddressDefault");
                adds.put("AddressDefault","1");
                break;
            }
        }
        userAddressListAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the city list for the form's spinner and appends each name and id pair to cityList for
     * the save lookup.
     */
    private void getCities(){

        RequestQueue req = AppRequest.newQueue(getApplication());
        final String URL = appConfigClass.getCities;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Med Order Detail Response", response.toString());
                        try {
                            // This local array hides the city spinner field, which is why the
                            // adapter is set through UserAddressActivity.this.city below.
                            JSONArray city = response.getJSONArray("response");
                            ArrayList<String> cities = new ArrayList<>();
                            for (int i =0; i < city.length(); i++){
                                JSONObject a = city.getJSONObject(i);
                                cities.add(a.getString("city"));
                                //-----Save City Details for Later use----//
                                HashMap<String,String> ct = new HashMap<>();
                                ct.put("CityName",a.getString("city"));
                                ct.put("CityId",a.getString("id"));
                                cityList.add(ct);
                                //-----Save City Details for Later use----//
                            }
                            // The placeholder goes in after the loop at index 0. For example, a
                            // response with one city "X" of id 3 gives spinner items "Select Your
                            // City" and "X", and cityList gets the pair X and "3".
                            cities.add(0,"Select Your City");
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserAddressActivity.this, android.R.layout.simple_spinner_dropdown_item, cities);
                            UserAddressActivity.this.city.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        req.add(jsonObjReq);
    }

    /**
     * Loads every pincode into the second spinner. The request carries no city, so the list does
     * not depend on the selected city.
     */
    private void getPincode(){

        RequestQueue req = AppRequest.newQueue(getApplication());
        final String URL = appConfigClass.getPinCode;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Med Order Detail Response", response.toString());
                        try {
                            JSONArray pin = response.getJSONArray("response");
                            ArrayList<String> pins = new ArrayList<>();
                            for (int i =0; i < pin.length(); i++){
                                JSONObject a = pin.getJSONObject(i);
                                pins.add(a.getString("pincode"));
                            }
                            // Placing the placeholder first keeps the text inputs hidden until the
                            // user picks a real pincode.
                            pins.add(0,"Select A Pincode");
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(UserAddressActivity.this, android.R.layout.simple_spinner_dropdown_item, pins);
                            pincode.setAdapter(adapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };
        req.add(jsonObjReq);
    }

    /**
     * POSTs the built JSON object to add an address. The dialog below cannot be cancelled and
     * stays until the response or error handler dismisses it.
     */
    private void saveAddress(JSONObject add){

        RequestQueue req = AppRequest.newQueue(getApplication());
        final String URL = appConfigClass.addUserAddress;

        //Display Loading Dialog
        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage("Please Wait While We Add Your New Address");
        otpLoading.setTitle("Saving Address");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, URL, add,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Med Order Detail Response", response.toString());
                        // The dialog is dismissed first so it closes even if the view updates
                        // below throw.
                        otpLoading.dismiss();
                        try {
                            addressForm.setVisibility(View.GONE);
                            addressBottom.setVisibility(View.VISIBLE);
                            addressView.setVisibility(View.VISIBLE);
                            // Clearing is needed because getUserAddress appends, so without it
                            // every earlier address would be listed twice. The fresh fetch also
                            // picks up the server's current default flags.
                            addressList.clear();
                            getUserAddress();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                // On failure only the dialog is closed, and the form stays open with its input so
                // the user can try again.
                otpLoading.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return headers;
            }
        };

        // The dialog is already showing when the request is queued, so the user cannot tap save
        // again while it runs.
        req.add(jsonObjReq);

    }
}
