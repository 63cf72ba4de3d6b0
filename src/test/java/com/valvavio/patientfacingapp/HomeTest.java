/*
 * Checks the home screen built by MainActivity: its tabs, the update dialog driven by the version
 * in backend.data, the category rows from the menu, the doctor carousel, and where each tap leads
 * with and without a login. startMain keeps the ActivityController in a field so that a test can
 * later pause and resume the same activity. It returns only after the row list has children, so
 * row can find rows by their name text. After each click the tests read the next started Intent
 * before the next click.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen against the backend stand-in: tabs, update check, menu rows, carousel, row taps
 * and the profile item.
 */
public class HomeTest extends AppTestCase {

    /**
     * Holds the controller of the activity built by startMain so that tests can pause and resume
     * it later.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity startMain() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        final ListView rows = controller.get().findViewById(R.id.homeTabList);
        waitFor(() -> rows.getChildCount() > 0);
        return controller.get();
    }

    /**
     * Scans only the rows currently attached to the list, not every adapter item. It throws an
     * AssertionError naming the row when no attached row matches.
     */
    private View row(MainActivity main, String name) {
        ListView rows = main.findViewById(R.id.homeTabList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.categoryNameTv)).getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Reads the next started Intent and compares its target class name with the given screen.
     */
    private void assertStarts(MainActivity main, Class<?> screen) throws Exception {
        Intent next = nextStarted(main);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineTheCachedMenuAddsLibrary() throws Exception {
        // Stores a cached menu of "Records:Library:" under id 1 and removes the active network.
        // The screen built offline must then show three tabs ending with Library, two rows and an
        // empty doctor name.
        new AppDatabaseManager(RuntimeEnvironment.getApplication()).addMenu(new AppDocServiceManager("1", "Records:Library:"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Library", tabs.getTabAt(2).getText());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        ListView rows = main.findViewById(R.id.homeTabList);
        assertEquals(2, rows.getAdapter().getCount());
        final ViewPager carousel = main.findViewById(R.id.homeCarousel);
        // The carousel adapter may be set late, so the test waits for it and settles before
        // reading the doctor name.
        waitFor(() -> carousel.getAdapter() != null);
        settle();
        assertEquals("", ((TextView) main.findViewById(R.id.docAboutNameTv)).getText().toString());
    }

    @Test
    public void newerVersionOpensTheUpdateDialogAndLaterClosesIt() throws Exception {
        MainActivity main = startMain();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Tapping updateLater closes the dialog but leaves the activity running.
        dialog.findViewById(R.id.updateLater).performClick();
        assertTrue(!dialog.isShowing());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void atTheNewestVersionNoDialogOpens() throws Exception {
        // With the android version in backend.data set to 1, no dialog has been shown after
        // settling.
        backend.data.getJSONObject("app").getJSONObject("android").put("version", 1);
        startMain();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeRowsFollowTheBackendMenuWithoutLibrary() throws Exception {
        MainActivity main = startMain();
        ListView rows = main.findViewById(R.id.homeTabList);
        // The expected rows leave out Library, although it is a tab, and each row must have an
        // icon drawable.
        String[] names = {"Appointments", "Consult", "Records", "Actions", "Orders"};
        String[] actions = {"Book", "Subscribe", "Add", "Add", "Order"};
        assertEquals(names.length, rows.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.categoryNameTv)).getText().toString());
            assertEquals(actions[i], ((TextView) row.findViewById(R.id.categoryActionTv)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.categoryIcon)).getDrawable());
        }
    }

    @Test
    public void oneDoctorCarouselShowsTheDoctorThenTheImages() throws Exception {
        MainActivity main = startMain();
        final ViewPager pager = main.findViewById(R.id.homeCarousel);
        waitFor(() -> pager.getAdapter() != null);
        // With one doctor the carousel holds three pages: the doctor card at 0 and the two banners
        // at 1 and 2.
        assertEquals(3, pager.getAdapter().getCount());
        final TextView name = main.findViewById(R.id.docAboutNameTv);
        final ImageView photo = main.findViewById(R.id.docAboutImg);
        waitFor(() -> name.getText().toString().equals("Dr. Asha Rao") && photo.getDrawable() instanceof BitmapDrawable);
        assertEquals("General Physician | Cardiology", ((TextView) main.findViewById(R.id.docAboutSpecialTv)).getText().toString());
        // The doctor id is kept both in the static field as 101 and in preferences as the string
        // "101".
        assertEquals(101, AppConfigClass.doctorId);
        assertEquals("101", main.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE).getString("docId", ""));
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // Banner URLs are passed to the page fragments as the imageUrl argument, built from the
        // backend url.
        assertEquals(backend.url() + "/images/banner1.png", adapter.getItem(1).getArguments().getString("imageUrl"));
        assertEquals(backend.url() + "/images/banner2.png", adapter.getItem(2).getArguments().getString("imageUrl"));
    }

