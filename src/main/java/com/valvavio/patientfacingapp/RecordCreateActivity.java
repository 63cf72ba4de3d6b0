/*
 * Builds a record-entry form at run time from the field list the server returns for one category,
 * then collects what the user entered and posts it as a new record. onCreate asks for the
 * structure. getRecordForm turns each field into views through createformElement, or through
 * createTaskForm when the category is "Task", giving each view its field id and noting mandatory
 * ids in mandatoryField. Spinner choices show or hide date and text fields through the showHidden
 * methods, and a "Repeat" choice in the task form adds sub-fields taken from taskRepeatObj. On
 * submit, getFormData or getTaskFormData walk the visible children in order, key each value by its
 * view id, stop at the first empty mandatory field and hand the JSON to addRecord. A photo from
 * the camera or gallery is shown in formImage and uploaded at once, and the url that comes back
 * becomes the image field's value.
 */
package com.valvavio.patientfacingapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener because DatePickerFragment casts its host activity to that listener
 * to hand the picked date back; this activity must stay the fragment's host.
 */
public class RecordCreateActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    /**
     * categoryName selects both the form builder and the category rules, always compared ignoring
     * case. uploadImageResponse holds the url of the last successful upload for the whole screen.
     * callingActivity comes from the "ActivityName" extra and may be null.
     */
    private String categoryId, categoryName, uploadImageResponse, callingActivity;
    private LinearLayout formLayout;
    private Button submitRecord;
    private AppConfigClass appConfigClass;
    /**
     * Maps a field id to its display name for every field marked mandatory while the form is
     * built. The submit walk checks it whenever a field is empty, and the name goes into the
     * warning toast.
     */
    private HashMap<Integer, String> mandatoryField;
    /**
     * taskHiddenEt holds task number fields that the Onetime/Repeat spinner shows or hides.
     * immuEditText holds the Immunizations "Adverse Effects" fields, and investEditText holds
     * every Investigations single-line field, in the order they arrived.
     */
    private ArrayList<EditText> taskHiddenEt, immuEditText, investEditText;
    /**
     * Target of the next picked date. Building a date field points it at the newest one, and
     * datePicker repoints it at the view the user tapped, so setDate writes to the right place.
     */
    private  TextView dateTv;
    /**
     * Views toggled by the category spinners, each list in arrival order. The showHidden methods
     * address them by index, so the order in which the server sends fields decides which view
     * index 0 or 1 is.
     */
    private ArrayList<TextView> taskHiddenTv, investDateList, immuDateList, probEditText, proceedTextView;
    private ArrayList<Spinner> taskHidderSpinner;
    /**
     * The task field entry whose "id" is not an Integer. showTaskHiddenField builds the repeat
     * sub-fields from it. It stays an empty object if the server sent no such entry.
     */
    private JSONObject taskRepeatObj;
    /**
     * One summary object per non-task field (id, name, type, mandatory flag, values, default),
     * appended in arrival order while the form is built.
     */
    private JSONArray catFieldObjArr;
    /**
     * A single preview view shared by the image field. It stays hidden until a picture loads, and
     * uploadImage reads its bitmap as the bytes to send.
     */
    private ImageView formImage;

    /**
     * Id of the most recently built image field. It goes into the upload path, so a form with
     * several image fields uploads under the last one's id.
     */
    private int formImageID = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Where the camera app is told to write the photo. It is saved across recreation because the
     * result can arrive in a new instance of this activity.
     */
    private Uri fileUri;

    /**
     * Modal progress shown while an image uploads; it cannot be cancelled and is dismissed in both
     * the success and the failure callbacks.
     */
    ProgressDialog loadingDialog;

    /**
     * Request code passed to requestPermissions for the camera; onRequestPermissionsResult acts
     * only on this code.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /*Permission Required*/
    private String[] permissionsRequired = new String[]{Manifest.permission.CAMERA};

    /**
     * Reads the category from the intent, prepares the empty collections the builders fill, and
     * starts the form request. The collections must exist before the response arrives, because the
     * builders add to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_create);
        // A screen recreated while the camera was open still knows where the photo goes.
        if(savedInstanceState != null){
            fileUri = savedInstanceState.getParcelable("fileUri");
        }

        formLayout = findViewById(R.id.recordCreateFormLayout);
        submitRecord = findViewById(R.id.recordCreateSubmit);
        // "CategoryId" becomes the record_category_id query value and the "catid" sent with the
        // record; "CategoryName" becomes the title and selects the form rules.
        categoryId = getIntent().getStringExtra("CategoryId");
        categoryName = getIntent().getStringExtra("CategoryName");
        appConfigClass = new AppConfigClass();

        mandatoryField = new HashMap<>();
        loadingDialog = new ProgressDialog(this);
        formImage = new ImageView(this);
        taskHiddenTv = new ArrayList<>();
        taskHiddenEt = new ArrayList<>();
        taskHidderSpinner = new ArrayList<>();
        taskRepeatObj = new JSONObject();

        investDateList = new ArrayList<>();
        investEditText = new ArrayList<>();

        immuDateList = new ArrayList<>();
        immuEditText = new ArrayList<>();

        catFieldObjArr = new JSONArray();

        probEditText = new ArrayList<>();
        proceedTextView = new ArrayList<>();

        // Only the value "ChatViewActivity" (any case) makes addRecord also link the new record to
        // the current chat.
        callingActivity = getIntent().getStringExtra("ActivityName");

        Log.d("Category ID", categoryId);

        getSupportActionBar().setTitle(categoryName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        //Pan layout when keyboard is visible
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The request is asynchronous, so the form stays empty until the response arrives. A
        // submit before then walks zero children and sends a record with empty metadata (plus the
        // two fixed keys for a task).
        getRecordForm(categoryId);

        submitRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Task forms are collected by getTaskFormData, which knows the "End Date"/"End
                // Time" placeholders; all other categories go through getFormData.
                if(categoryName.equalsIgnoreCase("Task")){
                    getTaskFormData();
                }else {
                    getFormData();
                }
            }
        });
    }

    /**
     * The toolbar back arrow closes the screen without sending anything typed so far; other items
     * go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Fetches the field list for one category and builds the form from it; a failure is only
     * logged, leaving the form empty.
     */
    private void getRecordForm(String recordCID){

        RequestQueue queue = AppRequest.newQueue(this);

        // The visibility parameter asks for the fields a patient may fill in when creating a
        // record; the category id is appended unencoded.
        String url = appConfigClass.getRecordFormStructure+"?record_category_id="+recordCID+"&visibility=patient_create_visible";

        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Record Create Response", response.toString());

                        try {
                            if(categoryName.equalsIgnoreCase("Task")){
                                // For a task, "response" is an object keyed by position strings
                                // "0", "1", ... rather than an array, and one of its entries may
                                // be the repeat block.
                                JSONObject fieldsObj = response.getJSONObject("response");
                                int fieldId; String fieldName, fieldValuesString; int fieldType, fieldMandatory;

                                // Keys are tried from "0" up to length minus one. A key outside
                                // that range is never read, and a missing key in the range is
                                // skipped by the has check.
                                for(int i=0; i<fieldsObj.length(); i++){

                                    if(fieldsObj.has(i+"")){
                                        JSONObject fieldStructure = fieldsObj.getJSONObject(i+"");

                                        //Check After Occurance field is object or not
                                        if(fieldStructure.get("id") instanceof Integer){

                                            fieldId = fieldStructure.getInt("id");
                                            fieldName = fieldStructure.getString("field");
                                            JSONArray fieldTypeArr = fieldStructure.getJSONArray("field_type");
                                            JSONObject typeObj = fieldTypeArr.getJSONObject(0);
                                            fieldType = typeObj.getInt("type");

                                            fieldMandatory = typeObj.getInt("is_mandatory");

                                            JSONObject obj = fieldsObj.getJSONObject(i+"");
                                            JSONArray fieldValues = obj.getJSONArray("field_values");
                                            // Only the first element of field_values is used; for
                                            // a spinner it holds all options in one
                                            // comma-separated string.
                                            fieldValuesString = fieldValues.getString(0);

                                            String defaultVal = obj.getString("default_value");

                                            // Task fields are built without their default value,
                                            // unlike the record form.
                                            createTaskForm(fieldId, fieldName, fieldType, fieldMandatory, fieldValuesString);


                                        }else {

                                            // An entry whose id is not an Integer is kept whole
                                            // for showTaskHiddenField. If several such entries
                                            // come, the last one read replaces the earlier ones.
                                            taskRepeatObj = fieldsObj.getJSONObject(i+"");
                                        }

                                    }

                                }

                            }
                            else {

                                // Other categories send a plain array of field objects, built in
                                // array order; that order is also the order the submit walk sends
                                // values in.
                                JSONArray formArr = response.getJSONArray("response");

                                for(int i=0; i<formArr.length(); i++){

                                    JSONObject formElement = formArr.getJSONObject(i);

                                    //Getting Field Data
                                    int fieldId = formElement.getInt("id");
                                    String name = formElement.getString("field");

                                    JSONArray fieldTypeArr = formElement.getJSONArray("field_type");
                                    JSONObject typeObj = fieldTypeArr.getJSONObject(0);
                                    int elementType = typeObj.getInt("type");

                                    int isMandatory = typeObj.getInt("is_mandatory");

                                    JSONObject obj = formArr.getJSONObject(i);
                                    JSONArray fieldValues = obj.getJSONArray("field_values");
                                    String finalValues = fieldValues.getString(0);
                                    String defaultVal = obj.getString("default_value");

                                    //Create Dynamic form/UI
                                    createformElement(fieldId, name, elementType, isMandatory, finalValues, defaultVal);

                                    //Save data for json object into Array
                                    JSONObject formData = new JSONObject();
                                    // The summary keeps the same values the builder received, with
                                    // the field id as the key to the metadata entry the submit
                                    // walk will write.
                                    formData.put("id", fieldId);
                                    formData.put("name", name);
                                    formData.put("type", elementType);
                                    formData.put("isMand", isMandatory);
                                    formData.put("values", finalValues);
                                    formData.put("defaults", defaultVal);

                                    //Store array inside main object
                                    catFieldObjArr.put(formData);
                                }

                            }
                        }catch (Exception e){
                            // Any malformed field stops the loop. Fields built before it stay on
                            // screen, later ones are never built, and the user sees no message.
                            e.printStackTrace();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed form request only logs; the screen stays with an empty form and the
                // submit button still active.
                Log.d("Record Create Error.Response", error.toString());
            }
        }){
            // Volley asks for these headers when it sends the request, so the bearer token is
            // whatever AppConfigClass.loginToken holds at that moment.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("Content-Type", "application/json");
                hashMap.put("App-Origin", appConfigClass.appOrigin);
                hashMap.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return hashMap;
            }
        };

        queue.add(jsonObjectRequest);
    }

    //Methos to create Dynamic Form Element Creation
    private void createformElement(int fieldId, String fieldName, int type, int isMandatory, String fieldValues, String defaultValue){

        //Fields with several comma separated values are shown as a spinner
        switch (fieldValues.split(",").length > 1 ? 4 : type){
            // Handled type codes are 1 single-line text, 2 multi-line text, 3 number, 4 spinner, 5
            // image, 7 checkbox, 8 date and 12 time; any other code adds no view. Example: values
            // "A,B" split into two parts, so the field becomes a spinner whatever its type; ""
            // splits into one part, so the type decides.
            case 1:

                EditText singleLineEdittext = new EditText(this);
                LinearLayout.LayoutParams editLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150);

                //Set Top margin for Edittext
                editLayout.setMargins(0,30,0,0);
                singleLineEdittext.setLayoutParams(editLayout);
                singleLineEdittext.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                singleLineEdittext.setPadding(40,10,10,10);
                singleLineEdittext.setHint(fieldName);
                // The field id becomes the view id. The submit walk uses it as the metadata key
                // and as the lookup key into mandatoryField.
                singleLineEdittext.setId(fieldId);

                //Change layout if field is mandatory
                if (isMandatory == 1){
                    singleLineEdittext.setHint(fieldName+" (mandatory)");
                    mandatoryField.put(fieldId, fieldName);
                    singleLineEdittext.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                // Every Investigations single-line field is listed, and showHiddenInvestField
                // toggles the second one, so that category needs at least two such fields.
                if(categoryName.equalsIgnoreCase("Investigations")){
                    investEditText.add(singleLineEdittext);

                }
                else if (categoryName.equalsIgnoreCase("Immunizations")){

                    // Only the "Adverse Effects" field is listed for Immunizations;
                    // showHiddenImmuField toggles the first entry.
                    if(fieldName.equalsIgnoreCase("Adverse Effects")){
                        immuEditText.add(singleLineEdittext);

                    }
                }


                //Add Dynamic UI to the Layout
                formLayout.addView(singleLineEdittext);

                break;

            case 2:

                EditText multyLineEdittext = new EditText(this);
                LinearLayout.LayoutParams editLayout1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                //Set Top margin for Edittext
                editLayout1.setMargins(0,30,0,0);
                multyLineEdittext.setLayoutParams(editLayout1);
                multyLineEdittext.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                multyLineEdittext.setPadding(40,10,10,10);
                multyLineEdittext.setHint(fieldName);
                multyLineEdittext.setId(fieldId);

                //Change layout if field is mandatory
                if(isMandatory == 1){
                    multyLineEdittext.setHint(fieldName+" (mandatory)");
                    mandatoryField.put(fieldId, fieldName);
                    multyLineEdittext.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                multyLineEdittext.setSingleLine(false);

                //Allow to write multy line data
                multyLineEdittext.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                multyLineEdittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                //Set min and max number of line
                multyLineEdittext.setLines(5);
                multyLineEdittext.setMaxLines(10);

                // With 5 lines minimum and 10 maximum, text beyond ten lines scrolls inside the
                // box instead of growing it.
                multyLineEdittext.setVerticalScrollBarEnabled(true);
                multyLineEdittext.setMovementMethod(ScrollingMovementMethod.getInstance());
                multyLineEdittext.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

                //Add Dynamic UI to the Layout
                formLayout.addView(multyLineEdittext);
                break;

            case 3:

                EditText numberEditText = new EditText(this);
                LinearLayout.LayoutParams numberLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150);
                //Set Top margin for Edittext
                numberLayout.setMargins(0,30,0,0);
                numberEditText.setLayoutParams(numberLayout);
                numberEditText.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                numberEditText.setPadding(40,10,10,10);
                numberEditText.setHint(fieldName);
                numberEditText.setId(fieldId);
                // The number keyboard is only an input hint; the value is still read and sent as a
                // string.
                numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                //Change layout if field is mandatory
                if(isMandatory == 1){
                    numberEditText.setHint(fieldName+" (mandatory)");
                    mandatoryField.put(fieldId, fieldName);
                    numberEditText.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                formLayout.addView(numberEditText);
                break;

            case 4:

                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0,30,0,0);

                // The label gets no id, so it reports -1, and the submit walk's -1 test passes
                // over it while an optional field.
                TextView spinnerTextview = new TextView(this);
                spinnerTextview.setLayoutParams(layoutParam);
                spinnerTextview.setText(fieldName);
                spinnerTextview.setTypeface(null, Typeface.BOLD);

                formLayout.addView(spinnerTextview);

                // The same comma split that chose this case gives the options, with no trimming,
                // so "A, B" yields the option " B".
                String[] spinnerValues= fieldValues.split(",");

                ArrayList spinnerList = new ArrayList();
                for(int k=0; k<spinnerValues.length; k++){
                    spinnerList.add(spinnerValues[k]);
                }

                // The placeholder at index 0 shifts every server option up by one. For "A,B",
                // position 1 is A and position 2 is B, which is how the showHidden methods count.
                spinnerList.add(0, "Select Option");

                //Adding Spinner
                Spinner spinner = new Spinner(this);

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerList);
                spinner.setAdapter(spinnerAdapter);
                spinner.setId(fieldId);
                spinner.setBackground(getResources().getDrawable(R.drawable.rectangle_view));

                if(isMandatory == 1){
                    mandatoryField.put(fieldId, fieldName);
                    spinner.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                // Every spinner in these four categories drives the same toggles with its own
                // position. The listener also fires once for the initial selection after layout,
                // so the toggles apply to the default value too.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        if(categoryName.equalsIgnoreCase("Investigations")){
                            showHiddenInvestField(position);
                        }else if (categoryName.equalsIgnoreCase("Immunizations")){
                            showHiddenImmuField(position);
                        }else if (categoryName.equalsIgnoreCase("Problems")){
                            showHiddenProblemField(position);
                        }else if (categoryName.equalsIgnoreCase("Procedures")){
                            showHiddenProcedureField(position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                //Set Default Value
                int index = getIndex(spinner, defaultValue);
                // getIndex finds the default value among the options. With no match it returns 0,
                // leaving "Select Option" chosen, which the submit walk treats as unset.
                spinner.setSelection(index);


                LinearLayout.LayoutParams spinnerParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150);
                spinnerParam.setMargins(0,30,0,0);
                formLayout.addView(spinner);

                break;

            // The image field is a horizontal row holding a gallery icon, an "OR" label and a
            // camera icon; the two icons each take 0.4 of the row's weight.
            case 5:
                //Create Linear Layout with two Image Button
                LinearLayout imageLayout = new LinearLayout(this);
                LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150);
                imageLayout.setLayoutParams(linearParam);
                imageLayout.setWeightSum(1);
                imageLayout.setOrientation(LinearLayout.HORIZONTAL);

                //Add Attachment icon
                ImageView attachMent = new ImageView(this);
                LinearLayout.LayoutParams attParam = new LinearLayout.LayoutParams(0, 150);
                attParam.setMargins(0,30,0,0);
                attParam.weight = 0.4f;
                attachMent.setLayoutParams(attParam);
                attachMent.setImageResource(R.drawable.ic_attachment);


                imageLayout.addView(attachMent);

                // The gallery result comes back with request code 2 in onActivityResult.
                attachMent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Open_gellery
                        openFileDialog();
                    }
                });

                //Add OR;
                TextView tv = new TextView(this);
                tv.setText("OR");
                tv.setTypeface(null, Typeface.BOLD );
                imageLayout.addView(tv);

                //Add Camera Button
                ImageView camera = new ImageView(this);
                LinearLayout.LayoutParams cameraParam = new LinearLayout.LayoutParams(0, 150);
                cameraParam.setMargins(0,30,0,0);
                cameraParam.weight = 0.4f;
                camera.setLayoutParams(cameraParam);
                camera.setImageResource(R.drawable.ic_camera);

                imageLayout.addView(camera);

                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The camera opens only once permission is granted; otherwise the
                        // request's outcome arrives in onRequestPermissionsResult, which opens the
                        // camera if it is granted.
                        if (ActivityCompat.checkSelfPermission(RecordCreateActivity.this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                            //Open Camera System Activity
                            openCamera();

                        } else {
                            ActivityCompat.requestPermissions(RecordCreateActivity.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                        }

                    }
                });

                // A mandatory image row gets no red background; only its id is recorded, and
                // putImage enforces it on submit.
                if (isMandatory == 1){
                    mandatoryField.put(fieldId, fieldName);
                }

                imageLayout.setGravity(Gravity.CENTER);
                // The row carries the field id, which lets the submit walk treat this LinearLayout
                // as the image field and call putImage.
                imageLayout.setId(fieldId);
                // The last image field built wins, and uploadImage sends to its path.
                formImageID = fieldId;

                formLayout.addView(imageLayout);

                //Set Image View
                LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 700);
                // The preview is added after the row, hidden. Being an ImageView, it matches none
                // of the submit walk's branches and is never sent.
                formImage.setLayoutParams(imageParam);
                formImage.setLayoutParams(imageParam);
                formImage.setVisibility(View.GONE);
                formLayout.addView(formImage);
                break;

            case 7:
                CheckBox checkBox = new CheckBox(this);
                LinearLayout checkLayout = new LinearLayout(this);
                // checkLayout is never added to the form; it only serves as the carrier of the
                // background drawable handed to the box below.
                checkLayout.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                LinearLayout.LayoutParams checkParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150);
                checkParam.setMargins(0,30,0,0);
                checkBox.setText(fieldName);
                checkBox.setId(fieldId);

                if(isMandatory == 1){
                    mandatoryField.put(fieldId, fieldName);
                    checkLayout.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                // The box itself goes into the form, so the submit walk finds it by its field id.
                checkBox.setLayoutParams(checkParam);
                checkBox.setBackground(checkLayout.getBackground());
                formLayout.addView(checkBox);

                break;

            case 8:
                // Assigning the shared dateTv field means that, until a date is picked, it points
                // at the last date field built.
                dateTv = new TextView(this);
                LinearLayout.LayoutParams dateParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150);
                dateParam.setMargins(0,30,0,0);
                dateTv.setLayoutParams(dateParam);
                dateTv.setHint(fieldName);
                dateTv.setId(fieldId);
                dateTv.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                dateTv.setPadding(40,40,10,10);
                dateTv.setTextSize(17);


                // Today's date is the starting value, in the dd-MM-yyyy pattern setDate also uses,
                // so an untouched date field is sent as today.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                String strDate = formatter.format(Calendar.getInstance().getTime());
                dateTv.setText(strDate);


                formLayout.addView(dateTv);

                //Set Date in Investigation card
                if(categoryName.equalsIgnoreCase("Investigations")){
                    Log.d("Investigation","***********");
                    // Every Investigations date is listed in arrival order. The "To be conducted
                    // before" date starts hidden, and showHiddenInvestField swaps indexes 0 and 1,
                    // so two dates are expected.
                    investDateList.add(dateTv);
                    if(fieldName.equalsIgnoreCase("To be conducted before")){
                        Log.d("Investigation","###############");
                        dateTv.setVisibility(View.GONE);
                    }

                }else if (categoryName.equalsIgnoreCase("Immunizations")){

                    // Every Immunizations date is listed; "Scheduled On" starts hidden and is
                    // shown with a placeholder when the second option is picked.
                    immuDateList.add(dateTv);
                    if(fieldName.equalsIgnoreCase("Scheduled On")){
                        dateTv.setVisibility(View.GONE);
                    }

                }else if (categoryName.equalsIgnoreCase("Problems")){
                    // Only the Problems "End Date" is tracked, and it starts visible;
                    // showHiddenProblemField hides it for the first two options.
                    if(fieldName.equalsIgnoreCase("End Date")){
                        probEditText.add(dateTv);
                    }

                }else if (categoryName.equalsIgnoreCase("Procedures")){

                    // Only the Procedures "To be conducted before" date is tracked; it starts
                    // visible.
                    if(fieldName.equalsIgnoreCase("To be conducted before")){
                        proceedTextView.add(dateTv);
                    }

                }

                // Each date field passes itself to datePicker so the picked date lands in the
                // field that was tapped.
                dateTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        datePicker((TextView) v);
                    }
                });

                break;

            case 12:
                TextView timeTv = new TextView(this);
                LinearLayout.LayoutParams timeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150);
                timeParam.setMargins(0,30,0,0);
                timeTv.setLayoutParams(timeParam);
                timeTv.setHint(fieldName);
                timeTv.setId(fieldId);
                timeTv.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                timeTv.setPadding(40,40,10,10);
                timeTv.setTextSize(17);

                // The starting time is the current time in 24-hour HH:mm form, for example
                // "09:05".
                SimpleDateFormat simpleDate =  new SimpleDateFormat("HH:mm");
                String strTime = simpleDate.format(Calendar.getInstance().getTime());
                timeTv.setText(strTime);

                formLayout.addView(timeTv);

                timeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timePicker((TextView)v);
                    }
                });

                break;
        }

    }

    /**
     * Builds one task field like createformElement, but without the spinner override, default
     * values or category lists, and it records the views that Onetime/Repeat toggles. It also runs
     * for the repeat sub-fields, which are appended at the end of the form. The mandatory flag
     * differs by type: 1 for text, image and checkbox; 2 for multi-line, number and the end
     * date/time; either value for spinners.
     */
    private void createTaskForm(int fieldId, String fieldName, int type, int isMandatory, String fieldValues){

        switch (type){

            case 1:
                EditText singleLineEdittext = new EditText(this);
                LinearLayout.LayoutParams editLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150);
                //Set Top margin for Edittext
                editLayout.setMargins(0,30,0,0);
                singleLineEdittext.setLayoutParams(editLayout);
                singleLineEdittext.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                singleLineEdittext.setPadding(40,10,10,10);
                singleLineEdittext.setHint(fieldName);
                singleLineEdittext.setId(fieldId);

                //Change layout if field is mandatory
                if (isMandatory == 1){
                    singleLineEdittext.setHint(fieldName+" (mandatory)");
                    mandatoryField.put(fieldId, fieldName);
                    singleLineEdittext.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                formLayout.addView(singleLineEdittext);

                break;

            // Here a field counts as mandatory only when is_mandatory is 2; a value of 1 leaves it
            // optional.
            case 2:

                EditText multyLineEdittext = new EditText(this);
                LinearLayout.LayoutParams editLayout1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                //Set Top margin for Edittext
                editLayout1.setMargins(0,30,0,0);
                multyLineEdittext.setLayoutParams(editLayout1);
                multyLineEdittext.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                multyLineEdittext.setPadding(40,10,10,10);
                multyLineEdittext.setHint(fieldName);
                multyLineEdittext.setId(fieldId);

                //Change layout if field is mandatory
                if(isMandatory == 2){
                    multyLineEdittext.setHint(fieldName+" (mandatory)");
                    mandatoryField.put(fieldId, fieldName);
                    multyLineEdittext.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                multyLineEdittext.setSingleLine(false);

                //Allow to write multy line data
                multyLineEdittext.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                multyLineEdittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                //Set min and max number of line
                multyLineEdittext.setLines(5);
                multyLineEdittext.setMaxLines(10);

                multyLineEdittext.setVerticalScrollBarEnabled(true);
                multyLineEdittext.setMovementMethod(ScrollingMovementMethod.getInstance());
                multyLineEdittext.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

                //Add Dynamic UI to the Layout
                formLayout.addView(multyLineEdittext);
                break;

            case 3:

                EditText numberEditText = new EditText(this);
                LinearLayout.LayoutParams numberLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150);
                //Set Top margin for Edittext
                numberLayout.setMargins(0,30,0,0);
                numberEditText.setLayoutParams(numberLayout);
                numberEditText.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                numberEditText.setPadding(40,10,10,10);
                numberEditText.setHint(fieldName);
                numberEditText.setId(fieldId);
                numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);


                //Change layout if field is mandatory
                if(isMandatory == 2){
                    numberEditText.setHint(fieldName+" (mandatory)");
                    mandatoryField.put(fieldId, fieldName);
                    numberEditText.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                // Every task number field is tracked. Choosing "Onetime" hides it.
                taskHiddenEt.add(numberEditText);

                formLayout.addView(numberEditText);
                break;

            case 4:

                // The label gets no id, so the submit walk passes over it like the record form's
                // labels.
                TextView spinnerTextview = new TextView(this);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0,30,0,0);

                spinnerTextview.setLayoutParams(layoutParam);
                spinnerTextview.setText(fieldName);
                spinnerTextview.setTypeface(null, Typeface.BOLD);
                formLayout.addView(spinnerTextview);

                String[] spinnerValues= fieldValues.split(",");

                ArrayList spinnerList = new ArrayList();
                for(int k=0; k<spinnerValues.length; k++){
                    spinnerList.add(spinnerValues[k]);
                }

                // As in the record form, the placeholder sits at index 0 and counts as unset on
                // submit.
                spinnerList.add(0, "Select Option");

                Spinner spinner = new Spinner(this);


                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerList);

                spinner.setAdapter(spinnerAdapter);
                spinner.setId(fieldId);
                spinner.setBackground(getResources().getDrawable(R.drawable.rectangle_view));

                // Spinners accept either flag value as mandatory, unlike the other task text
                // fields.
                if(isMandatory == 2 || isMandatory == 1){
                    mandatoryField.put(fieldId, fieldName);
                    spinner.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                LinearLayout.LayoutParams spinnerParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150);
                spinnerParam.setMargins(0,30,0,0);

                // Decides by the chosen option's text, not its position. Any text other than
                // "Repeat" or "Onetime", including the placeholder, leaves the repeat fields as
                // they are.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        Log.d("Selected ", (String) spinnerList.get(position));

                        if(((String) spinnerList.get(position)).equalsIgnoreCase("Repeat")){
                            showTaskHiddenField(View.VISIBLE);

                        }else if (((String) spinnerList.get(position)).equalsIgnoreCase("Onetime")){
                            showTaskHiddenField(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                Log.d("Value @@@@@@@@@@2", spinnerValues[0]);
                // A spinner whose first option is "Minutes" is hidden and shown together with its
                // label by the repeat toggle. An empty option string gives "" here and is not
                // tracked.
                if(spinnerValues[0].equalsIgnoreCase("Minutes")){
                    taskHidderSpinner.add(spinner);
                    taskHiddenTv.add(spinnerTextview);

                }

                formLayout.addView(spinner);

                break;

            case 5:
                //Create Linear Layout with two Image Button
                LinearLayout imageLayout = new LinearLayout(this);
                LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150);

                imageLayout.setLayoutParams(linearParam);
                imageLayout.setWeightSum(1);
                imageLayout.setOrientation(LinearLayout.HORIZONTAL);

                //Add Attachment icon
                ImageView attachMent = new ImageView(this);
                LinearLayout.LayoutParams attParam = new LinearLayout.LayoutParams(0, 150);
                attParam.setMargins(0,30,0,0);
                attParam.weight = 0.4f;
                attachMent.setLayoutParams(attParam);
                attachMent.setImageResource(R.drawable.ic_attachment);

                imageLayout.addView(attachMent);

                attachMent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Open_gellery
                        openFileDialog();
                    }
                });

                //Add OR;
                TextView tv = new TextView(this);
                tv.setText("OR");
                tv.setTypeface(null, Typeface.BOLD );
                imageLayout.addView(tv);

                //Add Camera Button
                ImageView camera = new ImageView(this);
                LinearLayout.LayoutParams cameraParam = new LinearLayout.LayoutParams(0, 150);
                cameraParam.setMargins(0,30,0,0);
                cameraParam.weight = 0.4f;
                camera.setLayoutParams(cameraParam);
                camera.setImageResource(R.drawable.ic_camera);

                imageLayout.addView(camera);

                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As in the other form, the camera opens only with its permission.
                        if (ActivityCompat.checkSelfPermission(RecordCreateActivity.this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                            //Open Camera System Activity
                            openCamera();
                        } else {
                            ActivityCompat.requestPermissions(RecordCreateActivity.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                        }

                    }
                });

                // In the task form too, only the flag value 1 makes the image row mandatory.
                if (isMandatory == 1){
                    mandatoryField.put(fieldId, fieldName);
                }

                imageLayout.setGravity(Gravity.CENTER);
                imageLayout.setId(fieldId);
                // Task image uploads use this field's id in their path.
                formImageID = fieldId;

                formLayout.addView(imageLayout);

                //Set Image View
                LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 700);
                formImage.setLayoutParams(imageParam);
                formImage.setLayoutParams(imageParam);
                formImage.setVisibility(View.GONE);
                formLayout.addView(formImage);
                break;

            case 7:
                CheckBox checkBox = new CheckBox(this);
                LinearLayout checkLayout = new LinearLayout(this);
                checkLayout.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                LinearLayout.LayoutParams checkParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150);
                checkParam.setMargins(0,30,0,0);
                checkBox.setText(fieldName);
                checkBox.setId(fieldId);

                if(isMandatory == 1){
                    mandatoryField.put(fieldId, fieldName);
                    checkLayout.setBackground(getResources().getDrawable(R.drawable.mandatory_rectangle_view));
                }

                // The box itself goes into the form, so the submit walk finds it by its field id.
                checkBox.setLayoutParams(checkParam);
                checkBox.setBackground(checkLayout.getBackground());
                formLayout.addView(checkBox);

                break;

            case 8:

                // Unlike createformElement, this date view is local, so the shared dateTv field
                // changes only when the user taps a date.
                TextView dateTv = new TextView(this);
                LinearLayout.LayoutParams dateParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150);
                dateParam.setMargins(0,30,0,0);
                dateTv.setLayoutParams(dateParam);
                dateTv.setHint(fieldName);
                dateTv.setId(fieldId);
                dateTv.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                dateTv.setPadding(40,40,10,10);
                dateTv.setTextSize(17);

                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                String strDate = formatter.format(Calendar.getInstance().getTime());
                dateTv.setText(strDate);

                // "End Date" starts hidden, showing its own field name as placeholder text.
                // getTaskFormData treats that name as unset, and a picked date replaces it.
                if(fieldName.equalsIgnoreCase("End Date")){
                    dateTv.setText(fieldName);
                    if(isMandatory == 2){
                        mandatoryField.put(fieldId, fieldName);
                    }
                    dateTv.setVisibility(View.GONE);
                    taskHiddenTv.add(dateTv);
                }

                formLayout.addView(dateTv);

                dateTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        datePicker((TextView) v);
                    }
                });

                break;

            case 12:

                TextView timeTv = new TextView(this);
                LinearLayout.LayoutParams timeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,150);
                timeParam.setMargins(0,30,0,0);
                timeTv.setLayoutParams(timeParam);
                timeTv.setHint(fieldName);
                timeTv.setId(fieldId);
                timeTv.setBackground(getResources().getDrawable(R.drawable.rectangle_view));
                timeTv.setPadding(40,40,10,10);
                timeTv.setTextSize(17);

                SimpleDateFormat simpleDate =  new SimpleDateFormat("HH:mm");
                String strTime = simpleDate.format(Calendar.getInstance().getTime());
                timeTv.setText(strTime);

                // "End Time" works the same way: hidden, field name as placeholder, tracked for
                // the repeat toggle and mandatory only with flag 2.
                if(fieldName.equalsIgnoreCase("End Time")){
                    timeTv.setText(fieldName);

                    if(isMandatory == 2){
                        mandatoryField.put(fieldId, fieldName);
                    }
                    timeTv.setVisibility(View.GONE);
                    taskHiddenTv.add(timeTv);
                }

                formLayout.addView(timeTv);

                timeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timePicker((TextView) v);
                    }
                });

                break;

        }
    }

    //Method to Submet Form Data
    private void getFormData(){

        // Builds {record_data: {...}, dietdata: [], metadata: {"<fieldId>": value, ...}}. metadata
        // is filled by walking the form and attached after the walk.
        JSONObject finalData = new JSONObject();

        JSONObject recordData = new JSONObject();
        JSONObject metaData = new JSONObject();
        JSONArray dietData = new JSONArray();

        try{

            //Put data inside record_data
            recordData.put("user_id", AppConfigClass.patientId);
            // Creator and patient are both the logged-in patient id, and the doctor id is the
            // fixed string "0".
            recordData.put("doctor_id","0");
            recordData.put("patient_id", AppConfigClass.patientId);
            recordData.put("catid", categoryId);

            finalData.put("record_data", recordData);
            finalData.put("dietdata", dietData);

            // Children are visited in the order they were added, so values follow the server's
            // field order and the first empty mandatory field found is the topmost.
            int count = formLayout.getChildCount();
            boolean ready = true;

            for(int i=0; i<count; i++){

                View view = formLayout.getChildAt(i);
                // A hidden field, such as the date a category choice put away, is not sent.
                if(view.getVisibility() != View.VISIBLE){
                    continue;
                }

                // EditText and CheckBox are both TextView subclasses, so they must be tested
                // before the TextView branch; otherwise they would be handled as date or time
                // views.
                if(view instanceof EditText){

                    int id = view.getId();
                    String editTextString = ((EditText) view).getText().toString();

                    // An empty optional field adds no key at all. An empty mandatory one shows,
                    // for example, "Weight is Mandatory" for a field named Weight.
                    if(id == -1 || editTextString.equals("")){
                        if(mandatoryField.containsKey(id)){
                            Toast.makeText(this, mandatoryField.get(id) +" is Mandatory",Toast.LENGTH_SHORT ).show();
                            ready = false;
                            // The walk stops at the first failing field, and with ready false
                            // nothing is sent; the user fixes that field and taps submit again.
                            break;
                        }
                    }else {

                        metaData.put(id+"", editTextString);
                    }

                }
                else if(view instanceof  Spinner){
                    int spinnerID = view.getId();
                    // Each spinner holds at least the placeholder, so a selected item is always
                    // there to read.
                    String spinnerString = ((Spinner) view).getSelectedItem().toString();
                    if(spinnerID == -1 || spinnerString.equals("") || spinnerString.equals("Select Option")){

                        if(mandatoryField.containsKey(spinnerID)){
                            ready = false;
                            Toast.makeText(this, "Select One Option",Toast.LENGTH_SHORT ).show();
                            break;
                        }
                    }else {

                        metaData.put(spinnerID+"", spinnerString);
                    }

                }else if (view instanceof CheckBox){

                    if(!putCheckBox((CheckBox) view, metaData)){
                        ready = false;
                        break;
                    }
                }else if (view instanceof TextView){

                    // Date and time views end up here. A placeholder set by a category choice
                    // means no date was picked.
                    int viewId = view.getId();
                    String tvValue = ((TextView) view).getText().toString();

                    // "To Be Conducted" and "Schedule On" are the placeholders the Investigations
                    // and Immunizations toggles write into a revealed date. They count as no date
                    // picked, just like an empty text or a view without an id.
                    if(viewId == -1 || tvValue.equals("") || tvValue.equals("To Be Conducted") || tvValue.equals("Schedule On")){
                        if(mandatoryField.containsKey(viewId)){
                            ready = false;
                            Toast.makeText(this, "Set " + mandatoryField.get(viewId),Toast.LENGTH_SHORT ).show();
                            break;
                        }
                    }else {

                        metaData.put(viewId+"", tvValue);
                    }


                }else if (view instanceof LinearLayout){

                    // Among direct children, only image rows are LinearLayouts, so this branch
                    // always reaches putImage with an image field.
                    if(!putImage(view, metaData)){
                        ready = false;
                        break;
                    }
                }
            }

            finalData.put("metadata", metaData);

            // Only a walk that met no empty mandatory field sends anything; otherwise a toast has
            // already told the user what is missing.
            if(ready){

                Log.d("Record JSON", finalData.toString());
                addRecord(finalData);
            }

        }catch (Exception e){
            // Any exception while the JSON is built aborts the submit without sending anything and
            // without telling the user.
            e.printStackTrace();
        }


    }

    //Method to Add new Record
    private void addRecord(JSONObject recordObj){

        // Posts the assembled record; on success it closes the screen and, when opened from a
        // chat, also links the new record to that chat.
        RequestQueue queue = AppRequest.newQueue(this);

        String url = appConfigClass.addNewRecord;

        // The record object becomes the JSON request body, with the same headers as the form
        // request.
        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.POST, url, recordObj,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("NEw Record Create Response", response.toString());

                        try{

                            Toast.makeText(RecordCreateActivity.this, "Record Added Successfully", Toast.LENGTH_SHORT).show();
                            // finish only schedules the close, so the chat link below still runs
                            // inside this callback.
                            finish();

                            // With no "ActivityName" extra the record is only created.
                            if(callingActivity != null){

                                if(callingActivity.equalsIgnoreCase("ChatViewActivity")){

                                    // The id of the new record is read from response.id; if it is
                                    // missing, the exception is caught and the chat link is never
                                    // sent.
                                    JSONObject responseObj = response.getJSONObject("response");

                                    // The added_on timestamp is the device's local time at the
                                    // moment the response arrives, formatted as yyyy-MM-dd
                                    // HH:mm:ss.
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = new Date();

                                    JSONObject recordObj = new JSONObject();
                                    recordObj.put("record_id", responseObj.getInt("id"));
                                    recordObj.put("chat_id", AppConfigClass.chatId);
                                    recordObj.put("added_on", dateFormat.format(date));
                                    recordObj.put("added", AppConfigClass.patientId);
                                    // A record linked this way starts as not shared, with empty
                                    // shared and added_with values.
                                    recordObj.put("shared", "no");
                                    recordObj.put("shared_on", "");
                                    recordObj.put("shared_by", "");
                                    recordObj.put("shared_with", "");
                                    recordObj.put("added_with", "");

                                    chatRecordUpdate(recordObj);
                                }
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }


                    }
                }, new com.android.volley.Response.ErrorListener() {
            // A failed post only logs; the screen stays open with its values, so submitting again
            // sends a fresh request.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("NEw Record Create Error.Response", error.toString());
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("Content-Type", "application/json");
                hashMap.put("App-Origin", appConfigClass.appOrigin);
                hashMap.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return hashMap;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * The date dialog's callback does not say which view opened it, so the target is stored in
     * dateTv first and read back in setDate.
     */
    public void datePicker(TextView tv){
        dateTv = tv;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "date");
    }

    /**
     * Uses the same dd-MM-yyyy pattern as a new field's starting value, which also overwrites any
     * placeholder text on the target.
     */
    private void setDate(final Calendar calendar) {

        SimpleDateFormat dateFormat = new SimpleDateFormat( "dd-MM-yyyy" );
        String dateString = dateFormat.format( calendar.getTime() );
        dateTv.setText( dateString );
    }

    /**
     * i is the year, i1 the month counted from 0, i2 the day. GregorianCalendar also counts months
     * from 0, so no shift is needed: i1 = 2 and i2 = 5 give "05-03-" followed by the year.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
        setDate( new GregorianCalendar( i, i1, i2 ) );
    }

    /**
     * Opens a 24-hour time dialog set to the current time and writes the chosen time into the
     * given view.
     */
    private void timePicker(TextView timeTv){

        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                // The parts are joined without zero padding, so 9:05 is written as "9:5", unlike
                // the "09:05" a new field starts with.
                timeTv.setText(selectedHour+":"+selectedMinute);

            }
        }, hour, minute, true);//24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    /* Method to open native camera activity to click picture*/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate: without it a recreated activity would not know where
        // the camera wrote the photo.
        outState.putParcelable("fileUri", fileUri);
    }

    /**
     * Starts the camera app and tells it to write the photo to a fixed file; the result returns
     * with request code 1.
     */
    public void openCamera(){

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A single file name in the external storage root, so each photo replaces the previous
        // one.
        File newImageFile = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");

        if(Build.VERSION.SDK_INT < 24){
            fileUri = Uri.fromFile(newImageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }else {
            File newFile = new File(Uri.fromFile(newImageFile).getPath());
            // newFile names the same path as newImageFile; only the Uri form differs from the
            // older branch.
            fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", newFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // If no app can take pictures, nothing is started and the tap does nothing.
        if(intent.resolveActivity(getApplicationContext().getPackageManager())!=null){
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Lets the user pick any image through a chooser; the result returns with request code 2 and
     * its Uri in the intent data.
     */
    private void openFileDialog(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), 2);
    }

    /**
     * Request codes 1 (camera) and 2 (gallery) both load the picture into the preview and upload
     * it right away; a cancelled pick changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){

            case 1:
                if(resultCode == Activity.RESULT_OK){

                    // The camera returns no data; the photo sits at the Uri chosen in openCamera,
                    // or the one restored after recreation.
                    Uri selectedImage = fileUri;
                    getContentResolver().notifyChange(selectedImage, null);
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap;
                    try {
                        // Loads the full-size bitmap; if the file cannot be read, the catch shows
                        // "Failed To Load Image" and nothing is uploaded.
                        bitmap = android.provider.MediaStore.Images.Media
                                .getBitmap(cr, selectedImage);

                        // The preview must hold the bitmap before uploadImage runs, because the
                        // upload reads its bytes back out of the preview.
                        formImage.setVisibility(View.VISIBLE);
                        formImage.setImageBitmap(bitmap);
                        uploadImage();
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed To Load Image", Toast.LENGTH_SHORT)
                                .show();
                        Log.e("Camera", e.toString());
                    }

                }
                break;

            case 2:

                if(resultCode == Activity.RESULT_OK){

                    // For a gallery pick, the chosen image's Uri comes in the result intent.
                    Uri selectedFileUri = data.getData();

                    try{
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedFileUri);

                        formImage.setVisibility(View.VISIBLE);
                        formImage.setImageBitmap(bitmap);
                        uploadImage();

                    }catch (IOException e){
                        // A gallery image that fails to load is only logged; no toast is shown and
                        // no upload starts.
                        e.printStackTrace();
                    }

                }
                break;

            case REQUEST_PERMISSION_SETTING:
                ActivityCompat.checkSelfPermission(this, permissionsRequired[0]);
                break;
        }


    }

    /**
     * Sends the preview bitmap as a PNG under the image field's path, and stores the returned url
     * for the submit walk.
     */
    private void uploadImage(){


        String url = appConfigClass.uploadRecordImage;


        // The dialog blocks the screen until the upload callback dismisses it, so the user cannot
        // submit while an upload is running.
        loadingDialog.setMessage("Uploading Image");
        loadingDialog.setCancelable(false);
        loadingDialog.setInverseBackgroundForced(false);
        loadingDialog.show();

        AppImageUploader multipartRequest = new AppImageUploader(Request.Method.POST, url,
                new com.android.volley.Response.Listener<NetworkResponse>()
                {
                    @Override
                    public void onResponse(NetworkResponse response)
                    {
                        try{
                            // The body is decoded with the platform default charset and parsed as
                            // JSON.
                            String resultResponse = new String(response.data);
                            JSONObject obj = new JSONObject(resultResponse);
                            Log.d("Image Upload", obj.toString());

                            // A missing "response" or "url" throws; the catch then dismisses the
                            // dialog and shows "Image Upload Failed".
                            JSONObject imageResponse = obj.getJSONObject("response");
                            String url = imageResponse.getString("url");

                            // Only a non-empty url replaces uploadImageResponse; an earlier
                            // successful url is kept otherwise.
                            if(url != null && !url.equals("")){
                                uploadImageResponse = url;
                                Toast.makeText(getApplicationContext(), "Image Upload Successfully", Toast.LENGTH_SHORT).show();
                            }

                            // The dialog is dismissed on every path through this callback,
                            // including an empty url, which shows no toast.
                            loadingDialog.dismiss();
                        }catch (Exception e){
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Image Upload Failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Toast.makeText(getApplicationContext(), "Image Upload Failed", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                // The upload path is built from the image field id; for id 57 it is "records/57/".
                params.put("path", "records/"+formImageID+"/");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                // setImageBitmap wraps the bitmap in a BitmapDrawable, which makes this cast hold
                // for a preview filled by onActivityResult.
                Bitmap bmp = ((BitmapDrawable) formImage.getDrawable()).getBitmap();
                // Whatever the source format, the picture is re-encoded and sent as PNG under the
                // part name "file" with the name "Record.png".
                params.put("file", new DataPart("Record.png", getFileDataFromDrawable(bmp)));
                return params;
            }

            // No Content-Type is set here, unlike the JSON requests; only the origin and bearer
            // token are added.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("App-Origin", appConfigClass.appOrigin);
                hashMap.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return hashMap;
            }


        };

        // Each upload gets its own request queue, as the other requests do.
        RequestQueue mRequestQueue = AppRequest.newQueue(this);


        mRequestQueue.add(multipartRequest);
    }

    /**
     * Encodes the bitmap as PNG in memory. PNG is lossless, so the quality value 80 has no effect
     * on the output.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * VISIBLE builds the repeat sub-fields from taskRepeatObj at the end of the form, once, and
     * shows every tracked task view. Any other state hides them; the forms send no hidden field.
     */
    private void showTaskHiddenField(int visibilityState){

        // The sub-fields are built before the visibility loops, so the loops also reach views that
        // createTaskForm has just added to the tracked lists.
        if(visibilityState == View.VISIBLE){

            try{
                // Each entry of field_type describes one sub-field with its own id, type and
                // mandatory flag.
                JSONArray fieldArr = taskRepeatObj.getJSONArray("field_type");
                Log.d("Field",""+fieldArr.length());

                for(int m=0; m<fieldArr.length(); m++){

                    JSONObject fieldObj = fieldArr.getJSONObject(m);
                    int fieldId = fieldObj.getInt("id");
                    int type = fieldObj.getInt("type");
                    // All sub-fields share the block's single "field" name as their hint or label.
                    String name = taskRepeatObj.getString("field");
                    int isMandatory = fieldObj.getInt("is_mandatory");

                    String fieldValues = "";
                    if(type == 4){

                        // A spinner sub-field takes its options from the second element of
                        // field_values, not the first.
                        JSONArray spinnerValues = taskRepeatObj.getJSONArray("field_values");
                        fieldValues = spinnerValues.getString(1);
                    }

                    // Built on the first "Repeat" only; later ones show the same fields again.
                    if(formLayout.findViewById(fieldId) == null){
                        createTaskForm(fieldId, name, type, isMandatory, fieldValues);
                    }

                }

            }catch (Exception e){
                // With no repeat block, taskRepeatObj has no "field_type"; the exception lands
                // here and only the views already tracked are shown.
                e.printStackTrace();
            }

            // Shows the "Minutes" spinners and their labels, the End Date/End Time views and the
            // number fields.
            for(int i=0; i<taskHiddenTv.size(); i++){
                TextView tv = taskHiddenTv.get(i);
                tv.setVisibility(visibilityState);
            }

            for(int j=0; j<taskHidderSpinner.size(); j++){

                Spinner spinner = taskHidderSpinner.get(j);
                spinner.setVisibility(visibilityState);
            }

            for(int k=0; k<taskHiddenEt.size(); k++){
                EditText editText = taskHiddenEt.get(k);
                editText.setVisibility(visibilityState);
            }

        }else {

            // Any state other than VISIBLE is applied as given to the same three lists; sub-fields
            // already built stay in the form but are hidden and so not sent.
            for(int i=0; i<taskHiddenTv.size(); i++){
                TextView tv = taskHiddenTv.get(i);
                tv.setVisibility(visibilityState);
            }

            for(int j=0; j<taskHidderSpinner.size(); j++){

                Spinner spinner = taskHidderSpinner.get(j);
                spinner.setVisibility(visibilityState);
            }

            for(int k=0; k<taskHiddenEt.size(); k++){
                EditText editText = taskHiddenEt.get(k);
                editText.setVisibility(visibilityState);
            }

        }



    }

    /**
     * Sends a checkbox as "1" when ticked and "0" when not. A mandatory box left unticked shows a
     * toast and returns false.
     */
    private boolean putCheckBox(CheckBox checkBox, JSONObject metaData) throws Exception {
        if(!checkBox.isChecked() && mandatoryField.containsKey(checkBox.getId())){
            Toast.makeText(this,"Select One Checkbox Option",Toast.LENGTH_SHORT ).show();
            return false;
        }
        metaData.put(checkBox.getId() + "", checkBox.isChecked() ? "1" : "0");
        return true;
    }

    /**
     * Only the image row is a LinearLayout with a field id. Its value is the url from the last
     * successful upload. A mandatory row without one shows a toast and returns false.
     */
    private boolean putImage(View imageRow, JSONObject metaData) throws Exception {
        int viewId = imageRow.getId();
        // uploadImageResponse is shared by the whole screen, so every image row with an id is sent
        // the same url.
        if(viewId == -1 || uploadImageResponse == null){
            if(mandatoryField.containsKey(viewId)){
                Toast.makeText(this, "Please Attach A File",Toast.LENGTH_SHORT ).show();
                return false;
            }
        }else {
            metaData.put(viewId+"", uploadImageResponse);
        }
        return true;
    }

    /**
     * Task version of getFormData. It skips hidden views and treats the "End Date"/"End Time"
     * placeholders as unset.
     */
    private void getTaskFormData(){

        // Same payload shape and same walk as getFormData, with the two fixed metadata keys added
        // afterwards.
        JSONObject finalData = new JSONObject();

        JSONObject recordData = new JSONObject();
        JSONObject metaData = new JSONObject();
        JSONArray dietData = new JSONArray();

        try{

            //Put data inside record_data
            recordData.put("user_id", AppConfigClass.patientId);
            recordData.put("doctor_id","0");
            recordData.put("patient_id", AppConfigClass.patientId);
            recordData.put("catid", categoryId);

            finalData.put("record_data", recordData);
            finalData.put("dietdata", dietData);

            int count = formLayout.getChildCount();
            boolean ready = true;

            for(int i=0; i<count; i++){

                View view = formLayout.getChildAt(i);
                // Hidden fields, such as the repeat fields while "Onetime" is chosen, are not sent.
                if(view.getVisibility() != View.VISIBLE){
                    continue;
                }

                if(view instanceof EditText){

                    int id = view.getId();
                    String editTextString = ((EditText) view).getText().toString();

                    if(id == -1 || editTextString.equals("")){

                        if(mandatoryField.containsKey(id)){
                            Toast.makeText(this, mandatoryField.get(id) +" is Mandatory",Toast.LENGTH_SHORT ).show();
                            ready = false;
                            break;
                        }
                    }else {
                        metaData.put(id+"", editTextString);
                    }

                }
                else if(view instanceof  Spinner){

                    int spinnerID = view.getId();
                    String spinnerString = ((Spinner) view).getSelectedItem().toString();

                    if(spinnerID == -1 || spinnerString.equals("") || spinnerString.equals("Select Option")){

                        if(mandatoryField.containsKey(spinnerID)){
                            ready = false;
                            Toast.makeText(this, "Select One Option",Toast.LENGTH_SHORT ).show();
                            break;
                        }
                    }else {
                        metaData.put(spinnerID+"", spinnerString);
                    }

                }
                else if (view instanceof CheckBox){

                    if(!putCheckBox((CheckBox) view, metaData)){
                        ready = false;
                        break;
                    }
                }
                else if (view instanceof LinearLayout){

                    // A LinearLayout is never a TextView, so testing it before the TextView branch
                    // gives the same result as the record form's order.
                    if(!putImage(view, metaData)){
                        ready = false;
                        break;
                    }
                }
                else if (view instanceof TextView){

                    int viewId = view.getId();
                    String tvValue = ((TextView) view).getText().toString();

                    // A hidden end field is skipped earlier; a shown one that still reads "End
                    // Date" or "End Time" in any case counts as not picked.
                    if(viewId == -1 || tvValue.equals("") || tvValue.equalsIgnoreCase("End Time") || tvValue.equalsIgnoreCase("End Date")){

                        if(mandatoryField.containsKey(viewId)){

                            ready = false;
                            Toast.makeText(this, "Set " + mandatoryField.get(viewId),Toast.LENGTH_SHORT ).show();
                            break;

                        }
                    }else {

                        metaData.put(viewId+"", tvValue);
                    }


                }
            }

            //Fixed metadata values sent with every task
            metaData.put("192","Days");
            metaData.put("197", "Patient");

            // The two fixed keys are written after the walk, so they replace any value a form
            // field with id 192 or 197 put there.
            finalData.put("metadata", metaData);

            if(ready){

                Log.d("Record JSON", finalData.toString());
                addRecord(finalData);
            }

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Swaps between the two Investigations dates when the category spinner changes. Position 0,
     * the placeholder, and any position above 2 leave the views as they are.
     */
    private void showHiddenInvestField(int position){


        // Position 2, the second server option, shows the second date with a placeholder that
        // getFormData treats as unset, and hides the first date and the second text field.
        if(position == 2){
            TextView dateTv = investDateList.get(1);
            dateTv.setVisibility(View.VISIBLE);
            dateTv.setText("To Be Conducted");
            investDateList.get(0).setVisibility(View.GONE);

            investEditText.get(1).setVisibility(View.GONE);

        }else if (position == 1){
            // Position 1 restores the first date and the second text field. The second date is
            // hidden and keeps its text, so a placeholder written earlier stays until a date is
            // picked.
            investDateList.get(1).setVisibility(View.GONE);
            investDateList.get(0).setVisibility(View.VISIBLE);

            investEditText.get(1).setVisibility(View.VISIBLE);
        }


    }

    /**
     * Same swap for Immunizations: position 1 shows the first date and "Adverse Effects", position
     * 2 shows the second date with the "Schedule On" placeholder instead; other positions change
     * nothing.
     */
    private void showHiddenImmuField(int position){

        if(position == 1){
            immuDateList.get(0).setVisibility(View.VISIBLE);
            immuDateList.get(1).setVisibility(View.GONE);

            immuEditText.get(0).setVisibility(View.VISIBLE);

        }else if (position == 2){
            immuDateList.get(0).setVisibility(View.GONE);
            TextView tv = immuDateList.get(1);
            tv.setVisibility(View.VISIBLE);
            tv.setText("Schedule On");

            immuEditText.get(0).setVisibility(View.GONE);
        }
    }

    /**
     * Date dialog that starts on today's date; it must be static so the system can recreate it.
     */
    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get( Calendar.YEAR );
            int month = c.get( Calendar.MONTH );
            int day = c.get( Calendar.DAY_OF_MONTH );

            // The host activity is both the dialog's context and its listener, so the picked date
            // goes to onDateSet and from there into dateTv.
            return new DatePickerDialog( getActivity(),
                    (DatePickerDialog.OnDateSetListener) getActivity(),
                    year, month, day );
        }
    }

    /**
     * Links a new record to the current chat; on a "yes" response it calls finish again, which has
     * no further effect on a screen already closing.
     */
    public void chatRecordUpdate(JSONObject postData){

        // The queue is built on the application context, since this runs after finish has already
        // been called on the activity.
        RequestQueue queue = AppRequest.newQueue(getApplication());

        String getUrl = appConfigClass.saveChatRecords;

        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(Request.Method.POST, getUrl, postData,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Chat Record Response", response.toString());

                        try{

                            // The response field is compared as a string ignoring case; anything
                            // other than "yes" is only logged.
                            if(response.getString("response").equalsIgnoreCase("yes")){

                                Log.d("Response Success", "############");
                                finish();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Chat Record Error.Response", error.toString());
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("Content-Type", "application/json");
                hashMap.put("App-Origin", appConfigClass.appOrigin);
                hashMap.put("Authorization","Bearer "+AppConfigClass.loginToken);
                return hashMap;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * Returns the position of the option equal to the given text, or 0 (the placeholder) when none
     * matches.
     */
    private int getIndex(Spinner spinner, String myString)
    {
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            // The match is exact and case-sensitive, and a later duplicate wins. For [Select
            // Option, Mild, Severe], "Severe" gives 2 and "severe" gives 0.
            if (spinner.getItemAtPosition(i).equals(myString)){
                index = i;
            }
        }
        return index;
    }

    /**
     * Positions 1 and 2 hide the Problems "End Date" and position 3 shows it; a hidden end date is
     * not sent. It relies on the form having an "End Date" field.
     */
    private void showHiddenProblemField(int position){

        if (position == 1 || position == 2){
            probEditText.get(0).setVisibility(View.GONE);

        }else if (position == 3){
            probEditText.get(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position 1 hides the Procedures "To be conducted before" date and position 2 shows it; other
     * positions change nothing.
     */
    private void showHiddenProcedureField(int position){

        if(position == 1){
            TextView tv = proceedTextView.get(0);
            Log.d("Procedure Gone", "******");
            tv.setVisibility(View.GONE);

        }else if (position == 2){
            TextView tv = proceedTextView.get(0);
            Log.d("Procedure Visible", "******");
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Completes the camera tap that lacked permission: with permission granted the camera opens at
     * once, otherwise a toast asks for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            //check if all permissions are granted
            boolean allgranted = false;
            // An empty result, as when the request is interrupted, leaves allgranted false and
            // leads to the toast.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }
            // Any denied entry stops the loop with allgranted false; only a full grant opens the
            // camera.
            if (allgranted) {
                openCamera();

            } else {

                Toast.makeText(this, "You Need To Give Camera Permission", Toast.LENGTH_SHORT).show();

            }
        }
    }
}
