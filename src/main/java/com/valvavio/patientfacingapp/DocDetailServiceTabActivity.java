/*
 * Shows a doctor's bookable services (video consult, instant video, chat consult and clinic
 * visits) as cards, each opening BookSlotActivity. Online, it fetches the doctor's details from
 * the server; offline, it reads rows saved earlier in AppDatabaseManager. decodeResponse fills the
 * cards and the three JSON holders from the server reply. It also updates the local rows: each
 * shown service is written when it has no row yet or its price has changed, and rows are deleted
 * for video, chat or instant video when they are not offered. getFromCache rebuilds the same cards
 * and holders from those rows, and a failed request falls back to it. The click handlers only read
 * the holders, so a card works only after one of the two loaders has filled its holder.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class DocDetailServiceTabActivity extends Fragment {

    /**
     * Price and sub-text views are filled from the server reply or from cached rows; prices are
     * shown with an "INR. " prefix, and that same text is what the click handlers pass on as the
     * slot price.
     */
    private TextView videoText,videoPrice,instantPrice,chatPrice,emptyText,videoSubText,chatSubText,
            instantSubText;
    private ImageView videoIcon,instantIcon,chatIcon,clinicIcon;
    /**
     * The four service cards start hidden in onCreateView; a loader makes each one visible only
     * when its service is found.
     */
    private RelativeLayout videoLayout,instantLayout,chatLayout,clinicLayout;
    private AppConfigClass appConfigClass;
    private SharedPreferences sharedPreferences;
    /**
     * Hold the values each card hands to BookSlotActivity. They start as empty objects, so a tap
     * before loading makes getString throw; the click handler catches this and opens nothing. Note
     * the key spellings differ: video uses "ProdId", chat and instant use "ProdID".
     */
    private JSONObject videoDataObj,chatDataObj,instantVDataObj;
    /**
     * Rebuilt each time a clinic list is produced, by decodeResponse or getFromCache.
     */
    private DocDetailClinicListAdapter docDetailClinicListAdapter;
    private ListView clinicListView;
    private AppDatabaseManager appDatabaseManager;
    /**
     * Holds the most recently built cache row; it is only used as the argument to addService.
     */
    private AppDocServiceManager docServiceManager;
    private ProgressBar loader;
    private String slotSaasId="",slotServicePrice="",slotServiceId="";


    public DocDetailServiceTabActivity() {
        // Required empty public constructor
    }

    /**
     * Binds the views, hides every card, wires the three card clicks, then loads services either
     * from the server or from the local cache, depending on connectivity at creation time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View docDetServiceView= inflater.inflate(R.layout.activity_docdet_service_tab,container,false);

        videoText=docDetServiceView.findViewById(R.id.serviceTabVideo);
        videoIcon=docDetServiceView.findViewById(R.id.serviceTabVIcon);
        instantIcon=docDetServiceView.findViewById(R.id.serviceTabIVIcon);
        chatIcon=docDetServiceView.findViewById(R.id.serviceTabCIcon);
        videoLayout=docDetServiceView.findViewById(R.id.serviceTabVideoCard);
        chatLayout=docDetServiceView.findViewById(R.id.serviceTabChatCard);
        instantLayout=docDetServiceView.findViewById(R.id.serviceTabInstantCard);
        clinicLayout=docDetServiceView.findViewById(R.id.serviceTabClinicCard);
        videoPrice=docDetServiceView.findViewById(R.id.serviceTabVideoCost);
        instantPrice=docDetServiceView.findViewById(R.id.serviceTabInstantCost);
        chatPrice=docDetServiceView.findViewById(R.id.serviceTabChatCost);
        videoSubText=docDetServiceView.findViewById(R.id.serviceTabVideoSubText);
        chatSubText=docDetServiceView.findViewById(R.id.serviceTabChatSubText);
        instantSubText=docDetServiceView.findViewById(R.id.serviceTabInstantSubText);
        clinicListView=docDetServiceView.findViewById(R.id.serviceTabClinicList);
        appConfigClass=new AppConfigClass();
        // The preference file named by AppConfigClass supplies the doctor id used in the request
        // URL.
        sharedPreferences=getActivity().getSharedPreferences(appConfigClass.appSharedPref,Context.MODE_PRIVATE);
        videoDataObj=new JSONObject();
        chatDataObj=new JSONObject();
        instantVDataObj=new JSONObject();
        // Local rows are keyed by service name plus AppConfigClass.doctorId, in both the cache
        // writes and the cache reads below.
        appDatabaseManager=new AppDatabaseManager(getContext());

        emptyText=docDetServiceView.findViewById(R.id.serviceTabEmptyText);
        loader=docDetServiceView.findViewById(R.id.serviceTabLoader);

        // Tints the three service icons with the primary colour so they match the theme regardless
        // of their source drawable colour.
        videoIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        instantIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        chatIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // All cards stay hidden until decodeResponse or getFromCache decides which services this
        // doctor offers.
        videoLayout.setVisibility(View.GONE);
        chatLayout.setVisibility(View.GONE);
        clinicLayout.setVisibility(View.GONE);
        instantLayout.setVisibility(View.GONE);

        // Video booking passes the SuperSaaS id, the shown price text, the service id and product
        // id; any key missing from videoDataObj aborts the launch silently.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent videoIntent = new Intent(getActivity(), BookSlotActivity.class);
                    videoIntent.putExtra("slot_saas_id",videoDataObj.getString("SaasID"));
                    videoIntent.putExtra("slot_service_price",videoPrice.getText().toString());
                    videoIntent.putExtra("slot_service_name","Video Consult");
                    videoIntent.putExtra("slot_service_id",videoDataObj.getString("ServiceID"));
                    videoIntent.putExtra("slot_prod_id",videoDataObj.getString("ProdId"));
                    startActivity(videoIntent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Chat booking passes no slot_saas_id; instead it passes the chat description as
        // slot_price_extra.
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent chatIntent = new Intent(getActivity(), BookSlotActivity.class);
                    chatIntent.putExtra("slot_service_price",chatPrice.getText().toString());
                    chatIntent.putExtra("slot_service_name","Chat Consult");
                    chatIntent.putExtra("slot_service_id",chatDataObj.getString("ServiceID"));
                    chatIntent.putExtra("slot_price_extra",chatDataObj.getString("Descp"));
                    chatIntent.putExtra("slot_prod_id",chatDataObj.getString("ProdID"));
                    startActivity(chatIntent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // For instant video, the slot_saas_id extra carries the "TimeFrame" value, which the
        // loaders fill from mins_per_use in the reply or from the cached row's address field.
        instantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent videoIntent = new Intent(getActivity(), BookSlotActivity.class);
                    videoIntent.putExtra("slot_saas_id",instantVDataObj.getString("TimeFrame"));
                    videoIntent.putExtra("slot_service_price",instantPrice.getText().toString());
                    videoIntent.putExtra("slot_service_name","Instant Video Consult");
                    videoIntent.putExtra("slot_service_id",instantVDataObj.getString("ServiceID"));
                    videoIntent.putExtra("slot_prod_id",instantVDataObj.getString("ProdID"));
                    startActivity(videoIntent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Connected-or-connecting counts as online; if the request later fails, the error listener
        // still falls back to the cache.
        if(isOnline()){
            getServiceDetails();
        }
        else {
            getFromCache();
        }

        return docDetServiceView;
    }

    //Method to get all services available for this doctor
    private void getServiceDetails(){
        // Builds a GET request for the doctor's detail record and shows the loader until a reply
        // or error arrives.
        RequestQueue requestQueue= AppRequest.newQueue(getActivity());
        loader.setVisibility(View.VISIBLE);
        // The id comes from shared preferences and defaults to an empty string when absent; the
        // cache paths instead use AppConfigClass.doctorId.
        String serviceDetailUrl=appConfigClass.getDocDetail+"?id="+sharedPreferences.getString(appConfigClass.docId,"");

        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET, serviceDetailUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Volley delivers this on the main thread, so decodeResponse can touch the views
                // directly.
                decodeResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The cards then come from whatever an earlier successful load wrote.
                Log.d("Doc Error.Response",error.toString());
                // The loader is hidden before the cache is read, because getFromCache never
                // changes the loader or the empty-text view.
                loader.setVisibility(View.GONE);
                getFromCache();
            }
        }){
            // Every request carries a JSON content type and the app-origin value from
            // AppConfigClass.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers=new HashMap<>();
                headers.put("Content-Type","application/json");
                headers.put("App-Origin",appConfigClass.appOrigin);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    //Method to decode the response obtained from the server
    private void decodeResponse(JSONObject response){
        // Expects an object under "response" whose "service" array lists integer service codes.
        // Video and chat details sit under "video_product" and "chat_product". Instant video is
        // read from "inst_video" independently of the code list. Any JSON error stops the rest of
        // this method.
        try {
            JSONObject docData=response.getJSONObject("response");
            JSONArray serviceIDList=docData.getJSONArray("service");

            // An empty service list skips all card filling and cache updates and just shows the
            // empty text.
            if(serviceIDList.length()!=0){
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                // Becomes true once any card with bookable content is shown; it decides whether
                // the empty text appears at the end.
                boolean flag=false;

                for(int i=0;i<serviceIDList.length();i++){
                    //1 for Video, 2 for chat and 3 for clinic
                    switch (serviceIDList.getInt(i)){

                        // Code 1 shows the video card only when "video_product" is a JSON object;
                        // a missing key throws and ends decoding, and a null or string value
                        // leaves the card hidden. Codes other than 1, 2 and 3 are ignored.
                        case 1:
                            if(docData.get("video_product") instanceof JSONObject){
                                videoLayout.setVisibility(View.VISIBLE);
                                emptyText.setVisibility(View.GONE);
                                flag=true;
                            }
                            break;

                        case 2:
                            if(docData.get("chat_product") instanceof JSONObject){
                                chatLayout.setVisibility(View.VISIBLE);
                                emptyText.setVisibility(View.GONE);
                                flag=true;
                            }
                            break;

                        case 3:
                            // The clinic card is shown without checking its content and does not
                            // set flag; flag is set only later, if "clinic_products" turns out to
                            // be non-empty.
                            clinicLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                // When chat is not offered, a screen opened with CallingAction "chat" gets a
                // notice. The cached chat row is removed so an offline load will not show a chat
                // card.
                if(chatLayout.getVisibility()==View.GONE){
                    if(getActivity().getIntent().hasExtra("CallingAction")
                            && getActivity().getIntent().getStringExtra("CallingAction").equalsIgnoreCase("chat")){
                        showNoChatAlert();
                    }
                    appDatabaseManager.deleteService("Chat Consult");
                }
                // Instant video is offered when "inst_video" exists and its string form is
                // non-empty; otherwise its cached row is deleted.
                if(docData.has("inst_video") && !docData.getString("inst_video").equalsIgnoreCase("")){
                    instantLayout.setVisibility(View.VISIBLE);
                }
                else {
                    appDatabaseManager.deleteService("Instant Video");
                }


                // The video card is filled only when the switch above made it visible; otherwise
                // any cached video row is removed.
                if(videoLayout.getVisibility()==View.VISIBLE){
                    JSONObject videoObject=docData.getJSONObject("video_product");
                    String price="INR. "+videoObject.getString("interfacePrice");
                    videoPrice.setText(price);
                    videoDataObj.put("Price",price);
                    videoDataObj.put("ServiceID",videoObject.getString("dr_service_id"));
                    videoDataObj.put("ProdId",videoObject.getString("id"));

                    String servicePrice=videoObject.getString("interfacePrice");

                    //Time Schedule for video
                    JSONArray videoScheduleArray=docData.getJSONArray("videoSch");
                    // Only the first schedule entry is read; it supplies both the advance notice
                    // and the SuperSaaS id.
                    JSONObject videoSchObj=videoScheduleArray.getJSONObject(0);
                    int time=videoSchObj.getInt("advance_notice_in_mins");
                    // Notice minutes become whole days first. For example, 2880 gives (2880/24)/60
                    // = 2, so "2 day notice"; 1500 gives 1 day and drops the spare hours.
                    int days=(time/24)/60;
                    if(days!=0) {
                        String noticeText = "" + days + " day notice";
                        videoSubText.setText(noticeText);
                        videoDataObj.put("DaysNotice",days);
                    }
                    else {
                        // Used only when under a day's notice: 90 minutes gives (90/60)%24 = 1, "1
                        // hour notice", while 30 minutes gives 0, "No prior notice required", and
                        // DaysNotice then holds 0.
                        int hours=(time/60)%24;
                        if(hours!=0){
                            String noticeText = "" + hours + " hour notice";
                            videoSubText.setText(noticeText);
                        }
                        else {
                            videoSubText.setText("No prior notice required");
                        }
                        videoDataObj.put("DaysNotice",hours);
                    }

                    videoDataObj.put("SaasID",videoSchObj.getString("internal_supersaas_id"));

                    // The cache is written only when no row exists for this name and doctor, or
                    // when the stored price differs from the server price. The price comparison
                    // ignores case, and the stored price is the bare number, without "INR. ".
                    List<AppDocServiceManager> localDocServiceObj =appDatabaseManager.getServiceDetail("Video Consult",""+AppConfigClass.doctorId);

                    if(localDocServiceObj.size()>0){
                        if(!localDocServiceObj.get(0).getServicePrice().equalsIgnoreCase(servicePrice)){
                            // The video row stores the advance-notice minutes in the address
                            // position; getFromCache parses that field back as an int.
                            docServiceManager=new AppDocServiceManager(videoDataObj.getString("ProdId"),
                                    videoDataObj.getString("ServiceID"),videoDataObj.getString("SaasID"),
                                    "Video Consult",""+videoSchObj.getInt("advance_notice_in_mins"),servicePrice,
                                    ""+AppConfigClass.doctorId);
                            appDatabaseManager.addService(docServiceManager);
                        }
                    }
                    else {
                        docServiceManager=new AppDocServiceManager(videoDataObj.getString("ProdId"),
                                videoDataObj.getString("ServiceID"),videoDataObj.getString("SaasID"),
                                "Video Consult",""+videoSchObj.getInt("advance_notice_in_mins"),servicePrice,
                                ""+AppConfigClass.doctorId);
                        appDatabaseManager.addService(docServiceManager);
                    }

                }
                else {
                    appDatabaseManager.deleteService("Video Consult");
                }
                // Fills the chat card and holder; the chat description is both shown and saved in
                // the row's address position, with an empty SuperSaaS id.
                if(chatLayout.getVisibility()==View.VISIBLE){
                    JSONObject chatObject=docData.getJSONObject("chat_product");
                    String price="INR. "+chatObject.getString("interfacePrice");
                    chatPrice.setText(price);
                    chatSubText.setText(chatObject.getString("desc"));
                    chatDataObj.put("Price",price);
                    chatDataObj.put("Descp",chatObject.getString("desc"));
                    chatDataObj.put("ServiceID",chatObject.getString("dr_service_id"));
                    chatDataObj.put("ProdID",chatObject.getString("id"));

                    List<AppDocServiceManager> localDocServiceObj =appDatabaseManager.getServiceDetail("Chat Consult",""+AppConfigClass.doctorId);
                    if(localDocServiceObj.size()>0){
                        if(!localDocServiceObj.get(0).getServicePrice().equalsIgnoreCase(chatObject.getString("interfacePrice"))){
                            docServiceManager=new AppDocServiceManager(chatDataObj.getString("ProdID"),
                                    chatDataObj.getString("ServiceID"),"",
                                    "Chat Consult",chatObject.getString("desc"),chatObject.getString("interfacePrice"),
                                    ""+AppConfigClass.doctorId);
                            appDatabaseManager.addService(docServiceManager);
                        }
                    }
                    else {
                        docServiceManager=new AppDocServiceManager(chatDataObj.getString("ProdID"),
                                chatDataObj.getString("ServiceID"),"",
                                "Chat Consult",chatObject.getString("desc"),chatObject.getString("interfacePrice"),
                                ""+AppConfigClass.doctorId);
                        appDatabaseManager.addService(docServiceManager);
                    }
                }
                // Instant video sets flag here because it never passes through the switch. Its id
                // is used as both service id and product id, and mins_per_use is kept as TimeFrame
                // and in the row's address position.
                if(instantLayout.getVisibility()==View.VISIBLE){
                    JSONObject videoObject=docData.getJSONObject("inst_video");
                    String instPrice="INR. "+videoObject.getString("interfacePrice");
                    flag=true;
                    instantPrice.setText(instPrice);
                    instantVDataObj.put("Price",instPrice);
                    instantVDataObj.put("ServiceID",videoObject.getString("id"));
                    instantVDataObj.put("TimeFrame",videoObject.getString("mins_per_use"));
                    instantVDataObj.put("ProdID",videoObject.getString("id"));
                    List<AppDocServiceManager> localDocServiceObj =appDatabaseManager.getServiceDetail("Instant Video",""+AppConfigClass.doctorId);

                    if(localDocServiceObj.size()>0){

                        if(!localDocServiceObj.get(0).getServicePrice().equalsIgnoreCase(videoObject.getString("interfacePrice"))){
                            docServiceManager=new AppDocServiceManager(videoObject.getString("id"),
                                    videoObject.getString("id"),
                                    "",
                                    "Instant Video",videoObject.getString("mins_per_use"),
                                    videoObject.getString("interfacePrice"),""+AppConfigClass.doctorId);
                            appDatabaseManager.addService(docServiceManager);
                        }
                    }
                    else {
                        docServiceManager=new AppDocServiceManager(videoObject.getString("id"),
                                videoObject.getString("id"),
                                "",
                                "Instant Video",videoObject.getString("mins_per_use"),
                                videoObject.getString("interfacePrice"),
                                ""+AppConfigClass.doctorId);
                        appDatabaseManager.addService(docServiceManager);
                    }

                }
                // Builds one list entry and one cache row per clinic product. The list is shown
                // only when at least one clinic exists; otherwise the card stays visible with an
                // empty list.
                if(clinicLayout.getVisibility()==View.VISIBLE){
                    ArrayList<HashMap<String,String>> clinicList=new ArrayList<>();

                    // Schedules are matched to clinic products by position, so "clinicSch" needs
                    // at least as many entries as "clinic_products"; otherwise getJSONObject
                    // throws and decoding stops at that clinic.
                    JSONArray clinicTimeSchedule=docData.getJSONArray("clinicSch");
                    JSONArray clinicArray=docData.getJSONArray("clinic_products");

                    Log.d("Clinic Json", clinicArray.toString());

                    if(clinicArray.length()!=0) {
                        emptyText.setVisibility(View.GONE);
                        flag = true;

                        for (int i = 0; i < clinicArray.length(); i++) {

                            JSONObject clinicObject = clinicArray.getJSONObject(i);
                            HashMap<String, String> clinicHashMap = new HashMap<>();
                            // Clinic names get a 1-based position suffix, so a first product named
                            // "Clinic" becomes "Clinic 1". That suffixed name is the cache key, so
                            // reordering the products changes which row is matched.
                            String cName=clinicObject.getString("name")+" "+(i+1);
                            clinicHashMap.put("ClinicName", cName);
                            clinicHashMap.put("ClinicAddress", clinicObject.getJSONObject("prod_service").getString("address"));
                            clinicHashMap.put("ClinicPrice", clinicObject.getString("interfacePrice"));
                            clinicHashMap.put("ClinicId", clinicObject.getString("id"));
                            clinicHashMap.put("ClinicServiceId", clinicObject.getString("dr_service_id"));
                            JSONObject clinicSchObj = clinicTimeSchedule.getJSONObject(i);
                            clinicHashMap.put("ClinicSaasId", clinicSchObj.getString("internal_supersaas_id"));
                            clinicList.add(clinicHashMap);

                            List<AppDocServiceManager> localDocServiceObj =appDatabaseManager.getServiceDetail(cName,""+AppConfigClass.doctorId);

                            if(localDocServiceObj.size()>0){
                                if(!localDocServiceObj.get(0).getServicePrice().equalsIgnoreCase(clinicHashMap.get("ClinicPrice"))){
                                    docServiceManager=new AppDocServiceManager(clinicHashMap.get("ClinicId"),
                                            clinicHashMap.get("ClinicServiceId"),
                                            clinicHashMap.get("ClinicSaasId"),
                                            clinicHashMap.get("ClinicName"),
                                            clinicHashMap.get("ClinicAddress"),
                                            clinicHashMap.get("ClinicPrice"),
                                            ""+AppConfigClass.doctorId);
                                    appDatabaseManager.addService(docServiceManager);
                                }
                            }
                            else {
                                docServiceManager=new AppDocServiceManager(clinicHashMap.get("ClinicId"),
                                        clinicHashMap.get("ClinicServiceId"),
                                        clinicHashMap.get("ClinicSaasId"),
                                        clinicHashMap.get("ClinicName"),
                                        clinicHashMap.get("ClinicAddress"),
                                        clinicHashMap.get("ClinicPrice"),
                                        ""+AppConfigClass.doctorId);
                                appDatabaseManager.addService(docServiceManager);
                            }
                        }
                        // The adapter is set once, after every clinic has been added to the list.
                        docDetailClinicListAdapter = new DocDetailClinicListAdapter(getActivity(), clinicList);
                        clinicListView.setAdapter(docDetailClinicListAdapter);
                        clinicListView.setFooterDividersEnabled(false);
                    }


                }
                // When the host activity was opened with CallingAction "chat" (case ignored) and
                // chat is offered, the chat booking opens straight away with the same extras the
                // chat card would pass.
                if(chatLayout.getVisibility()==View.VISIBLE && getActivity().getIntent().hasExtra("CallingAction")){
                    if(getActivity().getIntent().getStringExtra("CallingAction").equalsIgnoreCase("chat")){
                        Intent chatIntent = new Intent(getActivity(), BookSlotActivity.class);
                        chatIntent.putExtra("slot_service_price",chatPrice.getText().toString());
                        chatIntent.putExtra("slot_service_name","Chat Consult");
                        chatIntent.putExtra("slot_service_id",chatDataObj.getString("ServiceID"));
                        chatIntent.putExtra("slot_price_extra",chatDataObj.getString("Descp"));
                        chatIntent.putExtra("slot_prod_id",chatDataObj.getString("ProdID"));
                        startActivity(chatIntent);
                    }
                }
                // flag is set by video, chat, instant video or a non-empty clinic list.
                if(!flag){
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Reached when the service list is empty: the loader goes away and the empty text
                // is shown.
                loader.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            // Any JSON error ends decoding at that point, leaving cards and cache rows as far as
            // they got; the loader stays visible if the failure came before it was hidden.
            e.printStackTrace();
        }
    }

    /**
     * Shows a single-button dialog telling the user that chat is not available for this
     * specialist; the button only dismisses it.
     */
    private void showNoChatAlert(){
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(getContext());
        alertDialog.setTitle("No Service");
        alertDialog.setMessage("Sorry but specialist does not provides chat service yet.");
        alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog1=alertDialog.create();
        alertDialog1.show();
    }


    //Method to check if the device has an active internet connection or not
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, as in airplane mode, counts as offline.
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Rebuilds the cards and holders from the rows saved for AppConfigClass.doctorId. It shows
     * only cards that have rows and never hides one, and it leaves the loader and empty text
     * unchanged. With no rows, nothing changes.
     */
    private void getFromCache(){
        List<AppDocServiceManager> docServiceManagers=appDatabaseManager.
                getDocService(""+AppConfigClass.doctorId);

        ArrayList<HashMap<String,String>> tempClinicList=new ArrayList<>();
        try {
            for(int i=0;i<docServiceManagers.size();i++){
                // Video, instant video and chat rows are saved under fixed names; every other row
                // is a clinic, whatever the server named it.
                if(docServiceManagers.get(i).getServiceName().equals("Video Consult") || docServiceManagers.get(i).getServiceName().equals("Instant Video")){
                    // An "Instant Video" row restores price, ids and the TimeFrame value kept in
                    // the address field; a "Video Consult" row takes the else branch.
                    if(docServiceManagers.get(i).getServiceName().equals("Instant Video")){
                        instantLayout.setVisibility(View.VISIBLE);
                        String instPrice="INR. "+docServiceManagers.get(i).getServicePrice();
                        instantPrice.setText(instPrice);
                        instantVDataObj.put("Price",instPrice);
                        instantVDataObj.put("ServiceID",docServiceManagers.get(i).getServiceId());
                        instantVDataObj.put("TimeFrame",docServiceManagers.get(i).getServiceAddress());
                        instantVDataObj.put("ProdID",docServiceManagers.get(i).getProductId());
                    }
                    else {
                        videoLayout.setVisibility(View.VISIBLE);
                        String price="INR. "+docServiceManagers.get(i).getServicePrice();
                        videoPrice.setText(price);
                        videoDataObj.put("Price",price);
                        videoDataObj.put("ServiceID",docServiceManagers.get(i).getServiceId());
                        videoDataObj.put("ProdId",docServiceManagers.get(i).getProductId());
                        // The video row's address field holds the advance-notice minutes written
                        // by decodeResponse. A non-numeric value throws, and the catch below stops
                        // processing the remaining rows.
                        int time=Integer.parseInt(docServiceManagers.get(i).getServiceAddress());
                        // Same day/hour split as in decodeResponse: 2880 minutes gives "2 day
                        // notice", 90 gives "1 hour notice", 30 gives "No prior notice required".
                        int days=(time/24)/60;
                        if(days!=0) {
                            String noticeText = "" + days + " day notice";
                            videoSubText.setText(noticeText);
                            videoDataObj.put("DaysNotice",days);
                        }
                        else {
                            int hours=(time/60)%24;
                            if(hours!=0){
                                String noticeText = "" + hours + " hour notice";
                                videoSubText.setText(noticeText);
                            }
                            else {
                                videoSubText.setText("No prior notice required");
                            }
                            videoDataObj.put("DaysNotice",hours);
                        }

                        videoDataObj.put("SaasID",docServiceManagers.get(i).getInternalSaasId());
                    }
                }
                else if(docServiceManagers.get(i).getServiceName().equals("Chat Consult")){
                    // Chat rows keep the description in the address field, so it is shown as the
                    // sub-text and passed on as the booking's extra text.
                    chatLayout.setVisibility(View.VISIBLE);
                    String price="INR. "+docServiceManagers.get(i).getServicePrice();
                    chatPrice.setText(price);
                    chatSubText.setText(docServiceManagers.get(i).getServiceAddress());
                    chatDataObj.put("Price",price);
                    chatDataObj.put("Descp",docServiceManagers.get(i).getServiceAddress());
                    chatDataObj.put("ServiceID",docServiceManagers.get(i).getServiceId());
                    chatDataObj.put("ProdID",docServiceManagers.get(i).getProductId());
                }
                else {
                    // Any row not named video, instant video or chat is treated as a clinic and
                    // appended to the shared list.
                    clinicLayout.setVisibility(View.VISIBLE);
                    HashMap<String,String> clinicHashMap=new HashMap<>();
                    clinicHashMap.put("ClinicName",docServiceManagers.get(i).getServiceName());
                    clinicHashMap.put("ClinicAddress",docServiceManagers.get(i).getServiceAddress());
                    clinicHashMap.put("ClinicPrice",docServiceManagers.get(i).getServicePrice());
                    clinicHashMap.put("ClinicId",docServiceManagers.get(i).getProductId());
                    clinicHashMap.put("ClinicServiceId",docServiceManagers.get(i).getServiceId());
                    clinicHashMap.put("ClinicSaasId",docServiceManagers.get(i).getInternalSaasId());
                    tempClinicList.add(clinicHashMap);
                    // The adapter is recreated after each clinic row with the growing list, so
                    // after the loop it shows every clinic row.
                    docDetailClinicListAdapter = new DocDetailClinicListAdapter(getActivity(), tempClinicList);
                    clinicListView.setAdapter(docDetailClinicListAdapter);
                    clinicListView.setFooterDividersEnabled(false);
                }
            }

        }catch (Exception e){
            // A failure on one row stops the loop, so later rows are not shown, while cards
            // already made visible stay as they are.
            e.printStackTrace();
        }

    }

}
