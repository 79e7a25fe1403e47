package fr.velrolin.tanlib.models;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class to deal with remote objects. You must implement every subclass to deal with the fromJSON() abstract method.
 * Localization remote objects must be set before calling any other method.
 * Also you must create the Application singleton and instanciate the SLLiveObjects class into the onCreate() method
 * It also broadcasts an event at the end of a file download which name is the fully qualified name of the remote class
 * whose data have been updated, suffixed with a empty .download_ends.
 * It also broadcasts an event at the beginning of a file download which name is the fully qualified name of the remote class
 * whose data have been updated, suffixed with a empty .download_starts.
 * <code>
 * 	public void onCreate() {
 *  	super.onCreate();
 *  
 *      SLLiveObjects.getInstance(getApplicationContext()).setSeedFileNameForClass("server_seed.json", ServerProvider.class);
 *      SLLiveObjects.getInstance(getApplicationContext()).setLocalFileNameForClass("server.json", ServerProvider.class);
 *      SLLiveObjects.getInstance(getApplicationContext()).setRemoteURLForClass(remoteURL, ServerProvider.class);
 *      SLLiveObjects.getInstance(getApplicationContext()).installSeedForClass(ServerProvider.class);
 *      SLLiveObjects.getInstance(getApplicationContext()).downloadForClass(ServerProvider.class);
 *      ...
 *	}
 * </code>
 * 
 * You also have to register your Activity in order to receive and treat those events and update activity data.
 * Here is an example that restart the current activity.
 * <code>
 *	BroadcastReceiver localServerProviderReceiver = new BroadcastReceiver() {
 *		@Override
 *		public void onReceive(Context context, Intent intent) {
 *			Log.d("TalibxLib", "ServerProvider data downloaded successfully");
 *			new Handler().postDelayed(new Runnable() {
 *				public void run() {
 *					finish();
 *					startActivity(getIntent());
 *				}
 *			}, 500);
 *		}
 *	};
 * </code>
 * To prevent from the event to occur you can just unregister the receiver by using this method:
 * <code>
 * 			LocalBroadcastManager.getInstance(this).unregisterReceiver(localServerProviderReceiver);
 * </code>
 * Provided exemple with a the ServerProvider remote class. You must create such a class in order to use the generic methods such as getAll(),
 * getAllValid() and toJSONForClass().
 * 
 * Require okhttp library
 */
public class SLLiveObjects {

	private static SLLiveObjects sInstance;

	private Context mApplicationContext;

	/**
	 * Charset name passed to new String(byte[], String). Java accepts "UTF8" as an alias of UTF-8.
	 */
	private static String UTF8 = "UTF8";
	private static String SHA1 = "SHA-1";

	/**
	 * Static, so it is shared by every instance. Keys are the class's fully qualified name plus
	 * ".seed", ".local" or ".remote", e.g. "a.B.local". Hashtable rejects null keys and values, so
	 * storing a null name throws NullPointerException.
	 */
	private static Hashtable<String,String> sLocations = new Hashtable<String, String>();

	/**
	 * Singleton implementation
	 * @param applicationContext Application Context
	 * @return A singleton instance of this class
	 */
	public static SLLiveObjects getInstance(Context applicationContext) {
		// The context matters only on the first call. Later calls return the existing instance
		// whatever they pass.
		if(sInstance == null)
			sInstance = new SLLiveObjects(applicationContext);
		return sInstance;
	}

	/**
	 * Retrieves SHA1 signature of a byte array of data
	 * @param data A byte array of data
	 * @return SHA1 of data
	 * @throws NoSuchAlgorithmException Digest SHA-1 exception
	 */
	private static String bytesArrayToSHA1(byte[] data) throws NoSuchAlgorithmException {
		// Returns null for null data. Otherwise the result is 40 lowercase hex characters, from
		// the 20-byte digest.
		String hexDigest = null;
		if(data != null) {
			MessageDigest md = MessageDigest.getInstance(SHA1);
			byte[] digest = md.digest(data);
			hexDigest = byteArrayToHexadecimal(digest);
		}
		return hexDigest;
	}

