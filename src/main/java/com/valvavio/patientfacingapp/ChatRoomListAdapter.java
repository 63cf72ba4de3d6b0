/*
 * Builds each row of an assistant chat list from a list of string maps, choosing one of several
 * row layouts by the map's "Type" value. getView inflates or reuses the chat_message_row view,
 * hides a shared set of sub-rows, then runs the block for the matching type: Self, BookApt,
 * ShowRecord, OrderMed, BookAptDocList, DelayIntimate or Error. Each block fills text, tints the
 * bubble background, sets alignment and margins, and shows exactly one content layout. Some
 * TextViews act as carriers for ids and prices that the row click listener reads back to build an
 * Intent or call AssistanceTabActivity. The row click listener and the delay buttons hand off to
 * other activities or to AssistanceTabActivity's cancelAppt, getAiRequest and getDocDetail.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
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

import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatRoomListAdapter extends BaseAdapter {
    /**
     * Host activity, used to inflate rows, resolve colours, start Intents and pick per-screen
     * behaviour from its simple class name.
     */
    private Activity activity;
    /**
     * Receives the callbacks from delay-intimation buttons and doctor-list rows; it must be
     * non-null whenever such rows are bound and clicked.
     */
    private AssistanceTabActivity fragment;
    /**
     * Row source; each map is one chat entry keyed by strings such as "Type", "ChatMessage" and
     * the per-type keys read in getView, and the list is read live by getCount and getView.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;

    /**
     * Stores the list reference as given, so later changes to that list show up after the adapter
     * is told to refresh; the inflater is fetched once here and reused for every new row.
     */
    public ChatRoomListAdapter(Activity a, ArrayList<HashMap<String, String>> d, AssistanceTabActivity _fragment) {
        activity = a;
        data = d;
        fragment = _fragment;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
@Override
    public int getCount() {
        return data.size();
    }
    /**
     * Returns the boxed position rather than the row's map, so callers that need the entry must
     * index the data list themselves.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Binds one chat entry. Views are reused, so every property a type block sets must be set
     * again by the next type that uses the view, or the old value remains. The "Type" value must
     * be non-null, since every block calls equalsIgnoreCase on it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A new row is inflated without a parent only when the list has no view to recycle;
        // otherwise the old row and all its previous texts, visibilities and listeners carry over.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.chat_message_row, null);
        }
        // All sub-views are looked up on every bind, because there is no view holder; each lookup
        // walks the row's view tree.
        TextView chatMessageSelfMsg = vi.findViewById(R.id.chatMessageSelfMsg);

        TextView chatMessageSelfTime = vi.findViewById(R.id.chatMessageSelfTime);
        ImageView chatMessageSelfReadStatus = vi.findViewById(R.id.chatMessageSelfReadStatus);

        TextView chatMessageApptType = vi.findViewById(R.id.chatMessageApptType);
        TextView chatMessageApptPrice = vi.findViewById(R.id.chatMessageApptPrice);
        TextView chatMessageApptSlot = vi.findViewById(R.id.chatMessageApptSlot);
        TextView chatMessageApptTime = vi.findViewById(R.id.chatMessageApptTime);
        TextView chatMessageApptId = vi.findViewById(R.id.chatMessageApptId);
        TextView chatMessageApptMinPerUse = vi.findViewById(R.id.chatMessageApptMinPerUse);
        ImageView chatMessageReadStatus = vi.findViewById(R.id.chatMessageReadStatus);
        TextView chatMessageApptServiceId = vi.findViewById(R.id.chatMessageApptServiceId);

        TextView chatMessageRecordPrimaryField = vi.findViewById(R.id.chatMessageRecordPrimaryField);
        TextView chatMessageRecordPrimaryKey = vi.findViewById(R.id.chatMessageRecordPrimaryKey);
        TextView chatMessageRecordSecondaryField = vi.findViewById(R.id.chatMessageRecordSecondaryField);
        TextView chatMessageRecordSecondaryKey = vi.findViewById(R.id.chatMessageRecordSecondaryKey);
        TextView chatMessageRecordTernaryField = vi.findViewById(R.id.chatMessageRecordTernaryField);
        TextView chatMessageRecordTernaryKey = vi.findViewById(R.id.chatMessageRecordTernaryKey);

        RelativeLayout chatMessageLayout = vi.findViewById(R.id.chatMessageLayout);
        RelativeLayout chatMessageSelfLayout = vi.findViewById(R.id.chatMessageSelfLayout);
        RelativeLayout chatMessageBookApptLayout = vi.findViewById(R.id.chatMessageBookApptLayout);
        RelativeLayout chatMessageRecordLayout = vi.findViewById(R.id.chatMessageRecordLayout);
        RelativeLayout chatMessageOrderMedLayout = vi.findViewById(R.id.chatMessageOrderMedLayout);
        RelativeLayout chatMessageDelayIntimateLayout = vi.findViewById(R.id.chatMessageDelayIntimateLayout);

        TextView chatMessageOrderMedPrimaryValue = vi.findViewById(R.id.chatMessageOrderMedPrimaryValue);
        TextView chatMessageOrderMedSecondaryValue = vi.findViewById(R.id.chatMessageOrderMedSecondaryValue);
        TextView chatMessageOrderMedTernaryValue = vi.findViewById(R.id.chatMessageOrderMedTernaryValue);
        TextView chatMessageOrderMedPrimaryFields = vi.findViewById(R.id.chatMessageOrderMedPrimaryFields);
        TextView chatMessageOrderMedSecondaryFields = vi.findViewById(R.id.chatMessageOrderMedSecondaryFields);
        TextView chatMessageOrderMedTernaryFields = vi.findViewById(R.id.chatMessageOrderMedTernaryFields);
        TextView chatMessageOrderMedTopText = vi.findViewById(R.id.chatMessageOrderMedTopText);
        TextView chatMessageOrderMedRecordId = vi.findViewById(R.id.chatMessageOrderMedRecordId);
        TextView chatMessageOrderMedAddressId = vi.findViewById(R.id.chatMessageOrderMedAddressId);
        TextView chatMessageOrderMedAddress = vi.findViewById(R.id.chatMessageOrderMedAddress);
        TextView chatMessageOrderMedContactPerson = vi.findViewById(R.id.chatMessageOrderMedContactPerson);
        TextView chatMessageOrderMedContactNo = vi.findViewById(R.id.chatMessageOrderMedContactNo);
        TextView chatMessageOrderMedRecordImg = vi.findViewById(R.id.chatMessageOrderMedRecordImg);

        TextView chatMessageDelayIntimateTopText = vi.findViewById(R.id.chatMessageDelayIntimateTopText);
        Button chatMessageDelayIntimateInform = vi.findViewById(R.id.chatMessageDelayIntimateInform);
        Button chatMessageDelayIntimateCancelAppt = vi.findViewById(R.id.chatMessageDelayIntimateCancelAppt);

        // ll4 to ll7 come from the row layout; the code below resets ll4, ll5, ll6 and ll7 on
        // every bind before any type block runs.
        LinearLayout ll4 = vi.findViewById(R.id.ll4);
        LinearLayout ll7 = vi.findViewById(R.id.ll7);
        LinearLayout ll5 = vi.findViewById(R.id.ll5);
        LinearLayout ll6 = vi.findViewById(R.id.ll6);
        TextView chatMessageRecordPrimaryFields = vi.findViewById(R.id.chatMessageRecordPrimaryFields);
        TextView chatMessageRecordSecondaryFields = vi.findViewById(R.id.chatMessageRecordSecondaryFields);

        // The extra sub-rows and their field labels start hidden on every bind; only the BookApt
        // subtype "2" block and the BookAptDocList block turn them back on.
        ll5.setVisibility(View.GONE);
        ll6.setVisibility(View.GONE);
        chatMessageRecordPrimaryFields.setVisibility(View.GONE);
        chatMessageRecordSecondaryFields.setVisibility(View.GONE);

        // ll4 gets a weight of 0.33 inside its LinearLayout parent, with wrap-content width and
        // match-parent height.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0.33f
        );
        ll4.setLayoutParams(param);
        // ll7 is given RelativeLayout params, which assumes its parent in the row layout is a
        // RelativeLayout.
        ll7.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The fresh map is replaced at once by the row's own map, so post always refers to the
        // entry in data, not a copy.
        HashMap<String, String> post = new HashMap<String, String>();
        post = data.get(position);

        // The host is matched by simple class name, ignoring case, so on a screen named
        // MainActivity both time stamps stay hidden for every row type; on other screens their
        // visibility is not reset here.
        if(activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
            chatMessageApptTime.setVisibility(View.GONE);
            chatMessageSelfTime.setVisibility(View.GONE);
        }

        // The user's own message: right-aligned, white text on a primary-tinted bubble, with an
        // optional read tick.
        if (post.get("Type").equalsIgnoreCase("Self")) {
            // Upper-cases only the first character; ChatMessage must hold at least one character,
            // because substring(0, 1) throws on an empty string. For example, "hello" becomes
            // "Hello".
            chatMessageSelfMsg.setText(post.get("ChatMessage").substring(0, 1).toUpperCase() + post.get("ChatMessage").substring(1));
            chatMessageSelfMsg.setTextColor(Color.WHITE);

            chatMessageSelfTime.setText(post.get("ChatTime"));
            chatMessageSelfTime.setTextColor(Color.WHITE);

            // The time sits below the message text; on ChatViewActivity it also sits to the right
            // of the tick, through the extra rule added below.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.BELOW, chatMessageSelfMsg.getId());

            // Read ticks appear only on a host whose simple class name is ChatViewActivity;
            // elsewhere the tick view keeps whatever visibility the recycled row had.
            if(activity.getClass().getSimpleName().equalsIgnoreCase("ChatViewActivity")) {

                chatMessageSelfReadStatus.setVisibility(View.VISIBLE);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, chatMessageSelfReadStatus.getId());

                // ChatRead must be present here. The default is a single tick in the default icon
                // colour, and only the value "1" switches it to a double tick in the success
                // colour.
                String readStatus = post.get("ChatRead");
                chatMessageSelfReadStatus.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
                chatMessageSelfReadStatus.setImageDrawable(vi.getResources().getDrawable(R.drawable.ic_tick));
                if (readStatus.equalsIgnoreCase("1")) {
                    chatMessageSelfReadStatus.setImageDrawable(vi.getResources().getDrawable(R.drawable.ic_double_tick));
                    chatMessageSelfReadStatus.setColorFilter(vi.getResources().getColor(R.color.colorSuccess), PorterDuff.Mode.SRC_IN);
                }
            }
            chatMessageSelfTime.setLayoutParams(layoutParams);

            // The bubble wraps its width, hugs the end edge with 20 px at the end and 80 px at the
            // start, and has a 10 px top margin. Other types mirror these margins on the start
            // side.
            layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.setMarginEnd(20);
            layoutParams.setMarginStart(80);
            layoutParams.topMargin = (10);

            chatMessageLayout.setLayoutParams(layoutParams);

            // MULTIPLY tints the bubble's existing background drawable toward the primary colour,
            // and the same drawable object is set back on the view.
            Drawable background = chatMessageLayout.getBackground();
            background.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(background);

            // Exactly one of the five content layouts is left visible; every type block repeats
            // this pattern for its own layout.
            chatMessageSelfLayout.setVisibility(View.VISIBLE);
            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        }

        // Content is filled only when BookAptChatSubType is "2". Any other subtype shows only the
        // appointment layout, with whatever text the recycled row held.
        if (post.get("Type").equalsIgnoreCase("BookApt")) {

            chatMessageBookApptLayout.setVisibility(View.VISIBLE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);

            // Subtype "2" fills the appointment card. The ids, service id, time and
            // minutes-per-use go into TextViews that the row click listener later reads back to
            // build the booking Intent.
            if (post.get("BookAptChatSubType").equalsIgnoreCase("2")) {
                // BookAptChatMessage must be non-empty for the first-letter upper-casing. The
                // resulting text is also what the click listener compares against "Instant Video",
                // "Chat" and "Video".
                chatMessageApptType.setText(post.get("BookAptChatMessage").substring(0, 1).toUpperCase() + post.get("BookAptChatMessage").substring(1));
                chatMessageApptType.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                chatMessageApptSlot.setVisibility(View.VISIBLE);
                chatMessageApptPrice.setVisibility(View.VISIBLE);
                chatMessageApptId.setText(post.get("BookAptId"));
                chatMessageApptServiceId.setText(post.get("BookAptServiceId"));
                chatMessageApptTime.setText(post.get("BookApptTime"));
                chatMessageApptMinPerUse.setText(post.get("BookAptMinPerUse"));

                // Both sub-rows are shown, with their field labels blanked, so the card shows
                // values without captions.
                ll5.setVisibility(View.VISIBLE);
                ll6.setVisibility(View.VISIBLE);
                chatMessageRecordPrimaryFields.setVisibility(View.VISIBLE);
                chatMessageRecordSecondaryFields.setVisibility(View.VISIBLE);
                chatMessageRecordPrimaryFields.setText("");
                chatMessageRecordSecondaryFields.setText("");

                // Places the appointment time under the slot line; the ShowRecord block re-anchors
                // the same view under ll1 instead.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                layoutParams.addRule(RelativeLayout.BELOW, chatMessageApptSlot.getId());
                chatMessageApptTime.setLayoutParams(layoutParams);

                // Left-aligned bubble filling the width, with 20 px start margin, 80 px end margin
                // and a 10 px top margin.
                layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.setMarginStart(20);
                layoutParams.setMarginEnd(80);
                layoutParams.topMargin = (10);

                // The incoming-message bubbles are tinted with the same fixed hex colour in
                // MULTIPLY mode.
                Drawable background = chatMessageLayout.getBackground();
                background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
                chatMessageLayout.setBackground(background);
                chatMessageLayout.setLayoutParams(layoutParams);

                chatMessageApptPrice.setText(post.get("BookAptChatPrice"));
                chatMessageApptSlot.setText(post.get("BookAptChatSlot"));
            }
        }

        // Shows a record card of three label and value pairs. Missing keys yield null from the
        // map, and null is passed straight to setText.
        if (post.get("Type").equalsIgnoreCase("ShowRecord")) {

            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.VISIBLE);

            chatMessageRecordPrimaryField.setText(post.get("RecordPrimaryField"));
            chatMessageRecordPrimaryKey.setText(post.get("RecordPrimary"));
            chatMessageRecordSecondaryField.setText(post.get("RecordSecondaryField"));
            chatMessageRecordSecondaryKey.setText(post.get("RecordSecondary"));
            chatMessageRecordTernaryField.setText(post.get("RecordTernaryField"));
            chatMessageRecordTernaryKey.setText(post.get("RecordTernary"));

            // ll1 is looked up only here, because only this block anchors the appointment time
            // beneath it.
            LinearLayout ll1 = vi.findViewById(R.id.ll1);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.BELOW, ll1.getId());
            chatMessageApptTime.setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.setMarginStart(20);
            layoutParams.setMarginEnd(80);
            layoutParams.topMargin = (10);

            Drawable background = chatMessageLayout.getBackground();
            background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(background);
            chatMessageLayout.setLayoutParams(layoutParams);

            // Repeats the visibility settings made at the top of this block and also hides the
            // other three content layouts.
            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.VISIBLE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        }

        // Fills the medicine-order card. The record, address, contact and image fields go into
        // TextViews that the OrderMed click path reads back to start MedicineOrderConfirmActivity.
        if (post.get("Type").equalsIgnoreCase("OrderMed")) {
            chatMessageOrderMedPrimaryValue.setText(post.get("PrimaryVal"));
            chatMessageOrderMedSecondaryValue.setText(post.get("SecondaryVal"));
            // TernaryVal must be present; an empty value is shown as "NA" unless the "Last" branch
            // below replaces it.
            if (post.get("TernaryVal").equalsIgnoreCase("")) {
                chatMessageOrderMedTernaryValue.setText("NA");
            }else{
                chatMessageOrderMedTernaryValue.setText(post.get("TernaryVal"));
            }
            chatMessageOrderMedTopText.setText(post.get("OrderTopText"));
            chatMessageOrderMedRecordId.setText(post.get("OrderRecordId"));
            chatMessageOrderMedAddressId.setText(post.get("OrderAddId"));
            chatMessageOrderMedAddress.setText(post.get("OrderAdd"));
            chatMessageOrderMedContactPerson.setText(post.get("OrderContactPerson"));
            chatMessageOrderMedContactNo.setText(post.get("OrderContactNumber"));
            chatMessageOrderMedRecordImg.setText(post.get("OrderRecordImg"));

            // Only for "Last" orders are the captions changed, the date reformatted and the
            // numeric status code turned into a label.
            if (post.get("OrderType").equalsIgnoreCase("Last")) {
                chatMessageOrderMedPrimaryFields.setText("Order No.");
                chatMessageOrderMedTernaryFields.setText("Status");
                // Reformats a value such as "yyyy-MM-dd HH:mm:ss" into a date line and a time line
                // ("dd/MM/yyyy", newline, "HH:mm"); if parsing fails, the raw SecondaryVal set
                // above stays.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = sdf.parse(post.get("SecondaryVal"));
                    SimpleDateFormat sdfs = new SimpleDateFormat("dd/MM/yyyy \nHH:mm");
                    chatMessageOrderMedSecondaryValue.setText(sdfs.format(date));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // TernaryVal must be a decimal integer here, because parseInt runs outside the try
                // above: an empty or non-numeric value throws from getView. Codes 0 to 11 map to
                // labels; any other number keeps the raw value set earlier, so 12 shows "12".
                switch (Integer.parseInt(post.get("TernaryVal"))) {
                    case 0:
                        chatMessageOrderMedTernaryValue.setText("Request Placed");
                        break;
                    case 1:
                        chatMessageOrderMedTernaryValue.setText("Order Seen");
                        break;
                    case 2:
                        chatMessageOrderMedTernaryValue.setText("Order Accepted");
                        break;
                    case 3:
                        chatMessageOrderMedTernaryValue.setText("Order Decline");
                        break;
                    case 4:
                        chatMessageOrderMedTernaryValue.setText("Order Expired");
                        break;
                    case 5:
                        chatMessageOrderMedTernaryValue.setText("Out For Delivery");
                        break;
                    case 6:
                        chatMessageOrderMedTernaryValue.setText("Order Reschedule");
                        break;
                    case 7:
                        chatMessageOrderMedTernaryValue.setText("Order Cancelled");
                        break;
                    case 8:
                        chatMessageOrderMedTernaryValue.setText("Order Delivered");
                        break;
                    case 9:
                        chatMessageOrderMedTernaryValue.setText("Delivery Failed");
                        break;
                    case 10:
                        chatMessageOrderMedTernaryValue.setText("Delivery Refused");
                        break;
                    case 11:
                        chatMessageOrderMedTernaryValue.setText("Cancelled By You");
                        break;
                }
            }

            // Same left-aligned, grey-tinted bubble as the other incoming types.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.setMarginStart(20);
            layoutParams.setMarginEnd(80);
            layoutParams.topMargin = (10);

            Drawable background = chatMessageLayout.getBackground();
            background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(background);
            chatMessageLayout.setLayoutParams(layoutParams);

            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.VISIBLE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        }

        // A doctor entry reuses the appointment card: the name goes into the type line, the
        // specialty into the price line, and the doctor id into the hidden id view for the click
        // path.
        if (post.get("Type").equalsIgnoreCase("BookAptDocList")) {
            // BookAptDocName must be non-empty for the first-letter upper-casing.
            chatMessageApptType.setText(post.get("BookAptDocName").substring(0, 1).toUpperCase() + post.get("BookAptDocName").substring(1));
            chatMessageApptType.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            chatMessageApptSlot.setVisibility(View.GONE);
            chatMessageApptPrice.setVisibility(View.VISIBLE);
            chatMessageApptId.setText(post.get("BookAptDocId"));
            chatMessageApptPrice.setText(post.get("BookAptDocSpec"));

            // The captions are set before the sub-rows are shown, so the card reads "Name" and
            // "Specialist" beside the values.
            chatMessageRecordPrimaryFields.setText("Name");
            chatMessageRecordSecondaryFields.setText("Specialist");

            // Only ll5 is shown here; ll6 stays hidden, unlike the BookApt subtype "2" card, which
            // shows both.
            ll5.setVisibility(View.VISIBLE);
            ll6.setVisibility(View.GONE);
            chatMessageRecordPrimaryFields.setVisibility(View.VISIBLE);
            chatMessageRecordSecondaryFields.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.setMarginStart(20);
            layoutParams.setMarginEnd(80);
            layoutParams.topMargin = (10);

            Drawable background = chatMessageLayout.getBackground();
            background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(background);
            chatMessageLayout.setLayoutParams(layoutParams);

            chatMessageBookApptLayout.setVisibility(View.VISIBLE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        }

        // Delay notice with two buttons: one cancels the listed appointments, the other sends an
        // inform request built from the delay amount and unit.
        if (post.get("Type").equalsIgnoreCase("DelayIntimate")) {
            // ChatMessage must be non-empty for the first-letter upper-casing.
            chatMessageDelayIntimateTopText.setText(post.get("ChatMessage").substring(0, 1).toUpperCase() + post.get("ChatMessage").substring(1));

            // SRC_IN replaces the cancel button's background colour with the danger colour while
            // keeping its shape.
            Drawable background = chatMessageDelayIntimateCancelAppt.getBackground();
            background.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN));
            chatMessageDelayIntimateCancelAppt.setBackground(background);

            // A ChatStatus of "1" hides both buttons; any other value shows them, and this must be
            // set on every bind because rows are reused.
            if (post.get("ChatStatus").equalsIgnoreCase("1")) {
                chatMessageDelayIntimateInform.setVisibility(View.GONE);
                chatMessageDelayIntimateCancelAppt.setVisibility(View.GONE);
            } else {
                chatMessageDelayIntimateInform.setVisibility(View.VISIBLE);
                chatMessageDelayIntimateCancelAppt.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.setMarginStart(20);
            layoutParams.setMarginEnd(80);
            layoutParams.topMargin = (10);

            background = chatMessageLayout.getBackground();
            background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(background);
            chatMessageLayout.setLayoutParams(layoutParams);

            // Request payload sent to the assistant when the user chooses to inform about the delay
            String inform = "{\"result\":{\"parameters\":{\"Delay\":\"late\",\"appointment\":\"\",\"intimate\":\"inform\",\"appointments-type\":\"\",\"duration\":{\"amount\":" + post.get("DelayAmt") + ",\"unit\":" + post.get("DelayUnit") + "},\"type\":\"delay_intimation\"}}}";

            // Captured as a final local variable so the anonymous listener below uses this row's
            // ids, not those of a later binding.
            final String apptIds = post.get("DelayApptIds");

            // Errors from cancelAppt are caught and printed, so a failed cancel leaves the row as
            // it is.
            chatMessageDelayIntimateCancelAppt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        fragment.cancelAppt(apptIds);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The payload string is parsed into a JSONObject only when the button is clicked;
            // DelayAmt and DelayUnit are inserted without quotes, and a parse error is caught and
            // printed instead of reaching getAiRequest.
            chatMessageDelayIntimateInform.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        JSONObject jsonObject = new JSONObject(inform);
                        fragment.getAiRequest(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The delay layout is the only visible content layout for this type.
            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.VISIBLE);
        }

        // An error reuses the self-message layout but aligns it to the start, colours the text
        // with the primary colour and hides the read tick.
        if(post.get("Type").equalsIgnoreCase("Error")){
            // ChatMessage must be non-empty for the first-letter upper-casing.
            chatMessageSelfMsg.setText(post.get("ChatMessage").substring(0,1).toUpperCase() + post.get("ChatMessage").substring(1));
            chatMessageSelfMsg.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

            chatMessageSelfTime.setText(post.get("ChatTime"));
            chatMessageSelfTime.setTextColor(Color.BLACK);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.BELOW, chatMessageSelfMsg.getId());

            chatMessageSelfTime.setLayoutParams(layoutParams);
            // The tick is hidden explicitly because a recycled Self row on ChatViewActivity may
            // have left it visible.
            chatMessageSelfReadStatus.setVisibility(View.GONE);

            // Wrap-content width keeps the error bubble sized to its text, as for Self, but with
            // mirrored start-side margins.
            layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.setMarginStart(20);
            layoutParams.setMarginEnd(80);
            layoutParams.topMargin = (10);

            Drawable background = chatMessageLayout.getBackground();
            background.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(background);
            chatMessageLayout.setLayoutParams(layoutParams);

            chatMessageBookApptLayout.setVisibility(View.GONE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.VISIBLE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        }

        // The TextViews belong to this row, and rebinding the row replaces the listener.
        final String type = post.get("Type");

        // One listener per bind, chosen by the captured type. BookApt and BookAptDocList read
        // values back from the row's TextViews, so what getView wrote there is what gets sent.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For BookApt, the first-letter-capitalised appointment type text decides the
                // target: "Instant Video" opens slot booking, and anything else goes to order
                // confirmation.
                if (type.equalsIgnoreCase("BookApt")) {
                    // Compares ignoring case, so "Instant video" also matches. The minutes-per-use
                    // text is passed under the "slot_saas_id" key.
                    if (((TextView) v.findViewById(R.id.chatMessageApptType)).getText().toString().equalsIgnoreCase("Instant Video")) {
                        Intent intent = new Intent(activity, BookSlotActivity.class);
                        intent.putExtra("slot_saas_id", ((TextView) v.findViewById(R.id.chatMessageApptMinPerUse)).getText().toString());
                        intent.putExtra("slot_service_price", ((TextView) v.findViewById(R.id.chatMessageApptPrice)).getText().toString());
                        intent.putExtra("slot_service_name", "Instant Video Consult");
                        intent.putExtra("slot_service_id", ((TextView) v.findViewById(R.id.chatMessageApptId)).getText().toString());
                        activity.startActivity(intent);
                    } else {
                        // The defaults are the whole slot text and today's date in "MMM dd, yyyy";
                        // for non-"Chat" types the split slot tokens replace both.
                        Intent intent = new Intent(activity, ConfirmOrderActivity.class);
                        TextView textView = v.findViewById(R.id.chatMessageApptSlot);
                        // The slot text is expected as a date in "dd-MM-yyyy", a space, then a
                        // 24-hour time in "HH:mm". Its first two tokens are reformatted below.
                        String text[] = textView.getText().toString().split(" ");

                        // Set first, so that a "Chat" type or a parse failure still sends a usable
                        // time_slot and date.
                        intent.putExtra("time_slot", textView.getText().toString());
                        intent.putExtra("date", new SimpleDateFormat("MMM dd, yyyy").format(new Date()));

                        try {
                            // "Chat" appointments skip the reformatting and keep the whole slot
                            // text and today's date.
                            if (!((TextView) v.findViewById(R.id.chatMessageApptType)).getText().toString().equalsIgnoreCase("Chat")) {

                                // Parsing and re-formatting with "HH:mm" normalises the time
                                // token; for example "9:05" becomes "09:05". A slot without a
                                // space leaves text[1] missing, which throws and is caught below,
                                // keeping the defaults.
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                Date d = sdf.parse(text[1]);
                                sdf = new SimpleDateFormat("HH:mm");

                                text[1] = sdf.format(d);

                                // The date token is converted from "dd-MM-yyyy" to "MMM dd, yyyy",
                                // the same format as the default date. Both extras are written
                                // only after both tokens parse, so a bad date keeps the full-slot
                                // defaults.
                                sdf = new SimpleDateFormat("dd-MM-yyyy");
                                Date date = sdf.parse(text[0]);
                                sdf = new SimpleDateFormat("MMM dd, yyyy");

                                text[0] = sdf.format(date);
                                intent.putExtra("time_slot", text[1]);
                                intent.putExtra("date", text[0]);
                            }
                        } catch (Exception je) {
                            je.printStackTrace();
                        }
                        Log.d("Slot Time", textView.getText().toString());
                        intent.putExtra("price", ((TextView) v.findViewById(R.id.chatMessageApptPrice)).getText().toString());

                        TextView view = v.findViewById(R.id.chatMessageApptType);
                        // The service name defaults to the type text, and "Video" or "Chat" get "
                        // Consult" appended, so "Video" is sent as "Video Consult".
                        intent.putExtra("slot_service", view.getText().toString());
                        if (view.getText().toString().equalsIgnoreCase("Video") || view.getText().toString().equalsIgnoreCase("Chat")) {
                            intent.putExtra("slot_service", view.getText().toString() + " Consult");
                        }
                        // The appointment id is sent as "slot_prod_id" and the separate service id
                        // as "slot_service_id".
                        intent.putExtra("slot_prod_id", ((TextView) v.findViewById(R.id.chatMessageApptId)).getText().toString());
                        intent.putExtra("slot_service_id", ((TextView) v.findViewById(R.id.chatMessageApptServiceId)).getText().toString());
                        activity.startActivity(intent);
                    }
                } else if (type.equalsIgnoreCase("ShowRecord")) {

                } else if (type.equalsIgnoreCase("OrderMed")) {


                    // The captured TextViews are the ones of the row being bound, so the Intent
                    // carries the record, address and contact values written by the OrderMed
                    // block.
                    Intent intent = new Intent(activity, MedicineOrderConfirmActivity.class);
                    intent.putExtra("RecordId", chatMessageOrderMedRecordId.getText().toString());
                    intent.putExtra("AddressId", chatMessageOrderMedAddressId.getText().toString());
                    intent.putExtra("Address", chatMessageOrderMedAddress.getText().toString());
                    intent.putExtra("Name", chatMessageOrderMedContactPerson.getText().toString());
                    intent.putExtra("Phone", chatMessageOrderMedContactNo.getText().toString());
                    // Only the image value is trimmed before it is sent; the other extras are sent
                    // exactly as the row shows them.
                    intent.putExtra("RecordImg", chatMessageOrderMedRecordImg.getText().toString().trim());

                    activity.startActivity(intent);
                } else if (type.equalsIgnoreCase("BookAptDocList")) {
                        // Passes the doctor id and the first-letter-capitalised name that the
                        // BookAptDocList block wrote into the card.
                        fragment.getDocDetail(chatMessageApptId.getText().toString(), chatMessageApptType.getText().toString());
                }
            }
        });
        // The same view instance is returned on reuse, now rebound with this position's data and
        // listener.
        return vi;
    }
}
