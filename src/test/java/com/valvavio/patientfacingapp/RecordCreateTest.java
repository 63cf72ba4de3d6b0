/*
 * Exercises the record form that RecordCreateActivity builds from a category's backend fields;
 * each field view takes the field id as its view id, so tests find inputs with
 * findViewById(fieldId). Each test opens the form for a category id and name, fills or toggles
 * fields, and submits. It then reads the newest record in backend.data to check which values were
 * sent. Choices in one spinner change which other fields show, so a choice is followed by settle
 * or select before visibility is checked. The last test covers the task list screen and its
 * shortcut to the Task form.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The record form built from the backend's fields: kinds of input, saving, checkboxes,
 * attachments, category-specific fields, the Task form and the task list.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordCreateTest extends AppTestCase {

    /**
     * The fields come from a backend call, so the wait is for the first field view in the form
     * layout; settle then lets pending work finish before the form is returned.
     */
    private RecordCreateActivity startForm(String id, String name) throws Exception {
        loginPatient();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordCreateActivity.class)
                .putExtra("CategoryId", id).putExtra("CategoryName", name);
        final RecordCreateActivity form = Robolectric.buildActivity(RecordCreateActivity.class, intent).setup().visible().get();
        final LinearLayout fields = form.findViewById(R.id.recordCreateFormLayout);
        waitFor(() -> fields.getChildCount() > 0);
        settle();
        return form;
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The metadata of the newest record at the backend. */
    private JSONObject lastRecord() throws Exception {
        JSONArray records = backend.data.getJSONArray("records");
        return records.getJSONObject(records.length() - 1);
    }

    /** Chooses a spinner option as a tap does: the listener hears of it once, after layout. */
    private void select(Spinner spinner, int position) throws Exception {
        // Passing false skips the selection animation, and idling the main looper for 100 ms gives
        // the posted selection callback time to run before settle.
        spinner.setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
    }

    private JSONObject submit(RecordCreateActivity form) throws Exception {
        // Counting the records first makes the wait end exactly when one new record is stored; a
        // failed validation leaves the count unchanged, so the condition is never met.
        int before = backend.data.getJSONArray("records").length();
        form.findViewById(R.id.recordCreateSubmit).performClick();
        waitFor(() -> backend.data.getJSONArray("records").length() == before + 1);
        // The success toast is required too, so a stored record without the toast still fails the
        // test.
        waitForToast("Record Added Successfully");
        return lastRecord();
    }

    @Test
    public void fieldsAppearAsTheirKindsOfInput() throws Exception {
        // Procedures shows one field of each input kind, checked in turn: a text with a hint, a
        // spinner defaulting to Done, today's date, a time, a number field and a checkbox.
        RecordCreateActivity form = startForm("14", "Procedures");
        assertTrue(form.findViewById(141) instanceof EditText);
        assertEquals("Procedure (mandatory)", ((EditText) form.findViewById(141)).getHint().toString());
        assertEquals("Done", ((Spinner) form.findViewById(142)).getSelectedItem());
        // The expected date is formatted at run time with the same dd-MM-yyyy pattern the form
        // shows.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), ((TextView) form.findViewById(143)).getText().toString());
        // Only the shape of the time is checked, two digits, a colon and two digits, since its
        // value depends on the clock.
        assertTrue(((TextView) form.findViewById(145)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) form.findViewById(146)).getInputType());
        assertTrue(form.findViewById(147) instanceof CheckBox);
        // Other categories add a multi-line text of five lines and an attachment field built as a
        // LinearLayout.
        assertEquals(5, ((EditText) startForm("13", "Problems").findViewById(135)).getMinLines());
        assertTrue(startForm("11", "Investigations").findViewById(116) instanceof LinearLayout);
    }

    @Test
    public void savingSendsTheFieldsAndTheRecordIsListed() throws Exception {
        RecordCreateActivity form = startForm("21", "Allergies");
        // Clearing the call log first lets the test prove that the rejected submit sent no
        // addNewRecord call.
        backend.calls.clear();
        form.findViewById(R.id.recordCreateSubmit).performClick();
        waitForToast("Allergen is Mandatory");
        settle();
        assertFalse(backend.calls.contains("addNewRecord"));
        type(form, 211, "Dust");
        type(form, 212, "Sneezing");
        JSONObject record = submit(form);
        // The exact string shows that only the two filled fields are sent, keyed by field id.
        assertEquals("{\"211\":\"Dust\",\"212\":\"Sneezing\"}", record.getJSONObject("values").toString());

        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().visible().get();
        final ListView created = records.findViewById(R.id.recordCreateList);
        // Row 3 of the overview is Allergies with a count of 2: the fixture's one allergy plus the
        // one just saved.
        waitFor(() -> created.getChildCount() > 3);
        assertEquals("Allergies", ((TextView) created.getChildAt(3).findViewById(R.id.recordCategoryTv)).getText().toString());
        assertEquals("2", ((TextView) created.getChildAt(3).findViewById(R.id.recordNumOfCountTv)).getText().toString());
    }

    @Test
    public void checkboxesAreSentTickedOrNot() throws Exception {
        RecordCreateActivity form = startForm("14", "Procedures");
        type(form, 141, "Knee scan");
        ((CheckBox) form.findViewById(147)).setChecked(true);
        // A ticked checkbox is sent as "1" and an unticked one as "0", so the key is present
        // either way.
        assertEquals("1", submit(form).getJSONObject("values").getString("147"));
        // A fresh form is opened for the unticked case so nothing from the first submit carries
        // over.
        form = startForm("14", "Procedures");
        type(form, 141, "Knee scan");
        assertEquals("0", submit(form).getJSONObject("values").getString("147"));
    }

    /** Picks a small picture from the gallery and waits for its upload. */
    private void pickImage(RecordCreateActivity form) throws Exception {
        // Filling the bitmap with a colour before compressing gives non-blank PNG bytes for the
        // upload.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF1976D2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(form.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // The pick result is fed straight into onActivityResult with request code 2 and the Uri as
        // data.
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri));
        waitForToast("Image Upload Successfully");
    }

    @Test
    public void aPickedImageIsUploadedAndSavedWithTheRecord() throws Exception {
        RecordCreateActivity form = startForm("11", "Investigations");
        type(form, 111, "X-Ray");
        pickImage(form);
        JSONObject record = submit(form);
        String path = record.getString("url");
        // The uploaded file's path lies under the attachment field's id, and that field is left
        // out of values.
        assertTrue(path, path.startsWith("records/116/"));
        assertFalse(record.getJSONObject("values").has("116"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordViewActivity.class)
                .putExtra("RecordCatName", "Investigations").putExtra("RecordCatId", "11").putExtra("RecordType", "1");
        RecordViewActivity view = Robolectric.buildActivity(RecordViewActivity.class, intent).setup().visible().get();
        // Waits for the single-record request and a laid-out row before asking for the attachment.
        waitFor(() -> backend.calls.contains("getSingleRecordData") && ((ListView) view.findViewById(R.id.recordViewList)).getChildCount() > 0);
        // getAttachmentImage is called directly with the saved path, and the files request for
        // that path must follow.
        view.getAttachmentImage(path);
        waitFor(() -> backend.calls.contains("/files/" + path));
    }

    @Test
    public void categoryChoicesShowAndHideTheirFields() throws Exception {
        RecordCreateActivity invest = startForm("11", "Investigations");
        ((Spinner) invest.findViewById(113)).setSelection(2);
        settle();
        assertEquals(View.VISIBLE, invest.findViewById(115).getVisibility());
        assertEquals("To Be Conducted", ((TextView) invest.findViewById(115)).getText().toString());
        assertEquals(View.GONE, invest.findViewById(114).getVisibility());
        assertEquals(View.GONE, invest.findViewById(112).getVisibility());
        type(invest, 111, "Lipid profile");
        JSONObject planned = submit(invest).getJSONObject("values");
        // Hidden fields are left out of the values sent with the record.
        assertFalse(planned.has("114") || planned.has("115"));

        RecordCreateActivity immu = startForm("12", "Immunizations");
        ((Spinner) immu.findViewById(123)).setSelection(2);
        settle();
        assertEquals("Schedule On", ((TextView) immu.findViewById(125)).getText().toString());
        assertEquals(View.GONE, immu.findViewById(122).getVisibility());

        RecordCreateActivity problem = startForm("13", "Problems");
        // Field 134 starts hidden and appears once option 3 is chosen.
        assertEquals(View.GONE, problem.findViewById(134).getVisibility());
        ((Spinner) problem.findViewById(132)).setSelection(3);
        settle();
        assertEquals(View.VISIBLE, problem.findViewById(134).getVisibility());

        RecordCreateActivity procedure = startForm("14", "Procedures");
        // Field 144 starts hidden and appears once option 2 is chosen.
        assertEquals(View.GONE, procedure.findViewById(144).getVisibility());
        ((Spinner) procedure.findViewById(142)).setSelection(2);
        settle();
        assertEquals(View.VISIBLE, procedure.findViewById(144).getVisibility());
    }

    @Test
    public void aTaskImageAsksForTheCameraAndIsSavedWithTheTask() throws Exception {
        // Appends a Photo field with id 200 and type 5 to category 15 in the fixture before the
        // form loads, so the Task form builds it.
        JSONArray categories = backend.data.getJSONArray("recordCategories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getInt("id") == 15) {
                categories.getJSONObject(i).getJSONArray("fields").put(new JSONObject().put("id", 200).put("field", "Photo")
                        .put("type", 5).put("mandatory", 0).put("values", "").put("default", ""));
            }
        }
        RecordCreateActivity task = startForm("15", "Task");
        ((ViewGroup) task.findViewById(200)).getChildAt(2).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(task).getLastRequestedPermission().requestedPermissions[0]);
        pickImage(task);
        type(task, 190, "Photograph the rash");
        // The frequency is chosen through select so its listener fires before submit.
        select((Spinner) task.findViewById(191), 1);
        // The task's url lies under records/200/, the added field's id.
        assertTrue(submit(task).getString("url").startsWith("records/200/"));
    }

    @Test
    public void taskFormShowsItsRepeatFieldsAndSavesItsFixedFields() throws Exception {
        RecordCreateActivity task = startForm("15", "Task");
        // Field 194 stays hidden until position 2 is chosen; that choice adds field 198 as a text
        // and 199 as a spinner and shows 194.
        Spinner frequency = task.findViewById(191);
        assertEquals(View.GONE, task.findViewById(194).getVisibility());
        select(frequency, 2);
        assertTrue(task.findViewById(198) instanceof EditText);
        assertTrue(task.findViewById(199) instanceof Spinner);
        assertEquals(View.VISIBLE, task.findViewById(194).getVisibility());
        // Switching away and back to position 2 must not add field 198 twice, so its parent is
        // scanned and exactly one child with that id is expected.
        select(frequency, 0);
        select(frequency, 2);
        ViewGroup form = (ViewGroup) task.findViewById(198).getParent();
        int repeats = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            repeats += form.getChildAt(i).getId() == 198 ? 1 : 0;
        }
        assertEquals(1, repeats);
        // Position 1 hides the repeat fields again.
        select(frequency, 1);
        assertEquals(View.GONE, task.findViewById(198).getVisibility());
        assertEquals(View.GONE, task.findViewById(194).getVisibility());
        type(task, 190, "Drink water");
        // Fields 192 and 197 are sent with values the test never typed, while the hidden field 194
        // is omitted.
        JSONObject values = submit(task).getJSONObject("values");
        assertEquals("Drink water", values.getString("190"));
        assertEquals("Onetime", values.getString("191"));
        assertEquals("Days", values.getString("192"));
        assertEquals("Patient", values.getString("197"));
        assertFalse(values.has("194"));
    }

    @Test
    public void actionListShowsTasksAndOpensTheTaskForm() throws Exception {
        loginPatient();
        // The action list loads the fixture's one task and shows its title with the Task prefix.
        ActionListActivity list = Robolectric.buildActivity(ActionListActivity.class).setup().visible().get();
        final ListView tasks = list.findViewById(R.id.recordViewList);
        waitFor(() -> tasks.getChildCount() == 1);
        assertEquals("Task : Walk 30 minutes", ((TextView) tasks.getChildAt(0).findViewById(R.id.recordViewRowPrimary)).getText().toString());

        // With GoToCreate set to "yes", the screen starts the Task form without a tap, passing
        // category id "15" and the name Task.
        ActionListActivity create = Robolectric.buildActivity(ActionListActivity.class, new Intent().putExtra("GoToCreate", "yes"))
                .setup().get();
        Intent form = nextStarted(create);
        assertEquals(RecordCreateActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("15", form.getStringExtra("CategoryId"));
        assertEquals("Task", form.getStringExtra("CategoryName"));
    }
}
