/*
 * Runs the patient sign-in screen, which holds three forms (login, sign-up and an OTP/password
 * form) and shows one at a time by switching the visibility of their parent layouts. Login posts
 * the typed credentials, saves the returned token as a local patient row, then getPatientDetails
 * fetches the profile with that token, fills in the row, moves on to MainActivity for known
 * callers and reports the notification player id. Sign-up is a chain of registerUser calls: state
 * 0 checks that the email and phone are free, state 1 gets an OTP, and state 2, sent once the
 * typed code matches, creates the account and joins the login path. Forgot-password asks for a
 * phone in a dialog, getOTP stores the returned code and shows the OTP form, and
 * updateForgotPassword posts the new password. The fields otpString, phnoString, signUpObj and
 * otpLoading are shared across these steps, so each step depends on the one before having stored
 * them.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Source of every endpoint URL, the App-Origin header value and the shared-preferences name
     * used below.
     */
    private AppConfigClass appConfigClass;
    private CardView formCardLayout;
    private Button login;

    private EditText loginUsername, loginPassword, signUpPassword, signUpUsername, signUpPhno, signUpEmail;

    private TextView forgotPassword, loginTab, signupTab, forgotPassHeading;

    private ConstraintLayout forgotpassLayout,loginLayout, signUpLayout ;
    private EditText forgotPassOTP, forgotPassPassword, forgotPassConfirm ;
    private CheckBox signUpTNC ;
    private TextView signUpTNCText ;
    private TextView signUpPrivacyText ;
    private TextView signUpLoginTab ;
    private Button signUpBtn ;

    private RelativeLayout loginParent ;
    private RelativeLayout signUpParent, forgotPassParent ;
    private ImageView forgotPassBack ;
    private Button forgotPassBtn ;
    /**
     * OTP code returned by getOTP or by registerUser state 1; the typed code is compared against
     * it before either the password update or the state 2 registration is sent.
     */
    private String otpString ;
    /**
     * Phone typed in the forgot-password dialog; it is kept here because updateForgotPassword
     * needs it later, after that dialog is gone.
     */
    private String phnoString ;

    private String notiPlayerId ;
    private String notiPushNoti ;

    /**
     * Sign-up body, filled by registerUser and read back by the Submit OTP handlers, so the values
     * from the state 1 call are what state 2 sends.
     */
    private JSONObject signUpObj ;

    /**
     * Text colours of the login tab, captured in onCreate before the tab is recoloured.
     */
    private ColorStateList textoldcolor;
    /**
     * Name of the activity that opened this screen, taken from the intent extra; getPatientDetails
     * picks where to go next from it.
     */
    private String callingActivity = "" ;

    private AppDatabaseManager appDatabaseManager ;
    /**
     * A single progress dialog slot that every request overwrites with a new dialog; the callbacks
     * dismiss whichever dialog is stored at that moment.
     */
    private ProgressDialog otpLoading ;
    private SharedPreferences appPreference ;
    /**
     * Set by getPatientDetails from the profile reply and read afterwards by updateNotiPlayerId,
     * so that call must come after it.
     */
    private int patientId ;

    /**
     * Binds all views, creates helpers and attaches every listener; no request is sent until the
     * user acts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        formCardLayout = findViewById(R.id.formCardLayout) ;
        login = findViewById(R.id.loginBtn) ;
        loginUsername = findViewById(R.id.loginUsernameEt) ;
        loginPassword = findViewById(R.id.loginPasswordEt) ;
        forgotPassword = findViewById(R.id.loginForgotPasswordBtn) ;
        loginTab = findViewById(R.id.loginTabTv) ;
        signupTab = findViewById(R.id.signupTabTv) ;
        loginLayout = findViewById(R.id.loginLayout) ;
        signUpLayout = findViewById(R.id.signupLayout) ;
        forgotpassLayout = findViewById(R.id.forgotPassLayout) ;
        forgotPassOTP = findViewById(R.id.forgotPassOTPEt) ;
        forgotPassPassword = findViewById(R.id.forgotPassPasswordEt) ;
        forgotPassConfirm = findViewById(R.id.forgotPassConfirmEt) ;
        signUpPassword = findViewById(R.id.signupPasswordEt) ;
        signUpUsername = findViewById(R.id.signupUsernameEt) ;
        signUpPhno = findViewById(R.id.signupPhnoEt) ;
        signUpEmail = findViewById(R.id.signupEmailEt) ;
        signUpTNC = findViewById(R.id.signUpTNCCb) ;
        signUpTNCText = findViewById(R.id.signUpTNCTv) ;
        signUpPrivacyText = findViewById(R.id.signUpPrivacyTv) ;
        signUpLoginTab = findViewById(R.id.loginSignUpTabTv) ;
        signUpBtn = findViewById(R.id.signUpBtn) ;
        loginParent = findViewById(R.id.loginParentLayout) ;
        signUpParent = findViewById(R.id.signUpParentLayout) ;
        forgotPassParent = findViewById(R.id.forgotPassParentLayout) ;
        forgotPassBack = findViewById(R.id.forgotPassBack) ;
        forgotPassBtn = findViewById(R.id.forgotPassBtn) ;
        forgotPassHeading = findViewById(R.id.loginforgotPassTabTv) ;
        // Must exist before the next line, because the preferences file name comes from it.
        appConfigClass = new AppConfigClass() ;
        appPreference = getApplicationContext().getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE) ;
        // Read before the tab is recoloured below, so it holds the layout's original colours.
        textoldcolor = loginTab.getTextColors();
        appDatabaseManager = new AppDatabaseManager(this) ;
        signUpObj = new JSONObject() ;
        Intent i = getIntent() ;
        // The extra is read once here and later matched case-insensitively against "MainActivity"
        // and "BookSlotActivity".
        callingActivity = i.getStringExtra("CallingActivity") ;
        Log.d("Calling Activty", callingActivity) ;

        //Login Page With Username Password
        loginTab.setTextColor(getResources().getColor(R.color.colorPrimary));

        // Branches on the button's current label, compared ignoring case, so one button can serve
        // Login, Update Password, Sign Up and Submit OTP.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String loginBtnText = login.getText().toString() ;
                //If Login Button Is Pressed
                if(loginBtnText.equalsIgnoreCase("Login")){
                    // Username is checked first, so when both fields are empty only the username
                    // message appears.
                    if(loginUsername.getText().toString().isEmpty() || loginPassword.getText().toString().isEmpty()){
                        if(loginUsername.getText().toString().isEmpty()){
                            Toast.makeText(LoginActivity.this,"Please Enter Mobile or Email"
                                    ,Toast.LENGTH_SHORT).show();
                        }
                        else if(loginPassword.getText().toString().isEmpty()){
                            Toast.makeText(LoginActivity.this,"Please Enter Password"
                                    ,Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        // Hides the soft keyboard so it does not cover the progress dialog.
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        otpLoading = new ProgressDialog(LoginActivity.this);
                        otpLoading.setMessage("Wait while we log you in...");
                        otpLoading.setTitle("Signing In");
                        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // The dialog cannot be dismissed by the user; only the response or error
                        // callback closes it.
                        otpLoading.setCancelable(false);
                        otpLoading.show();
                        // Each request in this class builds its own queue through
                        // AppRequest.newQueue.
                        RequestQueue requestQueue = AppRequest.newQueue(LoginActivity.this) ;
                        String url = appConfigClass.loginUrl ;
                        Map<String, String> params = new HashMap();
                        params.put("user",loginUsername.getText().toString()) ;
                        params.put("password",loginPassword.getText().toString()); ;
                        // With no method argument and a non-null body, Volley's JsonObjectRequest
                        // sends a POST carrying the params map as JSON.
                        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                                new JSONObject(params),
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // getString throws JSONException when "token" is
                                            // missing, so a reply without a token falls to the
                                            // catch and shows the failure toast.
                                            response.getString("token");
                                            Log.d("Response","Token received");
                                            otpLoading.dismiss();
                                            Toast.makeText(LoginActivity.this, "You Have Been Successfully Logged In.", Toast.LENGTH_SHORT).show();
                                            // Only the token is known at this point, so the row is
                                            // saved with zero ids and empty strings;
                                            // getPatientDetails later replaces them with the real
                                            // profile.
                                            AppUserManager appUser = new AppUserManager(0,"","",0,"","","",response.getString("token")) ;
                                            appDatabaseManager.addPatient(appUser) ;
                                            getPatientDetails() ;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            otpLoading.dismiss();
                                            Toast.makeText(LoginActivity.this, "Could Not Login. Please Enter Valid Details", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.e("Error: ", error.getMessage());
                                otpLoading.dismiss();
                                Toast.makeText(LoginActivity.this, "Could Not Login. Please Enter Valid Details", Toast.LENGTH_SHORT).show();
                            }
                        }) {

                            /**
                             * Passing some request headers
                             * */
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Content-Type", "application/json");
                                headers.put("App-Origin", appConfigClass.appOrigin);
                                return headers;
                            }
                        };
                        requestQueue.add(jsonObjReq);
                    }
                }

                //If Update Password Button Is Pressed
                else if(loginBtnText.equalsIgnoreCase("Update Password")) {
                    // All three conditions must hold; otherwise only the first failing check is
                    // reported, in the order OTP, password, confirm. Both password values are
                    // passed on as password and cpassword.
                    if((forgotPassOTP.getText().toString().equals(otpString))
                            &&!forgotPassPassword.getText().toString().isEmpty()&&!forgotPassConfirm.getText().toString().isEmpty()){
                        updateForgotPassword(phnoString,forgotPassPassword.getText().toString(),forgotPassConfirm.getText().toString());
                    }
                    else {
                        if (!forgotPassOTP.getText().toString().equals(otpString)){
                            Toast.makeText(getApplicationContext(), "Invalid OTP", Toast.LENGTH_SHORT).show();
                        }
                        else if (forgotPassPassword.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please Enter Password", Toast.LENGTH_SHORT).show();
                        }
                        else if (forgotPassConfirm.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please Re Enter Password", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                //If Sign Up Button Is Pressed
                else if(loginBtnText.equalsIgnoreCase( "Sign Up" )){
                    // Any one empty field blocks sign-up with a single generic message.
                    if(signUpPassword.getText().toString().isEmpty() || signUpUsername.getText().toString().isEmpty() || signUpEmail.getText().toString().isEmpty() || signUpPhno.getText().toString().isEmpty()){
                        Toast.makeText(LoginActivity.this,"Please Fill All The Fields",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        if(signUpTNC.isChecked()){
                            try {
                                String name = signUpUsername.getText().toString() ;
                                String email = signUpEmail.getText().toString() ;
                                String phone = signUpPhno.getText().toString() ;
                                String pass = signUpPassword.getText().toString() ;
                                // Sent as "registervia"; state 0 starts the chain at the
                                // availability check.
                                String register = "apk" ;
                                int state = 0 ;
                                registerUser(name,email,phone,pass,register,state) ;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            Toast.makeText(LoginActivity.this,"Please Check The Terms & Condition",Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                //If Submit OTP Button Is Pressed
                else if(loginBtnText.equalsIgnoreCase( "Submit OTP" )){
                    // Empty input is rejected before the comparison with the stored code.
                    if(!forgotPassOTP.getText().toString().isEmpty()){
                        if(otpString.equals(forgotPassOTP.getText().toString())){
                            try {
                                String name = signUpObj.getString("name") ;
                                String email = signUpObj.getString("email") ;
                                String phone = signUpObj.getString("phone") ;
                                String pass = signUpObj.getString("password") ;
                                String register = signUpObj.getString("registervia") ;
                                // State 2 keeps the default sign-up URL, so this call sends the
                                // full body with the typed OTP.
                                int state = 2 ;
                                registerUser(name,email,phone,pass,register,state) ;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            Toast.makeText(LoginActivity.this,"OTP Does Not Matches",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(LoginActivity.this,"Please Fill OTP Field",Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Opens a non-cancelable dialog that asks for the phone number used to request a reset
        // OTP.
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater li = LayoutInflater.from(LoginActivity.this);
                View promptsView = li.inflate(R.layout.forgotpass_phnumber_dialog, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        LoginActivity.this);
                alertDialogBuilder.setTitle("Forgot Password");
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = promptsView
                        .findViewById(R.id.forgotPassPhNo);
                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Send OTP",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Stored so that updateForgotPassword can send the same
                                        // phone later.
                                        phnoString = userInput.getText().toString();
                                        // The request is only queued here. Volley delivers
                                        // callbacks on the main thread after this handler returns,
                                        // so otpLoading is already assigned when getOTP's callback
                                        // dismisses it.
                                        getOTP(phnoString);
                                        otpLoading = new ProgressDialog(LoginActivity.this);
                                        otpLoading.setMax(100);
                                        otpLoading.setMessage("Requesting Server...");
                                        otpLoading.setTitle("OTP Request");
                                        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        otpLoading.setCancelable(false);
                                        otpLoading.show();
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

        // Has no action, so tapping the login tab leaves the current form as it is.
        loginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Shows only the sign-up form and tints its button with the default icon colour, the same
        // look the unchecked terms box gives it.
        signupTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginParent.setVisibility(View.GONE);
                signUpParent.setVisibility(View.VISIBLE);
                forgotPassParent.setVisibility(View.GONE);
                Drawable btnBack = getResources().getDrawable(R.drawable.login_capsule_btn);
                btnBack.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN));
                signUpBtn.setBackground(btnBack);

            }
        });

        // Returns to the login form and resets the sign-up button tint in the same way as the
        // sign-up tab.
        signUpLoginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginParent.setVisibility(View.VISIBLE);
                signUpParent.setVisibility(View.GONE);
                forgotPassParent.setVisibility(View.GONE);
                Drawable btnBack = getResources().getDrawable(R.drawable.login_capsule_btn);
                btnBack.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN));
                signUpBtn.setBackground(btnBack);

            }
        });

        // Policy type 2 selects the terms-and-conditions URL in getPrivacyPolicy.
        signUpTNCText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrivacyPolicy(2) ;
            }
        });

        // Same checks and state 0 call as the Sign Up branch of the login button.
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(signUpPassword.getText().toString().isEmpty() || signUpUsername.getText().toString().isEmpty() || signUpEmail.getText().toString().isEmpty() || signUpPhno.getText().toString().isEmpty()){
                    Toast.makeText(LoginActivity.this,"Please Fill All The Fields",Toast.LENGTH_SHORT).show();
                }
                else{
                    if(signUpTNC.isChecked()){
                        try {
                            String name = signUpUsername.getText().toString() ;
                            String email = signUpEmail.getText().toString() ;
                            String phone = signUpPhno.getText().toString() ;
                            String pass = signUpPassword.getText().toString() ;
                            String register = "apk" ;
                            int state = 0 ;
                            registerUser(name,email,phone,pass,register,state) ;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        Toast.makeText(LoginActivity.this,"Please Check The Terms & Condition",Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Policy type 1 selects the privacy-policy URL.
        signUpPrivacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPrivacyPolicy(1) ;
            }
        });

        // Enables the sign-up button and tints it with the primary colour only while the terms box
        // is checked; unchecking disables it and restores the default tint.
        signUpTNC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    signUpBtn.setEnabled(true);
                    Drawable btnBack = getResources().getDrawable(R.drawable.login_capsule_btn);
                    btnBack.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
                    signUpBtn.setBackground(btnBack);
                }
                else{
                    signUpBtn.setEnabled(false);
                    Drawable btnBack = getResources().getDrawable(R.drawable.login_capsule_btn);
                    btnBack.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN));
                    signUpBtn.setBackground(btnBack);
                }
            }
        });

        // Goes back to the login form; otpString and phnoString are left as they are.
        forgotPassBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginParent.setVisibility(View.VISIBLE);
                signUpParent.setVisibility(View.GONE);
                forgotPassParent.setVisibility(View.GONE);
            }
        });

        // This button does two jobs: registerUser state 1 sets its label to "SUBMIT OTP", which
        // matches here ignoring case; any other label is treated as a password update.
        forgotPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String loginBtnText = forgotPassBtn.getText().toString() ;
                if(loginBtnText.equalsIgnoreCase( "Submit OTP" )){
                    if(!forgotPassOTP.getText().toString().isEmpty()){
                        // Same match against the stored code, then the same state 2 registration
                        // as the login button's Submit OTP branch.
                        if(otpString.equals(forgotPassOTP.getText().toString())){
                            try {
                                String name = signUpObj.getString("name") ;
                                String email = signUpObj.getString("email") ;
                                String phone = signUpObj.getString("phone") ;
                                String pass = signUpObj.getString("password") ;
                                String register = signUpObj.getString("registervia") ;
                                int state = 2 ;
                                registerUser(name,email,phone,pass,register,state) ;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            Toast.makeText(LoginActivity.this,"OTP Does Not Matches",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(LoginActivity.this,"Please Fill OTP Field",Toast.LENGTH_SHORT).show();
                    }
                }

                //If Update Password Button Is Pressed
                else {
                    // Same OTP and empty-field checks as the Update Password branch of the login
                    // button, reported in the same order.
                    if (forgotPassOTP.getText().toString().equals(otpString)
                            && !forgotPassPassword.getText().toString().isEmpty() && !forgotPassConfirm.getText().toString().isEmpty()) {
                        updateForgotPassword(phnoString, forgotPassPassword.getText().toString(), forgotPassConfirm.getText().toString()) ;
                    } else {
                        if (!forgotPassOTP.getText().toString().equals(otpString)) {
                            Toast.makeText(getApplicationContext(), "Invalid OTP", Toast.LENGTH_SHORT).show();
                        } else if (forgotPassPassword.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please Enter Password", Toast.LENGTH_SHORT).show();
                        } else if (forgotPassConfirm.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please Re Enter Password", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the phone number (a body with no method argument means POST) and, when a code comes
     * back, stores it and shows the OTP/password form.
     */
    public void getOTP(String phone) {
        RequestQueue requestQueue = AppRequest.newQueue(LoginActivity.this) ;
        String url = appConfigClass.forgotPassOTP ;
        Map<String, String> params = new HashMap();
        params.put("phone",phone) ;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Acts as a presence check: a reply without "response" throws and
                            // skips the steps below.
                            response.getString("response");
                            Log.d("Response","OTP response received");
                            otpLoading.dismiss();
                            JSONObject resObj = response.getJSONObject("response") ;
                            // The code sits under response.otpcode and becomes the value the typed
                            // OTP must equal.
                            otpString = resObj.getString("otpcode");
                            Log.d("OTP Received","OTP code received") ;
                            // Shows the OTP form; the password fields keep whatever visibility
                            // they last had.
                            loginParent.setVisibility(View.GONE);
                            signUpParent.setVisibility(View.GONE);
                            forgotPassParent.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure, including network errors, is reported as an unregistered number.
                VolleyLog.e("Error: ", error.getMessage());
                otpLoading.dismiss();
                Toast.makeText(LoginActivity.this, "No Such Number Registered", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                return params;
            }
        };
        requestQueue.add(jsonObjReq);
    }

    /**
     * Posts the new password, its confirmation, the phone and the currently typed OTP, then
     * returns to the login form when the server replies.
     */
    public void updateForgotPassword(String phone,String pass,String cPass) {
        RequestQueue requestQueue = AppRequest.newQueue(LoginActivity.this) ;
        String url = appConfigClass.forgotPassUpdate ;
        Map<String, String> params = new HashMap();
        params.put("password",pass) ;
        params.put("cpassword",cPass);
        params.put("phone", phone);
        // The OTP is read from the field at send time, not from the stored otpString.
        params.put("otp", forgotPassOTP.getText().toString());
        otpLoading = new ProgressDialog(LoginActivity.this);
        otpLoading.setMessage("Sending Update Request...");
        otpLoading.setTitle("Updating Password");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server's "response" text is shown as it is, whatever it says.
                            Log.d("Response",response.getString("response"));
                            Toast.makeText(LoginActivity.this, response.getString("response"), Toast.LENGTH_SHORT).show();
                            // On a readable reply the login form returns and the progress dialog
                            // is closed.
                            loginParent.setVisibility(View.VISIBLE);
                            signUpParent.setVisibility(View.GONE);
                            forgotPassParent.setVisibility(View.GONE);
                            otpLoading.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                // Any error, including network failures, is shown as an invalid OTP.
                Toast.makeText(getApplicationContext(), "Invalid OTP", Toast.LENGTH_SHORT).show();
                otpLoading.dismiss();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                return params;
            }
        };
        requestQueue.add(jsonObjReq);
    }

    /**
     * One method runs all three sign-up steps, and registerState picks the URL, the body and what
     * the reply means. Example: state 0 gets {"response":{"email":true,"phone":true}} and calls
     * state 1. State 1 stores otpcode and shows the OTP form. Submit OTP then calls state 2, whose
     * token is saved and passed on to getPatientDetails.
     */
    private void registerUser(String name,String email,String phone,String pass,String register, final int registerState){
        RequestQueue requestQueue = AppRequest.newQueue(LoginActivity.this);
        String url = appConfigClass.signUp;
        try {
            // Fields are put into the shared signUpObj so they are still there when the Submit OTP
            // handler reads them back for state 2.
            signUpObj.put("name",name) ;
            signUpObj.put("email",email);
            signUpObj.put("phone",phone);
            signUpObj.put("password",pass);
            signUpObj.put("registervia",register);
            // The typed code goes along, so the server can check it before the account is made
            signUpObj.put("otp",forgotPassOTP.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // State 0 only checks whether email and phone are free, state 1 requests the OTP
        if(registerState == 0){
            Log.d("REgister State",""+registerState) ;
            url = appConfigClass.signUpCheckUser;
            // After these removals the state 0 body carries only email, phone and otp.
            signUpObj.remove("name");
            signUpObj.remove("password");
            signUpObj.remove("registervia");
        }
        else if(registerState == 1){
            url = appConfigClass.signUpOTP;
        }

        Log.d("Sign signUpObj","Sending sign up request") ;
        // Each state shows its own progress dialog, so the chain from state 0 to state 1 closes
        // one dialog and opens another.
        otpLoading = new ProgressDialog(LoginActivity.this);
        otpLoading.setMessage("Please Wait While We Sign You Up");
        otpLoading.setTitle("Register User");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,url,
                signUpObj,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed first so that every reply path, including the parse-failure catch,
                // closes the dialog.
                otpLoading.dismiss() ;
                Log.d("Register Response","Response received for state "+registerState) ;
                try {
                    if(registerState == 0){
                        JSONObject resObj = response.getJSONObject("response") ;
                        // A false flag means that value is already taken; email is checked before
                        // phone, so only one message appears.
                        if(!resObj.getBoolean("email")){
                            Toast.makeText(LoginActivity.this,"Email Already In Used",Toast.LENGTH_SHORT).show();
                        }
                        else if(!resObj.getBoolean("phone")){
                            Toast.makeText(LoginActivity.this,"Phone Number Already In Used",Toast.LENGTH_SHORT).show();
                        }
                        else{
                            // Both values are free, so the same inputs are resent as state 1,
                            // which re-puts the removed fields into signUpObj.
                            registerUser(name,email,phone,pass,register,1) ;
                        }
                    }
                    else if(registerState == 1){
                        // For this state the code sits at the top level of the reply, unlike
                        // getOTP where it is under "response".
                        otpString = response.getString("otpcode");
                        loginParent.setVisibility(View.GONE);
                        signUpParent.setVisibility(View.GONE);
                        forgotPassParent.setVisibility(View.VISIBLE);
                        // The OTP form is reused for sign-up, so the password fields are hidden
                        // and the heading and button label are changed.
                        forgotPassPassword.setVisibility(View.GONE);
                        forgotPassConfirm.setVisibility(View.GONE);
                        forgotPassBtn.setText("SUBMIT OTP");
                        forgotPassHeading.setText("CONFIRM OTP");
                    }
                    else if(registerState == 2){
                        // Same finish as login: save the token and fetch the profile.
                        AppUserManager appUser = new AppUserManager(0,"","",0,"","","",response.getString("token")) ;
                        appDatabaseManager.addPatient(appUser) ;
                        getPatientDetails() ;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and the user sees just the dialog closing.
                Log.d("Register Error.Response", error.toString());
                otpLoading.dismiss();
            }
        }
        ) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };
        // Adding request to request queue
        requestQueue.add(jsonObjReq);
    }

    /**
     * Sends a GET for the profile, authenticated with the first stored row's token, and writes the
     * profile into that row. It then navigates and reports the player id.
     */
    public void getPatientDetails(){
        RequestQueue requestQueue = AppRequest.newQueue(LoginActivity.this) ;
        String url = appConfigClass.getPatientDetail ;
        List<AppUserManager> userLst = appDatabaseManager.getUserData() ;
        // With no stored row the static token keeps its previous value, and that value is used in
        // the Authorization header.
        if(userLst.size() > 0){
            // Stored statically because both this request's headers and updateNotiPlayerId read
            // it.
            AppConfigClass.loginToken = userLst.get(0).getToken() ;
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,url,
                null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Login Patient Detail",response.toString()) ;
                try {
                    JSONObject userOBj = response.getJSONObject("user") ;
                    // Must be set before updateNotiPlayerId runs, since that method puts it into
                    // the URL.
                    patientId = userOBj.getInt("id") ;
                    String name = userOBj.getString("fname") ;
                    String email = userOBj.getString("email") ;
                    String phone = userOBj.getString("phone") ;
                    String dob = userOBj.getString("dob") ;
                    // getString turns a JSON null into the text "null", so both that and an empty
                    // string keep dob unchanged. Other values are converted from yyyy-MM-dd to
                    // "MMM dd, yyyy", and a parse failure goes to the catch, which skips the
                    // update and the navigation.
                    if(!dob.equalsIgnoreCase("null") && !dob.equalsIgnoreCase("")){
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dob);
                        String sDate = new SimpleDateFormat("MMM dd, yyyy").format(date);
                        dob = sDate ;
                    }
                    int gender = userOBj.getInt("gender") ;
                    String bloodGroup = userOBj.getString("blood_group") ;
                    AppUserManager appUser = new AppUserManager(patientId,name,phone,gender,email,bloodGroup,dob, AppConfigClass.loginToken) ;
                    // Replaces the token-only row saved at login; the returned count is only
                    // logged.
                    int updateStatus = appDatabaseManager.updatePatient(appUser) ;
                    Log.d("Update Status",""+updateStatus);
                    // Both known callers lead to MainActivity; any other caller name stays on this
                    // screen.
                    if(callingActivity.equalsIgnoreCase("MainActivity")){
                        Intent i = new Intent(LoginActivity.this,MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                    else if(callingActivity.equalsIgnoreCase("BookSlotActivity")){
                        Intent i = new Intent(LoginActivity.this,MainActivity.class);
                        startActivity(i);
                        finish();
                    }

                    //Update Notification Player Id
                    updateNotiPlayerId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
            }
        }
        ) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken) ;
                return headers;
            }
        };
        // Adding request to request queue
        requestQueue.add(jsonObjReq);
    }

    /**
     * Reports the saved notification player id for this patient as a login event, using query
     * parameters on a GET to the configured logout URL. The reply is only logged.
     */
    private void updateNotiPlayerId(){
        RequestQueue requestQueue = AppRequest.newQueue(LoginActivity.this) ;
        // An empty string is sent when no player id has been saved.
        String playerId = appPreference.getString(appConfigClass.playerId,""); ;
        // patientId must already be set by getPatientDetails; before that it is still 0.
        String url = appConfigClass.logout+"?user_id="+patientId+"&type=patient&action=login&player_id="+playerId ;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient Login Response", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
            }
        }
        ) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                headers.put("Authorization", "Bearer "+AppConfigClass.loginToken) ;
                return headers;
            }
        };
        // Adding request to request queue
        requestQueue.add(jsonObjReq);
    }

    /**
     * Fetches the policy URLs and opens the chosen one in an external viewer. policyType 1 picks
     * privacy and 2 picks terms; any other value leaves the URL empty.
     */
    private void getPrivacyPolicy(int policyType){
        RequestQueue requestQueue = AppRequest.newQueue(LoginActivity.this) ;
        String url = appConfigClass.getPolicy ;
        otpLoading = new ProgressDialog(LoginActivity.this);
        otpLoading.setMessage("Fetching Policies...");
        otpLoading.setTitle("Company Policy");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        otpLoading.setCancelable(false);
        otpLoading.show();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,url,
                null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Policy Update Response",response.toString()) ;
                try {
                    JSONObject resObj = response.getJSONObject("response") ;
                    String fileUrl = "" ;
                    // Both URLs sit under "response", and a missing key throws into the catch,
                    // which closes the dialog without opening anything.
                    if(policyType == 1){
                        fileUrl = resObj.getString("privacy_policy_url") ;
                    }
                    else if(policyType == 2){
                        fileUrl = resObj.getString("terms_and_conditions_url") ;
                    }
                    // ACTION_VIEW lets whichever installed app handles the URL show the document.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(fileUrl));
                    startActivity(intent);
                    otpLoading.dismiss() ;
                } catch (Exception e) {
                    // Also catches a failed startActivity on this path, and still closes the
                    // dialog.
                    e.printStackTrace();
                    otpLoading.dismiss() ;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a request error it falls back to a fixed document address, whatever
                // policyType was asked for.
                Log.d("Doc Error.Response", error.toString());
                otpLoading.dismiss() ;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://files.example/privacy-terms-docs/doctor/0/privacy.pdf"));
                startActivity(intent);
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("App-Origin", appConfigClass.appOrigin);
                return headers;
            }
        };
        requestQueue.add(jsonObjReq);
    }
}
