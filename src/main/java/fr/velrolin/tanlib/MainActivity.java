/*
 * Home screen that hosts the home list and a sliding left menu as fragments, a web view showing a
 * configurable home item, and two header buttons. On every resume it checks for app updates and
 * reloads both lists. It also registers three local broadcast receivers so that new menu, home or
 * config data refreshes the matching view, updates stats, tracks the view, may start the pub image
 * screen, and reloads the web view. onPause removes the same three receivers. The open or closed
 * state of the left menu is held in the menu layout's enabled flag, which toggleLeftMenu reads.
 * Storage and location permissions are requested once at creation.
 */
package fr.velrolin.tanlib;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.velrolin.tanlib.config.TLApplication;
import fr.velrolin.tanlib.config.TLSettings;
import fr.velrolin.tanlib.models.SLActionLink;
import fr.velrolin.tanlib.models.SLCallback;
import fr.velrolin.tanlib.models.SLLiveObjects;
import fr.velrolin.tanlib.models.TLConfig;
import fr.velrolin.tanlib.models.TLPub;
import fr.velrolin.tanlib.models.TLStats;
import fr.velrolin.tanlib.models.TLVersion;
import fr.velrolin.tanlib.models.VersionString;
import fr.velrolin.tanlib.views.HomeListFragment;
import fr.velrolin.tanlib.views.LeftMenuListFragment;
import fr.velrolin.tanlib.views.RatioImageView;
import fr.velrolin.tanlib.views.TLSizeableWebView;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    private RelativeLayout mLeftMenu;
    private ImageButton mLeftMenuButton;
    private ImageButton mRightMenuButton;
    private HomeListFragment mHomeFragment;
    private LeftMenuListFragment mLeftMenuFragment;
    private TLSizeableWebView mHomeItemWebView;
    /**
     * Request code sent with the combined storage and location permission request in
     * requestPermissions.
     */
    private static final int REQUEST_PERMISSION_LOCAL_STORAGE_REQUEST_CODE = 3;
    /**
     * Set by either error callback of the web view client and cleared at the start of each load in
     * updateHomeItemWebView. This lets onPageFinished show the view only when no error arrived
     * during that load.
     */
    private boolean mHomeItemWebViewError = false;

    // Dialog alert
    private boolean mUpgradeDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupInterface();
        requestPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check for app updates
        this.checkForAppUpdates();

        // Reload menu & home lists
        this.reloadData();

        // Reloading menu
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadMenuReceiver, new IntentFilter("fr.velrolin.tanlib.models.TLMenu.new_data_available"));

        // Reloading Home
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadHomeReceiver, new IntentFilter("fr.velrolin.tanlib.models.TLHome.new_data_available"));

        // Reloading Config
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadConfigReceiver, new IntentFilter("fr.velrolin.tanlib.models.TLConfig.new_data_available"));

        // Update stats
        TLStats.getInstance(this).update();

        // Track view
        ((TLApplication) this.getApplication()).trackView("Home");

        // show pub
        this.showPub();

        // Update Home Item
        this.updateHomeItemWebView();
    }

    @Override
    protected void onPause() {
        // Each receiver must be removed here because onResume registers it again on every resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadConfigReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadHomeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadMenuReceiver);
        super.onPause();
    }

    private void reloadData() {

        if (mLeftMenuFragment != null) {
            // Load list
            mLeftMenuFragment.reloadData();
        }

        if (mHomeFragment != null) {
            // Load list
            mHomeFragment.reloadData();
        }

    }

    private BroadcastReceiver mReloadMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLeftMenuFragment.reloadData();
        }
    };

    private BroadcastReceiver mReloadHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mHomeFragment != null)
                mHomeFragment.reloadData();
        }
    };

    private BroadcastReceiver mReloadConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A config update reloads the web view so that a changed home item URL or height takes
            // effect without leaving the screen.
            updateHomeItemWebView();
        }
    };

    private void setupInterface() {

        // ActionBar
        this.getSupportActionBar().hide();

        // Left menu
        mLeftMenu = findViewById(R.id.activity_main_left_menu);
        // The menu starts off screen, shifted left by its full layout width. For example, a 280 px
        // wide menu sits at x = -280. The disabled flag marks it as closed for toggleLeftMenu.
        mLeftMenu.setTranslationX(mLeftMenu.getLayoutParams().width * -1);
        mLeftMenu.setEnabled(false);

        mLeftMenuButton = findViewById(R.id.activity_main_header_left_menu_button);
        if (mLeftMenuButton != null) {
            mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLeftMenu();
                }
            });
        }

        mRightMenuButton = findViewById(R.id.activity_main_header_right_menu_button);
        if (mRightMenuButton != null) {
            mRightMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TLApplication application = (TLApplication) getApplication();
                    // Fixed link for the right header button. The left menu closes only when the
                    // application returns an intent to start, so a null result leaves the screen
                    // as it is.
                    SLActionLink actionLink = new SLActionLink("https://www.tanlib.com/mon-espace.html", false, false);
                    Intent intent = application.handleApplicationActionLink(MainActivity.this, actionLink);
                    if (intent != null) {
                        closeLeftMenu();
                        startActivity(intent);
                    }
                }
            });
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Home fragment
        mHomeFragment = (HomeListFragment) fragmentManager.findFragmentById(R.id.activity_main_home_items);
        // After a configuration change the fragment manager restores the existing fragments. A new
        // one is added only when none is found in the container, which avoids stacking duplicates.
        if (mHomeFragment == null) {
            mHomeFragment = new HomeListFragment();
            fragmentManager.beginTransaction().add(R.id.activity_main_home_items, mHomeFragment).commit();
        }

        // Left menu fragment
        mLeftMenuFragment = (LeftMenuListFragment) fragmentManager.findFragmentById(R.id.activity_main_left_menu_items);
        if (mLeftMenuFragment == null) {
            mLeftMenuFragment = new LeftMenuListFragment();
            fragmentManager.beginTransaction().add(R.id.activity_main_left_menu_items, mLeftMenuFragment).commit();
        }

        // WebView
        mHomeItemWebView = findViewById(R.id.activity_main_home_item_web_view);
        if (mHomeItemWebView != null) {
            // The height is applied again before each load in updateHomeItemWebView, because the
            // config can change after this first setup.
            mHomeItemWebView.setHeightInDIP(TLConfig.getInstance(this).getHomeItemHeightInDPI());
            mHomeItemWebView.getSettings().setJavaScriptEnabled(true);
            mHomeItemWebView.getSettings().setDatabaseEnabled(true);
            mHomeItemWebView.getSettings().setDomStorageEnabled(true);
            // The default user agent is kept and the settings environment is appended in brackets
            // after " -- ". Pages loaded here can read which environment the app runs in.
            String xNetBrainUserAgent = String.format("%s -- [%s]", mHomeItemWebView.getSettings().getUserAgentString(), TLSettings.getInstance(this).getEnvironment());
            mHomeItemWebView.getSettings().setUserAgentString(xNetBrainUserAgent);
            mHomeItemWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Delegates to the default behaviour, so JavaScript alerts are handled the
                    // standard way.
                    return super.onJsAlert(view, url, message, result);
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Allows geolocation without prompting to the app's own host and its subdomains
                    // only. retain=false means the answer is not stored, so the callback runs again
                    // on later requests.
                    callback.invoke(origin, TLSettings.getInstance(MainActivity.this).isWebViewHost(origin), false);
                }
            });
            // Gives the web view a storage location under the app's private files directory for
            // its geolocation data.
            mHomeItemWebView.getSettings().setGeolocationDatabasePath(getApplication().getFilesDir().getPath());
            mHomeItemWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Visibility is switched on only when the load finished without an error.
                    // onPageFinished still runs after a failed load, and the flag keeps the view
                    // hidden in that case.
                    if (!mHomeItemWebViewError) {
                        mHomeItemWebView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Any failed resource or HTTP error response during the load hides the whole
                    // item, not only the failing part.
                    mHomeItemWebViewError = true;
                    mHomeItemWebView.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    mHomeItemWebViewError = true;
                    mHomeItemWebView.setVisibility(View.GONE);
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Older single-string variant. Both overloads go through handleUri, so links
                    // are treated the same on every API level.
                    return handleUri(Uri.parse(url));
                }

                @Override
                @RequiresApi(Build.VERSION_CODES.N)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUri(request.getUrl());
                }

                /**
                 * Actions when URL are loading inside the WebView
                 */
                private boolean handleUri(Uri uri) {

                    // Only URLs with the "market" scheme are consumed: they open in an external
                    // app and this screen finishes. Returning false lets the web view load every
                    // other URL itself.
                    Boolean consume = false;

                    // TAN Market App -> Store
                    if (uri != null && uri.getScheme().equals("market")) {
                        consume = true;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }

                    return consume;
                }
            });
        }

        RatioImageView baseline = findViewById(R.id.activity_main_header_baseline);
        if (baseline != null) {
            baseline.setHeightRatio(9.41f);
        }

        // Display debug view
        TextView debugView = findViewById(R.id.activity_main_debug_text_view);
        if (debugView != null) {
            // The debug text view is visible only on test versions and hidden on all others,
            // whatever the layout sets.
            if (TLSettings.getInstance(this).isTestVersion()) {
                debugView.setVisibility(View.VISIBLE);
            } else {
                debugView.setVisibility(View.GONE);
            }
        }

        this.updateInterface();
    }

    private void updateHomeItemWebView() {
        // Reset before each load so an error from an earlier load does not keep the new page
        // hidden.
        mHomeItemWebViewError = false;
        String url = TLConfig.getInstance(this).getHomeItemURL();
        if (url != null && url.length() > 0) {
            mHomeItemWebView.setHeightInDIP(TLConfig.getInstance(this).getHomeItemHeightInDPI());
            mHomeItemWebView.loadUrl(url);
        } else {
            // With a null or empty URL the view is hidden. It stays hidden until a later load
            // finishes without error.
            mHomeItemWebView.setVisibility(View.GONE);
        }
    }

    /**
     * --------------------------------------------------------------------------------
     * Check For Application Updates
     * --------------------------------------------------------------------------------
     */

    private void checkForAppUpdates() {
        // Only onComplete does any work. The prompt logic then reads whatever version data
        // TLVersion holds at that moment.
        SLLiveObjects.getInstance(this).downloadForClass(TLVersion.class, new SLCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onComplete() {
                showAppUpdates();
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Update application
     */
    private void showAppUpdates() {
        TLVersion version = TLVersion.getInstance(this);
        // Refreshes the version fields from the stored data before they are read below.
        version.reloadVersionInformation();
        String minimumVersion = version.getMinimumVersion();
        String lastVersion = version.getLastVersion();
        String currentVersion = version.getCurrentVersion();

        // If any of the three version strings is missing, no prompt is shown at all.
        if (currentVersion != null && minimumVersion != null && lastVersion != null) {
            VersionString vs = new VersionString();
            // The minimum version is checked first. If isOlderThen reports the current version
            // older than the minimum, UpgradeActivity is started. Only when that test fails is the
            // last version compared, and being older than it offers the optional dialog instead.
            // At most one of the two can appear.
            if (vs.currentVersion(currentVersion).isOlderThen(minimumVersion) && !mUpgradeDialogShown) {
                mUpgradeDialogShown = true;
                Intent intent = new Intent(MainActivity.this, UpgradeActivity.class);
                startActivity(intent);
            } else if (vs.currentVersion(currentVersion).isOlderThen(lastVersion) && !mUpgradeDialogShown) {
                mUpgradeDialogShown = true;
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.MainActivity_showAppUpdates_alert_dialog_title))
                        .setMessage(getString(R.string.MainActivity_showAppUpdates_alert_dialog_message))
                        .setPositiveButton(getString(R.string.MainActivity_showAppUpdates_alert_dialog_install_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String appPackageName = getPackageName();
                                try {
                                    // Tries a market intent first. If no installed app handles it,
                                    // ActivityNotFoundException triggers the fallback to the same
                                    // listing on the web in a browser.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.MainActivity_showAppUpdates_alert_dialog_later_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * --------------------------------------------------------------------------------
     * Runtime permissions (storage & location)
     * --------------------------------------------------------------------------------
     */

    private void requestPermissions() {
        // Runtime permissions exist only from API 23 on. Below that they are granted at install
        // time, and nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            Boolean requestsPermissions = false;
            // If any one of the three permissions is missing, all three are requested together,
            // including those already granted.
            for (String perm : permissions) {
                if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    requestsPermissions = true;
                }
            }

            if (requestsPermissions == true) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_LOCAL_STORAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * --------------------------------------------------------------------------------
     * Application pub
     * --------------------------------------------------------------------------------
     */

    private void showPub() {
        final TLApplication application = (TLApplication) getApplication();
        // The flag lives on the application, so the pub shows at most once per process, across
        // activity instances. It is set when the fetch starts, so a resume during the download
        // starts no second one, and cleared if the fetch fails, so a failed download is retried
        // on the next resume.
        if (application.isPubShown() == false) {
            // One valid pub is picked uniformly at random. For example, with three pubs nextInt(3)
            // returns 0, 1 or 2.
            ArrayList pubs = SLLiveObjects.getInstance(this).getAllValid(TLPub.class);
            if (pubs != null && pubs.size() > 0) {
                int index = new Random().nextInt(pubs.size());
                final TLPub pub = (TLPub) pubs.get(index);
                if (pub != null) {
                    application.setPubShown(true);
                    // fetch only downloads the image into Picasso's cache without showing it. The
                    // image screen is started only once the download succeeds, so its own load of
                    // the same URL can be served from that cache.
                    Picasso.with(this).load(pub.getImageURL()).fetch(new Callback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent(MainActivity.this, ImageViewActivity.class);
                            intent.putExtra("title", "");
                            intent.putExtra("url", pub.getImageURL());
                            intent.putExtra("link", pub.getLink());
                            // ImageViewActivity reads these extras. Any "hide_title_bar" value
                            // hides its title bar, "YES" shows the close icon, and the link is
                            // opened when the image is tapped.
                            intent.putExtra("hide_title_bar", "YES");
                            intent.putExtra("show_close_button", "YES");
                            startActivity(intent);
                        }

                        @Override
                        public void onError() {
                            application.setPubShown(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * --------------------------------------------------------------------------------
     * Show/Hide Left menu
     * --------------------------------------------------------------------------------
     */

    public void toggleLeftMenu() {
        // The enabled flag stands for "open". It is set by openLeftMenu and closeLeftMenu, and
        // starts false in setupInterface.
        if (mLeftMenu.isEnabled()) {
            closeLeftMenu();
        } else {
            openLeftMenu();
        }
    }

    public void closeLeftMenu() {
        mLeftMenu.setEnabled(false);
        // Slides the menu back to minus its width, the same resting position that setupInterface
        // sets at start.
        mLeftMenu.animate().x(mLeftMenu.getLayoutParams().width * -1);

        if (mLeftMenuButton != null) {
            mLeftMenuButton.setImageResource(R.drawable.bt_menu_open);
        }
    }

    public void openLeftMenu() {
        mLeftMenu.setEnabled(true);
        // x = 0 brings the menu's left edge to the screen edge, fully showing it.
        mLeftMenu.animate().x(0);

        if (mLeftMenuButton != null) {
            mLeftMenuButton.setImageResource(R.drawable.bt_menu_close);
        }
    }


    /**
     * --------------------------------------------------------------------------------
     * Update interface
     * --------------------------------------------------------------------------------
     */

    private void updateInterface() {

    }

}
