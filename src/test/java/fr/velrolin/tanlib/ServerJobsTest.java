/*
 * Robolectric tests of the work the local server drives: the content sync, which compares /Stats
 * hashes with stored files; the version check; the pub popup; and SLLiveObjects downloads. Each
 * test sets served paths with serve() or seeds files with store() before starting MainActivity.
 * Downloads run on AsyncTask's serial executor while their results arrive on the main looper, so
 * the tests combine waitFor, which idles the looper, with drainDownloads. The requests list,
 * filled by the base class's dispatcher, shows which paths were fetched and in what order.
 */
package fr.velrolin.tanlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import fr.velrolin.tanlib.models.SLCallback;
import fr.velrolin.tanlib.models.SLLiveObjects;
import fr.velrolin.tanlib.models.TLHome;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs fed by the content server: sync, update check, pub popup, and the download rules. */
public class ServerJobsTest extends TLTestBase {

    /**
     * One current home item and one expired one, so a successful sync yields one row.
     */
    private static final String HOME = json("[{'date_debut':'2020-01-1','date_fin':'2099-12-31','ratioMob':2,'action':'https://www.mobility.example/a.html'},"
            + "{'date_debut':'2019-01-1','date_fin':'2019-12-31','ratioMob':2,'action':'https://www.mobility.example/b.html'}]");
    private static final String MENU = json("[{'date_debut':'2020-01-1','date_fin':'2099-12-31','apple':'1','type':'gauche','titre':'Plan','action':'https://www.mobility.example/plan.html'}]");
    private static final String PUBS = "[]";
    private static final String CONFIG = json("[{'urlHome':'https://www.mobility.example/bandeau.html'}]");

    /**
     * Builds the /Stats body: a single object giving one hash string each for Home, Menu, Pubs and
     * Config.
     */
    private static String stats(String home, String menu, String pubs, String config) {
        return json("[{'Home':'" + home + "','Menu':'" + menu + "','Pubs':'" + pubs + "','Config':'" + config + "'}]");
    }

    private static String stored(String fileName) throws Exception {
        return new String(Files.readAllBytes(new File(app().getFilesDir(), fileName).toPath()), "UTF-8");
    }

    private static int rows(MainActivity activity, int containerId) {
        ListFragment fragment = list(activity, containerId);
        // Returns zero while the fragment has no adapter yet, so polling can begin before the
        // first data arrives.
        return fragment.getListAdapter() == null ? 0 : fragment.getListAdapter().getCount();
    }

    /** The next screen that the activity starts, the permission request (which names none) aside. */
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Each poll consumes one started intent, and the one-slot array keeps it for the return.
        // Intents without a component are dropped, and polling continues.
        waitFor("a screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null);
        return started[0];
    }

    @Test
    public void syncDownloadsTheChangedClassesAndShowsThem() throws Exception {
        serve("/Home", HOME);
        serve("/Menu", MENU);
        serve("/Pubs", PUBS);
        serve("/Config", CONFIG);
        // Stats values 1 to 4 match no stored hash, so all four classes are fetched, stored byte
        // for byte, and shown.
        serve("/Stats", stats("1", "2", "3", "4"));
        MainActivity activity = startMain();
        waitFor("the banner page", () -> "https://www.mobility.example/bandeau.html".equals(
                shadowOf((WebView) activity.findViewById(R.id.activity_main_home_item_web_view)).getLastLoadedUrl()));
        waitFor("the lists", () -> rows(activity, R.id.activity_main_home_items) == 1 && rows(activity, R.id.activity_main_left_menu_items) == 1);
        assertEquals(HOME, stored("home.data"));
        assertEquals(MENU, stored("menu.data"));
        assertEquals(PUBS, stored("pub.data"));
        assertEquals(CONFIG, stored("config.data"));
    }

    @Test
    public void syncLeavesTheClassesWhoseStoredHashMatches() throws Exception {
        store("home.data", HOME);
        store("menu.data", MENU);
        store("pub.data", PUBS);
        store("config.data", CONFIG);
        // Each stored file's SHA-1 hex equals its /Stats entry. Only the version check and /Stats
        // are requested, and the stats body itself is stored.
        String stats = stats(sha1(HOME), sha1(MENU), sha1(PUBS), sha1(CONFIG));
        serve("/Stats", stats);
        startMain();
        waitFor("the stats", () -> requests.contains("/Stats"));
        // The test drains, idles the looper for follow-up work, then drains again. This way, a
        // fetch that is queued late would still reach the requests list before the check.
        drainDownloads();
        shadowOf(Looper.getMainLooper()).idle();
        drainDownloads();
        assertEquals("[/Version/android, /Stats]", requests.toString());
        assertEquals(stats, stored("stats.data"));
    }

