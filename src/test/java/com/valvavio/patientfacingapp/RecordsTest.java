/*
 * Covers the patient records screens against the test backend. These are the overview of created
 * categories and of documents shared by doctors, a category's paged record list, the more-info
 * screen, and the delete, share and add-new flows. Tests log in with storeLogin and, where doctors
 * matter, set the static AppConfigClass.doctorId to 101. After each action they wait on list rows,
 * a toast or a backend call. The rows and row helpers gather visible row texts to compare with
 * backend.data, and count tallies the patient's own records per category.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Record overview, shared records, a category's records, more info, delete, share and add.
 */
public class RecordsTest extends AppTestCase {

    /**
     * Kept so a test can drive more lifecycle steps on the same activity after startup.
     */
    private ActivityController<RecordsActivity> controller;

    private RecordsActivity startRecords() throws Exception {
        storeLogin();
        AppConfigClass.doctorId = 101;
        controller = Robolectric.buildActivity(RecordsActivity.class).setup().visible();
        RecordsActivity records = controller.get();
        final ListView list = records.findViewById(R.id.recordCreateList);
        // The wait ends when every adapter item has a laid-out child, so rows then sees every
        // category.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return records;
    }

    /**
     * Only laid-out children are read, in list order, and a child without a view of that id is
     * skipped.
     */
    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(((TextView) text).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Matches by prefix, so a category name or a shortened text finds its row. It throws
     * AssertionError when no row matches, failing the test, and a child without that id throws
     * NullPointerException.
     */
    private static View row(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Catid "cn" with type "0" opens consultation notes, while a numeric id with type "1" opens a
     * created category. The wait covers a first page of at least ten items, more than five of them
     * laid out.
     */
    private RecordViewActivity startRecordView(String catId, String type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordViewActivity.class)
                .putExtra("RecordCatName", "Records").putExtra("RecordCatId", catId).putExtra("RecordType", type);
        RecordViewActivity view = Robolectric.buildActivity(RecordViewActivity.class, intent).setup().visible().get();
        final ListView list = view.findViewById(R.id.recordViewList);
        waitFor(() -> list.getAdapter().getCount() >= 10 && list.getChildCount() > 5);
        return view;
    }

    /**
     * performClick toggles the box and fires its click listener, as a tap does.
     */
    private static void tick(View row, int id) {
        ((CheckBox) row.findViewById(id)).performClick();
    }

    /** The patient's own records of a category at the backend. */
    private int count(int category) throws Exception {
        int count = 0;
        JSONArray records = backend.data.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            // Both the category and a doctor_id of 0 must match; records carrying a doctor id are
            // not counted.
            if (records.getJSONObject(i).getInt("category") == category && records.getJSONObject(i).getInt("doctor_id") == 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void overviewListsCreatedCategoriesAndSharedDocuments() throws Exception {
        final RecordsActivity records = startRecords();
        final ListView created = records.findViewById(R.id.recordCreateList);
        // Categories appear in this order with these counts, for example 12 investigations.
        assertEquals("[Investigations, Immunizations, Task, Allergies, Medicine Prescription]", rows(created, R.id.recordCategoryTv).toString());
        assertEquals("[12, 1, 1, 1, 1]", rows(created, R.id.recordNumOfCountTv).toString());
        // Tapping the add control in the Allergies row opens the create form for that category.
        View add = row(created, R.id.recordCategoryTv, "Allergies").findViewById(R.id.recordAddNewLayout);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        assertEquals("Allergies", nextStarted(records).getStringExtra("CategoryName"));

        records.findViewById(R.id.recordSharedTab).performClick();
        final ListView shared = records.findViewById(R.id.recordSharedList);
        // The shared tab shows one doctor row with 14 documents; tapping it expands that doctor's
        // categories into three rows.
        waitFor(() -> shared.getChildCount() == 1);
        assertEquals("Dr. Asha Rao", rows(shared, R.id.recordCategoryTv).get(0));
        assertEquals("14", rows(shared, R.id.recordNumOfCountTv).get(0));
        shared.getChildAt(0).performClick();
        waitFor(() -> shared.getChildCount() == 3);
        assertEquals("[Investigations, Problems, Consultation Notes]", rows(shared, R.id.recordCategoryTv).toString());
        // Consultation Notes opens the record view with id "cn" and type "0".
        shared.getChildAt(2).performClick();
        Intent notes = nextStarted(records);
        assertEquals("cn", notes.getStringExtra("RecordCatId"));
        assertEquals("0", notes.getStringExtra("RecordType"));

        records.findViewById(R.id.recordCreateTab).performClick();
        waitFor(() -> records.findViewById(R.id.recordListLoader).getVisibility() == View.GONE);
        // A full pause-to-resume cycle after returning to the created tab must leave the five
        // created rows, not add more.
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals(5, created.getChildCount());
    }

    @Test
    public void categoryRecordsLoadTenAtATime() throws Exception {
        storeLogin();
        final RecordViewActivity view = startRecordView("11", "1");
        final ListView list = view.findViewById(R.id.recordViewList);
        // The load-more footer is subtracted so that only records are counted.
        assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Test Name : Blood Test 1", rows(list, R.id.recordViewRowPrimary).get(0));
        assertEquals("Lab Name : City Lab", rows(list, R.id.recordViewRowSecondary).get(0));
        assertEquals("Conducted On : 01-01-2026", rows(list, R.id.recordViewRowTernary).get(0));
        // The last adapter position is the footer; its view is built with getView and clicked,
        // which loads the other two records, 10 + 2 = 12.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
    }

    @Test
    public void consultationNotesLoadMoreWithoutRepeats() throws Exception {
        storeLogin();
        AppConfigClass.doctorId = 101;
        RecordViewActivity view = startRecordView("cn", "0");
        final ListView list = view.findViewById(R.id.recordViewList);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
        // After settle the count must still be 12, so the second page adds no repeats, and
        // consultation rows show no selection checkbox.
        settle();
        assertEquals(12, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.recordViewRowCb).getVisibility());
    }

    @Test
    public void moreInfoListsEveryFieldAndTheAttachmentShows() throws Exception {
        storeLogin();
        RecordViewActivity view = startRecordView("11", "1");
        ListView list = view.findViewById(R.id.recordViewList);
        // Tapping a row opens the more-info screen, whose content is one ListView with one adapter
        // item per field line.
        list.getChildAt(0).performClick();
        Intent more = nextStarted(view);
        assertEquals(RecordsMoreInfoActivity.class.getName(), more.getComponent().getClassName());
        RecordsMoreInfoActivity info = Robolectric.buildActivity(RecordsMoreInfoActivity.class, more).setup().get();
        ListView fields = (ListView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        List<Object> lines = new ArrayList<>();
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            lines.add(fields.getAdapter().getItem(i));
        }
        assertTrue(lines.toString(), lines.contains("Test Name : Blood Test 1") && lines.contains("Conducted On : 01-01-2026"));

        // The attach icon opens a dialog holding a NetworkImageView and requests the attachment
        // file; row 1 has no attachment, so its icon is hidden.
        list.getChildAt(0).findViewById(R.id.recordViewRowAttach).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.imageView) instanceof NetworkImageView);
        waitFor(() -> backend.calls.contains("/files/records/116/report.png"));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.recordViewRowAttach).getVisibility());
    }

    @Test
    public void deleteRemovesTheChosenCategoryOnly() throws Exception {
        RecordsActivity records = startRecords();
        final ListView created = records.findViewById(R.id.recordCreateList);
        // Choosing Delete switches the bottom bar to DELETE RECORD and the rows to checkboxes.
        shadowOf(records).clickMenuItem(R.id.actionDelete);
        assertEquals("DELETE RECORD", ((TextView) records.findViewById(R.id.recordBottomTv)).getText().toString());
        tick(row(created, R.id.recordCategoryTv, "Immunizations"), R.id.recordCategorySelectedCb);
        records.findViewById(R.id.recordBottomAddNew).performClick();
        waitForToast("Record Deleted Successfully");
        assertEquals("[Investigations, Task, Allergies, Medicine Prescription]", rows(created, R.id.recordCategoryTv).toString());
        // Only the immunization record is gone at the backend; all 12 investigations remain.
        assertEquals(0, count(12));
        assertEquals(12, count(11));
    }

    @Test
    public void deleteRemovesTheChosenRecordOnly() throws Exception {
        storeLogin();
        RecordViewActivity view = startRecordView("11", "1");
        final ListView list = view.findViewById(R.id.recordViewList);
        shadowOf(view).clickMenuItem(R.id.actionDelete);
        // Delete with nothing ticked only shows a prompt.
        waitForToast("Please Select A Record To Delete");
        tick(list.getChildAt(0), R.id.recordViewRowCb);
        shadowOf(view).clickMenuItem(R.id.actionDelete);
        waitForToast("Record Deleted Successfully");
        // The page loses one row, the next record moves to the top, and the backend drops to 11.
        assertEquals(9, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("Test Name : Blood Test 2", rows(list, R.id.recordViewRowPrimary).get(0));
        assertEquals(11, count(11));
    }

    @Test
    public void shareSendsTheCategoryToTheChosenDoctor() throws Exception {
        RecordsActivity records = startRecords();
        final ListView created = records.findViewById(R.id.recordCreateList);
        final TextView bottom = records.findViewById(R.id.recordBottomTv);
        shadowOf(records).clickMenuItem(R.id.actionShare);
        tick(row(created, R.id.recordCategoryTv, "Allergies"), R.id.recordCategorySelectedCb);
        records.findViewById(R.id.recordBottomAddNew).performClick();
        final ListView doctors = records.findViewById(R.id.recordDocList);
        waitFor(() -> doctors.getVisibility() == View.VISIBLE && doctors.getChildCount() == 1);
        // Back while the doctor list is shown keeps share mode, so the bottom bar still reads
        // SHARE RECORD, and Share then reopens the doctor list without a new tick.
        records.onBackPressed();
        assertEquals("SHARE RECORD", bottom.getText().toString());
        shadowOf(records).clickMenuItem(R.id.actionShare);
        waitFor(() -> doctors.getVisibility() == View.VISIBLE && doctors.getChildCount() > 0);
        settle();
        // The doctor list, shown a second time, must still hold one entry.
        assertEquals(1, doctors.getAdapter().getCount());
        doctors.getChildAt(0).findViewById(R.id.docListCardLayout).performClick();
        waitForToast("Record Shared Successfully");
        // The allergy at index 13 must now list doctor 101, stored as a string.
        JSONArray allergy = backend.data.getJSONArray("records").getJSONObject(13).getJSONArray("shared_with");
        assertEquals("[\"101\"]", allergy.toString());
        // Success resets the bottom bar and makes the Share menu item visible again.
        assertEquals("ADD NEW RECORD", bottom.getText().toString());
        assertTrue(shadowOf(records).getOptionsMenu().findItem(R.id.actionShare).isVisible());

        // A second share lists each doctor once; when it fails, the screen is as before sharing.
        shadowOf(records).clickMenuItem(R.id.actionShare);
        tick(row(created, R.id.recordCategoryTv, "Allergies"), R.id.recordCategorySelectedCb);
        records.findViewById(R.id.recordBottomAddNew).performClick();
        waitFor(() -> doctors.getVisibility() == View.VISIBLE && doctors.getChildCount() > 0);
        settle();
        assertEquals(1, doctors.getAdapter().getCount());
        // Clearing the backend's tokens makes the next share fail, and the screen must still
        // return to ADD NEW RECORD with the tab header shown.
        backend.tokens().clear();
        doctors.getChildAt(0).findViewById(R.id.docListCardLayout).performClick();
        waitFor(() -> bottom.getText().toString().equals("ADD NEW RECORD"));
        assertEquals(View.VISIBLE, records.findViewById(R.id.tabHeader).getVisibility());
    }

    @Test
    public void sharingRecordsTwiceListsEachDoctorOnce() throws Exception {
        storeLogin();
        RecordViewActivity view = startRecordView("11", "1");
        final ListView list = view.findViewById(R.id.recordViewList);
        final ListView doctors = view.findViewById(R.id.recordViewDocList);
        // Each round ticks a different row, shares it with the single doctor, and resets the
        // toasts so the next round's waitForToast needs a new toast.
        for (int round = 0; round < 2; round++) {
            tick(list.getChildAt(round), R.id.recordViewRowCb);
            shadowOf(view).clickMenuItem(R.id.actionShare);
            waitFor(() -> view.findViewById(R.id.recordViewDocListLayout).getVisibility() == View.VISIBLE && doctors.getChildCount() > 0);
            settle();
            assertEquals(1, doctors.getAdapter().getCount());
            doctors.getChildAt(0).findViewById(R.id.docListCardLayout).performClick();
            waitForToast("Record Shared Successfully");
            ShadowToast.reset();
        }
        // The shared_with list of the record at index 1 must hold doctor 101 once.
        assertEquals("[\"101\"]", backend.data.getJSONArray("records").getJSONObject(1).getJSONArray("shared_with").toString());
    }

    @Test
    public void addNewRecordOpensTheCategoriesAndTheForm() throws Exception {
        RecordsActivity records = startRecords();
        records.findViewById(R.id.recordBottomAddNew).performClick();
        settle();
        // The bottom sheet is found by its tag, and its view has one child per backend category.
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) records.getSupportFragmentManager()
                .findFragmentByTag("Bottom Sheet Dialog Fragment");
        ViewGroup list = (ViewGroup) sheet.getView();
        assertEquals(backend.data.getJSONArray("recordCategories").length(), list.getChildCount());
        // Child 5 is Allergies, with a left compound drawable as its icon.
        TextView task = (TextView) list.getChildAt(5);
        assertEquals("Allergies", task.getText().toString());
        assertTrue(task.getCompoundDrawables()[0] != null);
        // Tapping it opens the create form with category id "21" and its name.
        task.performClick();
        Intent create = nextStarted(records);
        assertEquals(RecordCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("21", create.getStringExtra("CategoryId"));
        assertEquals("Allergies", create.getStringExtra("CategoryName"));
    }
}