    @Test
    public void severalDoctorsCarouselShowsEachImageAndStoresTheCount() throws Exception {
        // With appOrigin set to 2, the carousel holds only the three images, the main pager drops
        // to two pages, and isDocList is stored as 3.
        System.setProperty("appOrigin", "2");
        MainActivity main = startMain();
        final ViewPager pager = main.findViewById(R.id.homeCarousel);
        waitFor(() -> pager.getAdapter() != null);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(backend.url() + "/images/banner1.png", adapter.getItem(0).getArguments().getString("imageUrl"));
        assertEquals(backend.url() + "/images/banner2.png", adapter.getItem(1).getArguments().getString("imageUrl"));
        assertEquals(backend.url() + "/images/report.png", adapter.getItem(2).getArguments().getString("imageUrl"));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(3, main.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE).getInt("isDocList", 0));
    }

    @Test
    public void carouselTurnsEveryThreeSecondsUntilPaused() throws Exception {
        MainActivity main = startMain();
        final ViewPager pager = main.findViewById(R.id.homeCarousel);
        // The first turn to item 1 marks the start. The next turn to item 2 must come between 2500
        // and 3500 ms later, a 3000 ms period with 500 ms of slack.
        waitFor(() -> pager.getAdapter() != null && pager.getCurrentItem() == 1);
        long turned = System.currentTimeMillis();
        waitFor(() -> pager.getCurrentItem() == 2);
        long interval = System.currentTimeMillis() - turned;
        assertTrue("turned after " + interval + " ms", interval > 2500 && interval < 3500);
        // After pausing, 3500 ms pass and the pager must still be on item 2.
        controller.pause();
        Thread.sleep(3500);
        settle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void withoutLoginRowsAndAddOrOrderOpenLogin() throws Exception {
        MainActivity main = startMain();
        row(main, "Records").findViewById(R.id.categoryCard).performClick();
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Without a login, a tap on a row card opens login with CallingActivity set to
        // MainActivity; so do the Records and Orders buttons.
        assertEquals("MainActivity", login.getStringExtra("CallingActivity"));
        row(main, "Records").findViewById(R.id.categoryActionBtn).performClick();
        assertStarts(main, LoginActivity.class);
        row(main, "Orders").findViewById(R.id.categoryActionBtn).performClick();
        assertStarts(main, LoginActivity.class);
    }

    @Test
    public void withLoginRowsAndButtonsOpenTheirScreens() throws Exception {
        loginPatient();
        MainActivity main = startMain();
        row(main, "Orders").findViewById(R.id.categoryCard).performClick();
        assertStarts(main, MedicineOrderActivity.class);
        row(main, "Records").findViewById(R.id.categoryActionBtn).performClick();
        Intent add = nextStarted(main);
        assertEquals(RecordsActivity.class.getName(), add.getComponent().getClassName());
        // After login the Records button opens the records screen with RecordAdd 1, and the
        // Actions button opens the action list with GoToCreate "yes".
        assertEquals(1, add.getIntExtra("RecordAdd", 0));
        row(main, "Actions").findViewById(R.id.categoryActionBtn).performClick();
        Intent task = nextStarted(main);
        assertEquals(ActionListActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("yes", task.getStringExtra("GoToCreate"));
        row(main, "Orders").findViewById(R.id.categoryActionBtn).performClick();
        assertStarts(main, MedicineOrderWaysActivity.class);
        row(main, "Appointments").findViewById(R.id.categoryActionBtn).performClick();
        Intent book = nextStarted(main);
        assertEquals(DoctorDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("book", book.getStringExtra("CallingAction"));
        // With isDocList at 3, the Consult button opens DocListActivity with CallingAction "chat".
        // The Appointments button above opened DoctorDetailActivity with "book".
        main.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE).edit().putInt("isDocList", 3).commit();
        row(main, "Consult").findViewById(R.id.categoryActionBtn).performClick();
        Intent subscribe = nextStarted(main);
        assertEquals(DocListActivity.class.getName(), subscribe.getComponent().getClassName());
        assertEquals("chat", subscribe.getStringExtra("CallingAction"));
    }

    @Test
    public void profileItemAndTabsAskForLoginWithoutAToken() throws Exception {
        MainActivity main = startMain();
        // Fills a RoboMenu by hand so that the first item's title can be read.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Login", menu.getItem(0).getTitle());
        shadowOf(main).clickMenuItem(R.id.menuHomeProfile);
        assertStarts(main, LoginActivity.class);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        assertStarts(main, LoginActivity.class);
        // The third tab may be added after loading, so the test waits for it before selecting the
        // library tab.
        waitFor(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        assertStarts(main, LoginActivity.class);

        loginPatient();
        // Pausing and resuming after login must turn the same menu's first item into Profile,
        // which then opens settings.
        controller.pause().resume();
        assertEquals("Profile", menu.getItem(0).getTitle());
        shadowOf(main).clickMenuItem(R.id.menuHomeProfile);
        assertStarts(main, SettingsActivity.class);
    }
}
