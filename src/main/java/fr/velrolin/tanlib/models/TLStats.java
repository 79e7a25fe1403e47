/*
 * Keeps the server's content hashes for home, menu, pubs and config in one shared instance and
 * uses them to choose which content to fetch again. Construction and each successful update() both
 * run invalidateCachedObjects. It reads the stored stats JSON, loads the hashes through fromJSON,
 * then compares each class's local SHA-1 with its remote hash and downloads that class when the
 * local value is missing or differs. A successful config download also refreshes TLConfig.
 */
package fr.velrolin.tanlib.models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class TLStats extends SLLiveObject
{
	/** The TLStats shared instance. */
	private static TLStats sInstance;	
	/** The home content hash. */
	private String mRemoteHomeHash;
	/** The menu hash. */
	private String mRemoteMenuHash;
	/** The pubs hash. */
	private String mRemotePubsHash;
	/** The config hash. */
	private String mRemoteConfigHash;
	/** The flag indicating if the stats are being updated. */
	private boolean mUpdating = false;
	
	/** The home hash identifier. */
	private static String homeHashIdentifier = "Home";
	/** The menu hash identifier. */
	private static String menuHashIdentifier = "Menu";
	/** The pubs hash identifier. */
	private static String pubsHashIdentifier = "Pubs";
	/** The config hash identifier. */
	private static String configHashIdentifier = "Config";
	
	/** @return The TLStats shared instance. */
	public static TLStats getInstance(Context context)
	{
		// The first call creates the instance with its own context; contexts passed by later calls
		// are not used.
		if (sInstance == null)
			sInstance = new TLStats(context);
		return sInstance;
	}
	
	public TLStats(Context context)
	{
		super(context);
		invalidateCachedObjects();
	}

	@Override
	public void fromJSON(JSONObject object)
	{
		try
		{			
			// A key absent from the object leaves the previous hash in place, so a partial
			// response only replaces the hashes it carries.
			if (object.has(homeHashIdentifier))
				mRemoteHomeHash = object.getString(homeHashIdentifier);
			if (object.has(menuHashIdentifier))
				mRemoteMenuHash = object.getString(menuHashIdentifier);
			if (object.has(pubsHashIdentifier))
				mRemotePubsHash = object.getString(pubsHashIdentifier);
			if (object.has(configHashIdentifier))
				mRemoteConfigHash = object.getString(configHashIdentifier);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** Updates the stats and URLs related to the application content. */
	public void update()
	{
		// While one stats download is in flight, further calls return at once; the flag is cleared
		// only in onComplete.
		if (mUpdating)
			return;
		mUpdating = true;
		SLLiveObjects.getInstance(mApplicationContext).downloadForClass(TLStats.class, new SLCallback()
		{
			@Override
			public void onSuccess()
			{
				invalidateCachedObjects();
			}
			
			@Override
			public void onError()
			{
				
			}
			
			@Override
			public void onComplete()
			{
				mUpdating = false;
			}
		});
	}

	/** Invalidates all cached objects if required. */
	private void invalidateCachedObjects()
	{
		try
		{
			JSONArray remoteData = new JSONArray(SLLiveObjects.getInstance(mApplicationContext).toJSONForClass(TLStats.class));
			// Only the first element of the stored array is read; an empty array throws here, the
			// catch swallows it and nothing is downloaded.
			JSONObject latestResponse = remoteData.getJSONObject(0);
			fromJSON(latestResponse);
			SLLiveObjects liveObjects = SLLiveObjects.getInstance(mApplicationContext);
			String localSHA1 = liveObjects.getLocalSHA1ForClass(TLHome.class);
			// A null remote hash, from a key never received, never equals a local value, so that
			// class is downloaded, e.g. local "abc" against remote null.
			if (localSHA1 == null || !localSHA1.equals(mRemoteHomeHash))
				liveObjects.downloadForClass(TLHome.class);
			localSHA1 = SLLiveObjects.getInstance(mApplicationContext).getLocalSHA1ForClass(TLMenu.class);
			if (localSHA1 == null || !localSHA1.equals(mRemoteMenuHash))
				liveObjects.downloadForClass(TLMenu.class);
			localSHA1 = SLLiveObjects.getInstance(mApplicationContext).getLocalSHA1ForClass(TLPub.class);
			if (localSHA1 == null || !localSHA1.equals(mRemotePubsHash))
				liveObjects.downloadForClass(TLPub.class);		
			localSHA1 = SLLiveObjects.getInstance(mApplicationContext).getLocalSHA1ForClass(TLConfig.class);
			if (localSHA1 == null || !localSHA1.equals(mRemoteConfigHash))
			{
				liveObjects.downloadForClass(TLConfig.class, new SLCallback()
				{
					@Override
					public void onSuccess()
					{						
						// The refresh runs only on success, so TLConfig reloads only after new
						// config data has been downloaded.
						TLConfig.getInstance(mApplicationContext).refresh();
					}
					
					@Override
					public void onError()
					{
					
					}
					
					@Override
					public void onComplete()
					{					
					
					}
				});
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
