/*
 * Robolectric tests that drive the account screens through their views against the backend
 * supplied by AppTestCase. They check results in three places: the next started intent, the
 * patients saved through AppDatabaseManager, and the backend's data, calls and tokens. Helpers
 * start LoginActivity or SettingsActivity with chosen extras, type into fields by id and press
 * buttons. Replies arrive asynchronously, so waitFor, waitForToast and settle run before the
 * assertions. Several tests clear backend.calls and later assert it is still empty, which shows
 * that a check ran on the device without any request.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login, sign-up, forgot password, policies, settings, logout and the doctor's About page.
 */
public class AccountTest extends AppTestCase {

    /**
     * CallingActivity is the extra LoginActivity reads. setup() runs the activity through create,
     * start and resume, so its views exist when the test touches them.
     */
    private LoginActivity startLogin(String callingActivity) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("CallingActivity", callingActivity);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Both fields are found from the decor view. The result arrives later, so callers wait or read
     * the next intent afterwards.
     */
    private void login(LoginActivity login, String user, String password) {
        type(login.getWindow().getDecorView(), R.id.loginUsernameEt, user);
        type(login.getWindow().getDecorView(), R.id.loginPasswordEt, password);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /**
     * A new AppDatabaseManager over the test application reads the patients saved on the device.
     */
    private List<AppUserManager> storedUsers() {
        return new AppDatabaseManager(RuntimeEnvironment.getApplication()).getUserData();
    }

    /**
     * Backend patient ids count from 1, so id 1 is element 0 of the "patients" array.
     */
    private JSONObject patient(int id) throws Exception {
        return backend.data.getJSONArray("patients").getJSONObject(id - 1);
    }

    private SettingsActivity startSettings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Runs twice: by phone from MainActivity and by email from BookSlotActivity. Both must end in
     * MainActivity with patient 1 stored.
     */
    @Test
    public void loginStoresTokenAndProfileAndOpensMain() throws Exception {
        for (String calling : new String[]{"MainActivity", "BookSlotActivity"}) {
            LoginActivity login = startLogin(calling);
            login(login, "MainActivity".equals(calling) ? "9876543210" : "ravi@example.org", "secret123");
            Intent next = nextStarted(login);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(login.isFinishing());
            AppUserManager user = storedUsers().get(0);
            assertEquals(1, user.getUserId());
            assertEquals("Ravi Kumar", user.getUserName());
            assertEquals("Apr 12, 1990", user.getUserBday());
            // The saved token must equal the static AppConfigClass.loginToken that the login set.
            assertEquals(AppConfigClass.loginToken, user.getToken());
            // Waits until a logout call has reached the backend, then deletes the saved patient so
            // the next pass again finds its user at index 0.
            waitFor(() -> backend.calls.contains("logout"));
            new AppDatabaseManager(RuntimeEnvironment.getApplication()).deletePatient(user);
        }
    }

    @Test
    public void wrongPasswordOrEmptyFieldDoesNotLogIn() throws Exception {
        LoginActivity login = startLogin("MainActivity");
        login(login, "9876543210", "wrong-password");
        waitForToast("Could Not Login. Please Enter Valid Details");
        // A rejected password must leave no patient saved.
        assertEquals(0, storedUsers().size());
        // Cleared so the empty-field attempts below can be shown to send no request.
        backend.calls.clear();
        login(login, "", "secret123");
        waitForToast("Please Enter Mobile or Email");
        login(login, "9876543210", "");
        waitForToast("Please Enter Password");
        // settle lets pending work finish before the call list is checked.
        settle();
        assertTrue(backend.calls.isEmpty());
    }

    /**
     * Switches to the sign-up tab, fills every field and sets the terms box. Each test passes its
     * own email, phone and tick to reach a different check.
     */
    private LoginActivity fillSignUp(String email, String phone, boolean tick) {
        LoginActivity login = startLogin("MainActivity");
        View screen = login.getWindow().getDecorView();
        login.findViewById(R.id.signupTabTv).performClick();
        type(screen, R.id.signupUsernameEt, "Asha Patil");
        type(screen, R.id.signupEmailEt, email);
        type(screen, R.id.signupPhnoEt, phone);
        type(screen, R.id.signupPasswordEt, "newpass123");
        ((CheckBox) login.findViewById(R.id.signUpTNCCb)).setChecked(tick);
        login.findViewById(R.id.signUpBtn).performClick();
        return login;
    }

    @Test
    public void signUpChecksSendsACodeAndLogsTheNewPatientIn() throws Exception {
        final LoginActivity login = fillSignUp("asha@example.org", "9000012345", true);
        // A valid sign-up opens the OTP panel shared with forgot password, with its button
        // relabelled SUBMIT OTP.
        waitFor(() -> login.findViewById(R.id.forgotPassParentLayout).getVisibility() == View.VISIBLE);
        assertEquals("SUBMIT OTP", ((TextView) login.findViewById(R.id.forgotPassBtn)).getText().toString());
        // A leading "x" turns the code issued for this phone into a wrong one, so the mismatch
        // toast is expected.
        type(login.getWindow().getDecorView(), R.id.forgotPassOTPEt, "x" + backend.otps.get("9000012345"));
        login.findViewById(R.id.forgotPassBtn).performClick();
        waitForToast("OTP Does Not Matches");
        type(login.getWindow().getDecorView(), R.id.forgotPassOTPEt, backend.otps.get("9000012345"));
        login.findViewById(R.id.forgotPassBtn).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Asha Patil", storedUsers().get(0).getUserName());
        // The new patient is saved with the id the backend gave it, 3.
        assertEquals(3, storedUsers().get(0).getUserId());
    }

    @Test
    public void signUpRefusesTakenDetailsAndAnUntickedTermsBox() throws Exception {
        fillSignUp("ravi@example.org", "9000012345", true);
        waitForToast("Email Already In Used");
        fillSignUp("new@example.org", "9876543210", true);
        waitForToast("Phone Number Already In Used");
        backend.calls.clear();
        // With the box unticked the form stops before sending anything, as the empty call list
        // confirms.
        fillSignUp("new@example.org", "9000012345", false);
        waitForToast("Please Check The Terms & Condition");
        assertTrue(backend.calls.isEmpty());
    }

    /**
     * Opens the forgot-password dialog, enters the phone and presses its positive button.
     */
    private LoginActivity requestCode(String phone) {
        LoginActivity login = startLogin("MainActivity");
        login.findViewById(R.id.loginForgotPasswordBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forgotPassPhNo)).setText(phone);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return login;
    }

