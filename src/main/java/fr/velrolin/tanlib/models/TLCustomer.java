package fr.velrolin.tanlib.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import fr.velrolin.tanlib.R;
import fr.velrolin.tanlib.config.TLSettings;

/**
 * Class to deal with Customer.
 */
public class TLCustomer {

	private static TLCustomer sInstance;

	private Context mAppContext;
	private String mCustomerSharedPrefs;

	@SuppressWarnings("unused")
	private boolean mAuthenticated;

	/**
	 * Constructor that instantiates this class using an application context
	 * @param applicationContext Application Context
	 */
	private TLCustomer(Context applicationContext) {
		mAppContext = applicationContext.getApplicationContext();
		// The preferences file name comes from a string resource, so every instance reads the same
		// token store.
		mCustomerSharedPrefs = mAppContext.getString(R.string.customer_shared_prefs_identifier);
	}

	/**
	 * Singleton implementation
	 * @param applicationContext
	 * @return A singleton instance of this class
	 */
	public static TLCustomer getInstance(Context applicationContext) {
		if(sInstance == null)
			sInstance = new TLCustomer(applicationContext);
		return sInstance;
	}

	/**
	 * Getter that tells if the user is authenticated or not based on his token
	 * @return A boolean that tells if the user is authenticated or not
	 */
	public boolean isAuthenticated() {
		// An empty token counts as signed out. A token never stored, or one removed by
		// clearUserToken, reads as "".
		return (getUserToken().length() > 0); 
	}

	/**
	 * Method that replaces the URL using either the authentication URL or not
	 * 
	 * @param baseURL Base URL
	 * @return Either a transformed URL or the base URL
	 */
	public String transformURL(String baseURL) {
		try {
			// NO_WRAP keeps the Base64 on one line. appendPath percent-encodes '/', '+' and '=',
			// so the value stays a single path segment. Example: "ab" becomes "YWI=", which
			// appears as "YWI%3D".
			String b64URL = Base64.encodeToString(baseURL.getBytes("UTF-8"), Base64.NO_WRAP);
			Uri authenticationURL = Uri.parse(TLSettings.getInstance(mAppContext).getAuthenticationURL());
			
			if(isAuthenticated()) {
				// The result is the authentication URL, then the encoded baseURL, then the token,
				// each as its own path segment. Without a token the last segment is left out.
				return authenticationURL.buildUpon().appendPath(b64URL).appendPath(getUserToken()).build().toString();
			}
			else {
				return authenticationURL.buildUpon().appendPath(b64URL).build().toString();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Any exception makes the method return the input unchanged.
		return baseURL;
	}

	/**
	 * Method that gets the user token
	 * @return The user token
	 */
	public String getUserToken() {
		SharedPreferences pref = mAppContext.getSharedPreferences(mCustomerSharedPrefs, Context.MODE_PRIVATE);
		return pref.getString("token", "");
	}

	/**
	 * Method that stores the user token
	 */
	public void storeUserToken(String token) {
		SharedPreferences.Editor editor = mAppContext.getSharedPreferences(mCustomerSharedPrefs, Context.MODE_PRIVATE).edit();
		editor.putString("token", token);
		// commit writes synchronously, so the caller waits until the token is on disk.
		editor.commit();
	}

	/**
	 * Method that clears the user token
	 */
	public void clearUserToken() {
		SharedPreferences.Editor editor = mAppContext.getSharedPreferences(mCustomerSharedPrefs, Context.MODE_PRIVATE).edit();
		editor.remove("token");
		editor.commit();
	}

}
