/*
 * Drives the medicine-ordering screens under Robolectric against the base case's test backend. It
 * covers the three ways to choose a prescription, the address screen, the confirm screen and the
 * orders list. Each test starts from a logged-in patient, builds a screen with
 * Robolectric.buildActivity, and acts on its views by clicking or setting text. It then checks the
 * Intent the screen starts next and the JSON in backend.data that the screen changed. Screens are
 * chained by hand: an Intent caught from one screen builds the next, so extras such as RecordID
 * and RecordImg are checked at each hop.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ordering medicines: a prescription uploaded, chosen or repeated, the address, the order and the
 * orders list.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MedicineTest extends AppTestCase {

    /**
     * Logs in, taps the layout for the given mode on the ways screen, and builds the selected-way
     * screen from the Intent that tap fires. This gives the screen under test exactly the extras
     * the ways screen sets. The Mode extra must equal the argument, so "Existing" yields Mode
     * "Existing".
     */
    private MedicineOrderSelectedWayActivity startWay(String mode) throws Exception {
        loginPatient();
        MedicineOrderWaysActivity ways = Robolectric.buildActivity(MedicineOrderWaysActivity.class).setup().get();
        // Any mode other than "Upload" or "Existing" falls through to the repeat layout.
        int layout = mode.equals("Upload") ? R.id.medOrderWayUploadLayout
                : mode.equals("Existing") ? R.id.medOrderWayExistingLayout : R.id.medOrderWayRepeatLayout;
        ways.findViewById(layout).performClick();
        Intent intent = nextStarted(ways);
        assertEquals(mode, intent.getStringExtra("Mode"));
        // visible() attaches the window so list rows are laid out and getChildAt can reach them in
        // the tests.
        return Robolectric.buildActivity(MedicineOrderSelectedWayActivity.class, intent).setup().visible().get();
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void anUploadedPrescriptionIsSavedAndTheAddressStepOpens() throws Exception {
        MedicineOrderSelectedWayActivity upload = startWay("Upload");
        // Submitting with no attachment must be refused with a toast before anything is sent.
        upload.findViewById(R.id.medOrderSelectUploadBottom).performClick();
        waitForToast("Please Attact A File");

        // An 8x8 bitmap compressed to PNG gives real image bytes for the content resolver to
        // return for the picked Uri.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/9");
        // Registering the stream on the shadow content resolver makes reads of this Uri return the
        // PNG bytes.
        shadowOf(upload.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Calls the result callback directly with request code 2 and the Uri as data; no picker
        // activity is launched.
        upload.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload runs in the background, so the prescriber field is filled only after the
        // uploadRecordImage call is seen and settle has let its response be handled.
        waitFor(() -> backend.calls.contains("uploadRecordImage"));
        settle();
        ((EditText) upload.findViewById(R.id.medOrderSelectUploadPresBy)).setText("Dr. Asha Rao");
        upload.findViewById(R.id.medOrderSelectUploadBottom).performClick();
        Intent address = nextStarted(upload);
        assertEquals(UserAddressActivity.class.getName(), address.getComponent().getClassName());
        // The newest backend record is the one just saved, and its int id travels on as a string
        // extra; an id of 16 would arrive as "16".
        JSONArray records = backend.data.getJSONArray("records");
        JSONObject record = records.getJSONObject(records.length() - 1);
        assertEquals(String.valueOf(record.getInt("id")), address.getStringExtra("RecordID"));
        // The saved category and the key under values that holds the prescriber text are fixed
        // numbers the fixture expects.
        assertEquals(37, record.getInt("category"));
        assertEquals("Dr. Asha Rao", record.getJSONObject("values").getString("220"));
        // The stored url lies under records/219/, and the same path is passed on as RecordImg for
        // the later screens.
        assertTrue(record.getString("url").startsWith("records/219/"));
        assertEquals(record.getString("url"), address.getStringExtra("RecordImg"));
    }

    @Test
    public void anExistingPrescriptionIsChosenAndGoesOn() throws Exception {
        MedicineOrderSelectedWayActivity existing = startWay("Existing");
        final ListView list = existing.findViewById(R.id.medOrderSelectExistingList);
        // The fixture holds one existing prescription, so exactly one row is awaited.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Prescribed By : Dr. Asha Rao", text(list.getChildAt(0), R.id.recordViewRowPrimary));
        // Selection takes two steps: the first tap on the row reveals its checkbox, and only then
        // is the checkbox ticked.
        list.getChildAt(0).performClick();
        settle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.recordViewRowCb).getVisibility());
        list.getChildAt(0).findViewById(R.id.recordViewRowCb).performClick();
        settle();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.recordViewRowCb)).isChecked());
        existing.findViewById(R.id.medOrderSelectExistingBottom).performClick();
        Intent address = nextStarted(existing);
        // The chosen record's id and image path are forwarded as strings to the address step.
        assertEquals("15", address.getStringExtra("RecordID"));
        assertEquals("records/219/prescription.png", address.getStringExtra("RecordImg"));
    }

    @Test
    public void aPastOrderIsRepeatedAndItsDetailsShow() throws Exception {
        MedicineOrderSelectedWayActivity repeat = startWay("Repeat");
        final ListView list = repeat.findViewById(R.id.medOrderSelectRepeatList);
        // The fixture holds one past order, shown as delivered.
        waitFor(() -> list.getChildCount() == 1);
        View order = list.getChildAt(0);
        assertEquals("Order No. : ORD-1001", text(order, R.id.medOrderListOrderNo));
        assertEquals("Status: Order Delivered", text(order, R.id.medOrderListStatus));
        // Details opens a dialog; the newest dialog is read through ShadowDialog, and its message
        // must hold the delivery address and the status text.
        order.findViewById(R.id.medOrderListDetails).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("7 River View, Pune"));
        assertTrue(message.getText().toString().contains("Status: Order Delivered"));
        // On the repeat screen, the track button of a past order starts the address screen with
        // that order's record id, so the old prescription is reused.
        order.findViewById(R.id.medOrderListTrackBtn).performClick();
        Intent address = nextStarted(repeat);
        assertEquals(UserAddressActivity.class.getName(), address.getComponent().getClassName());
        assertEquals("15", address.getStringExtra("RecordID"));
    }

    @Test
    public void addressesListTheDefaultAndANewOneIsSaved() throws Exception {
        loginPatient();
        // Builds the address screen directly with the extras the earlier steps pass, skipping the
        // prescription choice.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserAddressActivity.class)
                .putExtra("RecordID", "15").putExtra("RecordImg", "records/219/prescription.png");
        UserAddressActivity screen = Robolectric.buildActivity(UserAddressActivity.class, intent).setup().visible().get();
        final ListView list = screen.findViewById(R.id.userAddressList);
        waitFor(() -> list.getChildCount() == 2);
        // The default address is listed first, and its radio button comes pre-checked.
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.userAddressRowSelected)).isChecked());
        assertEquals("DEFAULT", text(list.getChildAt(0), R.id.userAddressRowDefault));

        screen.findViewById(R.id.userAddressAdd).performClick();
        final Spinner city = screen.findViewById(R.id.userAddressFormCity);
        final Spinner pincode = screen.findViewById(R.id.userAddressFormPincode);
        // The city and pincode spinners are filled from the backend, so selection waits until both
        // have adapters.
        waitFor(() -> city.getAdapter() != null && pincode.getAdapter() != null);
        // City position 1 and pincode position 2 map to the city and pincode values asserted on
        // the saved record below.
        city.setSelection(1);
        pincode.setSelection(2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.userAddressFormFullAdd).getVisibility());
        // Save is tried after each missing field, which fixes the validation order: full address,
        // then contact name, then contact number.
        screen.findViewById(R.id.userAddressSave).performClick();
        waitForToast("Please Enter Full Address");
        ((EditText) screen.findViewById(R.id.userAddressFormFullAdd)).setText("3 Hill Road, Pune");
        screen.findViewById(R.id.userAddressSave).performClick();
        waitForToast("Please Provide A Contact Name");
        ((EditText) screen.findViewById(R.id.userAddressFormContactName)).setText("Asha Kumar");
        screen.findViewById(R.id.userAddressSave).performClick();
        waitForToast("Please Provide A Contact Number");
        ((EditText) screen.findViewById(R.id.userAddressFormContactNumber)).setText("9000000001");
        // Ticking default must make the new address the default and clear the flag on the old
        // default, as checked below.
        screen.findViewById(R.id.userAddressFormDefault).performClick();
        screen.findViewById(R.id.userAddressSave).performClick();
        // A third row appears after the list reloads; the new address sits at index 2 in both the
        // backend array and the list, and it is the selected one.
        waitFor(() -> list.getChildCount() == 3);
        JSONObject saved = backend.data.getJSONArray("addresses").getJSONObject(2);
        assertEquals("411002", saved.getString("pincode"));
        assertEquals(1, saved.getInt("city"));
        assertEquals("1", saved.getString("default"));
        assertEquals("0", backend.data.getJSONArray("addresses").getJSONObject(0).getString("default"));
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.userAddressRowSelected)).isChecked());
    }

    @Test
    public void proceedNeedsAPickedAddress() throws Exception {
        loginPatient();
        // Clearing the fixture's default flag leaves no address preselected, so Proceed has
        // nothing to use.
        backend.data.getJSONArray("addresses").getJSONObject(0).put("default", "0");
        UserAddressActivity screen = Robolectric.buildActivity(UserAddressActivity.class, new Intent().putExtra("RecordID", "15"))
                .setup().visible().get();
        final ListView list = screen.findViewById(R.id.userAddressList);
        waitFor(() -> list.getChildCount() == 2);
        screen.findViewById(R.id.userAddressProceed).performClick();
        waitForToast("Please Select An Address");
        // No activity may start when the check fails.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void confirmingPlacesTheOrderAndTheListShowsIt() throws Exception {
        loginPatient();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedicineOrderConfirmActivity.class)
                .putExtra("RecordId", "15").putExtra("AddressId", "1").putExtra("Address", "7 River View, Pune")
                .putExtra("Name", "Ravi Kumar").putExtra("Phone", "9876543210").putExtra("RecordImg", "records/219/prescription.png");
        MedicineOrderConfirmActivity confirm = Robolectric.buildActivity(MedicineOrderConfirmActivity.class, intent).setup().visible().get();
        // The delivery texts are read from the decor view and compared with their label prefixes,
        // as shown to the user.
        assertEquals("Address: 7 River View, Pune", text(confirm.getWindow().getDecorView(), R.id.medOrderConfirmDeliveryAddress));
        assertEquals("Contact Number: 9876543210", text(confirm.getWindow().getDecorView(), R.id.medOrderConfirmDeliveryNumber));
        // The confirm screen requests the prescription image from the files path built from
        // RecordImg; the test waits for that request before confirming.
        waitFor(() -> backend.calls.contains("/files/records/219/prescription.png"));
        confirm.findViewById(R.id.medOrderConfirmNow).performClick();
        Intent orders = nextStarted(confirm);
        assertEquals(MedicineOrderActivity.class.getName(), orders.getComponent().getClassName());

        // The Intent caught from the confirm screen builds the orders list, and the new order must
        // be the first row, with the request-placed status.
        MedicineOrderActivity list = Robolectric.buildActivity(MedicineOrderActivity.class, orders).setup().visible().get();
        final ListView rows = list.findViewById(R.id.appointList);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Order No. : ORD-1002", text(rows.getChildAt(0), R.id.medOrderListOrderNo));
        assertEquals("Status: Request Placed", text(rows.getChildAt(0), R.id.medOrderListStatus));
    }

    @Test
    public void ordersListCancelsAnOrderAndShowsItsDetails() throws Exception {
        loginPatient();
        // Adds a current order with status "1", which the list must label Order Seen.
        backend.data.getJSONArray("orders").put(new JSONObject().put("id", 2).put("order_id", "ORD-1002").put("patient_id", 1)
                .put("record_id", "15").put("address_id", "2").put("comments", "Leave at the gate").put("status", "1")
                .put("created_at", "2026-12-01 09:30:00"));
        MedicineOrderActivity list = Robolectric.buildActivity(MedicineOrderActivity.class).setup().visible().get();
        final ListView rows = list.findViewById(R.id.appointList);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Status: Order Seen", text(rows.getChildAt(0), R.id.medOrderListStatus));
        // Row 0 is the added order and row 1 is the fixture's delivered order, whose action button
        // reads Repeat.
        assertEquals("Repeat", text(rows.getChildAt(1), R.id.medOrderListTrackBtn));
        rows.getChildAt(0).findViewById(R.id.medOrderListDetails).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String details = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The details text must carry the address looked up by the order's address_id, its status
        // and its comments; the joined string serves as the failure message.
        assertTrue(details, details.contains("Tech Park Gate 2, Pune") && details.contains("Order Seen") && details.contains("Leave at the gate"));
        // Two more current orders, so the reloaded rows show current ones where a past one was.
        for (int id = 3; id <= 4; id++) {
            // Each copy is a deep copy, made through toString, of the order at index 1 (the
            // current one just added), given ids 3 and 4; this leaves four orders at the backend.
            backend.data.getJSONArray("orders").put(new JSONObject(backend.data.getJSONArray("orders").getJSONObject(1).toString()).put("id", id));
        }
        // Cancelling row 0 must set that order's backend status to "11".
        rows.getChildAt(0).findViewById(R.id.medOrderListCancelBtn).performClick();
        waitForToast("Order Cancelled");
        assertEquals("11", backend.data.getJSONArray("orders").getJSONObject(1).getString("status"));
        // After the reload four orders are listed; index 3 is built with getView because it may
        // lie past the laid-out rows, and the cancelled order is expected there.
        waitFor(() -> rows.getAdapter().getCount() == 4 && rows.getChildCount() >= 2);
        assertEquals("Status: Cancelled By You", text(rows.getAdapter().getView(3, null, rows), R.id.medOrderListStatus));
        // Row 1 now holds a current copy, so its button reads Track and Cancel stays visible.
        assertEquals("Track", text(rows.getChildAt(1), R.id.medOrderListTrackBtn));
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.medOrderListCancelBtn).getVisibility());
    }
}
