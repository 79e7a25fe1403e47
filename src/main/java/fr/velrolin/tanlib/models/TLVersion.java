package fr.velrolin.tanlib.models;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimum and latest application versions read from the cached version data.
 */
public class TLVersion extends SLLiveObject
{
	/** The TLVersion shared instance. */
	private static TLVersion sInstance;
	
	/** The minimum required version. */
	private String mMinimumVersion;
	/** The last application version available. */
	private String mLastVersion;
	
	/** The minimum version JSON identifier. */
	private static String minimumVersionIdentifier = "version_minimum";
	/** The last version JSON identifier. */
	private static String lastVersionIdentifier = "derniere_version";
	
	/** @return The TLVersion shared instance. */
	public static TLVersion getInstance(Context context)
	{
		// Created on the first call; the context passed to later calls is ignored.
		if (sInstance == null)
			sInstance = new TLVersion(context);
		return sInstance;
	}
	
	public TLVersion(Context context)
	{
		super(context);
		// Loads the cached values at creation. The JSON constructor below does not do this.
		reloadVersionInformation();
	}
	
	public TLVersion(Context context, JSONObject object)
	{
		super(context, object);
	}

	@Override
	public void fromJSON(JSONObject object)
	{
		try
		{			
			// Empty strings are ignored, so the previous value is kept.
			if (object.has(minimumVersionIdentifier) && object.getString(minimumVersionIdentifier).length() > 0)
				mMinimumVersion = object.getString(minimumVersionIdentifier);
			if (object.has(lastVersionIdentifier) && (object.getString(lastVersionIdentifier).length() > 0))
				mLastVersion = object.getString(lastVersionIdentifier);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** Reloads all version information. */
	public void reloadVersionInformation()
	{
		try
		{
			JSONArray versionArray = new JSONArray(SLLiveObjects.getInstance(mApplicationContext).toJSONForClass(TLVersion.class));
			// Every element is applied in order, so the last non-empty value for each key wins.
			for (int index = 0; index < versionArray.length(); index++)
				fromJSON(versionArray.getJSONObject(index));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** @return The minimum version required to use the application. */
	public String getMinimumVersion()
	{
		return mMinimumVersion;
	}

	/** @return The last application version available. */
	public String getLastVersion()
	{
		return mLastVersion;
	}

	/** @return The current version of the application. */
	public String getCurrentVersion()
	{
		// Returns null when the package lookup fails.
		String versionName = null;
		try
		{
			PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return versionName;
	}
}
