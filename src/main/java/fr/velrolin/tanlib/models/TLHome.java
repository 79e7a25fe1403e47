package fr.velrolin.tanlib.models;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Home content item read from JSON: colour, display window, image, ratio for the current device
 * and up to four action links.
 */
public class TLHome extends SLLiveObject
{
	/** The background color of the content. */
	private String mBackgroundColor;
	/** The date from which the content is shown. */
	private Date mStartsOn;
	/** The date from which the content is not visible anymore. */
	private Date mEndsOn;
	/** The image url to download. */
	private String mImageURL;
	/** The width/height ratio for the mobile version. */
	private float mMobileRatio;
	/** The width/height ratio for the tablet version. */
	private float mTabletRatio;
	/** The width/height ratio applicable. */
	private float mRatio;
	/** The list of action links to display on the content. */
	private ArrayList<SLActionLink> mActionLinks;
	
	/** The color identifier JSON identifier. */
	public static String backgroundColorIdentifier = "couleur";
	/** The start on date JSON identifier. */
	public static String startsOnIdentifier = "date_debut";
	/** The end on date JSON identifier. */
	public static String endsOnIdentifier = "date_fin";
	/** The mobile ratio JSON identifier. */
	public static String mobileRatioIdentifier = "ratioMob";
	/** The tablet ratio JSON identifier. */
	public static String tabletRatioIdentifier = "ratioTab";
	/** The image URL JSON identifier. */
	public static String imageURLIdentifier = "fichier";
	/** The action JSON identifier. */
	public static String actionIdentifier = "action#X#";
	/** The action digit JSON identifier. */
	public static String actionDigitIdentifier = "#X#";
	/** The authenticated JSON identifier. */
	public static String authenticatedIdentifier = "authentification#X#";
	/** The title JSON identifier. */
	public static String titleIdentifier = "titre#X#";
	/** The blank JSON identifier. */
	public static String blankIdentifier = "blank#X#";
	/** The date format JSON identifier. */
	public static String dateFormatIdentifier = "yyyy-MM-d";
	/** The value marking a flag as active. */
	public static String booleanActiveIdentifier = "1";

	public TLHome(Context context, JSONObject object)
	{
		super(context, object);
	}

	@Override
	public void fromJSON(JSONObject object)
	{
		// Helper built from the application context; it handles date parsing, image paths and the
		// tablet check.
		TLHelper helper = TLHelper.getInstance(mApplicationContext);
		// Any JSON error stops the parse where it happens. Fields already set keep their new
		// values, later ones keep their old ones, and mActionLinks stays null if the error comes
		// before it is created.
		try
		{
			// Only a six-character value is accepted and gets a '#' prefix, e.g. "1A2B3C" becomes
			// "#1A2B3C". Any other length leaves the colour unchanged.
			if (object.has(backgroundColorIdentifier) && object.getString(backgroundColorIdentifier).length() == 6)
				mBackgroundColor = String.format("#%s", object.getString(backgroundColorIdentifier));
			if (object.has(startsOnIdentifier))
				mStartsOn = helper.stringWithFormatToDate(dateFormatIdentifier, object.getString(startsOnIdentifier));
			if (object.has(endsOnIdentifier))
				mEndsOn = helper.stringWithFormatToDate(dateFormatIdentifier, object.getString(endsOnIdentifier));
			if (object.has(mobileRatioIdentifier))
				mMobileRatio = BigDecimal.valueOf(object.getDouble(mobileRatioIdentifier)).floatValue();
			if (object.has(tabletRatioIdentifier))
				mTabletRatio = BigDecimal.valueOf(object.getDouble(tabletRatioIdentifier)).floatValue();
			// An empty file name counts as absent, so mImageURL keeps its previous value.
			if (object.has(imageURLIdentifier) && object.getString(imageURLIdentifier).length() > 0)
				mImageURL = helper.tailorImagePath(object.getString(imageURLIdentifier));
			// The list is rebuilt on every parse, so links from an earlier parse are dropped.
			mActionLinks = new ArrayList<SLActionLink>();
			// Four slots. The first has no suffix and the others use "2" to "4". Slot 1 reads
			// "action", "titre", "blank" and "authentification"; slot 3 reads "action3", "titre3"
			// and so on.
			for (int i = 1; i <= 4; i++)
			{
				String indice = (i == 1 ? "" : String.valueOf(i));
				String actionLink = null;
				if (object.has(actionIdentifier.replace(actionDigitIdentifier, indice)) && object.getString(actionIdentifier.replace(actionDigitIdentifier, indice)).length() > 0)
					actionLink = object.getString(actionIdentifier.replace(actionDigitIdentifier, indice));
				String title = null;
				if (object.has(titleIdentifier.replace(actionDigitIdentifier, indice)) && object.getString(titleIdentifier.replace(actionDigitIdentifier, indice)).length() > 0)
					title = object.getString(titleIdentifier.replace(actionDigitIdentifier, indice));
				boolean blank = false;
				if (object.has(blankIdentifier.replace(actionDigitIdentifier, indice)))
					blank = object.getString(blankIdentifier.replace(actionDigitIdentifier, indice)).equals(booleanActiveIdentifier);
				boolean authenticated = false;				
				if (object.has(authenticatedIdentifier.replace(actionDigitIdentifier, indice)))
					authenticated = object.getString(authenticatedIdentifier.replace(actionDigitIdentifier, indice)).equals(booleanActiveIdentifier);
				// A slot without a non-empty action is skipped even if it has a title or flags, so
				// list positions need not match slot numbers.
				if (actionLink != null)
				{
					SLActionLink link = new SLActionLink(actionLink, blank, authenticated);
					link.setTitle(title);
					mActionLinks.add(link);
				}
			}
			// Chosen after both ratios are parsed, based on the device at parse time. A ratio
			// whose key is missing keeps its previous value, which is 0 on the first parse.
			mRatio = (helper.isTabletDevice() ? mTabletRatio : mMobileRatio);	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isValid()
	{
		Date currentDate = new Date();
		// Content without both dates is not valid. The window is exclusive at both ends.
		if (getStartsOn() != null && getEndsOn() != null && currentDate.after(getStartsOn()) && currentDate.before(getEndsOn()))
			return true;
		return false;
	}

	/** @return The background color of the content. */
	public String getBackgroundColor()
	{
		return mBackgroundColor;
	}

	/** @return The date from which the content is shown. */
	public Date getStartsOn()
	{
		return mStartsOn;
	}

	/** @return The date from which the content is not visible anymore. */
	public Date getEndsOn()
	{
		return mEndsOn;
	}

	/** @return The image to download URL. */
	public String getImageURL()
	{
		return mImageURL;
	}

	/** @return The mobile width/height ratio. */
	public float getMobileRatio()
	{
		return mMobileRatio;
	}

	/** @return The tablet width/height ratio. */
	public float getTabletRatio()
	{
		return mTabletRatio;
	}
	
	/** @return The width/height ratio applicable of the content. */
	public float getRatio()
	{
		return mRatio;
	}

	/** @return The list of action links to display on the content. */
	public ArrayList<SLActionLink> getActionLinks()
	{
		return mActionLinks;
	}	
}
