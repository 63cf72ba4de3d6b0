/*
 * Binds a list of appointment maps to rows of a BaseAdapter and wires each row's buttons to the
 * owning AppointmentActivity. getView fills a row from one map, turns numeric codes into labels,
 * and switches the layout between video and in-person visits and between active and past
 * appointments. It then installs click listeners that read the values back from the row's
 * TextViews. Cancel and reschedule first call canModifyAppt, which compares the row's date and
 * time text with the current clock to decide whether a change is still allowed. Because rows are
 * recycled, most branches set visibility explicitly in both directions.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AppointmentListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * One map per row, keyed by names such as ApptDocName and ApptDate. getView calls methods on
     * the values of ApptInfo, ApptApproval, ApptType, ApptActivePast, ApptCancelReason and
     * ApptCancelBy without null checks, so every map must contain those keys.
     */
    private ArrayList<HashMap<String,String>> data;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    private AppConfigClass appConfigClass;
    private SharedPreferences sharedPreferences;
    private AppDatabaseManager appDatabaseManager;

    /**
     * The activity passed in must be an AppointmentActivity, because the row and button listeners
     * cast it to that class and call its methods.
     */
    public AppointmentListAdapter(Activity a, ArrayList<HashMap<String,String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appConfigClass = new AppConfigClass();
        sharedPreferences = activity.getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE);
        appDatabaseManager = new AppDatabaseManager(a);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is reused when supplied, so every text, visibility and colour a previous row may
     * have changed has to be set again here for the row now bound to that view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.appointment_list_row,null);

        TextView docNameTv = vi.findViewById(R.id.appointListDocNameTv);
        TextView docIdTv = vi.findViewById(R.id.appointDocIdTv);
        TextView typeTv = vi.findViewById(R.id.appointListTypeTv);
        TextView dateTv = vi.findViewById(R.id.appointListDateTv);
        TextView infoTv = vi.findViewById(R.id.appointListInfoTv);
        TextView timeTv = vi.findViewById(R.id.appointListTimeTv);
        TextView addressTv = vi.findViewById(R.id.appointListAddressTv);
        TextView appointIdTv = vi.findViewById(R.id.appointIdTv);
        TextView productIdTv = vi.findViewById(R.id.appointProductIdTv);
        TextView cancelBtn = vi.findViewById(R.id.appointListCancelBtn);
        TextView rescheduleBtn = vi.findViewById(R.id.appointListRescheduleBtn);
        TextView shareRecoBtn = vi.findViewById(R.id.appointListShareRecoBtn);
        Button joinVideoBtn = vi.findViewById(R.id.appointListJoinVBtn);
        ImageView docIcon = vi.findViewById(R.id.appointListDocIcon);
        ImageView typeIcon = vi.findViewById(R.id.appointListTypeIcon);
        ImageView dateIcon = vi.findViewById(R.id.appointListDateIcon);
        ImageView infoIcon2 = vi.findViewById(R.id.appointListInfoIcon2);
        ImageView infoIcon = vi.findViewById(R.id.appointListInfoIcon);
        ImageView addressIcon = vi.findViewById(R.id.appointListAddressIcon);
        View viewSeparator = vi.findViewById(R.id.appointListViewSeparator);
        ConstraintLayout cardLayout = vi.findViewById(R.id.appointListCardLayout);
        TextView saasIdTv = vi.findViewById(R.id.appointListSaasId);
        TextView approvalTv = vi.findViewById(R.id.appointListApprovalTv);
        ImageView approvalIcon = vi.findViewById(R.id.appointListApprovalIcon);
        infoIcon2.setColorFilter(vi.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        docIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        typeIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        dateIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        infoIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        addressIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        approvalIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);

        HashMap<String, String> dataModel = new HashMap<>();
        dataModel = data.get(position);

        // Setting all values in listView
        docNameTv.setText(dataModel.get("ApptDocName"));
        docIdTv.setText(dataModel.get("ApptDocId"));
        typeTv.setText(dataModel.get("ApptType"));
        dateTv.setText(dataModel.get("ApptDate"));
        timeTv.setText(dataModel.get("ApptTime"));
        appointIdTv.setText(dataModel.get("ApptId"));
        productIdTv.setText(dataModel.get("ApptProductId"));
        saasIdTv.setText(dataModel.get("ApptSaasId"));
        // Captured as a final local so the row click listener below can hand it to the activity.
        final String activePast = dataModel.get("ApptActivePast");

        infoIcon.setVisibility(View.VISIBLE);
        infoTv.setVisibility(View.VISIBLE);
        // ApptInfo codes 1 to 4 map to visit labels. Any other value, including an empty string,
        // hides the info line and uses a cloned ConstraintSet to attach the approval icon 60
        // pixels below the address icon.
        if (dataModel.get("ApptInfo").equalsIgnoreCase("1")){
            infoTv.setText("Routine");
        }
        else if (dataModel.get("ApptInfo").equalsIgnoreCase("2")){
            infoTv.setText("Follow Up");
        }
        else if (dataModel.get("ApptInfo").equalsIgnoreCase("3")){
            infoTv.setText("Procedure/Vaccine");
        }
        else if (dataModel.get("ApptInfo").equalsIgnoreCase("4")){
            infoTv.setText("Others");
        }
        else {
            infoTv.setVisibility(View.GONE);
            infoIcon.setVisibility(View.GONE);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(cardLayout);
            constraintSet.connect(approvalIcon.getId(), ConstraintSet.TOP, addressIcon.getId(), ConstraintSet.BOTTOM, 60);
            constraintSet.applyTo(cardLayout);
        }

        Log.d("Appt Approval",dataModel.get("ApptApproval"));
        if (dataModel.get("ApptApproval").equalsIgnoreCase("1")){
            approvalTv.setVisibility(View.VISIBLE);
            approvalIcon.setVisibility(View.VISIBLE);
            approvalTv.setText("Approval Needed");
        }
        else {
            approvalTv.setVisibility(View.GONE);
            approvalIcon.setVisibility(View.GONE);
        }

        // Only the type "Video Consult", in any case, shows the join button and hides the address.
        // Every other type is laid out as an in-person visit with the hospital icon.
        if (dataModel.get("ApptType").equalsIgnoreCase("Video Consult")){
            joinVideoBtn.setVisibility(View.VISIBLE);
            addressTv.setVisibility(View.GONE);
            addressIcon.setVisibility(View.GONE);
            typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_videocam));
            typeIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        }
        else {
            joinVideoBtn.setVisibility(View.GONE);
            addressTv.setVisibility(View.VISIBLE);
            addressIcon.setVisibility(View.VISIBLE);
            addressTv.setText(dataModel.get("ApptAddress"));
            typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_hospital));
            typeIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
        }

        // Past rows lose every action and reuse the info line for the outcome. The 20 top margin
        // is in pixels. Active rows get the actions, colour and margin back, as a recycled row may
        // have shown a past one.
        if (dataModel.get("ApptActivePast").equalsIgnoreCase("past")) {
            cancelBtn.setVisibility(View.GONE);
            rescheduleBtn.setVisibility(View.GONE);
            joinVideoBtn.setVisibility(View.GONE);
            shareRecoBtn.setVisibility(View.GONE);
            infoIcon2.setVisibility(View.GONE);
            viewSeparator.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 20;
            cardLayout.setLayoutParams(layoutParams);
            approvalTv.setVisibility(View.GONE);
            approvalIcon.setVisibility(View.GONE);
            infoTv.setVisibility(View.VISIBLE);

            // Both ApptCancelReason and ApptCancelBy must be integer strings; Integer.parseInt
            // throws on anything else, and the exception propagates out of getView.
            final int ApptCancelCode = Integer.parseInt(dataModel.get("ApptCancelReason"));
            int Case = 0;
            // A cancellation by this patient overrides the reason code. For example, ApptCancelBy
            // equal to AppConfigClass.patientId with reason 8 shows "Cancelled By You", not
            // "Cancelled By Doctor".
            if (Integer.parseInt(dataModel.get("ApptCancelBy")) == AppConfigClass.patientId)
                Case = 5;
            else
                Case = ApptCancelCode;
            Log.d("Cancel Case",""+Case);
            // The danger colour is the default and only case 3 switches to the success colour.
            // Codes 0 to 2, and any code outside 0 to 8, keep the text set earlier but now show it
            // in the danger colour.
            infoTv.setTextColor(activity.getResources().getColor(R.color.colorDanger));
            switch (Case){
                case 0 : break;
                case 1 : break;
                case 2 : break;
                case 3 : {
                    infoTv.setText("Consulted");
                    infoTv.setTextColor(activity.getResources().getColor(R.color.colorSuccess));
                    infoIcon.setVisibility(View.VISIBLE);
                    break;
                }
                case 4 : {
                    infoTv.setText("Cancelled");
                    infoIcon.setVisibility(View.VISIBLE);
                    break;
                }
                case 5 : {
                    infoTv.setText("Cancelled By You");
                    infoIcon.setVisibility(View.VISIBLE);
                    break;
                }
                case 6 : {
                    infoTv.setText("You Didn't Show Up");
                    infoIcon.setVisibility(View.VISIBLE);
                    break;
                }
                case 7 : {
                    infoTv.setText("Doctor Didn't Show Up");
                    infoIcon.setVisibility(View.VISIBLE);
                    break;
                }
                case 8 : {
                    infoTv.setText("Cancelled By Doctor");
                    infoIcon.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        else {
            cancelBtn.setVisibility(View.VISIBLE);
            rescheduleBtn.setVisibility(View.VISIBLE);
            shareRecoBtn.setVisibility(View.VISIBLE);
            infoIcon2.setVisibility(View.VISIBLE);
            viewSeparator.setVisibility(View.VISIBLE);
            // The neutral colour is copied from the type label, which this adapter never
            // recolours.
            infoTv.setTextColor(typeTv.getTextColors());
            cardLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }

//Set OnClickListener to view
        rescheduleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When allowed, this shows the slot picker that sits in the activity's own layout,
                // asks the activity for slots of this row's ApptSaasId, and leaves the appointment
                // and product ids on the activity as rescheduleParam, both stored as strings.
                if (canModifyAppt(dateTv.getText().toString(),timeTv.getText().toString(),typeTv.getText().toString())) {
                    LinearLayout appointBookLayout = activity.findViewById(R.id.appointBookSlotView);
                    appointBookLayout.setVisibility(View.VISIBLE);

                    AppointmentActivity appointmentActivity = (AppointmentActivity) activity;
                    // getSlots receives the id directly; slotSaasID is assigned only afterwards,
                    // so during that call it still holds whatever value it had before.
                    appointmentActivity.getSlots(saasIdTv.getText().toString());
                    appointmentActivity.slotSaasID = saasIdTv.getText().toString();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("appId",appointIdTv.getText().toString());
                        jsonObject.put("prodId",productIdTv.getText().toString());
                        appointmentActivity.rescheduleParam = jsonObject;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                    Toast.makeText(activity,"Sorry You Can't Reschedule Your Appointment Now.",Toast.LENGTH_SHORT).show();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppointmentActivity appointmentActivity = (AppointmentActivity) activity;
                // The appointment id is sent as an int here, but as a string in the reschedule
                // parameters. Non-numeric id text throws inside the try and is only printed, so
                // nothing is sent. The cancel code "5" matches case 5 in the past-row switch.
                if (canModifyAppt(dateTv.getText().toString(),timeTv.getText().toString(),typeTv.getText().toString())){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("appId", Integer.parseInt(appointIdTv.getText().toString()));
                    jsonObject.put("cancel", "5");
                    appointmentActivity.cancelAppointment(jsonObject);
                    Log.d("Appointment ID", appointIdTv.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }else
                    Toast.makeText(activity,"Sorry You Can't Cancel Your Appointment Now.",Toast.LENGTH_SHORT).show();
            }
        });

        joinVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the notification handler, this intent sets no flags and also passes the
                // doctor's name.
                Intent intent = new Intent(activity,VideoActivity.class);
                intent.putExtra("AppointmentId",appointIdTv.getText().toString());
                intent.putExtra("DocName",docNameTv.getText().toString());
                activity.startActivity(intent);
            }
        });

        shareRecoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens records without extras, whereas the notification's view action passes a
                // DocID.
                Intent intent = new Intent(activity,RecordsActivity.class);
                activity.startActivity(intent);
            }
        });

        // Tapping the row outside its buttons passes the row's values, read back from its
        // TextViews including the id fields, to the activity's detail view.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppointmentActivity appointmentActivity = (AppointmentActivity)activity;
                appointmentActivity.showAppointDetail(docNameTv.getText().toString(),dateTv.getText().toString(),timeTv.getText().toString(),typeTv.getText().toString(),appointIdTv.getText().toString(),saasIdTv.getText().toString(),productIdTv.getText().toString(),docIdTv.getText().toString(),activePast);
            }
        });
        return vi;
    }

    /**
     * Returns true only when the appointment falls on a later calendar day, or falls today and is
     * more than 15 minutes away for a Clinic type or more than 60 minutes away for a Video type.
     * Earlier days, other types and any parse failure give false. For example, at 10:00 with a
     * 10:30 slot the difference is 30 minutes, which is allowed for Clinic but not for Video.
     */
    public boolean canModifyAppt(String date,String time,String type) {
        boolean canModify = false;
        try {
            // Today's date is formatted and then parsed again with the same pattern, so both
            // values sit at midnight and compare as whole days; the date text must follow "dd MMM
            // yy" in the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy");
            Date now = new Date();
            String today = sdf.format(now);
            Date apptDate = sdf.parse(date);
            Date todayDate = sdf.parse(today);
            long diff = apptDate.getTime() - todayDate.getTime();
            // Rounded, so a day of 23 or 25 hours across a clock change still counts as one.
            int diffDays = (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
            Log.d("Day Difference", "" + diffDays);
            if (diffDays == 0) {
                // Times are likewise reduced to hours and minutes on the same base day, so seconds
                // are dropped; the time text must be in 24-hour "HH:mm" form.
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                String nowTime = sdf2.format(now);
                Date apptTime = sdf2.parse(time);
                Date nowTimeOfDay = sdf2.parse(nowTime);
                long diff2 = apptTime.getTime() - nowTimeOfDay.getTime();
                long diffMinutes = TimeUnit.MINUTES.convert(diff2, TimeUnit.MILLISECONDS);
                Log.d("Time Difference", "" + diffMinutes);
                // contains is case-sensitive and the two checks are independent, so a type holding
                // both words passes if either threshold is met.
                if (diffMinutes > 15 && type.contains("Clinic"))
                    canModify = true;
                if (diffMinutes > 60 && type.contains("Video"))
                    canModify = true;

            } else if (diffDays > 0){
                canModify = true;
            }
        } catch (Exception e){
            // Any parse error leaves canModify false, so an unreadable date or time blocks both
            // cancel and reschedule.
            e.printStackTrace();
        }

        return canModify;

    }
}
