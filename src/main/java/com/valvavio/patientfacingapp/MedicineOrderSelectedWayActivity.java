/*
 * Lets a patient supply a prescription for a medicine order in one of three ways, chosen by the
 * "Mode" intent extra: upload a new picture, choose an existing record, or browse past orders. In
 * Upload mode, a camera photo or a gallery image is shown in formImage and uploaded as a multipart
 * PNG. The returned URL, the two dates and the prescriber are then posted as a new record, and
 * that record's id goes on to UserAddressActivity. In Existing mode, records are fetched ten per
 * page into medOrderList, and a row chosen through selectedRecord is passed on the same way. Every
 * server call sends the same App-Origin and Bearer token headers, and its Volley callbacks update
 * the views directly.
 */
package com.valvavio.patientfacingapp;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicineOrderSelectedWayActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    /**
     * One panel per mode; onCreate shows the panel that matches the mode and hides the other two.
     */
    private RelativeLayout upload, existing, repeat;
    private LinearLayout uploadProceed, existingProceed, uploadSubmit;
    private ImageView camera, pin, formImage;
    private TextView presOn, valid, emptyText, emptyTextExist, dateTv;
    private EditText presBy;
    private AppConfigClass appConfigClass;
    /**
     * Holds the rows for whichever list the mode uses: past orders in Repeat mode, records in
     * Existing mode. Existing mode appends each fetched page here, so the list grows across Load
     * More clicks instead of being replaced.
     */
    public ArrayList<HashMap<String, String>> medOrderList;
    private ListView medOrderListView;
    private MedicineOrderListAdapter medicineOrderListAdapter;
    private RecordViewListAdapter recordViewListAdapter;
    private ProgressBar loader;
    /**
     * The page of records that getSingleRecordData asks for next; it starts at 1 and only the Load
     * More button raises it.
     */
    private int pageNumber = 1;
    private Button btnLoadMore;

    // Camera Variable
    private ProgressDialog loadingDialog;
    /**
     * Only one permission is listed, so openCamera and onActivityResult read it as
     * permissionsRequired[0].
     */
    private String[] permissionsRequired = new String[]{Manifest.permission.CAMERA};
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Only used to build the upload path, giving "records/219/". getFormData separately writes the
     * uploaded URL under the literal metadata key "219".
     */
    private int formImageID = 219;
    /**
     * Id of the record last chosen through selectedRecord. Both this and recordImgUrl stay empty
     * strings until a row is chosen, and existingProceed forwards them as they are.
     */
    public String selectedRecordId = "";
    private boolean attachPresent = false;
    /**
     * Where the camera app writes the photo. It is kept in a field because a capture with
     * EXTRA_OUTPUT returns no image data, so case 1 of onActivityResult reads the picture back
     * from this URI.
     */
    private Uri fileUri;
    /**
     * uploadImageResponse is the URL the upload endpoint returned. uploadImage clears it to null
     * before each upload, so the URL of an earlier picture cannot be submitted with a new one, and
     * it stays null if the upload fails.
     */
    private String uploadImageResponse, recordImgUrl = "";
    /**
     * Assigned from AppImageRequest each time getAttachmentImage opens its dialog.
     */
    public ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_order_selected_way);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        // SRC_IN keeps the arrow's shape and replaces its colour with white before it is set as
        // the up indicator.
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        upload = findViewById(R.id.medOrderSelectUpload);
        existing = findViewById(R.id.medOrderSelectExisting);
        repeat = findViewById(R.id.medOrderSelectRepeat);
        uploadProceed = findViewById(R.id.medOrderSelectUploadBottom);
        existingProceed = findViewById(R.id.medOrderSelectExistingBottom);
        camera = findViewById(R.id.medOrderSelectUploadCam);
        pin = findViewById(R.id.medOrderSelectUploadPin);
        presOn = findViewById(R.id.medOrderSelectUploadPresOn);
        presBy = findViewById(R.id.medOrderSelectUploadPresBy);
        valid = findViewById(R.id.medOrderSelectUploadValid);
        formImage = findViewById(R.id.medOrderSelectUploadImage);
        emptyText = findViewById(R.id.medOrderSelectRepeatEmptyText);
        emptyTextExist = findViewById(R.id.medOrderSelectExistingEmptyText);
        loader = findViewById(R.id.medOrderSelectWayLoader);
        appConfigClass = new AppConfigClass();
        medOrderList = new ArrayList<>();
        loadingDialog = new ProgressDialog(MedicineOrderSelectedWayActivity.this);

        // Mode decides which panel is shown and which request starts. Any value other than the
        // three handled here leaves the panels at their layout defaults and loads nothing.
        String intentData = getIntent().getStringExtra("Mode");
        if (intentData.equalsIgnoreCase("Upload")){
            getSupportActionBar().setTitle("Upload a file");
            upload.setVisibility(View.VISIBLE);
            existing.setVisibility(View.GONE);
            repeat.setVisibility(View.GONE);
            // Both date fields start at today's date in dd-MM-yyyy, the same pattern setDate uses.
            // Submitted values therefore share one format whether or not the user changes them.
            String todayDate = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
            valid.setText(todayDate);
            presOn.setText(todayDate);

            // Both date fields share datePicker, which remembers the tapped view so the picked
            // date lands in that field.
            valid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePicker((TextView) v);
                }
            });
            presOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePicker((TextView) v);
                }
            });

        }
        else if(intentData.equalsIgnoreCase("Existing")){
            getSupportActionBar().setTitle("Select a record");
            upload.setVisibility(View.GONE);
            existing.setVisibility(View.VISIBLE);
            repeat.setVisibility(View.GONE);
            // The adapter is bound to medOrderList once here. Later pages are added to the same
            // list and shown through notifyDataSetChanged, not through a new adapter.
            medOrderListView = findViewById(R.id.medOrderSelectExistingList);
            recordViewListAdapter = new RecordViewListAdapter(MedicineOrderSelectedWayActivity.this, medOrderList);
            medOrderListView.setAdapter(recordViewListAdapter);
            // "1" becomes the RecordType value stored in every fetched row.
            getSingleRecordData("1");
        }
        else if (intentData.equalsIgnoreCase("Repeat")){
            getSupportActionBar().setTitle("Select an order");
            upload.setVisibility(View.GONE);
            existing.setVisibility(View.GONE);
            repeat.setVisibility(View.VISIBLE);
            medOrderListView =findViewById(R.id.medOrderSelectRepeatList);
            // Repeat mode asks for orders with status "past"; its adapter is only created once the
            // response arrives.
            getMedOrderList("past");
        }

        uploadProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // attachPresent becomes true once a picture has been decoded and shown, and
                // uploadImageResponse is set once its upload has succeeded.
                if (attachPresent && uploadImageResponse != null) {
                    getFormData();
                } else{
                    Toast.makeText(MedicineOrderSelectedWayActivity.this, "Please Attact A File", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // There is no selection check here: if no row was chosen, the empty strings in
        // selectedRecordId and recordImgUrl are forwarded.
        existingProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userAddressIntent = new Intent(MedicineOrderSelectedWayActivity.this, UserAddressActivity.class);
                userAddressIntent.putExtra("RecordID", selectedRecordId);
                userAddressIntent.putExtra("RecordImg",recordImgUrl);
                startActivity(userAddressIntent);
            }
        });

        // The camera and pin buttons both end in onActivityResult, under request codes 1 and 2.
        // That method decodes the image, shows it and starts uploadImage.
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileDialog();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow closes the activity, just as onBackPressed does.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Fetches orders filtered by status and turns each JSON entry into a row with
     * MedicineOrderActivity.orderRow, passing the same status along. Each call builds its own
     * queue through AppRequest.newQueue.
     */
    public void getMedOrderList(final String currentOrPast){

        RequestQueue requestQueue = AppRequest.newQueue(getApplication());
        String url = appConfigClass.getMedOrderList + "?status=" + currentOrPast;
        loader.setVisibility(View.VISIBLE);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Med Order Detail Response", response.toString());
                        loader.setVisibility(View.GONE);
                        try {
                            JSONObject responseObject = response.getJSONObject("response");
                            JSONArray orderListArray = responseObject.getJSONArray("data");

                            // An empty data array shows emptyText instead of a list. A response
                            // lacking "response" or "data" throws into the catch, which only logs
                            // and leaves the list and emptyText unchanged.
                            if(orderListArray.length() != 0){
                                emptyText.setVisibility(View.GONE);

                                for (int i = 0; i < orderListArray.length(); i++) {
                                    medOrderList.add(MedicineOrderActivity.orderRow(orderListArray.getJSONObject(i), currentOrPast));
                                }

                                // Each successful response builds a new adapter, which replaces
                                // whatever the list view held.
                                medicineOrderListAdapter = new MedicineOrderListAdapter(MedicineOrderSelectedWayActivity.this, medOrderList);
                                medOrderListView.setAdapter(medicineOrderListAdapter);
                            }
                            else{
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Doc Error.Response", error.toString());
                        loader.setVisibility(View.GONE);
                    }
                }
        ) {

            // Every request here sends a JSON content type, App-Origin from the config, and a
            // Bearer token read from the static AppConfigClass.loginToken when Volley asks for the
            // headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Fetches one page of ten records for the current patient, chosen by pageNumber, and appends
     * them to medOrderList. The server's patient_view_pref object says which record properties
     * fill each row: each *_field value is a label, and each *_key value names the record property
     * that holds the value.
     */
    private void getSingleRecordData(final String recordType){

        String recordListUrl;
        RequestQueue requestQueue = AppRequest.newQueue(this);
        recordListUrl = appConfigClass.getSingleRecordData + "?catid=37" + "&doctorId=" + AppConfigClass.patientId + "&patientId=" + AppConfigClass.patientId + "&sharedOrCreated=1&visibility=patient_view_visible&pref=patient_view_pref&per_page=10&page=" + pageNumber;

        Log.d("URL", recordListUrl);

        loader.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, recordListUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Response", response.toString());
                        loader.setVisibility(View.GONE);
                        try {
                            JSONObject responseObject = response.getJSONObject("response");
                            // primary_field and primary_key are required; if either is missing,
                            // control jumps to the catch. The secondary and tertiary entries are
                            // optional and default to "".
                            JSONObject prefObject = responseObject.getJSONObject("patient_view_pref");
                            String primaryKeyString = prefObject.getString("primary_field");
                            String primaryValueKey = prefObject.getString("primary_key");
                            String secondaryKeyString = "";
                            if (prefObject.has("secondary_field")) {
                                secondaryKeyString = prefObject.getString("secondary_field");
                            }
                            String secondaryValueKey = "";
                            if (prefObject.has("secondary_key")) {
                                secondaryValueKey = prefObject.getString("secondary_key");
                            }
                            String tertiaryKeyString = "";
                            if (prefObject.has("tertiary_field")) {
                                tertiaryKeyString = prefObject.getString("tertiary_field");
                            }
                            String tertiaryValueKey = "";
                            if (prefObject.has("tertiary_key")) {
                                tertiaryValueKey = prefObject.getString("tertiary_key");
                            }

                            JSONArray recordArrayList = responseObject.getJSONArray("records");

                            for (int i = 0; i < recordArrayList.length(); i++) {
                                HashMap<String, String> singleRecordList = new HashMap<String, String>();
                                singleRecordList.put("RecordViewID", recordArrayList.getJSONObject(i).getString("record_id"));
                                singleRecordList.put("RecordViewPrimaryKey", primaryKeyString);
                                // For example, if primary_key is "title", each record's "title"
                                // property fills RecordViewPrimary. A record without that property
                                // throws and stops the rest of the page from being added.
                                singleRecordList.put("RecordViewPrimary", recordArrayList.getJSONObject(i).getString(primaryValueKey));

                                if (!secondaryKeyString.equals("")) {
                                    singleRecordList.put("RecordViewSecondaryKey", secondaryKeyString);
                                }
                                // A secondary or tertiary value is added only when its key was
                                // given and this record has that property, so rows can lack it.
                                // Its label, though, is added whenever the label was given.
                                if (!secondaryValueKey.equals("") && recordArrayList.getJSONObject(i).has(secondaryValueKey)) {
                                    singleRecordList.put("RecordViewSecondary", recordArrayList.getJSONObject(i).getString(secondaryValueKey));
                                }
                                if (!tertiaryKeyString.equals("")) {
                                    singleRecordList.put("RecordViewTernaryKey", tertiaryKeyString);
                                }
                                if (!tertiaryValueKey.equals("") && recordArrayList.getJSONObject(i).has(tertiaryValueKey)) {
                                    singleRecordList.put("RecordViewTernary", recordArrayList.getJSONObject(i).getString(tertiaryValueKey));
                                }
                                singleRecordList.put("RecordType", recordType);
                                singleRecordList.put("RecordUrl", recordArrayList.getJSONObject(i).getString("url"));
                                medOrderList.add(singleRecordList);
                            }
                            // New rows appear only after this notify, because the adapter is bound
                            // to the same list object.
                            recordViewListAdapter.notifyDataSetChanged();
                            Log.d("Length", "" + medOrderList.size());

                            // This compares the total row count, not the size of this page. After
                            // page one returns 10 rows, the footer button is added; after page two
                            // the total is 20, so no second button is added. A first page with
                            // fewer than 10 rows gets no button.
                            if (medOrderList.size() == 10) {
                                btnLoadMore = new Button(MedicineOrderSelectedWayActivity.this);
                                btnLoadMore.setText("Load More");
                                medOrderListView.addFooterView(btnLoadMore);
                                btnLoadMore.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Each click moves to the next page before fetching; the
                                        // button itself stays in the footer.
                                        pageNumber++;
                                        getSingleRecordData(recordType);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // This also runs when a later page fails to parse: the message appears
                            // and the proceed button is hidden, while rows from earlier pages stay
                            // in the list.
                            emptyTextExist.setVisibility(View.VISIBLE);
                            emptyTextExist.setText("No Records Found");
                            existingProceed.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure is handled the same way as an unreadable response: "No
                        // Records Found" is shown and the proceed button is hidden.
                        Log.d("Record Error.Response", error.toString());
                        loader.setVisibility(View.GONE);
                        emptyTextExist.setVisibility(View.VISIBLE);
                        emptyTextExist.setText("No Records Found");
                        existingProceed.setVisibility(View.GONE);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Takes a row's record id and url, stores them for existingProceed, and asks the adapter to
     * redraw. It relies on recordViewListAdapter, which only Existing mode creates.
     */
    public void selectedRecord(String recordId, String recordUrl){
        selectedRecordId = recordId;
        recordImgUrl = recordUrl;
        recordViewListAdapter.notifyDataSetChanged();
    }

    /**
     * Without camera permission, this only requests it. onRequestPermissionsResult calls back here
     * once the permission is granted, so the capture starts on the second pass.
     */
    public void openCamera(){

        if(ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Every capture targets the same Pic.jpg at the root of external storage, so each
            // photo overwrites the previous one.
            File file = new File(Environment.getExternalStorageDirectory(),
                    "Pic.jpg");

            // Below API 24, a plain file URI is passed. From API 24 the platform refuses to hand
            // file URIs to other apps, so a content URI from FileProvider is used instead; this
            // needs a provider registered under the package name plus ".provider".
            if (Build.VERSION.SDK_INT < 24) {
                fileUri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            } else {
                File photoFile = new File(Uri.fromFile(file).getPath());
                fileUri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no installed app handles image capture, nothing happens and no message is shown.
            if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                startActivityForResult(intent, 1);
            }
        }
        else{
            ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
        }
    }

    /**
     * Lets the user pick any image through a system chooser. The result comes back as request code
     * 2, with the picked URI in the result intent.
     */
    private void openFileDialog() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 reads the camera photo from fileUri, and request 2 reads the picked image from
        // the returned intent. Both show the bitmap, set attachPresent and start uploadImage. A
        // cancelled result changes nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_SETTING:
                ActivityCompat.checkSelfPermission(this, permissionsRequired[0]);
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = fileUri;
                    // Tells observers of this URI that its content changed before the full-size
                    // bitmap is read from it.
                    getContentResolver().notifyChange(selectedImage, null);
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap;
                    try {
                        bitmap = android.provider.MediaStore.Images.Media
                                .getBitmap(cr, selectedImage);
                        formImage.setVisibility(View.VISIBLE);
                        formImage.setImageBitmap(bitmap);
                        attachPresent = true;
                        uploadImage();
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed To Load Image", Toast.LENGTH_SHORT)
                                .show();
                        Log.e("Camera", e.toString());
                    }
                }
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(MedicineOrderSelectedWayActivity.this.getContentResolver(), selectedImage);
                        formImage.setVisibility(View.VISIBLE);
                        formImage.setImageBitmap(bitmap);
                        attachPresent = true;
                        uploadImage();
                    } catch (IOException e) {
                        // A gallery image that cannot be read is only logged. Unlike the camera
                        // path, no toast is shown.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            // This starts as false, so an empty result array, which the system delivers when the
            // request is interrupted, counts as denied. Any single denied entry also ends the loop
            // with false.
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }

            if (allgranted) {
                openCamera();
            } else {
                Toast.makeText(this, "You Need To Give Camera Permission", Toast.LENGTH_SHORT).show();
                //Permission Denied
            }
        }
    }

    /**
     * Uploads the picture currently shown in formImage as a multipart request and stores the
     * returned URL. A non-cancelable progress dialog blocks the screen until one of the two
     * callbacks dismisses it.
     */
    private void uploadImage() {

        final String upLoadServerUri = appConfigClass.uploadRecordImage;
        uploadImageResponse = null;

        loadingDialog.setMessage("Uploading Image");
        loadingDialog.setCancelable(false);
        loadingDialog.setInverseBackgroundForced(false);
        loadingDialog.show();


        AppImageUploader multipartRequest = new AppImageUploader(Request.Method.POST, upLoadServerUri, new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    Log.d("Image Upload", jsonObject.toString());
                    // Expects a body shaped like {"response":{"url":...}}. An empty url leaves
                    // uploadImageResponse null with no message, while a missing url, or a body
                    // that is not JSON, goes to the catch and shows the failure toast.
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    String url = jsonResponse.getString("url");
                    if (url != null && !url.equals("")) {
                        uploadImageResponse = url;
                        Toast.makeText(getApplicationContext(), "Image Upload Successfully", Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Image Upload Failed", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Image Upload Failed", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("path", "records/" + formImageID + "/");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The bitmap is read from the ImageView when Volley builds the request body. The
                // view must therefore hold a BitmapDrawable, which setImageBitmap in
                // onActivityResult provides before uploadImage runs.
                Bitmap myLogo = ((BitmapDrawable) formImage.getDrawable()).getBitmap();
                // bitmap data is taken from the ImageView
                params.put("file", new DataPart("Record.png", getFileDataFromDrawable(myLogo)));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };

        RequestQueue mRequestQueue = AppRequest.newQueue(this);
        mRequestQueue.add(multipartRequest);

    }

    /**
     * Encodes the bitmap as PNG in memory. PNG is lossless, so the quality value 80 does not
     * change the output, and the byte count follows the bitmap's full resolution.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Posts the body built by getFormData. On success it reads the new record's id from
     * response.id and opens UserAddressActivity with that id and the uploaded image URL. A failure
     * only shows a toast and the user stays on this screen.
     */
    private void addRecord(final JSONObject jsonObject) {

        RequestQueue requestQueue = AppRequest.newQueue(this);
        String url = appConfigClass.addNewRecord;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("NEw Record Create Response", response.toString());
                        try{
                            Toast.makeText(MedicineOrderSelectedWayActivity.this, "Record Added Successfully", Toast.LENGTH_SHORT).show();
                            JSONObject jsonObject = response.getJSONObject("response");
                            Intent userAddressIntent = new Intent(MedicineOrderSelectedWayActivity.this, UserAddressActivity.class);
                            userAddressIntent.putExtra("RecordID", jsonObject.getString("id"));
                            userAddressIntent.putExtra("RecordImg", uploadImageResponse);
                            startActivity(userAddressIntent);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("NEw Record Create Error.Response", error.toString());
                        Toast.makeText(MedicineOrderSelectedWayActivity.this, "Could Not Add Record", Toast.LENGTH_SHORT).show();

                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Stores the tapped TextView, so setDate writes into whichever date field was opened last.
     */
    public void datePicker(TextView dateTv) {
        this.dateTv = dateTv;
        DialogFragment newFragment = new RecordCreateActivity.DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "date");
    }

    private void setDate(final Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        dateTv.setText(dateFormat.format(calendar.getTime()));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {

        // DatePicker months are zero-based like Calendar's, so monthOfYear passes straight
        // through: a value of 0 is January and formats as "01".
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        setDate(calendar);
    }

    /**
     * Opens on today's date and sends the result to its host activity. The host must implement
     * OnDateSetListener, or the cast fails when the dialog is created.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
        }
    }

    /**
     * Builds the new record body. record_data names the patient as both user and patient, with
     * doctor_id "0" and catid "37"; dietdata is an empty array. metadata holds the valid date, the
     * uploaded URL, the prescribed-by text and the prescribed-on date under keys 218 to 221. This
     * only runs from uploadProceed, after the upload URL has been set.
     */
    private void getFormData() {
        JSONObject jsonObject = new JSONObject();
        JSONObject recordDataObject = new JSONObject();
        JSONObject metaDataObject = new JSONObject();
        JSONArray dietDataArray = new JSONArray();

        try {
            recordDataObject.put("user_id", AppConfigClass.patientId);
            recordDataObject.put("doctor_id", "0");
            recordDataObject.put("patient_id", AppConfigClass.patientId);
            recordDataObject.put("catid", "37");
            jsonObject.put("record_data", recordDataObject);
            jsonObject.put("dietdata", dietDataArray);

            metaDataObject.put("218", valid.getText().toString());
            metaDataObject.put("219", uploadImageResponse);
            metaDataObject.put("220", presBy.getText().toString());
            metaDataObject.put("221", presOn.getText().toString());
            jsonObject.put("metadata", metaDataObject);
            Log.d("Record JSON", jsonObject.toString());

            addRecord(jsonObject);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored url to the attachment endpoint and reads a displayable image URL from the
     * "response" string of the reply. That image is shown in a dialog with an Ok button; errors at
     * either step are only logged.
     */
    public void getAttachmentImage(String url) {

        RequestQueue requestQueue = AppRequest.newQueue(this);
        String attachmentUrl = appConfigClass.getAttachment;

        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("url", url);
        }catch (Exception e){
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, attachmentUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            View dialogMessage = getLayoutInflater().inflate(R.layout.image_view_dialog, null);
                            NetworkImageView imageView;
                            imageView = dialogMessage.findViewById(R.id.imageView);
                            imageLoader = AppImageRequest.getInstance(MedicineOrderSelectedWayActivity.this).getImageLoader();
                            // While loading, the view shows ic_profile, and it shows
                            // ic_dialog_alert if the load fails. setImageUrl then loads the same
                            // URL through the NetworkImageView itself.
                            imageLoader.get(response.getString("response"), ImageLoader.getImageListener(imageView, R.drawable.ic_profile, android.R.drawable.ic_dialog_alert));
                            imageView.setImageUrl(response.getString("response"), imageLoader);
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MedicineOrderSelectedWayActivity.this);
                            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setView(dialogMessage);
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Consult Error.Response", error.toString());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("App-Origin", appConfigClass.appOrigin);
                params.put("Authorization", "Bearer " + AppConfigClass.loginToken);
                return params;
            }
        };

        requestQueue.add(jsonObjectRequest);

    }

}
