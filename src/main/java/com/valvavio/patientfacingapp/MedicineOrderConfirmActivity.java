/*
 * Confirms a medicine order by showing the delivery contact and address passed in the launching
 * Intent, previewing the attached record image when one is given, and posting the order when the
 * confirm layout is tapped. The preview takes two steps: the stored URL is posted to the
 * attachment endpoint, and the "response" string it returns is loaded into the NetworkImageView
 * through Volley's ImageLoader. Both requests send a JSON body with the same Content-Type,
 * App-Origin and bearer-token headers from AppConfigClass. Placing an order shows a spinner that
 * cannot be cancelled and is closed only by the success or error listener. On success the task is
 * cleared and MedicineOrderActivity opens.
 */
package com.valvavio.patientfacingapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MedicineOrderConfirmActivity extends AppCompatActivity {
    private TextView applyCoupon, name, phone, address;
    private EditText instruct;
    private NetworkImageView preview;
    private AppConfigClass appConfigClass;
    private LinearLayout confimOrder;
    /**
     * addressId and recordId are copied from the extras into the order body; recordImgUrl is
     * replaced by the "RecordImg" extra, and an empty value means there is no preview to fetch.
     */
    private String addressId, recordId, recordImgUrl = "";
    /**
     * A new dialog is made for each order attempt, and only the two network listeners in
     * confirmOrderNow dismiss it.
     */
    private ProgressDialog otpLoading;
    public ImageLoader imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_order_confirm);
        getSupportActionBar().setTitle("Step 3: Confirm Order");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The back-arrow drawable is tinted white with SRC_IN before it becomes the up indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        confimOrder = findViewById(R.id.medOrderConfirmNow);
        instruct = findViewById(R.id.medOrderConfirmAttachInstruct);
        name = findViewById(R.id.medOrderConfirmDeliveryName);
        phone = findViewById(R.id.medOrderConfirmDeliveryNumber);
        address = findViewById(R.id.medOrderConfirmDeliveryAddress);
        preview = findViewById(R.id.medOrderConfirmAttachImg);

        appConfigClass = new AppConfigClass();

        // These extra keys must match what the launching screen put in. A missing display extra
        // shows as the label followed by "null", because of string concatenation.
        recordId = getIntent().getStringExtra("RecordId");
        addressId = getIntent().getStringExtra("AddressId");
        address.setText("Address: " + getIntent().getStringExtra("Address"));
        name.setText("Contact Name: " + getIntent().getStringExtra("Name"));
        phone.setText("Contact Number: " + getIntent().getStringExtra("Phone"));
        recordImgUrl = getIntent().getStringExtra("RecordImg");
        Log.d("Img Url" , recordImgUrl);

        // With an empty URL no attachment request is made, and the preview keeps its layout
        // default.
        if (!(recordImgUrl.equalsIgnoreCase(""))){
            getAttachmentImage(recordImgUrl);
        }

        confimOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // The body is rebuilt on every tap, so it always carries the comments text as
                    // it is at that moment.
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("record_id", recordId);
                    messageJson.put("address_id", addressId);
                    messageJson.put("comments", instruct.getText().toString());
                    Log.d("Order JSon", messageJson.toString());
                    confirmOrderNow(messageJson);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void confirmOrderNow(JSONObject messageJson){
        RequestQueue queue = AppRequest.newQueue(getApplication());
        otpLoading = new ProgressDialog(this);
        otpLoading.setMessage("Please Wait While We Place Your Order");
        otpLoading.setTitle("Placing Order");
        otpLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the dialog cannot be cancelled, the user cannot leave it while the order is in
        // flight; it stays up until a listener dismisses it.
        otpLoading.setCancelable(false);
        otpLoading.show();
        String url = appConfigClass.placeMedOrder;
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST,url, messageJson,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Med Order Detail Response", response.toString());
                        otpLoading.dismiss();
                        try{

                            Intent intent = new Intent(MedicineOrderConfirmActivity.this, MedicineOrderActivity.class);
                            // NEW_TASK with CLEAR_TASK removes every activity in the task,
                            // including the earlier ordering steps, so Back from the order list
                            // does not return to this flow.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Doc Error.Response", error.toString());
                        // On failure the dialog closes and the screen stays as it was, so tapping
                        // confirm again sends a fresh POST.
                        otpLoading.dismiss();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };

        // The order waits 20000 ms (20 s) and is never resent, as a resent order would be placed
        // twice.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    /**
     * The up arrow in the action bar simply closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    public void getAttachmentImage(String attachmentUrl){
        RequestQueue queue = AppRequest.newQueue(this);
        String url = appConfigClass.getAttachment;
        JSONObject messageJson = new JSONObject();
        try{
            // If put fails, the request is still sent, but with an empty body.
            messageJson.put("url", attachmentUrl);
        }catch (Exception e){
            e.printStackTrace();
        }

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST,url, messageJson,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            // The loader comes from the AppImageRequest instance for this activity
                            // and is kept in the public imageLoader field.
                            imageLoader = AppImageRequest.getInstance(MedicineOrderConfirmActivity.this).getImageLoader();
                            // The image listener shows ic_profile while loading and the system
                            // alert icon on failure. setImageUrl below then binds the same URL to
                            // the NetworkImageView.
                            imageLoader.get(response.getString("response"), ImageLoader.getImageListener(preview,
                                    R.drawable.ic_profile, android.R.drawable.ic_dialog_alert));
                            preview.setImageUrl(response.getString("response"), imageLoader);

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, and the preview keeps whatever it showed.
                        Log.d("Consult Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        queue.add(getRequest);
    }
}