	/** 
	 * Converts a byte array to its hexadecimal representation.
	 * @param bytes A byte array
	 * @return The hexadecimal representation of the byte array
	 */
	public static String byteArrayToHexadecimal(byte[] bytes) {
		Formatter formatter = new Formatter();
		for (byte b : bytes) {
			// %02x pads each byte to two digits. A negative byte such as -1 prints as "ff",
			// because Formatter uses the byte's unsigned value for x.
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * Gets the SHA1 signature of a file
	 * @param applicationContext Application Context that is used to find the file
	 * @param fileName Name of the file
	 * @return Hexadecimal SHA1 of file
	 */
	public static String getSHA1FromFile(Context applicationContext, String fileName) {
		return getSHA1FromFile(new File(applicationContext.getFilesDir(), fileName));
	}

	/**
	 * Gets the SHA1 signature of a file
	 * @param file File object that points to the file
	 * @return Hexadecimal SHA1 of file
	 */
	public static String getSHA1FromFile(File file) {
		// Stays null when the file is missing or reading or hashing throws. The download code
		// treats null as "no previous data".
		String hexHashedFile = null;

		if(file.exists()) {
			BufferedInputStream bis = null;
			ByteArrayOutputStream baos = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file.getAbsoluteFile()));
				baos = new ByteArrayOutputStream();

				int result = -1;
				byte[] buf = new byte[512];
				// The whole file is loaded into memory before hashing.
				while ((result = bis.read(buf)) > 0) {
					baos.write(buf, 0, result);
				}
				byte[] hashedFile = baos.toByteArray();	
				hexHashedFile = bytesArrayToSHA1(hashedFile);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if( baos != null ) {
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if( bis != null ) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return hexHashedFile;
	}

	/**
	 * Constructor with an application context
	 * @param applicationContext Application Context
	 */
	public SLLiveObjects(Context applicationContext) {
		mApplicationContext = applicationContext.getApplicationContext();
	}

	/**
	 * Method to set a filename as a seed for a remote class
	 * @param filename The name of the seed file
	 * @param remoteClass The fully qualified class name of the remote class
	 */
	public void setSeedFileNameForClass(String filename, Class remoteClass) {
		sLocations.put(remoteClass.getName().concat(".seed"), filename);
	}

	/**
	 * Gets the seed filename for a remote class
	 * @param remoteClass The fully qualified class name of the remote class
	 * @return The seed file name for a remote class
	 */
	public String getLocalSeedNameForClass(Class remoteClass) {
		return sLocations.get(remoteClass.getName().concat(".seed"));
	}

	/**
	 * Method to set a file name as the data file for a remote class located in local storage device
	 * @param filename File name of your data.
	 */
	public void setLocalFileNameForClass(String filename, Class remoteClass) {
		sLocations.put(remoteClass.getName().concat(".local"), filename);
	}

	/**
	 * Method to get the data file for a remote class located in local storage device
	 * @return File name of your data.
	 */
	public String getLocalFileNameForClass(Class remoteClass) {
		return sLocations.get(remoteClass.getName().concat(".local"));
	}

	/**
	 * Method to set an URL where your JSON array is available as a JSON array
	 * @param url Remote absolute URL
	 */
	public void setRemoteURLForClass(String url, Class remoteClass) {
		sLocations.put(remoteClass.getName().concat(".remote"), url);
	}

	/**
	 * Method to get the URL where your JSON array is available as a JSON array
	 * @return Remote absolute URL
	 */
	public String getRemoteURLForClass(Class remoteClass) {
		return sLocations.get(remoteClass.getName().concat(".remote"));
	}

	/**
	 * Method to retrieve the file that contains the data for a specific remote class
	 * @param remoteClass The fully qualified class name of the remote class
	 * @return File corresponding to the remote class
	 */
	public File getLocalFileForClass(Class remoteClass) {
		// new File(dir, null) throws NullPointerException, so a local file name must be set for
		// the class before this or any caller runs.
		return new File(mApplicationContext.getFilesDir(), getLocalFileNameForClass(remoteClass));
	}

	/**
	 * Returns whether a file exists into Android application storage device
	 * @param remoteClass The fully qualified class name of the remote class
	 * @return whether the file corresponding to the remote class exists
	 */
	public boolean isAvailableForClass(Class remoteClass) {
		File file = getLocalFileForClass(remoteClass);
		return file.exists();
	}

	/**
	 * Gets the SHA1 signature of a file corresponding to the remote class
	 * @param remoteClass The fully qualified class name of the remote class
	 * @return Hexadecimal SHA1 of file
	 */
	public String getLocalSHA1ForClass(Class remoteClass) {
		return getSHA1FromFile(getLocalFileForClass(remoteClass));
	}

	/**
	 * Construct the Intent event name and broadcast it
	 * @param remoteClass The fully qualified class name of the remote class
	 * @param eventSuffix the suffix of the event to broadcast
	 */
	public void broadcastEventForClass(Class remoteClass, String eventSuffix) {
		// The action is the class name, a dot, then the suffix, e.g. "a.B.download_ends".
		// Receivers must register for that exact action with LocalBroadcastManager, because the
		// intent stays inside this process.
		String broadcastEvent = remoteClass.getName().concat(".").concat(eventSuffix);

		Intent intent = new Intent(broadcastEvent);
		LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
	}

	/**
	 * Retrieves the JSON tokener to build the JSON object containing data for a remote class
	 * @param remoteClass The fully qualified class name of the remote class
	 * @return JSON tokener
	 */
	public JSONTokener toJSONForClass(Class remoteClass) {
		// Returns null when the file is missing or cannot be read. Callers must handle a null
		// tokener.
		if(isAvailableForClass(remoteClass)) {
			try {
				InputStream inputStream = mApplicationContext.openFileInput(getLocalFileNameForClass(remoteClass));
				byte[] b = new byte[inputStream.available()];
				inputStream.read(b);
				inputStream.close();
				return new JSONTokener(new String(b, UTF8));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Initiate a download
	 * @param remoteClass The fully qualified class name of the remote class
	 */
	public void downloadForClass(Class remoteClass) {
		downloadForClass(remoteClass, null);
	}

	/**
	 * Initiate a download with completion block.
	 * @param remoteClass The fully qualified class name of the remote class
	 */
	public void downloadForClass(Class remoteClass, SLCallback callback) {
		String remoteURL = getRemoteURLForClass(remoteClass);
		String localFilename = getLocalFileNameForClass(remoteClass);

		// When the URL or the local name is missing, nothing happens at all: no broadcast and no
		// callback.
		if(remoteURL != null && localFilename != null) {
			// download_starts is sent on the calling thread before the task is queued, so
			// receivers see it before any download_ends.
			broadcastEventForClass(remoteClass, "download_starts");
			(new DownloadTask(mApplicationContext, remoteClass, callback)).execute(remoteURL, localFilename);
		}
	}

	/**
	 * Internal class to deal with remote file download.
	 * When the download finishes, an event is broadcasted thaht the concerned Activity can intercept by registering to a specific event.
	 * 
	 */
	private class DownloadTask extends AsyncTask<String, Void, Integer> {

		private Context mApplicationContext;
		private Class mClass;
		private SLCallback mCallback;

		public DownloadTask(Context applicationContext, Class remoteClass, SLCallback callback){
			this.mApplicationContext = applicationContext;
			this.mClass = remoteClass;
			this.mCallback = callback;
		}

		@Override
		protected Integer doInBackground(String... linkAndFile) {
			URL url = null;
			Response response = null;
			int hasNewData = 0;
			BufferedInputStream bis = null;
			ByteArrayOutputStream baos = null;
			OutputStream fos = null;
			try {
				url = new URL(linkAndFile[0]);

				OkHttpClient okHttpClient = new OkHttpClient();
				Request request = new Request.Builder().url(url).build();

				response = okHttpClient.newCall(request).execute();
				// Any other status leaves the stored file untouched and yields 0, not -1, so no
				// onError fires.
				if( response.code() == 200 ) {
					bis = new BufferedInputStream(response.body().byteStream());
					baos = new ByteArrayOutputStream();
 
					int result = -1;
					byte[] buf = new byte[512];
					while ((result = bis.read(buf)) > 0) {
						baos.write(buf, 0, result);
					} 
					// Comparing SHA-1 values avoids rewriting the file and firing
					// new_data_available when the server sends identical bytes.
					String oldHashedFile = getSHA1FromFile(mApplicationContext, linkAndFile[1]);
					String newHashedFile = bytesArrayToSHA1(baos.toByteArray());

					//If result is different write new_data otherwise do nothing
					if(newHashedFile != null && (oldHashedFile == null || !oldHashedFile.equals(newHashedFile))) {
						// MODE_PRIVATE replaces the existing content. A failure while writing
						// still ends in -1.
						fos = mApplicationContext.openFileOutput(linkAndFile[1], Context.MODE_PRIVATE);
						baos.writeTo(fos);

						hasNewData = 200;
					}
				}
			}
			catch (Exception e) {
				hasNewData = -1;
				e.printStackTrace();
			} finally {
				if( fos != null ) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if( baos != null ) {
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if( bis != null ) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(response != null) {
					// Closing the body releases the connection even when the stream was never read
					// (non-200).
					response.body().close();
				}
			}
			return hasNewData;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread. Order: onSuccess then new_data_available, or onError;
			// onComplete and download_ends always follow. A result of 0 fires only those last two.
			if(result == 200) {
				if(mCallback != null) {
					mCallback.onSuccess();
				}
				broadcastEventForClass(mClass, "new_data_available");
			}
			if(result == -1) {
				if(mCallback != null) {
					mCallback.onError();
				}
			}
			if(mCallback != null) {
				mCallback.onComplete();
			}
			broadcastEventForClass(mClass, "download_ends");
		}
	}

	/**
	 * Returns object of the specified class
	 * @param remoteClass The fully qualified class name of the remote class
	 * @return ArrayList of RemoteObject
	 */
	public <T extends SLLiveObject> ArrayList<T> getAll(Class<T> remoteClass) {
		// Returns null, not an empty list, when no local file exists or parsing fails. One bad
		// element discards the whole list.
		if(isAvailableForClass(remoteClass)) {
			try {
				ArrayList<T> news = new ArrayList<T>();
				JSONTokener jsonTokener = toJSONForClass(remoteClass);
				JSONArray jsonPosts = new JSONArray(jsonTokener);
				int length = jsonPosts.length();
				for( int i = 0; i < length; i++ ) {
					JSONObject jsonObject = jsonPosts.getJSONObject(i);

					// Every subclass needs a (Context, JSONObject) constructor that can be invoked
					// from here. Otherwise the whole call returns null.
					Constructor<T> constructor = remoteClass.getDeclaredConstructor(Context.class, JSONObject.class);
					T remoteObject = constructor.newInstance(mApplicationContext, jsonObject);
					news.add(remoteObject);
				}
				return news;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns valid objects of the specified class
	 * @param remoteClass The fully qualified class name of the remote class
	 * @return ArrayList of RemoteObject
	 */
	public <T extends SLLiveObject> ArrayList<T> getAllValid(Class<T> remoteClass) {
		ArrayList<T> news = new ArrayList<T>();
		try {
			// getAll may return null. The loop then throws NullPointerException, which is caught,
			// so the result is an empty list.
			List<T> items = getAll(remoteClass);
			for(T item : items) {
				if(item.isValid())
					news.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return news;
	}

	/**
	 * Provides a local file from assets directory for an app running for the first time
	 * @param remoteClass The fully qualified class name of the remote class
	 */
	public void installSeedForClass(Class remoteClass) {
		// An existing local file is never overwritten by the seed, so downloaded data survives
		// restarts.
		if(!isAvailableForClass(remoteClass)) {
			AssetManager assetManager = mApplicationContext.getAssets();
			// The seed name is resolved inside the APK assets directory. Both streams are closed
			// whatever happens, and a partial local file is removed so that the next start installs
			// the seed again.
			try (InputStream in = assetManager.open(getLocalSeedNameForClass(remoteClass));
				 OutputStream out = mApplicationContext.openFileOutput(getLocalFileNameForClass(remoteClass), Context.MODE_PRIVATE)) {
				copyFile(in, out);
			} catch(IOException e) {
				e.printStackTrace();
				mApplicationContext.deleteFile(getLocalFileNameForClass(remoteClass));
			}
		}
	}

	/**
	 * Private method that copies a stream in another.
	 * @param in Input stream
	 * @param out Output stream
	 * @throws IOException
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Copies until read returns -1, which marks the end of the stream.
		while((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}


	@Override
	public String toString() {
		return sLocations.toString();
	}
}
