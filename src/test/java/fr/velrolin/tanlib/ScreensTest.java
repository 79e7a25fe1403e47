/*
 * Robolectric tests of three secondary screens, each built from an explicit intent.
 * ImageViewActivity is given a one-pixel PNG written to the app's files directory, and the tests
 * check its close icon and its link. WebViewActivity is checked for loading, titles, offline
 * handling, static HTML, and how its WebViewClient routes links and token URLs. UpgradeActivity's
 * button is checked for the store intent it starts. Link rules are exercised by calling the
 * shadow's client methods directly and reading the started intents one at a time.
 */
package fr.velrolin.tanlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import fr.velrolin.tanlib.models.TLCustomer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The image screen, the web screen and its link rules, the forced-upgrade screen. */
public class ScreensTest extends TLTestBase {

    private static final String PAGE = "https://www.mobility.example/page.html";

    /**
     * Writes the decoded image to a file and passes its path as local, with show_close_button set
     * to YES or NO and an optional link. setup() takes the activity through resume, so its views
     * are ready.
     */
    private static ImageViewActivity image(String showCloseButton, String link) throws Exception {
        File file = new File(app().getFilesDir(), "pub.png");
        Files.write(file.toPath(), Base64.getDecoder().decode(PNG));
        Intent intent = new Intent(app(), ImageViewActivity.class).putExtra("local", file.getPath())
                .putExtra("show_close_button", showCloseButton).putExtra("link", link);
        return Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
    }

    private static WebViewActivity web(Intent intent) {
        // Sets WebViewActivity as the target of the given intent, so callers only add extras.
        return Robolectric.buildActivity(WebViewActivity.class, intent.setClass(app(), WebViewActivity.class)).setup().get();
    }

    @Test
    public void imageScreenShowsTheFileAndClosesThroughItsControls() throws Exception {
        // With NO the close icon is gone. With YES it is shown, and a click finishes the screen.
        // With a link, tapping the image opens that link as original_url and finishes this screen.
        ImageViewActivity plain = image("NO", null);
        assertNotNull(((ImageView) plain.findViewById(R.id.activity_image_view_image_view)).getDrawable());
        assertEquals(View.GONE, plain.findViewById(R.id.activity_image_popup_close_icon).getVisibility());

        ImageViewActivity closable = image("YES", null);
        View close = closable.findViewById(R.id.activity_image_popup_close_icon);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(closable.isFinishing());

        ImageViewActivity linked = image("YES", PAGE);
        linked.findViewById(R.id.activity_image_view_image_view).performClick();
        assertEquals(PAGE, shadowOf(linked).getNextStartedActivity().getStringExtra("original_url"));
        assertTrue(linked.isFinishing());
    }

    @Test
    public void webScreenLoadsTheURLAndTakesThePageTitle() {
        // The title extra is shown only until the page finishes; after that, the web view's own
        // title replaces it.
        WebViewActivity activity = web(new Intent().putExtra("url", PAGE).putExtra("title", "Titre"));
        WebView webView = activity.findViewById(R.id.activity_web_view_web_view);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Titre", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_web_view_no_connection_text_view).getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(webView.getTitle(), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void webScreenShowsTheNoConnectionTextOfflineAndReloadsWhenTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before it is cleared, so the same one can be restored below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline at start, the no-connection text shows, the web view hides, and it loads
        // about:blank instead of the page.
        WebViewActivity activity = web(new Intent().putExtra("url", PAGE));
        WebView webView = activity.findViewById(R.id.activity_web_view_web_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_web_view_no_connection_text_view).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast announces that the network is back. Six seconds of looper
        // time let the screen act on it, after which the web view is shown and the page is loaded.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void webScreenShowsStaticHTML() {
        // An html extra is loaded as data with a base URL rather than as a URL, and the web view
        // stays visible.
        WebViewActivity activity = web(new Intent().putExtra("html", "<p>Bonjour</p>"));
        WebView webView = activity.findViewById(R.id.activity_web_view_web_view);
        assertEquals("<p>Bonjour</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void linksInsideAPageFollowTheAppsRules() {
        String identification = TLCustomer.getInstance(app()).transformURL(PAGE);
        // The screen opens on the Identification form of the page, with the plain page as
        // original_url. clearToken returns to that page below.
        WebViewActivity activity = web(new Intent().putExtra("url", identification).putExtra("original_url", PAGE));
        WebView webView = activity.findViewById(R.id.activity_web_view_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A page on the app's host stays in the web view. A PDF on that host with an upper-case
        // extension, another host, and a host that only ends with the same name are each handed to
        // an outside ACTION_VIEW intent, read back one by one.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.mobility.example/autre.html"));
        for (String outside : new String[] {"https://www.mobility.example/horaires.PDF", "https://www.ailleurs.example/", "https://evilmobility.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(outside, browser.getDataString());
        }

        String espace = "https://www.mobility.example/espace.html";
        String encoded = Base64.getEncoder().encodeToString(espace.getBytes());
        // A token link carries a token followed by a Base64 target URL. When the target is on the
        // app's host, the token is stored and the target is loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tanlib://token/jeton42/" + encoded));
        assertEquals("jeton42", TLCustomer.getInstance(app()).getUserToken());
        assertEquals(espace, shadowOf(webView).getLastLoadedUrl());

        String elsewhere = Base64.getEncoder().encodeToString("https://www.ailleurs.example/".getBytes());
        // When the target is on another host, the link is still consumed, but the stored token
        // stays unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tanlib://token/autre/" + elsewhere));
        assertEquals("jeton42", TLCustomer.getInstance(app()).getUserToken());

        // clearToken signs the customer out and reloads original_url.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tanlib://clearToken"));
        assertFalse(TLCustomer.getInstance(app()).isAuthenticated());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // The flag starts true, so only the callback's own false can make the assertion pass.
        boolean[] location = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://evilmobility.example/", (origin, allow, retain) -> location[0] = allow);
        assertFalse(location[0]);

        // As on the banner, a store link starts a view intent and finishes the screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=fr.velrolin.tanlib.niort"));
        assertEquals("market://details?id=fr.velrolin.tanlib.niort", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeScreenOpensTheStorePage() {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // The market intent is the one started, so the web fallback is not reached here. The
        // package name it carries is this app's.
        activity.findViewById(R.id.activity_upgrade_install_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=fr.velrolin.tanlib.niort", store.getDataString());
    }
}
