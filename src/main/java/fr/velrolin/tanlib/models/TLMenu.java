package fr.velrolin.tanlib.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Menu entry read from JSON. It is shown at the top ("haut") or on the left ("gauche") while
 * available and inside its date window.
 */
public class TLMenu extends SLLiveObject
{
	/** The menu title. */
	private String mTitle;
	/** The url to the image to display in the menu. */
	private String mImageURL;
	/** The date from which the menu is shown. */
	private Date mStartsOn;
	/** The date from which the menu is not shown. */
	private Date mEndsOn;
	/** The flag indicating if the menu is currently enabled. */
	private boolean mAvailable;
	/** The location to show the menu on ("haut" or "gauche"). */
	private String mLocation;
	/** The action link to open when the menu is touched. */
	private SLActionLink mActionLink;
	
	/** The title JSON identifier. */
	private static String titleIdentifier = "titre";
	/** The image URL JSON identifier. */
	private static String imageURLIdentifier = "image";
	/** The start date JSON identifier. */
	private static String startsOnIdentifier = "date_debut";
	/** The end date JSON identifier. */
	private static String endsOnIdentifier = "date_fin";
	/** The flag for indicating if the content is available. */
	private static String availableIdentifier = "apple";
	/** The location JSON identifier. */
	private static String locationIdentifier = "type";
	/** The action JSON identifier. */
	private static String actionIdentifier = "action";
	/** The date format JSON identifier. */
	private static String dateFormatIdentifier = "yyyy-MM-d";
	/** The value marking a flag as active. */
	private static String booleanActiveIdentifier = "1";
	/** The location value when it located at the top of the page. */
	private static String topPredicateFilter = "haut";
	/** The location value when it located on the left of the page. */
	private static String leftPredicateFilter = "gauche";
	/** The authenticated JSON identifier. */
	private static String authenticatedIdentifier = "authentification";
	/** The blank JSON identifier. */
	private static String blankIdentifier = "blank";

	public TLMenu(Context context, JSONObject object)
	{
		super(context, object);
	}
	
	/** @return The list of all valid presentable objects for the 'gauche' location. */
	public static ArrayList<TLMenu> allValidLeft(Context context)
	{
		ArrayList<TLMenu> results = new ArrayList<TLMenu>();
		for (TLMenu object : SLLiveObjects.getInstance(context).getAllValid(TLMenu.class))
			if (leftPredicateFilter.equals(object.getLocation()))
				results.add(object);
		return results;
	}
	
	/** @return The list of all valid presentable objects for the 'haut' location */
	public static ArrayList<TLMenu> allValidTop(Context context)
	{
		ArrayList<TLMenu> results = new ArrayList<TLMenu>();
		for (TLMenu object : SLLiveObjects.getInstance(context).getAllValid(TLMenu.class))
			if (topPredicateFilter.equals(object.getLocation()))
				results.add(object);
		return results;
	}
	
	@Override
	public void fromJSON(JSONObject object)
	{
		TLHelper helper = TLHelper.getInstance(mApplicationContext);
		try
		{
			if (object.has(startsOnIdentifier))
				mStartsOn = helper.stringWithFormatToDate(dateFormatIdentifier, object.getString(startsOnIdentifier));
			if (object.has(endsOnIdentifier))
				mEndsOn = helper.stringWithFormatToDate(dateFormatIdentifier, object.getString(endsOnIdentifier));
			// The second argument differs from TLPub, which passes true.
			if (object.has(imageURLIdentifier) && object.getString(imageURLIdentifier).length() > 0)
				mImageURL = helper.tailorImagePath(object.getString(imageURLIdentifier), false);
			// Only "1" marks the menu available. Without this key mAvailable stays false and
			// isValid never returns true.
			if (object.has(availableIdentifier))
				mAvailable = object.getString(availableIdentifier).equals(booleanActiveIdentifier);
			// The title must be read before the action link is built, because the link copies it.
			if (object.has(titleIdentifier))
				mTitle = object.getString(titleIdentifier);
			if (object.has(locationIdentifier))
				mLocation = object.getString(locationIdentifier);
			
			// An empty action string counts as absent.
			String actionLink = null;
			if (object.has(actionIdentifier) && object.getString(actionIdentifier).length() > 0)
				actionLink = object.getString(actionIdentifier);
			
			boolean blank = false;
			if (object.has(blankIdentifier))
				blank = object.getString(blankIdentifier).equals(booleanActiveIdentifier);
			
			// Unlike TLHome, a missing authentication flag defaults to true here. Only an explicit
			// value other than "1" turns it off.
			boolean authenticated = true;
			if (object.has(authenticatedIdentifier))
				authenticated = object.getString(authenticatedIdentifier).equals(booleanActiveIdentifier);
			
			// Without an action, mActionLink keeps its previous value, which is null on the first
			// parse.
			if (actionLink != null)
			{
				mActionLink = new SLActionLink(actionLink, blank, authenticated);
				mActionLink.setTitle(mTitle);
			}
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
		// Availability is tested first, so an unavailable menu never reaches the date checks.
		// An available menu without both dates is not valid.
		if (isAvailable() && getStartsOn() != null && getEndsOn() != null && currentDate.after(getStartsOn()) && currentDate.before(getEndsOn()))
			return true;
		return false;
	}

	/** @return The title of the menu. */
	public String getTitle()
	{
		return mTitle;
	}

	/** Updates the menu title. */
	public void setTitle(String title)
	{
		mTitle = title;
	}

	/** @return The URL of the image used in the menu. */
	public String getImageURL()
	{
		return mImageURL;
	}

	/** Updates the URL of the image to use in the menu. */
	public void setImageURL(String imageURL)
	{
		mImageURL = imageURL;
	}

	/** @return The menu start date. */
	public Date getStartsOn()
	{
		return mStartsOn;
	}

	/** Updates the menu start date. */
	public void setStartsOn(Date startsOn)
	{
		mStartsOn = startsOn;
	}

	/** @return The menu end date. */
	public Date getEndsOn()
	{
		return mEndsOn;
	}

	/** Updates the menu end date. */
	public void setEndsOn(Date endsOn)
	{
		mEndsOn = endsOn;
	}

	/** @return True when the menu is available, otherwise false. */
	public boolean isAvailable()
	{
		return mAvailable;
	}

	/** Flag the menu as available. */
	public void setAvailable(boolean available)
	{
		mAvailable = available;
	}

	/** @return The menu location. */
	public String getLocation()
	{
		return mLocation;
	}

	/** Updates the menu location. */
	public void setLocation(String location)
	{
		mLocation = location;
	}

	/** @return The menu action link. */
	public SLActionLink getActionLink()
	{
		return mActionLink;
	}
}
