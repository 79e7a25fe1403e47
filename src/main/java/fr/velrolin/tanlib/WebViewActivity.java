/*
 * Shows either a remote page or a static HTML string in a WebView, driven by the launching
 * Intent's "title", "url", "original_url" and "html" extras. setupInterface configures the WebView
 * and installs a client that routes each link by scheme: PDF or off-host http(s) links and
 * "market" links go to outside apps, while "tanlib" links clear or store the user token and
 * reload. While the activity is resumed, a connectivity receiver watches the network.
 * updateInterface swaps the page for a no-connection message when a URL needs the network and none
 * is active, and the receiver restores the page five seconds after the network returns.
 */
package fr.velrolin.tanlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fr.velrolin.tanlib.config.TLApplication;
import fr.velrolin.tanlib.config.TLSettings;
import fr.velrolin.tanlib.models.TLCustomer;

import java.util.List;

public class WebViewActivity extends AppCompatActivity {

    private WebView mWebView = null;
    private TextView mNoConnectionTextView = null;
    /**
     * True only when a "url" extra was loaded and no "html" extra replaced it; it decides whether
     * losing the network hides the page.
     */
    boolean mInternetConnectionRequired = false;
    /**
     * Set by updateInterface while the no-connection view is shown; the network receiver reloads
     * only while this is true.
     */
    boolean mNetworkErrorShowing = false;
    private String mURL = null;
    /**
     * Link before TLApplication passed it through transformURL; it is reloaded after the token is
     * cleared, and when it is null clearing the token closes the activity.
     */
    private String mOriginalURL = null;
    private String mHTML = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        setupInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister call in onPause, so connectivity changes are handled only
        // while the activity is in the foreground; unregistering a receiver that was never
        // registered throws.
        this.registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        ((TLApplication)getApplication()).trackView("Web View");
    }

    @Override
    protected void onPause() {
        unregisterReceiver(this.networkStateReceiver);

        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up button closes the activity rather than stepping back through the WebView history.
        finish();
        return true;
    }

    private void setupInterface() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        mNoConnectionTextView = findViewById(R.id.activity_web_view_no_connection_text_view);

        mWebView = findViewById(R.id.activity_web_view_web_view);
        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            // Appends " -- [" plus the package name plus "]" to the default user agent, so every
            // request carries the app environment.
            String newUA= String.format("%s -- [%s]", mWebView.getSettings().getUserAgentString(), TLSettings.getInstance(this).getEnvironment());
            mWebView.getSettings().setUserAgentString(newUA);
            mWebView.setWebChromeClient(new WebChromeClient() {

                public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
                {
                    return super.onJsAlert(view, url, message, result);

                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Grants geolocation only to origins on the web-view host or its subdomains;
                    // passing false for retain means the answer is not remembered and the prompt
                    // is asked again next time.
                    callback.invoke(origin, TLSettings.getInstance(WebViewActivity.this).isWebViewHost(origin), false);
                }
            });

            mWebView.getSettings().setGeolocationDatabasePath(getApplication().getFilesDir().getPath());

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // With only an "html" extra, mURL is null and the title from the "title" extra
                    // stays.
                    if (mURL != null) {
                        // Si on affiche une URL, alors la page HTML peut avoir changé le titre, et on le reprend une fois la page fini de charger
                        WebViewActivity.this.getSupportActionBar().setTitle(view.getTitle());
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Older string overload; both overloads go through handleUri, and returning
                    // true cancels the WebView's own load.
                    return handleUri(Uri.parse(url));
                }

                @RequiresApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    return handleUri(request.getUrl());
                }

                // Returns true when the link was dealt with here (outside app or token action) and
                // false to let the WebView load it; for example an http(s) page on the web-view
                // host returns false and loads in place.
                private boolean handleUri(Uri uri) {
                    if (uri != null) {
                        if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                            // On affiche le contenu si c'est un PDF ou qu'on est hors domaine
                            if (uri.toString().toLowerCase().endsWith(".pdf") || !isWebViewHost(uri)) {
                                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                                urlIntent.setData(uri);
                                startActivity(urlIntent);
                                return true;
                            }
                        } else if (uri.getScheme().equals("market")) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(uri);
                            startActivity(marketIntent);
                            // Store links also close this activity after handing off.
                            finish();
                            return true;
                        } else if (uri.getScheme().equals("tanlib")) {
                            // Si le host est déconnexion alors on supprime le token utilisateur et on reload
                            if (uri.getHost().equals("clearToken")) {
                                // Any stored token is dropped first, so the reload of mOriginalURL
                                // runs without it.
                                TLCustomer.getInstance(WebViewActivity.this).clearUserToken();
                                if (mOriginalURL != null) {
                                    mWebView.loadUrl(mOriginalURL);
                                } else {
                                    // On fermera l'activité par défaut
                                    finish();
                                }
                            }

                            // Si le host est "token" alors on récupère le token, on le stocke
                            // et on recharge l'URL passée

                            if (uri.getHost().equals("token")) {
                                String currentURL = mWebView.getUrl();
                                List<String> uriPathSegments = uri.getPathSegments();
                                if (currentURL != null && isWebViewHost(Uri.parse(currentURL)) && uriPathSegments.size() >= 2) {
                                    String token = uriPathSegments.get(0);
                                    String encodedURL = uriPathSegments.get(1);

                                    try {
                                        // Décodage de l'URL
                                        byte[] data = Base64.decode(encodedURL, Base64.DEFAULT);
                                        String decodedURL = new String(data, "UTF-8");
                                        if (isWebViewHost(Uri.parse(decodedURL))) {
                                            TLCustomer.getInstance(WebViewActivity.this).storeUserToken(token);
                                            mWebView.loadUrl(decodedURL);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Every tanlib URI is consumed, including unknown hosts, so the
                            // WebView never tries to load the custom scheme itself.
                            return true;
                        }
                    }
                    return false;
                }

                // Adds null-host and http(s) checks before the settings check, which on its own
                // looks only at the host and would accept any scheme.
                private boolean isWebViewHost(Uri uri) {
                    if (uri == null || uri.getHost() == null) {
                        return false;
                    }
                    String scheme = uri.getScheme();
                    if (!"http".equals(scheme) && !"https".equals(scheme)) {
                        return false;
                    }
                    return TLSettings.getInstance(WebViewActivity.this).isWebViewHost(uri.toString());
                }
            });

            // The URL is loaded before the HTML; when both extras are present, the HTML load
            // replaces the page and resets the network requirement to false.
            mURL = getIntent().getStringExtra("url");
            if (mURL != null) {
                mInternetConnectionRequired = true;
                mWebView.loadUrl(mURL);
                ((TLApplication)getApplication()).trackView(String.format("Web View URL %s", mURL));
            }

            mOriginalURL = getIntent().getStringExtra("original_url");

            mHTML = getIntent().getStringExtra("html");
            if (mHTML != null) {
                mInternetConnectionRequired = false;
                mWebView.loadDataWithBaseURL("", mHTML, "text/html", "UTF-8", "");
                ((TLApplication)getApplication()).trackView("Web View Static HTML");
            }
        }

        // Runs after loading, so a launch without network shows the message at once.
        updateInterface();
    }

    public void updateInterface() {
        if (!isNetworkAvailable() && mInternetConnectionRequired) {
            // Loading about:blank before hiding keeps a half-loaded page from staying behind the
            // message.
            mWebView.loadUrl("about:blank");
            mWebView.setVisibility(View.GONE);
            mNoConnectionTextView.setVisibility(View.VISIBLE);
            mNetworkErrorShowing = true;
        } else {
            mWebView.setVisibility(View.VISIBLE);
            mNoConnectionTextView.setVisibility(View.GONE);
            mNetworkErrorShowing = false;
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which counts as offline.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Each connectivity broadcast that arrives while the error is showing posts its own reload
     * 5000 ms later on the main thread, and each reload loads mURL, the transformed link.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isNetworkAvailable() && mNetworkErrorShowing) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateInterface();
                        mWebView.loadUrl(mURL);
                    }
                }, 5000);
            }
        }
    };
}
