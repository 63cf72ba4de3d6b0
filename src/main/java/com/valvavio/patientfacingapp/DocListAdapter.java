/*
 * Renders each doctor map from DocListActivity as a card row and decides what a tap on the card
 * does. getView shows a cost and its icon only when the map holds that cost key. Behavior switches
 * on the host activity's simple class name. For RecordViewActivity and RecordsActivity, the row
 * shrinks to a short card without photo, costs or specializations, and a tap calls the host's
 * shareRecord with the doctor id. For any other host, the photo is loaded and a tap opens
 * DoctorDetailActivity.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class DocListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Kept by reference, so the caller's later changes to the list are what getCount and getView
     * read.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    private SharedPreferences sharedPreferences;
    private AppConfigClass appConfigClass;

    public DocListAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        appConfigClass = new AppConfigClass();
        sharedPreferences = activity.getSharedPreferences(appConfigClass.appSharedPref,
                Context.MODE_PRIVATE);

    }

    @Override
    public int getCount() {

        return data.size();
    }

    /**
     * Returns the position itself, not the doctor map. Code that needs the doctor must index data.
     */
    @Override
    public Object getItem(int i) {

        return i;
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Rows are recycled, which is why every visibility below is reset before the current
        // doctor's data is applied.
        if(view == null)

            view = inflater.inflate(R.layout.doc_list_row, null);
        TextView id = view.findViewById(R.id.docListIdTv);
        TextView nameTv = view.findViewById(R.id.docListNameTv);
        TextView chatCostTv = view.findViewById(R.id.docListChatCostTv);
        TextView videoCostTv = view.findViewById(R.id.docListVideoCostTv);
        TextView clinicCostTv = view.findViewById(R.id.docListClinicCostTv);
        TextView specTv = view.findViewById(R.id.docListSpecialisationTv);

        NetworkImageView docImageView = view.findViewById(R.id.docListIcon);
        ImageView chatImageView = view.findViewById(R.id.docListChatIcon);
        ImageView videoImageView = view.findViewById(R.id.docListVideoIcon);
        ImageView clinicImageView = view.findViewById(R.id.docListClinicIcon);

        CardView cardView = view.findViewById(R.id.docListCardLayout);
        View lineView = view.findViewById(R.id.docListLineDivider);
        RelativeLayout rl = view.findViewById(R.id.docListTopLayout);


        chatImageView.setColorFilter(view.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        videoImageView.setColorFilter(view.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        clinicImageView.setColorFilter(view.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        // Reset to GONE so a recycled row does not keep the previous doctor's costs.
        chatImageView.setVisibility(View.GONE);
        videoImageView.setVisibility(View.GONE);
        clinicImageView.setVisibility(View.GONE);

        chatCostTv.setVisibility(View.GONE);
        videoCostTv.setVisibility(View.GONE);
        clinicCostTv.setVisibility(View.GONE);




        HashMap<String, String> docData = new HashMap<String, String>();

        docData = data.get(position);

        // The id is placed in a TextView so the click listener can read it back from the card.
        // docListIdTv must lie inside docListCardLayout for that lookup to find it.
        id.setText(docData.get("DocId"));
        nameTv.setText(docData.get("DocName"));
        specTv.setText(docData.get("DocSpecList"));

        if(docData.get("ChatCost")!= null ){
            // For example, ChatCost "300" is displayed as "Rs. 300".
            chatCostTv.setText("Rs. "+docData.get("ChatCost"));
            chatImageView.setVisibility(View.VISIBLE);
            chatCostTv.setVisibility(View.VISIBLE);
        }

        if(docData.get("VideoCost")!= null ){
            videoCostTv.setText("Rs. "+docData.get("VideoCost"));
            videoImageView.setVisibility(View.VISIBLE);
            videoCostTv.setVisibility(View.VISIBLE);
        }

        if(docData.get("ClinicCost")!= null ){
            clinicCostTv.setText("Rs. "+docData.get("ClinicCost"));
            clinicImageView.setVisibility(View.VISIBLE);
            clinicCostTv.setVisibility(View.VISIBLE);
        }


        // The comparison is by simple class name, ignoring case, so renaming either activity
        // changes which branch runs.
        if(activity.getClass().getSimpleName().equalsIgnoreCase("RecordViewActivity") || activity.getClass().getSimpleName().equalsIgnoreCase("RecordsActivity") ){

            specTv.setVisibility(View.GONE);
            chatCostTv.setVisibility(View.GONE);
            videoCostTv.setVisibility(View.GONE);
            clinicCostTv.setVisibility(View.GONE);

            chatImageView.setVisibility(View.GONE);
            videoImageView.setVisibility(View.GONE);
            clinicImageView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);

            docImageView.setVisibility(View.GONE);

            // Fixes the card height at 250 pixels for the compact name-only row.
            cardView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250));

            rl.setGravity(Gravity.CENTER_VERTICAL);

        }
        else{

            // Takes the shared loader from the AppImageRequest instance for this activity.
            imageLoader = AppImageRequest.getInstance(activity).getImageLoader();
            // The view shows ic_profile while loading and the system alert icon on failure.
            // setImageUrl drops the request of the row's earlier doctor.
            docImageView.setDefaultImageResId(R.drawable.ic_profile);
            docImageView.setErrorImageResId(android.R.drawable.ic_dialog_alert);
            docImageView.setImageUrl(docData.get("DocImage"), imageLoader);
        }


        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The id is read from the tapped card's own TextView rather than from a captured
                // position.
                TextView textView = view.findViewById(R.id.docListIdTv);

                if(activity.getClass().getSimpleName().equalsIgnoreCase("RecordViewActivity")){

                    ((RecordViewActivity)activity).shareRecord(textView.getText().toString());

                }
                else if(activity.getClass().getSimpleName().equalsIgnoreCase("RecordsActivity")){

                    ((RecordsActivity)activity).shareRecord(textView.getText().toString());
                }
                else{

                    Intent intent = new Intent(activity,DoctorDetailActivity.class);
                    intent.putExtra("doc_id",textView.getText().toString());
                    // Passes on the static value that DocListActivity stored from its own intent.
                    intent.putExtra("CallingAction", DocListActivity.callingAction);
                    activity.startActivity(intent);
                }

            }
        });



        return view;
    }
}
