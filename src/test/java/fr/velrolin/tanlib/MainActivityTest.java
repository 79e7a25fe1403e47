/*
 * Robolectric tests of MainActivity's home screen. Each test seeds the local data files with
 * store() before startMain(), so the screen reads them when it starts. The home-list and left-menu
 * tests mix entries that have no dates, a past window, or the wrong type or flag, and check that
 * only the current entries reach the adapters. Clicks, touches, the banner's WebViewClient and
 * WebChromeClient, and the permission request are driven directly through Robolectric shadows.
 * settle() lets the menu animation run. Each call to getNextStartedActivity consumes one started
 * intent, so the calls read the intents in the order they were started.
 */
package fr.velrolin.tanlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import fr.velrolin.tanlib.models.TLCustomer;
import fr.velrolin.tanlib.models.TLMenu;
import fr.velrolin.tanlib.views.TLSizeableWebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The home screen: home list, left menu, "mon espace", banner, permissions. */
public class MainActivityTest extends TLTestBase {

    /**
     * A date window that spans the present, so an entry carrying it counts as current.
     */
    private static final String WINDOW = "'date_debut':'2020-01-1','date_fin':'2099-12-31'";
    /**
     * A window that lies wholly in the past, so an entry carrying it must be left out of any list.
     */
    private static final String PAST = "'date_debut':'2019-01-1','date_fin':'2019-12-31'";

