/*
 * Covers booking end to end against backend.data: the specialty and doctor list, the doctor detail
 * with its cached offers, free slots by day, the rules text, confirmation, and chat and instant
 * consults. bookIntent stores doctor 101 in shared preferences and builds a BookSlotActivity
 * intent. startBooking builds the activity and waits until its loader is hidden. pickDay calls
 * onDateSet directly instead of using a picker. It waits for the slots and checks the shown date
 * label, which can differ from the requested day when that day has nothing free. slots, pickSlot
 * and selected read the grid's adapter.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Doctor list, doctor detail, free slots, rules, confirming, chat and instant consults.
 */
public class BookingTest extends AppTestCase {

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * commit writes the preferences synchronously, so the activity sees doctor 101 as soon as it
     * starts; the service id is always "601".
     */
    private Intent bookIntent(String service, String saasId, String price, String prodId) {
        RuntimeEnvironment.getApplication().getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE)
                .edit().putString("docId", "101").putString("docName", "Dr. Asha Rao").commit();
        return new Intent(RuntimeEnvironment.getApplication(), BookSlotActivity.class).putExtra("slot_service_name", service)
                .putExtra("slot_saas_id", saasId).putExtra("slot_service_price", price)
                .putExtra("slot_service_id", "601").putExtra("slot_prod_id", prodId);
    }

    private BookSlotActivity startBooking(Intent intent) throws Exception {
        // Waiting for the first load matters because slot and rule checks read views that the load
        // fills.
        BookSlotActivity book = Robolectric.buildActivity(BookSlotActivity.class, intent).setup().visible().get();
        waitForSlots(book);
        return book;
    }

    /**
     * Locale.US keeps English month abbreviations, so labels match the activity's "MMM dd, yyyy"
     * text whatever the default locale.
     */
    private static String dayLabel(int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(day.getTime());
    }

    /** Picks a day some days ahead, and returns its label. */
    private String pickDay(BookSlotActivity book, int daysAhead) throws Exception {
        return pickDay(book, daysAhead, daysAhead);
    }

    /** Picks a day some days ahead, checks the label of the day shown, and returns it. */
    private String pickDay(BookSlotActivity book, int daysAhead, int shownAhead) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        // Calendar.MONTH is zero-based and is passed unchanged, following the same convention as
        // DatePickerDialog's callback.
        book.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        waitForSlots(book);
        // shownAhead differs from daysAhead only when the activity moves past a full day, as when
        // day 7 is booked out and day 8 is shown.
        String label = dayLabel(shownAhead);
        assertEquals(label, text(book, R.id.bookCurrentDateTv));
        return label;
    }

    private void waitForSlots(final BookSlotActivity book) throws Exception {
        // A hidden loader is the only signal that a slot load has finished.
        waitFor(() -> book.findViewById(R.id.bookLoading).getVisibility() == View.GONE);
    }

    private List<String> slots(BookSlotActivity book) {
        GridView grid = book.findViewById(R.id.bookslotGridView);
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            slots.add((String) grid.getAdapter().getItem(i));
        }
        return slots;
    }

    private void pickSlot(BookSlotActivity book, int position) {
        GridView grid = book.findViewById(R.id.bookslotGridView);
        // Clicking a view from getView is enough for the adapter to record the pick, even though
        // the view is not attached to the grid.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    private String selected(BookSlotActivity book) throws Exception {
        GridView grid = book.findViewById(R.id.bookslotGridView);
        // The adapter keeps the pick in its selectedSlot field; an empty string means no slot is
        // picked.
        return ((BookSlotGridAdapter) grid.getAdapter()).selectedSlot;
    }

    @Test
    public void doctorListShowsSpecialtiesThenTheirDoctors() throws Exception {
        System.setProperty("appOrigin", "2");
        DocListActivity list = Robolectric.buildActivity(DocListActivity.class, new Intent().putExtra("CallingAction", "book"))
                .setup().visible().get();
        final ListView rows = list.findViewById(R.id.docNspecList);
        // The list starts by showing specialties as plain strings, two of them.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertEquals("Cardiology", rows.getAdapter().getItem(0));
        assertEquals("General Physician", rows.getAdapter().getItem(1));
        // Picking position 1 ("General Physician") swaps in a DocListAdapter that shows that
        // specialty's two doctors.
        rows.performItemClick(null, 1, 1);
        waitFor(() -> rows.getAdapter() instanceof DocListAdapter && rows.getChildCount() == 2);
        View first = rows.getChildAt(0);
        assertEquals("Dr. Asha Rao", ((TextView) first.findViewById(R.id.docListNameTv)).getText().toString());
        assertEquals("Rs. 500", ((TextView) first.findViewById(R.id.docListVideoCostTv)).getText().toString());
        assertEquals("Rs. 400", ((TextView) first.findViewById(R.id.docListClinicCostTv)).getText().toString());
        // The second doctor offers no chat, so its chat cost is hidden.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.docListChatCostTv).getVisibility());
        rows.getChildAt(1).findViewById(R.id.docListCardLayout).performClick();
        Intent detail = nextStarted(list);
        assertEquals(DoctorDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("doc_id"));
        // The calling action passes through unchanged to the detail screen.
        assertEquals("book", detail.getStringExtra("CallingAction"));
        // Back from the doctor list returns to specialties instead of closing the activity.
        list.onBackPressed();
        assertEquals("Specialties", list.getSupportActionBar().getTitle());
        assertEquals(2, rows.getAdapter().getCount());
        assertFalse(list.isFinishing());
        // Picking a specialty and pressing back at once, then settling, checks that the late
        // doctor answer does not bring the doctor list back.
        rows.performItemClick(null, 0, 0);
        list.onBackPressed();
        settle();
        assertFalse(rows.getAdapter() instanceof DocListAdapter);
    }

    private DoctorDetailActivity startDetail(Intent intent) throws Exception {
        DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class, intent).setup().visible().get();
        final ListView clinics = detail.findViewById(R.id.serviceTabClinicList);
        // Two clinic rows mark that the offers have loaded; every later detail start depends on
        // this.
        waitFor(() -> clinics.getAdapter() != null && clinics.getAdapter().getCount() == 2);
        return detail;
    }

    @Test
    public void doctorDetailShowsOffersAboutAndTheCacheOffline() throws Exception {
        AppConfigClass.doctorId = 101;
        backend.data.getJSONArray("doctors").getJSONObject(0).getJSONArray("clinics").getJSONObject(1).put("name", "Hill Street Care");
        final DoctorDetailActivity detail = startDetail(new Intent().putExtra("doc_id", "101"));
        // The image check waits until the downloaded picture is set as a BitmapDrawable.
        waitFor(() -> text(detail, R.id.docDetailName).equals("Dr. Asha Rao")
                && ((ImageView) detail.findViewById(R.id.docDetailImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals("General Physician, Cardiology", text(detail, R.id.docDetailSpec));
        assertEquals("INR. 500", text(detail, R.id.serviceTabVideoCost));
        assertEquals("INR. 200", text(detail, R.id.serviceTabChatCost));
        assertEquals("INR. 700", text(detail, R.id.serviceTabInstantCost));
        // The about tab fills in separately from the offers, so it needs its own wait.
        waitFor(() -> text(detail, R.id.aboutTabExpTv).equals("12 years Of Experience"));
        assertTrue(text(detail, R.id.aboutTabQualiTv).contains("MD (Medicine)"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network makes the next activity see no connection. Its offers and
        // prices can then only come from what the first load saved.
        shadowOf(cm).setActiveNetworkInfo(null);
        DoctorDetailActivity offline = startDetail(new Intent().putExtra("doc_id", "101"));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.serviceTabVideoCard).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.serviceTabEmptyText).getVisibility());
        assertEquals("INR. 200", text(offline, R.id.serviceTabChatCost));
        assertEquals("INR. 700", text(offline, R.id.serviceTabInstantCost));
        // Clicking an offer from the saved data still passes the video saas id and product id on
        // to booking.
        offline.findViewById(R.id.serviceTabVideoCard).performClick();
        Intent video = nextStarted(offline);
        assertEquals("s101v", video.getStringExtra("slot_saas_id"));
        assertEquals("501", video.getStringExtra("slot_prod_id"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Removing the first doctor, the one this detail loads, makes the online load fail. The
        // saved offers must stay visible and the loader must be hidden.
        backend.data.getJSONArray("doctors").remove(0);
        DoctorDetailActivity failed = startDetail(new Intent().putExtra("doc_id", "101"));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.serviceTabVideoCard).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.serviceTabLoader).getVisibility());
    }

    @Test
    public void freeSlotsFollowTheChosenDayAndClearThePickedTime() throws Exception {
        final BookSlotActivity book = startBooking(bookIntent("Video Consult", "s101v", "INR. 500", "501"));
        pickDay(book, 7);
        // Doctor 101's video schedule gives 30-minute slots from 09:00 up to but not including
        // 13:00: eight slots.
        assertEquals("[09:00, 09:30, 10:00, 10:30, 11:00, 11:30, 12:00, 12:30]", slots(book).toString());
        pickSlot(book, 1);
        assertEquals("09:30", selected(book));
        // Moving to the next day reloads the slots and clears the picked time.
        book.findViewById(R.id.bookGotoNextTv).performClick();
        waitForSlots(book);
        assertEquals(dayLabel(8), text(book, R.id.bookCurrentDateTv));
        assertEquals("", selected(book));
        pickSlot(book, 0);
        pickDay(book, 9);
        assertEquals("", selected(book));
        pickSlot(book, 0);
        book.findViewById(R.id.bookGotoEarliestTv).performClick();
        // Going to the earliest day clears the pick at once, before the reload finishes.
        assertEquals("", selected(book));
        waitForSlots(book);
        assertFalse(slots(book).isEmpty());
        // The loop books all eight video times on day 7 (09:00, 09:30, … 12:30) as active
        // appointments, so that day has no free slot.
        for (LocalTime time = LocalTime.of(9, 0); time.isBefore(LocalTime.of(13, 0)); time = time.plusMinutes(30)) {
            backend.data.getJSONArray("appointments").put(new JSONObject().put("saas_id", "s101v")
                    .put("date", LocalDate.now().plusDays(7).toString()).put("time", time.toString()).put("status", "active"));
        }
        // Asking for day 7 now shows day 8, the next day with a free slot.
        pickDay(book, 7, 8);
        book.findViewById(R.id.bookGotoNextTv).performClick();
        waitForSlots(book);
        assertEquals(dayLabel(9), text(book, R.id.bookCurrentDateTv));

        BookSlotActivity clinic = startBooking(bookIntent("Clinic 1", "s101c1", "INR. 400", "504"));
        pickDay(clinic, 7);
        // The clinic service has 20-minute slots from 10:00, six in all.
        assertEquals("[10:00, 10:20, 10:40, 11:00, 11:20, 11:40]", slots(clinic).toString());
        // Clinic bookings are paid at the clinic, and the price area says so.
        assertEquals("Pay At Clinic", text(clinic, R.id.bookPriceExtraTv));
    }

    @Test
    public void rulesFollowTheServiceMode() throws Exception {
        final BookSlotActivity video = startBooking(bookIntent("Video Consult", "s101v", "INR. 500", "501"));
        video.findViewById(R.id.ruleLayout).performClick();
        // Opening the rules shows the rules panel, and the text arrives by a separate request.
        assertEquals(View.VISIBLE, video.findViewById(R.id.bookRuleLayoutView).getVisibility());
        waitFor(() -> text(video, R.id.rulesText).startsWith("Join the video call"));
        assertTrue(text(video, R.id.rulesText).contains("1. Full refund up to 24 hours before"));
        video.findViewById(R.id.ruleResLayout).performClick();
        waitFor(() -> text(video, R.id.rulesText).startsWith("A video consult can be moved"));

        final BookSlotActivity instant = startBooking(bookIntent("Instant Video Consult", "15", "INR. 700", "503"));
        // Instant consults show their own rules text without any click.
        waitFor(() -> text(instant, R.id.rulesText).startsWith("The doctor calls you"));
        instant.findViewById(R.id.ruleCancelLayout).performClick();
        waitFor(() -> text(instant, R.id.rulesText).startsWith("An instant consult cannot be cancelled"));
    }

    @Test
    public void confirmingBooksTheSlotAndOpensAppointments() throws Exception {
        final BookSlotActivity book = startBooking(bookIntent("Video Consult", "s101v", "INR. 500", "501"));
        String day = pickDay(book, 7);
        book.findViewById(R.id.bookProceedBtn).performClick();
        // Proceeding without a slot shows a toast and starts nothing.
        waitForToast("Please Select A Slot");
        pickSlot(book, 0);
        book.findViewById(R.id.bookProceedBtn).performClick();
        Intent login = nextStarted(book);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Without a login token, proceeding sends the user to login and names the calling screen.
        assertEquals("BookSlotActivity", login.getStringExtra("CallingActivity"));

        loginPatient();
        book.findViewById(R.id.bookProceedBtn).performClick();
        Intent confirm = nextStarted(book);
        assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("09:00", confirm.getStringExtra("time_slot"));
        // The confirmation carries the same date label the booking screen showed.
        assertEquals(day, confirm.getStringExtra("date"));
        ConfirmOrderActivity order = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm).setup().get();
        assertEquals("Video Consult", text(order, R.id.confirmOrderService));
        order.findViewById(R.id.confirmOrderBtn).performClick();
        assertEquals(AppointmentActivity.class.getName(), nextStarted(order).getComponent().getClassName());

        BookSlotActivity again = startBooking(bookIntent("Video Consult", "s101v", "INR. 500", "501"));
        pickDay(again, 7);
        // The earlier booking took 09:00, so a fresh load of day 7 offers the other seven slots.
        assertFalse(slots(again).contains("09:00"));
        assertEquals(7, slots(again).size());
    }

    @Test
    public void chatConsultOpensTheNewChat() throws Exception {
        loginPatient();
        DoctorDetailActivity detail = startDetail(new Intent().putExtra("doc_id", "101").putExtra("CallingAction", "chat"));
        // With CallingAction "chat", the detail screen starts booking the chat consult itself once
        // its offers have loaded.
        Intent chat = nextStarted(detail);
        assertEquals("Chat Consult", chat.getStringExtra("slot_service_name"));
        BookSlotActivity book = startBooking(chat);
        book.findViewById(R.id.bookProceedBtn).performClick();
        Intent confirm = nextStarted(book);
        // A chat consult has no time slot; the time_slot extra carries the chat's duration text.
        assertEquals("Chat with the doctor for 7 days", confirm.getStringExtra("time_slot"));
        ConfirmOrderActivity order = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm).setup().get();
        order.findViewById(R.id.confirmOrderBtn).performClick();
        Intent view = nextStarted(order);
        assertEquals(ChatViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("2", view.getStringExtra("ChatId"));
        assertEquals("Dr. Asha Rao", view.getStringExtra("ChatName"));
        // Confirming adds a second chat to the data for doctor 101, and its id "2" is passed to
        // ChatViewActivity.
        assertEquals(101, backend.data.getJSONArray("chats").getJSONObject(1).getInt("doctor_id"));
    }

    @Test
    public void instantVideoBooksNowAndOpensTheCall() throws Exception {
        loginPatient();
        BookSlotActivity book = startBooking(bookIntent("Instant Video Consult", "15", "INR. 700", "503"));
        book.findViewById(R.id.bookProceedBtn).performClick();
        // An instant consult needs no slot and goes straight to InstantVideoActivity.
        Intent instant = nextStarted(book);
        assertEquals(InstantVideoActivity.class.getName(), instant.getComponent().getClassName());
        InstantVideoActivity start = Robolectric.buildActivity(InstantVideoActivity.class, instant).setup().get();
        start.findViewById(R.id.confirmOrderBtn).performClick();
        Intent video = nextStarted(start);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // Starting the call books a new appointment, the second in the data. Its id goes to
        // VideoActivity.
        assertEquals("2", video.getStringExtra("AppointmentId"));
        assertEquals("Instant Video Consult", backend.data.getJSONArray("appointments").getJSONObject(1).getString("type"));
    }
}