    @Test
    public void forgotPasswordSetsANewPassword() throws Exception {
        final LoginActivity login = requestCode("9876543210");
        waitFor(() -> login.findViewById(R.id.forgotPassParentLayout).getVisibility() == View.VISIBLE);
        View screen = login.getWindow().getDecorView();
        type(screen, R.id.forgotPassOTPEt, backend.otps.get("9876543210"));
        type(screen, R.id.forgotPassPasswordEt, "changed123");
        type(screen, R.id.forgotPassConfirmEt, "changed123");
        login.findViewById(R.id.forgotPassBtn).performClick();
        // Saving the new password brings the login panel back. The old password then fails and the
        // new one succeeds.
        waitFor(() -> login.findViewById(R.id.loginParentLayout).getVisibility() == View.VISIBLE);
        login(login, "9876543210", "secret123");
        waitForToast("Could Not Login. Please Enter Valid Details");
        login(login, "9876543210", "changed123");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordForAnUnknownPhone() throws Exception {
        // A phone that matches no patient gets a toast instead of the code panel.
        requestCode("9111111111");
        waitForToast("No Such Number Registered");
    }

    @Test
    public void termsAndPrivacyOpenTheBackendLinks() throws Exception {
        LoginActivity login = startLogin("MainActivity");
        login.findViewById(R.id.signUpTNCTv).performClick();
        Intent terms = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The sign-up terms link opens an ACTION_VIEW intent for the backend's terms URL.
        assertEquals("https://docs.example.org/terms.html", terms.getDataString());
        // Settings needs a saved login, so one is stored before the privacy row is checked.
        storeLogin();
        SettingsActivity settings = startSettings(new Intent());
        settings.findViewById(R.id.settingPrivacy).performClick();
        assertEquals("https://docs.example.org/privacy.html", nextStarted(settings).getDataString());
    }

    @Test
    public void settingsShowsAndSavesTheProfile() throws Exception {
        storeLogin();
        final SettingsActivity settings = startSettings(new Intent());
        final EditText name = settings.findViewById(R.id.settingProfileName);
        // The profile loads asynchronously, so the test waits for the name before asserting the
        // other fields.
        waitFor(() -> name.getText().toString().equals("Ravi Kumar"));
        assertEquals("Apr 12, 1990", ((TextView) settings.findViewById(R.id.settingBday)).getText().toString());
        assertEquals("B+", ((Spinner) settings.findViewById(R.id.settingBloodGroup)).getSelectedItem());
        // Switches the form into edit mode before the fields are changed.
        settings.findViewById(R.id.settingEditProfileRowLayout).performClick();
        name.setText("Ravi K");
        // onDateSet is called directly with a zero-based month, so 2 is March: the screen shows
        // "Mar 05, 1991" and the backend stores "1991-03-05".
        settings.onDateSet(null, 1991, 2, 5);
        assertEquals("Mar 05, 1991", ((TextView) settings.findViewById(R.id.settingBday)).getText().toString());
        settings.findViewById(R.id.settingSubmit).performClick();
        waitForToast("Information Updated");
        assertEquals("Ravi K", patient(1).getString("fname"));
        assertEquals("1991-03-05", patient(1).getString("dob"));
        assertEquals("Ravi K", storedUsers().get(0).getUserName());
        // The local copy takes the new name and keeps id 1.
        assertEquals(1, storedUsers().get(0).getUserId());
    }

    @Test
    public void offlineSettingsShowsTheStoredProfile() throws Exception {
        storeLogin();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, SettingsActivity fills the form from the saved patient at once,
        // so no wait is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        SettingsActivity settings = startSettings(new Intent());
        assertEquals("Ravi Kumar", ((EditText) settings.findViewById(R.id.settingProfileName)).getText().toString());
        assertEquals("Apr 12, 1990", ((TextView) settings.findViewById(R.id.settingBday)).getText().toString());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.settingSex)).getSelectedItemPosition());
    }

    /**
     * Opens the password section, fills the old, new and confirm fields, and submits on the same
     * screen each time.
     */
    private void changePassword(SettingsActivity settings, String old, String password, String confirm) {
        settings.findViewById(R.id.settingPasswordRowLayout).performClick();
        View screen = settings.getWindow().getDecorView();
        type(screen, R.id.settingOldPass, old);
        type(screen, R.id.settingNewPass, password);
        type(screen, R.id.settingConfirmPass, confirm);
        settings.findViewById(R.id.settingSubmit).performClick();
    }

    @Test
    public void changePasswordChecksTheOldAndNewPasswords() throws Exception {
        storeLogin();
        SettingsActivity settings = startSettings(new Intent());
        // settle lets the profile load finish before the calls are cleared, so only password
        // requests are counted.
        settle();
        backend.calls.clear();
        // The length and confirm checks happen on the device; the empty call list after both shows
        // that no request was made.
        changePassword(settings, "secret123", "short", "short");
        waitForToast("Password Length Too Small");
        changePassword(settings, "secret123", "longer123", "longer124");
        waitForToast("Confirm Password Not Matching");
        assertTrue(backend.calls.isEmpty());
        // A wrong old password goes to the backend and comes back rejected.
        changePassword(settings, "wrong-old", "longer123", "longer123");
        waitForToast("Old Password Does Not Matches");
        changePassword(settings, "secret123", "longer123", "longer123");
        waitForToast("Password Updated");
        // A fresh login with the new password proves it was saved.
        LoginActivity login = startLogin("MainActivity");
        login(login, "9876543210", "longer123");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheTokenAndForgetsThePatient() throws Exception {
        storeLogin();
        // The token is kept before logout so the backend's token map can be checked afterwards.
        String token = AppConfigClass.loginToken;
        final SettingsActivity settings = startSettings(new Intent());
        settle();
        settings.findViewById(R.id.settingLogout).performClick();
        waitFor(settings::isFinishing);
        // Logout empties the static token, deletes the local patient and drops the token from the
        // backend. A new MainActivity then offers Login as its first menu item.
        assertEquals("", AppConfigClass.loginToken);
        assertEquals(0, storedUsers().size());
        assertFalse(backend.tokens().containsKey(token));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Login", menu.getItem(0).getTitle());
    }

    @Test
    public void aboutPageShowsTheDoctorWithoutAccountControls() throws Exception {
        // A DocId extra turns Settings into the About page of doctor 101.
        final SettingsActivity about = startSettings(new Intent().putExtra("DocId", "101"));
        final TextView name = about.findViewById(R.id.settingDocName);
        waitFor(() -> name.getText().toString().equals("Dr. Asha Rao"));
        // Languages, qualifications and focus areas show as numbered lines, so contains checks
        // single entries such as "2. Hindi".
        assertEquals("12 years Of Experience", ((TextView) about.findViewById(R.id.settingDocExpTv)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.settingDocLangTv)).getText().toString().contains("2. Hindi"));
        assertTrue(((TextView) about.findViewById(R.id.settingDocQualiTv)).getText().toString().contains("2. MD (Medicine)"));
        assertTrue(((TextView) about.findViewById(R.id.settingDocFocusTv)).getText().toString().contains("1. Diabetes"));
        assertTrue(((TextView) about.findViewById(R.id.settingDocSpecial)).getText().toString().contains("Cardiology"));
        // The four account sections must all be hidden on the doctor page.
        for (int id : new int[]{R.id.settingEditProfileLayout, R.id.settingPasswordLayout, R.id.settingLogout, R.id.settingSubmit}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
        assertTrue(about.findViewById(R.id.settingDocDetailLayout).isClickable());
    }
}
