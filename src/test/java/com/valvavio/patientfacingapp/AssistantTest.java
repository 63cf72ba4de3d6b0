/*
 * Drives the assistant chat tab inside MainActivity: startAssistant logs patient 1 in, builds
 * MainActivity, settles, and takes the chat list from the AssistanceTabActivity fragment. ask
 * types a message, clicks send and waits until at least two rows are added: the echoed message and
 * the first reply row. It returns the index of that reply row. Rows are read through the adapter's
 * getView, so positions beyond the screen still work. Tests change backend.data before
 * startAssistant to shape the replies and then check what clicking a reply starts or changes in
 * the data.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The assistant chat: booking, records, orders, running late and anything else.
 */
public class AssistantTest extends AppTestCase {

    /**
     * Set by startAssistant; every other helper depends on it having run first.
     */
    private MainActivity main;
    private ListView chat;

    private void startAssistant() throws Exception {
        loginPatient();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Settling lets the fragments attach and their first loads finish before they are
        // searched.
        settle();
        View assistant = null;
        // If no AssistanceTabActivity fragment is found, assistant stays null and the next
        // statement throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssistanceTabActivity) {
                assistant = fragment.getView();
            }
        }
        chat = assistant.findViewById(R.id.chatRoomList);
    }

    /** Sends a message and waits for the reply rows, returning the index of the first. */
    private int ask(String text) throws Exception {
        // The sent message lands at index before, so the reply starts at before + 1.
        final int before = chat.getAdapter().getCount();
        ((EditText) main.findViewById(R.id.chatRoomMessageEt)).setText(text);
        main.findViewById(R.id.chatRoomSendBtn).performClick();
        // Waiting for more than before + 1 rows means the echo and at least one reply row have
        // arrived.
        waitFor(() -> chat.getAdapter().getCount() > before + 1);
        return before + 1;
    }

    private View row(int position) {
        ListAdapter adapter = chat.getAdapter();
        // A null convertView makes the adapter build a fresh row for any position, whether or not
        // it is on screen.
        return adapter.getView(position, null, chat);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void askingToBookListsDoctorsThenTheirOffers() throws Exception {
        JSONObject video = backend.data.getJSONArray("doctors").getJSONObject(0).getJSONObject("video").getJSONObject("schedule");
        video.put("from", "12:00").put("to", "13:00");
        backend.data.getJSONArray("doctors").getJSONObject(0).getJSONObject("chat").put("desc", "Unlimited");
        startAssistant();
        int first = ask("I want to book a doctor");
        View doctor = row(first + 1);
        assertEquals(View.VISIBLE, doctor.findViewById(R.id.chatMessageBookApptLayout).getVisibility());
        assertEquals("Dr. Asha Rao", text(doctor, R.id.chatMessageApptType));
        // Other values are stored in preferences before the click, so the later checks that doctor
        // 101 is used prove the click takes its doctor from the row and not from the stored
        // preference.
        main.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE).edit()
                .putString("docId", "102").putString("docName", "Dr. Vikram Shah").commit();
        final int before = chat.getAdapter().getCount();
        doctor.performClick();
        // Exactly six rows follow the click: the echoed doctor name at before, then the offer rows
        // starting at before + 1.
        waitFor(() -> chat.getAdapter().getCount() == before + 6);
        assertEquals("Dr. Asha Rao", text(row(before), R.id.chatMessageSelfMsg));
        View videoRow = row(before + 1);
        assertEquals("Video", text(videoRow, R.id.chatMessageApptType));
        assertEquals("INR. 500", text(videoRow, R.id.chatMessageApptPrice));
        String slot = text(videoRow, R.id.chatMessageApptSlot);
        assertTrue(slot, slot.endsWith(" 12:00"));
        videoRow.performClick();
        Intent confirm = nextStarted(main);
        assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("12:00", confirm.getStringExtra("time_slot"));
        // The slot text is "dd-MM-yyyy HH:mm"; its date part is reformatted to "MMM dd, yyyy", the
        // form ConfirmOrderActivity receives.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new SimpleDateFormat("dd-MM-yyyy").parse(slot.split(" ")[0])),
                confirm.getStringExtra("date"));
        assertEquals("Video Consult", confirm.getStringExtra("slot_service"));
        assertEquals("501", confirm.getStringExtra("slot_prod_id"));

        // Row before + 3 is the instant offer, which goes to BookSlotActivity instead of straight
        // to confirmation.
        row(before + 3).performClick();
        Intent instant = nextStarted(main);
        assertEquals(BookSlotActivity.class.getName(), instant.getComponent().getClassName());
        assertEquals("Instant Video Consult", instant.getStringExtra("slot_service_name"));
        assertEquals("15", instant.getStringExtra("slot_saas_id"));

        // Row before + 2 is the chat offer; confirming it must open the chat with doctor 101.
        row(before + 2).performClick();
        ConfirmOrderActivity order = Robolectric.buildActivity(ConfirmOrderActivity.class, nextStarted(main)).setup().get();
        order.findViewById(R.id.confirmOrderBtn).performClick();
        Intent opened = nextStarted(order);
        assertEquals("Dr. Asha Rao", opened.getStringExtra("ChatName"));
        assertEquals("101", opened.getStringExtra("ChatDocId"));
    }

    @Test
    public void askingForRecordsShowsTheLatestOnes() throws Exception {
        startAssistant();
        int first = ask("show my records");
        View record = row(first + 1);
        assertEquals(View.VISIBLE, record.findViewById(R.id.chatMessageRecordLayout).getVisibility());
        assertEquals("Task", text(record, R.id.chatMessageRecordPrimaryField));
        assertEquals("Walk 30 minutes", text(record, R.id.chatMessageRecordPrimaryKey));
        // The records reply takes exactly four rows, from first to first + 3.
        assertEquals(first + 4, chat.getAdapter().getCount());
    }

    @Test
    public void askingForOrdersShowsTheLastOneAndOpensIt() throws Exception {
        startAssistant();
        int first = ask("where are my medicines");
        // For orders, the reply's first row is the order itself rather than an introductory
        // message.
        View order = row(first);
        assertEquals("ORD-1001", text(order, R.id.chatMessageOrderMedPrimaryValue));
        assertEquals("Order Delivered", text(order, R.id.chatMessageOrderMedTernaryValue));
        order.performClick();
        Intent confirm = nextStarted(main);
        assertEquals(MedicineOrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("15", confirm.getStringExtra("RecordId"));
        assertEquals("1", confirm.getStringExtra("AddressId"));
        assertEquals("records/219/prescription.png", confirm.getStringExtra("RecordImg"));
    }

    @Test
    public void runningLateInformsTheDoctorOrCancels() throws Exception {
        // Seconds and nanos are dropped so the stored time is in "HH:mm" form, two hours after the
        // test starts.
        LocalDateTime soon = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0);
        JSONObject appointment = new JSONObject().put("id", 20).put("patient_id", 1).put("doctor_id", "101").put("product_id", "504")
                .put("saas_id", "s101c1").put("type", "Clinic").put("address", "").put("date", soon.toLocalDate().toString())
                .put("time", soon.toLocalTime().toString()).put("info", "1").put("approval", "0").put("status", "active")
                .put("cancel_reason", "0").put("cancel_by", "0");
        backend.data.getJSONArray("appointments").put(appointment);
        startAssistant();
        int first = ask("I am running late by 20 minutes");
        View late = row(first);
        assertEquals(View.VISIBLE, late.findViewById(R.id.chatMessageDelayIntimateLayout).getVisibility());
        late.findViewById(R.id.chatMessageDelayIntimateInform).performClick();
        // Inform sends the delay taken from the message, and the backend stores it as "20 min".
        waitFor(() -> appointment.has("delay"));
        assertEquals("20 min", appointment.getString("delay"));
        late.findViewById(R.id.chatMessageDelayIntimateCancelAppt).performClick();
        waitFor(() -> appointment.getString("status").equals("cancelled"));
        // Cancelling from the chat records the same reason "5" as cancelling from the appointment
        // list.
        assertEquals("5", appointment.getString("cancel_reason"));
    }

    @Test
    public void anythingElseSaysWhatTheAssistantCanDo() throws Exception {
        startAssistant();
        int first = ask("hello there");
        assertTrue(text(row(first), R.id.chatMessageSelfMsg).startsWith("I can book a doctor"));
        int count = chat.getAdapter().getCount();
        // Clearing the call log first means the check below covers only the blank message.
        backend.calls.clear();
        ((EditText) main.findViewById(R.id.chatRoomMessageEt)).setText("  ");
        main.findViewById(R.id.chatRoomSendBtn).performClick();
        settle();
        assertEquals(count, chat.getAdapter().getCount());
        // A whitespace-only message adds no row and sends no getAiResponse request.
        assertTrue(!backend.calls.contains("getAiResponse"));
    }
}