    @Test
    public void aVersionBelowTheMinimumOpensTheUpgradeScreen() throws Exception {
        // A minimum of 1.0.5 makes the start open the upgrade screen.
        serve("/Version/android", json("[{'version_minimum':'1.0.5','derniere_version':'1.1'}]"));
        MainActivity activity = startMain();
        assertEquals(UpgradeActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOffersTheStorePage() throws Exception {
        // With the minimum met and a newer latest version, a dialog appears. Its positive button
        // opens the store page.
        serve("/Version/android", json("[{'version_minimum':'1.0','derniere_version':'1.0.10'}]"));
        MainActivity activity = startMain();
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=fr.velrolin.tanlib.niort", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aValidPubOpensTheImageScreenOncePerProcess() throws Exception {
        serve("/pub.png", Base64.getDecoder().decode(PNG));
        String image = server.url("/pub.png").toString();
        // Three pubs: one without dates, one current with a link, and one expired. The current
        // one, id 1, is the one shown.
        store("pub.data", json("[{'id':3,'image':'" + image + "'},{'id':1,'lien':'https://www.mobility.example/abo.html','image':'" + image + "','datedeb':'2020-01-1','datefin':'2099-12-31'},"
                + "{'id':2,'image':'" + image + "','datedeb':'2019-01-1','datefin':'2019-12-31'}]"));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Keeping the controller lets the same activity be paused and resumed below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent pub = nextScreen(controller.get());
        assertEquals(ImageViewActivity.class.getName(), pub.getComponent().getClassName());
        assertEquals(image, pub.getStringExtra("url"));
        assertEquals("https://www.mobility.example/abo.html", pub.getStringExtra("link"));
        // The popup intent asks for no title bar and for a close icon, and the built
        // ImageViewActivity follows both.
        assertEquals("YES", pub.getStringExtra("hide_title_bar"));
        assertEquals("YES", pub.getStringExtra("show_close_button"));
        ImageViewActivity popup = Robolectric.buildActivity(ImageViewActivity.class, pub).setup().get();
        assertFalse(popup.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.activity_image_popup_close_icon).getVisibility());

        // A second resume runs the downloads again. The test waits for five requests in all, gives
        // the looper one more second, and expects no new screen, because the pub is shown once per
        // process.
        controller.pause().resume();
        waitFor("the second resume's downloads", () -> requests.size() == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void downloadsKeepTheStoredFileOnErrorsAndAnnounceOnlyNewBytes() throws Exception {
        SLLiveObjects live = SLLiveObjects.getInstance(app());
        // The callback and the new-data broadcast write to one list, so their order can be
        // checked.
        List<String> events = new ArrayList<>();
        SLCallback callback = new SLCallback() {
            public void onSuccess() { events.add("success"); }
            public void onError() { events.add("error"); }
            public void onComplete() { events.add("complete"); }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("new data");
            }
        }, new IntentFilter(TLHome.class.getName() + ".new_data_available"));
        store("home.data", HOME);

        // No /Home is served, so the 404 gives only complete, with neither success nor error, and
        // the stored file stays.
        live.downloadForClass(TLHome.class, callback);
        waitFor("the 404", () -> events.contains("complete"));
        assertEquals("[complete]", events.toString());
        assertEquals(HOME, stored("home.data"));

        events.clear();
        serve("/Home", "[]");
        // New bytes give success, then complete, then the broadcast, and the file is replaced. The
        // same bytes fetched again give only complete, with no broadcast.
        live.downloadForClass(TLHome.class, callback);
        waitFor("the new bytes", () -> events.size() == 3);
        assertEquals("[success, complete, new data]", events.toString());
        assertEquals("[]", stored("home.data"));
        events.clear();
        live.downloadForClass(TLHome.class, callback);
        waitFor("the same bytes", () -> events.contains("complete"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[complete]", events.toString());

        events.clear();
        // A server that is started and then shut down leaves an address that refuses connections.
        // The callback gets error then complete, and the file keeps its last content.
        MockWebServer closed = new MockWebServer();
        closed.start();
        live.setRemoteURLForClass(closed.url("/Home").toString(), TLHome.class);
        closed.shutdown();
        live.downloadForClass(TLHome.class, callback);
        waitFor("the error", () -> events.contains("complete"));
        assertEquals("[error, complete]", events.toString());
        assertEquals("[]", stored("home.data"));
    }
}
