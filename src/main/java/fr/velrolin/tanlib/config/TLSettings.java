/*
 * Process-wide singleton holding app settings, with the package name serving as the environment
 * name. It supplies the remote base URLs and the host suffix that WebViewActivity uses to decide
 * which pages stay inside the web view and may use geolocation.
 */
package fr.velrolin.tanlib.config;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

public class TLSettings {

    public static String environmentBase = "fr.velrolin.tanlib";
    public static String environmentNiort = "fr.velrolin.tanlib.niort";

    private String mEnvironment;
    private static TLSettings sTLSettings;
    private Context mAppContext;

    private TLSettings(Context appContext) {
        this.mAppContext = appContext;
        // The environment is fixed at first creation; for example the package
        // "fr.velrolin.tanlib.niort" matches environmentNiort.
        this.mEnvironment = mAppContext.getPackageName();
    }

    public static TLSettings getInstance(Context context) {
        if (sTLSettings == null) {
            // Keeps the application context, so holding the instance statically does not keep an
            // Activity alive.
            sTLSettings = new TLSettings(context.getApplicationContext());
        }

        return sTLSettings;
    }

    public String getEnvironment() {
        return this.mEnvironment;
    }

    public boolean isEnvironment(String environment) {
        return this.mEnvironment.equals(environment);
    }

    public boolean isTestVersion() {
        return false;
    }

    public String getBaseURL() {
        // The system property "tanlib.baseURL" wins when set; otherwise isTestVersion, which
        // returns false, selects the v1.0 path.
        return System.getProperty("tanlib.baseURL", isTestVersion() ? "https://mobility.example/appli/dev" : "https://mobility.example/appli/v1.0");
    }

    public String getAuthenticationURL() {
        return (isTestVersion() ? "https://www.mobility.example/appli/dev/Identification" : "https://www.mobility.example/appli/v1.0/Identification");
    }

    public String getWebViewBaseHostNameEnd() {
        // Only the Niort package gets the first suffix; every other package name, environmentBase
        // included, gets the second.
        if (isEnvironment(environmentNiort)) {
            return "mobility.example";
        } else {
            return "webagency.example";
        }
    }

    /** @return True when the URL or origin is on the web view's base host or one of its subdomains. */
    public boolean isWebViewHost(String url) {
        String host = Uri.parse(url).getHost();
        String hostNameEnd = getWebViewBaseHostNameEnd().toLowerCase();
        return host != null && (host.toLowerCase().equals(hostNameEnd) || host.toLowerCase().endsWith("." + hostNameEnd));
    }

    public Locale getLocale() {
        return Locale.FRANCE;
    }
}
