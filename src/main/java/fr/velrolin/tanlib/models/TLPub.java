package fr.velrolin.tanlib.models;

import android.content.Context;

import java.util.Date;

import org.json.JSONObject;

/**
 * Advert read from JSON: an optional link, a numeric id, an image and a display window.
 */
public class TLPub extends SLLiveObject
{
	/** The link to open when the user touches the pub. */
	private String mLink;
	/** The pub identifier. */
	private int mIdentifier;
	/** The image URL to download. */
	private String mImageURL;
	/** The date from which the pub content is shown. */
	private Date mStartsOn;
	/** The date from which the pub content is not visible anymore. */
	private Date mEndsOn;
	
	/** The action link JSON identifier. */
	private static String actionIdentifier = "lien";
	/** The identifier JSON identifier. */
	private static String identifierIdentifier = "id";
	/** The image URL JSON indentifier. */
	private static String imageURLIdentifier = "image";
	/** The start date JSON identifier. */
	private static String startsOnIdentifier = "datedeb";
	/** The end date JSON identifier. */
	private static String endsOnIdentifier = "datefin";
	/** The date format JSON identifier. */
	private static String dateFormatIdentifier = "yyyy-MM-d";
	
	public TLPub(Context context, JSONObject object)
	{
		super(context, object);
	}
		
	@Override
	public void fromJSON(JSONObject object)
	{
		TLHelper helper = TLHelper.getInstance(mApplicationContext);
		try
		{
			// The link is reset on every parse, so a reparse without "lien" clears it. Image and
			// dates instead keep their previous values.
			mLink = null;
			if (object.has(actionIdentifier) && object.getString(actionIdentifier).length() > 0)
				mLink = object.getString(actionIdentifier);
			if (object.has(identifierIdentifier))
				mIdentifier = object.getInt(identifierIdentifier);
			if (object.has(imageURLIdentifier) && object.getString(imageURLIdentifier).length() > 0)
				mImageURL = helper.tailorImagePath(object.getString(imageURLIdentifier), true);
			if (object.has(startsOnIdentifier))
				mStartsOn = helper.stringWithFormatToDate(dateFormatIdentifier, object.getString(startsOnIdentifier));
			if (object.has(endsOnIdentifier))
				mEndsOn = helper.stringWithFormatToDate(dateFormatIdentifier, object.getString(endsOnIdentifier));			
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
		// A pub without both dates is not valid. The window is exclusive at both ends.
		if (getStartsOn() != null && getEndsOn() != null && currentDate.after(getStartsOn()) && currentDate.before(getEndsOn()))
			return true;
		return false;
	}

	/** @return The pub identifier. */
	public int getIdentifier()
	{
		return mIdentifier;
	}

	/** @return The link the user goes to when touching the pub. */
	public String getLink()
	{
		return mLink;
	}

	/** @return The URL to the image to download. */
	public String getImageURL()
	{
		return mImageURL;
	}

	/** @return The date from which the content should be visible. */
	public Date getStartsOn()
	{
		return mStartsOn;
	}

	/** @return The date from which the content is not visible anymore. */
	public Date getEndsOn()
	{
		return mEndsOn;
	}
}
