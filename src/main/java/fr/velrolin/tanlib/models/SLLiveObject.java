package fr.velrolin.tanlib.models;

import android.content.Context;

import org.json.JSONObject;

/**
 * Abstract class to deal with remote objects. You must implement the abstract fromJSON() method.
 * Localization remote objects must be set before calling this method.
 * 
 */
public abstract class SLLiveObject {

	/**
	 * Application context for your activities
	 */
	protected Context mApplicationContext;
	
	/**
	 * Constructor using an application context
	 * @param applicationContext Application Context
	 */
	public SLLiveObject(Context applicationContext) {
		// Keeps the application context rather than the one passed in, so an object held for a
		// long time does not hold an Activity.
		this.mApplicationContext = applicationContext.getApplicationContext();
	}

	/**
	 * Constructor using an application context and a JSON object
	 * @param applicationContext Application Context
	 * @param json JSON Object
	 */
	public SLLiveObject(Context applicationContext, JSONObject json) {
		this(applicationContext);
		// Subclass field initializers run after this call and overwrite anything fromJSON set, so
		// the fields it fills must not have initializers.
		fromJSON(json);
	}
	
	/**
	 * Method that builds a remote object using a JSON Object
	 * @param json JSON Object
	 */
	public abstract void fromJSON(JSONObject json);
	
	/**
	 * Method that returns whether a remote object is valid or not.
	 * Default behaviour is that every object is valid. Override this method for particular behaviour.
	 * @return Whether the object is valid
	 */
	public boolean isValid() {
		// getAllValid keeps only the objects that return true here.
		return true;
	}
	
}
