/*
 * Checks the launch path. The Application is a TLApplication under this package name, and the five
 * seed data files are already in the files directory. The launcher intent resolves to
 * MainActivity, whose screen holds both list fragments and lays out the left menu just off-screen
 * to the left. Last, TLSettings' base URL is checked with the tanlib.baseURL property cleared.
 */
package fr.velrolin.tanlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;

import fr.velrolin.tanlib.config.TLApplication;
import fr.velrolin.tanlib.config.TLSettings;
import fr.velrolin.tanlib.views.HomeListFragment;
import fr.velrolin.tanlib.views.LeftMenuListFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends TLTestBase {

    @Test
    public void launcherShowsTheHomeScreenOnTheInstalledSeeds() {
        Application app = app();
        assertTrue(app instanceof TLApplication);
        assertEquals("fr.velrolin.tanlib.niort", app.getPackageName());
        for (String seed : new String[] {"home.data", "menu.data", "pub.data", "config.data", "stats.data"}) {
            assertTrue(seed, new File(app.getFilesDir(), seed).isFile());
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.activity_main_home_items) instanceof HomeListFragment);
        assertTrue(fragments.findFragmentById(R.id.activity_main_left_menu_items) instanceof LeftMenuListFragment);
        View leftMenu = activity.findViewById(R.id.activity_main_left_menu);
        assertTrue(leftMenu.getWidth() > 0);
        // x plus width equal to zero means the menu's right edge sits on the screen's left edge,
        // hidden until it is opened.
        assertEquals(0f, leftMenu.getX() + leftMenu.getWidth(), 0f);

        // With the property cleared, getBaseURL must give an https URL. The value is put back
        // afterwards, because the base class set it for every test.
        String setting = System.clearProperty("tanlib.baseURL");
        assertTrue(TLSettings.getInstance(app).getBaseURL().startsWith("https://"));
        System.setProperty("tanlib.baseURL", setting);
    }
}
