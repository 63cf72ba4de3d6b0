/*
 * Drives AppointmentActivity, and the home rows that open it, against the test backend's JSON
 * data, checking row contents, reschedule, cancel, video join and the details dialog. Each test
 * first calls upcoming, which writes an appointment straight into backend.data and returns that
 * same JSONObject, so later assertions read the backend's edits off it. start then logs patient 1
 * in and builds the activity. It waits until every adapter row has a laid-out child and there are
 * at least two rows. After that, row 0 is the added upcoming appointment and row 1 is the past one
 * already in the data.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The appointment list: rows, reschedule, cancel, join and details.
 */
public class AppointmentTest extends AppTestCase {

    /** Adds an upcoming appointment of patient 1 with doctor 101 to the backend's data. */
    private JSONObject upcoming(String type, String saasId, LocalDateTime at) throws Exception {
        // The id is 10 plus the current number of appointments: with the one seeded past
        // appointment the first call gets 11 and the next 12, so ids stay distinct while nothing
        // is removed.
        JSONObject appointment = new JSONObject().put("id", 10 + backend.data.getJSONArray("appointments").length())
                .put("patient_id", 1).put("doctor_id", "101").put("product_id", "504").put("saas_id", saasId)
                .put("type", type).put("address", "12 Lake Road, Pune").put("date", at.toLocalDate().toString())
                .put("time", at.toLocalTime().withSecond(0).withNano(0).toString()).put("info", "1").put("approval", "0")
                .put("status", "active").put("cancel_reason", "0").put("cancel_by", "0");
        // The appointment must be appended before start(), because the activity reads the list
        // only when it loads.
        backend.data.getJSONArray("appointments").put(appointment);
        return appointment;
    }

