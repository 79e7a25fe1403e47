package fr.velrolin.tanlib.models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that loads the configuration file
 */
public class TLConfig extends SLLiveObject {

	private static TLConfig sInstance;

	private static String homeItemURLIdentifier = "urlHome";
	private static String homeItemTabletHeightIdentifier = "urlHomeHeightTab";
	private static String homeItemMobileHeightIdentifier = "urlHomeHeightMob";

	private String mHomeItemURL = null;
	/**
	 * Defaults stay in place when the file is missing, or a key is absent or empty.
	 */
	private int mHomeItemTabletHeight = 200;
	private int mHomeItemMobileHeight = 100;

	/**
	 * Constructor using an application context
	 *
	 * @param applicationContext Application Context
	 */
	public TLConfig(Context applicationContext) {
		super(applicationContext);
		// super() has already set the context that refresh needs. Field initializers ran before
		// this body, so the values read from the file are not overwritten.
		refresh();
	}

	/**
	 * Singleton implementation
	 *
	 * @param applicationContext
	 * @return A singleton instance of this class
	 */
	public static TLConfig getInstance(Context applicationContext) {
		if (sInstance == null)
			sInstance = new TLConfig(applicationContext);
		return sInstance;
	}

	/**
	 * Refresh configuration from local configuration file
	 */
	public void refresh() {
		try {
			// A missing file gives a null tokener, and new JSONArray then throws. The exception is
			// caught, so the defaults remain.
			JSONArray jsonArray = new JSONArray(SLLiveObjects.getInstance(mApplicationContext).toJSONForClass(TLConfig.class));
			// Each element is applied in order, so for a key present in several objects the last
			// value wins.
			for (int i = 0; i < jsonArray.length(); i++) {
				fromJSON(jsonArray.getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fromJSON(JSONObject json) {
		try {
			// Empty strings are ignored. A non-numeric height makes getInt throw, which skips the
			// remaining keys of this object only.
			if (json.has(homeItemURLIdentifier) && json.getString(homeItemURLIdentifier).length() > 0) {
				mHomeItemURL = json.getString(homeItemURLIdentifier);
			}
			if (json.has(homeItemTabletHeightIdentifier) && json.getString(homeItemTabletHeightIdentifier).length() > 0) {
				mHomeItemTabletHeight = json.getInt(homeItemTabletHeightIdentifier);
			}
			if (json.has(homeItemMobileHeightIdentifier) && json.getString(homeItemMobileHeightIdentifier).length() > 0) {
				mHomeItemMobileHeight = json.getInt(homeItemMobileHeightIdentifier);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Getter that returns the URL of the home summary JSON to display on the home screen
	 *
	 * @return The URL in String format
	 */
	public String getHomeItemURL() {
		return mHomeItemURL;
	}

	/**
	 * Getter that returns the height of the home screen on a tablet device
	 *
	 * @return Height in pixels
	 */
	public int getHomeItemTabletHeight() {
		return mHomeItemTabletHeight;
	}

	/**
	 * Getter that returns the height of the home screen on a mobile device
	 *
	 * @return Height in pixels
	 */
	public int getHomeItemMobileHeight() {
		return mHomeItemMobileHeight;
	}

	/**
	 * Getter that returns the height of the home screen on any device in DP (device independent pixels)
	 *
	 * @return Height in pixels
	 */
	public int getHomeItemHeightInDPI() {
		// Picks the tablet or mobile height, then scales it by screen density through pixelsToDIP.
		if (TLHelper.getInstance(mApplicationContext).isTabletDevice()) {
			return TLHelper.getInstance(mApplicationContext).pixelsToDIP(this.getHomeItemTabletHeight());
		} else {
			return TLHelper.getInstance(mApplicationContext).pixelsToDIP(this.getHomeItemMobileHeight());
		}
	}

}
