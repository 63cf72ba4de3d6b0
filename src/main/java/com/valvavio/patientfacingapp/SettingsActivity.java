/*
 * Runs a patient settings screen in one of two modes, chosen in onCreate. When the intent carries
 * a "DocId" extra, the screen shows a specialist's details, fetched by getDocDetail. Otherwise it
 * shows the patient's own profile. That profile comes from the server when a network is up, or
 * from the first cached row in the local database when it is not. The settingType field records
 * which sub-panel is open, and the single update button reads it to decide between updateUserInfo
 * and changePassword. userData holds the server's user object between the fetch and the later
 * update. Each network call is a Volley JsonObjectRequest that sends the shared static login token
 * as a bearer header, while otpLoading is reused as the modal progress dialog for whichever
 * request is running.
 */
package com.valvavio.patientfacingapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener because DatePickerFragment casts its host activity to that
 * interface and hands it the picked date.
 */
public class SettingsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private ImageView editProfileIcon,passwordIcon,editProfileArrow,passwordArrow,profileNameIcon,bdayIcon,emailIcon,phoneIcon,genderIcon,bloodIcon,logoutIcon;
    private RelativeLayout editProfileRowLayout,passwordRowLayout,docDetailLayout;
    private NetworkImageView docImage;
    private LinearLayout editProfileLayout,passwordLayout,settingMainLayout,settingLogoutLayout;
    private EditText profileName,phoneNum,email,oldPass,newPass,confirmPass;
    /**
     * bday is a TextView, not an EditText, so its text changes only through the date picker, the
     * server fetch or the cache; it always holds the "MMM dd, yyyy" display form or stays empty.
     */
    private TextView bday,docSpecial,docName,docExp,docQauli,docFocusArea,docLang;
    private ArrayAdapter<String> genderAdapter,bloodAdapter;
    private ImageView expIcon,qualifyIcon,focusIcon,langIcon;
    private Spinner gender,bloodGroup;
    private TextView tnc,privacy;
    private Button updateBtn;
    /**
     * Holds which panel the update button acts on: 0 is the main list (the button is hidden), 1 is
     * edit profile and 2 is change password.
     */
    private int settingType=0;
    private SimpleDateFormat dateFormatter;
    private DatePickerDialog toDatePickerDialog;
    private AppConfigClass appConfigClass;
    /**
     * Starts as an empty object. getUserDetail replaces it with the server's "user" object, and
     * updateUserInfo edits it in place and posts it back. Any server fields other than the six
     * profile keys are sent back unchanged.
     */
    private JSONObject userData;
    /**
     * One progress dialog field is shared by every request that shows a spinner. Each call
     * replaces it with a new non-cancelable dialog, so each success, error and exception path must
     * dismiss it or the screen stays blocked.
     */
    private ProgressDialog otpLoading;
    private AppDatabaseManager appDatabaseManager;
    private SharedPreferences sharedPreferences;
    /**
     * Stays 0 unless onCreate took the offline branch and read the id from the cached user row;
     * updateUserInfo uses this to choose where the id comes from.
     */
    private int userID;
    /**
     * Assigned only after a specialist's details arrive, from the app-wide image loader instance.
     */
    public ImageLoader imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The title and up arrow are set before the mode is known; the specialist mode later
        // retitles the screen to "About".
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable drawable= getResources().getDrawable(R.drawable.ic_arrow_back);
        // The back-arrow drawable is tinted white before it is installed as the up indicator.
        drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        editProfileIcon=findViewById(R.id.settingEditIcon);
        passwordIcon=findViewById(R.id.settingPassworkIcon);
        editProfileRowLayout=findViewById(R.id.settingEditProfileRowLayout);
        passwordRowLayout=findViewById(R.id.settingPasswordRowLayout);
        editProfileArrow=findViewById(R.id.settingEditArrowIcon);
        passwordArrow=findViewById(R.id.settingPasswordArrowIcon);
        editProfileLayout=findViewById(R.id.settingEditProfileLayout);
        passwordLayout=findViewById(R.id.settingPasswordLayout);
        settingMainLayout=findViewById(R.id.settingMainLayout);
        profileNameIcon=findViewById(R.id.settingProfileNameIcon);
        bdayIcon=findViewById(R.id.settingBdayIcon);
        phoneIcon=findViewById(R.id.settingPhoneIcon);
        genderIcon=findViewById(R.id.settingSexIcon);
        emailIcon=findViewById(R.id.settingEmailIcon);
        bloodIcon=findViewById(R.id.settingBloodGroupIcon);
        dateFormatter = new SimpleDateFormat("dd:MM:yyyy", Locale.US);
        profileName=findViewById(R.id.settingProfileName);
        bday=findViewById(R.id.settingBday);
        phoneNum=findViewById(R.id.settingPhone);
        email=findViewById(R.id.settingEmail);
        bloodGroup=findViewById(R.id.settingBloodGroup);
        gender=findViewById(R.id.settingSex);
        updateBtn=findViewById(R.id.settingSubmit);
        appConfigClass=new AppConfigClass();
        userData=new JSONObject();
        oldPass=findViewById(R.id.settingOldPass);
        newPass=findViewById(R.id.settingNewPass);
        confirmPass=findViewById(R.id.settingConfirmPass);
        appDatabaseManager=new AppDatabaseManager(SettingsActivity.this);
        settingLogoutLayout=findViewById(R.id.settingLogout);
        logoutIcon=findViewById(R.id.settingLogoutIcon);
        docName=findViewById(R.id.settingDocName);
        docExp=findViewById(R.id.settingDocExpTv);
        docQauli=findViewById(R.id.settingDocQualiTv);
        docFocusArea=findViewById(R.id.settingDocFocusTv);
        docLang=findViewById(R.id.settingDocLangTv);
        expIcon=findViewById(R.id.settingDocExpIcon);
        qualifyIcon=findViewById(R.id.settingDocQualiIcon);
        focusIcon=findViewById(R.id.settingDocFocusIcon);
        langIcon=findViewById(R.id.settingDocLangIcon);
        tnc=findViewById(R.id.settingTnc);
        privacy=findViewById(R.id.settingPrivacy);
        appConfigClass=new AppConfigClass();
        sharedPreferences=getSharedPreferences(appConfigClass.appSharedPref,0);
        docDetailLayout=findViewById(R.id.settingDocDetailLayout);
        docImage=findViewById(R.id.settingDocImage);
        docSpecial=findViewById(R.id.settingDocSpecial);


        // Every icon on the screen gets the same default tint through SRC_IN, which keeps the
        // icon's shape and replaces its colour.
        editProfileIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        passwordIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        editProfileArrow.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        passwordArrow.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        profileNameIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        bdayIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        phoneIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        genderIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        emailIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        bloodIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        logoutIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        expIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        qualifyIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        focusIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        langIcon.setColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);

        // Position 0 is a prompt, so positions 1 and 2 match the integer gender codes the server
        // and the cache use. For example, a stored gender of 2 selects "Female".
        List<String> list = new ArrayList<>();

        list.add("Select Gender");
        list.add("Male");
        list.add("Female");
        genderAdapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gender.setAdapter(genderAdapter);

        // Position 0 is the prompt. The other entries are matched by exact string through
        // getPosition, which returns -1 for a blood group that is not in this list.
        List<String> bloodList = new ArrayList<>();

        bloodList.add("Select Blood Type");
        bloodList.add("O+");
        bloodList.add("O-");
        bloodList.add("A+");
        bloodList.add("A-");
        bloodList.add("B+");
        bloodList.add("B-");
        bloodList.add("AB+");
        bloodList.add("AB-");

        bloodAdapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, bloodList);
        bloodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bloodGroup.setAdapter(bloodAdapter);

        // A non-null "DocId" extra switches to the read-only specialist view. The profile,
        // password and logout panels and the update button are hidden, and no patient data is
        // loaded.
        if(getIntent().getStringExtra("DocId")!=null){
            getSupportActionBar().setTitle("About");
            getDocDetail(getIntent().getStringExtra("DocId"));
            docDetailLayout.setVisibility(View.VISIBLE);
            editProfileLayout.setVisibility(View.GONE);
            settingLogoutLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            updateBtn.setVisibility(View.GONE);
        }
        else if(isOnline()){
            getUserDetail();
        } else {
            // This is the offline path: the first cached user row fills the form. When the cache
            // is empty, every field stays blank and userID remains 0.
            List<AppUserManager> appUserManagers = appDatabaseManager.getUserData();
            if (appUserManagers.size() > 0) {

                // loginToken is a static field (it is also read as AppConfigClass.loginToken), so
                // this assignment sets the token that every later request header uses.
                appConfigClass.loginToken=appUserManagers.get(0).getToken();

                profileName.setText(appUserManagers.get(0).getUserName());
                email.setText(appUserManagers.get(0).getUserEmail());
                phoneNum.setText(appUserManagers.get(0).getUserPHno());
                bday.setText(appUserManagers.get(0).getUserBday());

                int gen = appUserManagers.get(0).getUserGender();
                // The cached gender code is used directly as a spinner position, relying on the
                // prompt sitting at position 0.
                gender.setSelection(gen);

                int sel = bloodAdapter.getPosition(appUserManagers.get(0).getBloodType());
                bloodGroup.setSelection(sel);

                // A non-zero userID tells updateUserInfo to build its URL from this cached id
                // instead of from userData, which is still empty on this path.
                userID=appUserManagers.get(0).getUserId();

            }
        }

        // Opening the profile panel keeps the values already loaded in the fields and sets
        // settingType to 1, so the update button sends a profile update.
        editProfileRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingMainLayout.setVisibility(View.GONE);
                editProfileLayout.setVisibility(View.VISIBLE);
                settingLogoutLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                updateBtn.setVisibility(View.VISIBLE);
                settingType=1;
            }
        });

        // The password fields are cleared each time this panel opens, so text from an earlier
        // attempt is never resent; settingType 2 routes the update button to the password check.
        passwordRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPass.setText("");
                newPass.setText("");
                confirmPass.setText("");
                settingMainLayout.setVisibility(View.GONE);
                editProfileLayout.setVisibility(View.GONE);
                settingLogoutLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                updateBtn.setVisibility(View.VISIBLE);
                settingType=2;

            }
        });

        bday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker(v);
            }
        });

        // The update button does nothing when settingType is 0, which matches the button being
        // hidden on the main list.
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(settingType==1){
                    updateUserInfo();
                }
                else if(settingType==2){
                    try {
                        // The new password must be at least 8 characters. For example, "abc12345"
                        // (8) passes, while "abc1234" (7) only shows the too-short toast.
                        if (newPass.getText().toString().length()>7){
                            if (newPass.getText().toString().equals(confirmPass.getText().toString())){
                                // JSONObject.put declares JSONException, which is why this block
                                // sits inside the try; all three fields, including the
                                // confirmation, are sent to the server.
                                JSONObject jsonObject=new JSONObject();
                                jsonObject.put("oldpassword",oldPass.getText().toString());
                                jsonObject.put("password",newPass.getText().toString());
                                jsonObject.put("cpassword",confirmPass.getText().toString());
                                changePassword(jsonObject);
                            }
                            else {
                                Toast.makeText(SettingsActivity.this,"Confirm Password Not Matching",Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(SettingsActivity.this,"Password Length Too Small",Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        });

        settingLogoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                logout();

            }
        });

        tnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 selects the terms-and-conditions link and type 1 the privacy-policy link
                // in getPrivacyPolicy.
                getPrivacyPolicy(2);
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrivacyPolicy(1);
            }
        });

    }

    /**
     * The toolbar up arrow works as a back step. From an open profile or password panel it returns
     * to the main list and resets settingType to 0; from the main list it closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This test looks only at the two editable panels, so in the specialist view the
                // arrow always finishes the activity.
                if(editProfileLayout.getVisibility()==View.VISIBLE||passwordLayout.getVisibility()==View.VISIBLE){
                    settingMainLayout.setVisibility(View.VISIBLE);
                    editProfileLayout.setVisibility(View.GONE);
                    settingLogoutLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                    updateBtn.setVisibility(View.GONE);
                    settingType=0;
                }
                else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the date picker as a dialog fragment; the chosen date comes back through onDateSet on
     * this activity.
     */
    public void datePicker(View view){

        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "date");

    }

    private void setDate(final Calendar calendar) {
        // The same "MMM dd, yyyy" form as when loading from the server, which the update turns back
        // into yyyy-MM-dd.
        final DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        bday.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * The picker's month is 0-based and GregorianCalendar also takes a 0-based month, so it passes
     * through unchanged. For example, (1990, 4, 7) becomes "May 07, 1990".
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final Calendar calendar = new GregorianCalendar(year,
                month,
                dayOfMonth);
        setDate(calendar);
    }

    /**
     * Static so the fragment manager can re-create it on its own. It reaches the activity only
     * through getActivity, and the cast to OnDateSetListener fails with ClassCastException under
     * any host that does not implement that interface.
     */
    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
            return pickerDialog;

        }
    }

    /**
     * Fetches the logged-in patient's profile with the bearer token and fills the form. It also
     * caches the raw user object in userData, because updateUserInfo later needs that object's id
     * and other fields.
     */
    private void getUserDetail(){

        RequestQueue queue = AppRequest.newQueue(this);
        String url = appConfigClass.getPatientDetail;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Patient Detail Response",response.toString());

                        try {
                            // userData is assigned before any field is read, so the object is kept
                            // even if a later field is missing and the catch below runs.
                            userData=response.getJSONObject("user");
                            JSONObject jsonObject=response.getJSONObject("user");
                            // The value is discarded, but getInt throws when "id" is absent or not
                            // numeric, which skips filling all the fields that follow.
                            jsonObject.getInt("id");
                            profileName.setText(jsonObject.getString("fname"));
                            email.setText(jsonObject.getString("email"));
                            phoneNum.setText(jsonObject.getString("phone"));
                            String date= jsonObject.getString("dob");
                            // An empty dob leaves the birthday text as it was. Otherwise the
                            // server's yyyy-MM-dd form is reshaped for display, for example
                            // "1990-05-07" becomes "May 07, 1990".
                            if(!date.equalsIgnoreCase("")&&date!=null){
                                Date date2=new SimpleDateFormat("yyyy-MM-dd").parse(date);
                                String dob=new SimpleDateFormat("MMM dd, yyyy").format(date2);
                                bday.setText(dob);
                            }
                            // A parse failure on the date above jumps to the catch, so gender and
                            // blood group are not set in that case.
                            gender.setSelection(jsonObject.getInt("gender"));

                            int sel = bloodAdapter.getPosition(jsonObject.getString("blood_group"));
                            bloodGroup.setSelection(sel);


                        }
                        catch (Exception e){
                            e.printStackTrace();

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
            }
        }){
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization","Bearer "+appConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Sends the edited profile. The id for the URL comes from the cache (offline start) or from
     * the server object (online start), the six profile keys in userData are overwritten from the
     * form, and the whole object is posted. On success, the local cache row is rewritten to match.
     */
    private void updateUserInfo(){

        RequestQueue queue = AppRequest.newQueue(this);
        // url stays empty only if the try below throws, and that path returns before any request
        // is built.
        String url="";

        otpLoading=new ProgressDialog(this);
        otpLoading.setMessage("Updating...");
        otpLoading.setTitle("User Info Update");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        try {
            if(userID==0) {
                // userID stays 0 unless the offline path ran. In that case the id comes from the
                // server user object cached by getUserDetail. If that object was never filled,
                // getInt throws and the update stops in the catch below.
                url = appConfigClass.updatePatientDetials + "/" + userData.getInt("id");
            }
            else {
                Log.d("Setting APp","USer PResenrt #########3");
                url = appConfigClass.updatePatientDetials + "/" + userID;
                userData.put("id",userID);
            }

            // The six profile keys are dropped and then written again from the form; every other
            // key the server sent stays as it was.
            userData.remove("fname");
            userData.remove("phone");
            userData.remove("gender");
            userData.remove("email");
            userData.remove("blood_group");
            userData.remove("dob");

            userData.put("fname",profileName.getText().toString());
            userData.put("phone",phoneNum.getText().toString());
            // For an ArrayAdapter the item id equals the position, so this sends the same 0, 1 or
            // 2 code that the spinner was loaded from.
            userData.put("gender",gender.getSelectedItemId());
            userData.put("email",email.getText().toString());
            userData.put("blood_group",bloodGroup.getSelectedItem().toString());
            // The birthday is shown as "MMM dd, yyyy" and goes out in the server's yyyy-MM-dd form.
            String dob=bday.getText().toString();
            // An empty birthday is sent as "". For example, "May 07, 1990" is sent as
            // "1990-05-07", and a text that does not parse throws into the catch, which cancels
            // the update.
            userData.put("dob",dob.isEmpty()?"":new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new SimpleDateFormat("MMM dd, yyyy").parse(dob)));

            // Position 0 is the "Select Blood Type" prompt, so the blood group is sent as an empty
            // string rather than the prompt text.
            if(bloodGroup.getSelectedItemPosition()==0){
                userData.put("blood_group","");
            }

            Log.d("User Update",userData.toString());


        }
        catch (Exception e){
            e.printStackTrace();
            otpLoading.dismiss();
            Toast.makeText(SettingsActivity.this,"Error Occurred While Updating",Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                userData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Patient Update Response",response.toString());
                        // The dialog is dismissed before the body is parsed, so it closes whether
                        // or not the update succeeded.
                        otpLoading.dismiss();

                        try {
                            // Success is only the string "1" in "response". Any other value closes
                            // the dialog with no toast and leaves the cache unchanged.
                            if(response.getString("response").equalsIgnoreCase("1")){
                                Toast.makeText(SettingsActivity.this,"Information Updated",Toast.LENGTH_SHORT).show();
                                // The cache row keeps the display-form birthday and the spinner
                                // position for gender, which is the form the offline path in
                                // onCreate reads back.
                                AppUserManager appUserManager=new AppUserManager(userData.getInt("id"),
                                        profileName.getText().toString(),
                                        phoneNum.getText().toString(),
                                        gender.getSelectedItemPosition(),
                                        email.getText().toString(),
                                        bloodGroup.getSelectedItem().toString(),
                                        bday.getText().toString(),
                                        AppConfigClass.loginToken
                                );
                                appDatabaseManager.updatePatient(appUserManager);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            otpLoading.dismiss();
                            Toast.makeText(SettingsActivity.this,"Error Occurred While Updating",Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Update Error.Response", error.toString());
                otpLoading.dismiss();
                Toast.makeText(SettingsActivity.this,"Error Occurred While Updating",Toast.LENGTH_SHORT).show();
            }
        }){
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization","Bearer "+appConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Posts the old, new and confirmation passwords. When the server's "response" text contains
     * "successfully", it returns to the main list; otherwise it shows the server's message and
     * keeps the password panel open.
     */
    private void changePassword(JSONObject jsonObject){

        RequestQueue queue = AppRequest.newQueue(this);
        String url = appConfigClass.changePassword;

        otpLoading=new ProgressDialog(this);
        otpLoading.setMessage("Updating...");
        otpLoading.setTitle("Password Update");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Patient Update Response",response.toString());

                        try {
                            // Success is judged by a substring match on the server's message text,
                            // not by a status code.
                            if(response.getString("response").contains("successfully")){
                                Toast.makeText(SettingsActivity.this,"Password Updated",Toast.LENGTH_SHORT).show();
                                settingMainLayout.setVisibility(View.VISIBLE);
                                editProfileLayout.setVisibility(View.GONE);
                                passwordLayout.setVisibility(View.GONE);
                                updateBtn.setVisibility(View.GONE);
                                settingLogoutLayout.setVisibility(View.VISIBLE);
                                otpLoading.dismiss();
                                settingType=0;
                            }
                            else{
                                // Any other server reply is shown to the user verbatim.
                                Toast.makeText(SettingsActivity.this,response.getString("response"),Toast.LENGTH_SHORT).show();
                                otpLoading.dismiss();
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(SettingsActivity.this,"Could Not Update Password",Toast.LENGTH_SHORT).show();
                            otpLoading.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss();
                // Every Volley error here, including network and timeout failures, is shown to the
                // user as an old-password mismatch.
                Toast.makeText(SettingsActivity.this,"Old Password Does Not Matches",Toast.LENGTH_SHORT).show();
            }
        }){
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization","Bearer "+appConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Logs out on the server with a GET that carries the cached user id, the account type and the
     * stored push player id. After the server confirms, it deletes the cached user row and clears
     * the static token.
     */
    private void logout(){

        // Without a cached row the id stays 0 and the request is still sent.
        int id=0;
        // The list is final because the response listener reads it again to pick the row to
        // delete.
        final List<AppUserManager> appUserManagers=appDatabaseManager.getUserData();
        if(appUserManagers.size()>0){
            id=appUserManagers.get(0).getUserId();
        }
        // A missing stored player id is sent as an empty string.
        String oneSignalId=sharedPreferences.getString(appConfigClass.playerId,"");
        RequestQueue queue = AppRequest.newQueue(this);
        String url = appConfigClass.logout+"?user_id="+id+"&type=patient&action=logout&player_id="+oneSignalId;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Patient Logout Response",response.toString());

                        try {
                            // "response" is read as a boolean here, unlike the string checks in
                            // the other requests.
                            if(response.getBoolean("response")){
                                // With an empty cache, get(0) throws, and the catch only prints
                                // the trace, so nothing is cleared.
                                int l=appDatabaseManager.deletePatient(appUserManagers.get(0));
                                Log.d("Delete response",l+"");
                                // The token is cleared and the screen closed only when the delete
                                // reports 1. The success toast still shows for any other count.
                                if(l==1){
                                    appConfigClass.loginToken="";
                                    finish();
                                }
                                Toast.makeText(SettingsActivity.this,"You Have Been Successfully Logged Out",Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                Toast.makeText(SettingsActivity.this,"Could Not Log You Out",Toast.LENGTH_SHORT).show();
            }
        }){
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization","Bearer "+appConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Loads one specialist's public profile by id and renders it into the about panel. No
     * Authorization header is sent here, unlike the other requests.
     */
    private void getDocDetail(String docId){

        RequestQueue queue = AppRequest.newQueue(this);
        String url = appConfigClass.getDocDetail+"?id="+docId;

        otpLoading=new ProgressDialog(this);
        otpLoading.setMessage("Fetching Details...");
        otpLoading.setTitle("Specialist Details");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Doc Detail Response",response.toString());
                        otpLoading.dismiss();

                        try {
                            // optJSONObject returns null for a missing "response" object, so the
                            // next call throws and the catch shows the parsing-error dialog; only
                            // the first entry of the "user" array is shown.
                            JSONArray jsonArray=response.optJSONObject("response").getJSONArray("user");
                            JSONObject berryResult=jsonArray.getJSONObject(0);
                            docName.setText(berryResult.getString("fname"));

                            String expRes="";

                            // The raw experience text is shown only if it contains at least one
                            // digit. For example, "5 years" becomes "5 years Of Experience", while
                            // "N/A" shows the no-data message.
                            if(!berryResult.getString("exp").replaceAll("[^0-9]", "").isEmpty()){
                                expRes= berryResult.getString("exp")+" Of Experience";
                            }
                            else {
                                expRes= "No experience data provided";
                            }

                            docExp.setText(expRes);

                            JSONArray langArray=berryResult.getJSONArray("languages");
                            String langs="";
                            if(langArray.length()!=0){
                                for (int i=0;i<langArray.length();i++){
                                    JSONObject lang=langArray.getJSONObject(i);
                                    // Each language gets a 1-based number and a capitalised first
                                    // letter. For example, [english, hindi] becomes "1.
                                    // English\n2. Hindi\n". An empty language string makes
                                    // substring(0,1) throw, which leads to the parsing-error
                                    // dialog.
                                    langs+=(i+1)+". "+lang.getString("language").substring(0,1).toUpperCase()+
                                            lang.getString("language").substring(1)+"\n";
                                }
                            }
                            else {
                                langs="No data provided";
                            }

                            docLang.setText(langs);

                            JSONArray qualiArray=berryResult.getJSONArray("qualifications");
                            String qualis="";
                            if(qualiArray.length()!=0){
                                for (int i=0;i<qualiArray.length();i++){
                                    JSONObject lang=qualiArray.getJSONObject(i);
                                    // Qualifications are numbered the same way but keep their
                                    // original case.
                                    qualis+=(i+1)+". "+lang.getString("qualification")+"\n";
                                }
                            }
                            else {
                                qualis="No data provided";
                            }

                            docQauli.setText(qualis);

                            JSONArray focusArray=berryResult.getJSONArray("focuses");
                            String foci="";
                            if(focusArray.length()!=0){
                                for (int i=0;i<focusArray.length();i++){
                                    JSONObject lang=focusArray.getJSONObject(i);
                                    foci+=(i+1)+". "+lang.getString("focus")+"\n";
                                }
                            }
                            else {
                                foci="No data provided";
                            }

                            docFocusArea.setText(foci);

                            JSONArray specArray=berryResult.getJSONArray("specializations");
                            String spec="";
                            // The separator goes only between entries. For example, [Cardiology,
                            // Surgery] becomes "Cardiology | Surgery", and an empty array leaves
                            // the specialty line blank.
                            for (int i=0;i<specArray.length();i++){
                                JSONObject lang=specArray.getJSONObject(i);
                                spec+=lang.getString("specialization");
                                if(i!=specArray.length()-1){
                                    spec+=" | ";
                                }
                            }
                            docSpecial.setText(spec);

                            imageLoader = AppImageRequest.getInstance(SettingsActivity.this).getImageLoader();
                            // ic_profile serves as both the placeholder and the error image;
                            // setImageUrl then binds the same URL to the NetworkImageView through
                            // the shared loader.
                            imageLoader.get(berryResult.getString("image_v2"), ImageLoader.getImageListener(docImage,R.drawable.ic_profile, R.drawable.ic_profile));
                            docImage.setImageUrl(berryResult.getString("image_v2"), imageLoader);
                            RelativeLayout relativeLayout=findViewById(R.id.settingRootLayout);
                            // The root layout's padding is cleared only after a full parse, so a
                            // failed load keeps the default padding.
                            relativeLayout.setPadding(0,0,0,0);

                        }
                        catch (Exception e){
                            e.printStackTrace();
                            // The dialog is already dismissed at the top of onResponse; dismissing
                            // again here has no further effect on what the user sees.
                            otpLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                            builder.setMessage("Error parsing specialist details.");
                            builder.setCancelable(true);
                            builder.setPositiveButton( "Dismiss", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog alert11 = builder.create();
                            alert11.show();

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage("Sorry could not fetch specialist details.");
                builder.setCancelable(true);
                builder.setPositiveButton( "Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        }){
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Fetches the policy URLs and opens the selected one with an ACTION_VIEW intent. type 1
     * selects the privacy policy and type 2 the terms and conditions; the only callers pass those
     * two values.
     */
    private void getPrivacyPolicy(final int type){

        RequestQueue queue = AppRequest.newQueue(this);
        String url = appConfigClass.getPolicy;

        otpLoading=new ProgressDialog(this);
        otpLoading.setMessage("Fetching Policies...");
        otpLoading.setTitle("Company Policy");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Policy Update Response",response.toString());

                        try {
                            JSONObject slot=response.getJSONObject("response");
                            // Any other type would leave the link as an empty string.
                            String link="";
                            if(type==1){
                                link=slot.getString("privacy_policy_url");
                            }
                            else if(type==2){
                                link=slot.getString("terms_and_conditions_url");
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            // The dialog is dismissed after startActivity. If startActivity
                            // throws, the catch below dismisses it instead.
                            startActivity(intent);
                            otpLoading.dismiss();
                            
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            otpLoading.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss();
                Toast.makeText(SettingsActivity.this,"Could not fetch the data",Toast.LENGTH_SHORT).show();
            }
        }){
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization","Bearer "+appConfigClass.loginToken);
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, so the null test comes
     * first. A network that is still connecting counts as online.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
