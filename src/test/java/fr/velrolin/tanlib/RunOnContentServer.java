/*
 * This is a manual run rather than a test. It starts MainActivity under Robolectric against the
 * server named by the tanlib.baseURL system property and waits until both the home list and the
 * left menu have rows. It then prints each home item's image URL with its action links, and each
 * left-menu entry with its link. It does not extend TLTestBase, so no local server is started and
 * no singletons are cleared. Its only checks are that the property is set and that the wait ends
 * in time.
 */
package fr.velrolin.tanlib;

import static org.junit.Assert.assertNotNull;

import android.widget.ListAdapter;

import fr.velrolin.tanlib.models.SLActionLink;
import fr.velrolin.tanlib.models.TLHome;
import fr.velrolin.tanlib.models.TLMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not one of the tests: starts the app under Robolectric, its host here, against the content
 * server that tanlib.baseURL names, waits for the content sync and prints what the home screen
 * lists. README.md runs it against the stand-in, stubs/ContentServer.java.
 */
@RunWith(RobolectricTestRunner.class)
public class RunOnContentServer {

    /**
     * Reads the adapter afresh on each call, because the wait below polls until both fragments
     * hold their rows.
     */
    private static ListAdapter rows(MainActivity activity, int containerId) {
        return TLTestBase.list(activity, containerId).getListAdapter();
    }

    @Test
    public void run() throws Exception {
        // Fails at once with this hint when the property is missing, since the run needs a real
        // content server.
        assertNotNull("-Dtanlib.baseURL names the content server", System.getProperty("tanlib.baseURL"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both lists being non-empty shows that the synced data has been parsed and shown. waitFor
        // idles the main looper in 50 ms steps and gives up after ten seconds.
        TLTestBase.waitFor("the home list and the left menu", () -> rows(activity, R.id.activity_main_home_items).getCount() > 0
                && rows(activity, R.id.activity_main_left_menu_items).getCount() > 0);

        ListAdapter home = rows(activity, R.id.activity_main_home_items);
        System.out.println("Accueil, " + home.getCount() + " éléments :");
        for (int i = 0; i < home.getCount(); i++) {
            // Home adapter items are TLHome objects, and each one may carry several action links.
            TLHome item = (TLHome) home.getItem(i);
            System.out.println("  " + item.getImageURL());
            for (SLActionLink link : item.getActionLinks()) {
                System.out.println("    " + link.getTitle() + " -> " + link.getURL());
            }
        }
        ListAdapter menu = rows(activity, R.id.activity_main_left_menu_items);
        System.out.println("Menu gauche, " + menu.getCount() + " entrées :");
        for (int i = 0; i < menu.getCount(); i++) {
            // Left-menu items are TLMenu objects, each with a single action link.
            TLMenu entry = (TLMenu) menu.getItem(i);
            System.out.println("  " + entry.getTitle() + " -> " + entry.getActionLink().getURL());
        }
    }
}