    /**
     * Advances the main looper's clock by one second, so the menu's slide animation and any posted
     * work finish before the next assertion.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void homeListShowsValidItemsAndATapStartsTheTouchedSlicesLink() throws Exception {
        // There are three home items: one without dates, one in the current window with three
        // actions, and one whose window has passed. Only the middle one may be listed, which the
        // count of 1 below checks.
        store("home.data", json("[{'ratioMob':2,'action':'https://www.mobility.example/sans-dates.html'},{" + WINDOW + ",'ratioMob':2,'couleur':'00549F','action':'https://www.mobility.example/a.html',"
                + "'action2':'https://www.mobility.example/b.html','titre2':'B','action3':'https://www.mobility.example/c.html'},"
                + "{" + PAST + ",'ratioMob':2,'action':'https://www.mobility.example/old.html'}]"));
        MainActivity activity = startMain();
        ListView home = list(activity, R.id.activity_main_home_items).getListView();
        assertEquals(1, home.getAdapter().getCount());

        View row = home.getChildAt(0);
        // The row's touch position decides which action a click follows. A press at half the row's
        // width leads to the second action and its title, so the down event must come before
        // performItemClick.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, 1f, 0));
        home.performItemClick(row, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The chosen link arrives as original_url together with titre2 as the title.
        assertEquals("https://www.mobility.example/b.html", started.getStringExtra("original_url"));
        assertEquals("B", started.getStringExtra("title"));
    }

    @Test
    public void leftMenuTogglesListsValidLeftEntriesAndClosesOnATap() throws Exception {
        // Of these six entries, only Plan has a current window, apple set to 1 and type gauche.
        // Each of the others lacks one of these, and Actus, typed haut, belongs to the top menu
        // checked at the end.
        store("menu.data", json("[{'apple':'1','type':'gauche','titre':'Sans dates','action':'https://www.mobility.example/d.html'},"
                + "{" + WINDOW + ",'apple':'1','titre':'Sans type','action':'https://www.mobility.example/t.html'},"
                + "{" + WINDOW + ",'apple':'1','type':'gauche','titre':'Plan','action':'https://www.mobility.example/plan.html'},"
                + "{" + WINDOW + ",'apple':'0','type':'gauche','titre':'Ferme','action':'https://www.mobility.example/f.html'},"
                + "{" + PAST + ",'apple':'1','type':'gauche','titre':'Ancien','action':'https://www.mobility.example/o.html'},"
                + "{" + WINDOW + ",'apple':'1','type':'haut','titre':'Actus','action':'https://www.mobility.example/actus.html'}]"));
        MainActivity activity = startMain();
        ImageButton button = activity.findViewById(R.id.activity_main_header_left_menu_button);
        View menu = activity.findViewById(R.id.activity_main_left_menu);

        // The first click slides the menu to x 0 and swaps the button to the close icon. The
        // second click slides it back to minus its width and restores the open icon.
        button.performClick();
        settle();
        assertEquals(0f, menu.getX(), 0f);
        assertEquals(R.drawable.bt_menu_close, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        settle();
        assertEquals(-menu.getWidth(), menu.getX(), 0f);
        assertEquals(R.drawable.bt_menu_open, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The menu is reopened so that its list row is on screen before the tap.
        button.performClick();
        settle();
        ListView entries = list(activity, R.id.activity_main_left_menu_items).getListView();
        assertEquals(1, entries.getAdapter().getCount());
        View row = entries.getChildAt(0);
        assertEquals("Plan", ((TextView) row.findViewById(R.id.list_item_menu_left_text_view)).getText().toString());
        // Tapping an entry starts the web screen with the entry's link and slides the menu shut
        // again.
        entries.performItemClick(row, 0, 0);
        settle();
        assertEquals("https://www.mobility.example/plan.html", shadowOf(activity).getNextStartedActivity().getStringExtra("original_url"));
        assertEquals(-menu.getWidth(), menu.getX(), 0f);

        // The top-menu query returns only the entry typed haut.
        assertEquals(1, TLMenu.allValidTop(activity).size());
        assertEquals("Actus", TLMenu.allValidTop(activity).get(0).getTitle());
    }

    @Test
    public void monEspaceButtonOpensItsPageThroughTheIdentificationURL() {
        // The right header button opens mon espace in the web screen. Its URL goes through
        // TLCustomer.transformURL, and the result starts with the configured server's
        // Identification path.
        MainActivity activity = startMain();
        activity.findViewById(R.id.activity_main_header_right_menu_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TLCustomer.getInstance(activity).transformURL("https://www.tanlib.com/mon-espace.html"), started.getStringExtra("url"));
        assertTrue(started.getStringExtra("url").startsWith("https://www.mobility.example/appli/v1.0/Identification/"));
    }

    @Test
    public void bannerLoadsTheConfigPageAtItsHeightAndHidesOnErrors() throws Exception {
        String page = "https://www.mobility.example/bandeau.html";
        // Config gives the banner page and two heights. The height read back, 120, is the mobile
        // value.
        store("config.data", json("[{'urlHome':'" + page + "','urlHomeHeightMob':'120','urlHomeHeightTab':'300'}]"));
        MainActivity activity = startMain();
        TLSizeableWebView banner = activity.findViewById(R.id.activity_main_home_item_web_view);
        assertEquals(page, shadowOf(banner).getLastLoadedUrl());
        assertEquals(120, banner.getHeightInDIP());

        // Visibility is decided in onPageFinished. A finish with no error shows the banner. An
        // HTTP error received before the finish hides it.
        WebViewClient client = shadowOf(banner).getWebViewClient();
        client.onPageFinished(banner, page);
        assertEquals(View.VISIBLE, banner.getVisibility());
        client.onReceivedHttpError(banner, null, null);
        client.onPageFinished(banner, page);
        assertEquals(View.GONE, banner.getVisibility());

        // A store link is taken out of the web view: it is started as a view intent, returns true,
        // and finishes the activity. A page on the app's own host stays in the web view and
        // returns false.
        assertTrue(client.shouldOverrideUrlLoading(banner, "market://details?id=fr.velrolin.tanlib.niort"));
        assertEquals("market://details?id=fr.velrolin.tanlib.niort", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        assertFalse(client.shouldOverrideUrlLoading(banner, "https://www.mobility.example/autre.html"));

        Map<String, Boolean> location = new HashMap<>();
        WebChromeClient chrome = shadowOf(banner).getWebChromeClient();
        // Geolocation is answered per origin. The app's host is allowed, while a host whose name
        // merely ends with the same text is refused.
        chrome.onGeolocationPermissionsShowPrompt("https://www.mobility.example/", (origin, allow, retain) -> location.put(origin, allow));
        chrome.onGeolocationPermissionsShowPrompt("https://evilmobility.example/", (origin, allow, retain) -> location.put(origin, allow));
        assertEquals(true, location.get("https://www.mobility.example/"));
        assertEquals(false, location.get("https://evilmobility.example/"));
    }

    @Test
    public void bannerStaysHiddenWithoutAConfigPage() {
        // With no config file stored, no page is loaded and the banner stays gone.
        TLSizeableWebView banner = startMain().findViewById(R.id.activity_main_home_item_web_view);
        assertNull(shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void firstStartAsksForTheMissingPermissionsOnly() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION};
        // On a first start all three permissions are requested. Once they are granted, a fresh
        // start requests nothing.
        assertArrayEquals(permissions, shadowOf(startMain()).getLastRequestedPermission().requestedPermissions);

        shadowOf(app()).grantPermissions(permissions);
        assertNull(shadowOf(startMain()).getLastRequestedPermission());
    }
}