    /**
     * Callers must add their upcoming appointment first, or the count never reaches two and
     * waitFor times out.
     */
    private AppointmentActivity start() throws Exception {
        loginPatient();
        AppointmentActivity screen = Robolectric.buildActivity(AppointmentActivity.class).setup().visible().get();
        final ListView list = screen.findViewById(R.id.appointList);
        // Every test adds an upcoming appointment to the data's past one, and both lists load.
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount() && list.getAdapter().getCount() >= 2);
        return screen;
    }

    /**
     * getChildAt counts laid-out children, so position matches the adapter position only while the
     * list is unscrolled.
     */
    private View row(AppointmentActivity screen, int position) {
        return ((ListView) screen.findViewById(R.id.appointList)).getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Both home rows open the same activity; nextStarted consumes each started intent, so the
     * second click is checked on its own.
     */
    @Test
    public void homeRowsOpenTheListOfUpcomingAndPastAppointments() throws Exception {
        loginPatient();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final ListView rows = main.findViewById(R.id.homeTabList);
        // More than one child is needed before rows 0 and 1 can both be clicked.
        waitFor(() -> rows.getChildCount() > 1);
        rows.getChildAt(0).findViewById(R.id.categoryCard).performClick();
        assertEquals(AppointmentActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        rows.getChildAt(1).findViewById(R.id.categoryCard).performClick();
        assertEquals(AppointmentActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        upcoming("Clinic", "s101c1", LocalDate.now().plusDays(7).atTime(10, 0));
        AppointmentActivity screen = start();
        View next = row(screen, 0);
        assertEquals("Dr. Asha Rao", text(next, R.id.appointListDocNameTv));
        assertEquals("Clinic", text(next, R.id.appointListTypeTv));
        // java.sql.Date.valueOf turns the LocalDate into a Date that SimpleDateFormat can format,
        // giving the "dd MMM yy" form the row uses.
        assertEquals(new SimpleDateFormat("dd MMM yy").format(java.sql.Date.valueOf(LocalDate.now().plusDays(7))),
                text(next, R.id.appointListDateTv));
        assertEquals("10:00", text(next, R.id.appointListTimeTv));
        assertEquals("12 Lake Road, Pune", text(next, R.id.appointListAddressTv));
        View past = row(screen, 1);
        assertEquals("10 Jan 26", text(past, R.id.appointListDateTv));
        assertEquals("Consulted", text(past, R.id.appointListInfoTv));
        // Past rows hide the cancel button, while upcoming rows keep it.
        assertEquals(View.GONE, past.findViewById(R.id.appointListCancelBtn).getVisibility());
    }

    @Test
    public void rescheduleMovesTheAppointmentToAFreeSlot() throws Exception {
        JSONObject appointment = upcoming("Video Consult", "s101v", LocalDate.now().plusDays(7).atTime(9, 0));
        AppointmentActivity screen = start();
        // Reschedule reuses the slot-booking panel inside the list screen rather than starting
        // another activity.
        row(screen, 0).findViewById(R.id.appointListRescheduleBtn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.appointBookSlotView).getVisibility());
        final GridView grid = screen.findViewById(R.id.appointSlotGrid);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // The slot string is read before the click so it can be compared with what the backend
        // stored.
        String slot = (String) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick();
        screen.findViewById(R.id.appointSlotConfirm).performClick();
        waitForToast("Appointment Rescheduled");
        assertEquals(slot, appointment.getString("time"));
        // The stored date must equal the day the panel was showing, and the next line shows that
        // day is not the original one.
        assertEquals(((TextView) screen.findViewById(R.id.appointSlotDate)).getText().toString(),
                new SimpleDateFormat("MMM dd, yyyy").format(java.sql.Date.valueOf(appointment.getString("date"))));
        assertNotEquals(LocalDate.now().plusDays(7).toString(), appointment.getString("date"));
    }

    @Test
    public void tooCloseToItsTimeAnAppointmentCannotChange() throws Exception {
        // Five minutes ahead falls inside the window where changes are refused; the time is taken
        // from the clock when the test runs.
        upcoming("Clinic", "s101c1", LocalDateTime.now().plusMinutes(5));
        AppointmentActivity screen = start();
        row(screen, 0).findViewById(R.id.appointListRescheduleBtn).performClick();
        waitForToast("Sorry You Can't Reschedule Your Appointment Now.");
        row(screen, 0).findViewById(R.id.appointListCancelBtn).performClick();
        waitForToast("Sorry You Can't Cancel Your Appointment Now.");
        // A refused reschedule must not open the slot panel.
        assertEquals(View.GONE, screen.findViewById(R.id.appointBookSlotView).getVisibility());
    }

    @Test
    public void cancelShowsTheAppointmentCancelledByThePatient() throws Exception {
        // An approval of "1" is what makes the approval label visible on row 0.
        JSONObject appointment = upcoming("Clinic", "s101c1", LocalDate.now().plusDays(7).atTime(10, 0)).put("approval", "1");
        final AppointmentActivity screen = start();
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.appointListApprovalTv).getVisibility());
        // Two more bookings, so the reloaded rows show upcoming ones where the old rows were.
        upcoming("Clinic", "s101c1", LocalDate.now().plusDays(8).atTime(10, 0));
        upcoming("Clinic", "s101c1", LocalDate.now().plusDays(9).atTime(10, 0));
        // Row 0 is the approved appointment seven days ahead, because upcoming rows are ordered by
        // date.
        row(screen, 0).findViewById(R.id.appointListCancelBtn).performClick();
        waitForToast("Appointment Cancelled");
        assertEquals("cancelled", appointment.getString("status"));
        // "5" is the cancel reason the screen sends for a cancellation made by the patient.
        assertEquals("5", appointment.getString("cancel_reason"));
        final ListView list = screen.findViewById(R.id.appointList);
        // After reloading there are four rows: the past one plus three added. The cancelled one
        // shows last, at index 3, which is read through getView because it may not be laid out.
        waitFor(() -> list.getAdapter().getCount() == 4 && list.getChildCount() >= 2);
        assertEquals("Cancelled By You", text(list.getAdapter().getView(3, null, list), R.id.appointListInfoTv));
        // Row 0 is now the day-8 booking with approval "0", so the label is hidden; row 1 is the
        // upcoming day-9 booking and still offers cancel.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.appointListApprovalTv).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.appointListCancelBtn).getVisibility());
    }

    @Test
    public void joinOpensTheVideoCall() throws Exception {
        JSONObject appointment = upcoming("Video Consult", "s101v", LocalDate.now().plusDays(1).atTime(9, 0));
        AppointmentActivity screen = start();
        row(screen, 0).findViewById(R.id.appointListJoinVBtn).performClick();
        Intent video = nextStarted(screen);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // getString on the numeric id returns its text, such as "11", which is how the intent
        // carries it.
        assertEquals(appointment.getString("id"), video.getStringExtra("AppointmentId"));
        assertEquals("Dr. Asha Rao", video.getStringExtra("DocName"));
    }

    @Test
    public void aRowShowsItsDetailsAndShareOpensRecords() throws Exception {
        upcoming("Clinic", "s101c1", LocalDate.now().plusDays(7).atTime(10, 0));
        AppointmentActivity screen = start();
        row(screen, 0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking a row, not a button, opens an AlertDialog whose message includes the
        // appointment time.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("10:00"));
        row(screen, 0).findViewById(R.id.appointListShareRecoBtn).performClick();
        assertEquals(RecordsActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
