/*
 * Shared per-app helper that formats and parses dates, prepares a two-decimal number format, adds
 * density and size suffixes to image paths, and scales sizes by screen density. getInstance keeps
 * the first instance it builds, so every caller shares one context and one number format.
 */
package fr.velrolin.tanlib.models;

import android.content.Context;
import android.content.res.Configuration;

import fr.velrolin.tanlib.config.TLSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class containing derivated instance methods.
 */
public class TLHelper {

	private Context mApplicationContext;
	private static TLHelper sInstance;
	private DecimalFormat mCurrencyFormat;

	/**
	 * The context is used only on the first call, and later calls ignore their argument.
	 */
	public static TLHelper getInstance(Context applicationContext) {
		if(sInstance == null)
			sInstance = new TLHelper(applicationContext);
		return sInstance;
	}

	public TLHelper(Context applicationContext) {
		mApplicationContext =  applicationContext.getApplicationContext();

		// Always exactly two decimals, with '.' as the grouping separator whatever the locale; the
		// symbols are set back because getDecimalFormatSymbols returns a copy.
		mCurrencyFormat = (DecimalFormat)NumberFormat.getInstance(TLSettings.getInstance(mApplicationContext).getLocale());
		mCurrencyFormat.setMinimumFractionDigits(2);
		mCurrencyFormat.setMaximumFractionDigits(2);

		DecimalFormatSymbols symbols = mCurrencyFormat.getDecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		mCurrencyFormat.setDecimalFormatSymbols(symbols);
	}

	public Date stringWithFormatToDate(String format, String date) throws ParseException {
		// Parsing always uses the French locale, while formatting below uses the configured
		// locale.
		SimpleDateFormat formatter = new SimpleDateFormat( format, Locale.FRANCE );
		return formatter.parse(date);
	}

	public String stringWithFormatFromDate(String format, Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat( format, TLSettings.getInstance(mApplicationContext).getLocale() );
		return formatter.format(date);
	}

	public String tailorImagePath(String imagePath) {
		return this.tailorImagePath(imagePath, true);
	}

	public String tailorImagePath(String imagePath, boolean withTablet) {
		if (imagePath != null && imagePath.length() > 0) {
			if (this.isRetinaDevice() || this.isTabletDevice()) {
				String additionalString = null;
				if (this.isRetinaDevice()) {
					additionalString = "@2x";
					if (withTablet && this.isTabletDevice()) {
						additionalString += "~ipad";
					}
				}
				else if (withTablet && this.isTabletDevice()) {
					additionalString = "~ipad";
				}
				if(additionalString != null){
					int index = imagePath.lastIndexOf(".");
					if(index > 0)
					{
						String entitled = imagePath.substring(0, index);
						String extension = imagePath.substring(index);
						imagePath = entitled + additionalString + extension;
					}
				}
			}
		}
		else {
			imagePath = null;
		}
		return imagePath;
	}

	boolean isTabletDevice() {
		// Large and xlarge screens count as tablets.
		if ((mApplicationContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return true;
		}
		else {
			return false;
		}
	}

	boolean isRetinaDevice() {
		final float scale = mApplicationContext.getResources().getDisplayMetrics().density;
		// Any density above 1, such as 1.5, counts.
		if (scale > 1) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Multiplies by density and rounds, so 100 gives 200 at density 2 and 150 at density 1.5.
	 */
	int pixelsToDIP(int pixels) {
		final float scale = mApplicationContext.getResources().getDisplayMetrics().density;
		return Math.round(pixels * scale);
	}

}
