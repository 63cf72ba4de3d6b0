/*
 * Shows the bookable time slots for one service on a chosen day, lets the user pick one, and
 * passes the booking to a confirmation, instant video or login screen. onCreate reads the service
 * details from intent extras. It then either fetches slots at once or, for the chat and instant
 * video services, opens the rules panel instead. dateStr holds the query start as "yyyy-MM-dd
 * HH:mm:ss". The date picker and the earliest and next buttons each rewrite it, clear slotTimeArr
 * and the adapter's selection, and call getSlots, whose response fills the grid and resets the day
 * label. getApptRules fills the rules text, and an action bar title of "Information" marks the
 * rules panel as open.
 */
package com.valvavio.patientfacingapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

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
 * Also acts as the date-set listener, because DatePickerFragment casts its hosting activity to
 * OnDateSetListener, so the picked date comes back through onDateSet.
 */
public class BookSlotActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    private GridView bookSlotGrid;
    private TextView currentDate, gotoEarliestDate, gotoNextDate, bookPrice, bookPriceExtra, ruleText, emptyText;
    private ImageView bookInfoIcon;
    private Button proceedBtn;
    private RelativeLayout ruleLayout, hiwLayout, cancelLayout, rescheduleLayout, bottomInfo;
    private View hiwBottomView, cancelBottomView, rescheduleBottomView;
    private LinearLayout ruleViewLayout;
    private BookSlotGridAdapter bookSlotGridAdapter;
    /**
     * Display times in "HH:mm" form, handed to BookSlotGridAdapter. getSlots appends to this list
     * and then calls notifyDataSetChanged, so every date change clears it first to keep days from
     * mixing.
     */
    private ArrayList<String> slotTimeArr;
    /**
     * dateStr is the start of the slot query as "yyyy-MM-dd HH:mm:ss". The Next handler parses it
     * with that pattern, and getSlots keeps its characters from index 10 onward, so the date must
     * stay ten characters long.
     */
    private String slotSaasID = "", dateStr = "", slotServicePrice = "", slotPriceExtra = "", slotServiceName = "", slotServiceId="", slotProdID="";
    private AppConfigClass appConfigClass;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;


    /**
     * Builds the screen from the intent extras, chooses between an immediate slot fetch and the
     * rules panel, and wires every click handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_slot);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These extras describe the service being booked and are forwarded unchanged to the next
        // screen when the user proceeds.
        slotSaasID = getIntent().getStringExtra("slot_saas_id");
        slotServicePrice = getIntent().getStringExtra("slot_service_price");
        slotPriceExtra = getIntent().getStringExtra("slot_price_extra");
        slotServiceName = getIntent().getStringExtra("slot_service_name");
        slotServiceId = getIntent().getStringExtra("slot_service_id");
        slotProdID = getIntent().getStringExtra("slot_prod_id");

        getSupportActionBar().setTitle(slotServiceName);

        gotoEarliestDate = findViewById(R.id.bookGotoEarliestTv);
        gotoNextDate = findViewById(R.id.bookGotoNextTv);
        currentDate = findViewById(R.id.bookCurrentDateTv);
        bookInfoIcon = findViewById(R.id.bookInfoIcon);
        proceedBtn = findViewById(R.id.bookProceedBtn);
        ruleLayout = findViewById(R.id.ruleLayout);
        hiwLayout = findViewById(R.id.ruleHIWLayout);
        cancelLayout = findViewById(R.id.ruleCancelLayout);
        rescheduleLayout = findViewById(R.id.ruleResLayout);
        hiwBottomView = findViewById(R.id.ruleHWBottomLine);
        cancelBottomView = findViewById(R.id.ruleCancelBottomLine);
        rescheduleBottomView = findViewById(R.id.ruleResBottomLine);
        ruleViewLayout = findViewById(R.id.bookRuleLayoutView);
        bookPrice = findViewById(R.id.bookPriceTv);
        bookPriceExtra = findViewById(R.id.bookPriceExtraTv);
        progressBar = findViewById(R.id.bookLoading);
        bottomInfo = findViewById(R.id.bookBottomInfo);
        ruleText = findViewById(R.id.rulesText);
        emptyText = findViewById(R.id.bookEmptyText);

        appConfigClass = new AppConfigClass();
        sharedPreferences = getSharedPreferences(appConfigClass.appSharedPref, MODE_PRIVATE);

        slotTimeArr = new ArrayList<>();

        // Tints the info icon with the primary colour; SRC_IN keeps the icon's shape and replaces
        // its colour.
        bookInfoIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        Calendar c = Calendar.getInstance();
        // Seeds the query with the current moment, so the first slot request starts from now
        // rather than from midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateStr = sdf.format(new Date());
        Log.d("Current Data", dateStr);
        // The label uses the device locale's medium date style, while dateStr keeps the fixed
        // machine format used in the request.
        DateFormat simpleFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        currentDate.setText(simpleFormat.format(c.getTime()));

        Log.d("Service Price ########", slotServicePrice);
        bookPrice.setText(slotServicePrice);
        // Any service whose name contains "Consult" shows no extra price line and centres the
        // price. Other services show "Pay At Clinic" next to it.
        if (slotServiceName.contains("Consult")){
            bookPriceExtra.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bookPrice.getLayoutParams();
            // In RelativeLayout, the value -1 is RelativeLayout.TRUE, so both rules are switched
            // on.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
            bookPrice.setLayoutParams(params);
        } else {
            bookPriceExtra.setText("Pay At Clinic");
        }


        // These two services are booked without choosing a slot. The rules panel opens straight
        // away with a close icon, and no slot request is made, which is why the spinner and empty
        // text are hidden by hand.
        if (slotServiceName.equalsIgnoreCase("Chat Consult") || slotServiceName.equalsIgnoreCase("Instant Video Consult")){
            ruleViewLayout.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle(slotServiceName);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
            bottomInfo.setEnabled(false);
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            // Chat asks for rules with mode "2" and instant video with mode "4"; rule type "1" is
            // the How It Works tab.
            if (slotServiceName.contains("Chat")) {
                ruleText.setText("");
                getApptRules("2", "1");
            } else{
                ruleText.setText("");
                getApptRules("4", "1");
            }
        } else {
            // Every other service loads the slots starting from the current time set above.
            getSlots();
        }

        currentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker(v);
            }
        });


        bookSlotGrid = findViewById(R.id.bookslotGridView);
        // The grid reads slotTimeArr through this adapter. The Proceed handler reads the tapped
        // slot back from its selectedSlot field, and date changes reset that field.
        bookSlotGridAdapter = new BookSlotGridAdapter(this, slotTimeArr);
        bookSlotGrid.setAdapter(bookSlotGridAdapter);


        // Jumps back to the current moment and refetches. The list and the selection are cleared
        // first, so a slot from another day cannot be carried into the booking.
        gotoEarliestDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateStr = simpleFormat.format(c.getTime());

                DateFormat simpleFormat2 = DateFormat.getDateInstance(DateFormat.MEDIUM);
                currentDate.setText(simpleFormat2.format(c.getTime()));
                slotTimeArr.clear();
                bookSlotGridAdapter.selectedSlot = "";

                getSlots();
            }
        });


        // Moves the query one calendar day past the day now in dateStr. Because getSlots rewrites
        // dateStr to the date it actually returned, repeated taps step forward from the day on
        // screen.
        gotoNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SimpleDateFormat finalFormat = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar c = Calendar.getInstance();
                    // If dateStr fails to parse, the exception is caught below and nothing changes
                    // on screen.
                    c.setTime(finalFormat.parse(dateStr));
                    c.add(Calendar.DATE, 1);
                    // The next day's query starts at midnight: 14:25:40 today becomes 00:00:00
                    // tomorrow.
                    c.set(Calendar.HOUR_OF_DAY, 00);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    dateStr = finalFormat.format(c.getTime());
                    Log.d("Next Date", dateStr);

                    DateFormat simpleFormat2 = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    currentDate.setText(simpleFormat2.format(c.getTime()));
                    slotTimeArr.clear();
                    bookSlotGridAdapter.selectedSlot = "";

                    getSlots();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A selected slot takes priority. With a non-empty login token the booking goes to
                // ConfirmOrderActivity; otherwise the user is sent to LoginActivity, tagged with
                // this screen as the caller.
                if (!bookSlotGridAdapter.selectedSlot.isEmpty()){
                    if (AppConfigClass.loginToken!=null && !AppConfigClass.loginToken.equals("")){
                        Intent intent = new Intent(BookSlotActivity.this, ConfirmOrderActivity.class);
                        intent.putExtra("time_slot", bookSlotGridAdapter.selectedSlot);
                        intent.putExtra("date", currentDate.getText().toString());
                        intent.putExtra("price", slotServicePrice);
                        intent.putExtra("slot_service", slotServiceName);
                        intent.putExtra("slot_service_id", slotServiceId);
                        intent.putExtra("slot_prod_id", slotProdID);
                        intent.putExtra("slot_saas_id", slotSaasID);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(BookSlotActivity.this, LoginActivity.class);
                        intent.putExtra("CallingActivity", "BookSlotActivity");
                        startActivity(intent);
                    }
                } else {
                    // With no slot selected, only chat and instant video can still proceed,
                    // because neither needs a time slot.
                    if (slotServiceName.equalsIgnoreCase("Chat Consult")){

                        if (AppConfigClass.loginToken!=null && !AppConfigClass.loginToken.equals("")){
                            Intent confirmOrderIntent = new Intent(BookSlotActivity.this, ConfirmOrderActivity.class);
                            // Tries to turn a "dd-MMM-yyyy" label into "MMM dd, yyyy". If the
                            // label is in another form, such as the locale's medium date, parsing
                            // throws and the label text is passed on unchanged.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                            SimpleDateFormat simpleFormat = new SimpleDateFormat("MMM dd, yyyy");
                            try {
                                String dateString = simpleFormat.format(sdf.parse(currentDate.getText().toString()));
                                confirmOrderIntent.putExtra("date", dateString);
                                Log.d("Chat Date ######", dateString);
                            } catch (Exception e) {
                                e.printStackTrace();
                                confirmOrderIntent.putExtra("date", currentDate.getText().toString());
                            }

                            // Chat has no slot, so the time_slot extra carries slotPriceExtra
                            // instead.
                            confirmOrderIntent.putExtra("time_slot", slotPriceExtra);
                            confirmOrderIntent.putExtra("price", slotServicePrice);
                            confirmOrderIntent.putExtra("slot_service", slotServiceName);
                            confirmOrderIntent.putExtra("slot_service_id", slotServiceId);
                            confirmOrderIntent.putExtra("slot_prod_id", slotProdID);
                            startActivity(confirmOrderIntent);
                        } else {
                            Intent intent = new Intent(BookSlotActivity.this, LoginActivity.class);
                            intent.putExtra("CallingActivity", "BookSlotActivity");
                            startActivity(intent);
                        }
                    } else if (slotServiceName.equalsIgnoreCase("Instant Video Consult")){
                        // Instant video consults go to their own screen
                        if (AppConfigClass.loginToken!=null && !AppConfigClass.loginToken.equals("")){
                            Intent intent = new Intent(BookSlotActivity.this, InstantVideoActivity.class);
                            intent.putExtra("date", currentDate.getText().toString());
                            // Instant video likewise passes slotSaasID in the time_slot extra and
                            // has no slot time to send.
                            intent.putExtra("time_slot", slotSaasID);
                            intent.putExtra("price", slotServicePrice);
                            intent.putExtra("slot_service", slotServiceName);
                            intent.putExtra("slot_service_id", slotServiceId);
                            intent.putExtra("slot_prod_id", slotProdID);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(BookSlotActivity.this, LoginActivity.class);
                            intent.putExtra("CallingActivity", "BookSlotActivity");
                            startActivity(intent);
                        }
                    } else {
                        // Any other service needs a grid selection before it can continue.
                        Toast.makeText(BookSlotActivity.this, "Please Select A Slot", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Opens the rules panel on the How It Works tab and retitles the bar "Information", which
        // onOptionsItemSelected later checks to close the panel. The mode is picked by service
        // name: "Clinic" gives "3", "Video" gives "4" if the name also contains "Instant" and "1"
        // otherwise, and "Chat" gives "2". A name matching none of these fetches nothing.
        ruleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ruleViewLayout.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle("Information");
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
                rescheduleBottomView.setVisibility(View.INVISIBLE);
                cancelBottomView.setVisibility(View.INVISIBLE);
                hiwBottomView.setVisibility(View.VISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains("Clinic")){
                    getApptRules("3", "1");
                } else if (slotServiceName.contains("Video")){
                    getApptRules(slotServiceName.contains("Instant") ? "4" : "1", "1");
                } else if (slotServiceName.contains("Chat")){
                    getApptRules("2", "1");
                }
            }
        });


        // The tab handlers move the underline to their tab, clear the old text so stale rules
        // don't show while loading, and fetch rule type 1, 2 or 3 with the same mode mapping.
        hiwLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiwBottomView.setVisibility(View.VISIBLE);
                cancelBottomView.setVisibility(View.INVISIBLE);
                rescheduleBottomView.setVisibility(View.INVISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains("Clinic")){
                    getApptRules("3", "1");
                } else if (slotServiceName.contains("Video")){
                    getApptRules(slotServiceName.contains("Instant") ? "4" : "1", "1");
                } else if (slotServiceName.contains("Chat")){
                    getApptRules("2", "1");
                }
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBottomView.setVisibility(View.VISIBLE);
                hiwBottomView.setVisibility(View.INVISIBLE);
                rescheduleBottomView.setVisibility(View.INVISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains("Clinic")){
                    getApptRules("3", "2");
                } else if (slotServiceName.contains("Video")){
                    getApptRules(slotServiceName.contains("Instant") ? "4" : "1", "2");
                } else if (slotServiceName.contains("Chat")){
                    getApptRules("2", "2");
                }
            }
        });

        rescheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rescheduleBottomView.setVisibility(View.VISIBLE);
                cancelBottomView.setVisibility(View.INVISIBLE);
                hiwBottomView.setVisibility(View.INVISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains("Clinic")){
                    getApptRules("3", "3");
                } else if (slotServiceName.contains("Video")){
                    getApptRules(slotServiceName.contains("Instant") ? "4" : "1", "3");
                } else if (slotServiceName.contains("Chat")){
                    getApptRules("2", "3");
                }
            }
        });


        // The bottom info bar opens the same panel as ruleLayout. In the chat and instant video
        // flows it is disabled in onCreate.
        bottomInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ruleViewLayout.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle("Information");
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
                rescheduleBottomView.setVisibility(View.INVISIBLE);
                cancelBottomView.setVisibility(View.INVISIBLE);
                hiwBottomView.setVisibility(View.VISIBLE);
                ruleText.setText("");
                if (slotServiceName.contains("Clinic")){
                    getApptRules("3", "1");
                } else if (slotServiceName.contains("Video")){
                    getApptRules(slotServiceName.contains("Instant") ? "4" : "1", "1");
                } else if (slotServiceName.contains("Chat")){
                    getApptRules("2", "1");
                }
            }
        });

    }

    /**
     * Home either closes the rules panel or leaves the screen. The action bar title is the only
     * record of which state applies, so any code that opens the panel must set the title to
     * "Information".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getSupportActionBar().getTitle().toString().equalsIgnoreCase("Information")) {
                    ruleViewLayout.setVisibility(View.GONE);
                    getSupportActionBar().setTitle(slotServiceName);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the date picker dialog. The picked date arrives in onDateSet, which passes it on to
     * setDate.
     */
    public void datePicker(View v){
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "date");
    }

    /**
     * Sets the label and the query start for a picked day, then reloads. For today the query keeps
     * the current time of day, so it starts from now; any later day starts at 00:00:00.
     */
    private void setDate(final Calendar c) {
        DateFormat simpleFormat1 = DateFormat.getDateInstance(DateFormat.MEDIUM);
        currentDate.setText(simpleFormat1.format(c.getTime()));

        SimpleDateFormat simpleFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = simpleFormat2.format(c.getTime());
        // Compared as "yyyy-MM-dd" strings so that only the calendar day matters, not the time.
        String date = simpleFormat2.format(new Date());

        if (dateStr.equals(date)){
            Log.d("Same Date", "*********");
            SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
            dateStr = dateStr + " " + s.format(new Date());

        } else {
            dateStr = dateStr + " 00:00:00";
        }
        Log.d("Date Selected", dateStr);

        slotTimeArr.clear();
        bookSlotGridAdapter.selectedSlot = "";

        getSlots();
    }

    /**
     * DatePicker months are zero-based, and so is the GregorianCalendar constructor, so month
     * passes through unchanged.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        setDate(new GregorianCalendar(year, month, day));
    }

    /**
     * Must be static so the fragment manager can recreate it. It reaches the listener through
     * getActivity, so it only works inside an activity that implements OnDateSetListener.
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
            DatePickerDialog dialog =  new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener)getActivity(), year, month, day);
            DatePicker datePicker = dialog.getDatePicker();
            // The minimum is one second before now, so today stays selectable while every earlier
            // day is disabled.
            long now = System.currentTimeMillis() - 1000;
            datePicker.setMinDate(now);
            return dialog;
        }
    }

    /**
     * Requests free slots for the doctor whose id is saved in shared preferences, starting at
     * dateStr. The response is appended to slotTimeArr, so callers clear the list first.
     */
    public void getSlots(){
        // Each call builds a fresh request queue from the application context.
        RequestQueue requestQueue = AppRequest.newQueue(this.getApplication());

        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // The missing doctor id defaults to an empty string. The only character encoded is the
        // space between the date and the time, which becomes %20.
        String imgUrl = appConfigClass.getFreeSlots+"?doctor_id="+sharedPreferences.getString(appConfigClass.docId, "")+"&id="+slotSaasID+"&from="+dateStr.replace(" ", "%20");

        final JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.GET, imgUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                try {
                    // Only the first inner array of "slots" is read.
                    JSONArray slotArr = response.getJSONObject("response").getJSONArray("slots").getJSONArray(0);
                    for (int i=0; i<slotArr.length(); i++){
                        String startTime = slotArr.getJSONObject(i).getString("start");

                        // Each "start" in "yyyy-MM-dd HH:mm:ss" form becomes an "HH:mm" label, so
                        // "... 14:30:00" is shown as 14:30.
                        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date parsed = s.parse(startTime);

                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

                        String displayTime = sdf2.format(parsed);
                        slotTimeArr.add(displayTime);

                    }

                    bookSlotGridAdapter.notifyDataSetChanged();

                    // The day label follows the first slot's "sdate" rather than the requested
                    // day, and so does dateStr, so that Next steps from the day shown.
                    String slotDate = slotArr.getJSONObject(0).getString("sdate");
                    // The first ten characters of dateStr are the date, so the time part is kept.
                    // A query of "... 00:00:00" that returns slots on a later day becomes that day
                    // plus " 00:00:00".
                    dateStr = slotDate + dateStr.substring(10);
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = simpleFormat.parse(slotDate);
                    SimpleDateFormat simpleFormat2 = new SimpleDateFormat("MMM dd, yyyy");
                    String formatDate = simpleFormat2.format(date);
                    currentDate.setText(formatDate);

                } catch (Exception e) {
                    e.printStackTrace();
                    emptyText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            // A network or server error also shows the empty text and leaves the list as it was
            // before the call.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
                emptyText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }) {
            // The slot request sends only these two headers and carries no login token.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/json");
                map.put("App-Origin", appConfigClass.appOrigin);
                return map;
            }
        };

        requestQueue.add(registerRequest);
    }

    // ruleType 1 : How It Works ---- 2 : Cancellation Policy ---- 3 : Reschedule Policy
    public void getApptRules(String mode, final String ruleType){
        // ruleType selects the tab's content, while mode comes from the service as mapped in the
        // click handlers.
        RequestQueue requestQueue = AppRequest.newQueue(this);
        String imgUrl = appConfigClass.getRules+"?mode="+mode+"&rule_type="+ruleType;

        final JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.GET, imgUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("Appointment Rules Detail Response", response.getString("response"));

                    // The main text is "rule_description" under the "0" key of the response
                    // object.
                    String desc = response.getJSONObject("response").getJSONObject("0").getString("rule_description");

                    // Deduction entries are numbered from 1, each followed by a blank line. Two
                    // entries give "1. first" and "2. second" under the heading.
                    JSONArray policyArr = response.getJSONObject("response").getJSONArray("canclePolicy");

                    if (policyArr.length()>0) {
                        desc = desc + "\r\n\r\nAmount Deduction Policy:\r\n";
                        for (int i=0; i<policyArr.length(); i++){
                            desc = desc + (i+1) + ". " + policyArr.getString(i) + "\r\n\r\n";
                        }
                    }
                    ruleText.setText(desc);

                } catch (Exception e) {
                    // If any part of the response is missing, cancellation and reschedule show
                    // fallback text. How It Works stays blank, because the caller cleared it.
                    e.printStackTrace();
                    if (ruleType.equalsIgnoreCase("2")){
                        ruleText.setText("No Cancellation Policy");
                    } else if (ruleType.equalsIgnoreCase("3")){
                        ruleText.setText("No Reschedule Policy");
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Failures are only logged, so the panel keeps the empty text the caller set.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Doc Error.Response", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/json");
                map.put("App-Origin", appConfigClass.appOrigin);
                // Unlike getSlots, this request sends the stored login token as a bearer token.
                map.put("Authorization", "Bearer "+AppConfigClass.loginToken);
                return map;
            }
        };

        requestQueue.add(registerRequest);

    }

}
