/*
 * Application class that, at process start, registers each remote data model with SLLiveObjects
 * and turns action links into Intents. setupLiveObjects pairs each model class with a bundled seed
 * file, a local cache file and an endpoint under the TLSettings base URL.
 * handleApplicationActionLink decides whether an http(s) link opens in an outside browser or in
 * WebViewActivity. It also keeps an in-memory "pub shown" flag for the life of the process.
 */
package fr.velrolin.tanlib.config;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import fr.velrolin.tanlib.R;
import fr.velrolin.tanlib.WebViewActivity;
import fr.velrolin.tanlib.models.SLActionLink;
import fr.velrolin.tanlib.models.SLLiveObjects;
import fr.velrolin.tanlib.models.TLConfig;
import fr.velrolin.tanlib.models.TLCustomer;
import fr.velrolin.tanlib.models.TLHome;
import fr.velrolin.tanlib.models.TLMenu;
import fr.velrolin.tanlib.models.TLPub;
import fr.velrolin.tanlib.models.TLStats;
import fr.velrolin.tanlib.models.TLVersion;

public class TLApplication extends Application {

    /**
     * Not persisted: onCreate resets it to false at each process start.
     */
    private boolean mPubShown;

    @Override
    public void onCreate() {
        super.onCreate();

        mPubShown = false;

        setupLiveObjects();
        setupTracking();
    }

    private void setupLiveObjects() {
        TLSettings tlSettings = TLSettings.getInstance(this);
        SLLiveObjects liveObjects = SLLiveObjects.getInstance(this);

        liveObjects.setSeedFileNameForClass("home.data", TLHome.class);
        liveObjects.setLocalFileNameForClass("home.data", TLHome.class);
        // appendPath adds a separating slash and encodes the segment, so a base of "<base>" gives
        // "<base>/Home"; each class gets its file names and URL before its seed is installed.
        liveObjects.setRemoteURLForClass(Uri.parse(tlSettings.getBaseURL()).buildUpon().appendPath("Home").build().toString(), TLHome.class);
        liveObjects.installSeedForClass(TLHome.class);

        liveObjects.setSeedFileNameForClass("menu.data", TLMenu.class);
        liveObjects.setLocalFileNameForClass("menu.data", TLMenu.class);
        liveObjects.setRemoteURLForClass(Uri.parse(tlSettings.getBaseURL()).buildUpon().appendPath("Menu").build().toString(), TLMenu.class);
        liveObjects.installSeedForClass(TLMenu.class);

        liveObjects.setSeedFileNameForClass("pub.data", TLPub.class);
        liveObjects.setLocalFileNameForClass("pub.data", TLPub.class);
        liveObjects.setRemoteURLForClass(Uri.parse(tlSettings.getBaseURL()).buildUpon().appendPath("Pubs").build().toString(), TLPub.class);
        liveObjects.installSeedForClass(TLPub.class);

        liveObjects.setSeedFileNameForClass("config.data", TLConfig.class);
        liveObjects.setLocalFileNameForClass("config.data", TLConfig.class);
        liveObjects.setRemoteURLForClass(Uri.parse(tlSettings.getBaseURL()).buildUpon().appendPath("Config").build().toString(), TLConfig.class);
        liveObjects.installSeedForClass(TLConfig.class);

        liveObjects.setSeedFileNameForClass("stats.data", TLStats.class);
        liveObjects.setLocalFileNameForClass("stats.data", TLStats.class);
        liveObjects.setRemoteURLForClass(Uri.parse(tlSettings.getBaseURL()).buildUpon().appendPath("Stats").build().toString(), TLStats.class);
        liveObjects.installSeedForClass(TLStats.class);

        // TLVersion gets a local file and a URL under "<base>/Version/android" but no seed file
        // and no seed install.
        liveObjects.setLocalFileNameForClass("version.data", TLVersion.class);
        liveObjects.setRemoteURLForClass(Uri.parse(tlSettings.getBaseURL()).buildUpon().appendPath("Version").appendPath("android").build().toString(), TLVersion.class);
    }

    /**
     * Works on a clone so setting a default title does not change the caller's link. Example: an
     * https link with an empty title that is not blank gives a WebViewActivity Intent titled with
     * app_name, carrying the transformed "url" and the raw "original_url". A link with a scheme
     * other than http(s) returns null without a toast.
     */
    public Intent handleApplicationActionLink(Context context, SLActionLink actionLink) {

        // On va transformer l'actionLink qui nous est passé
        SLActionLink actionLinkTransformed = actionLink.clone();

        Uri uri = Uri.parse(actionLinkTransformed.getURL());

        if (uri.getScheme() != null) {
            if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                if (actionLinkTransformed.getTitle() == null || actionLinkTransformed.getTitle().length() == 0) {
                    actionLinkTransformed.setTitle(getString(R.string.app_name));
                }

                if (actionLinkTransformed.isBlank()) {
                    // Blank links go to an outside app with the untransformed URI, so transformURL
                    // is never applied to them.
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(uri);
                    return urlIntent;
                } else {
                    String url = TLCustomer.getInstance(this).transformURL(actionLinkTransformed.getURL());
                    Intent webViewIntent = new Intent(context, WebViewActivity.class);
                    webViewIntent.putExtra("title", actionLinkTransformed.getTitle());
                    webViewIntent.putExtra("url", url);
                    // Lets WebViewActivity reload the untransformed link after a clearToken
                    // action.
                    webViewIntent.putExtra("original_url", actionLinkTransformed.getURL());
                    return webViewIntent;
                }
            }
        } else {
            // With no scheme at all, the raw URL text is shown as a toast and null is returned.
            Toast.makeText(getApplicationContext(), actionLinkTransformed.getURL(), Toast.LENGTH_SHORT).show();

        }
        return null;
    }

    public void setupTracking() {

    }

    public void trackView(String title) {

    }

    public boolean isPubShown() {
        return mPubShown;
    }

    public void setPubShown(boolean pubShown) {
        this.mPubShown = pubShown;
    }
}
