/*
 * Robolectric tests that check the library's model helpers only through assertions. TLApplication
 * should turn an SLActionLink into a WebViewActivity intent, a browser intent, or null plus a
 * toast. TLCustomer appends its stored token to transformed URLs, VersionString compares dotted
 * versions, and TLHelper handles French dates and screen-specific image names. The image test's
 * later assertions depend on the setQualifiers calls before them.
 */
package fr.velrolin.tanlib.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fr.velrolin.tanlib.TLTestBase;
import fr.velrolin.tanlib.WebViewActivity;
import fr.velrolin.tanlib.config.TLApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Action-link routing, TLCustomer, VersionString and TLHelper. */
public class ModelsTest extends TLTestBase {

    private static final String IDENTIFICATION = "https://www.mobility.example/appli/v1.0/Identification/";

    @Test
    public void actionLinksAreRoutedByScheme() {
        TLApplication app = (TLApplication) app();
        // An https link with both flags false is expected to open WebViewActivity.
        SLActionLink page = new SLActionLink("https://www.mobility.example/page.html", false, false);
        Intent web = app.handleApplicationActionLink(app, page);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The web view receives the URL after TLCustomer.transformURL, and the raw link separately
        // as original_url.
        assertEquals(TLCustomer.getInstance(app).transformURL(page.getURL()), web.getStringExtra("url"));
        assertEquals(page.getURL(), web.getStringExtra("original_url"));
        // With no title on the link the extra falls back to "TAN lib"; after setTitle, that title
        // is used.
        assertEquals("TAN lib", web.getStringExtra("title"));
        assertNull(page.getTitle());
        page.setTitle("Horaires");
        assertEquals("Horaires", app.handleApplicationActionLink(app, page).getStringExtra("title"));

        // With the first flag true, the result is a plain ACTION_VIEW intent carrying the URL as
        // its data.
        Intent browser = app.handleApplicationActionLink(app, new SLActionLink("http://www.ailleurs.example/", true, false));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.ailleurs.example/", browser.getDataString());

        // A relative path with neither flag gives no intent, and a toast shows the link text
        // instead.
        assertNull(app.handleApplicationActionLink(app, new SLActionLink("plan.html", false, false)));
        assertEquals("plan.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerTokenIsTheLastSegmentOfTheTransformedURL() {
        TLCustomer customer = TLCustomer.getInstance(app());
        assertFalse(customer.isAuthenticated());
        // Without a token, transformURL yields IDENTIFICATION plus the encoded argument; after
        // storing "jeton42", the same string gains "/jeton42".
        assertEquals(IDENTIFICATION + "YWI%3D", customer.transformURL("ab"));
        customer.storeUserToken("jeton42");
        assertTrue(customer.isAuthenticated());
        assertEquals(IDENTIFICATION + "YWI%3D/jeton42", customer.transformURL("ab"));
        // Clearing the stored token makes the last assertions match the first ones.
        customer.clearUserToken();
        assertFalse(customer.isAuthenticated());
        assertEquals(IDENTIFICATION + "YWI%3D", customer.transformURL("ab"));
    }

    @Test
    public void versionsCompareComponentByComponent() {
        // Components compare as numbers, so "1.10" is newer than "1.9" because 10 > 9; missing
        // components count as zero, so "1.2" equals "1.2.0".
        assertTrue(new VersionString().currentVersion("1.10").isNewerThen("1.9"));
        assertTrue(new VersionString().currentVersion("1.0.4").isOlderThen("1.0.10"));
        assertTrue(new VersionString().currentVersion("1.2").isOlderThen("1.2.1"));
        assertTrue(new VersionString().currentVersion("1.2.1").isNewerThen("1.2"));
        assertTrue(new VersionString().currentVersion("1.0.4").isEqualTo("1.0.4"));
        assertTrue(new VersionString().currentVersion("1.2").isEqualTo("1.2.0"));
        assertTrue(new VersionString().currentVersion("1.0.4").isEqualOrOlderThen("1.1"));
        assertFalse(new VersionString().currentVersion("1.0.4").isEqualOrNewerThen("1.1"));
        // "0-beta" is not an integer, so NumberFormatException is expected; the AssertionError
        // fires only if nothing throws.
        try {
            new VersionString().currentVersion("1.0-beta").compareToVersion("1.0");
            throw new AssertionError("a non-numeric component must throw");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void helperReadsAndWritesFrenchDates() throws Exception {
        TLHelper helper = TLHelper.getInstance(app());
        Date date = helper.stringWithFormatToDate("yyyy-MM-d", "2026-12-7");
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 7).getTime(), date);
        // Month and day names are French, so "décembre" parses and the date formats back as
        // "lundi".
        assertEquals(date, helper.stringWithFormatToDate("d MMMM yyyy", "7 décembre 2026"));
        assertEquals("lundi 7 décembre 2026", helper.stringWithFormatFromDate("EEEE d MMMM yyyy", date));
    }

    @Test
    public void helperTailorsImagePathsAndHeightsToTheScreen() {
        TLHelper helper = new TLHelper(app());
        // At the default density, names pass through unchanged, pixelsToDIP returns its input, and
        // an empty path gives null.
        assertEquals("a.png", helper.tailorImagePath("a.png"));
        assertEquals(120, helper.pixelsToDIP(120));
        assertNull(helper.tailorImagePath(""));

        RuntimeEnvironment.setQualifiers("xhdpi");
        // At xhdpi "@2x" goes before the extension, names without one stay unchanged, and 120 maps
        // to 240.
        assertEquals("a@2x.png", helper.tailorImagePath("a.png"));
        assertEquals("image", helper.tailorImagePath("image"));
        assertEquals(240, helper.pixelsToDIP(120));

        RuntimeEnvironment.setQualifiers("large-mdpi");
        assertEquals("a~ipad.png", helper.tailorImagePath("a.png"));
        // Passing false drops the "~ipad" suffix that a large screen would add.
        assertEquals("a.png", helper.tailorImagePath("a.png", false));

        RuntimeEnvironment.setQualifiers("large-xhdpi");
        // Only the file's own extension is split, so the dot in "dossier.v2" stays.
        assertEquals("dossier.v2/a@2x~ipad.png", helper.tailorImagePath("dossier.v2/a.png"));
    }
}
