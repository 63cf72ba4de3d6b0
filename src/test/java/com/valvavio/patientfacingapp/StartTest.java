/*
 * Runs the app's launch under Robolectric: the splash activity is built and set up, the intent it
 * starts is captured and checked, and MainActivity is then built from that same intent so it sees
 * exactly what the splash screen passed on. Native graphics mode makes drawing the window produce
 * real pixels rather than an empty bitmap.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher stores the app's name and opens MainActivity, which shows it with the
 * Home, Assistant and Library tabs; a picture of the window is saved as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensMainActivity() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Dr. Asha Rao", splash.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE)
                .getString("AppName", ""));

        // visible() attaches the activity's window, so its views are laid out and the decor view
        // has a nonzero width and height when it is drawn below.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        assertEquals("Dr. Asha Rao", main.getSupportActionBar().getTitle());
        final TabLayout tabs = main.findViewById(R.id.tab_layout);
        waitFor(() -> tabs.getTabCount() == 3);
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Assistant", tabs.getTabAt(1).getText());
        assertEquals("Library", tabs.getTabAt(2).getText());
        final ListView rows = main.findViewById(R.id.homeTabList);
        waitFor(() -> rows.getChildCount() > 0);
        settle();

        View window = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size at four bytes per pixel; for PNG,
        // compress ignores the quality argument because the format is lossless.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws and the test fails;
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
